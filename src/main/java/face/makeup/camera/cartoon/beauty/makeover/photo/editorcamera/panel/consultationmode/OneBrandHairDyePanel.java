/*
 * Live-camera hair dye panel that offers two ways to pick a color: a single-color palette grid
 * with color and shine seek bars, and a multi-color grid of SKU set variants that also shows
 * product info. Both paths end in applyLiveEffect. It builds a MakeupParams color mapping and an
 * effect job, saves the effect to PanelDataCenter and blocks until the live controller has applied
 * it. Picking a color on one path clears the other path's selection on the UI thread.
 * setupMenuButtons creates mainMenu, categoryTabs and the palette adapter that later calls rely
 * on, and the multi-color grid only exists once loadSkuSet finds variants. Outside lite mode, the
 * filter's hair mode is turned on in onActivityCreated and off in onDestroy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupParams;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSetUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.HairDyeSkuSetAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePanel;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class OneBrandHairDyePanel extends OneBrandBasePanel {
    /**
     * Single-color palette adapter; each setupColorAdapter call replaces it with a new instance,
     * so its click listeners are bound again there.
     */
    protected ColorItemAdapter<?, ?> colorAdapter;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private RecyclerView recyclerView;

    private RecyclerView multiColorGridView;
    /**
     * Stays null until onSkusLoaded builds it, which happens only when loadSkuSet finds variants
     * for the first SKU entry.
     */
    private HairDyeSkuSetAdapter multiColorAdapter;
    private ColorTabs categoryTabs;
    private ViewFlipper categoryFlipper;
    /**
     * Kept across multi-color selections while it still refers to the same SKU selection;
     * updateProductInfo replaces it otherwise.
     */
    SkuSetProductItemInfoUnit productItemInfoUnit;
    private View mainMenu;
    SkuPanel.SkuEventListener skuEventListener = new TryoutListener() {
        @Override
        public void sendTryoutEvent() {
            // This panel sends no tryout event.
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hair mode is switched on only outside lite mode, the same condition under which
        // onDestroy switches it off.
        if (!ModeUtils.isLiteMode()) {
            cameraCtrl.getLiveCtrl().getFilterCtrl().setHairMode(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!ModeUtils.isLiteMode()) {
            cameraCtrl.getLiveCtrl().getFilterCtrl().setHairMode(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Applies hair dye for whichever path is active and returns the filter on success. It returns
     * null when there is no filter, no valid single-color selection or no resolvable color, or
     * when the apply fails. Because it waits on the apply future, the seek bar callbacks and
     * selectMultiColor that call it directly wait for the effect to finish.
     */
    protected CLMakeupLiveFilter applyLiveEffect() {
        final CLMakeupLiveFilter filter = cameraCtrl.getLiveCtrl().getFilterCtrl().getFilter();
        if (filter == null) {
            return null;
        }

        // Ids that a path does not set reach the job builder as empty strings: ssid on the
        // multi-color path, psid and csid on the single-color path.
        String ssid = "";
        String psid = "";
        String csid = "";
        final List<YMKPrimitiveData.ColorEntry> types = new ArrayList<>();

        final MakeupParams.Builder builder = new MakeupParams.Builder();

        final SkuSetUnit.Tab skuVariant;
        // A current SKU whose guid equals the literal SKU_SET_SKU_ID selects the multi-color
        // branch; any other guid takes the single-color branch.
        if ("SKU_SET_SKU_ID".equals(skuController.getSku().getGuid())) { // sku set
            // Posted to the UI thread, so the single-color selection is cleared asynchronously
            // with respect to the rest of this method.
            AppContext.runOnUiThread(this::clearSingleColorSelection);
            skuVariant = skuController.getSkuSetUnit().getSelectedTab();
            csid = skuVariant.getSku().getId();

            List<String> colorList = new ArrayList<>();
            float ombreLineOffset = 0;
            float ombreRange = 0;
            // With the NONE tab the color list and types stay empty and both ombre values stay 0.
            if (skuVariant != SkuSetUnit.Tab.NONE) {
                final SkuSetSupportedPattern pattern = skuVariant.getPattern();
                types.addAll(SkuSetUnit.colorsOf(pattern));
                colorList = SkuSelection.SkuVariant.getPaletteIds(pattern);
                if (pattern != null) {
                    psid = pattern.getPatternId();
                    String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata entry counts as 0. For example, an OMBRE_RANGE of "0.35"
                    // gives 0.35f. A value that is not a number makes Float.valueOf throw
                    // NumberFormatException.
                    ombreRange = Float.valueOf(range == null ? "0" : range);
                    String offset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf(offset == null ? "0" : offset);
                }
            }
            // Palette ids are paired with their color entries by mapColors; ombre offset and range
            // are set only on this branch.
            builder.setColorMapping(MakeupParams.mapColors(colorList, types)).setOmbreLineOffset(ombreLineOffset).setOmbreRange(ombreRange);
        } else { // one brand
            if (!hasValidSelection()) {
                return null;
            } else {
                AppContext.runOnUiThread(this::clearMultiColorSelection);
                // ssid is the selected palette's guid, or empty when the adapter has no selected
                // item.
                ssid = (colorAdapter.getSelectedItem() != null) ? ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid() : "";
                YMKPrimitiveData.ColorEntry single = resolveFirstItem(skuController, getBeautyMode(), colorAdapter);
                // When no color can be resolved, the hair dye effect is reset rather than applied
                // with an empty color list.
                if (single == null) {
                    CameraBasePanel.resetEffect(this.cameraCtrl, getBeautyMode());
                    return null;
                }
                // Progress values come from the seek bars created in initSeekBars, both of which
                // start at 50.
                single.setColorIntensity(colorSeekBar.getProgress());
                single.setShineIntensity(shineSeekBar.getProgress());
                types.add(single);
                builder.setColorMapping(MakeupParams.mapColors(Collections.singletonList(ssid), types));
                // A null skuVariant makes the save step below use saveEffect instead of
                // saveSkuSetEffect.
                skuVariant = null;
            }
        }

        // The parameters at index 0 are saved from this builder before the job is built, so
        // PanelDataCenter stores the same parameters that are about to be applied.
        final ApplyEffectCtrl.EffectJobBuilder jb = cameraCtrl.getLiveCtrl()
                .getApplyEffectCtrl()
                .createJobBuilder(getBeautyMode())
                .setPatternId(psid)
                .setPaletteGuid(ssid)
                .setSkuSetGuid(csid)
                .setColors(types)
                .setMakeupParams(builder.build());
        if (skuVariant != null) {
            PanelDataCenter.saveSkuSetEffect(getBeautyMode(), jb.getEffectParam(0), skuVariant.getSku().getId());
        } else {
            PanelDataCenter.saveEffect(getBeautyMode(), jb.getEffectParam(0));
        }
        ApplyEffectCtrl.EffectJob job = jb.build();

        try {
            // get() blocks the calling thread until the apply finishes; an interruption or failed
            // apply is logged and null is returned.
            cameraCtrl.getLiveCtrl().apply(job).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandFoundationPanel", "", e);
        }

        return null;
    }

    /** The filter step of the base panel is this panel's hair dye apply. */
    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        return applyLiveEffect();
    }

    /**
     * Resets the controller palette to NONE and clears the grid selection, so no single-color
     * choice is left over once the multi-color path is used.
     */
    private void clearSingleColorSelection() {
        skuController.setPalette(SkuUnit2.Palette.NONE);
        colorAdapter.clearSelection();
    }

    private void clearMultiColorSelection() {
        // resetItemAction drops the SKU set choice; the adapter step is skipped when the
        // multi-color grid was never built.
        skuController.resetItemAction();
        if (multiColorAdapter != null) {
            multiColorAdapter.clearSelection();
        }
    }

    /**
     * Creates mainMenu, the category tabs and the palette adapter; applySkuIfReady,
     * onMenuVisibilityChange and setSkuApplied use these fields.
     */
    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        mainMenu = findChildView(R.id.live_makeup_main_menu);
        initCategoryTabs();
        initColorGrid();
    }

    /**
     * Emits enable once the SKU set and its variants have loaded, or once loading finds no
     * variants, and delivers it on the main thread; a loading error fails the Single instead.
     */
    @Override
    protected io.reactivex.Single<Boolean> wrapBoolean(boolean enable) {
        return loadSkuSet(skuController.getSkuSetUnit())
                .toSingleDefault(enable)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected void applySkuIfReady(boolean apply) {
        // Runs only when there is an unapplied SKU or a non-empty makeup spec. With no spec, the
        // single-color setup runs and the SKU is marked applied so it is not applied again. With a
        // spec, the two-color tab is shown and the variant whose SKU id equals the spec is
        // selected in the multi-color grid.
        final String ms = MakeupSpecManager.getInstance().getMakeupSpec(getBeautyMode());
        if ((skuController.hasSku() && !skuController.isApplied()) || !TextUtils.isEmpty(ms)) { // sku multi-color
            if (TextUtils.isEmpty(ms)) {
                setSkuApplied(apply);
                skuController.markApplied();
            } else {
                categoryTabs.selectTab(categoryTabs.twoColorTab);
                final SkuSelection sku = skuController.getItemAction();
                final SkuSelection.SkuVariant variant = sku.getVariantBySkuId(ms);
                // A Tab with a null pattern is built only to look up the variant's position in the
                // grid.
                final int index = multiColorAdapter.indexOfTab(new SkuSetUnit.Tab(variant, null));
                selectMultiColor(index);
            }
        }
    }

    /**
     * Selects the grid position and switches the controller to SKU set mode. The EMPTY2 item acts
     * as None: it resets the panel and hides product info. Any other item selects its variant,
     * refreshes product info and applies the effect synchronously.
     */
    private void selectMultiColor(int index) {
        multiColorAdapter.setSelectedPosition(index);
        final HairDyeSkuSetAdapter.HairDyeItem item = multiColorAdapter.getSelectedItem();
        skuController.showSkuSetMode();
        if (item == HairDyeSkuSetAdapter.HairDyeItem.EMPTY2) { // None
            resetSkuPanel();
            hideProductInfo();
        } else { // Multi-Color
            selectVariant(item.getTab().getSku());
            updateProductInfo(skuController.getSkuSetUnit());
            applyLiveEffect();
        }
    }

    /**
     * Rebuilds the seek bars and the palette adapter from the controller's palettes. When the
     * adapter has a selected position, that palette is passed to onSkuItemSelected, and if apply
     * is true the asynchronous apply starts.
     */
    @Override
    protected void setSkuApplied(boolean apply) {
        initSeekBars();
        setupColorAdapter();
        refreshPanel();
        if (colorAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
            final SkuUnit2.Palette p = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getPalette();
            onSkuItemSelected(p);
            if (apply) {
                applyEffectAsync();
            }
        }
    }

    @Override
    protected ColorItemAdapter<?, ?> getPrimaryController() {
        return colorAdapter;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // Returns a new adapter on every call; initColorGrid stores the result in colorAdapter,
        // which getPrimaryController returns.
        return new OneBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    private void initColorGrid() {
        recyclerView = getMainMenuRecycler();
        colorAdapter = getSecondaryController();
    }

    private void setupColorAdapter() {
        // Binds the new adapter to the SKU panel, fills it with the controller's palettes and
        // attaches it to the recycler; listeners must be set again because the adapter instance is
        // new.
        initColorGrid();
        SkuUnit v = new SkuUnit(skuController.getSkuPanel());
        v.bindItem(colorAdapter);
        colorAdapter.setItems(skuController.getPalettes());
        recyclerView.setAdapter(colorAdapter);
        setupClickListeners();
    }

    private void setupClickListeners() {
        // Handlers are keyed by the ordinals of LivePaletteAdapter.ViewType: COLOR cells pick a
        // palette, and the NONE cell resets the panel.
        colorAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                this::onColorClick
        );
        colorAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                this::onNoneClick
        );
    }

    /**
     * Both click handlers log the tryout start first and return true to mark the trigger as
     * handled.
     */
    private boolean onColorClick(final RecyclerAdapter.TriggerEvent e) {
        logTryoutStart();
        setMenuIndex(e.getPosition());
        return true;
    }

    private boolean onNoneClick(final RecyclerAdapter.TriggerEvent e) {
        logTryoutStart();
        resetSkuPanel();
        return true;
    }

    @Override
    protected void setMenuIndex(int index) {
        colorAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItemWithRetry(recyclerView, index);
        final SkuUnit2.Palette palette = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getPalette();
        onSkuItemSelected(palette);
        skuController.showSingleSkuMode();
        skuController.setPalette(((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getPalette());
        HairDyePanel.updateSeekBars(skuController, colorSeekBar, shineSeekBar)
                .subscribe(RxObservers.onComplete(this::applyEffectAsync));
    }

    @Override
    protected void resetSkuPanel() {
        super.resetSkuPanel();
        setSeekBarVisibility(View.INVISIBLE);
        colorAdapter.setSelectedPosition(0);
        skuController.resetItemAction();
        if (multiColorAdapter != null) {
            multiColorAdapter.setSelectedPosition(0);
        }
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getHairDye();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 skuUnit, int visibility) {
        setCameraDeepLinkFlag(visibility != View.VISIBLE);
        if (visibility != View.VISIBLE) {
            mainMenu.setVisibility(View.VISIBLE);
            setBottomBarVisible(true);
        } else {
            mainMenu.setVisibility(View.INVISIBLE);
            setBottomBarVisible(false);
        }
    }

    /**
     * Creates both seek bars on the current view, each starting at 50, and registers them with the
     * controller. While a bar is visible, every change applies the effect again synchronously; the
     * analytics event is sent only for changes made outside initialization.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean isVisible, boolean isInitializing) {
                if (isVisible) {
                    applyLiveEffect();
                    if (!isInitializing) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean isVisible, boolean isInitializing) {
                if (isVisible) {
                    applyLiveEffect();
                    if (!isInitializing) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);

        skuController.setSeekBarUnits(colorSeekBar, shineSeekBar);
    }

    private void setSeekBarVisibility(int visibility) {
        if (colorSeekBar == null || shineSeekBar == null) {
            return;
        }
        colorSeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    @Override
    SkuUnit2.Builder buildSkuController() {
        // Limits the SKU controller to hair dye and installs a SKU set selection for hair dye as
        // its item action.
        return super.buildSkuController().setSupportedMode(SupportedMode.HAIR_DYE).setItemAction(createSkuSelection());
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSelection createSkuSelection() {
        return new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE).build();
    }

    /**
     * Waits for the selection to load, then reads the controller's SKU entries. It stops quietly
     * if the list is empty or the first entry's set has no variants. Otherwise it shows the tab
     * strip and builds the multi-color grid on the main thread, then loads that set's variants.
     * Only the first SKU entry is used.
     */
    private io.reactivex.Completable loadSkuSet(final SkuSelection sku) {
        return sku.getLoadCompletable()
                .andThen(io.reactivex.Single.fromCallable(this::loadSkus))
                .filter(skus -> hasVariants(sku, skus))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onSkusLoaded)
                .flatMapCompletable(index -> loadVariantsSource(sku, index));
    }

    private List<SkuEntry> loadSkus() throws Exception {
        return skuController.getSkuEntries();
    }

    private static boolean hasVariants(SkuSelection sku, List<SkuEntry> skus) throws Exception {
        // False when the entry list is empty or the first entry's guid yields no variants; the
        // filter in loadSkuSet then ends the chain as empty.
        return !CollectionUtils.isEmpty(skus) &&
                !CollectionUtils.isEmpty(sku.getVariantsBySkuSetId(skus.get(0).getSkuGuid()));
    }

    private String onSkusLoaded(List<SkuEntry> skus) throws Exception {
        // Runs on the main thread because it changes views; the first entry's guid is returned as
        // the set id for loadVariants.
        categoryTabs.setSelectedTabVisibility(View.VISIBLE);
        initMultiColorGrid();
        return skus.get(0).getSkuGuid();
    }

    private CompletableSource loadVariantsSource(final SkuSelection sku, final String index) throws Exception {
        return loadVariants(sku, index);
    }

    /**
     * Looks up the variants for the set id, fills the multi-color adapter through prepareItems on
     * the io scheduler, then prepares the selected tab. defer makes sure the selected tab is read
     * only after the adapter has been filled.
     */
    private io.reactivex.Completable loadVariants(SkuSelection sku, String index) {
        return io.reactivex.Single
                .fromCallable(() -> findVariants(sku, index))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(this::updateVariants)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer(this::loadSelectedVariant));
    }

    private static List findVariants(SkuSelection sku, String xrefId) throws Exception {
        return sku.getVariantsBySkuSetId(xrefId);
    }

    private CompletableSource updateVariants(List variants) throws Exception {
        return multiColorAdapter.prepareItems(variants);
    }

    private CompletableSource loadSelectedVariant() throws Exception {
        return skuController.getSkuSetUnit().getSelectedTab().prepare();
    }

    private void initMultiColorGrid() {
        // The adapter uses one layout for the None cell and another for color cells; clicks go to
        // selectMultiColor.
        multiColorGridView = (RecyclerView) findChildView(R.id.multiColorGridView);
        multiColorAdapter = new HairDyeSkuSetAdapter(
                getActivity(),
                new HairDyeSkuSetAdapter.ViewHolderFactory.PlainViewHolderFactory(R.layout.item_color_hairdye_sku_set_none_live_y4b),
                new HairDyeSkuSetAdapter.ViewHolderFactory.DrawableViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_live_y4b));
        multiColorGridView.setAdapter(multiColorAdapter);
        setupMultiColorClickListener();
    }

    private void setupMultiColorClickListener() {
        multiColorAdapter.setOnItemTriggerListener(this::onMultiColorClick);
    }

    private boolean onMultiColorClick(final RecyclerAdapter.TriggerEvent e) {
        selectMultiColor(e.getPosition());
        return true;
    }

    private void selectVariant(SkuSelection.SkuVariant variant) {
        // EMPTY, or a variant whose category has no SKU metadata, clears the item action.
        // Otherwise the first metadata entry becomes the controller's SKU, the variant becomes the
        // selected tab, and its first pattern's guid, or an empty id, is set as the pattern.
        if (variant == SkuSelection.SkuVariant.EMPTY) {
            skuController.resetItemAction();
        } else {
            List<SkuMetadata> skus = skuController.getItemAction().getMetadataBySkuSetId(variant.getSkuSet().getCategory());
            if (CollectionUtils.isEmpty(skus)) {
                skuController.resetItemAction();
            } else {
                final SkuMetadata skuMetadata = skus.get(0);
                skuController.setSku(skuMetadata);
                skuController.getSkuSetUnit().setSelectedTab(new SkuSetUnit.Tab(variant, null));
                String psid = variant.getFirstPattern() == null ? "" : variant.getFirstPattern().getPatternGuid();
                skuController.getItemAction().setPattern(new SkuUnit2.Pattern2(SkuSelection.metadataOf(variant), psid, getBeautyMode()));
            }
        }
    }

    protected void updateProductInfo(SkuSelection sku) {
        // A new info unit is created only when none exists or the SKU selection has changed; in
        // both cases the unit is then shown.
        if (productItemInfoUnit == null || productItemInfoUnit.isDifferentSource(sku)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(
                    getActivity(),
                    getBeautyMode(),
                    getView(),
                    sku,
                    false);
        }
        productItemInfoUnit.show();
    }

    protected void showProductInfo() {
        if (productItemInfoUnit != null) {
            productItemInfoUnit.show();
        }
    }

    protected void hideProductInfo() {
        if (productItemInfoUnit != null) {
            productItemInfoUnit.hide();
        }
    }

    private void initCategoryTabs() {
        // The flipper shows the child at the clicked tab's position. The single-color tab hides
        // product info and shows the bottom bar, and the two-color tab does the reverse. The tab
        // strip starts hidden with single color selected, and onSkusLoaded reveals it only when
        // variants exist.
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        categoryTabs = new ColorTabs(getView()) {
            @Override
            void onSingleColorTabClick(View v, int position, boolean isNew) {
                categoryFlipper.setDisplayedChild(position);
                hideProductInfo();
                setBottomBarVisible(true);
            }

            @Override
            void onTwoColorsTabClick(View v, int position, boolean isNew) {
                categoryFlipper.setDisplayedChild(position);
                showProductInfo();
                setBottomBarVisible(false);
            }
        };
        categoryTabs.bindTabClicks();
        categoryTabs.setSelectedTabVisibility(View.GONE);
        categoryTabs.selectTab(categoryTabs.singleColorTab);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        // This panel uses no pattern adapter, pattern index or menu recycler, so the base panel
        // gets null from these overrides.
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {}

    @Override
    protected RecyclerView getMenuRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean isBrandHidden() {
        return true;
    }

    /**
     * Holds two fixed tabs, single color and two colors. Their selection callbacks forward the
     * view, position and isNew flag to the abstract click hooks. setSelectedTabVisibility toggles
     * the view with id selectedTab.
     */
    private abstract static class ColorTabs extends FeatureTabUnit {
        private final View selectedTabView;
        private final SingleColorTab singleColorTab;
        private final TwoColorTab twoColorTab;
        private final List<Tab> tabs;

        ColorTabs(final View parent) {
            super(parent);
            selectedTabView = parent.findViewById(R.id.selectedTab);
            singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(View v, int position, boolean isNew) {
                    ColorTabs.this.onSingleColorTabClick(v, position, isNew);
                }
            };
            twoColorTab = new TwoColorTab() {
                @Override
                public void onTabSelected(View v, int position, boolean isNew) {
                    ColorTabs.this.onTwoColorsTabClick(v, position, isNew);
                }
            };
            tabs = Arrays.asList(singleColorTab, twoColorTab);
        }

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

        final void setSelectedTabVisibility(int visibility) {
            selectedTabView.setVisibility(visibility);
        }

        abstract void onSingleColorTabClick(View v, int position, boolean isNew);

        abstract void onTwoColorsTabClick(View v, int position, boolean isNew);

        /**
         * Each tab is bound to its own view id and takes its label from a string resource.
         */
        private abstract static class SingleColorTab extends Tab {

            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Override
            protected String getFeatureName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private abstract static class TwoColorTab extends Tab {

            TwoColorTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String getFeatureName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }

    }
}
