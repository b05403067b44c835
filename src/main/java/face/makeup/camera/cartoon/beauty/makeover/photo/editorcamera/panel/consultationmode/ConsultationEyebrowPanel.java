/*
 * Drives the consultation-mode eyebrow try-on panel. A palette list and a pattern list pick the
 * product, and six sliders tune color intensity, shape and four two-sided placement values before
 * a live camera effect is built and submitted. Picking a pattern may load per-product values into
 * eyebrowParams and patternSizes: built-in mask defaults, or saved database values layered over
 * the first mask. Those values are then pushed into the sliders and the filter is re-run. Slider
 * moves write straight back into the same shared state and call applyEffect, which reads it to
 * build the eyebrow shape parameters. A four-tab strip switches between the color menu and three
 * tuning views, with extra styling and traversal ordering in accessibility mode.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowShapeParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.AppSchedulers;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyebrowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EyebrowPatternUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.AccessibilitySeekBar;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import io.reactivex.CompletableSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class ConsultationEyebrowPanel extends BaseLivePanel {
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thicknessTabText;
    private TextView placementTabText;

    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thicknessTab;
    private FeatureTabUnit.Tab placementTab;
    /**
     * Read once in onCreateView from ConsultationModeUnit. While it is false, setTabsVisible keeps
     * the tab strip GONE whatever visibility is asked for.
     */
    private boolean featureEnabled;

    /**
     * liveMakeupTab holds the four-tab strip. toggleSubMenu shows exactly one of mainMenuView and
     * the three slider views, and uses advanceView as the backing area for the three tuning views.
     */
    private View liveMakeupTab;
    private View mainMenuView;
    private View archSliderView;
    private View thicknessSliderView;
    private View placementView;
    private View advanceView;

    /**
     * Color and shape progress is stored as the THREE_D pair in patternSizes. The four other bars
     * convert through ProgressMapper into eyebrowParams fields.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;

    /**
     * Maps each mode to a pair of color and shape intensity, but only the THREE_D key is read or
     * written here, through CameraEyebrowPanel.getPatternParams and putPatternParams.
     * EyebrowPatternUtils.restorePatternState refills it in setupPanel.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternSizes = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current eyebrow values shared by the sliders, the load chain and applyEffect. They start at
     * the ORIGINAL mode values, which storeEyebrowValues also uses as the fallback for any unset
     * marker.
     */
    private final EyebrowPatternUtils.PatternParams eyebrowParams = new EyebrowPatternUtils.PatternParams(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorValue(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getXPosition(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getYPosition(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getTail(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch()
    );

    /**
     * Returned by getSkuEventListener for the SKU panel to report through.
     */
    SkuPanel.SkuEventListener skuListener = new EyebrowEventLogger(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super runs first so that rootView and findChildView are usable. setupTabs comes last
        // because it reads liveMakeupTab, the four sub-views and advanceView assigned just above.
        super.onCreateView(inflater, container, savedInstanceState);
        featureEnabled = ConsultationModeUnit.getInstance().isFeatureTabEnabled();
        liveMakeupTab = findChildView(R.id.liveMakeupTab);
        mainMenuView = findChildView(R.id.live_makeup_main_menu);
        archSliderView = findChildView(R.id.archSliderView);
        thicknessSliderView = findChildView(R.id.thicknessSliderView);
        placementView = findChildView(R.id.placementView);
        advanceView = findChildView(R.id.advanceView);
        setupTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void setupPatternListener() {
        // ORIGINAL and PATTERN rows share one path: log a try-out start, then run the full pattern
        // selection for the tapped position.
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                LiveMakeupHelper.logTryoutStart();
                onPatternItemSelected(triggerEvent.getPosition());
                return true;
            }
        });
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                LiveMakeupHelper.logTryoutStart();
                onPatternItemSelected(triggerEvent.getPosition());
                return true;
            }
        });
    }

    @Override
    void setupPaletteListeners() {
        // A color row brings the tab strip back (subject to featureEnabled) before running the
        // palette selection, which also recomputes accessibility order.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                LiveMakeupHelper.logTryoutStart();
                setTabsVisible(View.VISIBLE);
                onPaletteItemSelected(triggerEvent.getPosition());
                return true;
            }
        });
        // The NONE row hides the tabs, marks itself selected, resets the panel, hides the pattern
        // button and sub-menu, and drops the pattern selection. It does not go through
        // onPaletteItemSelected.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                LiveMakeupHelper.logTryoutStart();
                setTabsVisible(View.GONE);
                paletteAdapter.setSelectedPosition(triggerEvent.getPosition());
                resetPanel();
                showPatternButton.setVisibility(View.GONE);
                hideSubMenu();
                patternAdapter.clearSelection();
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // Builds one eyebrow effect job from the current selections and slider state. It returns
        // the live filter once the job has finished, and null whenever nothing was applied. A
        // missing filter aborts before any other check.
        final CLMakeupLiveFilter filter = camera.getApplyEffectCtrl().getLiveFilterHolder().getLiveFilter();
        if (filter == null) {
            return null;
        }

        final int patternIndex = patternAdapter.getSelectedPosition();
        // With no pattern selected, the eyebrow effect already on the camera is removed so no
        // stale look stays on screen.
        if (patternIndex == -1) {
            Log.e("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.removeEffect(camera, getBeautyMode());
            return null;
        }

        // Both GUIDs are read before the check below. That check removes the effect when the color
        // can't be resolved, or when the SKU unit's pattern or palette is NONE.
        final String paletteGuid = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final BasePatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        final String patternGuid = patternItem.getGuid();
        final YMKPrimitiveData.ColorEntry color = getSelectedColor(skuUnit, getBeautyMode(), paletteAdapter);

        if (color == null || skuUnit.getPattern() == SkuUnit2.Pattern2.NONE || skuUnit.getPalette() == SkuUnit2.Palette.NONE) {
            CameraBasePanel.removeEffect(camera, getBeautyMode());
            return null;
        }

        // The color slider sets the color entry's intensity and the shape slider sets the shape.
        // The other six shape fields come from eyebrowParams, and eyebrowParams.colorValue is not
        // part of EyebrowShapeParams.
        color.setIntensity(colorSeekBar.getProgress());
        final EyebrowShapeParams effectParams = new EyebrowShapeParams.Builder()
                .setXPosition(eyebrowParams.xPosition)
                .setYPosition(eyebrowParams.yPosition)
                .setWidth(eyebrowParams.widthValue)
                .setHeight(eyebrowParams.heightValue)
                .setShape(shapeSeekBar.getProgress())
                .setTail(eyebrowParams.tailValue)
                .setArch(eyebrowParams.archValue)
                .build();

        final ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setColors(Collections.singletonList(color))
                .setEyebrowParams(effectParams);
        // The job's first effect pattern is recorded in PanelDataCenter before the job is built
        // and submitted.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectPattern(0));
        final ApplyEffectCtrl.EffectJob effectJob = builder.build();

        try {
            // get() waits until the submitted job completes. An interrupt or a failed job is
            // logged and reported as null instead of being thrown.
            camera.getApplyEffectCtrl().submit(effectJob).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyebrowPanel", "", e);
            return null;
        }
    }

    protected boolean isColorSelected() {
        // True only when the palette adapter exists and describeItem returns false for the
        // selected position. The cast relies on createPaletteAdapter having produced a
        // LivePaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).describeItem(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getEyeBrow();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    @Override
    protected void setupPanel() {
        // Order matters here. showBarrier creates all six seek bars, and restorePatternState
        // refills patternSizes and eyebrowParams. Only then does onPatternsLoaded write those
        // values into the bars. loadEyebrowSettings(false) is an already-completed Completable, so
        // onPatternsLoaded, and with it super.setupPanel, runs synchronously during subscribe.
        showBarrier();
        EyebrowPatternUtils.restorePatternState(patternSizes, eyebrowParams);
        addDisposable(loadEyebrowSettings(false)
                .subscribe(this::onPatternsLoaded));
    }

    private void onPatternsLoaded() throws Exception {
        // Passing false keeps a restored THREE_D pair on the color and shape bars instead of
        // resetting them to the defaults.
        applyEyebrowMode(false);
        super.setupPanel();
    }

    @Override
    protected void onPatternItemSelected(int newSelectedIndex) {
        // The row is selected and redrawn first, because the code below reads
        // patternAdapter.getSelectedItem().
        patternAdapter.setSelectedPosition(newSelectedIndex);
        patternAdapter.notifyItemChanged(newSelectedIndex);
        // If user click any pattern but color is not selected, show first color
        if (paletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            paletteAdapter.setSelectedPosition(0);
        }
        // The SKU unit's pattern must be set before loadEyebrowSettings(true), which reads
        // skuUnit.getPattern() and getPalette() to find masks and saved values.
        skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewUtils.scrollToItemWithRetry(subMenuRecyclerView, newSelectedIndex);

        // Passing true makes the load fetch this product's values. initViews runs only after they
        // are stored in eyebrowParams, so the sliders show the new values.
        addDisposable(loadEyebrowSettings(true).subscribe(this::initViews));
    }

    private void initViews() throws Exception {
        // Passing true resets the color and shape bars to the ORIGINAL defaults, while the four
        // placement bars take the freshly loaded eyebrowParams. The filter is then re-run.
        applyEyebrowMode(true);
        runFilterTask();
    }

    @Override
    protected void onPaletteItemSelected(int newSelectedIndex) {
        paletteAdapter.setSelectedPosition(newSelectedIndex);
        paletteAdapter.notifyItemChanged(newSelectedIndex);
        RecyclerViewUtils.scrollToItemWithRetry(mainRecyclerView, newSelectedIndex);

        // applyPaletteSelection gets the SKU item of the row just selected, so setSelectedPosition
        // must come first.
        applyPaletteSelection(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuItem());
        // The traversal chain depends on whether the tab strip is visible, so it is rebuilt after
        // each palette pick.
        updateAccessibilityOrder(getActivity());

        // hideBarrier waits for prepareApplyPattern to complete, because
        // loadEyebrowSettings(false) adds no work. hideBarrier then keeps any stored color and
        // shape pair and re-runs the filter.
        addDisposable(prepareApplyPattern()
                .andThen(loadEyebrowSettings(false))
                .subscribe(this::hideBarrier));
    }

    private void hideBarrier() throws Exception {
        applyEyebrowMode(false);
        runFilterTask();
    }

    protected float getAdvanceViewY() {
        // advanceView is assigned in onCreateView, so this is only valid after that.
        return advanceView.getY();
    }

    private void applyEyebrowMode(boolean isEnabled) {
        // If isEnabled is false and a THREE_D pair exists, that pair is reused. Otherwise color
        // takes the ORIGINAL intensity and shape takes the ORIGINAL colorValue. Example: a stored
        // pair (40, 70) with false gives color 40 and shape 70, while true gives the ORIGINAL
        // values regardless.
        final EyebrowsPanel.PatternSize size = CameraEyebrowPanel.getPatternParams(patternSizes, EyebrowsPanel.PatternMode.THREE_D);
        final SkuUnit2.Filter params = new SkuUnit2.Filter.Builder()
                .setColorIntensity(!isEnabled && size != null ? size.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity())
                .setShapeIntensity(!isEnabled && size != null ? size.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorValue())
                .build();

        // The chosen pair is written back so patternSizes matches what the two bars now show.
        CameraEyebrowPanel.putPatternParams(patternSizes, EyebrowsPanel.PatternMode.THREE_D, params.getColorIntensity(), params.getShapeIntensity());
        colorSeekBar.setProgress(params.getColorIntensity());
        shapeSeekBar.setProgress(params.getShapeIntensity());
        // The bar-to-field pairing (arch to xPosition, thickness to yPosition, left-right to
        // width, top-bottom to height) must match the listeners in showBarrier, which convert back
        // with toValue.
        archSeekBar.setProgress(ProgressMapper.toProgress(eyebrowParams.xPosition));
        thicknessSeekBar.setProgress(ProgressMapper.toProgress(eyebrowParams.yPosition));
        leftRightSeekBar.setProgress(ProgressMapper.toProgress(eyebrowParams.widthValue));
        topBottomSeekBar.setProgress(ProgressMapper.toProgress(eyebrowParams.heightValue));
    }

    /**
     * Returns a Completable that finishes once eyebrowParams hold this pattern and palette's
     * values. With false, with no masks, or for a built-in SKU, any work is done right here and an
     * already-completed Completable is returned.
     */
    private io.reactivex.Completable loadEyebrowSettings(boolean isPanelEnabled) {
        if (!isPanelEnabled) {
            return io.reactivex.Completable.complete();
        }
        // The ids are read when the Completable is assembled, not when it is subscribed, so the
        // SKU unit must already hold the new pattern.
        final String patternGuid = skuUnit.getPattern().getId();
        final String paletteGuid = skuUnit.getPalette().getId();
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(patternGuid);

        // A pattern without masks leaves eyebrowParams unchanged.
        if (CollectionUtils.isEmpty(masks)) {
            return io.reactivex.Completable.complete();
        }

        // The first mask supplies the defaults, both for built-in SKUs and for each saved value
        // that is unset.
        final YMKPrimitiveData.Mask defaultMask = masks.get(0);
        if (skuUnit.isBuiltin()) {
            storeEyebrowValues(
                    defaultMask.getColorValue(),
                    defaultMask.getXPosition(),
                    defaultMask.getYPosition(),
                    defaultMask.getWidth(),
                    defaultMask.getHeight(),
                    defaultMask.getTail(),
                    defaultMask.getArch()
            );
            return io.reactivex.Completable.complete();
        }

        // The chain hops threads. Intensities are applied on the main thread, saved settings are
        // read on the background scheduler, and overrides are stored on the main thread. Within
        // this chain, eyebrowParams and patternSizes are written only on the main thread.
        return PanelDataCenter.getPatternIntensitiesAsync(patternGuid, paletteGuid)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(this::applyPatternValues)
                .observeOn(AppSchedulers.BACKGROUND)
                .flatMap(flag -> loadPatternMasks(patternGuid, paletteGuid, flag))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(savedMask -> applyDatabaseOverrides(defaultMask, savedMask));
    }

    private io.reactivex.SingleSource<Boolean> applyPatternValues(List<Integer> values) throws Exception {
        // This expects at least one value, and the first becomes the THREE_D color intensity. The
        // shape slot gets eyebrowParams.colorValue as it stands before applyDatabaseOverrides
        // updates it.
        CameraEyebrowPanel.putPatternParams(patternSizes, EyebrowsPanel.PatternMode.THREE_D, values.get(0), eyebrowParams.colorValue);
        return io.reactivex.Single.just(Boolean.TRUE);
    }

    private static io.reactivex.SingleSource<MakeupEffects> loadPatternMasks(String patternGuid, String paletteGuid, Boolean isEnabled) throws Exception {
        // This runs inside a flatMap placed after observeOn(BACKGROUND), so the saved-settings
        // read happens on that scheduler rather than the main thread.
        return io.reactivex.Single.just(PanelDataCenter.getSavedEyebrowSettings(patternGuid, paletteGuid));
    }

    private CompletableSource applyDatabaseOverrides(YMKPrimitiveData.Mask defaultMask, MakeupEffects savedMask) throws Exception {
        // Each saved value wins unless it holds its unset marker (-1 for definition, -1000 for the
        // rest); in that case the first mask's value is used. Example: saved X is -1000 and the
        // mask's X is 15, so 15 is passed on. If the mask's X were also -1000, storeEyebrowValues
        // would fall back to the ORIGINAL X position.
        storeEyebrowValues(
                savedMask.getEyebrowDefinitionValue() != -1 ? savedMask.getEyebrowDefinitionValue() : defaultMask.getColorValue(),
                savedMask.getEyebrowPositionXValue() != -1000 ? savedMask.getEyebrowPositionXValue() : defaultMask.getXPosition(),
                savedMask.getEyebrowPositionYValue() != -1000 ? savedMask.getEyebrowPositionYValue() : defaultMask.getYPosition(),
                savedMask.getEyebrowThicknessValue() != -1000 ? savedMask.getEyebrowThicknessValue() : defaultMask.getWidth(),
                savedMask.getEyebrowHeadPositionValue() != -1000 ? savedMask.getEyebrowHeadPositionValue() : defaultMask.getHeight(),
                savedMask.getEyebrowTailPositionValue() != -1000 ? savedMask.getEyebrowTailPositionValue() : defaultMask.getTail(),
                savedMask.getEyebrowCurvatureValue() != -1000 ? savedMask.getEyebrowCurvatureValue() : defaultMask.getArch()
        );
        return io.reactivex.Completable.complete();
    }

    private void storeEyebrowValues(int colorValue, int xPosition, int yPosition, int widthValue, int heightValue, int tailValue, int archValue) {
        // This is the last marker check for both load paths. A colorValue of -1, or -1000 in any
        // of the six other values, is replaced by the ORIGINAL mode's value, so no marker from
        // these paths reaches eyebrowParams.
        eyebrowParams.colorValue = colorValue == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorValue() : colorValue;
        eyebrowParams.xPosition = xPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getXPosition() : xPosition;
        eyebrowParams.yPosition = yPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getYPosition() : yPosition;
        eyebrowParams.widthValue = widthValue == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : widthValue;
        eyebrowParams.heightValue = heightValue == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : heightValue;
        eyebrowParams.tailValue = tailValue == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTail() : tailValue;
        eyebrowParams.archValue = archValue == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : archValue;
    }

    private void setTabsVisible(int visibility) {
        // Any value other than VISIBLE, including INVISIBLE, hides the strip with GONE. VISIBLE
        // still yields GONE while featureEnabled is false.
        liveMakeupTab.setVisibility(visibility == View.VISIBLE && featureEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupTabs() {
        setTabsVisible(View.VISIBLE);

        colorTabText = (TextView) findChildView(R.id.room_tab_color_text);
        // Each tab shows its own sub-view through toggleSubMenu, and in accessibility mode it also
        // bolds its own label. All four return null from getFeatureName.
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View tab, int position, boolean tabSelected) {
                toggleSubMenu(mainMenuView);
                updateTabTypeface(colorTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        archTabText = (TextView) findChildView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View tab, int position, boolean tabSelected) {
                toggleSubMenu(archSliderView);
                updateTabTypeface(archTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        thicknessTabText = (TextView) findChildView(R.id.room_tab_thick_text);
        thicknessTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View tab, int position, boolean tabSelected) {
                toggleSubMenu(thicknessSliderView);
                updateTabTypeface(thicknessTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        placementTabText = (TextView) findChildView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View tab, int position, boolean tabSelected) {
                toggleSubMenu(placementView);
                updateTabTypeface(placementTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        FeatureTabUnit tabUnit = new FeatureTabUnit(liveMakeupTab) {
            @Override
            protected List<Tab> getTabs() {
                // Tabs are listed as color, arch, thickness, placement, and the color tab is
                // selected at start.
                return Arrays.asList(
                        colorTab, archTab, thicknessTab,
                        placementTab
                );
            }
        };

        tabUnit.bindTabClicks();
        tabUnit.selectTab(colorTab);

        if (ConsultationModeUnit.isAccessibilityMode()) {
            // In accessibility mode the color and placement tabs get left- and right-edge
            // backgrounds and the middle two a plain one. Views that are not found are skipped.
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            for (View btn : ViewGroupHelper.findViews(rootView,
                    R.id.room_tab_color,
                    R.id.room_tab_arch,
                    R.id.room_tab_thick,
                    R.id.room_tab_placement)) {
                if (btn != null) {
                    if (btn.getId() == R.id.room_tab_color) {
                        btn.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (btn.getId() == R.id.room_tab_placement) {
                        btn.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        btn.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }
            // The instanceof check also skips null labels.
            for (View v : ViewGroupHelper.of(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void toggleSubMenu(View targetView) {
        // All four views are hidden before the target is shown, so exactly one stays visible.
        ViewGroupHelper.of(mainMenuView, archSliderView, thicknessSliderView, placementView).hideAll();
        targetView.setVisibility(View.VISIBLE);
        // For the main menu advanceView becomes INVISIBLE rather than GONE, so it keeps its layout
        // space. It is shown for the three tuning views.
        if (targetView.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabTypeface(View selectedTextView) {
        // Outside accessibility mode, typefaces are left alone. Otherwise the label matching the
        // tapped one by reference is made bold.
        if(ConsultationModeUnit.isAccessibilityMode()) {
            for (View tv : ViewGroupHelper.of(colorTabText, archTabText, thicknessTabText, placementTabText)) {
                if (tv instanceof TextView) {
                    ((TextView) tv).setTypeface(null, (selectedTextView == tv) ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void showBarrier() {
        // Creates all six bars. Each listener writes state and calls applyEffect only when
        // SeekBarUnit reports fromUser, so programmatic setProgress calls in applyEyebrowMode
        // don't rebuild the effect.
        final View seekBarContainer = findChildView(R.id.seekBarContainer);
        colorSeekBar = new SeekBarUnit.PrimarySeekBarUnit(seekBarContainer) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    // The pair is stored using the other bar's current progress, and then the
                    // effect is rebuilt at once instead of through runFilterTask.
                    CameraEyebrowPanel.putPatternParams(patternSizes, EyebrowsPanel.PatternMode.THREE_D, percent, shapeSeekBar.getProgress());
                    applyEffect();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);
        shapeSeekBar = new SeekBarUnit.SecondarySeekBarUnit(seekBarContainer) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    CameraEyebrowPanel.putPatternParams(patternSizes, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), percent);
                    applyEffect();
                }
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);

        // In accessibility mode the color and shape bars are hidden and not handed to skuUnit.
        // applyEffect and applyEyebrowMode still read and set them.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            seekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            skuUnit.setSeekBarUnits(colorSeekBar, shapeSeekBar);
        }

        final boolean accessibilityMode = ConsultationModeUnit.isAccessibilityMode();
        // The background color for the four two-sided bars is white in accessibility mode and the
        // feature-room color otherwise.
        int resolvedSeekBarBgColor = R.color.seek_bar_progress_bg_feature_room;
        if (accessibilityMode) {
            resolvedSeekBarBgColor = R.color.white;
        }

        archSeekBar = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    // The arch bar drives xPosition. In this class, tailValue and archValue change
                    // only through storeEyebrowValues and restorePatternState.
                    eyebrowParams.xPosition = ProgressMapper.toValue(percent);
                    applyEffect();
                }
            }

            @Override
            protected void updateProgressText(int percent) {
                // The text shows the mapped value rather than the raw bar position. The other
                // three bars do the same.
                super.updateProgressText(ProgressMapper.toValue(percent));
            }
        };
        archSeekBar.setupBidirectional(ColorHelper.getColorCompat(resolvedSeekBarBgColor));
        // All four placement bars use max 200 and start at toProgress(0) until applyEyebrowMode
        // overwrites them.
        archSeekBar.setMax(200);
        archSeekBar.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(
                findChildView(R.id.archSliderView), AppContext.getContext().getString(R.string.accessibility_arch));

        thicknessSeekBar = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    // The thickness bar drives yPosition.
                    eyebrowParams.yPosition = ProgressMapper.toValue(percent);
                    applyEffect();
                }
            }

            @Override
            protected void updateProgressText(int percent) {
                super.updateProgressText(ProgressMapper.toValue(percent));
            }
        };
        thicknessSeekBar.setupBidirectional(ColorHelper.getColorCompat(resolvedSeekBarBgColor));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(
                findChildView(R.id.thicknessSliderView), AppContext.getContext().getString(R.string.accessibility_thickness));

        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    // The left-right bar drives widthValue.
                    eyebrowParams.widthValue = ProgressMapper.toValue(percent);
                    applyEffect();
                }
            }

            @Override
            protected void updateProgressText(int percent) {
                super.updateProgressText(ProgressMapper.toValue(percent));
            }
        };
        leftRightSeekBar.setupBidirectional(ColorHelper.getColorCompat(resolvedSeekBarBgColor));
        leftRightSeekBar.setTitles(
                ResourceUtils.getString(R.string.seek_bar_left),
                ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(
                findChildView(R.id.seek_bar_unit_left_right), AppContext.getContext().getString(R.string.accessibility_position_together_apart));

        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean isGesture) {
                if (fromUser) {
                    // The top-bottom bar drives heightValue.
                    eyebrowParams.heightValue = ProgressMapper.toValue(percent);
                    applyEffect();
                }
            }

            @Override
            protected void updateProgressText(int percent) {
                super.updateProgressText(ProgressMapper.toValue(percent));
            }
        };
        final String bottom = ResourceUtils.getString(R.string.seek_bar_bottom);
        final String top = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(bottom, top);
        // The lower-cased titles also serve as the content descriptions of the two ends.
        topBottomSeekBar.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSeekBar.setupBidirectional(ColorHelper.getColorCompat(resolvedSeekBarBgColor));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ProgressMapper.toProgress(0));
        setSliderDescription(
                findChildView(R.id.seek_bar_unit_top_bottom), AppContext.getContext().getString(R.string.accessibility_position_down_up));

        if (accessibilityMode) {
            archSeekBar.setZeroTextColor(Color.WHITE);
            thicknessSeekBar.setZeroTextColor(Color.WHITE);
            leftRightSeekBar.setZeroTextColor(Color.WHITE);
            topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder() {
        // Restricts the base SKU builder to eyebrow mode before applying its defaults.
        return super.createSkuUnitBuilder()
                .setSupportedMode(SupportedMode.EYEBROW)
                .applyDefaults();
    }

    private void setSliderDescription(View sliderView, String description) {
        // A null container is ignored. Only an AccessibilitySeekBar child gets the description and
        // the ProgressMapper.toValue converter, so the value it reports matches the mapped text.
        if (sliderView != null) {
            View seekbarView = sliderView.findViewById(R.id.unitSeekBar);
            if (seekbarView instanceof AccessibilitySeekBar) {
                seekbarView.setContentDescription(description);
                ((AccessibilitySeekBar) seekbarView).setConverter(ProgressMapper::toValue);
            }
        }
    }

    public void updateAccessibilityOrder(Activity activity) {
        // Does nothing unless the activity passes ActivityGuard. The branch below depends on
        // whether liveMakeupTab is visible.
        if (ActivityGuard.check(activity).pass()) {
            final View topTabView = findChildView(R.id.cameraTopBarContainer);
            final View watermarkView = activity.findViewById(R.id.brand_watermark_container);
            final View previewTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            final View backButton = activity.findViewById(R.id.liveMakeupTab);
            final View categoryBar = activity.findViewById(R.id.live_makeup_main_menu);
            final View shutterContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            final View modeButtons = activity.findViewById(R.id.cameraMediaButtonContainer);
            final View patternShowButton = activity.findViewById(R.id.liveCamShowPatternButton);
            final View categoryRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            AccessibilityUtils.setTraversalBefore(topTabView, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewTextView, R.id.brand_watermark_container);
            if (backButton.getVisibility() == View.VISIBLE) {
                // While the tab strip is visible, the watermark links to the brand name when that
                // is shown, or to the strip otherwise. The strip then links to the back button.
                AccessibilityUtils.setTraversalBefore(watermarkView, isBrandNameShown()?R.id.product_brand_name:R.id.liveMakeupTab);
                AccessibilityUtils.setTraversalBefore(backButton, R.id.onebrand_back_button);
                AccessibilityUtils.setTraversalBefore(patternShowButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityUtils.setTraversalBefore(categoryRecyclerView, R.id.liveMakeupTab);
            } else {
                // With the strip hidden, the watermark and the category list both link straight to
                // the back button, skipping the strip.
                AccessibilityUtils.setTraversalBefore(watermarkView, R.id.onebrand_back_button);
                AccessibilityUtils.setTraversalBefore(patternShowButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityUtils.setTraversalBefore(categoryRecyclerView, R.id.onebrand_back_button);
            }

            // The tail of the chain is the same in both branches: category bar, shutter container,
            // mode buttons, mode container.
            AccessibilityUtils.setTraversalBefore(categoryBar, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(shutterContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(modeButtons, R.id.cameraModeContainer);
        }
    }
}
