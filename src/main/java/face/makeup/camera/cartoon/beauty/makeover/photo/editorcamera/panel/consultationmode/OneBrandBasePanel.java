/*
 * Shared base for the one-brand live-camera makeup panels. It inflates the panel layout and builds
 * a SkuUnit2 controller. When the launching intent carries a SKU for this panel's beauty mode, it
 * stores that SKU, its palettes, SKU set and deep-link mark in the shared spec before the
 * controller picks an item. init runs once the activity is created and again on refreshPanel; its
 * load pipeline shows the product info, then applies the SKU once through the subclass's
 * setSkuApplied. Subclasses supply the adapters and the effect step (hideCloseButton);
 * runFilterTask runs that step off the main thread, and a main-thread callback then zooms the
 * preview and reports the tryout.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FileDownloadCallback;
import com.pf.common.guava.FutureHelper;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CLFlurryAgentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraEventListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import io.reactivex.Single;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class OneBrandBasePanel extends LiveBaseFragment
        implements SkuUnit2.OnColorIndexListener {

    /**
     * Built anew by loadSkuFromIntent on each init; applySkuIfReady, getMainMenuIndex and
     * onSkuItemSelected read it, so they assume init has run.
     */
    protected SkuUnit2 skuController;
    /** The camera's effect controller, taken from the camera when the activity is created. */
    protected com.pf.makeupcam.camera.CameraFlags cameraCtrl;
    /**
     * Set when this panel consumed the intent's SKU and never reset here, so an init run again
     * through refreshPanel sees true.
     */
    private boolean deepLinkHandled;
    private RecyclerView mainMenuRecycler;

    /**
     * Set in onCreateView; findChildView and findMainMenuRecycler read through it, so they work
     * only after the view is created.
     */
    protected View rootView;

    /**
     * Edit data for this panel's mode; createTryoutEvent reads it to fill the tryout event.
     */
    abstract DataEditCenter.ColorSlotBase getEditCenter();

    @Override
    public String getLogTag() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the panel-mode listener act on every resume; for the blush panel this sends a
        // feature-room page view.
        getSkuPanelMode().onRetry();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Null when no camera is attached.
        cameraCtrl = camera == null ? null : camera.getCamera();
        super.onActivityCreated(savedInstanceState);
        // init reads the activity's intent and the inflated views, so it runs only once the
        // activity exists.
        init();
    }

    @Override
    public View getPanelView() {
        return findChildView(R.id.container_for_transition);
    }

    private void init() {
        // Both steps look up views through rootView, which onCreateView has set.
        setupMenuButtons();
        findMainMenuRecycler();

        // deepLinkHandled is read here, before loadSkuFromIntent below may set it. On a first
        // init, only skin-toner mode selects the tab through this flag; after refreshPanel, a deep
        // link consumed earlier also counts.
        boolean shouldSelectTab = getBeautyMode() == BeautyMode.SKIN_TONER && ConsultationModeUnit.isSkinTonerMode()
                || deepLinkHandled;
        // Shows a busy session during the load; doFinally closes it whether the load succeeds,
        // fails or is disposed.
        final BusySession busySession = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).createSession(0L, 0);
        addDisposable(loadSkuFromIntent()
                .flatMap(this::wrapBoolean)
                .doFinally(busySession::close)
                .subscribe(loaded -> {
                            // Example: a skin-toner panel in skin-toner mode calls
                            // applySkuIfReady(true); every other case goes through
                            // onDeepLinkLoaded.
                            if (shouldSelectTab) {
                                applySkuIfReady(true);
                            } else {
                                onDeepLinkLoaded(loaded);
                            }
                        },
                        OneBrandBasePanel::logInitError));
    }

    /**
     * Load errors end here, so nothing is applied, though the busy session still closes.
     */
    private static void logInitError(Throwable e) throws Exception {
        Log.e("OneBrandBasePanel", "initValue()", e);
    }

    /**
     * Passes the deep-link flag rather than the loaded value, so outside skin-toner mode the tab
     * is selected only when this panel consumed the intent.
     */
    private void onDeepLinkLoaded(Boolean loaded) throws Exception {
        applySkuIfReady(deepLinkHandled);
    }

    /**
     * Overridable step between the load and the apply; the base passes the loaded flag through
     * unchanged.
     */
    protected Single<Boolean> wrapBoolean(boolean bool) {
        return Single.just(bool);
    }

    /**
     * Applies at most once per controller: markApplied makes isApplied true, so later calls do
     * nothing. With no SKU loaded it does nothing at all.
     */
    protected void applySkuIfReady(boolean shouldSelect4Tab) {
        if (skuController.hasSku()) {
            if (!skuController.isApplied()) {
                skuController.markApplied();
                setSkuApplied(shouldSelect4Tab);
            }
        }
    }

    protected abstract void setSkuApplied(boolean shouldSelect4Tab);

    /**
     * Hides the brand view when the subclass asks. In accessibility mode it also swaps the pattern
     * button image and the menu background; views missing from the layout are skipped.
     */
    protected void setupMenuButtons() {
        if (isBrandHidden()) {
            setChildrenVisibility(View.GONE, R.id.live_brand);
        }

        if (ConsultationModeUnit.isAccessibilityMode()) {
            final View showPatternButton = findChildView(R.id.liveCamShowPatternButton);
            if (showPatternButton instanceof ImageView) {
                ((ImageView)showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }
            final View mainMenu = findChildView(R.id.live_makeup_main_menu);
            if (mainMenu != null) {
                mainMenu.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    protected abstract boolean isBrandHidden();

    @Override
    protected String getDeepLinkType2() {
        // Eye-lash panels take the deep-link type from their item subtype, so they must override
        // getItemSubType, which returns null here.
        return getBeautyMode() == BeautyMode.EYE_LASHES ? getItemSubType().getDeepLinkType() : getBeautyMode().getDeepLinkType();
    }

    /**
     * Updates the camera preview for the current SKU state.
     * @param isSkuApplied true when a SKU has been applied; false otherwise.
     */
    protected void updateFilterState(boolean isSkuApplied) {
        // With no zoom SKU types configured, the preview is left untouched.
        if (CollectionUtils.isEmpty(ConsultationModeUnit.getInstance().getZoomSkuTypes())) {
            return;
        }

        // Zooms only when a SKU is applied and this panel's deep-link type is a zoom type; the
        // last argument tells the camera whether the panel is on screen.
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).setZoom(isSkuApplied && ConsultationModeUnit.isZoomSkuType(getDeepLinkType2()),
                    getPreviewOffset(), getPanelView() != null && getPanelView().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Subclasses return a non-zero value to shift the zoomed preview.
     */
    protected float getPreviewOffset() {
        return 0f;
    }

    /**
     * Null means no subtype, and buildSkuController then sets none.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    /**
     * Clears the mode in the shared spec before reapplying, so applyEffectAsync applies the reset
     * state. It then clears the product info, palette and pattern, tells the camera, and zooms out
     * through updateFilterState(false).
     */
    protected void resetSkuPanel() {
        resetBeautyMode();
        applyEffectAsync();
        productInfoUnit.hideItemInfo();
        skuController.setPalette(SkuUnit2.Palette.NONE);
        skuController.setPattern(SkuUnit2.Pattern2.NONE);
        skuController.refreshSelection();

        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).onReset();
        }

        updateFilterState(false);
    }

    final ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectAsync() {
        // The selection is cleared first, and that cleared guid is what gets applied.
        buttonController.setSelectedGuid("");

        return CameraBasePanel.applyEffect(camera, getBeautyMode(), buttonController.getSelectedGuid());
    }

    void applySkuMetadata(SkuMetadata metadata) {
        skuController.setSku(metadata);
    }

    /**
     * A series change shows the new product info and calls setSkuApplied directly, without the
     * once-only check in applySkuIfReady.
     */
    SkuUnit2.Builder buildSkuController() {
        final SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 unit, SkuMetadata metadata, boolean shouldRetakePhoto) {
                        onSkuItemSelected(unit.getPalette());
                        setSkuApplied(true);
                    }
                })
                .applyDefaults();

        if (getItemSubType() != null) {
            // Face contour also needs the highlight subtype, so both are set.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setSubTypes(getItemSubType());
            }
        }

        if (isInWhiteList2()) {
            builder.enableWhiteList();
        }

        return builder;
    }

    private Single<Boolean> loadSkuFromIntent() {
        // Must come first: later steps and the pickItem call below use this controller.
        skuController = buildSkuController().build();

        final Bundle extras = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        final BeautyMode beautyMode = extras != null ? BeautyMode.valueOfDeepLinkType(extras.getString("SkuType")) : BeautyMode.UNDEFINED;
        // The deep link is taken only when it names this panel's mode and no SKU is stored for
        // that mode yet, so it fills an empty slot and never replaces an earlier pick.
        if (extras != null && beautyMode == getBeautyMode() && DataEditCenterProvider.getSkuMetadata(getBeautyMode()) == null) {
            deepLinkHandled = true;
            final String type = extras.getString("SkuType", "");
            final String skuGuid = extras.getString("SkuGuid", "");
            final String itemGuid = extras.getString("SkuItemGuid", "");
            final String subItemGuid = extras.getString("SkuSubitemGuid", "");
            // Palette ids come from the template for the type, item and subitem; empty ids are not
            // stored below.
            final String templateFirstPaletteId = SkuTemplateUtils.getFirstPaletteId(type, itemGuid, subItemGuid);
            final String templateSecondPaletteId = SkuTemplateUtils.getSecondPaletteId(type, itemGuid, subItemGuid);

            DataEditCenterProvider.setSkuMetadata(beautyMode, SkuManager3.getInstance().getSku(skuGuid, SkuUnit2.isWhiteListed(skuGuid)));

            final List<String> skuSetGuids = extras.getStringArrayList("SkuSetGuids");
            final String focusSkuSetGuid = extras.getString("focusSkuSetGuid", "");

            if (!TextUtils.isEmpty(templateFirstPaletteId)) {
                MakeupSpecManager.getInstance().setFirstPaletteId(beautyMode, templateFirstPaletteId);
            }

            if (!TextUtils.isEmpty(templateSecondPaletteId)) {
                MakeupSpecManager.getInstance().setSecondPaletteId(beautyMode, templateSecondPaletteId);
            }

            // An explicit focus set wins; otherwise the first listed set is used. Example: focus
            // empty and sets [A, B] gives A.
            if (!TextUtils.isEmpty(focusSkuSetGuid)) {
                MakeupSpecManager.getInstance().setSkuSetGuid(beautyMode, focusSkuSetGuid);
            } else if (!CollectionUtils.isEmpty(skuSetGuids)) {
                MakeupSpecManager.getInstance().setSkuSetGuid(beautyMode, skuSetGuids.get(0));
            }

            // True when any of the item, subitem, palette or focus ids is non-empty, or the set
            // list has entries. Only then is the mode marked as coming from a deep link.
            final boolean hasItemGuid = !(TextUtils.isEmpty(itemGuid) && TextUtils.isEmpty(subItemGuid)
                    && TextUtils.isEmpty(templateFirstPaletteId) && TextUtils.isEmpty(templateSecondPaletteId)
                    && TextUtils.isEmpty(focusSkuSetGuid)) || !CollectionUtils.isEmpty(skuSetGuids);

            if (hasItemGuid) {
                MakeupSpecManager.getInstance().markFromDeepLink(beautyMode);
            }
        }

        // The back button closes the SKU list; this assumes the layout contains that button.
        findChildView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skuController.hideSkuList();
            }
        });
        // The controller picks from the current live spec, which now includes any deep-link
        // palettes and set; on success the product info is shown.
        return skuController.pickItem(MakeupSetting.fromLive(MakeupSpecManager.getInstance(), getBeautyMode(), getItemSubType()))
            .doOnSuccess(this::onSkuLoaded);
    }

    private void onSkuLoaded(Boolean skuLoaded) throws Exception {
        final SkuUnit2.Palette palette = skuController.getPalette();
        onSkuItemSelected(palette);
    }

    private void findMainMenuRecycler() {
        mainMenuRecycler = (RecyclerView) rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (!canFling()) {
            return;
        }

        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        final OneBrandPatternAdapter patternAdapter = getPatternAdapter();
        // Nothing to cycle with no adapter or fewer than two patterns, or while live makeup is
        // busy.
        final boolean singleItem = patternAdapter == null || patternAdapter.getItemCount() <= 1;
        if (singleItem || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // The hint shows the new position counted from 1, so index 2 is shown as 3.
        final int current = computeNextPatternIndex(direction, patternAdapter.getItemCount(), Collections.singleton(patternAdapter.getSelectedPosition()));

        setPatternIndex(current);
        final String hint = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), current + 1);
        camera.showHint(hint);
    }

    /**
     * Picks the pattern next to the current selection in the fling direction, wrapping around at both ends.
     */
    public static int computeNextPatternIndex(FlingGestureListener.Direction direction, int itemCount, Collection<Integer> selectedIndices) {
        // selectedIndices must hold at least one value, since Collections.max and Collections.min
        // throw on an empty collection.
        final int maxSelection = Collections.max(selectedIndices);
        final int lastIndex = itemCount - 1;
        // When the selection spans at most two adjacent indices and the fling is not LEFT, it
        // starts from the lowest index; otherwise from the highest. Example: {3, 4} with RIGHT
        // starts from 3.
        final int current = maxSelection - Collections.min(selectedIndices) <= 1 && direction != FlingGestureListener.Direction.LEFT
                ? Collections.min(selectedIndices) : maxSelection;
        // LEFT steps forward and RIGHT steps back. With 5 items: LEFT from 4 gives 5, which wraps
        // to 0; RIGHT from 0 gives -1, which wraps to 4; LEFT from 2 gives 3.
        final int next = current + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        final int p = next < 0 ? lastIndex : next;
        return p >= itemCount ? 0 : p;
    }

    protected boolean canFling() {
        return true;
    }

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    @Override
    public void refreshPanel() {
        init();
    }

    /**
     * Shows the SKU name and the palette's item name, or an empty item name when the palette has
     * no item; the controller must already hold a SKU.
     */
    protected void onSkuItemSelected(SkuUnit2.Palette palette) {
        productInfoUnit.setInfo(skuController.getSku().getName(), palette.getItem() != null ? palette.getItem().getName() : "");
        productInfoUnit.showItemInfo();
    }

    public void onMenuVisibilityChange(SkuUnit2 unit, int visibility) {
        // While the SKU list is visible, the menu goes INVISIBLE so it keeps its layout space, and
        // the camera bottom bar is hidden; both return when the list closes.
        findChildView(R.id.liveCamMenuContainer).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        setBottomBarVisible(visibility != View.VISIBLE);
    }

    /** Shows or hides the camera's bottom bar (R.id.cameraBottomBarContainer) under the panel. */
    protected void setBottomBarVisible(boolean visible) {
        final Activity activity = getActivity();
        final View bottomBar = activity != null ? activity.findViewById(R.id.cameraBottomBarContainer) : null;
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs both lists with the controller: the primary list to the palette's position and the
     * pattern list to the pattern's. An index of -1 clears that list's selection, and each list is
     * scrolled to its index.
     */
    protected final void updateMenuSelection() {
        final ColorItemAdapter primaryController = getPrimaryController();

        if (primaryController == null) {
            return;
        }

        final int mainMenuIndex = getMainMenuIndex();

        if (mainMenuIndex > -1) {
            primaryController.selectPosition(mainMenuIndex);
        } else {
            primaryController.clearSelection();
        }

        RecyclerViewUtils.scrollToItem(getMainMenuRecycler(), mainMenuIndex);

        final OneBrandPatternAdapter patternAdapter = getPatternAdapter();

        if (patternAdapter == null) {
            return;
        }

        final int patternIndex = getPatternIndex();

        if (patternIndex > -1) {
            patternAdapter.selectPosition(patternIndex);
        } else {
            patternAdapter.clearSelection();
        }

        RecyclerViewUtils.scrollToItem(getMenuRecycler(), patternIndex);
    }

    protected RecyclerView getMainMenuRecycler() {
        return mainMenuRecycler;
    }

    protected abstract RecyclerView getMenuRecycler();

    /**
     * Returns -1 without a primary adapter; otherwise the adapter's position for the controller's
     * current palette.
     */
    protected int getMainMenuIndex() {
        final ColorItemAdapter primaryController = getPrimaryController();

        if (primaryController == null) {
            return -1;
        }

        final SkuUnit2.Palette p = skuController.getPalette();
        return primaryController.positionOf(p);
    }

    protected int getPatternIndex() {
        final OneBrandPatternAdapter patternAdapter = getPatternAdapter();

        // Returns no pattern index while the primary list has no selection, so updateMenuSelection
        // clears the pattern list along with it.
        if (patternAdapter == null || getPrimaryController().getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            return -1;
        }

        return patternAdapter.getPosition(skuController.getPattern());
    }

    protected abstract void setPatternIndex(int index);

    protected abstract void setMenuIndex(int index);

    /** Selects the palette at the index of the primary list; the panels name this step setMenuIndex. */
    protected void selectPalette(int index) {
        setMenuIndex(index);
    }

    /**
     * Remembers the palette picked in the panel as the mode's palette, so a later effect apply
     * for this mode uses it.
     */
    protected void onPaletteChanged(String paletteId) {
        MakeupSpecManager.getInstance().setFirstPaletteId(getBeautyMode(), paletteId);
    }

    public boolean isOneBrandPanel() {
        return true;
    }

    protected abstract ColorItemAdapter<?, ?> getPrimaryController();

    protected abstract ColorItemAdapter<?, ?> getSecondaryController();

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected boolean hasValidSelection() {
        // False when there is no primary adapter or its selected position is not selectable.
        return getPrimaryController() != null
                && getPrimaryController().isSelectable(getPrimaryController().getSelectedPosition());
    }

    /**
     * The effect step runs off the calling thread; the callback runs on the main thread, since it
     * touches the panel and the camera.
     */
    protected final void runFilterTask() {
        FutureHelper.addCallback(createFilterFuture(), applyFilterCallback, CallingThread.MAIN);
    }

    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        final ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return hideCloseButton();
            }
        });

        // AsyncTask.execute hands the task to the shared serial executor, so effect jobs run one
        // after another in the order submitted.
        AsyncTask.execute(task);
        return task;
    }

    /**
     * When the mode's effect is enabled, it zooms the preview and fires onPanelOpen, which in
     * TryoutListener sends the tryout event. Otherwise it logs and zooms out. The returned filter
     * itself is not read.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new FileDownloadCallback<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter filter) {
            if (MakeupSpecManager.getInstance().isEffectEnabled(getBeautyMode())) {
                updateFilterState(true);
                getSkuPanelMode().onPanelOpen();
            } else {
                Log.d("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updateFilterState(false);
            }
        }
    };

    protected abstract CLMakeupLiveFilter hideCloseButton();

    /**
     * Ids with no view in the layout are skipped.
     */
    public final void setChildrenVisibility(int visibility, int... childViewIds) {
        for (int childViewId : childViewIds) {
            View view = findChildView(childViewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public final <V extends View> V findChildView(int id) {
        // The generic return lets callers assign to any view type without a cast; a mismatched
        // type fails at the caller's assignment.
        return rootView.findViewById(id);
    }

    final void resetBeautyMode() {
        MakeupSpecManager.getInstance().reset(getBeautyMode());
    }

    private void sendTryoutEvent() {
        // Builds and sends the event on the analytics scheduler, off the caller's thread, and
        // drops the result.
        Single.fromCallable(this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxHelper.emptyObserver());
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        final YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        // Fills the event from this mode's edit data before sending it.
        YMKTryoutEvent.applyFeature(getBeautyMode().getEventFeature(), getEditCenter(), event);
        event.prepare().send();
        return event;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    @Override
    public void onColorIndexChanged(SkuUnit2 sender, int newIndex) {
        setPanelIndex(newIndex);
    }

    @Override
    public void show() {
        final View panel = getPanelView();
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isShowing() {
        // Needs the fragment attached and not hidden, and the panel view present and shown
        // together with its ancestors.
        return isAdded() && !isHidden() && getPanelView() != null && getPanelView().isShown();
    }

    /**
     * onPanelOpen sends the tryout event and then calls onTryout; subclasses extend this listener
     * for their panel mode.
     */
    public class TryoutListener extends SkuPanel.SkuEventLogger {
        @Override
        public void onPanelOpen() {
            sendTryoutEvent();
            onTryout();
        }

        public void sendTryoutEvent() {
            OneBrandBasePanel.this.sendTryoutEvent();
        }
    }

    /**
     * Only sets the accessibility traversal order (top bar, preview text, watermark, then the SKU
     * series grid) and leaves visibility unchanged; it does nothing when the guard rejects the
     * activity.
     */
    public static void hideTopBarOverlays(Activity activity) {
        if (ActivityGuard.of(activity).pass()) {
            final View topBar = activity.findViewById(R.id.cameraTopBarContainer);
            final View watermark = activity.findViewById(R.id.brand_watermark_container);
            final View pattern = activity.findViewById(R.id.consultation_mode_preview_text);

            AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(pattern, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(watermark, R.id.skuSeriesGridView);
        }
    }

    /**
     * Extends the same traversal chain: top bar, preview text, watermark, product info; main menu,
     * category bar, media buttons, camera modes.
     */
    public static void hideAllOverlays(Activity activity) {
        if (ActivityGuard.of(activity).pass()) {
            final View topBar = activity.findViewById(R.id.cameraTopBarContainer);
            final View watermark = activity.findViewById(R.id.brand_watermark_container);
            final View pattern = activity.findViewById(R.id.consultation_mode_preview_text);
            final View panel = activity.findViewById(R.id.live_makeup_main_menu);
            final View cat = activity.findViewById(R.id.liveCameraCategoryContainer);
            final View mediaButton = activity.findViewById(R.id.cameraMediaButtonContainer);

            AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(pattern, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(watermark, R.id.product_item_info);
            AccessibilityUtils.setTraversalBefore(panel, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(cat, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(mediaButton, R.id.cameraModeContainer);
        }
    }
}
