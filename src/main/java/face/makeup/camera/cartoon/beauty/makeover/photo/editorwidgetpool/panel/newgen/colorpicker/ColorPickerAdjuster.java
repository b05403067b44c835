/*
 * Drives a color-picker panel with two flipper pages. The basic page holds a color wheel, red,
 * green and blue number pickers, a brightness bar, a pattern spinner, and shimmer and intensity
 * pickers; the advanced page holds CMYK, HSV, shimmer, gloss and brow seek bars. The current color
 * lives in the red, green and blue doubles plus their maximum. Color edits from the wheel, pickers
 * and CMYK, HSV and brightness bars pass through updateRgb, which stores the color and reports it
 * with the intensity picker's value to the ColorListener. Each listener acts only on user input
 * and then redraws the sibling controls that show the same color, while setPage runs the page's
 * applyTo so its controls catch up.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.IdRes;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget.PickerListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ColorPickerAdjuster
{
	/**
	 * Read once when the class loads; it decides whether the constructor shows the test buttons,
	 * and it sets the shimmer and gloss flags of Pattern2.NONE.
	 */
	private static final boolean testMode = AppContext.isTestMode();

	/**
	 * Each constant's ordinal doubles as the child index of the page flipper, so setPage and
	 * getCurrentPage convert directly between them; the constant order must match the flipper's
	 * child order.
	 */
	public enum Page
	{
		BASIC
				{
					@Override
					Page getOther()
					{
						return ADVANCED;
					}

					@Override
					void applyTo(final ColorPickerAdjuster adjuster)
					{
						// Brings the basic page in line with the shared color: the brightness
						// gradient, the three number pickers, the brightness thumb at the largest
						// component, and the wheel.
						adjuster.updateBrightnessBar();
						adjuster.updateBasicPickers();
						adjuster.updateBrightnessProgress();
						adjuster.updateColorWheel();
					}
				},
		ADVANCED
				{
					@Override
					Page getOther()
					{
						return BASIC;
					}

					@Override
					void applyTo(final ColorPickerAdjuster adjuster)
					{
						// Repaints the tints and gradients first, then moves the CMYK and HSV
						// thumbs to positions derived from the shared color.
						adjuster.updateAdvancedColorBars();
						adjuster.updateCmykBars();
						adjuster.updateHsvBars();
					}
				};

		abstract Page getOther();

		abstract void applyTo(ColorPickerAdjuster adjuster);
	}

	public static class Pattern2
	{
		/**
		 * Returned by getSelectedPattern when the spinner has no valid selection; it is marked
		 * unsupported, and its shimmer and gloss flags are true only in test mode.
		 */
		public static Pattern2 NONE = new Pattern2("", "", false, testMode, testMode);

		public final String id;
		public final String displayName;

		private final boolean supported;
		private final boolean shimmerEnabled;
		private final boolean glossEnabled;

		public Pattern2(final String id, final String displayName, final boolean supported, final boolean shimmerEnabled, final boolean glossEnabled)
		{
			this.id = id;
			this.displayName = displayName;
			this.supported = supported;
			this.shimmerEnabled = shimmerEnabled;
			this.glossEnabled = glossEnabled;
		}

		@Override
		public String toString()
		{
			// The spinner's ArrayAdapter shows toString, so unsupported patterns appear with a
			// suffix in the list.
			if (supported)
				return displayName;
			else
				return displayName + " (not supported by SDK)";
		}
	}

	@FunctionalInterface
	interface BrowValuesListener
	{
		/**
		 * Default until setBrowListener is called, so the field holds a listener from the start.
		 */
		BrowValuesListener NO_OP = BrowValuesListener::noOp;

		static void noOp(final int arch, final int thick, final int def, final int head, final int tail)
		{
		}

		void onBrowValuesTrackEnd(int arch, int thick, int def, int head, int tail);
	}

	@FunctionalInterface
	interface ShimmerValuesListener
	{
		/**
		 * Default until setShimmerListener is called.
		 */
		ShimmerValuesListener NO_OP = ShimmerValuesListener::noOp;

		static void noOp(final int gloss, final int intensity, final int granularity, final int density, final int r, final int g, final int b)
		{
		}

		void onShimmerValuesTrackEnd(int gloss, int intensity, int granularity, int density, int r, int g, int b);
	}

	@FunctionalInterface
	interface PatternListener
	{
		/**
		 * Default until setPatternListener is called.
		 */
		PatternListener NO_OP = PatternListener::noOp;

		static void noOp(final Pattern2 pattern)
		{
		}

		void onPatternChanged(Pattern2 pattern);
	}

	interface ColorListener
	{
		/**
		 * Default until setColorListener is called; updateRgb in the constructor reports to this
		 * one.
		 */
		ColorListener NO_OP = new ColorListener()
		{
			@Override
			public void onReset()
			{
			}

			@Override
			public void onColorChanged(final double red, final double green, final double blue, final double intensity)
			{
			}
		};

		void onReset();

		void onColorChanged(double red, double green, double blue, double intensity);
	}

	/**
	 * The shared color in the 0..255 range; it is kept as doubles so repeated brightness scaling
	 * keeps fractions, and it is cast to int only when shown or packed with Color.rgb.
	 */
	private double red;
	private double green;
	private double blue;
	/**
	 * Largest of the three components, recomputed by updateRgb; the brightness listener overwrites
	 * it with the bar value, and setRgbFromColor scales wheel colors by it.
	 */
	private double maxComponent;
	private final Activity activity;
	private final View rootView;

	private final ViewFlipper pageFlipper;

	private final ColorWheelView colorWheel;
	private final ScrollableNumberPicker redPicker, greenPicker, bluePicker;
	private final Spinner patternSpinner;
	private final ScrollableNumberPicker shimmerPicker;
	private final ScrollableNumberPicker intensityPicker;

	private final SeekBar brightnessBar;
	private final SeekBar cyanBar, magentaBar, yellowBar, blackBar;
	private final SeekBar shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar, hueBar, saturationBar, valueBar, glossBar;
	private final SeekBar shimmerRBar, shimmerGBar, shimmerBBar;
	private final SeekBar browArchBar, browThicknessBar, browDefinitionBar, browHeadBar, browTailBar;

	private final View shimmerGlossView;
	private final ViewGroupHelper shimmerGroup;
	private final ViewGroupHelper shimmerControls;
	private final ViewGroupHelper browControls;

	private final ColorBlendPanel dataBinder;

	ColorPickerAdjuster(final Activity activity)
	{
		// Looks up the panel root in the activity layout; findView searches under that root for
		// every control.
		this(activity, activity.findViewById(R.id.colorPickerAdjuster));
	}

	private ColorPickerAdjuster(final Activity activity, final View rootView)
	{
		this.activity = activity;
		this.rootView = rootView;
		this.pageFlipper = findView(R.id.cpAdjusterViewFlipper);

		// The test buttons exist in the layout and are only shown and wired in test mode.
		if (testMode)
		{
			findView(R.id.cpTestButtons).setVisibility(View.VISIBLE);
			findView(R.id.cpTestSwitch).setOnClickListener(this::togglePage);
			findView(R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicClick);
			findView(R.id.cpTestShimmers).setOnClickListener(this::onTestShimmerClick);
			findView(R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClick);
		}

		// Master switch that hides or shows the picker content; see toggleSwitch.
		findView(R.id.cpSwitchButton).setOnClickListener(this::toggleSwitch);

		this.colorWheel = findView(R.id.cpBasicColorWheel);
		this.colorWheel.setListener(this::onWheelChanged);

		this.redPicker = findView(R.id.cpBasicNumberPickerRedValue);
		this.greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
		this.bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);
		// wheelListener is a field initializer, which Java runs before this constructor body, so
		// it is already set here; the same holds for brightnessListener and the listener fields.
		this.redPicker.setListener(wheelListener);
		this.greenPicker.setListener(wheelListener);
		this.bluePicker.setListener(wheelListener);

		this.patternSpinner = findView(R.id.cpBasicPatternSpinner);
		this.shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
		this.shimmerPicker.setListener(new PickerListener()
		{
			@Override
			public void onValueChanged(final int value, final boolean fromUser)
			{
				// Reports the current color with the intensity picker's value, not the shimmer
				// value.
				colorListener.onColorChanged(red, green, blue, intensityPicker.getValue());
			}

			@Override
			public void onTrackingEnd()
			{
				colorListener.onReset();
			}
		});
		// intensityPicker must be assigned before the updateRgb call below, because updateRgb
		// reads its value.
		this.intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
		this.intensityPicker.setListener(new PickerListener()
		{
			@Override
			public void onValueChanged(final int value, final boolean fromUser)
			{
				colorListener.onColorChanged(red, green, blue, value);
			}

			@Override
			public void onTrackingEnd()
			{
				colorListener.onReset();
			}
		});

		this.brightnessBar = findView(R.id.cpBasicBrightnessSeekBar);
		this.brightnessBar.setOnSeekBarChangeListener(brightnessListener);

		this.cyanBar = findView(R.id.cpAdvancedCyanSeekBar);
		this.magentaBar = findView(R.id.cpAdvancedMagentaSeekBar);
		this.yellowBar = findView(R.id.cpAdvancedYellowSeekBar);
		this.blackBar = findView(R.id.cpAdvancedBlackSeekBar);
		this.shimmerIntensityBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
		this.shimmerGranularityBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
		this.shimmerDensityBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);
		this.hueBar = findView(R.id.cpAdvancedHueSeekBar);
		this.saturationBar = findView(R.id.cpAdvancedSaturationSeekBar);
		this.valueBar = findView(R.id.cpAdvancedValueSeekBar);
		this.glossBar = findView(R.id.cpAdvancedGlossSeekBar);
		this.shimmerRBar = findView(R.id.cpAdvancedShimmerRSeekBar);
		this.shimmerGBar = findView(R.id.cpAdvancedShimmerGSeekBar);
		this.shimmerBBar = findView(R.id.cpAdvancedShimmerBSeekBar);
		this.browArchBar = findView(R.id.cpAdvancedBrowArchSeekBar);
		this.browThicknessBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
		this.browDefinitionBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
		this.browHeadBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
		this.browTailBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);

		// Each listener is handed the text view that shows its bar's number, resolved through
		// findView at construction.
		this.cyanBar.setOnSeekBarChangeListener(new CmykSeekListener(R.id.cpAdvancedCyanValueText));
		this.magentaBar.setOnSeekBarChangeListener(new CmykSeekListener(R.id.cpAdvancedMagentaValueText));
		this.yellowBar.setOnSeekBarChangeListener(new CmykSeekListener(R.id.cpAdvancedYellowValueText));
		this.blackBar.setOnSeekBarChangeListener(new CmykSeekListener(R.id.cpAdvancedBlackValueText));
		this.hueBar.setOnSeekBarChangeListener(new HsvSeekListener(R.id.cpAdvancedHueValueText));
		this.saturationBar.setOnSeekBarChangeListener(new HsvSeekListener(R.id.cpAdvancedSaturationValueText));
		this.valueBar.setOnSeekBarChangeListener(new HsvSeekListener(R.id.cpAdvancedValueValueText));

		this.shimmerGlossView = findView(R.id.cpAdvancedShimmerGloss);
		this.shimmerGroup = ViewGroupHelper.create(
				rootView,
				R.id.cpAdvancedShimmerIntensity,
				R.id.cpAdvancedShimmerGranularity,
				R.id.cpAdvancedShimmerDensity,
				R.id.cpAdvancedShimmerR,
				R.id.cpAdvancedShimmerG,
				R.id.cpAdvancedShimmerB);
		// shimmerGroup wraps the container rows while shimmerControls wraps the seek bars
		// themselves, so updatePatternState can enable or disable both levels.
		this.shimmerControls = ViewGroupHelper.create(new View[]{
				this.shimmerIntensityBar,
				this.shimmerGranularityBar,
				this.shimmerDensityBar,
				this.shimmerRBar,
				this.shimmerGBar,
				this.shimmerBBar});

		this.browControls = ViewGroupHelper.create(rootView,
				R.id.cpAdvancedBrowArch,
				R.id.cpAdvancedBrowThickness,
				R.id.cpAdvancedBrowDefinition,
				R.id.cpAdvancedBrowHeadLocation,
				R.id.cpAdvancedBrowTailLocation);

		// Starts at white with a maximum of 255; updateRgb also reports white to the
		// ColorListener, which is still NO_OP here.
		this.updateRgb(255, 255, 255);
		SeekBarStyles.applyTint(brightnessBar, Color.WHITE, false);
		SeekBarStyles.applyGradient(brightnessBar, new int[]{Color.BLACK, Color.WHITE}, false);
		SeekBarStyles.applyTrackColor(cyanBar, Color.CYAN);
		SeekBarStyles.applyTrackColor(magentaBar, Color.MAGENTA);
		SeekBarStyles.applyTrackColor(yellowBar, Color.YELLOW);
		SeekBarStyles.applyGradient(blackBar, new int[]{Color.WHITE, Color.BLACK}, false);
		SeekBarStyles.applyHueGradient(hueBar);
		SeekBarStyles.applyGradient(saturationBar, new int[]{Color.WHITE, Color.BLACK}, false);
		SeekBarStyles.applyThumbColor(valueBar, Color.WHITE);
		SeekBarStyles.applyTint(cyanBar, Color.WHITE, false);
		SeekBarStyles.applyTint(magentaBar, Color.WHITE, false);
		SeekBarStyles.applyTint(yellowBar, Color.WHITE, false);
		SeekBarStyles.applyTint(blackBar, Color.WHITE, false);
		SeekBarStyles.applyTint(hueBar, Color.WHITE, false);
		SeekBarStyles.applyTint(saturationBar, Color.WHITE, false);
		SeekBarStyles.applyTint(valueBar, Color.WHITE, false);

		this.initShimmerBars();
		this.initBrowBars();
		// Created before setPage so the panel exists when the basic page is first synced to white.
		this.dataBinder = new ColorBlendPanel(this.rootView);
		setPage(Page.BASIC);
	}

	private void togglePage(final View v)
	{
		// Shows ADVANCED when the basic child is displayed and BASIC otherwise, then syncs the
		// chosen page.
		setPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.getOther() : Page.BASIC);
	}

	private void onTestBasicClick(final View v)
	{
		setPatternVisible(true);
		setShimmerVisible(true);
	}

	private void onTestShimmerClick(final View v)
	{
		showShimmerGloss();
	}

	private void onTest3dBrowClick(final View v)
	{
		setBrowVisible(true);
	}

	private void toggleSwitch(final View v)
	{
		// The activated state records that the content is hidden: a first click activates the
		// button and hides it, the next click shows it again. When ColorPickerUnit.hasSkuSet()
		// returns true, the multi-color blender view is toggled in place of the page flipper.
		final boolean old = v.isActivated();
		v.setActivated(!old);

		if (!ColorPickerUnit.hasSkuSet())
			pageFlipper.setVisibility(old ? View.VISIBLE : View.GONE);
		else
			findView(R.id.color_picker_multi_color_blender).setVisibility(old ? View.VISIBLE : View.GONE);
	}

	private final PickerListener wheelListener = new PickerListener()
	{
		// On value changed
		@Override
		public void onValueChanged(final int value, final boolean userDriven)
		{
			// Only user-driven changes are applied; all three pickers are then read, so a change
			// to one still yields the whole color.
			if (userDriven)
			{
				setRgbInts(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());
				updateBrightnessBar();
				updateBrightnessProgress();
				updateColorWheel();
			}
		}

		// On tracking end
		@Override
		public void onTrackingEnd()
		{
			// Ending a drag on any of the three pickers resets the listener.
			colorListener.onReset();
		}
	};

	/**
	 * rgb is the wheel color; stop is set when the user finishes the gesture, which triggers
	 * onReset.
	 */
	private void onWheelChanged(final int rgb, final boolean fromUser, final boolean stop)
	{
		if (fromUser)
		{
			// The wheel's color is rescaled to the current brightness, so moving the wheel changes
			// hue and saturation but keeps the brightness bar where it was.
			setRgbFromColor(rgb);
			updateBrightnessProgress();
			updateBasicPickers();
			if (stop)
				colorListener.onReset();
		}
	}

	private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Snapshot of the color when a drag starts, so each step scales from the original color
		// rather than from the previous step's rounded result.
		private double startRed, startGreen, startBlue;
		private double startMax;
		boolean grayscale;

		// On progress changed
		@Override
		public void onProgressChanged(final SeekBar brGet, final int brValue, final boolean fromUser)
		{
			if (fromUser)
			{
				// A gray start color, including black, sets all three components straight to the
				// bar value; this avoids dividing by a start maximum of zero.
				if (grayscale)
				{
					setRgbInts(brValue, brValue, brValue);
					updateBrightnessBar();
				}
				else
				{
					// For example, a start of (200, 100, 50) has a maximum of 200; a bar value of
					// 100 gives a multiplier of 0.5 and the color (100, 50, 25).
					final double multiplier = brValue / startMax;
					updateRgb(startRed * multiplier, startGreen * multiplier, startBlue * multiplier);
					updateBrightnessBar();
				}

				// Stores the bar value itself as the maximum, so updateBrightnessProgress later
				// puts the thumb exactly where the user left it.
				maxComponent = brValue;
				updateBasicPickers();
			}
		}

		// On start tracking touch
		@Override
		public void onStartTrackingTouch(final SeekBar seekBar)
		{
			startRed = red;
			startGreen = green;
			startBlue = blue;
			grayscale = red == green && green == blue;
			startMax = maxOf(red, green, blue);
		}

		// On stop tracking touch
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			// The wheel is redrawn only when the drag ends, not on every step.
			updateColorWheel();
			colorListener.onReset();
		}
	};

	private ColorListener colorListener = ColorListener.NO_OP;
	private PatternListener patternListener = PatternListener.NO_OP;
	private ShimmerValuesListener shimmerListener = ShimmerValuesListener.NO_OP;
	private BrowValuesListener browListener = BrowValuesListener.NO_OP;
	private List<Pattern2> patterns = Collections.emptyList();
	/**
	 * -1 until setPatterns gives a starting selection; the spinner callback compares against it to
	 * skip re-selecting the same item.
	 */
	private int patternPosition = -1;

	public DataEditCenter getDataEditor()
	{
		// Returns the data center from the blend panel, which holds whatever bindDataEditor last
		// gave it.
		return this.dataBinder != null ? this.dataBinder.getDataCenter() : null;
	}

	private void initShimmerBars()
	{
		// The gloss bar shares the shimmer listener, so releasing it also reports the full shimmer
		// set.
		shimmerIntensityBar.setOnSeekBarChangeListener(new ShimmerSeekListener(R.id.cpAdvancedShimmerIntensityValueText));
		shimmerGranularityBar.setOnSeekBarChangeListener(new ShimmerSeekListener(R.id.cpAdvancedShimmerGranularityValueText));
		shimmerDensityBar.setOnSeekBarChangeListener(new ShimmerSeekListener(R.id.cpAdvancedShimmerDensityValueText));
		glossBar.setOnSeekBarChangeListener(new ShimmerSeekListener(R.id.cpAdvancedGlossValueText));
		// The R, G and B bars get the RGB subclass, which also re-tints all three bars when the
		// user moves one.
		shimmerRBar.setOnSeekBarChangeListener(new ShimmerRgbSeekListener(R.id.cpAdvancedShimmerRValueText));
		shimmerGBar.setOnSeekBarChangeListener(new ShimmerRgbSeekListener(R.id.cpAdvancedShimmerGValueText));
		shimmerBBar.setOnSeekBarChangeListener(new ShimmerRgbSeekListener(R.id.cpAdvancedShimmerBValueText));
		SeekBarStyles.applyThumbColor(shimmerRBar, Color.RED);
		SeekBarStyles.applyThumbColor(shimmerGBar, Color.GREEN);
		SeekBarStyles.applyThumbColor(shimmerBBar, Color.BLUE);
		SeekBarStyles.applyTint(shimmerRBar, Color.BLACK, false);
		SeekBarStyles.applyTint(shimmerGBar, Color.BLACK, false);
		SeekBarStyles.applyTint(shimmerBBar, Color.BLACK, false);
	}

	private void initBrowBars()
	{
		// The offset is added only to the shown text: with -100 a progress of 150 reads as 50,
		// while the brow listener still receives the raw progress.
		this.browArchBar.setOnSeekBarChangeListener(new BrowSeekListener(R.id.cpAdvancedBrowArchValueText, -100));
		this.browThicknessBar.setOnSeekBarChangeListener(new BrowSeekListener(R.id.cpAdvancedBrowThicknessValueText, -100));
		this.browDefinitionBar.setOnSeekBarChangeListener(new BrowSeekListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
		this.browHeadBar.setOnSeekBarChangeListener(new BrowSeekListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
		this.browTailBar.setOnSeekBarChangeListener(new BrowSeekListener(R.id.cpAdvancedBrowTailLocationValueText, -100));
		// Only the arch and thickness bars get the feature-room background color.
		SeekBarStyles.applyBackgroundColor(browArchBar, ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
		SeekBarStyles.applyBackgroundColor(browThicknessBar, ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
	}

	/**
	 * Loads stored makeup effect values into the advanced shimmer and gloss bars and makes the
	 * shimmer and gloss section visible.
	 */
	void applyYmkData(final MakeupPattern.MakeupEffects data)
	{
		showShimmerGloss();
		// Programmatic setProgress calls arrive with fromUser false, so they update the value
		// texts but do not re-tint the RGB bars or report values.
		shimmerIntensityBar.setProgress(data.getShimmerIntensityValue());
		shimmerGranularityBar.setProgress(data.getShimmerGranularityValue());
		shimmerDensityBar.setProgress(data.getShimmerDensityValue());
		glossBar.setProgress(data.getGlossValue());
		final int shimmerRgbColor = data.getShimmerColorValue();
		// The packed shimmer color is split into channels for the three bars.
		setShimmerRgb(Color.red(shimmerRgbColor), Color.green(shimmerRgbColor), Color.blue(shimmerRgbColor));
	}

	void setBrowValues(final int arch, final int thick, final int defin, final int head, final int tail)
	{
		// Takes raw progress values; the displayed numbers add each bar's offset.
		this.browArchBar.setProgress(arch);
		this.browThicknessBar.setProgress(thick);
		this.browDefinitionBar.setProgress(defin);
		this.browHeadBar.setProgress(head);
		this.browTailBar.setProgress(tail);
	}

	private void showShimmerGloss()
	{
		shimmerGlossView.setVisibility(View.VISIBLE);
		// The group is refreshed after the parent becomes visible so its rows update too.
		shimmerGroup.refresh();
	}

	private void setShimmerRgb(final int r, final int g, final int b)
	{
		shimmerRBar.setProgress(r);
		shimmerGBar.setProgress(g);
		shimmerBBar.setProgress(b);
		// The RGB listener re-tints only on user changes, so the tint is applied here after the
		// programmatic update.
		updateShimmerRgbBars();
	}

	private void setRgbFromColor(final int color)
	{
		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);
		// For example, wheel color (255, 0, 128) with a maximum of 100 becomes (100, 0, about
		// 50.2); updateRgb then stores the new maximum, here 100.
		updateRgb(scaleComponent(red), scaleComponent(green), scaleComponent(blue));
		updateBrightnessBar();
	}

	private double scaleComponent(final int component)
	{
		return component * maxComponent / 255.0;
	}

	private int getColor()
	{
		// Components are truncated, not rounded, when packed into a color int.
		return Color.rgb((int) red, (int) green, (int) blue);
	}

	void setRgbInts(final int r, final int g, final int b)
	{
		updateRgb(r, g, b);
	}

	private void updateRgb(final double r, final double g, final double b)
	{
		this.red = r;
		this.green = g;
		this.blue = b;
		// Every color change recomputes the maximum, which the brightness bar and setRgbFromColor
		// depend on.
		this.maxComponent = maxOf(r, g, b);

		// Every color update is reported at once with the intensity picker's current value.
		this.colorListener.onColorChanged(r, g, b, intensityPicker.getValue());
		Log.debug("ColorPickerAdjuster", "[setRgb] rgb=" + r + "\t," + g + "\t," + b);
	}

	void setColorListener(final ColorListener listener)
	{
		// A null listener throws NullPointerException here; the other setters store whatever they
		// are given.
		this.colorListener = Objects.requireNonNull(listener);
	}

	void setPatternListener(final PatternListener listener)
	{
		this.patternListener = listener;
	}

	void setShimmerListener(final ShimmerValuesListener listener)
	{
		this.shimmerListener = listener;
	}

	void setBrowListener(final BrowValuesListener listener)
	{
		this.browListener = listener;
	}

	void bindDataEditor(final DataEditCenter c)
	{
		// Once bound, the blend panel's changes go to the ColorListener, and the flipper pages are
		// hidden.
		this.dataBinder.bind(c);
		this.dataBinder.setListener(new ColorBlendPanel.ColorBlendListener()
		{
			@Override
			public void onChangeFinished()
			{
				// When a blend change finishes, the adjuster's own color is reported, paired with
				// the intensity picker's value.
				colorListener.onColorChanged(red, green, blue, getIntensityValue());
			}

			@Override
			public void onColorChanged(final YMKPrimitiveData.ColorEntry color)
			{
				// Colors coming from the blend panel are passed straight through, skipping
				// updateRgb and the shared color fields.
				colorListener.onColorChanged(color.getRed(), color.getGreen(), color.getBlue(), color.getIntensity());
			}
		});

		// hide the page flipper
		pageFlipper.setVisibility(View.GONE);
	}

	private void updateBrightnessBar()
	{
		final int color = getColor();
		// The gradient end is the current hue at full brightness: for (100, 50, 25) the multiplier
		// is 2.55, giving (255, 127, 63).
		final double multiplier = 255.0 / maxOf(red, green, blue);
		SeekBarStyles.applyTint(brightnessBar, color, true);
		SeekBarStyles.applyGradient(
				brightnessBar,
				new int[]{
						Color.BLACK,
						Color.rgb(
								(int) (red * multiplier),
								(int) (green * multiplier),
								(int) (blue * multiplier))},
				true);
	}

	private void updateAdvancedColorBars()
	{
		final int color = getColor();
		final double multiplier = 255.0 / maxOf(red, green, blue);
		// Saturation runs from white to the current color, while value runs from black to the
		// current hue at full brightness.
		SeekBarStyles.applyGradient(saturationBar, new int[]{Color.WHITE, color}, true);
		SeekBarStyles.applyGradient(valueBar, new int[]{
				Color.BLACK, Color.rgb(
				(int) (red * multiplier),
				(int) (green * multiplier),
				(int) (blue * multiplier))}, true);
		SeekBarStyles.applyTint(cyanBar, color, true);
		SeekBarStyles.applyTint(magentaBar, color, true);
		SeekBarStyles.applyTint(yellowBar, color, true);
		SeekBarStyles.applyTint(blackBar, color, true);
		SeekBarStyles.applyTint(hueBar, color, true);
		SeekBarStyles.applyTint(saturationBar, color, true);
		SeekBarStyles.applyTint(valueBar, color, true);
	}

	private void updateShimmerRgbBars()
	{
		// All three shimmer bars are tinted with the color their combined progress values make.
		final int color = Color.rgb(shimmerRBar.getProgress(), shimmerGBar.getProgress(), shimmerBBar.getProgress());
		SeekBarStyles.applyTint(shimmerRBar, color, true);
		SeekBarStyles.applyTint(shimmerGBar, color, true);
		SeekBarStyles.applyTint(shimmerBBar, color, true);
	}

	private void updateBasicPickers()
	{
		// Fractions are truncated for the integer pickers.
		redPicker.setValue((int) red, false);
		greenPicker.setValue((int) green, false);
		bluePicker.setValue((int) blue, false);
	}

	private void updateBrightnessProgress()
	{
		// The brightness bar's position is the largest component, in 0..255.
		brightnessBar.setProgress((int) maxComponent);
	}

	private void updateColorWheel()
	{
		colorWheel.setColor(getColor());
	}

	private void updateCmykBars()
	{
		// For example, (255, 128, 0) gives k = 0 and cyan 0, magenta about 0.498 and yellow 1, so
		// the bars read 0, 49, 100 and 0 after truncation to percent.
		final double red = this.red / 255.0;
		final double green = this.green / 255.0;
		final double blue = this.blue / 255.0;
		final double k = 1 - maxOf(red, green, blue);
		final double divisor = 1 - k;
		final double cyan = (1 - red - k) / divisor;
		final double magenta = (1 - green - k) / divisor;
		final double yellow = (1 - blue - k) / divisor;
		final double black = k;
		this.cyanBar.setProgress((int) (cyan * 100));
		this.magentaBar.setProgress((int) (magenta * 100));
		this.yellowBar.setProgress((int) (yellow * 100));
		this.blackBar.setProgress((int) (black * 100));
	}

	public static double minOf(final double ... values)
	{
		// Starts from Integer.MAX_VALUE, so an empty call returns that value.
		double min = Integer.MAX_VALUE;
		for (final double d : values)
			min = Math.min(d, min);

		return min;
	}

	public static double maxOf(final double ... values)
	{
		// Starts from Integer.MIN_VALUE, so an empty call returns that value.
		double max = Integer.MIN_VALUE;
		for (final double d : values)
			max = Math.max(d, max);

		return max;
	}

	private void updateHsvBars()
	{
		final double red = this.red;
		final double green = this.green;
		final double blue = this.blue;
		final double min = minOf(red, green, blue);
		final double max = maxOf(red, green, blue);
		final double delta = max - min;
        // Saturation is the component spread as a percent of the maximum, and black gives 0.
        final double saturation = max == 0 ? 0 : delta / max * 100;
		double hue;
		// Hue is first taken as a sector offset from 0 to 6 around red, green or blue, then scaled
		// to degrees. For (255, 128, 0) red is the maximum, so hue = 128 / 255, about 0.502, times
		// 60 is about 30 degrees, saturation is 100 and value is 100.
		if (min == max)
			hue = 0;
		else if (red == max)
			hue = (green - blue) / delta;
		else if (green == max)
			hue = 2 + (blue - red) / delta;
		else if (blue == max)
			hue = 4 + (red - green) / delta;
		else
			hue = 0;

		hue *= 60;
		// Caps hue at 360, and a negative red-sector hue wraps into 0..360.
		hue = minOf(hue, 360);
		if (hue < 0)
			hue += 360;

		// Value is the maximum component as a percent of 255.
		final double value = max / 255 * 100;
		this.hueBar.setProgress((int)hue);
		this.saturationBar.setProgress((int) saturation);
		this.valueBar.setProgress((int) value);
	}

	private void onBrowChanged()
	{
	}

	// package scope

	final void setPatterns(final List<Pattern2> list, final int selectedPattern)
	{
		Log.debug("ColorPickerAdjuster", "[setPatternList] list.size()" + list.size() + " selectedPosition=" + selectedPattern);
		// Setting a pattern list always shows the spinner and its label and icon.
		setPatternVisible(true);

		this.patterns = list;
		// Stored before the spinner selection, so a selection callback for the preselected index
		// returns early and does not notify the pattern listener.
		this.patternPosition = selectedPattern;

		// Items are shown through Pattern2.toString, which marks unsupported patterns.
		final ArrayAdapter<Pattern2> adapter = new ArrayAdapter<>(activity, R.layout.color_picker_spinner_text, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		patternSpinner.setAdapter(adapter);
		patternSpinner.setSelection(selectedPattern);
		patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Re-selecting the current item does nothing.
				if (patternPosition == position)
					return;

				// An index outside the list is logged and ignored, leaving the previous selection
				// in place.
				if (position < 0 || position >= patterns.size())
				{
					Log.e("ColorPickerAdjuster", "invalid pattern position=" + position);
					return;
				}

				patternPosition = position;
				updatePatternState();
				// updatePatternState has already set these flags; the same values are applied
				// again before the pattern listener hears of the change.
				shimmerGlossView.setEnabled(getSelectedPattern().glossEnabled);
				shimmerGroup.setEnabled(getSelectedPattern().shimmerEnabled);
				patternListener.onPatternChanged(patterns.get(position));
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
				Log.e("ColorPickerAdjuster", "nothing selected");
			}
		});

		// Applies the gloss and shimmer flags of the starting selection, or of Pattern2.NONE if
		// the index is invalid.
		updatePatternState();
	}

	private void updatePatternState()
	{
		// Gloss and shimmer are enabled or disabled as a whole, both for the container rows and
		// for the seek bars inside them.
		this.shimmerGlossView.setEnabled(this.getSelectedPattern().glossEnabled);
		this.glossBar.setEnabled(this.getSelectedPattern().glossEnabled);
		this.shimmerGroup.setEnabled(this.getSelectedPattern().shimmerEnabled);
		this.shimmerControls.setEnabled(this.getSelectedPattern().shimmerEnabled);
	}

	private Pattern2 getSelectedPattern()
	{
		// Reads the spinner's own position rather than patternPosition, falling back to
		// Pattern2.NONE when it is outside the list.
		final int selectedItemPosition = patternSpinner.getSelectedItemPosition();
		if (selectedItemPosition < 0 || selectedItemPosition >= this.patterns.size())
		{
			Log.e("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
			return Pattern2.NONE;
		}

		return this.patterns.get(selectedItemPosition);
	}

	private void setPatternVisible(final boolean visible)
	{
		// The spinner, its icon and its text label are always shown or hidden together.
		final int visibility = visible ? View.VISIBLE : View.GONE;
		patternSpinner.setVisibility(visibility);
		findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(visibility);
		findView(R.id.cpBasicTextPattern).setVisibility(visibility);
	}

	final void setShimmerVisible(final boolean visible)
	{
		final int visibility = visible ? View.VISIBLE : View.GONE;
		shimmerPicker.setVisibility(visibility);
		findView(R.id.cpBasicTextShimmer).setVisibility(visibility);
	}

	final void setBrowVisible(final boolean visible)
	{
		final int visibility = visible ? View.VISIBLE : View.GONE;
		this.browControls.setVisibility(visibility);
	}

	public final void setShimmerValue(final int value)
	{
		// Values outside the picker's range are logged and leave the picker unchanged.
		if (shimmerPicker.getMinValue() <= value && value <= shimmerPicker.getMaxValue())
		{
			shimmerPicker.setValue(value, false);
		}
		else
		{
			Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() + "," + shimmerPicker.getMaxValue() + ")");
		}
	}

	public final int getShimmerValue()
	{
		return shimmerPicker.getValue();
	}


	public final void setIntensityValue(final int value)
	{
		// Same range rule as setShimmerValue: a rejected value is only logged.
		if (intensityPicker.getMinValue() <= value && value <= intensityPicker.getMaxValue())
		{
			intensityPicker.setValue(value, false);
		}
		else
		{
			Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
		}
	}

	public final int getIntensityValue()
	{
		return intensityPicker.getValue();
	}


	final void setPage(final Page pageId)
	{
		// The flipper child is switched first so applyTo updates the page now on screen.
		this.pageFlipper.setDisplayedChild(pageId.ordinal());
		pageId.applyTo(this);
	}

	final void refreshPage()
	{
		this.getCurrentPage().applyTo(this);
	}

	private final Page getCurrentPage()
	{
		// Maps the flipper's displayed child back to a Page, relying on the child index matching
		// the ordinal.
		return Page.values()[this.pageFlipper.getDisplayedChild()];
	}

	private <T extends View> T findView(@IdRes final int id)
	{
		// The generic return type lets callers assign to any View subtype without a cast.
		return rootView.findViewById(id);
	}

	/**
	 * Converts the four CMYK bars back to RGB on each user move, then refreshes the tints and the
	 * HSV bars, which show the same color.
	 */
	private final class CmykSeekListener extends ValueTextSeekListener
	{
		CmykSeekListener(@IdRes final int textId)
		{
			super(textId);
		}

		@Override
		public void onProgressChanged(final SeekBar b, final int progress, final boolean fromUser)
		{
			super.onProgressChanged(b, progress, fromUser);
			if (fromUser)
			{
				final int cyan = cyanBar.getProgress();
				final int magenta = magentaBar.getProgress();
				final int yellow = yellowBar.getProgress();
				// Black is turned into a remaining-light percent. For example, cyan 0, magenta 50,
				// yellow 100 and black 0 give red 100 * 255 * 100 / 10000 = 255, green 127.5 and
				// blue 0.
				final int black = 100 - blackBar.getProgress();
				final double red = (100 - cyan) * 255 * black / 10000.0;
				final double green = (100 - magenta) * 255 * black / 10000.0;
				final double blue = (100 - yellow) * 255 * black / 10000.0;
				updateRgb(red, green, blue);
				updateAdvancedColorBars();
				updateHsvBars();
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			// Releasing any CMYK bar resets the color listener.
			colorListener.onReset();
		}
	}

	/**
	 * Converts the three HSV bars back to RGB on each user move, then refreshes the tints and the
	 * CMYK bars.
	 */
	private final class HsvSeekListener extends ValueTextSeekListener
	{
		HsvSeekListener(@IdRes final int textId)
		{
			super(textId);
		}

		@Override
		public void onProgressChanged(final SeekBar b, final int progress, final boolean fromUser)
		{
			super.onProgressChanged(b, progress, fromUser);
			if (fromUser)
			{
				// Hue is turned into a 0..1 fraction, saturation into 0..1, and value into 0..255.
				final double hue = hueBar.getProgress() / 360.0;
				final double saturation = saturationBar.getProgress() / 100.0;
				final double value = valueBar.getProgress() / 100.0 * 255;

				// HSV to RGB conversion by hue sector
				final double scaledHue = hue * 6;
				final int hueInt = (int) scaledHue;
				final double hueDecimals = scaledHue - hueInt;
				final double v1 = value * (1 - saturation);
				final double v2 = value * (1 - hueDecimals * saturation);
				final double v3 = value * (1 - (1 - hueDecimals) * saturation);

				// The integer part of hue * 6 picks the sector and the fraction blends within it.
				// For example, hue 30 gives 0.5, so sector 0 with a fraction of 0.5; at full
				// saturation and value 255 that is v1 = 0, v3 = 127.5, giving (255, 127.5, 0).
				// Sectors outside 0..5 fall to the default branch, which only logs.
				switch (hueInt)
				{
					case 0 ->
							updateRgb(value, v3, v1);
					case 1 ->
							updateRgb(v2, value, v1);
					case 2 ->
							updateRgb(v1, value, v3);
					case 3 ->
							updateRgb(v1, v2, value);
					case 4 ->
							updateRgb(v3, v1, value);
					case 5 ->
							updateRgb(value, v1, v2);
					default ->
							Log.e("ColorPickerAdjuster",
									"Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
				}

				updateAdvancedColorBars();
				updateCmykBars();
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			// Releasing any HSV bar resets the color listener.
			colorListener.onReset();
		}
	}

	/**
	 * The shimmer RGB bars also re-tint all three bars on user moves; releasing them reports the
	 * full shimmer set through the inherited stop handler.
	 */
	private final class ShimmerRgbSeekListener extends ShimmerSeekListener
	{
		@Override
		public void onProgressChanged(final SeekBar b, final int progress, final boolean fromUser)
		{
			super.onProgressChanged(b, progress, fromUser);
			if (fromUser)
				updateShimmerRgbBars();
		}

		ShimmerRgbSeekListener(@IdRes final int textId)
		{
			super(textId);
		}
	}

	/**
	 * Releasing any shimmer or gloss bar reports all seven shimmer values together, in the order
	 * gloss, intensity, granularity, density, R, G, B.
	 */
	private class ShimmerSeekListener extends ValueTextSeekListener
	{
		@Override
		public void onProgressChanged(final SeekBar b, final int progress, final boolean fromUser)
		{
			super.onProgressChanged(b, progress, fromUser);
		}

		ShimmerSeekListener(@IdRes final int textId)
		{
			super(textId);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			shimmerListener.onShimmerValuesTrackEnd(
					glossBar.getProgress(),
					shimmerIntensityBar.getProgress(),
					shimmerGranularityBar.getProgress(),
					shimmerDensityBar.getProgress(),
					shimmerRBar.getProgress(),
					shimmerGBar.getProgress(),
					shimmerBBar.getProgress());
		}
	}

	/**
	 * Base listener that mirrors a bar's progress into its text view; subclasses add their own
	 * effects on top.
	 */
	private class ValueTextSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		private final TextView valueText;

		ValueTextSeekListener(@IdRes final int textId)
		{
			// The text view is looked up once, so rootView must already be set when listeners are
			// built, as it is in the constructor.
			valueText = findView(textId);
		}

		// On progress changed
		@Override
		public void onProgressChanged(final SeekBar b, final int progress, final boolean fromUser)
		{
			// Runs for programmatic changes as well as user ones, so the text always follows the
			// bar.
			valueText.setText(String.valueOf(progress));
		}

		// On start tracking touch
		@Override
		public void onStartTrackingTouch(final SeekBar seekBar)
		{

		}

		// On stop tracking touch
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{

		}
	}

	/**
	 * Brow bars show their progress shifted by an offset, and releasing any of them reports all
	 * five raw values.
	 */
	private final class BrowSeekListener extends ValueTextSeekListener
	{
		private final int offset;

		BrowSeekListener(@IdRes final int textId, final int offset)
		{
			super(textId);
			this.offset = offset;
		}

		// on progress changed
		@Override
		public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser)
		{
			// Only the displayed number is shifted; the bar's own progress keeps its raw value.
			super.onProgressChanged(sb, progress + offset, fromUser);
			if (fromUser)
				onBrowChanged();
		}

		@Override
		// on stop tracking touch
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
			// Reports raw progress without the offset, in the order arch, thickness, definition,
			// head, tail, matching setBrowValues.
			browListener.onBrowValuesTrackEnd(
					browArchBar.getProgress(),
					browThicknessBar.getProgress(),
					browDefinitionBar.getProgress(),
					browHeadBar.getProgress(),
					browTailBar.getProgress());
		}
	}
}
