/*
 * Runs the live-camera eyebrow panel in consultation mode. A palette list and a pattern list
 * choose the SKU, and four tabs switch between the color menu and the arch, thickness and
 * placement sliders. Each selection goes through buildPatternUpdate, which may load mask and
 * per-SKU shape data off the main thread. Then updateEyebrowParams syncs every slider, and
 * runFilterTask or updateLiveFilter sends an EyebrowSetting to the camera's effect controller. Two
 * pieces of state are shared: eyebrowParams holds the current shape values, and patternSizeMap
 * holds the color and shape intensities, which every filter rebuild reads. The sliders exist only
 * after setSkuApplied has called initSliders, so the pattern and color paths must not reach
 * updateEyebrowParams before then.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.Globals;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyebrowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EyebrowPatternUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupLogger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

final public class EyebrowMakeupPanel extends ConsultationPanelBase {
    private View tabBar;

    private View mainMenuView;
    private View archSliderView;
    private View thicknessView;
    private View placementView;

    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;

    /**
     * Color and shape intensities per pattern mode; only THREE_D is used here. The pair's first
     * value is the color intensity and its second is the shape intensity, as updateEyebrowParams
     * reads them.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternSizeMap = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current eyebrow shape. It starts at the ORIGINAL mode's values, is changed by the four shape
     * sliders and by setEyebrowParams, and is read on every updateLiveFilter call.
     */
    private final EyebrowPatternUtils.ShapeParams eyebrowParams = new EyebrowPatternUtils.ShapeParams(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefinition(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getCurvature(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeadPosition(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getTailPosition());

    /**
     * Read once when the view is created; setTabBarVisibility uses it so the tab bar can only
     * appear when the consultation eyebrow tab is enabled.
     */
    private boolean consultationEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView, which is returned below, is not set in this method, so the base call runs
        // before any child lookups.
        super.onCreateView(inflater, container, savedInstanceState);
        consultationEnabled = ConsultationModeUnit.getInstance().isEyebrowTabEnabled();
        tabBar = findChildView(R.id.liveMakeupTab);
        mainMenuView = findChildView(R.id.live_makeup_main_menu);
        archSliderView = findChildView(R.id.archSliderView);
        thicknessView = findChildView(R.id.thicknessSliderView);
        placementView = findChildView(R.id.placementView);
        // advanceView must be found before initTabs runs, because initTabs may restyle it and
        // selecting a tab toggles its visibility.
        advanceView = findChildView(R.id.advanceView);
        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getEyeBrow();
    }

    @Override
    protected void registerPatternListener() {
        // The ORIGINAL entry and the real pattern entries are handled the same way: they log a
        // tryout start and select by adapter position, which reloads mask data with the
        // intensities reset.
        patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveMakeupLogger.logTryoutStart();
                EyebrowMakeupPanel.this.setPatternIndex(event.getPosition());
                return true;
            }
        });

        patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveMakeupLogger.logTryoutStart();
                EyebrowMakeupPanel.this.setPatternIndex(event.getPosition());
                return true;
            }
        });
    }

    @Override
    void registerPaletteListeners() {
        // Picking a real color selects that palette and asks for the tab bar; setTabBarVisibility
        // still hides it when consultation is disabled.
        colorAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveMakeupLogger.logTryoutStart();
                EyebrowMakeupPanel.this.setMenuIndex(event.getPosition());
                setTabBarVisibility(View.VISIBLE);
                return true;
            }
        });

        // Picking the NONE entry marks it selected, resets the SKU panel and hides the tab bar. It
        // does not rebuild the filter here.
        colorAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveMakeupLogger.logTryoutStart();
                EyebrowMakeupPanel.this.colorAdapter.setSelectedPosition(event.getPosition());
                EyebrowMakeupPanel.this.resetSkuPanel();
                setTabBarVisibility(View.GONE);
                return true;
            }
        });
    }

    /** The filter step of the base panel is this panel's eyebrow apply. */
    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        return updateLiveFilter();
    }

    /**
     * Returns null in four cases: there is no live filter, no pattern is selected, no color entry
     * resolves, or the apply job fails or is interrupted. Otherwise it waits on the apply future,
     * so the filter it returns already carries the new effect. Every user slider change calls it.
     */
    protected CLMakeupLiveFilter updateLiveFilter() {
        CLMakeupLiveFilter makeupFilter = cameraCtrl.getApplyEffectCtrl().getFilterProvider().getMakeupLiveFilter();
        if (makeupFilter == null)
            return null;

        // With no pattern selected, the eyebrow effect is cleared rather than left showing stale
        // values.
        if (patternAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            Log.e("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.clearEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        // The SKU guid comes from the selected palette item and the pattern guid from the selected
        // pattern item; both are sent with the job.
        String skuGuid = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getGuid();
        String pguid = patternAdapter.getSelectedItem().getGuid();

        // If no color entry resolves for the current palette, the effect is cleared, the same as
        // when no pattern is selected.
        YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuController, getBeautyMode(), colorAdapter);
        if(colorEntry == null) {
            CameraBasePanel.clearEffect(cameraCtrl, getBeautyMode());
            return null;
        }
        // The color slider's progress overrides whatever intensity the resolved entry carried.
        colorEntry.setIntensity(colorSlider.getProgress());

        // The shape values come from eyebrowParams; the shape intensity is read live from the
        // shape slider.
        EyebrowSetting config = new EyebrowSetting.Builder()
                .setCurvature(eyebrowParams.curvature)
                .setThickness(eyebrowParams.thickness)
                .setPositionX(eyebrowParams.positionX)
                .setPositionY(eyebrowParams.positionY)
                .setShapeIntensity(shapeSlider.getProgress())
                .setHeadPosition(eyebrowParams.headPosition)
                .setTailPosition(eyebrowParams.tailPosition)
                .build();

        ApplyEffectCtrl.EffectJobBuilder builder = cameraCtrl.getApplyEffectCtrl().newEffectJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(pguid)
                .setSkuGuid(skuGuid)
                .setColors(Collections.singletonList(colorEntry))
                .setEyebrowSetting(config);

        // The first effect setting of the builder is handed to PanelDataCenter before the job is
        // built.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectSetting(0));

        ApplyEffectCtrl.EffectJob job = builder.build();
        try {
            // get() blocks the calling thread until the effect job finishes.
            cameraCtrl.getApplyEffectCtrl().applyEffect(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyebrowPanel", "", e);
            return null;
        }
        return makeupFilter;
    }

    protected boolean hasColor() {
        return colorAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) colorAdapter).describeItem(colorAdapter.getSelectedPosition());
    }

    /**
     * Logs a page view for the eyebrows feature each time the SKU panel opens.
     */
    SkuPanel.SkuEventListener skuPanelListener = new OneBrandBasePanel.TryoutListener() {
        @Override
        public void onPanelOpen() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * Recreates the sliders and restores the stored pattern state into patternSizeMap and
     * eyebrowParams. It then calls buildPatternUpdate(false), which completes at once, so
     * applyPatternTask runs with the restored intensities rather than ORIGINAL ones.
     */
    @Override
    protected void setSkuApplied(boolean isClick) {
        initSliders();
        EyebrowPatternUtils.restorePatternState(patternSizeMap, eyebrowParams);
        addDisposable(buildPatternUpdate(false).subscribe(() -> applyPatternTask(isClick)));
    }

    private void applyPatternTask(boolean isClick) throws Exception {
        // isClick is false here, so a stored THREE_D intensity pair, if present, drives the color
        // and shape sliders before the base class applies the SKU.
        updateEyebrowParams(false);
        super.setSkuApplied(isClick);
    }

    /**
     * Selecting a pattern always reloads its mask data with isClick true, so the color and shape
     * intensities go back to ORIGINAL and the shape sliders follow the new mask.
     */
    @Override
    protected void setPatternIndex(int index) {
        patternAdapter.setSelectedPosition(index);

        // A color must be selected for updateLiveFilter to resolve a color entry, so the first
        // palette entry is used when none is selected.
        if(colorAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            colorAdapter.setSelectedPosition(0); // select the first color
        }

        RecyclerViewUtils.scrollToItem(getMenuRecycler(), index);

        SkuUnit2.Pattern2 skuPattern = patternAdapter.getSelectedItem().getPattern();
        skuController.setPattern(skuPattern);
        addDisposable(buildPatternUpdate(true).subscribe(() -> applyPatternTaskDone()));
    }

    private void applyPatternTaskDone() throws Exception {
        updateEyebrowParams(true);
        runFilterTask();
    }

    /**
     * Selecting a palette also reselects the pattern that fits that palette, using
     * getPatternByCurrentPalette(true). The guids before and after are compared to decide whether
     * the pattern data is reloaded.
     */
    @Override
    protected void setMenuIndex(int index) {
        colorAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(categoryFlipper, index);
        SkuUnit2.Palette skuPalette = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getPalette();
        skuController.setPalette(skuPalette);
        String prevGuid = skuController.getPattern().getId();
        skuController.setPattern(skuController.getPatternByCurrentPalette(true));
        String newGuid = skuController.getPattern().getId();
        // True when the pattern changed. In that case it is passed as isClick, which
        // reloads mask and pattern data and resets the intensity sliders to ORIGINAL. When the
        // pattern stayed the same, no reload happens and the stored intensities are kept.
        boolean useOriginalPatternIntensity = !Objects.equals(newGuid, prevGuid);
        onPaletteChanged(skuPalette.getId());
        onSkuItemSelected(skuPalette);

        // The pattern update is chained after the base panel's loadCompletable, so the reload and
        // the apply only run once that load has completed.
        addDisposable(loadCompletable.andThen(buildPatternUpdate(useOriginalPatternIntensity)).subscribeWith(CompletableObservers.fromAction(() -> applyColorTask(useOriginalPatternIntensity))));
    }

    private void applyColorTask(boolean isClick) throws Exception {
        // With isClick true the intensities reset to ORIGINAL; with false the stored THREE_D pair
        // is kept.
        updateEyebrowParams(isClick);
        runFilterTask();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }

    @Override
    SkuUnit2.Builder buildSkuController() {
        // Restricts the SKU controller to eyebrow mode and applies its defaults on top of the base
        // builder.
        return super.buildSkuController().setSupportedMode(SupportedMode.EYEBROW).applyDefaults();
    }

    /**
     * Tolerates a missing container or seek bar and leaves the description unset in that case.
     */
    private void setSliderDescription(View view, String description) {
        if (view != null) {
            View seekBar = view.findViewById(R.id.unitSeekBar);
            if (seekBar != null) {
                seekBar.setContentDescription(description);
            }
        }
    }

    /**
     * Reports the top of advanceView, the area that holds the slider tabs, as the panel's top
     * edge.
     */
    protected float getPanelTopY() {
        return advanceView.getY();
    }

    private View advanceView;

    /**
     * Builds four tabs. Each shows its own content view and bolds its own label, and the color tab
     * is selected at the start. The order in getTabs (color, arch, thickness, placement) matches
     * the left, middle and right accessibility backgrounds set below.
     */
    private void initTabs() {
        setTabBarVisibility(View.VISIBLE);
        colorTabText = (TextView) findChildView(R.id.room_tab_color_text);
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int flag, boolean isSelected) {
                showTabContent(mainMenuView);
                setTabTypeface(colorTabText);
            }
        };

        archTabText = (TextView) findChildView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int flag, boolean isSelected) {
                showTabContent(archSliderView);
                setTabTypeface(archTabText);
            }
        };

        thickTabText = (TextView) findChildView(R.id.room_tab_thick_text);

        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int flag, boolean isSelected) {
                showTabContent(thicknessView);
                setTabTypeface(thickTabText);
            }
        };

        placementTabText = (TextView) findChildView(R.id.room_tab_placement_text);

        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int flag, boolean isSelected) {
                showTabContent(placementView);
                setTabTypeface(placementTabText);
            }
        };

        FeatureTabUnit tabUnit = new FeatureTabUnit(tabBar) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };

        tabUnit.bindTabClicks();
        // Selecting the color tab first shows the main menu and makes advanceView invisible until
        // a slider tab is chosen.
        tabUnit.selectTab(colorTab);

        // accessibility styling for the tab backgrounds and tab text colors
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);

            // The outer tabs get the left and right background variants and the two middle tabs
            // share the plain one. Views that are not found are skipped.
            for (View view : ViewGroupHelper.findViews(rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (view != null) {
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View view : ViewGroupHelper.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    /**
     * Hides all four content views, then shows the requested one. advanceView is made INVISIBLE,
     * not GONE, for the main menu, so it keeps its layout space; it is shown for the three slider
     * tabs.
     */
    private void showTabContent(View view) {
        ViewGroupHelper.of(mainMenuView, archSliderView, thicknessView, placementView).hideAll();
        view.setVisibility(View.VISIBLE);
        if (view.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only in accessibility mode: the chosen label becomes bold and the others normal. Otherwise
     * the typefaces are left as they are.
     */
    private void setTabTypeface(View view) {
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            for (View v : ViewGroupHelper.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(null, v == view ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit.DualTitleSeekBarUnit placementSlider;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSlider;

    /**
     * Creates new slider units on every call, that is, on every setSkuApplied. Each callback only
     * acts when fromUser is true, so progress set from code does not rebuild the filter.
     */
    private void initSliders() {
        View pattenSeekBarContainer = findChildView(R.id.seekBarContainer);

        colorSlider = new SeekBarUnit.PrimarySeekBarUnit(pattenSeekBarContainer) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    // The color slider stores its value together with the shape slider's current
                    // progress, so neither half of the THREE_D pair is lost.
                    CameraEyebrowPanel.putPatternParams(patternSizeMap, EyebrowsPanel.PatternMode.THREE_D, value, shapeSlider.getProgress());
                    updateLiveFilter();
                }
            }
        };

        colorSlider.setTitleText(R.string.beautifier_color);

        shapeSlider = new SeekBarUnit.SecondarySeekBarUnit(pattenSeekBarContainer) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    CameraEyebrowPanel.putPatternParams(patternSizeMap, EyebrowsPanel.PatternMode.THREE_D, colorSlider.getProgress(), value);
                    updateLiveFilter();
                }
            }
        };

        shapeSlider.setTitleText(R.string.beautifier_shape);

        // In accessibility mode the intensity sliders are hidden and are not bound to the SKU
        // controller. They still exist, because updateEyebrowParams and updateLiveFilter read and
        // set them.
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            pattenSeekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            skuController.setSeekBarUnits(colorSlider, shapeSlider);
        }

        boolean accessibilityEnabled = ConsultationModeUnit.isAccessibilityEnabled();
        int feathureRoomSliderColor = accessibilityEnabled ?
                R.color.white : R.color.seek_bar_progress_bg_feature_room;

        // The four shape sliders share the same scheme: a bidirectional bar with progress from 0
        // to 200. ProgressMapper converts progress into the stored shape value and also feeds the
        // displayed text, so the label shows the mapped value and not the raw progress. Each bar
        // starts at toProgress(0).
        archSlider = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.curvature = ProgressMapper.toValue(value);
                    updateLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(ProgressMapper.toValue(value));
            }
        };
        archSlider.setupBidirectional(ColorHelper.getColorCompat(feathureRoomSliderColor));
        archSlider.setMax(200);
        archSlider.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(findChildView(R.id.archSliderView), Globals.getAppContext().getString(R.string.accessibility_arch));

        thicknessSlider = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.thickness = ProgressMapper.toValue(value);
                    updateLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(ProgressMapper.toValue(value));
            }
        };
        thicknessSlider.setupBidirectional(ColorHelper.getColorCompat(feathureRoomSliderColor));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(findChildView(R.id.thicknessSliderView), Globals.getAppContext().getString(R.string.accessibility_thickness));

        // The left/right bar drives positionX, with the left and right titles at its ends.
        placementSlider = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionX = ProgressMapper.toValue(value);
                    updateLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(ProgressMapper.toValue(value));
            }
        };
        placementSlider.setupBidirectional(ColorHelper.getColorCompat(feathureRoomSliderColor));
        placementSlider.setTitles(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString(R.string.seek_bar_right));
        placementSlider.setMax(200);
        placementSlider.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(findChildView(R.id.seek_bar_unit_left_right), Globals.getAppContext().getString(R.string.accessibility_position_together_apart));

        // The top/bottom bar drives positionY. The bottom title sits at the left end and the top
        // title at the right end.
        topBottomSlider = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionY = ProgressMapper.toValue(value);
                    updateLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(ProgressMapper.toValue(value));
            }
        };
        String leftTitle = ResourceUtils.getString(R.string.seek_bar_bottom);
        String rightTitle = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSlider.setTitles(leftTitle, rightTitle);
        // The lower-cased titles also serve as the content descriptions of the two ends.
        topBottomSlider.setContentDescriptions(leftTitle.toLowerCase(), rightTitle.toLowerCase());
        topBottomSlider.setupBidirectional(ColorHelper.getColorCompat(feathureRoomSliderColor));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(findChildView(R.id.seek_bar_unit_top_bottom), Globals.getAppContext().getString(R.string.accessibility_position_down_up));

        // In accessibility mode the zero-value text of all four shape sliders is white, to match
        // the white progress color chosen above.
        if (accessibilityEnabled) {
            archSlider.setZeroTextColor(Color.WHITE);
            thicknessSlider.setZeroTextColor(Color.WHITE);
            placementSlider.setZeroTextColor(Color.WHITE);
            topBottomSlider.setZeroTextColor(Color.WHITE);
        }
    }

    /**
     * Picks the intensities. If isClick is true, or if no THREE_D pair is stored, the ORIGINAL
     * intensity and definition are used; otherwise the stored pair is used. For example, with a
     * stored (60, 40) and isClick false the sliders show 60 and 40, and with isClick true they
     * show the ORIGINAL values. The chosen pair is written back, so a THREE_D entry always exists
     * afterwards. The shape sliders then mirror eyebrowParams.
     */
    private void updateEyebrowParams(boolean isClick) {
        EyebrowsPanel.PatternSize patternSize = CameraEyebrowPanel.getPatternParams(patternSizeMap, EyebrowsPanel.PatternMode.THREE_D);
        SkuUnit2.Filter filter = new SkuUnit2.Filter.FilterBuilder()
                .setColorIntensity(isClick || patternSize == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : patternSize.first)
                .setShapeIntensity(isClick || patternSize == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefinition() : patternSize.second)
                .build();

        CameraEyebrowPanel.putPatternParams(patternSizeMap, EyebrowsPanel.PatternMode.THREE_D, filter.getColorIntensity(), filter.getShapeIntensity());
        colorSlider.setProgress(filter.getColorIntensity());
        shapeSlider.setProgress(filter.getShapeIntensity());

        archSlider.setProgress(ProgressMapper.toProgress(eyebrowParams.curvature));
        thicknessSlider.setProgress(ProgressMapper.toProgress(eyebrowParams.thickness));
        placementSlider.setProgress(ProgressMapper.toProgress(eyebrowParams.positionX));
        topBottomSlider.setProgress(ProgressMapper.toProgress(eyebrowParams.positionY));
    }

    /**
     * With isClick false this does nothing and completes at once. With isClick true it uses the
     * first mask of the current pattern and completes with no changes when there are no masks. For
     * a built-in SKU the mask's shape is applied directly. Otherwise it loads the SKU's
     * intensities and palette data and applies the SKU's shape values, falling back to the mask's
     * values.
     */
    private io.reactivex.Completable buildPatternUpdate(boolean isClick) {
        if (isClick) {
            final String pgid = skuController.getPattern().getId();
            final String skuguid = skuController.getPalette().getId();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pgid);
            if (CollectionUtils.isEmpty(masks)) {
                return io.reactivex.Completable.complete();
            }

            final YMKPrimitiveData.Mask mask = masks.get(0);

            if (skuController.isBuiltin()) {
                setEyebrowParams(mask.getDefinition(),
                        mask.getCurvature(),
                        mask.getThickness(),
                        mask.getPositionX(),
                        mask.getPositionY(),
                        mask.getHeadPosition(),
                        mask.getTailPosition());

                return io.reactivex.Completable.complete();
            }
            // The intensity lookup is handled on the main thread, where patternSizeMap is written,
            // and its first entry becomes the color intensity.
            return PanelDataCenter.getPatternIntensitiesAsync(pgid, skuguid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap(indexes -> {
                        // we only take one of them
                        CameraEyebrowPanel.putPatternParams(patternSizeMap,
                                EyebrowsPanel.PatternMode.THREE_D,
                                indexes.get(0),
                                eyebrowParams.definition);
                        return io.reactivex.Single.just(true);
                    }).observeOn(DatabaseAccessor.queryScheduler)
                    .flatMap((Boolean bool) -> {
                        return io.reactivex.Single.just(PanelDataCenter.getPatternPaletteData(pgid, skuguid));
                    }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMapCompletable(makeupPattern -> {
                        final MakeupPattern.MakeupEffects effects = makeupPattern;
                        // Definition uses -1 as its unset marker and the other six fields use
                        // -1000. Any unset SKU value takes the mask's value instead.
                        setEyebrowParams(effects.getEyebrowDefinitionValue() != -1
                                        ? effects.getEyebrowDefinitionValue()
                                        : mask.getDefinition(),
                                effects.getEyebrowCurvatureValue() != -1000
                                        ? effects.getEyebrowCurvatureValue()
                                        : mask.getCurvature(),
                                effects.getEyebrowThicknessValue() != -1000
                                        ? effects.getEyebrowThicknessValue()
                                        : mask.getThickness(),
                                effects.getEyebrowPositionXValue() != -1000
                                        ? effects.getEyebrowPositionXValue()
                                        : mask.getPositionX(),
                                effects.getEyebrowPositionYValue() != -1000
                                        ? effects.getEyebrowPositionYValue()
                                        : mask.getPositionY(),
                                effects.getEyebrowHeadPositionValue() != -1000
                                        ? effects.getEyebrowHeadPositionValue()
                                        : mask.getHeadPosition(),
                                effects.getEyebrowTailPositionValue() != -1000
                                        ? effects.getEyebrowTailPositionValue()
                                        : mask.getTailPosition());
                        return io.reactivex.Completable.complete();
                    });
        }

        return io.reactivex.Completable.complete();
    }

    // -1 and -1000 mark unset values, which fall back to the original eyebrow values
    private void setEyebrowParams(int definition, int curvature, int thickness, int positionX, int positionY, int headPosition, int tailPosition) {
        // Together with buildPatternUpdate this gives a three-step fallback: SKU value, then mask
        // value, then ORIGINAL. For example, an SKU thickness of -1000 with a mask thickness of
        // -1000 ends at the ORIGINAL thickness.
        eyebrowParams.definition = definition == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefinition() : definition;
        eyebrowParams.curvature = curvature == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getCurvature() : curvature;
        eyebrowParams.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
        eyebrowParams.positionX = positionX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : positionX;
        eyebrowParams.positionY = positionY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : positionY;
        eyebrowParams.headPosition = headPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeadPosition() : headPosition;
        eyebrowParams.tailPosition = tailPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTailPosition() : tailPosition;
    }

    @Override
    public void onColorIndexChanged(SkuUnit2 sku, int flags) {
        super.onColorIndexChanged(sku, flags);
        // After the base handling, the SKU controller refreshes its selection so the panel's lists
        // follow the new color index.
        skuController.refreshSelection();
    }

    /**
     * The bar is shown only when VISIBLE is requested and consultation is enabled. Any other
     * request, INVISIBLE included, becomes GONE.
     */
    private void setTabBarVisibility(int visibility) {
        tabBar.setVisibility(visibility == View.VISIBLE && consultationEnabled ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Created in initTabs; getTabs lists them in this order, and their content views are switched
     * by showTabContent.
     */
    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private FeatureTabUnit.Tab placementTab;
}
