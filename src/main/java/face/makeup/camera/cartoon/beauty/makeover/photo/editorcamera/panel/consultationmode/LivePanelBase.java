/*
 * Base for live-camera multi-brand panels. It inflates the shared layout and, once the activity
 * exists, lays out the views and runs setupPanel. setupPanel builds the SkuUnit2, first copying
 * any matching deep-link SKU from the intent extras into DataEditCenterProvider and
 * MakeupSpecManager, and picks an item while a busy session is open. Effects are applied by
 * runFilterTask, which runs createLiveFilter on AsyncTask's executor and posts the result to
 * filterCallback on the main thread, where camera zoom is set and the tryout event sent. onResume
 * and onPause drive the SKU event listener, and many hooks are chains of overridable names whose
 * last default returns null or does nothing.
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
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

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

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class LivePanelBase extends BaseMultiBrandPanel implements ConsultationCameraPanel {

    /**
     * Null until initSkuUnit runs inside setupPanel; resetPanel, refreshIfNeeded and
     * SkuEventHandler.onPanelClose dereference it, so they need setupPanel to have run.
     */
    protected SkuUnit2 skuUnit;
    protected View rootView;
    private RecyclerView mainMenuRecycler;
    /**
     * Runs on the main thread through runFilterTask. onSuccess ignores the filter itself and
     * checks only whether MakeupSpecManager enables this panel's mode: if it does, zoom is allowed
     * and the listener's onPanelOpen sends the tryout; if not, the mode is logged as disabled and
     * zoom is turned off.
     */
    private final FutureCallback<CLMakeupLiveFilter> filterCallback = new FileDownloadCallback<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter filter) {
            if (MakeupSpecManager.getInstance().isEnabled(getBeautyMode())) {
                updateCameraState(true);
                getSkuPanelMode().onPanelOpen();
            } else {
                Log.d("MultiBrandBasePanel", "applyFutureCallback",
                        new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updateCameraState(false);
            }
        }
    };

    @Override
    public String getLogTag() {
        return null;
    }

    protected RecyclerView getMainMenuRecycler() {
        return mainMenuRecycler;
    }

    /** Looks up the main-menu recycler in the panel's layout. */
    protected RecyclerView findMainRecycler() {
        return findChildView(R.id.livePanelMainMenuRecyclerView);
    }

    /** True once the SKU unit is built and holds a SKU. */
    protected boolean isReady() {
        return skuUnit != null && skuUnit.hasSku();
    }

    public boolean isMultiBrandPanel() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. findChildView, bindMainMenuRecycler and
        // getPanelView read rootView, so they depend on this having run first.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are laid out before setupPanel so that header setup and the SKU unit find them in
        // place.
        layoutViews(getActivity());
        setupPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getSkuPanelMode resolves to getSkuEventListener, so a subclass that overrides that
        // listener also decides what resume and pause do.
        getSkuPanelMode().onRetry();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSkuPanelMode().onPanelClose();
    }

    @Override
    public View getPanelView() {
        final View modeMenu = findChildView(R.id.skuVendorMenu);
        // The whole root counts as the panel view while the vendor menu is shown; otherwise only
        // the transition container does, which is null if the layout lacks it.
        return modeMenu != null && modeMenu.isShown() ? rootView : findChildView(R.id.container_for_transition);
    }

    protected void setupPanel() {
        // Order matters: subclass setup and headers come first, the main-menu recycler is bound
        // before the SKU unit loads, and the busy session stays open until the load ends.
        onPanelCreated();
        setupHeaderViews();
        bindMainMenuRecycler();

        final BusySession busySession = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).createSession(0L, 0);

        // doFinally closes the busy session on both success and error. Success reaches
        // onCloseEvent and errors are only logged. reloadPanel repeats all of this, building a new
        // SKU unit.
        addDisposable(initSkuUnit()
                .doFinally(busySession::close)
                .subscribe(this::onCloseEvent, LivePanelBase::logError));
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e("MultiBrandBasePanel", "initValue()", throwable);
    }

    private void onCloseEvent(Boolean t) throws Exception {
        refreshIfNeeded();
    }

    private void refreshIfNeeded() {
        // Built-in SKU units skip refreshPanel after loading.
        if (skuUnit.isBuiltin()) {
            return;
        }
        refreshPanel();
    }

    protected void refreshPanel() {
    }

    /** Called when the panel's views are laid out, before the SKU unit starts loading. */
    protected void onPanelCreated() {
    }

    public void layoutViews(Activity activity) {
        // The default only logs; subclasses override it to set the accessibility reading order,
        // which resetPanel also reapplies.
        Log.e("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }

    protected void setupHeaderViews() {
        // When isBrandVisible is false the brand view is hidden. The instanceof and null checks
        // skip views the layout lacks.
        if (!isBrandVisible()) {
            setChildrenVisibility(View.GONE, R.id.live_brand);
        }

        if (ConsultationModeUnit.isAccessibilityMode()) {
            // Replace Show Pattern button icon, and change live mode menu panel background color
            View menuBtn = findChildView(R.id.liveCamShowPatternButton);
            if (menuBtn instanceof ImageView) {
                ((ImageView) menuBtn).setImageResource(R.drawable.btn_show_pattern);
            }

            View mainMenuContainer = findChildView(R.id.live_makeup_main_menu);
            if (mainMenuContainer != null) {
                mainMenuContainer.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLinkType2() {
        // For EYE_LASHES the deep-link type comes from the item subtype, so such a panel must
        // return a non-null getItemSubType.
        return getBeautyMode() == BeautyMode.EYE_LASHES ? getItemSubType().getDeepLinkType() : getBeautyMode().getDeepLinkType();
    }

    protected void updateCameraState(final boolean enable) {
        // Acts only when consultation mode has brands and the camera is a CameraEventListener.
        // Zoom is requested only if enable is true and the deep-link type supports zoom; the last
        // argument reports whether the panel view is visible.
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getInstance().getBrands()) && camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).setZoom(
                    enable && ConsultationModeUnit.isZoomSupported(getDeepLinkType2()),
                    getPreviewOffset(),
                    getPanelView() != null && getPanelView().getVisibility() == View.VISIBLE);
        }
    }

    protected void resetPanel() {
        // Order: reset the mode in MakeupSpecManager, reapply the effect with the cleared
        // selection, set palette and pattern to NONE, hide the product info, tell the camera to
        // reset, switch zoom off, then redo the view layout.
        unloadMakeupSpec();
        applyCurrentEffect();
        skuUnit.setPalette(SkuUnit2.Palette.NONE);
        skuUnit.setPattern(SkuUnit2.Pattern2.NONE);
        productInfoUnit.hideItemInfo();
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).onReset();
        }
        updateCameraState(false);
        layoutViews(getActivity());
    }

    final ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect() {
        // The button controller's selection is cleared first, so the effect is applied with that
        // cleared GUID.
        buttonController.setSelectedGuid("");
        return CameraBasePanel.applyEffect(camera, this.getBeautyMode(), buttonController.getSelectedGuid());
    }

    SkuUnit2.Builder createSkuUnitBuilder() {
        // A series change shows the new palette's product info and then refreshes the panel.
        SkuUnit2.Builder builder = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 unit, SkuMetadata curt, boolean fromVendorMenu) {
                        applyPaletteSelection(unit.getPalette());
                        refreshPanel();
                    }
                });
        // No subtypes are set when getItemSubType is null. FACE_CONTOUR panels also include
        // HIGHLIGHT_CONTOUR.
        if (getItemSubType() != null) {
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

    private io.reactivex.Single<Boolean> initSkuUnit() {
        skuUnit = createSkuUnitBuilder().build();
        Bundle bundle = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        // The deep link is used only when its "SkuType" maps to this panel's mode and no SKU
        // metadata is stored yet for that mode, so an existing selection is not overwritten.
        final BeautyMode beautyMode = bundle != null ? BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType")) : BeautyMode.UNDEFINED;
        if (bundle != null && beautyMode == getBeautyMode() && DataEditCenterProvider.getSkuMetadata(getBeautyMode()) == null) {
            String skuSubFeature = bundle.getString("SkuType", "");
            String skuGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubitemGuid = bundle.getString("SkuSubitemGuid", "");
            // For example, extras carrying SkuGuid and SkuItemGuid set the SKU metadata, store
            // whichever makeup GUIDs SkuTemplateUtils derives, and mark the mode changed because
            // an item GUID is present. If all four GUID values are empty, the metadata is still
            // set but the mode is not marked changed.
            String makeupGuid = SkuTemplateUtils.getMakeupGuid(skuSubFeature, skuItemGuid, skuSubitemGuid);
            String makeupItemGuid = SkuTemplateUtils.getMakeupItemGuid(skuSubFeature, skuItemGuid, skuSubitemGuid);
            DataEditCenterProvider.setSkuMetadata(beautyMode, SkuManager3.getInstance().getSku(skuGuid, SkuUnit2.isWhiteListed(skuGuid)));
            if (!TextUtils.isEmpty(makeupGuid)) {
                MakeupSpecManager.getInstance().setMakeupGuid(beautyMode, makeupGuid);
            }
            if (!TextUtils.isEmpty(makeupItemGuid)) {
                MakeupSpecManager.getInstance().setMakeupItemGuid(beautyMode, makeupItemGuid);
            }
            if (!TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(skuSubitemGuid) || !TextUtils.isEmpty(makeupGuid) || !TextUtils.isEmpty(makeupItemGuid)) {
                MakeupSpecManager.getInstance().markChanged(beautyMode);
            }
        }

        View singleBrandBackBtn = findChildView(R.id.onebrand_back_button);
        // findChildView must find this button in the layout, or this line throws. Its click only
        // hides the SKU list.
        singleBrandBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skuUnit.hideSkuList();
            }
        });

        // doOnSuccess shows the palette's product info before setupPanel's subscriber runs
        // refreshIfNeeded.
        return skuUnit.pickItem(MakeupSetting.fromLive(MakeupSpecManager.getInstance(), getBeautyMode(), getItemSubType()))
                .doOnSuccess(this::onSkuStateChanged);
    }

    private void onSkuStateChanged(Boolean t) throws Exception {
        applyPaletteSelection(skuUnit.getPalette());
    }

    private void bindMainMenuRecycler() {
        mainMenuRecycler = (RecyclerView) rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    public final <V extends View> V findChildView(int id) {
        // Generic lookup in rootView; the caller picks the view type, and a wrong type fails only
        // where the result is used.
        return rootView.findViewById(id);
    }

    final void unloadMakeupSpec() {
        MakeupSpecManager.getInstance().reset(this.getBeautyMode());
    }

    @Override
    public void onFling(FlingGestureListener.Direction dir) {
        // A fling moves the pattern only when canFling allows it, the pattern adapter has more
        // than one item and LiveMakeupCtrl is not busy.
        if (!canFling()) {
            return;
        }
        final MultiBrandPatternAdapter adapter = getPatternAdapter();
        if (adapter != null && adapter.getItemCount() > 1 && !LiveMakeupCtrl.isBusy()) {
            final int size = adapter.getItemCount();
            final int s = adapter.getCurrentPosition();
            // The next index comes from the direction, the item count and the current position.
            // The hint shows it counted from 1, so a next index of 2 is shown as 3.
            final int nextIndex = OneBrandBasePanel.computeNextPatternIndex(dir, size, java.util.Collections.singleton(s));
            onPatternItemSelected(nextIndex);
            String hint = String.format(Globals.getAppContext().getString(R.string.camera_live_preview_hint_pattern), nextIndex + 1);
            camera.showHint(hint);
        }
    }

    public void reloadPanel() {
        setupPanel();// reload
    }

    protected void applyPaletteSelection(SkuUnit2.Palette palette) {
        // When the palette has no item, the product info shows only the SKU name with an empty
        // item name.
        productInfoUnit.setInfo(skuUnit.getSku().getName(), palette.getItem() != null ? palette.getItem().getName() : "");
        productInfoUnit.showItemInfo();
    }

    public void onMenuVisibilityChange(SkuUnit2 unit, int visibility) {
        // While the SKU list menu is visible, the live menu is made INVISIBLE, keeping its layout
        // space, and the camera deep-link flag is cleared; the flag is set again when the menu
        // hides.
        findChildView(R.id.liveCamMenuContainer).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        setCameraDeepLinkFlag(visibility != View.VISIBLE);
    }

    // Sync current adapter positions
    protected void syncAdapterSelections() {
        if (getPaletteAdapter() == null) {
            return;
        }

        // A palette index of -1 clears the selection but is still passed to scrollToItem.
        int position = getPaletteIndex();
        if (position > -1) {
            getPaletteAdapter().selectPosition(position);
        } else {
            getPaletteAdapter().clearSelection();
        }

        RecyclerViewUtils.scrollToItem(getMainMenuRecycler(), position);

        // Panels without a pattern adapter stop after the palette.
        if (getPatternAdapter() == null) {
            return;
        }

        // getPatternIndex gives -1 when no colour is selected, so the pattern selection is cleared
        // along with it.
        position = getPatternIndex();
        if (position > -1) {
            getPatternAdapter().selectPosition(position);
        } else {
            getPatternAdapter().clearSelection();
        }

        RecyclerViewUtils.scrollToItem(getPatternRecyclerView(), position);
    }

    protected int getPaletteIndex() {
        if (getPaletteAdapter() == null) {
            return -1;
        }
        return getPaletteAdapter().positionOf(skuUnit.getPalette());
    }

    protected int getPatternIndex() {
        // A pattern adapter needs a palette adapter beside it, because the palette's selection is
        // read here.
        if (getPatternAdapter() == null || getPaletteAdapter().getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            return -1;
        }
        return getPatternAdapter().getPosition(skuUnit.getPattern());
    }

    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        ListenableFutureTask<CLMakeupLiveFilter> futureTask = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createLiveFilter();
            }
        });

        // The task runs on AsyncTask's default serial executor, so createLiveFilter never runs on
        // the calling thread and queues behind other AsyncTask.execute work.
        AsyncTask.execute(futureTask);
        return futureTask;
    }

    // Create a CLMakeupLiveFilter unit to apply to LiveCam
    protected CLMakeupLiveFilter createLiveFilter() {
        // Chain: createLiveFilter to applyLiveEffect to applyEffect to hideCloseButton, which
        // returns null by default; a panel overrides whichever link it uses.
        return applyLiveEffect();
    }

    /** Same as createLiveFilter, under the names that the panels use. */
    protected CLMakeupLiveFilter applyLiveEffect() {
        return applyEffect();
    }

    protected CLMakeupLiveFilter applyEffect() {
        return hideCloseButton();
    }

    protected CLMakeupLiveFilter hideCloseButton() {
        return null;
    }

    protected boolean hasValidSelection() {
        // Valid only when a palette adapter exists, its selected position is selectable and
        // hasInvalidSelection raises no veto.
        return getPaletteAdapter() != null
                && getPaletteAdapter().isSelectable(getPaletteAdapter().getSelectedPosition())
                && !hasInvalidSelection();
    }

    protected final void runFilterTask() {
        // filterCallback is posted to the main thread, since it touches views and the camera.
        FutureHelper.addCallback(createFilterFuture(), filterCallback, CallingThread.MAIN);
    }

    /** A panel may veto a selection that the palette adapter accepts. */
    protected boolean hasInvalidSelection() {
        return false;
    }

    /*
     * The hooks below have defaults so that a panel overrides the names it uses: each default
     * hands on to the next name, and the last one gives "nothing".
     */
    protected ColorItemAdapter<?, ?> getPaletteAdapter() {
        return getAdapter();
    }

    protected ColorItemAdapter<?, ?> getAdapter() {
        return null;
    }

    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return createAdapter();
    }

    protected ColorItemAdapter<?, ?> createAdapter() {
        return null;
    }

    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    protected RecyclerView getPatternRecyclerView() {
        return getSubMenuRecyclerView();
    }

    protected RecyclerView getSubMenuRecyclerView() {
        return getSubMenuRecycler();
    }

    protected RecyclerView getSubMenuRecycler() {
        return null;
    }

    /** Whether the pattern sub menu exists and may be opened. */
    protected boolean hasSubMenu() {
        // ConsultationPatternPanel overrides this to true whatever the adapter.
        return getPatternAdapter() != null;
    }

    protected boolean isPatternSelectable() {
        return hasSubMenu();
    }

    protected boolean isBrandVisible() {
        return true;
    }

    protected void onPaletteItemSelected(int position) {
        // Chain: onPaletteItemSelected to onItemSelected to onColorSelected, whose default does
        // nothing.
        onItemSelected(position);
    }

    protected void onItemSelected(int position) {
        onColorSelected(position);
    }

    protected void onColorSelected(int position) {
    }

    protected void onPatternItemSelected(int position) {
    }

    protected DataEditCenter.ColorSlotBase getColorSlot() {
        // Chain: getColorSlot to getDataSource to createEditCenter, which returns null by default.
        // createTryoutEvent reads the result to fill the tryout event.
        return getDataSource();
    }

    protected DataEditCenter.ColorSlotBase getDataSource() {
        return createEditCenter();
    }

    protected DataEditCenter.ColorSlotBase createEditCenter() {
        return null;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return getSkuEventListener();
    }

    /** The panel's SKU event listener; the default logs the panel's tryouts. */
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return defaultSkuEventListener;
    }

    /**
     * Created with the panel as an inner-class instance, so its events act on this panel's SKU
     * unit.
     */
    private final SkuPanel.SkuEventListener defaultSkuEventListener = new BaseSkuEventListener();

    /** Tryouts are logged on open; every resume reports the feature-room page view. */
    public class BaseSkuEventListener extends SkuEventHandler {
        public void onRetry() {
            sendFeatureRoomPageView();
        }

        /** Sends the page view of the panel's feature room. */
        public void sendFeatureRoomPageView() {
        }
    }

    /** A SKU event listener of a panel; the same as BaseSkuEventListener. */
    public class PanelListener extends BaseSkuEventListener {
    }

    /** The colour of the palette's selection (see LiveBaseFragment.resolveFirstItem). */
    protected static YMKPrimitiveData.ColorEntry getSelectedColor(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    protected static YMKPrimitiveData.ColorEntry getColorEntry(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        // Same lookup as getSelectedColor under another name.
        return resolveFirstItem(unit, mode, adapter);
    }

    /** All colours of the palette's selection (see LiveBaseFragment.resolveItemList). */
    protected static List<YMKPrimitiveData.ColorEntry> getColorEntries(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    public final void setChildrenVisibility(final int visibility, int... rId) {
        // Ids that the layout lacks are skipped.
        for (int id : rId) {
            View child = findChildView(id);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    protected float getPreviewOffset() {
        // Passed to the camera's setZoom in updateCameraState.
        return 0.0f;
    }

    public ItemSubType getItemSubType() {
        return null;
    }

    protected boolean canFling() {
        return isSwipeEnabled();
    }

    protected boolean isSwipeEnabled() {
        // onFling ignores flings when this returns false.
        return true;
    }

    /**
     * Opening the panel sends a tryout event. Closing it, which onPause triggers, calls
     * skuUnit.hideSkuList().
     */
    public class SkuEventHandler extends SkuPanel.SkuEventLogger {
        @Override
        public void onPanelOpen() {
            sendTryoutEvent();
        }

        @Override
        public void onPanelClose() {
            // Needs skuUnit to be built, since onPause reaches this through getSkuPanelMode.
            skuUnit.hideSkuList();
        }
    }

    private void sendTryoutEvent() {
        // The event is built and sent on CLFlurryAgentHelper.SCHEDULER, so the calling thread does
        // not wait, and the result goes to an empty observer.
        io.reactivex.Single.fromCallable(this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxUtils.emptyObserver());
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        // The page comes from getTryoutPage, which subclasses in this package may override; the
        // colour slot fills in the feature's details.
        YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        YMKTryoutEvent.applyFeature(getBeautyMode().getEventFeature(), getColorSlot(), event);
        event.prepare().send();
        return event;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    public static void hideTopBarOverlays(final Activity activity) {
        // Only sets the accessibility order, with no change to visibility: top bar, preview text,
        // watermark, then vendor menu. Nothing is done when the activity fails ActivityGuard's
        // check.
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }
        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View watermark = activity.findViewById(R.id.brand_watermark_container);
        View previewTxt = activity.findViewById(R.id.consultation_mode_preview_text);

        AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalBefore(previewTxt, R.id.brand_watermark_container);
        AccessibilityUtils.setTraversalBefore(watermark, R.id.skuVendorMenu);
    }
}
