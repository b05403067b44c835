/*
 * Runs the eyebrow editing panel. It loads the current SKU's palettes into a color grid and its
 * patterns into a pattern grid. It keeps the color and shape sliders and the 3D brow sliders in
 * step with the session's EditPatternInfo, and sends each change to the Stylist to render a
 * preview. Applying a template or changing the session starts a chain: palette list, then palette
 * colors, then pattern list, then slider restore. The last color and shape pair for each
 * PatternMode is kept in patternSizes, so switching pattern kinds brings back earlier sizes.
 * Palette position 0 is the no-brow entry, which setupEditButtons tests, and a non-null
 * pendingTaskInfo blocks new pattern applies until the render reports back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pf.common.AppContext;
import com.pf.common.callback.FileDownloadCallback;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.ui.ViewHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

public class EyebrowsPanel extends EditingSessionPanel {
    /**
     * Default intensities for the ORIGINAL and ART_DESIGN brow modes. Despite the names, every use
     * in this class feeds the Width constants to the color slider and the Height constants to the
     * shape slider, for example as fallbacks in restoreSliderValues, applyPatternSize and
     * initPatternSizes.
     */
    public static final int originalWidth = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultColorIntensity();
    public static final int originalHeight = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShapeIntensity();
    public static final int designWidth = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultColorIntensity();
    public static final int designHeight = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultShapeIntensity();
    // SKUs that open on the pattern tab when tried from a SKU template
    private static final Set<String> kaiPatternIds = ImmutableSet.of("KAIDEL_20151217_BR_01", "KAIDEL_20151217_BR_02",
            "KAIDEL_20151217_BR_03", "KAIDEL_20151217_BR_04");
    private RecyclerView tabRecyclerView;
    private EyeBrowsTabCategoryAdapter tabAdapter;
    private View toolView;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSlider;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSlider;
    private View placementView;
    private boolean hasMask;
    private boolean hasOverlay;
    /**
     * Package-visible so the anonymous SKU panel listener can return it. It holds the SKU, palette
     * and pattern that almost every method reads, and it must be built in initSkuUnit before any
     * grid, slider restore or preview code runs.
     */
    SkuUnit2 skuUnit;
    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;
    private FeatureTabUnit featureTabUnit;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private EyebrowsPaletteAdapter paletteAdapter;
    private EyebrowsPatternAdapter patternAdapter;
    private SkuUnit skuHelper;
    /**
     * Copied from the template's isSkipSkuPanelInit flag in onSkuPrepared and cleared once a
     * pattern has been applied or reloaded. The series listener passes its negation to
     * loadColorGrid, and restoreSliderValues checks it to decide whether SKU filter adjustment
     * runs on the first load.
     */
    private boolean needsReload;
    /**
     * Set in onSkuPrepared and cleared by restoreSliderValues. While it is true,
     * restoreSliderValues reads slider values from the image's current state instead of falling
     * back to mode defaults.
     */
    private boolean firstLoad;
    /**
     * The render request most recently sent by updatePreview. applyPattern drops new pattern taps
     * while it is non-null, and the success and failure callbacks clear it only if it is still the
     * same object, so a stale callback cannot clear a newer request.
     */
    private BeautifierTaskInfo pendingTaskInfo;
    /**
     * True only when a SKU template is tried and the SKU guid is in kaiPatternIds. It makes
     * initPattern open the PATTERN tab instead of COLOR, and it is reset after each successful
     * render.
     */
    private boolean kaiPatternApplied;
    private boolean trySkuTemplate;
    private KaiPattern kaiPattern;
    private ColorPickerUnit colorPicker;
    private View tabContainerView;
    private final List<FeatureTabUnit.Tab> tabItems = new ArrayList<>();
    /**
     * Despite their names, setBrowValues stores the 3D adjust value in archValue, position X in
     * thicknessValue and position Y in leftRightValue, all in value units rather than slider
     * progress. updateSessionData writes them back into the 3D EditPatternInfo in that same order.
     * -1000 is the value setBrowValues treats as an unset position.
     */
    private int archValue = -1;
    private int thicknessValue = -1000;
    private int leftRightValue = -1000;
    /**
     * Returned by getSkuPanelState. It sends a feature-room page view when the SKU panel opens and
     * reports skuUnit as the primary panel.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new DualSkuPanelHandler() {
        @Override
        public void onPanelOpen() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }

        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return EyebrowsPanel.this.skuUnit;
        }
    };
    /**
     * Maps each PatternMode to its last color and shape intensity pair. initPatternSizes fills all
     * five keys, and updatePatternSize only replaces keys that are already present, so after
     * initialization every lookup finds an entry.
     */
    private final Map<PatternMode, PatternSize> patternSizes = new EnumMap<>(PatternMode.class);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected io.reactivex.Completable applyTemplate(MakeupSetting makeup) {
        return applySkuUnit(skuUnit).flatMapCompletable(isSkipSkuPanelInit -> onSkuPrepared(makeup, isSkipSkuPanelInit));
    }

    /**
     * The flags are set before loadColorGrid because the grid chain ends in initPattern, which
     * reads firstLoad, needsReload and kaiPatternApplied. colorPicker is assumed to exist already;
     * it is created in onActivityCreated through updateCompareButton.
     */
    private CompletableSource onSkuPrepared(MakeupSetting makeup, Boolean isSkipSkuPanelInit) throws Exception {
        needsReload = isSkipSkuPanelInit;
        firstLoad = true;
        trySkuTemplate = makeup.getSource() instanceof SkuTemplateUtils.SkuTryItUrl;
        // When the panel is opened from the color picker flow, the live-makeup brow values are
        // copied into both the image state and the session, so the still editor starts from the
        // same arch, thickness, shape and positions.
        if (makeup.getSource() instanceof ColorPickerUnit.PickerParams) {
            resetPanZoomViewer();
        }
        kaiPatternApplied = trySkuTemplate && kaiPatternIds.contains(skuUnit.getSku().getGuid());
        // fromId returns NONE for any id that is not one of the listed patterns.
        // isGeneralSettingEnabledEdit later compares this value with the session's pattern to
        // choose the busy text.
        kaiPattern = KaiPattern.fromId(makeup.getPatternId());
        colorPicker.setSkuId(skuUnit.getSku().getGuid());
        loadColorGrid(isSkipSkuPanelInit.booleanValue(), false)
                .subscribe(RxSchedulers.completeObserver(() -> onInitialized(isSkipSkuPanelInit)));
        return io.reactivex.Completable.complete();
    }

    /**
     * Runs once the template's color grid has loaded. The SKU panel is shown only while the
     * fragment still has a view. If the no-brow palette entry is selected, the selection is reset
     * to position 0, which renders a preview only when isSkipSkuPanelInit is true.
     */
    private void onInitialized(Boolean isSkipSkuPanelInit) throws Exception {
        if (getView() != null) {
            showSecondaryPanel(skuUnit);
        }
        if (setupEditButtons()) {
            resetSelection(0, isSkipSkuPanelInit.booleanValue());
        }
    }

    /**
     * Copies brow geometry from the live-makeup pattern info into two places: the image's current
     * state and this panel's session data. A null target is skipped, but the live setting itself
     * must be non-null.
     */
    private void resetPanZoomViewer() {
        DataEditCenter.EditPatternInfo liveSetting = DataEditCenterProvider.getEyeBrow();
        DataEditCenter.EditPatternInfo imageSetting = StatusManager.getInstance().getImageState(getSessionId())
                .getCurrentState().getDataEditCenter().getEditPatternInfo();
        DataEditCenter.EditPatternInfo sessionSetting = getSessionData().getEditPatternInfo();
        copyBrowValues(liveSetting, imageSetting);
        copyBrowValues(liveSetting, sessionSetting);
    }

    /**
     * Only arch, thickness, 3D shape and position X/Y are copied. Colors, intensities, left-right,
     * top-bottom and the 3D adjust value keep whatever the target already held.
     */
    private static void copyBrowValues(DataEditCenter.EditPatternInfo from, DataEditCenter.EditPatternInfo to) {
        if (to == null) {
            return;
        }
        to.setArch(from.getArch());
        to.setThickness(from.getThickness());
        to.set3dShape(from.get3dShape());
        to.setPositionX(from.getPositionX());
        to.setPositionY(from.getPositionY());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupColorPickerStub();
        updateCompareButton();
    }

    /**
     * Despite the name, this has no side effects. It only reports whether the palette grid's
     * selection is position 0, the no-brow entry. When it is true, updateSessionData writes an
     * empty NONE setting, saveMakeupState accepts empty ids, and pattern lists come from
     * listSelectedFiles.
     */
    private boolean setupEditButtons() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Creates the ColorPickerUnit and its callback. The callback handles 3D brow edits, saving and
     * resetting custom colors, before/after comparison and the camera hand-off. editCompare is
     * shared between onCompareStart and onCompareEnd so that hide undoes what show did.
     */
    private void updateCompareButton() {
        ColorPickerUnit.EditCompareHandler editCompare = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> curr) {
                // Renders with the state check skipped and with the toast and undo-record variant
                // of the task.
                EyebrowsPanel.this.updatePreview(true, true);
            }

            @Override
            public io.reactivex.Completable apply3dBrowValues(int arch, int thickness, int shape, int leftRight,
                    int topBottom) {
                EyebrowsPanel.this.shapeSlider.setProgress(shape);
                EyebrowsPanel.this.archSlider.setProgress(arch);
                EyebrowsPanel.this.thicknessSlider.setProgress(thickness);
                EyebrowsPanel.this.thicknessValue = ProgressMapper.fromProgress(leftRight);
                EyebrowsPanel.this.leftRightValue = ProgressMapper.fromProgress(topBottom);
                if (EyebrowsPanel.this.getSessionData().getEditPatternInfo() == null) {
                    Log.e("EyebrowsPanel", "[on3dBrowValuesUpdate] setting is null");
                    return io.reactivex.Completable.complete();
                }
                EyebrowsPanel.this.updateSessionData();
                DataEditCenter.EditPatternInfo setting = EyebrowsPanel.this.getSessionData().getEditPatternInfo();
                return PanelDataCenter.updatePatternEffects(setting.getPatternGuid(), setting.getPaletteGuid(),
                        toPatternData(setting));
            }

            private MakeupPattern.MakeupEffects toPatternData(DataEditCenter.EditPatternInfo setting) {
                return createEffects(setting.getArch(), setting.getThickness(), setting.get3dShape(),
                        setting.getLeftRight(), setting.getTopBottom(), setting.get3dAdjust(), setting.getPositionX(),
                        setting.getPositionY());
            }

            // The five leading empty strings and the trailing one fill the MakeupEffects slots
            // that are not brow geometry. The remaining slots get arch, thickness, left-right,
            // top-bottom, shape, 3D adjust, position X and position Y as decimal strings.
            // getCompareState reads them back as curvature, thickness, definition, head position
            // and tail position.
            private MakeupPattern.MakeupEffects createEffects(int arch, int thickness, int shape, int leftRight,
                    int topBottom, int adjust3d, int positionX, int positionY) {
                return new MakeupPattern.MakeupEffects("", "", "", "", "", String.valueOf(arch),
                        String.valueOf(thickness), String.valueOf(leftRight), String.valueOf(topBottom),
                        String.valueOf(shape), String.valueOf(adjust3d), String.valueOf(positionX),
                        String.valueOf(positionY), "");
            }

            @Override
            public io.reactivex.Completable onSave() {
                SkuUnit2.Palette palette = ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter
                        .getSelectedItem()).getPalette();
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());
                return applyColors();
            }

            @Override
            public void onShow() {
                backupState();
            }

            @Override
            public void onRefresh() {
                EyebrowsPanel.this.paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                DataEditCenter.EditPatternInfo setting = getCompareState().getEditPatternInfo();
                if (setting == null) {
                    Log.e("EyebrowsPanel", "[onReset] resetSetting is null");
                    return;
                }
                SkuUnit2.Palette palette = ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter
                        .getSelectedItem()).getPalette();
                SkuUnit2.Pattern2 pattern = ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter
                        .getSelectedItem()).getPattern();
                List<YMKPrimitiveData.ColorEntry> colors = setting.getColors();
                BusySession busySession = EyebrowsPanel.this.showBusy();
                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());
                // defer makes restoreColors and the record lookup run at subscription time, in
                // order, rather than when the chain is assembled.
                EyebrowsPanel.this.addDisposable(io.reactivex.Completable
                        .defer((Callable<CompletableSource>) () -> restoreColors(colors, setting, palette, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> Observable
                                .just(ColorPickerStore.getInstance().getRecord(palette.getId()))
                                .flatMapCompletable(record -> PanelDataCenter.updatePaletteColors(record.getPaletteGuid(),
                                        record.getPatternGuid(), PanelDataCenter.convertColors(record.getColors())))))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> ColorPickerStore.getInstance().removeRecord(palette.getId()),
                                RxErrorHandlers.ERROR_CONSUMER));
            }

            // When the baseline has no colors, this completes without changing anything. Otherwise
            // it restores the brow sliders and fields, loads the colors into the picker and
            // re-applies them, and then, on the main thread, renders and links the palette to the
            // pattern in ColorPickerStore.
            private CompletableSource restoreColors(List<YMKPrimitiveData.ColorEntry> colors,
                    DataEditCenter.EditPatternInfo setting, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern)
                    throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    EyebrowsPanel.this.setBrowValues(setting.get3dShape(), setting.getArch(), setting.getThickness(),
                            setting.getLeftRight(), setting.getTopBottom(), setting.get3dAdjust(), setting.hasMask(),
                            setting.hasOverlay(), setting.getPositionX(), setting.getPositionY());
                    EyebrowsPanel.this.updateColorPicker(setting);
                    return applyColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> onColorsRestored(colors, palette, pattern)));
                }
                return io.reactivex.Completable.complete();
            }

            private void onColorsRestored(List<YMKPrimitiveData.ColorEntry> colors, SkuUnit2.Palette palette,
                    SkuUnit2.Pattern2 pattern) {
                onColorsChanged(colors);
                ColorPickerStore.getInstance().linkPattern(palette.getId(), pattern.getId());
            }

            @Override
            public void onOpenCamera() {
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData) ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter
                        .getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter
                        .getSelectedItem()).getPattern().getData();
                EyebrowsPanel.this.startActivity(new Intent(EyebrowsPanel.this.getContext(), CameraActivity.class)
                        .putExtra(EyebrowsPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", EyebrowsPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", EyebrowsPanel.this.skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", paletteData.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", paletteData.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCompareStart() {
                DataEditCenter.EditPatternInfo setting = getCompareState().getEditPatternInfo();
                if (setting != null) {
                    // Arch, thickness and position are stored in value units and converted to
                    // slider progress. Shape is passed as stored.
                    EyebrowsPanel.this.colorPicker.set3dValues(ProgressMapper.toProgress(setting.getArch()),
                            ProgressMapper.toProgress(setting.getThickness()), setting.get3dShape(),
                            ProgressMapper.toProgress(setting.getPositionX()),
                            ProgressMapper.toProgress(setting.getPositionY()));
                }
                editCompare.show(EyebrowsPanel.this.colorPicker, getCompareState());
            }

            @Override
            public void onCompareEnd() {
                DataEditCenter.EditPatternInfo setting = EyebrowsPanel.this.getSessionData().getEditPatternInfo();
                if (setting != null) {
                    EyebrowsPanel.this.colorPicker.set3dValues(ProgressMapper.toProgress(setting.getArch()),
                            ProgressMapper.toProgress(setting.getThickness()), setting.get3dShape(),
                            ProgressMapper.toProgress(setting.getPositionX()),
                            ProgressMapper.toProgress(setting.getPositionY()));
                }
                editCompare.hide(EyebrowsPanel.this.colorPicker);
            }

            // The color slider takes the intensity of the picker's selected color entry before
            // updateSessionData runs, so the rebuilt setting carries that intensity. The session
            // must be rebuilt before the palette is persisted, because the pattern guid used to
            // look up pattern settings comes from the new edit info.
            io.reactivex.Completable applyColors() {
                EyebrowsPanel.this.colorSlider.setProgress(((YMKPrimitiveData.ColorEntry) EyebrowsPanel.this.colorPicker
                        .getColors().get(EyebrowsPanel.this.colorPicker.getSelectedIndex())).getIntensity());
                if (EyebrowsPanel.this.paletteAdapter.hasSelection()) {
                    ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter.getSelectedItem())
                            .setColors(EyebrowsPanel.this.colorPicker.getColors());
                    EyebrowsPanel.this.paletteAdapter.refreshItem(EyebrowsPanel.this.paletteAdapter.getSelectedPosition());
                }
                EyebrowsPanel.this.updateSessionData();
                return PanelDataCenter.updatePalette(
                        (YMKPrimitiveData.PaletteData) ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter
                                .getSelectedItem()).getPalette().getData(),
                        PanelDataCenter.getPatternSettings(
                                EyebrowsPanel.this.getSessionData().getEditPatternInfo().getPatternGuid()),
                        EyebrowsPanel.this.getSessionData().getExtraSetting(), EyebrowsPanel.this.getBeautyMode());
            }

            // Builds the "before" state from the ColorPickerStore record for the selected palette
            // and pattern. With no record, it returns an empty DataEditCenter whose edit info
            // callers null-check. With a record but no stored colors, it returns an unchanged copy
            // of the session. Otherwise the copy gets the stored colors, the first color's
            // intensity and the five stored brow values.
            DataEditCenter getCompareState() {
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData) ((ColorItemAdapter.ColorItem) EyebrowsPanel.this.paletteAdapter
                        .getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter
                        .getSelectedItem()).getPattern().getData();
                ColorPickerStore.ColorPickerRecord backup = ColorPickerStore.getInstance()
                        .getRecord(paletteData.getGuid(), patternData.getGuid());
                if (backup == null) {
                    Log.e("EyebrowsPanel", "[getCompareState] backeup is null");
                    return new DataEditCenter();
                }
                DataEditCenter curr = new DataEditCenter(EyebrowsPanel.this.getSessionData());
                MakeupPattern.MakeupEffects data = backup.getEffects();
                List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance()
                        .getColors(paletteData.getGuid(), patternData.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.EditPatternInfo info = curr.getEditPatternInfo();
                    info.setColors(colors);
                    info.setColorIntensity((float) colors.get(0).getIntensity());
                    info.setArch(data.getEyebrowCurvatureValue());
                    info.setThickness(data.getEyebrowThicknessValue());
                    info.set3dShape(data.getEyebrowDefinitionValue());
                    info.setPositionX(data.getEyebrowHeadPositionValue());
                    info.setPositionY(data.getEyebrowTailPositionValue());
                    curr.setEditPatternInfo(info);
                }
                return curr;
            }

            // Saves a baseline at most once per palette and pattern pair. Colors come from a
            // palette-only record when its color count matches the session's, otherwise from the
            // session. Each copied color gets the session's color intensity. For example, a record
            // with 3 colors and a session with 3 uses the record's colors, while a session with 2
            // uses its own.
            void backupState() {
                DataEditCenter.EditPatternInfo setting = EyebrowsPanel.this.getSessionData().getEditPatternInfo();
                if (setting == null) {
                    return;
                }
                if (!ColorPickerStore.getInstance().hasRecord(setting.getPaletteGuid(), setting.getPatternGuid())) {
                    ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance()
                            .getRecord(setting.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorEntry> src;
                    if (record != null && record.getColors().size() == setting.getColors().size()) {
                        src = record.getColors();
                    } else {
                        src = setting.getColors();
                    }
                    for (int i = 0; i < src.size(); i++) {
                        YMKPrimitiveData.ColorEntry ceCopy = new YMKPrimitiveData.ColorEntry(src.get(i));
                        ceCopy.setIntensity((int) setting.getColorIntensity());
                        builder.add(ceCopy);
                    }
                    ColorPickerStore.ColorPickerRecord backup = new ColorPickerStore.ColorPickerRecord.Builder()
                            .setBeautyMode(EyebrowsPanel.this.getBeautyMode()).setPaletteGuid(setting.getPaletteGuid())
                            .setPatternGuid(setting.getPatternGuid()).setColors(builder.build())
                            .setEffects(toPatternData(setting)).build();
                    ColorPickerStore.getInstance().save(backup);
                }
            }
        });
        colorPicker.setSeekBars(shapeSlider, colorSlider);
        if (getSessionData().getEditPatternInfo() != null) {
            updateColorPicker(getSessionData().getEditPatternInfo());
        }
    }

    /**
     * With colors, the picker gets them, its buttons are enabled and its 3D adjuster is synced.
     * Without colors, only the buttons are disabled and the picker keeps its previous colors.
     */
    private void updateColorPicker(DataEditCenter.EditPatternInfo editInfo) {
        if (!CollectionUtils.isEmpty(editInfo.getColors())) {
            colorPicker.setColors(editInfo.getColors());
            colorPicker.setButtonsEnabled(true);
            setupNewColorPicker();
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    /**
     * The adjuster is active only for 3D brow styles. Arch, thickness and shape are passed as
     * slider progress, while the two position fields hold value units and are converted with
     * toProgress first.
     */
    private void setupNewColorPicker() {
        boolean is3dMode = ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d();
        colorPicker.setAdjusterActive(is3dMode);
        if (is3dMode) {
            int arch = archSlider.getProgress();
            int thickness = thicknessSlider.getProgress();
            int shape = shapeSlider.getProgress();
            colorPicker.set3dValues(arch, thickness, shape, ProgressMapper.toProgress(thicknessValue),
                    ProgressMapper.toProgress(leftRightValue));
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState newSessionState = event.getNewState();
        if (!event.isSessionChanged()) {
            return;
        }
        String skuId = skuUnit.getSku().getGuid();
        addDisposable(skuUnit.applySession(newSessionState).toSingleDefault(Boolean.valueOf(true))
                .flatMapCompletable(isInitializing -> onSessionPicked(skuId, newSessionState, isInitializing))
                .subscribe(() -> refreshAfterStateChange(), RxErrorHandlers.ERROR_CONSUMER));
    }

    /**
     * A session without pattern info resets the sliders to mode defaults, rebuilding the palette
     * adapter only when the SKU changed. Otherwise the sliders are restored from the setting:
     * non-3D styles set the color and shape intensities, while 3D styles set the brow values and
     * treat a color intensity of -1.0 as unset. For the same SKU, palette and pattern are selected
     * in place; a different SKU reloads the color grid with isSkuChanged true, so initPattern
     * keeps the current tab.
     */
    private CompletableSource onSessionPicked(String skuId, SessionState newSessionState, Boolean isInitializing) throws Exception {
        boolean isSameSku = skuUnit.getSku().getGuid().equals(skuId);
        boolean is3dMode = ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d();
        DataEditCenter dataEdit = newSessionState.getDataEditCenter();
        if (!hasPatternInfo(newSessionState)) {
            resetToDefault(is3dMode, !isSameSku);
            updateSessionSaveFlags();
            return io.reactivex.Completable.complete();
        }
        DataEditCenter.EditPatternInfo setting = dataEdit.getEditPatternInfo();
        io.reactivex.Completable sliderTask;
        if (!is3dMode) {
            SkuUnit2.Filter filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity((int) (setting != null ? setting.getColorIntensity()
                            : defaultColorIntensity(false, isOriginalBrowMode())))
                    .setShapeIntensity(setting != null ? setting.getShapeIntensity()
                            : defaultShapeIntensity(false, isOriginalBrowMode()))
                    .build();
            colorSlider.setProgress(filter.getColorIntensity());
            shapeSlider.setProgress(filter.getShapeIntensity());
            sliderTask = io.reactivex.Completable.complete();
        } else if (setting != null) {
            colorSlider.setProgress(setting.getColorIntensity() != -1.0F ? (int) setting.getColorIntensity()
                    : defaultColorIntensity(true, isOriginalBrowMode()));
            setBrowValues(setting.get3dShape(), setting.getArch(), setting.getThickness(), setting.getLeftRight(),
                    setting.getTopBottom(), setting.get3dAdjust(), setting.hasMask(), setting.hasOverlay(),
                    setting.getPositionX(), setting.getPositionY());
            sliderTask = io.reactivex.Completable.complete();
        } else {
            sliderTask = loadBrowMaskValues(false);
        }
        io.reactivex.Completable paletteTask;
        if (isSameSku) {
            SkuUnit2.Palette color = skuUnit.getPalette();
            Stylist.getInstance().setPalette(color);
            selectPaletteItem(color);
            List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter
                    .getColors((YMKPrimitiveData.PaletteData) color.getData());
            if (!CollectionUtils.isEmpty(colors)) {
                Stylist.getInstance().setColors(colors);
            }
            SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
            YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) pattern.getData();
            Stylist.getInstance().setPattern(pattern);
            selectPatternItem(data);
            saveMakeupState(pattern.getId(), color.getId());
            paletteTask = io.reactivex.Completable.complete();
        } else {
            paletteTask = loadColorGrid(false, true);
        }
        updateSessionSaveFlags();
        return sliderTask.andThen(paletteTask);
    }

    /**
     * No-brow selected stops the panel and hides the sliders. Otherwise the sliders and the SKU
     * panel are shown.
     */
    private void refreshAfterStateChange() throws Exception {
        if (setupEditButtons()) {
            resetViews();
        } else {
            showSliders();
            showSecondaryPanel(skuUnit);
        }
    }

    private static boolean hasPatternInfo(SessionState newSessionState) {
        return newSessionState.getDataEditCenter() != null
                && newSessionState.getDataEditCenter().getEditPatternInfo() != null;
    }

    /**
     * Example: a 3D style in ORIGINAL mode gives ORIGINAL.get3dColorIntensity(), while a non-3D
     * ART_DESIGN style gives designWidth. defaultShapeIntensity makes the same choice for the
     * shape slider.
     */
    private static int defaultColorIntensity(boolean is3d, boolean isOriginal) {
        if (is3d) {
            return (isOriginal ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN)
                    .get3dColorIntensity();
        }
        return isOriginal ? originalWidth : designWidth;
    }

    private static int defaultShapeIntensity(boolean is3d, boolean isOriginal) {
        if (is3d) {
            return (isOriginal ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN)
                    .get3dShapeIntensity();
        }
        return isOriginal ? originalHeight : designHeight;
    }

    /**
     * The steps run in order because each depends on the one before. Views are looked up, sliders
     * are built, and tabs are set up. Then initSkuUnit registers the color and shape sliders,
     * initStylist seeds patternSizes from session data, and skuHelper wraps the SKU panel. When a
     * deleted item leaves editing enabled, pattern position 1 is selected and applied with
     * isSkuChanged false.
     */
    private void setupColorPickerStub() {
        setupToolbarState();
        initSliders();
        initTabRecyclerView();
        initFeatureTabs();
        initSkuUnit();
        initStylist();
        skuHelper = new SkuUnit(skuUnit.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean enabled, String skuGUID) {
                if (enabled) {
                    EyebrowsPanel.this.patternAdapter.setSelectedPosition(1);
                    EyebrowsPanel.this.applyPattern(((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter
                            .getSelectedItem()).getPattern(), false);
                }
            }
        };
    }

    private void setupToolbarState() {
        tabContainerView = findView(R.id.tabContainerView);
        tabRecyclerView = (RecyclerView) findView(R.id.tabRecyclerView);
        toolView = findView(R.id.toolView);
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        placementView = findView(R.id.placementView);
    }

    /**
     * Only COLOR and PATTERN get feature tabs, in that order. switchCategory indexes tabItems by
     * TabCategory ordinal, so the list order must match the enum's first two constants. The first
     * tab is selected at start, which also runs selectCategory(COLOR).
     */
    private void initFeatureTabs() {
        FeatureTabUnit.ColorTab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int position, boolean tapped) {
                EyebrowsPanel.this.selectCategory(TabCategory.COLOR);
            }
        };
        FeatureTabUnit.PatternTab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int position, boolean tapped) {
                EyebrowsPanel.this.selectCategory(TabCategory.PATTERN);
            }
        };
        tabItems.add(colorTab);
        tabItems.add(patternTab);
        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return EyebrowsPanel.this.tabItems;
            }
        };
        featureTabUnit.bindTabClicks();
        featureTabUnit.selectTab(tabItems.get(0));
    }

    /**
     * The layout listener removes itself, so it runs only on the first layout, once the strip has
     * a width. Each tab is measured by binding a throwaway view holder, its width is subtracted
     * from the strip width, and the leftover is shared out. The adapter is attached afterwards on
     * the UI thread, so the widths are in place before the first real bind.
     */
    private void initTabRecyclerView() {
        tabAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        tabAdapter.setOnItemTriggerListener(c -> onTabClicked(c));
        tabRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                EyebrowsPanel.this.tabRecyclerView.removeOnLayoutChangeListener(this);
                // Orientation 0 is horizontal, not reversed.
                EyebrowsPanel.this.tabRecyclerView
                        .setLayoutManager(new LinearLayoutManager(EyebrowsPanel.this.getActivity(), 0, false));
                List<Integer> widthList = new ArrayList<>();
                int totalWithChildWidth = EyebrowsPanel.this.tabRecyclerView.getWidth();
                for (int pos = 0; pos < EyebrowsPanel.this.tabAdapter.getItemCount(); pos++) {
                    EyeBrowsTabCategoryAdapter.TabViewHolder holder = (EyeBrowsTabCategoryAdapter.TabViewHolder) EyebrowsPanel.this.tabAdapter
                            .createViewHolder(EyebrowsPanel.this.tabRecyclerView, EyebrowsPanel.this.tabAdapter.getItemViewType(pos));
                    EyebrowsPanel.this.tabAdapter.bindViewHolder(holder, pos);
                    // Width is measured unconstrained and height is capped at the strip's height.
                    // The layout call lets getWidth return the measured width.
                    holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(EyebrowsPanel.this.tabRecyclerView.getHeight(),
                                    View.MeasureSpec.AT_MOST));
                    holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(),
                            holder.itemView.getMeasuredHeight());
                    int itemWidth = holder.itemView.getWidth();
                    widthList.add(Integer.valueOf(itemWidth));
                    totalWithChildWidth -= itemWidth;
                }
                // Spread the space left over evenly across the tabs; the last tab takes the remainder.
                int avgSpaceSize = totalWithChildWidth / EyebrowsPanel.this.tabAdapter.getItemCount();
                if (totalWithChildWidth > 0) {
                    for (int pos = 0; pos < widthList.size(); pos++) {
                        if (pos == widthList.size() - 1) {
                            // Example: a 1000 px strip with tabs of 300, 200 and 250 leaves 250.
                            // avgSpaceSize is 83, so the first two tabs gain 83 each and the last
                            // gains 250 - 2 × 83 = 84, which makes the total exactly 1000. When
                            // nothing is left over, the natural widths stay and the strip scrolls.
                            widthList.set(pos, widthList.get(pos).intValue() + totalWithChildWidth
                                    - (EyebrowsPanel.this.tabAdapter.getItemCount() - 1) * avgSpaceSize);
                        } else {
                            widthList.set(pos, widthList.get(pos).intValue() + avgSpaceSize);
                        }
                    }
                    EyebrowsPanel.this.tabAdapter.setWidths(widthList);
                }
                AppContext.runOnUiThread(
                        () -> EyebrowsPanel.this.tabRecyclerView.setAdapter(EyebrowsPanel.this.tabAdapter));
            }
        });
    }

    /**
     * A negative position is clamped to 0, and a missing item falls back to COLOR. The event is
     * always reported as handled.
     */
    private boolean onTabClicked(RecyclerAdapter.TriggerEvent c) {
        int position = c.getPosition();
        EyeBrowsTabCategoryAdapter.TabItem item = tabAdapter.getItem2(position <= 0 ? 0 : position);
        switchCategory(item != null ? item.getCategory() : TabCategory.COLOR);
        return true;
    }

    /**
     * Despite the name, this chooses which tab strip is visible. A 3D pattern whose model is not
     * loaded shows the full category list. Otherwise the two-tab container is shown, and if the
     * list had ARCH, THICKNESS or PLACEMENT selected, the panel falls back to COLOR, because the
     * container has only COLOR and PATTERN tabs.
     */
    private void updateSessionSaveFlags() {
        if (shouldShowTabList()) {
            tabContainerView.setVisibility(View.GONE);
            tabRecyclerView.setVisibility(View.VISIBLE);
        } else {
            tabContainerView.setVisibility(View.VISIBLE);
            tabRecyclerView.setVisibility(View.GONE);
            int position = tabAdapter.getSelectedPosition();
            if (tabAdapter.isValidPosition(position)) {
                TabCategory category = tabAdapter.getItem2(position).getCategory();
                switchCategory(category != TabCategory.COLOR && category != TabCategory.PATTERN ? TabCategory.COLOR
                        : category);
            }
        }
    }

    /**
     * True for a 3D brow style whose eyebrow model is not yet in the Stylist's model cache.
     */
    private boolean shouldShowTabList() {
        YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit.getPattern().getData();
        return pattern.getBrowStyle().is3d() && !Stylist.getInstance().getEyebrowModelCache().isLoaded(pattern.getGuid());
    }

    /**
     * The enum ordinal serves as the tab list position and as the flipper child index: 0 shows the
     * color grid and 1 shows the pattern grid. Each grid is scrolled to its selected item so the
     * choice stays visible after switching.
     */
    private void selectCategory(TabCategory category) {
        tabAdapter.setSelectedPosition(category.ordinal());
        RecyclerViewUtils.scrollToItem(tabRecyclerView, tabAdapter.getSelectedPosition());
        switch (category) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToItem(colorGridView,
                            ((RecyclerAdapter) colorGridView.getAdapter()).getSelectedPosition());
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToItem(patternGridView,
                            ((RecyclerAdapter) patternGridView.getAdapter()).getSelectedPosition());
                }
                break;
            default:
                break;
        }
        updateCategoryViews(category);
    }

    /**
     * Exactly one area is shown per category: the grids with their toolbar, the arch slider, the
     * thickness slider or the placement view.
     */
    private void updateCategoryViews(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);
                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibility(View.VISIBLE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * New SKUs default to the "Eyebrow_general" pattern. When the SKU series changes, the Stylist
     * cache is cleared, the color grid reloads with the negation of needsReload, and the picker
     * follows the new SKU. The color slider is registered as seek bar 0 and the shape slider as
     * seek bar 1.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit2.Builder(this).setDefaultPatternId("Eyebrow_general")
                .setSeriesListener((unit, metadata, isFirstLoad) -> {
                    Stylist.getInstance().clearCache();
                    showSecondaryPanel(unit);
                    loadColorGrid(!needsReload, false).subscribe(RxSchedulers.emptyObserver());
                    colorPicker.setSkuId(metadata.getGuid());
                }).setSeekBarUnit(0, colorSlider).setSeekBarUnit(1, shapeSlider).build();
    }

    /**
     * The color and shape sliders record their pair in patternSizes on every change, including
     * programmatic ones. Only user changes clear the cached apply state, save makeup state and
     * render. Passing !multiLevelUndoEnable means a toast and an undo record are requested only
     * when the slider's multi-level undo is off.
     */
    private void initSliders() {
        colorSlider = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                super.onValueChanged(progress, fromUser, multiLevelUndoEnable);
                EyebrowsPanel.this.savePatternSize((float) progress,
                        (float) EyebrowsPanel.this.shapeSlider.getProgress());
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }
        };
        colorSlider.setTitleText(R.string.beautifier_color);
        colorSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        shapeSlider = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                super.onValueChanged(progress, fromUser, multiLevelUndoEnable);
                EyebrowsPanel.this.savePatternSize((float) EyebrowsPanel.this.colorSlider.getProgress(),
                        (float) progress);
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }
        };
        shapeSlider.setTitleText(R.string.beautifier_shape);
        shapeSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // The four brow sliders run from 0 to 200 in progress units and show
        // ProgressMapper.fromProgress of the progress as their text. Each starts at toProgress(0).
        // Unlike the color and shape sliders, they never update patternSizes.
        archSlider = new SeekBarUnit(ViewHelper.checkNotNull(getView()), R.id.archSliderView) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressMapper.fromProgress(progress));
            }
        };
        archSlider.setProgressBackgroundColor(ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        archSlider.setMax(200);
        archSlider.setProgress(ProgressMapper.toProgress(0));
        archSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        thicknessSlider = new SeekBarUnit(getView(), R.id.thicknessSliderView) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressMapper.fromProgress(progress));
            }
        };
        thicknessSlider
                .setProgressBackgroundColor(ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(ProgressMapper.toProgress(0));
        thicknessSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        leftRightSlider = new SeekBarUnit.DualTitleSeekBarUnit(getView(), R.id.seek_bar_unit_left_right, -16777216) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressMapper.fromProgress(progress));
            }
        };
        leftRightSlider
                .setProgressBackgroundColor(ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        leftRightSlider.setTitles(ResourceUtils.getString(R.string.seek_bar_left),
                ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgress(ProgressMapper.toProgress(0));
        leftRightSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        topBottomSlider = new SeekBarUnit.DualTitleSeekBarUnit(getView(), R.id.seek_bar_unit_top_bottom, -16777216) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean multiLevelUndoEnable) {
                if (fromUser) {
                    EyebrowsPanel.resetStylistState();
                    EyebrowsPanel.this.saveStateOnSeekBarChange();
                    EyebrowsPanel.this.updatePreviewFromSlider(!multiLevelUndoEnable);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ProgressMapper.fromProgress(progress));
            }
        };
        String bottom = ResourceUtils.getString(R.string.seek_bar_bottom);
        String top = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSlider.setTitles(bottom, top);
        // The lower-cased titles serve as content descriptions for the two ends of the top-bottom
        // slider.
        topBottomSlider.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSlider
                .setProgressBackgroundColor(ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(ProgressMapper.toProgress(0));
        topBottomSlider.setBusyIndicator(WorkUnits.forEditView(this)
                .setMessageRes(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * The pattern's first mask supplies fallback brow values, so the mask list must not be empty.
     * For a builtin SKU it applies those values, with the ORIGINAL 3D shape, only when the flag is
     * true, and completes at once. Otherwise the pattern intensities load, the first becomes the
     * color slider value on the main thread, stored effects are queried on the database scheduler,
     * and applyMaskValues runs back on the main thread.
     */
    private io.reactivex.Completable loadBrowMaskValues(boolean isSkipSkuPanelInit) {
        String patternGUID = skuUnit.getPattern().getId();
        String paletteGUID = skuUnit.getPalette().getId();
        YMKPrimitiveData.Mask sliderState = (YMKPrimitiveData.Mask) PanelDataCenter.getMasks(patternGUID).get(0);
        if (isThreeDMode()) {
            if (isSkipSkuPanelInit) {
                setBrowValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity(), sliderState.getArch(),
                        sliderState.getThickness(), sliderState.getLeftRight(), sliderState.getTopBottom(),
                        sliderState.get3dAdjust(), sliderState.hasMask(), sliderState.hasOverlay(),
                        sliderState.getPositionX(), sliderState.getPositionY());
            }
            return io.reactivex.Completable.complete();
        }
        return PanelDataCenter.getPatternIntensitiesAsync(paletteGUID, patternGUID).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> onIntensitiesLoaded(list)))
                .observeOn(DatabaseAccessor.queryScheduler)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>) isFound -> queryPatternEffects(patternGUID,
                        paletteGUID, isFound)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(data -> applyMaskValues(sliderState, (MakeupPattern.MakeupEffects) data));
    }

    private SingleSource onIntensitiesLoaded(List list) throws Exception {
        colorSlider.setProgress(((Integer) list.get(0)).intValue());
        return Single.just(Boolean.valueOf(true));
    }

    private static SingleSource queryPatternEffects(String patternGUID, String paletteGUID, Boolean isFound) throws Exception {
        return Single.just(PanelDataCenter.getPatternEffects(patternGUID, paletteGUID));
    }

    /**
     * Stored effects override the mask where they are set. A definition of -1 or any other value
     * of -1000 counts as unset, so for example a curvature of -1000 falls back to the mask's arch.
     * Position X/Y effects fill left-right and top-bottom, head and tail positions fill position
     * X/Y, and the 3D adjust, mask and overlay values always come from the mask.
     */
    private CompletableSource applyMaskValues(YMKPrimitiveData.Mask sliderState, MakeupPattern.MakeupEffects data)
            throws Exception {
        setBrowValues(data.getEyebrowDefinitionValue() != -1 ? data.getEyebrowDefinitionValue() : sliderState.getShape(),
                data.getEyebrowCurvatureValue() != -1000 ? data.getEyebrowCurvatureValue() : sliderState.getArch(),
                data.getEyebrowThicknessValue() != -1000 ? data.getEyebrowThicknessValue() : sliderState.getThickness(),
                data.getEyebrowPositionXValue() != -1000 ? data.getEyebrowPositionXValue() : sliderState.getLeftRight(),
                data.getEyebrowPositionYValue() != -1000 ? data.getEyebrowPositionYValue() : sliderState.getTopBottom(),
                sliderState.get3dAdjust(), sliderState.hasMask(), sliderState.hasOverlay(),
                data.getEyebrowHeadPositionValue() != -1000 ? data.getEyebrowHeadPositionValue() : sliderState.getPositionX(),
                data.getEyebrowTailPositionValue() != -1000 ? data.getEyebrowTailPositionValue() : sliderState.getPositionY());
        return io.reactivex.Completable.complete();
    }

    /**
     * Unset inputs, -1 for shape and -1000 for the rest, become ORIGINAL mode defaults. Arch,
     * thickness, left-right and top-bottom are converted to slider progress. The 3D adjust value,
     * mask and overlay flags and both positions are kept in fields in value units for
     * updateSessionData.
     */
    private void setBrowValues(int shape, int arch, int thickness, int leftRight, int topBottom, int adjust3d,
            boolean hm, boolean ho, int positionX, int positionY) {
        shapeSlider.setProgress(shape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity() : shape);
        archSlider.setProgress(ProgressMapper
                .toProgress(arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : arch));
        thicknessSlider.setProgress(ProgressMapper.toProgress(
                thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness() : thickness));
        leftRightSlider.setProgress(ProgressMapper.toProgress(
                leftRight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultLeftRight() : leftRight));
        topBottomSlider.setProgress(ProgressMapper.toProgress(
                topBottom == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultTopBottom() : topBottom));
        archValue = adjust3d;
        hasMask = hm;
        hasOverlay = ho;
        thicknessValue = positionX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPosition() : positionX;
        leftRightValue = positionY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPosition() : positionY;
    }

    private void updatePreviewFromSlider(boolean needToast) {
        updatePreview(false, needToast);
    }

    /**
     * Clears the Stylist's eyebrow state, then seeds patternSizes from the current session.
     */
    private void initStylist() {
        Stylist.getInstance().resetEyebrowState();
        initPatternSizes();
    }

    /**
     * The grid view is looked up again and its item animator removed on each call. The returned
     * chain covers the palette list, the selected palette's colors, the pattern grid and
     * initPattern.
     */
    private io.reactivex.Completable loadColorGrid(boolean isSkipSkuPanelInit, boolean isSkuChanged) {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        return loadPalettes(isSkipSkuPanelInit, isSkuChanged);
    }

    /**
     * A new adapter is created on every call from initPatterns and reloadPatterns, so the click
     * listeners and skuHelper's edit bindings are attached again each time. Barrier state from the
     * edit activity decides whether a touch is already handled.
     */
    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyebrowsPatternAdapter(this, patternGridView);
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.NONE.ordinal(),
                c -> onNonePatternClicked(c));
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(),
                c -> onOriginalPatternClicked(c));
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(),
                c -> onPatternClicked(c));
        skuHelper.bindEditActions(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isHandled() {
                return EyebrowsPanel.this.getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setTouchListener(BarrierView.OnBarrierTouchListener listener) {
                EyebrowsPanel.this.showBarrier(EyebrowsPanel.this.patternGridView, listener);
            }

            @Override
            public void onRelease() {
                EyebrowsPanel.this.releaseBarrier();
            }
        });
        skuHelper.bindItem(patternAdapter);
        patternGridView.setAdapter(patternAdapter);
    }

    private boolean onNonePatternClicked(RecyclerAdapter.TriggerEvent c) {
        onNoBrowClicked(c);
        return true;
    }

    private boolean onOriginalPatternClicked(RecyclerAdapter.TriggerEvent c) {
        selectPattern(c);
        return true;
    }

    private boolean onPatternClicked(RecyclerAdapter.TriggerEvent c) {
        selectPattern(c);
        return true;
    }

    /**
     * Tapping the pattern that is already selected does nothing. Otherwise the pattern is applied
     * with isSkuChanged true, so applyPatternSize uses mode defaults instead of remembered sizes
     * for the 3D and builtin modes.
     */
    private void selectPattern(RecyclerAdapter.TriggerEvent c) {
        if (patternAdapter.getSelectedPosition() != c.getPosition()) {
            resetStylistState();
            makeSlidersVisible();
            patternAdapter.setSelectedPosition(c.getPosition());
            applyPattern(((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern(), true);
        }
    }

    /**
     * Palette colors are read on the IO scheduler and handled on the main thread.
     */
    private CompletableSource initPalette(SkuUnit2.Palette palette, boolean isSkipSkuPanelInit, boolean isSkuChanged) {
        return Single.fromCallable((Callable<List>) () -> getPaletteColors(palette)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> onPaletteColorsLoaded(palette, isSkuChanged, isSkipSkuPanelInit, list));
    }

    private static List getPaletteColors(SkuUnit2.Palette palette) throws Exception {
        return PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) palette.getData());
    }

    /**
     * With an empty color list, the palette is not stored, but the pattern grid still loads with
     * isSkipSkuPanelInit forced to false, so no preview is rendered.
     */
    private CompletableSource onPaletteColorsLoaded(SkuUnit2.Palette palette, boolean isSkuChanged, boolean isSkipSkuPanelInit,
            List colorList) throws Exception {
        if (CollectionUtils.isEmpty(colorList)) {
            Log.debug("EyebrowsPanel", "[initPalette]", new Throwable(palette + " color list is empty "));
            return initPatterns(false, isSkuChanged);
        }
        savePaletteGuid(palette.getId());
        skuUnit.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(colorList);
        return initPatterns(isSkipSkuPanelInit, isSkuChanged);
    }

    /**
     * Rebuilds the pattern grid, loads and binds items off the main thread, and then runs
     * initPattern on the main thread with the bound list.
     */
    private CompletableSource initPatterns(boolean isSkipSkuPanelInit, boolean isSkuChanged) {
        initPatternGrid();
        return Single.fromCallable((Callable<List>) () -> loadColorList())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> updatePatternItems(list)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((io.reactivex.functions.Consumer<List>) list -> initPattern(isSkipSkuPanelInit, isSkuChanged, list)).ignoreElement();
    }

    /**
     * With the no-brow entry selected, patterns come from the palette adapter's listSelectedFiles;
     * otherwise all of the SKU's patterns are used. The null check covers calls made before any
     * palette adapter exists.
     */
    private List loadColorList() throws Exception {
        return paletteAdapter != null && setupEditButtons() ? paletteAdapter.listSelectedFiles(skuUnit)
                : skuUnit.getPatterns();
    }

    private SingleSource updatePatternItems(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    /**
     * The finally block refreshes the tab strip and slider visibility even after an early return
     * or an error. Sliders are restored on the first load or when panel init is skipped, and a
     * preview is rendered only in the latter case. The category is switched only when the SKU did
     * not change, so a session-driven SKU switch keeps the user's tab.
     */
    private void initPattern(boolean isSkipSkuPanelInit, boolean isSkuChanged, List list) throws Exception {
        try {
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit.getPattern().getData();
            selectPatternItem(pattern);
            SkuUnit2.Pattern2 patternHolder;
            if (patternAdapter.hasSelection()) {
                patternHolder = ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
            } else {
                patternHolder = SkuUnit2.Pattern2.NONE;
            }
            // If no pattern item is selected, initialization stops here and the saved GUIDs,
            // sliders and preview stay as they were.
            if (patternHolder == SkuUnit2.Pattern2.NONE) {
                Log.e("EyebrowsPanel", "[initPattern]", new Throwable(patternHolder + "patternHolder is null!"));
                return;
            }
            savePatternGuid(patternHolder.getId());
            skuUnit.setPattern(patternHolder);
            Stylist.getInstance().setPattern(patternHolder);
            if (isSkipSkuPanelInit || firstLoad) {
                restoreSliderValues();
            }
            saveMakeupState(patternHolder.getId(), skuUnit.getPalette().getId());
            if (isSkipSkuPanelInit) {
                updatePreview(true, true);
            }
            needsReload = false;
            pattern.getBrowStyle().is3d();
            setupNewColorPicker();
            if (!isSkuChanged) {
                switchCategory(kaiPatternApplied ? TabCategory.PATTERN : TabCategory.COLOR);
            }
        } finally {
            updateSessionSaveFlags();
            showSliders();
        }
    }

    /**
     * This is a no-op when the palette has no colors or is already the palette in the current edit
     * state. Otherwise it stores the palette, marks it changed and reloads the pattern list;
     * applyPaletteChange then re-selects and re-applies the current pattern so the preview uses
     * the new colors.
     */
    private void applyPalette(SkuUnit2.Palette palette) {
        List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter
                .getColors((YMKPrimitiveData.PaletteData) palette.getData());
        if (CollectionUtils.isEmpty(colors)) {
            return;
        }
        String currentPaletteGUID = currentPaletteGuid();
        if (((YMKPrimitiveData.PaletteData) palette.getData()).getGuid().equals(currentPaletteGUID)) {
            return;
        }
        savePaletteGuid(palette.getId());
        skuUnit.setPalette(palette);
        skuUnit.setPaletteChanged(true);
        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(colors);
        refreshPalette();
    }

    /**
     * Taps that arrive while a render is pending, or that name a pattern without data, are dropped
     * rather than queued. If the no-brow palette is selected, the palette moves to position 1 so
     * the pattern has colors. The sizes are then applied, and once the sliders are ready,
     * onPatternApplied saves the state and renders.
     */
    private void applyPattern(SkuUnit2.Pattern2 patternHolder, boolean isSkuChanged) {
        try {
            if (pendingTaskInfo != null) {
                return;
            }
            if (patternHolder.getData() == null) {
                return;
            }
            savePatternGuid(patternHolder.getId());
            skuUnit.setPattern(patternHolder);
            Stylist.getInstance().setPattern(patternHolder);
            if (setupEditButtons()) {
                paletteAdapter.setSelectedPosition(1);
                skuUnit.setPalette(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
                SkuUnit2.Palette colorHolder = skuUnit.getPalette();
                Stylist.getInstance().setPalette(colorHolder);
                List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter
                        .getColors((YMKPrimitiveData.PaletteData) colorHolder.getData());
                if (!CollectionUtils.isEmpty(colors)) {
                    Stylist.getInstance().setColors(colors);
                }
            }
            addDisposable(applyPatternSize(isSkuChanged).subscribe(() -> onPatternApplied(patternHolder)));
        } finally {
            updateSessionSaveFlags();
            showSliders();
        }
    }

    private void onPatternApplied(SkuUnit2.Pattern2 patternHolder) throws Exception {
        saveMakeupState(patternHolder.getId(), skuUnit.getPalette().getId());
        Stylist.getInstance().clearCache();
        updatePreview(true, true);
        needsReload = false;
    }

    /**
     * If the picker reports unapplied changes, its colors go to the Stylist; otherwise the picker
     * is refreshed from the session. The toast variant of the task also records an undo step.
     * requestedTask captures this request so onFailure clears pendingTaskInfo only if no newer
     * request has replaced it. The Stylist receives a copy of the session data.
     */
    private void updatePreview(boolean isSkipStateCheck, boolean isToastRequired) {
        showSecondaryPanel(skuUnit);
        if (colorPicker.takeChanged()) {
            Stylist.getInstance().setColors(colorPicker.getColors());
        } else {
            updateColorPicker(getSessionData().getEditPatternInfo());
        }
        try {
            pendingTaskInfo = isToastRequired
                    ? BeautifierTaskInfo.newBuilder().withToast().withApply().withUndoRecord().withPreview().build()
                    : BeautifierTaskInfo.newBuilder().withApply().withPreview().build();
            BeautifierTaskInfo requestedTask = pendingTaskInfo;
            applyStyleWithCallback(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), pendingTaskInfo)
                    .setListener(Stylist.getInstance().eyebrowTaskListener).setSkipStateCheck(isSkipStateCheck)
                    .setBusyText((!setupEditButtons() && isGeneralSettingEnabledEdit()
                            ? BusyIndicatorDialog.Text.KAI_EYEBROW
                            : BusyIndicatorDialog.Text.PROCESSING).stringResId)
                    .build(), new FileDownloadCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            onTaskDone((BeautifierTaskInfo) result);
                        }

                        public void onTaskDone(BeautifierTaskInfo task) {
                            EyebrowsPanel.this.onApplyFinished(task);
                            EyebrowsPanel.this.kaiPatternApplied = false;
                            if (EyebrowsPanel.this.isPendingTask(task)) {
                                EyebrowsPanel.this.pendingTaskInfo = null;
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e("EyebrowsPanel", "applyStyle failure", throwable);
                            if (EyebrowsPanel.this.isPendingTask(requestedTask)) {
                                EyebrowsPanel.this.pendingTaskInfo = null;
                            }
                        }

                        @Override
                        public void onFinish() {
                            EyebrowsPanel.this.applyBeautyMode();
                        }
                    });
        } catch (Throwable t) {
            Log.warn("EyebrowsPanel", "updatePreview", t);
        }
    }

    /**
     * True only when the template's pattern id matched a listed KaiPattern and the session's
     * current pattern is that same one. A template with an unlisted pattern gives NONE, which
     * never matches.
     */
    private boolean isGeneralSettingEnabledEdit() {
        DataEditCenter.EditPatternInfo info = getSessionData().getEditPatternInfo();
        if (info == null) {
            return false;
        }
        KaiPattern curPattern = KaiPattern.fromId(getSessionData().getEditPatternInfo().getPatternGuid());
        return kaiPattern != KaiPattern.NONE && kaiPattern == curPattern;
    }

    /**
     * On the first load, values come from the image's current state; later calls use mode
     * defaults. One of five modes is chosen: a 3D style uses THREE_D, ORIGINAL mode uses
     * PERFECT_USER for a builtin SKU or SKU_USER otherwise, and design mode uses PERFECT_DESIGN or
     * SKU_DESIGN. For 3D styles the brow values come from the setting or, without one, from the
     * pattern's masks; the mode's pair is saved once that finishes.
     */
    private void restoreSliderValues() {
        DataEditCenter.EditPatternInfo setting;
        if (firstLoad) {
            setting = StatusManager.getInstance().getImageState(getSessionId()).getCurrentState()
                    .getDataEditCenter().getEditPatternInfo();
        } else {
            setting = null;
        }
        boolean is3d = ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d();
        SkuUnit2.Filter filter;
        if (is3d) {
            filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity((int) (setting != null ? setting.getColorIntensity()
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dColorIntensity()))
                    .setShapeIntensity(setting != null ? setting.get3dShape()
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity())
                    .build();
            updatePatternSize(PatternMode.THREE_D, filter.getColorIntensity(), filter.getShapeIntensity());
        } else if (isOriginalBrowMode()) {
            if (isThreeDMode()) {
                filter = new SkuUnit2.Filter.Builder()
                        .setColorIntensity((int) (setting != null ? setting.getColorIntensity() : originalWidth))
                        .setShapeIntensity(setting != null ? setting.getShapeIntensity() : originalHeight).build();
                updatePatternSize(PatternMode.PERFECT_USER, filter.getColorIntensity(), filter.getShapeIntensity());
            } else {
                filter = new SkuUnit2.Filter.Builder()
                        .setColorIntensity((int) (setting != null ? setting.getColorIntensity() : originalWidth))
                        .setShapeIntensity(setting != null ? setting.getShapeIntensity() : originalHeight).build();
                // SKU filter adjustment is skipped only on a first load without a pending reload,
                // so values restored from the image are shown as stored.
                if (!firstLoad || needsReload) {
                    filter = skuUnit.adjustFilter(filter);
                }
                updatePatternSize(PatternMode.SKU_USER, filter.getColorIntensity(), filter.getShapeIntensity());
            }
        } else if (isThreeDMode()) {
            filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity((int) (setting != null ? setting.getColorIntensity() : designWidth))
                    .setShapeIntensity(setting != null ? setting.getShapeIntensity() : designHeight).build();
            updatePatternSize(PatternMode.PERFECT_DESIGN, filter.getColorIntensity(), filter.getShapeIntensity());
        } else {
            filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity((int) (setting != null ? setting.getColorIntensity() : designWidth))
                    .setShapeIntensity(setting != null ? setting.getShapeIntensity() : designHeight).build();
            if (!firstLoad || needsReload) {
                filter = skuUnit.adjustFilter(filter);
            }
            updatePatternSize(PatternMode.SKU_DESIGN, filter.getColorIntensity(), filter.getShapeIntensity());
        }
        firstLoad = false;
        colorSlider.setProgress(filter.getColorIntensity());
        io.reactivex.Completable sliderTask;
        if (!is3d) {
            shapeSlider.setProgress(filter.getShapeIntensity());
            sliderTask = io.reactivex.Completable.complete();
        } else if (setting != null) {
            setBrowValues(setting.get3dShape(), setting.getArch(), setting.getThickness(), setting.getLeftRight(),
                    setting.getTopBottom(), setting.get3dAdjust(), setting.hasMask(), setting.hasOverlay(),
                    setting.getPositionX(), setting.getPositionY());
            sliderTask = io.reactivex.Completable.complete();
        } else {
            sliderTask = loadBrowMaskValues(false);
        }
        SkuUnit2.Filter finalFilter = filter;
        // Errors from the slider task go to RxJava's missing-error handler instead of being
        // handled here.
        addDisposable(sliderTask.subscribe(() -> onFilterApplied(finalFilter), io.reactivex.internal.functions.Functions.ON_ERROR_MISSING));
    }

    private void onFilterApplied(SkuUnit2.Filter filter) throws Exception {
        savePatternSize((float) filter.getColorIntensity(), (float) filter.getShapeIntensity());
    }

    /**
     * Picks the mode the same way restoreSliderValues does, then truncates both values to int.
     */
    private void savePatternSize(float color, float shape) {
        if (((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d()) {
            updatePatternSize(PatternMode.THREE_D, (int) color, (int) shape);
        } else if (isOriginalBrowMode()) {
            updatePatternSize(isThreeDMode() ? PatternMode.PERFECT_USER : PatternMode.SKU_USER, (int) color,
                    (int) shape);
        } else {
            updatePatternSize(isThreeDMode() ? PatternMode.PERFECT_DESIGN : PatternMode.SKU_DESIGN, (int) color,
                    (int) shape);
        }
        new ArrayList<>().add(Integer.valueOf((int) color));
    }

    /**
     * Remembered sizes are used for the THREE_D and PERFECT modes only when the SKU did not
     * change; otherwise mode defaults apply. The SKU modes always start from remembered sizes and
     * pass them through adjustFilter; for example, a remembered SKU_DESIGN pair of (40, 60) is
     * adjusted whatever isSkuChanged is. For 3D styles, the color slider is set only for a builtin
     * SKU after a change, and the brow values come from loadBrowMaskValues.
     */
    private io.reactivex.Completable applyPatternSize(boolean isSkuChanged) {
        boolean is3d = ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d();
        SkuUnit2.Filter filter;
        if (is3d) {
            PatternSize patternSize = getPatternSize(PatternMode.THREE_D);
            filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity(!isSkuChanged && patternSize != null ? patternSize.first.intValue()
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dColorIntensity())
                    .setShapeIntensity(!isSkuChanged && patternSize != null ? patternSize.second.intValue()
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity())
                    .build();
            updatePatternSize(PatternMode.THREE_D, filter.getColorIntensity(), filter.getShapeIntensity());
        } else if (isOriginalBrowMode()) {
            if (isThreeDMode()) {
                PatternSize patternSize = getPatternSize(PatternMode.PERFECT_USER);
                filter = new SkuUnit2.Filter.Builder()
                        .setColorIntensity(!isSkuChanged && patternSize != null ? patternSize.first.intValue()
                                : originalWidth)
                        .setShapeIntensity(!isSkuChanged && patternSize != null ? patternSize.second.intValue()
                                : originalHeight)
                        .build();
                updatePatternSize(PatternMode.PERFECT_USER, filter.getColorIntensity(), filter.getShapeIntensity());
            } else {
                PatternSize patternSize = getPatternSize(PatternMode.SKU_USER);
                SkuUnit2.Filter input = new SkuUnit2.Filter.Builder()
                        .setColorIntensity(patternSize != null ? patternSize.first.intValue() : originalWidth)
                        .setShapeIntensity(patternSize != null ? patternSize.second.intValue() : originalHeight)
                        .build();
                filter = skuUnit.adjustFilter(input);
                updatePatternSize(PatternMode.SKU_USER, filter.getColorIntensity(), filter.getShapeIntensity());
            }
        } else if (isThreeDMode()) {
            PatternSize patternSize = getPatternSize(PatternMode.PERFECT_DESIGN);
            filter = new SkuUnit2.Filter.Builder()
                    .setColorIntensity(!isSkuChanged && patternSize != null ? patternSize.first.intValue()
                            : designWidth)
                    .setShapeIntensity(!isSkuChanged && patternSize != null ? patternSize.second.intValue()
                            : designHeight)
                    .build();
            updatePatternSize(PatternMode.PERFECT_DESIGN, filter.getColorIntensity(), filter.getShapeIntensity());
        } else {
            PatternSize patternSize = getPatternSize(PatternMode.SKU_DESIGN);
            SkuUnit2.Filter input = new SkuUnit2.Filter.Builder()
                    .setColorIntensity(patternSize != null ? patternSize.first.intValue() : designWidth)
                    .setShapeIntensity(patternSize != null ? patternSize.second.intValue() : designHeight).build();
            filter = skuUnit.adjustFilter(input);
            updatePatternSize(PatternMode.SKU_DESIGN, filter.getColorIntensity(), filter.getShapeIntensity());
        }
        if (!is3d) {
            colorSlider.setProgress(filter.getColorIntensity());
            shapeSlider.setProgress(filter.getShapeIntensity());
            return io.reactivex.Completable.complete();
        }
        if (isThreeDMode() && isSkuChanged) {
            colorSlider.setProgress(filter.getColorIntensity());
        }
        return loadBrowMaskValues(isSkuChanged);
    }

    /**
     * Builds a new palette adapter for the given list and binds it to skuHelper. No-brow taps and
     * color taps get separate handlers.
     */
    private void createPaletteAdapter(List<SkuUnit2.Palette> list) {
        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), list);
        skuHelper.bindItem(paletteAdapter);
        paletteAdapter.setOnItemTriggerListener(EyebrowsPaletteAdapter.ViewType.NONE.ordinal(),
                c -> onNoneColorClicked(c));
        paletteAdapter.setOnItemTriggerListener(EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(),
                c -> onColorClicked(c));
    }

    private boolean onNoneColorClicked(RecyclerAdapter.TriggerEvent c) {
        onNoBrowClicked(c);
        return true;
    }

    /**
     * Re-tapping the selected color does nothing. Otherwise the color sliders are shown and the
     * palette is applied, which may reload patterns.
     */
    private boolean onColorClicked(RecyclerAdapter.TriggerEvent c) {
        if (paletteAdapter.getSelectedPosition() != c.getPosition()) {
            resetStylistState();
            makeSlidersVisible();
            paletteAdapter.setSelectedPosition(c.getPosition());
            applyPalette(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        }
        return true;
    }

    /**
     * Both no-brow entries, in the palette grid and in the pattern grid, end here. resetSelection
     * is called with rendering enabled, then the tab strip is refreshed.
     */
    private void onNoBrowClicked(RecyclerAdapter.TriggerEvent c) {
        if (paletteAdapter.getSelectedPosition() != c.getPosition()) {
            resetStylistState();
            resetSelection(c.getPosition(), true);
            updateSessionSaveFlags();
        }
    }

    /**
     * Sliders go to the mode defaults. The palette adapter is rebuilt only for a different SKU.
     * The selection is reset to position 0 without rendering.
     */
    private void resetToDefault(boolean is3d, boolean isSkuChanged) {
        SkuUnit2.Filter filter = new SkuUnit2.Filter.Builder()
                .setColorIntensity(defaultColorIntensity(is3d, isOriginalBrowMode()))
                .setShapeIntensity(defaultShapeIntensity(is3d, isOriginalBrowMode())).build();
        colorSlider.setProgress(filter.getColorIntensity());
        shapeSlider.setProgress(filter.getShapeIntensity());
        if (isSkuChanged) {
            createPaletteAdapter(skuUnit.getAllPalettes());
            colorGridView.setAdapter(paletteAdapter);
        }
        resetSelection(0, false);
    }

    /**
     * reloadPatterns finishes asynchronously, while applyNoBrow runs at once, so the saved state
     * reflects skuUnit.resetItems rather than the reloaded grid.
     */
    private void resetSelection(int selectedPalette, boolean isSkipPaletteListInit) {
        reloadPatterns(selectedPalette);
        applyNoBrow(isSkipPaletteListInit);
    }

    /**
     * The palette selection is set first, because loadPatternList and setupEditButtons read it.
     * Patterns load on the database scheduler; afterwards the first pattern is selected and both
     * grids scroll to their selections.
     */
    private void reloadPatterns(int selectedPalette) {
        paletteAdapter.setSelectedPosition(selectedPalette);
        initPatternGrid();
        Single.fromCallable((Callable<List>) () -> loadPatternList()).subscribeOn(DatabaseAccessor.queryScheduler)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> updatePatternList(list))).ignoreElement()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers.completeObserver(() -> onPatternsReloaded(selectedPalette)));
    }

    private List loadPatternList() throws Exception {
        return paletteAdapter.listSelectedFiles(skuUnit);
    }

    private SingleSource updatePatternList(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    private void onPatternsReloaded(int selectedPalette) throws Exception {
        patternAdapter.setSelectedPosition(0);
        needsReload = false;
        RecyclerViewUtils.scrollToItem(colorGridView, selectedPalette);
        RecyclerViewUtils.scrollToItem(patternGridView, 0);
    }

    /**
     * The SKU unit's items are reset, the Stylist gets the resulting palette and pattern, and the
     * state is saved. A preview is rendered only when the flag is true. Finally the panel stops
     * and the sliders are hidden.
     */
    private void applyNoBrow(boolean isSkipSkuPanelInit) {
        skuUnit.resetItems();
        Stylist.getInstance().setPalette(skuUnit.getPalette());
        Stylist.getInstance().setPattern(skuUnit.getPattern());
        saveMakeupState(skuUnit.getPattern().getId(), skuUnit.getPalette().getId());
        if (isSkipSkuPanelInit) {
            Stylist.getInstance().clearCache();
            updatePreview(true, true);
        }
        resetViews();
    }

    private void resetViews() {
        stopPanel();
        hideSliders();
    }

    private void hideSliders() {
        colorSlider.setVisibility(View.INVISIBLE);
        shapeSlider.setVisibility(View.INVISIBLE);
    }

    private void makeSlidersVisible() {
        colorSlider.setVisibility(View.VISIBLE);
        shapeSlider.setVisibility(View.VISIBLE);
    }

    /**
     * Sliders stay hidden while the pattern is NONE; otherwise the SKU unit shows its single-SKU
     * slider layout.
     */
    private void showSliders() {
        if (skuUnit.getPattern() == SkuUnit2.Pattern2.NONE) {
            hideSliders();
        } else {
            skuUnit.showSingleSkuMode();
        }
    }

    /**
     * The busy indicator appears when this is called, not when the chain is subscribed, and it
     * closes when the chain completes.
     */
    private io.reactivex.Completable loadPalettes(boolean isSkipSkuPanelInit, boolean isSkuChanged) {
        BusySession session = showBusy();
        return Single.fromCallable((Callable<List>) () -> loadPaletteList()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> onPaletteListLoaded(isSkipSkuPanelInit, isSkuChanged, list)).doOnComplete(session::close);
    }

    private List loadPaletteList() throws Exception {
        return skuUnit.getAllPalettes();
    }

    /**
     * Selects the SKU's current palette, falling back to position 0 when it is not in the list,
     * and loads that palette's colors. An empty list completes without building patterns.
     */
    private CompletableSource onPaletteListLoaded(boolean isSkipSkuPanelInit, boolean isSkuChanged, List list) throws Exception {
        createPaletteAdapter(list);
        colorGridView.setAdapter(paletteAdapter);
        selectPaletteItem(skuUnit.getPalette());
        if (paletteAdapter.getItemCount() > 0) {
            return initPalette(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette(),
                    isSkipSkuPanelInit, isSkuChanged);
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * After the pattern items are rebound on the main thread, the current pattern is re-selected
     * and re-applied.
     */
    private void refreshPalette() {
        patternAdapter.loadItems(skuUnit.getPatterns()).ignoreElement().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers.completeObserver(() -> applyPaletteChange()));
    }

    private void applyPaletteChange() throws Exception {
        selectPatternItem((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData());
        applyPattern(skuUnit.getPattern(), false);
    }

    /**
     * Compares by identity, not equality, so only the exact request object counts as pending. The
     * field is read once into a local.
     */
    protected boolean isPendingTask(BeautifierTaskInfo taskInfo) {
        BeautifierTaskInfo pending = this.pendingTaskInfo;
        return pending != null && pending == taskInfo;
    }

    /**
     * With no-brow selected, the first pattern is selected. An unknown guid falls back to position
     * 1 when the grid has more than one item; otherwise the selection is left as it is.
     */
    private void selectPatternItem(YMKPrimitiveData.PatternData pattern) {
        if (setupEditButtons()) {
            patternAdapter.setSelectedPosition(0);
            return;
        }
        String patternID = pattern.getGuid();
        int patternPosition = patternAdapter.indexOf(patternID);
        if (patternPosition == RecyclerAdapter.NO_POSITION) {
            if (patternAdapter.getItemCount() <= 1) {
                return;
            }
            patternPosition = 1;
        }
        patternAdapter.setSelectedPosition(patternPosition);
        scrollPatternGridTo(patternPosition);
    }

    /**
     * Scrolls only when the item lies outside the visible range. post defers the scroll until
     * after the pending layout pass.
     */
    private void scrollPatternGridTo(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) patternGridView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (position < first || position > last) {
            patternGridView.post(() -> scrollPatternGrid(position));
        }
    }

    private void scrollPatternGrid(int position) {
        patternGridView.scrollToPosition(position);
    }

    /**
     * A palette that is not in the adapter falls back to position 0.
     */
    private void selectPaletteItem(SkuUnit2.Palette colorHolder) {
        int colorPosition = paletteAdapter.getPosition(colorHolder);
        if (colorPosition == -1) {
            colorPosition = 0;
        }
        paletteAdapter.setSelectedPosition(colorPosition);
        scrollColorGridTo(colorPosition);
    }

    private void scrollColorGridTo(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) colorGridView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (position < first || position > last) {
            colorGridView.post(() -> scrollColorGrid(position));
        }
    }

    private void scrollColorGrid(int position) {
        colorGridView.scrollToPosition(position);
    }

    /**
     * Reads the global current edit state, not this panel's session data, and returns an empty
     * string when there is no pattern info.
     */
    private static String currentPaletteGuid() {
        DataEditCenter.EditPatternInfo setting = StatusManager.getInstance().getCurrentDataEditCenter()
                .getEditPatternInfo();
        return setting != null ? setting.getPaletteGuid() : "";
    }

    /**
     * Called on each user slider change. It logs and returns when the SKU unit, its pattern or its
     * palette is missing.
     */
    private void saveStateOnSeekBarChange() {
        SkuUnit2 unit = this.skuUnit;
        if (unit == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }
        SkuUnit2.Pattern2 patternHolder = unit.getPattern();
        SkuUnit2.Palette colorHolder = this.skuUnit.getPalette();
        if (patternHolder != null && colorHolder != null) {
            saveMakeupState(patternHolder.getId(), colorHolder.getId());
            return;
        }
        Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] patternHolder: " + patternHolder);
        Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + colorHolder);
    }

    /**
     * Saves only when both ids are non-null and non-empty, or whenever the no-brow entry is
     * selected, whatever the ids are. On save it writes the pattern and palette GUIDs to
     * StatusManager and rebuilds the session data.
     */
    private boolean saveMakeupState(String patternGUID, String paletteGUID) {
        if (patternGUID != null && paletteGUID != null && !patternGUID.isEmpty() && !paletteGUID.isEmpty()
                || setupEditButtons()) {
            StatusManager.getInstance().setPatternGuid(patternGUID);
            StatusManager.getInstance().setPaletteGuid(paletteGUID);
            updateSessionData();
            return true;
        }
        Log.debug("EyebrowsPanel", "[saveMakeupState]", new Throwable(
                "patternGUID or paletteGUID is null. patternGUID: " + patternGUID + ",paletteGUID: " + paletteGUID));
        return false;
    }

    /**
     * Rebuilds the session's EditPatternInfo from the sliders. The palette's first color takes the
     * color slider value as its intensity. 3D styles store the four brow sliders converted from
     * progress to value units, plus the shape, 3D adjust, positions and mask flags; other styles
     * store only color and shape. With no-brow selected, an empty NONE setting with -1 intensity
     * and shape is stored instead.
     */
    private void updateSessionData() {
        int colorValue = colorSlider.getProgress();
        int shapeValue = shapeSlider.getProgress();
        List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter
                .getColors((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData());
        if (!CollectionUtils.isEmpty(colors)) {
            colors.get(0).setIntensity(colorValue);
        }
        DataEditCenter dataEdit = getSessionData();
        DataEditCenter.EditPatternInfo setting;
        if (((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getBrowStyle().is3d()) {
            setting = new DataEditCenter.EditPatternInfo(skuUnit.getPalette().getSku(),
                    skuUnit.getPattern().getId(), skuUnit.getPalette().getId(), colors, colorValue,
                    ProgressMapper.fromProgress(archSlider.getProgress()),
                    ProgressMapper.fromProgress(thicknessSlider.getProgress()),
                    ProgressMapper.fromProgress(leftRightSlider.getProgress()),
                    ProgressMapper.fromProgress(topBottomSlider.getProgress()), shapeValue, archValue,
                    thicknessValue, leftRightValue, hasMask, hasOverlay);
        } else {
            setting = new DataEditCenter.EditPatternInfo(skuUnit.getPalette().getSku(),
                    skuUnit.getPattern().getId(), skuUnit.getPalette().getId(), colors, colorValue, shapeValue);
        }
        dataEdit.setEditPatternInfo(!setupEditButtons() ? setting
                : new DataEditCenter.EditPatternInfo(SkuManager3.noSkuMetadata, SkuUnit2.Pattern2.NONE.getId(),
                        SkuUnit2.Palette.NONE.getId(), Collections.emptyList(), -1.0F, -1));
    }

    private static void savePaletteGuid(String paletteGUID) {
        StatusManager.getInstance().setPaletteGuid(paletteGUID);
    }

    private static void savePatternGuid(String patternGUID) {
        StatusManager.getInstance().setPatternGuid(patternGUID);
    }

    /**
     * Despite the name, this returns true only for a builtin SKU; it selects the PERFECT_* modes
     * over the SKU_* modes.
     */
    private boolean isThreeDMode() {
        return skuUnit.isBuiltin();
    }

    private boolean isOriginalBrowMode() {
        return ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getModeInfo()
                .getModeId() == YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelListener;
    }

    /**
     * When the session pattern is "Eyebrow_general", the session values seed the USER modes and
     * the DESIGN modes get design defaults; any other pattern does the reverse. Example: a non-3D
     * session on another pattern with (50, 30) gives both DESIGN modes (50, 30), both USER modes
     * the original defaults, and THREE_D the ORIGINAL 3D defaults. Without session info, every
     * mode gets its defaults.
     */
    private void initPatternSizes() {
        if (getSessionData().getEditPatternInfo() != null) {
            boolean isInSkuDesign = "Eyebrow_general".equals(getSessionData().getEditPatternInfo().getPatternGuid());
            boolean is3dMode = getSessionData().getEditPatternInfo().is3d();
            int colorValue = (int) getSessionData().getEditPatternInfo().getColorIntensity();
            int shapeValue;
            if (is3dMode) {
                shapeValue = getSessionData().getEditPatternInfo().get3dShape();
            } else {
                shapeValue = getSessionData().getEditPatternInfo().getShapeIntensity();
            }
            PatternSize skuUser = new PatternSize(isInSkuDesign ? colorValue : originalWidth,
                    isInSkuDesign ? shapeValue : originalHeight);
            PatternSize skuDesign = new PatternSize(isInSkuDesign ? designWidth : colorValue,
                    isInSkuDesign ? designHeight : shapeValue);
            patternSizes.put(PatternMode.PERFECT_USER, skuUser);
            patternSizes.put(PatternMode.PERFECT_DESIGN, skuDesign);
            patternSizes.put(PatternMode.SKU_USER, skuUser);
            patternSizes.put(PatternMode.SKU_DESIGN, skuDesign);
            PatternSize threedMode = new PatternSize(
                    !is3dMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dColorIntensity() : colorValue,
                    !is3dMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity() : shapeValue);
            patternSizes.put(PatternMode.THREE_D, threedMode);
        } else {
            PatternSize skuUser = new PatternSize(originalWidth, originalHeight);
            PatternSize skuDesign = new PatternSize(designWidth, designHeight);
            patternSizes.put(PatternMode.PERFECT_USER, skuUser);
            patternSizes.put(PatternMode.PERFECT_DESIGN, skuDesign);
            patternSizes.put(PatternMode.SKU_USER, skuUser);
            patternSizes.put(PatternMode.SKU_DESIGN, skuDesign);
            PatternSize threedMode = new PatternSize(YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dColorIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.get3dShapeIntensity());
            patternSizes.put(PatternMode.THREE_D, threedMode);
        }
    }

    /**
     * Unknown modes are ignored, so this never adds a key.
     */
    private void updatePatternSize(PatternMode mode, int width, int height) {
        if (patternSizes.containsKey(mode)) {
            patternSizes.put(mode, new PatternSize(width, height));
        }
    }

    /**
     * A missing mode falls back to the PERFECT_DESIGN entry.
     */
    private PatternSize getPatternSize(PatternMode mode) {
        if (patternSizes.containsKey(mode)) {
            return patternSizes.get(mode);
        }
        return patternSizes.get(PatternMode.PERFECT_DESIGN);
    }

    /**
     * Clears the cached state of apply events before each user edit.
     */
    private static void resetStylistState() {
        YMKApplyBaseEvent.clearCachedState();
    }

    @Override
    protected void onFineTuneClosed() {
        super.onFineTuneClosed();
        Log.debug("EyebrowsPanel", "onFineTunePageClosed");
        if (!shouldShowTabList()) {
            switchCategory(TabCategory.COLOR);
        }
        updateSessionSaveFlags();
    }

    /**
     * COLOR and PATTERN go through the feature tab unit, whose tab listeners call selectCategory.
     * The other categories have no feature tab and are selected directly.
     */
    private void switchCategory(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                featureTabUnit.selectTab(tabItems.get(category.ordinal()));
                break;
            default:
                selectCategory(category);
                break;
        }
    }

    /**
     * first holds the color intensity and second the shape intensity.
     */
    public static class PatternSize extends Pair<Integer, Integer> {
        public PatternSize(Integer first, Integer second) {
            super(first, second);
        }
    }

    public enum PatternMode {
        PERFECT_USER,
        PERFECT_DESIGN,
        SKU_USER,
        SKU_DESIGN,
        THREE_D
    }

    /**
     * fromId compares case-insensitively and skips NONE, so a null, unknown or "none" id all give
     * NONE.
     */
    private enum KaiPattern {
        NONE("none"),
        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),
        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(String id) {
            this.mId = id;
        }

        public static KaiPattern fromId(String patternId) {
            for (KaiPattern pattern : values()) {
                if (pattern != NONE && pattern.mId.equalsIgnoreCase(patternId)) {
                    return pattern;
                }
            }
            return NONE;
        }
    }

    /**
     * Ordinals serve as tab list positions, tabItems indices for the first two constants, and
     * flipper child indices, so reordering the constants changes which view each tab shows.
     * textRes holds the label resource.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int textRes) {
            this.textRes = textRes;
        }
    }
}
