/*
 * Eye shadow panel of the live camera: the user picks a palette or sub-palette, toggles shimmer
 * across all palettes, edits colors in a color picker, and the result is sent as an eye shadow
 * effect job to the camera's effect controller. A palette tap goes through selectPalette, which
 * loads that palette's colors, moves the selection and refreshes the paired highlight.
 * applyCurrentEffect then merges intensities into the colors and submits the job. The liveMode
 * flag is set by the shimmer switcher and cleared by initEditingColorPicker; it changes how
 * colors, shimmer intensity and exclusive state are handled. A color picker unit created in
 * onActivityCreated previews edits, keeps the earlier makeup state while it is open, and saves
 * edits through ColorPickerStore and ColorPickerCache, so it must exist before any call to
 * updateColorPicker.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.MainThread;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.futures.SimpleFutureCallback;
import com.pf.common.lang.ObjectUtils;
import com.pf.common.rx.RxErrors;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.MakeupColor;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.AppSchedulers;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.MethodTracer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.TemplateColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraEyeShadowPanel extends CameraPatternPalettePanel
{
    
    /**
     * Single listener instance handed out by getSkuPanelMode; it sends the eye shadow page-view
     * event when the sku panel is shown.
     */
    SkuPanel.Listener skuPanelListener = new EyeShadowSkuListener(this);
    
    private ViewGroupHelper dividerGroup;
    /**
     * Shimmer state the user asked for; in live mode it is copied onto every palette color and
     * onto the switcher button.
     */
    private boolean shimmerActivated;
    private View shimmerSwitcherBtn;
    private View patternMenuContainer;
    
    /**
     * Palette captured by captureSelectedSku so that restoreSelectedSku can reselect it later;
     * NONE means nothing is pending, and restoreSelectedSku resets it to NONE after every attempt.
     */
    private SkuUnit2.Palette selectedSku = SkuUnit2.Palette.NONE;
    /**
     * Created in onActivityCreated; updateColorPicker and the applied-effect callback dereference
     * it, so they rely on that having run first.
     */
    private ColorPickerUnit colorPickerUnit;
    /**
     * True after the shimmer switcher is tapped and false after initEditingColorPicker. In live
     * mode shimmer intensity comes from the switcher, palette loads leave the button alone, and
     * exclusive state waits for a full palette reload.
     */
    private boolean liveMode;
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Builds the color picker unit and its callbacks once the activity exists; later picker
        // calls in this panel depend on it.
        initPickerUnit();
    }
    
    
    public void initEditingColorPicker()
    {
        this.liveMode = false;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        this.shimmerSwitcherBtn = this.findView(R.id.eyeShadowShimmerSwitcherBtn);
        
        // The switcher's click handler is onCloseClick, which toggles shimmer for all palettes.
        this.shimmerSwitcherBtn.setOnClickListener(this::onCloseClick);
        this.patternMenuContainer = findView(R.id.camera_pattern_menu_container);
        // Groups the pattern menu container, the switcher button and the divider view so that
        // initPicked can set their visibility in one call.
        this.dividerGroup = ViewGroupHelper.of(
            patternMenuContainer,
            shimmerSwitcherBtn, R.id.divider);
    }
    
    
    private void onCloseClick(View v)
    {
        liveMode = true;
        // The new state is the inverse of what the button shows now; the button itself is only
        // updated inside selectPatternIfNeeded.
        shimmerActivated = !shimmerSwitcherBtn.isActivated();
        
        // Reloads every palette's colors with the new shimmer flag and, once all loads have
        // finished, applies the current effect on the main thread.
        addDisposable(
            selectPatternIfNeeded()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(this::canSkipSku)
                .subscribe());
    }
    
    /**
     * The effect is applied on the calling thread, the main thread, and a tryout event is
     * logged. The task's future is not observed here; applyCurrentEffect turns its own failures
     * into clearEffect.
     */
    private void canSkipSku() throws Exception
    {
        final ListenableFutureTask task = ListenableFutureTask.create(
            this::applyCurrentEffect);
        task.run();
        sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
    }
    
    @Override
    void initPaletteRecyclerCallbacks()
    {
        // Every palette view type, including the five sub-palette color rows, shares
        // onPaletteSelected; only the NONE row gets its own handler.
        final CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType eye_shadow_sku_palette =
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.PALETTE;
        final RecyclerAdapter.TriggerListener paletteListener = this::onPaletteSelected;
        
        paletteAdapter.setTriggerListener(eye_shadow_sku_palette.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(),
            paletteListener);
        
        paletteAdapter.setTriggerListener(
            CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.NONE.ordinal(),
            this::onNoneSelected);
    }
    
    /**
     * Both tap handlers return true in every branch, including taps on the row already selected
     * and taps during capture, which are ignored.
     */
    private boolean onPaletteSelected(RecyclerAdapter.TriggerEvent event)
    {
        if (event.getPosition() == paletteAdapter.getSelectedPosition())
        {
            return true;
        }
        
        // Taps while the camera is capturing are dropped, so the selection cannot change in the
        // middle of a capture.
        if (camera.isCapturing())
        {
            return true;
        }
        
        onItemClicked();
        selectPalette(event.getPosition());
        
        return true;
    }
    
    
    private boolean onNoneSelected(RecyclerAdapter.TriggerEvent event)
    {
        if (event.getPosition() == paletteAdapter.getSelectedPosition())
        {
            return true;
        }
        
        if (camera.isCapturing())
        {
            return true;
        }
        
        onItemClicked();
        
        // Same condition that picks the camera layout in getLayoutId; only in that case is the
        // current palette captured, so that restoreSelection can bring it back later.
        if(!camera.isCameraReady() && !VideoConsultationUtility.isEnabled()){
            captureSelectedSku();
        }

        selectNone(event.getPosition());
        
        // Clearing the effect and blanking the sku info make NONE remove the eye shadow, not just
        // deselect a row.
        clearEffect();
        updateSkuInfo("", "", "");
        
        return true;
    }
    
    @Override
    public void selectPalette(int index)
    {
        // Order matters: colors load first to update the switcher, the base class then moves the
        // selection, and isHangUpPassing reads that new selected position to set the paired
        // highlights.
        loadPaletteColors(index);
        super.selectPalette(index);
        isHangUpPassing();
    }
    
    /**
     * Highlights the selected row together with its palette row. pc is the selected position and
     * subPc is the position indexOfPalette reports for the same id, with pc + 1 used when the two
     * match. For example, pc = 3 with indexOfPalette returning 1 selects {3, 1} and scrolls to 3;
     * if it returns 3, then {3, 4} is selected and 4 is scrolled into view.
     */
    private void isHangUpPassing()
    {
        if (paletteAdapter == null)
        {
            return;
        }
        
        int pc = paletteAdapter.getSelectedPosition();
        // Position 0 and anything below it leave the highlights untouched.
        if (pc <= 0)
        {
            return;
        }
        
        int subPc;
        
        // Only the sku palette adapter has indexOfPalette, so the perfect-palette adapter never
        // gets the paired highlight.
        if (!(paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter))
        {
            return;
        }
        
        List<Integer> dividerIndexes = new ArrayList<>();
        dividerIndexes.add(pc);
        
        ColorItemAdapter.ColorItem ci = (ColorItemAdapter.ColorItem) paletteAdapter.getItem(pc);
        subPc = ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).indexOfPalette(ci.getId());
        
        if (subPc == pc)
        {
            subPc = pc + 1;
        }
        
        dividerIndexes.add(subPc);
        
        paletteAdapter.setSelectedPositions(dividerIndexes);

        int indexToFocus = Math.max(dividerIndexes.get(0), dividerIndexes.get(1));
        RecyclerViewUtils.scrollToItem(getPaletteRecyclerView(), indexToFocus);
    }
    
    private void loadPaletteColors(int index)
    {
        // In live mode the switcher shows the user's toggle and no colors are loaded; otherwise
        // the button shows whether the palette's stored colors all have shimmer.
        if (liveMode)
        {
            shimmerSwitcherBtn.setActivated(shimmerActivated);
        }
        else
        {
            ColorItemAdapter cih = getPaletteAdapter();
            // A null adapter or a negative or too-large index leaves the button unchanged.
            if (cih == null || index < 0 || index >= cih.getDataCount())
            {
                return;
            }
            
            final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) cih.getItem(index);
            // Colors load on the background scheduler and the button is updated on the main
            // thread; failures go to RxErrors.DEFAULT and leave the button as it was.
            addDisposable(colorItem.loadColors()
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<List<YMKPrimitiveData.Color>>) this::setColorPickerColors, RxErrors.DEFAULT));
        }
    }
    
    private void setColorPickerColors(List editorColors) throws Exception
    {
        shimmerSwitcherBtn.setActivated(
            isAllSelected(editorColors));
    }
    
    /**
     * Sets the switcher to the requested shimmer state, then reloads the colors of every palette
     * item except NONE rows and stamps the shimmer flag and intensity on each color.
     */
    private io.reactivex.Completable selectPatternIfNeeded()
    {
        shimmerSwitcherBtn.setActivated(
            shimmerActivated);
        
        List parts = new ArrayList<>();
        
        for (int i = 0; i < paletteAdapter.getDataCount(); i++)
        {
            ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getItem(i);
            
            if (colorItem.getPalette() == SkuUnit2.Palette.NONE)
            {
                continue;
            }
            
            // cache() lets the per-item subscription below and the merged Completable share one
            // load, so loadColors does not run twice.
            io.reactivex.Single colors = colorItem.loadColors()
                .cache();
            parts.add(colors);
            
            // Effectively final copy of the loop index for use in the lambda.
            int finalI = i;
            
            addDisposable(colors
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    (io.reactivex.functions.Consumer<List>) result ->
                        applyPaletteColors(finalI, result)
                    , RxErrors.DEFAULT
                ));
        }
        
        // Completes only after every palette load has finished; the first load error ends it with
        // that error.
        return io.reactivex.Completable.merge(RxUtils.toCompletables(parts));
    }
    
    
    /**
     * Writes the shimmer flag and intensity into each loaded color, stores the list on the item at
     * index and redraws only that row.
     */
    private void applyPaletteColors(int index, List result) throws Exception
    {
        final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getItem(index);
        for (Object obj1 : result)
        {
            YMKPrimitiveData.Color color = (YMKPrimitiveData.Color) obj1;
            
            color.setShimmer(this.shimmerActivated);
            color.setShimmerIntensity(intensityOf(color));
        }
        
        colorItem.setColors(result);
        paletteAdapter.notifyItemChanged(index);
    }
    
    
    /**
     * True only when the list is non-empty and every color has shimmer set. The set of shimmer
     * flags has exactly one element when all colors agree, and that element is returned. Examples:
     * [true, true] gives true, [true, false] gives false, and an empty list gives false because
     * the set is empty.
     */
    private static boolean isAllSelected(Iterable<YMKPrimitiveData.Color> colors)
    {
        final Collection set = new HashSet<>();
        for (final YMKPrimitiveData.Color color : colors)
        {
            set.add(color.isShimmer());
        }
        
        return set.size() == 1 ? (boolean) set.iterator().next() : false;
    }
    
    /**
     * Outside live mode a color keeps its own shimmer intensity; in live mode the switcher
     * decides, giving 100 when activated and 0 otherwise.
     */
    private int intensityOf(YMKPrimitiveData.Color color)
    {
        if (!liveMode)
        {
            return color.getShimmerIntensity();
        }
        
        return shimmerSwitcherBtn.isActivated() ? 100 : 0;
    }
    
    @Override
    protected void setExclusiveState(boolean showAll)
    {
        // In live mode the base exclusive-state change waits until every palette has been reloaded
        // with the current shimmer flag, and then runs on the main thread.
        if (liveMode)
        {
            addDisposable(
                selectPatternIfNeeded()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> applyBaseState(showAll))
                    .subscribe());
        }
        else
        {
            super.setExclusiveState(showAll);
        }
    }
    
    /**
     * Forwards to the base class from the doOnComplete callback in setExclusiveState.
     */
    private void applyBaseState(boolean showAll) throws Exception
    {
        super.setExclusiveState(showAll);
    }
    
    @Override
    protected void initPicked(boolean restore)
    {
        final MethodTracer.Trace methodTracer = MethodTracer.start("CameraEyeShadowPanel", "afterInitRecyclerView");
        
        super.initPicked(restore);
        
        ColorItemAdapter cih = getPaletteAdapter();
        // Reloads the selected palette's colors so the switcher matches the restored selection.
        loadPaletteColors(cih.getSelectedPosition());
        
        // The divider group is visible only for builtin skus.
        dividerGroup.setVisibility(
            skuUnit.isBuiltin() ? View.VISIBLE : View.GONE);
        
        // The pattern menu container mirrors the pattern view: it is visible when that view is
        // visible, and GONE when that view is either INVISIBLE or GONE.
        patternMenuContainer.setVisibility(getPatternView().getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        
        methodTracer.close();
    }
    
    @Override
    protected int getLayoutId()
    {
        // The camera layout is used only when the camera is not ready and video consultation is
        // off; every other combination uses the video layout.
        return !camera.isCameraReady() && !VideoConsultationUtility.isEnabled() ? 
                R.layout.panel_unit_live_2gridview_camera_eye_shadow : R.layout.panel_unit_live_2gridview_video_eye_shadow;
    }
    
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_SHADOW;
    }
    
    /**
     * Builds an eye shadow effect job from the selected palette and pattern and submits it to the
     * camera's effect controller. Sub-palettes, which have a non-empty sub guid, use only the
     * colors named by the palette's color index list, each given the matching sub-palette
     * intensity. Full palettes get per-palette intensities and, in live mode for builtin skus, the
     * current shimmer state.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect()
    {
        try
        {
            final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem();
            final BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();

            ObjectUtils.checkNotNull(colorItem);
            ObjectUtils.checkNotNull(patternItem);
            
            final String paletteId = colorItem.getId();
            final String patternId = patternItem.getId();
            List colors;
            List intensities;

            final List<YMKPrimitiveData.Color> tmpColors = (List) colorItem.getColors();

            // Sub-palettes only use the colors picked by their color indexes
            if(!TextUtils.isEmpty(colorItem.getPalette().getSubGuid())){
                colors = new ArrayList();
                intensities = (List)PanelDataCenter.querySubPalette(patternId, paletteId, colorItem.getPalette().getSubGuid()).getIntensities();

                // Example: color index list [0, 2], intensities [60, 80] and three palette colors
                // set color 0 to 60 and color 2 to 80. An index list longer than the intensity
                // list stops at the last intensity, and indexes past the palette size are skipped.
                for(int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++){
                    int index = i;
                    if(index >= intensities.size()){
                        break;
                    }
                    if((Integer) colorItem.getPalette().getColorIndexList().get(index) < tmpColors.size())
                        tmpColors.get((Integer) colorItem.getPalette().getColorIndexList().get(index)).setIntensity((int) (intensities.get(index)));
                }

                // colors keeps the order of the index list, so the example above yields [color 0,
                // color 2]. This list goes to setColors, while the full tmpColors list goes to the
                // makeup color.
                for(int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++){
                    if((Integer) colorItem.getPalette().getColorIndexList().get(i) < tmpColors.size())
                        colors.add(tmpColors.get((Integer) colorItem.getPalette().getColorIndexList().get(i)));
                }
            } else {
                intensities = PanelDataCenter.getIntensities(patternId, paletteId);

                // Shimmer is stamped onto the colors before intensities are applied, and the
                // colors are stored back on the item.
                if(liveMode && colorItem.getSkuItem().isBuiltin()){
                    for(YMKPrimitiveData.Color color : tmpColors){
                        color.setShimmer(this.shimmerActivated);
                        color.setShimmerIntensity(intensityOf(color));
                    }
                    colorItem.setColors((List) tmpColors);
                }

                TemplateConsts.ColorHelper.applyIntensities(tmpColors, intensities, 0);

                colors = tmpColors;
            }

            // The divider update is posted to the main thread.
            MainThread.post(
                    this::isHangUpPassing
            );
            final ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newJobBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPatternId(patternId)
                    .setPaletteId(paletteId)
                    .setColors(colors)
                    .setCameraMode(camera.getMode());

            PanelDataCenter.configureEffect(getBeautyMode(), builder.setIndex(0));
            // The makeup color is built from the full palette colors plus the color index list, so
            // buildApplyRequest maps each entry back to its palette color.
            final ApplyEffectCtrl.EffectJob job = builder.setMakeupColor(
                    buildApplyRequest(patternId,
                            paletteId,
                            tmpColors,
                            colorItem.getPalette().getColorIndexList())
            ).build();
            final ListenableFuture<ApplyEffectCtrl.EffectJob> future = camera.getApplyEffectCtrl().apply(job);
            // On completion, on the main thread, the paired highlight is refreshed again and the
            // picker receives the applied colors unless it is open, so an open picker keeps its
            // current colors.
            FutureUtils.addCallback(future,
                    new SimpleFutureCallback<ApplyEffectCtrl.EffectJob>()
                    {
                        @Override
                        public void onComplete()
                        {
                            isHangUpPassing();
                            if (!colorPickerUnit.isShowing())
                            {
                                updateColorPicker(colors);
                            }
                        }
                    },
                    CallingThread.MAIN);
            return future;
        }
        
        catch (final Throwable ignored)
        {
            return clearEffect();
        }
    }
    

    /**
     * Creates one palette color per entry of the fourth list, or one per color when that list is
     * empty. An entry is used as the color index when it is below colors.size(); otherwise the
     * entry's own position is used. Example: entries [2, 5] with four colors give indexes 2 and 1,
     * because 5 is out of range. The result is the makeup color PanelDataCenter creates from those
     * palette colors, always for EYE_SHADOW.
     */
    public static Object buildApplyRequest(final String patternId, final String paletteId, final List<YMKPrimitiveData.Color> colors, List<Integer> intensities)
    {
        final List<MakeupColor.PaletteColor> paletteColors = new ArrayList<>();

        int colorCount = !CollectionUtils.isEmpty(intensities) ? intensities.size() : colors.size();

        for (int colorIndex = 0; colorIndex < colorCount; colorIndex++)
        {
            final MakeupColor.PaletteColor paletteColor = new MakeupColor.PaletteColor(
                    patternId, paletteId,
                    colorIndex < intensities.size() && intensities.get(colorIndex) < colors.size() ? intensities.get(colorIndex) : colorIndex,
                    colorIndex, (List) colors);

            paletteColors.add(paletteColor);
        }
        
        final ApplyEffectCtrl.EffectParams params = new ApplyEffectCtrl.EffectParams.Builder().setPaletteColors(paletteColors).setPaletteId(paletteId).setBeautyMode(BeautyMode.EYE_SHADOW).build();

        return PanelDataCenter.createMakeupColor(params);
    }
    
    @Override
    void enterPanel()
    {
        super.enterPanel();
        // Item animations are turned off for the palette list, so highlight and color changes
        // redraw without animation.
        paletteRecyclerView.setItemAnimator(null);
    }
    
    @Override
    io.reactivex.Completable initPanelAsync()
    {
        // After the base initialization finishes, the paired palette highlight is applied to the
        // initial selection.
        return super.initPanelAsync()
                .doOnComplete(this::isHangUpPassing);
    }
    
    /**
     * Non-builtin skus and sub-palettes take their patterns from the adapter: every pattern of the
     * sku unit for sku palettes, and the selected files otherwise. Builtin full palettes instead
     * get one pattern per name collected for the palette and pattern ids, falling back to the
     * selected files when no names are found.
     */
    @Override
    protected List<SkuUnit2.Pattern2> createSkuUnits()
    {
        if (!skuUnit.isBuiltin() || !TextUtils.isEmpty(skuUnit.getPalette().getSubGuid()))
        {
            return paletteAdapter.isSkuPalette() ?
                    skuUnit.getPatterns() : paletteAdapter.listSelectedFiles(skuUnit);
        }
        List<SkuUnit2.Pattern2> skus = new ArrayList<>();
        Iterable<String> skuIds = TemplateColorAdapter
                .collectNames
                (skuUnit.getPalette().getId(),
                        skuUnit.getPattern().getId());
        for (String skuId : skuIds)
            skus.add
                    (new SkuUnit2.Pattern2
                            (skuUnit.getSku(),
                                    skuId));
        if (skus.isEmpty())
            skus = paletteAdapter.listSelectedFiles(skuUnit);
        return skus;
    }
    
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean autoScrolling)
    {
        CameraPaletteAdapter tmp;
        // A reference comparison against the shared perfect metadata picks the perfect-palette
        // adapter; item changes in that adapter reload all palette colors in live mode.
        if (skuUnit.getSku() == SkuManager3.perfectMetadata)
        {
            final CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter adapter = new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(
                getActivity(), autoScrolling);
            
            adapter.setOnItemsChanged(this::reloadSelectedSkus);
            
            tmp = adapter;
            
        }
        
        else
        {
            tmp = new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(
                getActivity(), autoScrolling);
        }
        
        return tmp;
    }
    
    private void reloadSelectedSkus()
    {
        // Only live mode reloads on item changes; completion is ignored and errors go to
        // RxErrors.DEFAULT.
        if (!liveMode)
        {
            return;
        }
        
        addDisposable(
            selectPatternIfNeeded()
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxErrors.DEFAULT)
        );
    }
    
    @Override
    DataEditCenter.ColorSlotBase getSkuDataEditor()
    {
        return DataEditCenterProvider.getEyeShadowItem();
    }
    
    @Override
    public SkuPanel.Listener getSkuPanelMode()
    {
        return skuPanelListener;
    }
    
    @Override
    protected void captureSelectedSku()
    {
        // Remembers the palette before the base capture runs, so restoreSelectedSku can find it
        // again.
        selectedSku = skuUnit.getPalette();
        
        super.captureSelectedSku();
    }
    
    @Override
    void restoreSelection()
    {
        // Restoration is delegated to restoreSelectedSku, which calls the base version itself for
        // non-sku palettes.
        restoreSelectedSku();
    }
    
    /**
     * Reselects the captured palette by id and sub guid after the list is rebuilt. The search is
     * skipped when nothing was captured, for sku palettes, or for an empty id, and rows for which
     * describeItem is true never match. The finally block always clears the captured palette, so
     * one capture restores at most once, and it hands over to the base restoreSelection for
     * non-sku palettes even after a match was selected.
     */
    private void restoreSelectedSku()
    {
        try
        {
            if (selectedSku == SkuUnit2.Palette.NONE)
            {
                return;
            }
            
            if (paletteAdapter.isSkuPalette())
            {
                return;
            }
            
            
            String target = selectedSku.getId();
            if (TextUtils.isEmpty(target))
            {
                return;
            }
            
            for (int i = 0; i < paletteAdapter.getDataCount(); i++)
            {
                final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getItem(i);
                SkuUnit2.Palette palette = colorItem.getPalette();
                
                if (paletteAdapter.describeItem(i))
                {
                    continue;
                }
                
                
                if (!ObjectUtils.isEqual(target, palette.getId()))
                {
                    continue;
                }
                
                // Both id and sub guid must match, so a full palette and a sub-palette that share
                // an id are told apart.
                if (!selectedSku.getSubGuid().equals(palette.getSubGuid()))
                {
                    continue;
                }
                paletteAdapter.select(i);
                RecyclerViewUtils.scrollToItem(getPaletteRecyclerView(), i);
                return;
            }
        }
        
        finally
        {
            selectedSku = SkuUnit2.Palette.NONE;
            
            if (!paletteAdapter.isSkuPalette())
            {
                super.restoreSelection();
            }
        }
    }
    
    /**
     * Creates the color picker unit with a callback that previews, applies, saves and cancels
     * color edits for the selected palette.
     */
    private void initPickerUnit()
    {
        colorPickerUnit = ColorPickerUnit.create(this,
            new ColorPickerPanel.ColorPickerCallback()
            {
                
                // Makeup state saved when the picker opens; onPanelClose restores it once and
                // empties it, so a second close does nothing.
                private AtomicReference<MakeupColor> savedColors = new AtomicReference<>();
                
                @Override
                public void onColorsChanged(List<YMKPrimitiveData.Color> colors)
                {
                    // Re-applies the effect first, then for sku palettes refreshes the sub-palette
                    // swatches from the selected palette's data.
                    applyEffectSettings();
                    
                    if (paletteAdapter.isSkuPalette())
                    {
                        final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem();
                        final YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) colorItem.getPalette().getData();
                        
                        ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter)
                            .updateSubPaletteColors(paletteData.getColors(), paletteData.getPaletteId());
                    }
                }
                
                @Override
                public io.reactivex.Completable onApply()
                {
                    final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem();
                    SkuUnit2.Palette palette = colorItem.getPalette();
                    
                    // Before the edited palette is applied, the color at the picker's selected
                    // index in the current makeup state is cached under the sku id, the palette id
                    // and that entry's color index.
                    final MakeupColor makeupColor = (MakeupColor) MakeupSpecManager
                        .getInstance().getMakeupState(BeautyMode.EYE_SHADOW);
                    final MakeupColor.PaletteColor pc = (MakeupColor.PaletteColor) makeupColor.getPaletteColors().get(colorPickerUnit.getSelectedIndex());
                    ColorPickerCache.getInstance().addColor(palette.getSkuId(), palette.getId(),
                        pc.getColorIndex(), (YMKPrimitiveData.Color) pc.getColors().get(pc.getColorIndex()));
                    
                    return buildApplyCompletable();
                }
                
                @Override
                public void onCancel()
                {
                    // Cancel stores the colors now in the edit data, unless a record already
                    // exists for this palette, pattern and sub guid.
                    persistColors();
                }
                
                @Override
                public void onClearSelection()
                {
                    paletteAdapter.clearSelection();
                }
                
                @Override
                public void onSubmit()
                {
                    final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) getPaletteAdapter()
                        .getSelectedItem();
                        SkuUnit2.Palette palette = colorItem.getPalette();
                    final BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) getPatternAdapter()
                        .getSelectedItem();
                    SkuUnit2.Pattern2 pattern =  patternItem.getPattern();
                    // Lists.transform gives a lazy view, so each palette color is turned into a
                    // color entry when the feature reads it.
                    List colors=  Lists.transform(
                            currentState().getPaletteColors(),
                            this::toFeature);
                    DataEditCenter.PaletteFeature feature = new DataEditCenter.PaletteFeature(
                            DataEditCenterProvider.getFeatureKey(BeautyMode.EYE_SHADOW, ItemSubType.NONE),
                            colors);

                    final List editorColors = feature.getColors();
                    // The busy session opened here is closed in doFinally, whether the chain
                    // succeeds or fails.
                    final BusySession busySession = CameraEyeShadowPanel.this.beginBusySession();
                    // Each edited color is cached under its palette slot. For a sub-palette the
                    // position maps through the color index list, so with list [1, 3] entry 0 is
                    // cached at index 1 and entry 1 at index 3; full palettes use the position
                    // itself.
                    for(int index = 0; index < editorColors.size(); index++){
                        int clickIndex = index;
                        if(!TextUtils.isEmpty(palette.getSubGuid())){
                            clickIndex = (Integer) palette.getColorIndexList().get(index);
                        }
                        ColorPickerCache.getInstance().addColor(palette.getSkuId(), palette.getId(), clickIndex,
                            (YMKPrimitiveData.Color) editorColors.get(index));
                    }

                    // Steps run in order: apply and save the picked colors, re-apply the stored
                    // record's colors, then on success drop the record. defer builds each step
                    // only when the step before it completes, so each step reads the state the
                    // previous one left.
                    addDisposable(
                        io.reactivex.Completable
                            .defer((Callable<CompletableSource>) () -> applyPickedColors(editorColors, palette, pattern))
                            .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> savePaletteIntensities(palette)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> removeSavedColors(palette),
                                RxErrors.DEFAULT)
                    );
                }

                private DataEditCenter.PaletteFeature.ColorEntry toFeature(
                    MakeupColor.PaletteColor curColor)
                {
                    DataEditCenter.PaletteFeature.ColorEntry feature = new DataEditCenter.PaletteFeature.ColorEntry(
                        Objects.requireNonNull(curColor).getPatternId(), curColor.getPaletteId(), curColor.getColorIndex(),
                        curColor.getIndex(), curColor.getColors());
                    return feature;
                }
                

                // Empty edits complete without applying anything. Otherwise the picker is
                // refreshed, the edited palette is applied, and the colors are saved on the main
                // thread afterward.
                private CompletableSource applyPickedColors(List editorColors,
                                              SkuUnit2.Palette palette,
                                              SkuUnit2.Pattern2 pattern)
                    throws Exception
                {
                    if (CollectionUtils.isEmpty(editorColors))
                    {
                        return io.reactivex.Completable.complete();
                    }
                    
                    updateColorPicker(editorColors);
                    return buildApplyCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(
                        io.reactivex.Completable.fromRunnable((Runnable) () -> saveColors(editorColors, palette, pattern)));
                }
                
                // Saving notifies onColorsChanged, which re-applies the effect, and then records
                // the palette, pattern and sub guid in the store.
                private void saveColors(List editorColors,
                                        SkuUnit2.Palette palette,
                                        SkuUnit2.Pattern2 pattern)
                {
                    onColorsChanged(editorColors);
                    ColorPickerStore.getInstance().saveRecord(palette.getId(), pattern.getId(), palette.getSubGuid());
                }
                
                // Looks up the record by palette id and sub guid. Observable.just rejects null, so
                // a missing record becomes an error of the chain and removeSavedColors is not
                // reached.
                private CompletableSource savePaletteIntensities(
                    SkuUnit2.Palette palette) throws Exception
                {
                    return io.reactivex.Observable
                        .just(
                            ColorPickerStore.getInstance().getRecord(palette.getId(), palette.getSubGuid())
                        )
                        .flatMapCompletable(record -> toEditorColors(record));
                }
                
                // Applies copies of the record's colors to the record's own palette and pattern.
                private CompletableSource toEditorColors(
                    ColorPickerStore.ColorPickerRecord record) throws Exception
                {
                    List features = PanelDataCenter.copyColors((Iterable) record.getColors());
                    return PanelDataCenter.applyColors(record.getPaletteId(), record.getPatternId(), features);
                }
                
                private void removeSavedColors(
                    SkuUnit2.Palette palette) throws Exception
                {
                    ColorPickerStore.getInstance().removeRecord(palette.getId(), palette.getSubGuid());
                }
                
                @Override
                public void onPanelOpen()
                {
                    // Nothing is saved or previewed when there is no current state.
                    MakeupColor state = currentState();
                    
                    if (state != null)
                    {
                        // The spec manager's state is saved before the preview replaces it;
                        // currentState may return that same state when the store has no colors.
                        savedColors.set((MakeupColor) MakeupSpecManager
                            .getInstance().getMakeupState(BeautyMode.EYE_SHADOW));
                        
                        addApplyFuture(applyMakeupColors(state));
                    }
                }
                
                @Override
                public void onPanelClose()
                {
                    MakeupColor savedColor = savedColors.getAndSet(null);
                    if (savedColor != null)
                    {
                        addApplyFuture(applyMakeupColors(savedColor));
                    }
                }
                
                @Override
                public void onRetry()
                {
                    applyEffectSettings();
                }
                
                // Builds the palette to apply from the picker's colors. For a sub-palette each
                // edited color replaces the palette color at its index: four palette colors,
                // indexes [1, 3] and edits [a, b] give [c0, a, c2, b], and indexes past either
                // list are skipped. Full palettes use the edits as they are. Intensities always
                // come from the picker's colors in order, so a sub-palette carries only as many
                // intensities as there are edits.
                io.reactivex.Completable buildApplyCompletable()
                {
                    final List<YMKPrimitiveData.Color> editorColors = (List) colorPickerUnit.getColors();
                    List editorPos = ((ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getPalette().getColorIndexList();
                    YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) ((ColorItemAdapter.ColorItem) getPaletteAdapter()
                        .getSelectedItem()).getPalette().getData();
                    YMKPrimitiveData.Pattern patternData = (YMKPrimitiveData.Pattern) ((BasePatternAdapter.PatternItem) getPatternAdapter()
                        .getSelectedItem()).getPattern().getData();
                    List<YMKPrimitiveData.Color> listRevc = PanelDataCenter.getColors(paletteData);
                    List<YMKPrimitiveData.Color> lastEditorColors;
                    // The sub-palette check uses skuUnit's palette, while the index list and the
                    // palette data come from the selected palette item.
                    if(!TextUtils.isEmpty(skuUnit.getPalette().getSubGuid()))
                    {
                        for (int j = 0; j < editorColors.size(); j++) {
                            if (j < editorPos.size() && (Integer) editorPos.get(j) < listRevc.size()) {
                                listRevc.set((Integer) editorPos.get(j), editorColors.get(j));
                            }
                        }
                        paletteData.setColorIndexes(editorPos);
                        lastEditorColors = listRevc;
                    }
                    else
                    {
                        lastEditorColors = editorColors;
                    }
                    // Sku palette swatches receive a new list, so later changes to
                    // lastEditorColors do not reach the adapter.
                    if (paletteAdapter.isSkuPalette() && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter)
                    {
                        ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter)
                                .updateSubPaletteColors(new ArrayList<>(lastEditorColors), paletteData.getPaletteId());
                    }
                    
                    List<Integer> intensites = new ArrayList<>();
                    for (YMKPrimitiveData.Color editorColor : editorColors)
                    {
                        intensites.add(editorColor.getIntensity());
                    }
                    paletteData.setIntensities(intensites);
                    
                    return PanelDataCenter.applyEditedPalette(paletteData, patternData,
                        MakeupSpecManager.getInstance().getSetting(getBeautyMode()),
                        getBeautyMode());
                }
                
                // Returns the stored picker colors for the selected palette, pattern and sub guid
                // as a makeup color, or the spec manager's eye shadow state when the store has
                // none. The edit data's feature entries keep their ids and indexes but take the
                // stored colors; the returned makeup color pairs those colors with the selected
                // palette's color index list.
                MakeupColor currentState()
                {
                    final YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) ((ColorItemAdapter.ColorItem) paletteAdapter
                        .getSelectedItem()).getPalette().getData();
                    final YMKPrimitiveData.Pattern patternData = (YMKPrimitiveData.Pattern) ((BasePatternAdapter.PatternItem) patternAdapter
                        .getSelectedItem()).getPattern().getData();
                    final DataEditCenter dec = DataEditCenterProvider.buildEditData();
                    // Falls back to the provider's eye shadow feature when the edit data has none.
                    dec.setFeature(dec.getFeature() != null ? dec.getFeature() : DataEditCenterProvider.getEyeShadowFeature());
                    List features = ColorPickerStore.getInstance().getColors
                            (paletteData.getPaletteId(), patternData.getPatternId(),
                            ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getSubGuid());
                    if (CollectionUtils.isEmpty((features)))
                    {
                        return (MakeupColor) MakeupSpecManager.getInstance().getMakeupState(BeautyMode.EYE_SHADOW);
                    }
                    
                    DataEditCenter.PaletteFeature feature = dec.getFeature();

                    List<DataEditCenter.PaletteFeature.ColorEntry> newColorProp = new ArrayList<>();
                    
                    for (DataEditCenter.PaletteFeature.ColorEntry color : feature.getColors())
                    {
                        newColorProp.add(new DataEditCenter.PaletteFeature.ColorEntry(
                                color.getPatternGuid(), color.getPaletteGuid(), color.getColorIndex(), color.getIndex(), features
                        ));
                    }
                    feature.setColorEntries(newColorProp);
                    dec.setFeature(feature);
                    
                    return (MakeupColor) buildApplyRequest(dec.getFeature().getPatternId(), dec.getFeature().getPaletteId(),
                            features,
                            ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColorIndexList()
                        );
                }
                
                // Saves a store record for the current eye shadow feature only when none exists
                // for its palette, pattern and sub guid. When a record for the palette and sub
                // guid exists, its colors are copied with intensities taken from the first color
                // entry at the same position. Otherwise the first entry's colors are the base, and
                // each entry's slot takes a cached picker color with the entry's intensity, or the
                // entry's own color when nothing is cached.
                void persistColors()
                {
                    DataEditCenter.PaletteFeature feature = DataEditCenterProvider.getEyeShadowFeature();
                    if (feature == null)
                    {
                        return;
                    }
                    if (!ColorPickerStore.getInstance().contains(feature.getPaletteId(),
                        feature.getPatternId(), skuUnit.getPalette().getSubGuid()))
                    {
                        ColorPickerStore.ColorPickerRecord colorPropRecord = ColorPickerStore.getInstance().getRecord
                                (feature.getPaletteId(), skuUnit.getPalette().getSubGuid());
                        ImmutableList.Builder fb = ImmutableList.builder();
                        if(colorPropRecord != null){
                            for (int j = 0; j < colorPropRecord.getColors().size(); j++) {
                                YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(
                                        (YMKPrimitiveData.Color) colorPropRecord.getColors().get(j));
                                color.setIntensity(((YMKPrimitiveData.Color) ((DataEditCenter.PaletteFeature.ColorEntry) feature.getColors()
                                        .get(0)).getColors().get(j)).getIntensity());
                                fb.add(color);
                            }
                        } else {
                            List editorFeatures = new ArrayList<>(((DataEditCenter.PaletteFeature.ColorEntry) feature.getColors()
                                    .get(0)).getColors());
                            List<DataEditCenter.PaletteFeature.ColorEntry> ufeatures  = feature.getColors();
                            for (DataEditCenter.PaletteFeature.ColorEntry uFeature : ufeatures) {
                                if (ColorPickerCache.getInstance().hasColor(
                                        skuUnit.getPalette().getSkuId(), skuUnit.getPalette().getId(), uFeature.getColorIndex())) {
                                    YMKPrimitiveData.Color fp = (YMKPrimitiveData.Color) ColorPickerCache.getInstance().getColor(
                                            skuUnit.getPalette().getSkuId(), skuUnit.getPalette().getId(), uFeature.getColorIndex());
                                    if(fp != null) {
                                        YMKPrimitiveData.Color copy = new YMKPrimitiveData.Color(fp);
                                        copy.setIntensity(((YMKPrimitiveData.Color) uFeature.getColors().get(uFeature.getColorIndex())).getIntensity());
                                        editorFeatures.set(uFeature.getColorIndex(), copy);
                                    }
                                    else
                                        editorFeatures.set(uFeature.getColorIndex(), uFeature.getColors().get(uFeature.getColorIndex()));
                                } else {
                                    editorFeatures.set(uFeature.getColorIndex(), uFeature.getColors().get(uFeature.getColorIndex()));
                                }

                            }
                            fb.addAll(editorFeatures);
                        }

                        
                        ColorPickerStore.ColorPickerRecord record = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteId(feature.getPaletteId())
                            .setPatternId(feature.getPatternId())
                            .setSubPaletteId(skuUnit.getPalette().getSubGuid())
                            .setColors(fb.build())
                            .build();
                        ColorPickerStore.getInstance().save(record);
                    }
                }
                
                private ListenableFuture<ApplyEffectCtrl.EffectJob> applyMakeupColors(
                    MakeupColor makeupColor)
                {
                    // Empty palette colors clear the effect and return a failed future instead of
                    // applying an empty job.
                    if (CollectionUtils.isEmpty(makeupColor.getPaletteColors()))
                    {
                        clearEffect();
                        return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                    }
                    
                    // Lazy view that takes, for each palette color, the color at its color index.
                    List<YMKPrimitiveData.Color> colors = Lists.transform(
                        makeupColor.getPaletteColors(), new Function()
                        {
                            @Override
                            public Object apply(Object o1)
                            {
                                return toColor((MakeupColor.PaletteColor) o1);
                            }
                            
                            public YMKPrimitiveData.Color toColor(MakeupColor.PaletteColor state)
                            {
                                return (YMKPrimitiveData.Color) Objects.requireNonNull(state)
                                    .getColors().get(state.getColorIndex());
                            }
                        });
                    
                    updateColorPicker(colors);
                    
                    // Pattern and palette ids come from the first palette color; the list is known
                    // to be non-empty here.
                    ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newJobBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternId(((MakeupColor.PaletteColor) makeupColor.getPaletteColors().get(0)).getPatternId())
                        .setPaletteId(((MakeupColor.PaletteColor) makeupColor.getPaletteColors().get(0)).getPaletteId())
                        .setColors(colors)
                        .setCameraMode(camera.getMode());
                    
                    PanelDataCenter.configureEffect(getBeautyMode(), builder.setIndex(0));
                    
                    final ApplyEffectCtrl.EffectJob job = builder.setMakeupColor(makeupColor).build();
                    return camera.getApplyEffectCtrl().apply(job);
                }
                
            });
        
    }
    
    @Override
    void applySkuMetadata(SkuMetadata skuMetadata)
    {
        // Ties the picker to the sku of this metadata.
        colorPickerUnit.setSkuId(skuMetadata.getGuid());
    }
    
    @Override
    public void onPanelShown()
    {
        // The buttons stay disabled until updateColorPicker supplies a non-empty list.
        colorPickerUnit.setButtonsEnabled(false);
    }
    
    @Override
    protected void onPanelHidden()
    {
        // On hide, the picker is reset to the downloaded colors while the color-picker downloader
        // is active, and to the defaults otherwise.
        updateColorPicker(SkuDownloader.ColorPickerSkuDownloader.isActive() ?
            (List) getDownloadedColors(skuUnit, getBeautyMode(), paletteAdapter)
            : (List) getDefaultColors(skuUnit, getBeautyMode(), paletteAdapter));
    }
    
    private void updateColorPicker(List<YMKPrimitiveData.Color> colors)
    {
        // Non-empty colors are shown and enable the picker buttons; an empty list only disables
        // the buttons and keeps the previous colors.
        if (!CollectionUtils.isEmpty(colors))
        {
            colorPickerUnit.setColors((List) colors);
            colorPickerUnit.setButtonsEnabled(true);
        }
        
        else
        {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }
    
    @Override
    boolean hasBackTarget()
    {
        return true;
    }
}
