package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuMetadataProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base of the live camera's own makeup panels (the ones used outside brand consultation). The
 * panel inflates getLayoutId(), keeps the SKU unit of its makeup mode, tracks the effect futures it
 * starts, and runs a close action once its exit animation is over.
 */
public abstract class CameraBasePanel extends LiveBaseFragment implements SkuUnit2.OnColorIndexListener, LiveCamPanel {
    private static final String TAG = "CameraBasePanel";

    protected View rootView;

    /** The SKU unit of this panel's makeup mode; the other names are the same unit. */
    protected SkuUnit2 skuUnit;
    protected SkuUnit2 skuHelper;
    protected SkuUnit2 skuData;
    protected SkuUnit2 sourceData;
    protected SkuUnit2 forceRefresh;

    /** The camera and its effect controller, set with setCameraController. */
    protected CameraPageView cameraPageView;
    protected CameraFlags cameraCtrl;
    protected CameraFlags kernel;
    protected CameraFlags makeupCamera;
    protected CameraFlags liveCtrl;

    /** Opened by a deep link or an intent with a SKU. */
    protected boolean fromIntent;
    protected boolean skuEnabled = true;
    protected boolean lookEnabled = true;
    protected DeepLink initialDeepLink = DeepLink.NONE;
    protected DeepLink deepLink = DeepLink.NONE;

    /** Drops clicks that come faster than the panel can handle. */
    protected final ClickThrottler clickThrottler = new ClickThrottler();
    protected final ClickThrottler gson = clickThrottler;

    /** Brush (manual touch-up) state: touches go to the preview while it is active. */
    public final BrushController brushController = new BrushController();

    /** The palette list of the panel. */
    protected CameraPaletteAdapter paletteAdapter;
    /** The panel's effect settings, as the effect jobs take them. */
    protected final PanelSettings settings = new PanelSettings();
    protected final EffectSettingsHolder effectSettings = new EffectSettingsHolder();
    protected final EffectSession effectSession = new EffectSession();
    protected final UiFactory uiFactory = new UiFactory();

    private final List<ListenableFuture<?>> applyFutures = new ArrayList<>();
    @Nullable private Runnable onClosedAction;
    @Nullable private BusyIndicator busyIndicator;
    private boolean closing;
    private boolean applyingSelection;
    private boolean showing;

    // ---- camera

    /** Attaches the panel to the camera controller; call before the panel is shown. */
    public void setCameraController(@NonNull BaseCameraController controller) {
        setCamera(controller);
        cameraPageView = controller;
        final CameraFlags flags = controller.getCamera();
        cameraCtrl = flags;
        kernel = flags;
        makeupCamera = flags;
        liveCtrl = flags;
    }

    /** The SKU unit of the panel; the aliases follow it. */
    protected void setSkuUnit(@Nullable SkuUnit2 unit) {
        skuUnit = unit;
        skuHelper = unit;
        skuData = unit;
        sourceData = unit;
        forceRefresh = unit;
    }

    // ---- view

    /** The panel's layout; by default the live camera layout of its makeup mode. */
    protected int getLayoutId() {
        switch (getBeautyMode()) {
            case BLUSH:
                return R.layout.panel_camera_livemakeup_blush;
            case FACE_CONTOUR:
                return R.layout.panel_camera_livemakeup_contour;
            case EYE_BROW:
                return R.layout.panel_camera_livemakeup_eye_brow;
            case EYE_LASHES:
                return R.layout.panel_camera_livemakeup_eyelashes;
            case SKIN_TONER:
                return R.layout.panel_camera_livemakeup_foundation;
            default:
                return R.layout.panel_unit_live_2gridview_camera;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final android.content.Intent intent = getActivity() == null ? null : getActivity().getIntent();
        fromIntent = intent != null && (intent.getData() != null || intent.hasExtra("SkuGuid"));
        initSkuUnit();
        initViews();
        final View closeButton = findChildView(R.id.livePanelCloseBtnContainer);
        if (closeButton != null) {
            closeButton.setOnClickListener(clickThrottler.wrap(v -> close()));
        }
        onViewsInitialized();
        // The SKU unit picks the camera's item (or the default SKU), then the panel fills its menu
        // (what the camera already shows is not applied again).
        addDisposable(initPanelAsync().subscribe(() -> setExclusiveState(false), t -> Log.e(TAG, "initPanelAsync", t)));
    }

    /** The views are found; the panel may fill them. */
    protected void onViewsInitialized() {
    }

    /** Lists the panel's palettes and picks the SKU unit's one (see CameraPatternPalettePanel.initPaletteRx). */
    void enterPanel() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            notifyPanelHidden();
        } else {
            onPanelShown3();
        }
    }

    /** The panel went out of sight: the panels refill their colour picker from the picked palette. */
    protected void onPanelHidden() {
    }

    /** Calls onPanelHidden when a palette with colours is picked (not none, not "none"). */
    private void notifyPanelHidden() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.hasSelection() && !CollectionUtils.isEmpty(adapter.getCurrentItem().getColorEntries())) {
            onPanelHidden();
        }
    }

    /** The panel came (back) into sight. */
    protected void onPanelShown3() {
    }

    /** Finds the panel's views; called once the activity is created. */
    protected void initViews() {
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    /** Height of the panel above the camera preview, in pixels. */
    protected float getPanelHeight() {
        return rootView == null ? 0F : rootView.getHeight();
    }

    @Nullable
    public final <V extends View> V findChildView(int id) {
        return rootView == null ? null : rootView.<V>findViewById(id);
    }

    @Nullable
    public final <V extends View> V findView(int id) {
        return findChildView(id);
    }

    @NonNull
    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    protected void logPanelEvent(String message) {
        Log.d(getLogTag(), message);
    }

    /** Logs the SKU, palette and pattern the panel applies. */
    protected boolean logPanelEvent(String skuGuid, String paletteGuid, String patternGuid) {
        Log.d(getLogTag(), "sku=" + skuGuid + " palette=" + paletteGuid + " pattern=" + patternGuid);
        return true;
    }

    public String getDeepLinkType() {
        return getDeepLinkType2();
    }

    public ItemSubType getItemSubType() {
        return ItemSubType.NONE;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /** Guid of the SKU the panel has applied; empty when none. */
    public String getSkuGuid() {
        final String guid = MakeupSpecManager.getInstance().getSkuItemGuid(getBeautyMode());
        return guid == null ? "" : guid;
    }

    // ---- showing and closing

    @Override
    public void show() {
        showing = true;
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        onPanelShown();
        onPanelShown3();
    }

    /** The panel has closed. */
    protected void onPanelClosed() {
    }

    @Override
    public boolean isShowing() {
        return showing && isAdded();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    /** Runs once the panel has closed (after its exit animation). */
    public void setOnClosedAction(@Nullable Runnable action) {
        onClosedAction = action;
    }

    /** Plays the exit animation, then runs the close action. */
    public void close() {
        if (closing) {
            return;
        }
        closing = true;
        showing = false;
        playExitAnimation();
    }

    /** The panel's rows changed (a pattern row shows or hides): its height is laid out again. */
    protected void triggerExitAnimation() {
        if (rootView != null) {
            rootView.requestLayout();
        }
    }

    private void playExitAnimation() {
        if (rootView == null) {
            onClosed();
            return;
        }
        final AlphaAnimation fade = new AlphaAnimation(1F, 0F);
        fade.setDuration(150L);
        fade.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                onClosed();
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });
        rootView.startAnimation(fade);
    }

    private void onClosed() {
        closing = false;
        if (rootView != null) { // a panel whose view was never made was never shown
            notifyPanelHidden();
        }
        onPanelClosed();
        final Runnable action = onClosedAction;
        onClosedAction = null;
        if (action != null) {
            action.run();
        }
    }

    /** True when the default back may go on; while the brush is active, back only ends it. */
    public boolean onBackPressed() {
        if (brushController.isActive()) {
            brushController.setActive(false);
            return false;
        }
        return true;
    }

    /** The camera preview is running: the panel applies its current effect. */
    public void onPreviewReady() {
        applyCurrentEffect();
    }

    @Override
    public void onDestroyView() {
        cancelPendingEffect();
        releaseBusyIndicator();
        super.onDestroyView();
    }

    /** The SKU unit moved the colour selection: the panel follows it. */
    @Override
    public void onColorIndexChanged(SkuUnit2 sender, int newIndex) {
        setPanelIndex(newIndex);
    }

    @Override
    public void onNewIntent() {
    }

    @Override
    public void onDeleteItem(int position) {
    }

    // ---- busy indicator

    @Nullable
    protected BusyIndicator showBusyIndicator() {
        if (busyIndicator == null && getActivity() != null) {
            busyIndicator = new BusyIndicator();
        }
        return busyIndicator;
    }

    protected void releaseBusyIndicator() {
        busyIndicator = null;
    }

    // ---- effects

    /**
     * Applies the panel's current selection. The panels name this step differently; each default
     * hands on to the next name, and the last one applies what the spec manager holds. A panel's
     * step that finds no colour for its selection calls this again: then the mode's effect is
     * removed.
     */
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect() {
        if (applyingSelection) {
            return clearEffect();
        }
        applyingSelection = true;
        try {
            return addApplyFuture(hideCloseButton());
        } finally {
            applyingSelection = false;
        }
    }

    protected ListenableFuture<ApplyEffectCtrl.EffectJob> hideCloseButton() {
        return applyEffectAsync();
    }

    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectAsync() {
        return buildApplyFuture();
    }

    protected ListenableFuture<ApplyEffectCtrl.EffectJob> buildApplyFuture() {
        return Futures.transform(applyEffect(), job -> (ApplyEffectCtrl.EffectJob) job, Runnable::run);
    }

    protected ListenableFuture<? extends ApplyEffectCtrl.EffectJob> applyEffect() {
        if (camera == null) {
            return Futures.immediateFuture(null);
        }
        return applyEffect(camera, getBeautyMode(), MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode()));
    }

    /** Applies the panel's settings again (after they changed outside the panel). */
    public void applyEffectSettings() {
        applyCurrentEffect();
    }

    /** Keeps the future so that it is cancelled when the panel goes away. */
    protected <T> ListenableFuture<T> addApplyFuture(ListenableFuture<T> future) {
        synchronized (applyFutures) {
            applyFutures.add(future);
        }
        return future;
    }

    protected void cancelPendingEffect() {
        synchronized (applyFutures) {
            for (ListenableFuture<?> future : applyFutures) {
                future.cancel(false);
            }
            applyFutures.clear();
        }
    }

    /** Removes this panel's effect from the preview. */
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> clearEffect() {
        return clearEffect(camera, getBeautyMode());
    }

    protected ListenableFuture<ApplyEffectCtrl.EffectJob> removeEffect() {
        return clearEffect();
    }

    protected void onApplyFailed() {
        ToastUtils.show(R.string.more_error);
    }

    @Nullable
    private static ApplyEffectCtrl effects(@Nullable BaseCameraController camera) {
        return camera == null || camera.getCamera() == null ? null : camera.getCamera().getApplyEffectCtrl();
    }

    @Nullable
    private static ApplyEffectCtrl effects(@Nullable CameraFlags camera) {
        return camera == null ? null : camera.getApplyEffectCtrl();
    }

    /** Applies the saved effect of the mode with the given pattern. */
    public static ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(@Nullable BaseCameraController camera, BeautyMode mode, @Nullable String patternGuid) {
        return applyEffect(effects(camera), mode, patternGuid);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(@Nullable BaseCameraController camera, BeautyMode mode) {
        return applyEffect(effects(camera), mode, MakeupSpecManager.getInstance().getPatternGuid(mode));
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(@Nullable CameraFlags camera, BeautyMode mode) {
        return applyEffect(effects(camera), mode, MakeupSpecManager.getInstance().getPatternGuid(mode));
    }

    private static ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(@Nullable ApplyEffectCtrl ctrl, BeautyMode mode, @Nullable String patternGuid) {
        if (ctrl == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("no camera"));
        }
        final MakeupSpecManager spec = MakeupSpecManager.getInstance();
        final ApplyEffectCtrl.EffectJob job = ctrl.newEffectBuilder(mode)
                .setPatternGuid(patternGuid)
                .setPaletteGuid(spec.getPaletteGuid(mode))
                .setColorEntries(spec.getColors(mode))
                .setIntensity(spec.getIntensity(mode))
                .build();
        return ctrl.apply(job);
    }

    /** Removes the effect of the mode from the preview and forgets its spec. */
    public static ListenableFuture<ApplyEffectCtrl.EffectJob> clearEffect(@Nullable BaseCameraController camera, BeautyMode mode) {
        return clear(effects(camera), mode);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> clearEffect(@Nullable CameraFlags camera, BeautyMode mode) {
        return clear(effects(camera), mode);
    }

    private static ListenableFuture<ApplyEffectCtrl.EffectJob> clear(@Nullable ApplyEffectCtrl ctrl, BeautyMode mode) {
        MakeupSpecManager.getInstance().reset(mode);
        if (ctrl == null) {
            return Futures.immediateFuture(null);
        }
        return ctrl.apply((ApplyEffectCtrl.EffectJob) ctrl.removeEffect(mode).build());
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> removeEffect(@Nullable BaseCameraController camera, BeautyMode mode) {
        return clearEffect(camera, mode);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> removeEffect(@Nullable CameraFlags camera, BeautyMode mode) {
        return clearEffect(camera, mode);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> resetEffect(@Nullable BaseCameraController camera, BeautyMode mode) {
        return clearEffect(camera, mode);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectJob> resetEffect(@Nullable CameraFlags camera, BeautyMode mode) {
        return clearEffect(camera, mode);
    }

    /** The colour of the selection could not be resolved: the stale effect is removed. */
    public static void handleMissingEffect(@Nullable BaseCameraController camera, BeautyMode mode) {
        Log.w(TAG, "no colour data for " + mode);
        clearEffect(camera, mode);
    }

    public static void handleMissingEffect(@Nullable CameraFlags camera, BeautyMode mode) {
        Log.w(TAG, "no colour data for " + mode);
        clearEffect(camera, mode);
    }

    public static void onColorDataMissing(@Nullable BaseCameraController camera, BeautyMode mode) {
        handleMissingEffect(camera, mode);
    }

    public static void onColorDataMissing(@Nullable CameraFlags camera, BeautyMode mode) {
        handleMissingEffect(camera, mode);
    }

    /** The selected item has no effect for the camera: say so and remove the mode's effect. */
    public static void showNotAvailable(@Nullable BaseCameraController camera, BeautyMode mode) {
        ToastUtils.show(R.string.common_error_item_does_not_exist);
        clearEffect(camera, mode);
    }

    public static void showNotAvailable(@Nullable CameraFlags camera, BeautyMode mode) {
        ToastUtils.show(R.string.common_error_item_does_not_exist);
        clearEffect(camera, mode);
    }

    // ---- selection helpers

    /**
     * The next position for a fling among count items starting at first, skipping the ignored
     * ones; the current position when there is nowhere to go.
     */
    protected static int getFlingTarget(FlingGestureListener.Direction direction, int first, int count, int current, Collection<Integer> ignores) {
        if (count <= first) {
            return current;
        }
        final int step = direction == FlingGestureListener.Direction.LEFT ? 1 : -1;
        int position = current;
        for (int i = first; i < count; i++) {
            position += step;
            if (position >= count) {
                position = first;
            } else if (position < first) {
                position = count - 1;
            }
            if (ignores == null || !ignores.contains(position)) {
                return position;
            }
        }
        return current;
    }

    protected int getFlingTarget(FlingGestureListener.Direction direction, int first, int count, Set<Integer> ignores) {
        return getFlingTarget(direction, first, count, getPanelIndex(), ignores);
    }

    protected int getDefaultPatternIndex() {
        return 0;
    }

    protected int getDefaultPalettePosition() {
        return 0;
    }

    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        Log.d(getLogTag(), "tryout " + operation);
    }

    // ---- colours of the selection (see LiveBaseFragment.resolveFirstItem and resolveItemList)

    protected static YMKPrimitiveData.MakeupColor getMakeupColor(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        final YMKPrimitiveData.ColorEntry entry = resolveFirstItem(unit, mode, adapter);
        return entry == null ? null : new YMKPrimitiveData.MakeupColor(entry);
    }

    protected static YMKPrimitiveData.ColorEntry findMakeupColor(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    protected static YMKPrimitiveData.ColorEntry resolveColorEntry(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    protected static YMKPrimitiveData.ColorEntry getSelectedColor(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    /** The colour of the palette entry as the colour picker last saved it. */
    protected static YMKPrimitiveData.ColorEntry findActivePaletteItem(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    protected static YMKPrimitiveData.ColorEntry findDefaultPaletteItem(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveFirstItem(unit, mode, adapter);
    }

    /** All colours, the saved ones when they match the selection. */
    protected static List<YMKPrimitiveData.ColorEntry> getPaletteColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> colorsForPalette(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> getPickerColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> getColorPickerColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> getDownloadedColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> resolveColorEntries(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> resolveColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItemList(unit, mode, adapter);
    }

    /** All colours of the selection as the SKU defines them. */
    protected static List<YMKPrimitiveData.ColorEntry> getSkuColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItems(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> colorsForSku(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItems(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> getDefaultColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItems(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> resolveDefaultColorEntries(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItems(unit, mode, adapter);
    }

    protected static List<YMKPrimitiveData.ColorEntry> resolveColorsLegacy(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return resolveItems(unit, mode, adapter);
    }

    private static List<YMKPrimitiveData.MakeupColor> toMakeupColors(List<YMKPrimitiveData.ColorEntry> entries) {
        final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        for (YMKPrimitiveData.ColorEntry entry : entries) {
            colors.add(new YMKPrimitiveData.MakeupColor(entry));
        }
        return colors;
    }

    protected static List<YMKPrimitiveData.MakeupColor> getLivePaletteColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return toMakeupColors(resolveItemList(unit, mode, adapter));
    }

    protected static List<YMKPrimitiveData.MakeupColor> getDefaultPaletteColors(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return toMakeupColors(resolveItems(unit, mode, adapter));
    }

    /** The edit of the eyebrow pattern that the panel shows. */
    protected static DataEditCenter.EditPatternInfo loadEditInfo(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return DataEditCenterProvider.getEyeBrow();
    }

    protected static DataEditCenter.EditPatternInfo loadDownloadedEditInfo(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return DataEditCenterProvider.getEyeBrow();
    }

    /** Applies the colours the colour picker holds for the selection. */
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> buildPickedColorsEffect(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return applyColors(mode, resolveItemList(unit, mode, adapter));
    }

    /** Applies the colours the SKU defines for the selection. */
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> buildSkuColorsEffect(SkuUnit2 unit, BeautyMode mode, ColorItemAdapter<?, ?> adapter) {
        return applyColors(mode, resolveItems(unit, mode, adapter));
    }

    private ListenableFuture<ApplyEffectCtrl.EffectJob> applyColors(BeautyMode mode, List<YMKPrimitiveData.ColorEntry> colors) {
        final ApplyEffectCtrl ctrl = effects(camera);
        if (ctrl == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("no camera"));
        }
        return ctrl.apply(ctrl.newEffectBuilder(mode)
                .setPatternGuid(MakeupSpecManager.getInstance().getPatternGuid(mode))
                .setColorEntries(colors)
                .build());
    }

    /**
     * Face contour intensities; -1 leaves one unchanged. The contour effect is applied again with
     * them.
     */
    public static void applyIntensity(int contourIntensity, int highlightIntensity, @Nullable BaseCameraController camera) {
        final MakeupSpecManager spec = MakeupSpecManager.getInstance();
        if (contourIntensity >= 0) {
            spec.setIntensity(BeautyMode.FACE_CONTOUR, contourIntensity);
        }
        if (highlightIntensity >= 0) {
            spec.setEffectParams(BeautyMode.FACE_CONTOUR, highlightIntensity);
        }
        applyEffect(camera, BeautyMode.FACE_CONTOUR);
    }

    // ---- views of the lists

    @Nullable
    protected RecyclerView getPaletteRecyclerView() {
        return findChildView(R.id.livePanelMainMenuRecyclerView);
    }

    @Nullable
    protected RecyclerView getColorGridView() {
        return getPaletteRecyclerView();
    }

    @Nullable
    protected RecyclerView getPaletteView() {
        return getPaletteRecyclerView();
    }

    @Nullable
    protected RecyclerView getRecycler() {
        return getPaletteRecyclerView();
    }

    @Nullable
    protected RecyclerView getPatternRecyclerView() {
        return findChildView(R.id.livePanelSubMenuRecyclerView);
    }

    @Nullable
    protected View getPatternView() {
        return getPatternRecyclerView();
    }

    /** The panel's palette list; the subclasses that show one create it here. */
    protected CameraPaletteAdapter createPaletteAdapter(boolean isCameraReady) {
        return null;
    }

    // ---- steps of the panel set-up and of a selection; the panels override the ones they use

    boolean initColorGrid() {
        return getColorGridView() != null;
    }

    protected void initActionButtons() {
    }

    protected void initColorPicker2() {
    }

    protected void initFromRequest() {
    }

    /**
     * Once the panel lists its palettes, the SKU unit's palette (the one the intent names, the
     * camera's, else the default one) is picked and applied.
     */
    protected void initPalettePosition() {
        final int index = indexOfPalette();
        if (index < 0 || index == getPaletteAdapter().getSelectedPosition()) {
            return;
        }
        if (deepLink.isPending() && deepLink.guid.equals(skuUnit.getSku().getSkuId())) {
            deepLink = initialDeepLink;
        }
        selectPalette(index);
    }

    /** The SKU unit's pattern is shown picked once the panel lists its patterns. */
    protected void initPatternPosition() {
        final int index = indexOfPattern();
        if (index >= 0) {
            getPatternAdapter().selectPosition(index);
            RecyclerViewUtils.scrollToItem(getPatternRecycler(), index);
        }
    }

    protected void initSkuUnit() {
        setSkuUnit(createUnitBuilder(null).build());
    }

    /**
     * The SKU item, or the palette and pattern, that the intent names for this panel's mode (a
     * deep link or a try-it), else the camera's own item.
     */
    io.reactivex.Completable initPanelAsync() {
        final SkuTemplateUtils.SkuTryItUrl skuTryIt = fromIntent ? SkuTemplateUtils.getSkuTryItUrl(getActivity()) : null;
        final SkuTemplateUtils.SkuTryItUrl tryIt = skuTryIt != null ? skuTryIt : fromIntent ? paletteOfIntent() : null;
        if (tryIt != null && tryIt.beautyMode == getBeautyMode()) {
            deepLink = new DeepLink(tryIt.skuGuid);
            return initPanelAsync(false, MakeupSetting.fromSkuTryIt(tryIt));
        }
        return initPanelAsync(false, MakeupSetting.fromLive(MakeupSpecManager.getInstance(), getBeautyMode(), getItemSubType()));
    }

    /**
     * A link's palette and pattern (PaletteGuid, PatternGuid, as the lipstick notification sends
     * them) as a try-it of the SKU that holds the palette; null when the intent names neither.
     */
    @Nullable
    private SkuTemplateUtils.SkuTryItUrl paletteOfIntent() {
        final android.content.Intent intent = getActivity().getIntent();
        final String paletteGuid = intent.getStringExtra("PaletteGuid");
        final String patternGuid = intent.getStringExtra("PatternGuid");
        final String type = intent.getStringExtra("SkuType");
        if (android.text.TextUtils.isEmpty(type) || android.text.TextUtils.isEmpty(paletteGuid) && android.text.TextUtils.isEmpty(patternGuid)) {
            return null;
        }
        final PaletteInfoDao.PaletteInfo palette = PaletteInfoDao.get(DatabaseAccessor.getReadableDatabase3(), paletteGuid);
        final boolean paletteFirst = SkuTemplateUtils.isPaletteFirst(SkuTemplateUtils.toBeautyMode(type));
        return new SkuTemplateUtils.SkuTryItUrl(type, palette == null ? "" : palette.skuGuid,
                paletteFirst ? paletteGuid : patternGuid, paletteFirst ? patternGuid : paletteGuid);
    }

    /** Picks the setting's items into the panel's SKU unit (see SkuUnit2.pickItemWithFill). */
    io.reactivex.Completable initPanelAsync(boolean isFromAutoFill, MakeupSetting setting) {
        return skuUnit.pickItemWithFill(setting, isFromAutoFill).ignoreElement();
    }

    protected io.reactivex.Completable initPatternSelectionRx() {
        return io.reactivex.Completable.complete();
    }

    protected io.reactivex.Completable reloadSkuRx() {
        return io.reactivex.Completable.complete();
    }

    protected io.reactivex.Completable reloadSkuPanel() {
        return reloadSkuRx();
    }

    protected List<?> loadPatternColors() {
        return java.util.Collections.emptyList();
    }

    protected void applyEffectFromSku() {
        applyCurrentEffect();
    }

    protected void applyMakeup() {
        applyCurrentEffect();
    }

    /** Makes the SKU the one of the panel's makeup mode; its effect goes on with the selection. */
    protected void applySku(@Nullable SkuMetadata sku) {
        DataEditCenterProvider.setSkuMetadata(getBeautyMode(), sku);
    }

    protected void applyExclusiveState(boolean exclusive) {
    }

    protected void onPaletteItemClick(@Nullable YMKPrimitiveData.ColorEntry color) {
        applyCurrentEffect();
    }

    public void selectPalette(int index) {
        setPanelIndex(index);
        applyCurrentEffect();
    }

    /** The "none" entry becomes the palette selection (so a later apply finds no shade) and the effect goes away. */
    protected void selectNone(int position) {
        setPanelIndex(position);
        getPaletteAdapter().selectPosition(position);
        clearEffect();
    }

    protected void selectNoneItem(int position) {
        selectNone(position);
    }

    protected void onItemClicked() {
        logTryoutStart();
    }

    protected void onUserSelect() {
        logTryoutStart();
    }

    protected void onUserSelectPalette() {
        logTryoutStart();
    }

    protected void onSkuUnitChanged(@Nullable SkuUnit2 unit) {
        setSkuUnit(unit);
    }

    protected void notifySelectionChanged() {
    }

    protected void preparePalette() {
    }

    protected void recyclePalette() {
    }

    protected void refreshContent() {
    }

    /** The list shows the SKU unit's palette picked (a new SKU's default one); with applyEffect it goes on the camera. */
    protected void refreshPalette(boolean applyEffect) {
        if (applyEffect) {
            getPaletteAdapter().selectPosition(indexOfPalette());
            applyCurrentEffect();
        }
    }

    protected void refreshPaletteState() {
    }

    protected void refreshPaletteView() {
    }

    protected void refreshPanel() {
    }

    protected void releasePanels() {
    }

    /** The selection has no colour (the "none" palette): the mode's effect comes off. */
    protected void resetCategoryIfNeeded() {
        clearEffect();
    }

    protected void resetSkuSetState() {
    }

    protected void resetSkuState() {
    }

    protected void setPaletteEnabled(boolean enabled) {
        final View palette = getPaletteRecyclerView();
        if (palette != null) {
            palette.setEnabled(enabled);
            palette.setAlpha(enabled ? 1F : 0.5F);
        }
    }

    protected void setSkuPanelEnabled(boolean enabled) {
    }

    /** Records which SKU, palette and pattern are on (empty strings: none, the mode is reset). */
    protected void updateAppliedIds(String skuGuid, String paletteGuid, String patternGuid) {
        final MakeupSpecManager spec = MakeupSpecManager.getInstance();
        if (android.text.TextUtils.isEmpty(skuGuid) && android.text.TextUtils.isEmpty(paletteGuid) && android.text.TextUtils.isEmpty(patternGuid)) {
            spec.reset(getBeautyMode());
            return;
        }
        spec.setSkuItemGuid(getBeautyMode(), skuGuid);
        spec.setPaletteGuid(getBeautyMode(), paletteGuid);
        spec.setPatternGuid(getBeautyMode(), patternGuid);
    }

    protected void updateAppliedInfo(String skuGuid, String paletteGuid, String patternGuid) {
        updateAppliedIds(skuGuid, paletteGuid, patternGuid);
    }

    protected void updateSkuInfo(String skuGuid, String paletteGuid, String patternGuid) {
        updateAppliedIds(skuGuid, paletteGuid, patternGuid);
    }

    /**
     * Tells the other side of a video consultation what this panel now applies. Only the cleared
     * state (no SKU) is sent from here; a selection goes with the SKU unit's own message.
     */
    protected void sendPatternMessage(String skuGuid, String paletteGuid, String patternGuid) {
        if (android.text.TextUtils.isEmpty(skuGuid)) {
            consultationMsg.sendMessage(MessageHelper.createTrySkuMessage(MessageHelper.Action.CONTROL, getDeepLinkType2(),
                    java.util.Collections.emptyList()));
        }
    }

    protected void updateSkuInfo() {
    }

    protected void updateIntensityViews() {
    }

    /** The SKU unit's sliders show while a palette is picked; without one there is nothing to adjust. */
    protected void refreshSeekBars() {
        if (skuUnit == null || paletteAdapter == null) {
            return;
        }
        if (paletteAdapter.hasSelection()) {
            skuUnit.showSingleSkuMode();
        } else {
            skuUnit.showSkuSetMode();
        }
    }

    protected void updatePaletteList() {
    }

    protected void updatePaletteSelection() {
    }

    protected void updatePanelState() {
    }

    // ---- more hooks of the panels

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return getSkuListener();
    }

    /** The SKU panel's event listener; the default only logs tryouts. */
    public SkuPanel.SkuEventListener getSkuListener() {
        return super.getSkuPanelMode();
    }

    /** The SKU panel's callback (colour picker saves and resets); none by default. */
    @Nullable
    public SkuPanel.Callback getSkuPanelCallback() {
        return null;
    }

    /** The colour slot the panel edits, for the event logs and the colour picker. */
    DataEditCenter.ColorSlotBase getColorSlot() {
        return getSkuDataEditor();
    }

    DataEditCenter.ColorSlotBase getSkuDataEditor() {
        return null;
    }

    /** A SKU picked in the panel's SKU list lists its items and applies its default one, as the panel does on opening. */
    SkuUnit2.Builder createSkuBuilder(MakeupSetting setting) {
        return new SkuUnit2.Builder(this).setSeriesListener((unit, sku, lightUp) -> {
            onSkuApplied(sku);
            setExclusiveState(false);
        });
    }

    /**
     * The panel's unit: each hook builds on the next one's builder (a subclass's setting wins over
     * its parent's), createUnitBuilder on createSkuUnitBuilder on createSkuBuilder, which gets the
     * camera's current makeup.
     */
    SkuUnit2.Builder createUnitBuilder(MakeupSetting setting) {
        return createSkuUnitBuilder(null);
    }

    SkuUnit2.Builder createSkuUnitBuilder(SkuMetadataProvider provider) {
        return createSkuBuilder(MakeupSetting.fromLive(MakeupSpecManager.getInstance(), getBeautyMode(), getItemSubType()));
    }

    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    protected CameraPatternAdapter getPatternAdapter() {
        return null;
    }

    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isCameraReady) {
        return null;
    }

    protected RecyclerView getPatternRecycler() {
        return getPatternRecyclerView();
    }

    /** Position of the SKU unit's palette in the palette list; -1 when it is not listed. */
    protected int indexOfPalette() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        return adapter == null || skuUnit == null ? -1 : adapter.getPosition(skuUnit.getPalette());
    }

    /** Position of the SKU unit's pattern in the pattern list; -1 when it is not listed. */
    protected int indexOfPattern() {
        final CameraPatternAdapter adapter = getPatternAdapter();
        return adapter == null || skuUnit == null ? -1 : adapter.getPosition(skuUnit.getPattern());
    }

    protected List<SkuUnit2.Pattern2> loadPatterns() {
        return java.util.Collections.emptyList();
    }

    protected List<SkuUnit2.Pattern2> createSkuUnits() {
        return loadPatterns();
    }

    protected List<SkuUnit2.Pattern2> getPatternList() {
        return createSkuUnits();
    }

    /** The SKU picked in the SKU panel was applied. */
    void onSkuApplied(SkuMetadata sku) {
        onSkuSelected(sku);
    }

    void onSkuSelected(SkuMetadata sku) {
        onSkuMetadataChanged(sku);
    }

    void onSkuMetadataChanged(SkuMetadata sku) {
        applySkuMetadata(sku);
    }

    void applySkuMetadata(SkuMetadata sku) {
    }

    protected void fetchSkuMetadata(String skuId) {
    }

    /** Whether the panel shows a brand's exclusive SKUs (the last setExclusiveState). */
    protected boolean exclusive;

    /** A brand's exclusive SKUs are shown or left. */
    protected void setExclusiveState(boolean exclusive) {
        this.exclusive = exclusive;
        applyExclusiveState(exclusive);
    }

    void exitExclusiveMode() {
        setExclusiveState(false);
    }

    /** Back to the panel's default: its effect is removed. */
    public void resetPanel() {
        clearEffect();
    }

    public void onPanelReset() {
        resetPanel();
    }

    public void resetSelection() {
        setPanelIndex(-1);
    }

    protected void resetPanelState() {
    }

    protected void restoreEditState() {
    }

    void restoreSelection() {
    }

    io.reactivex.Completable restorePanel() {
        return io.reactivex.Completable.complete();
    }

    io.reactivex.Completable createInitCompletable() {
        return initPanelAsync();
    }

    io.reactivex.Completable initPanelRx() {
        return initPanelAsync();
    }

    protected void captureSelectedSku() {
    }

    protected void setupSkuUnit() {
    }

    protected void registerAdapterListeners() {
    }

    void initPaletteListeners() {
    }

    /** Whether the page was opened with a page to go back to. */
    boolean hasBackTarget() {
        final android.content.Intent intent = getActivity() == null ? null : getActivity().getIntent();
        return intent != null && intent.hasExtra(getString(R.string.BACK_TARGET_CLASS));
    }

    protected void updateUiAfterSku() {
    }

    protected void updateViews() {
    }

    protected void updateSku(boolean applyEffect) {
        if (applyEffect) {
            applyCurrentEffect();
        }
    }

    public void refreshUi() {
        refreshContent();
    }

    protected void refreshColorPicker() {
    }

    /** The colour picker closed: the palette rows are drawn again, so their edit markers follow the picker's cache. */
    protected void onColorPickerClosed() {
        if (paletteAdapter != null) {
            paletteAdapter.notifyDataSetChanged();
        }
    }

    protected void disableColorPicker() {
    }

    protected void openColorPickerEditor() {
    }

    protected void hideProductInfo() {
    }

    /** The colour picker's edit view (its reset asks for it). */
    protected void openEditView() {
        openColorPickerEditor();
    }

    /** A busy session for a long step; closing it hands the indicator back. */
    protected BusySession beginBusySession() {
        final BusyIndicator indicator = showBusyIndicator();
        if (indicator == null) {
            return BusySession.NO_OP;
        }
        return () -> {
            indicator.close();
            releaseBusyIndicator();
        };
    }

    /** Runs an apply without waiting for it; it is cancelled with the panel and a failure is logged. */
    protected <T> void runApplyAsync(ListenableFuture<T> future) {
        Futures.addCallback(addApplyFuture(future), new com.google.common.util.concurrent.FutureCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result) {
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                Log.e(TAG, "apply failed", t);
            }
        }, Runnable::run);
    }

    /** Applies the panel's current selection again (after its colours changed). */
    protected void reapplyEffect() {
        applyCurrentEffect();
    }

    /** Re-applies what the spec manager holds for this panel's mode, without rebuilding the selection. */
    protected void refreshEffect() {
        if (camera != null) {
            addApplyFuture(applyEffect(camera, getBeautyMode(), MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode())));
        }
    }

    protected void logTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        sendTryoutEvent(operation);
    }

    public void applyPalette(int position) {
        selectPalette(position);
    }

    // ---- types

    /** The effect settings that the panel's effect jobs carry. */
    public final class PanelSettings {
        public Object getEffectSetting() {
            return MakeupSpecManager.getInstance().getSpec(getBeautyMode());
        }

        public Object getEffectParams() {
            return MakeupSpecManager.getInstance().getSpec(getBeautyMode());
        }

        /** True while an effect of the panel is being applied. */
        public boolean isApplying() {
            synchronized (applyFutures) {
                for (ListenableFuture<?> future : applyFutures) {
                    if (!future.isDone()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** The camera's effect settings. */
    public final class EffectSettingsHolder {
        @Nullable
        public Object getSettings() {
            return cameraCtrl == null ? null : cameraCtrl.getEffectSettings();
        }
    }

    /** The busy session shown while the panel applies an effect. */
    public final class EffectSession {
        @Nullable
        public Object getSession() {
            return busyIndicator;
        }
    }

    /** Gives the SKU units of the panel their host. */
    public final class UiFactory {
        public android.app.Activity getHost() {
            return getActivity();
        }
    }

    /** Pending deep link of the panel (a SKU or pattern to select once the panel is ready). */
    public static final class DeepLink {
        public static final DeepLink NONE = new DeepLink(null);

        @Nullable public final String guid;

        public DeepLink(@Nullable String guid) {
            this.guid = guid;
        }

        public boolean isPending() {
            return guid != null;
        }
    }

    /** Lets one click through per interval. */
    public static final class ClickThrottler {
        private static final long INTERVAL_MS = 500L;
        private long last;

        public View.OnClickListener wrap(final View.OnClickListener listener) {
            return v -> {
                final long now = android.os.SystemClock.elapsedRealtime();
                if (now - last < INTERVAL_MS) {
                    return;
                }
                last = now;
                listener.onClick(v);
            };
        }
    }

    /** State of the manual brush. */
    public static final class BrushController {
        private boolean active;
        private boolean applied;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
            if (!active) {
                applied = false;
            }
        }

        public boolean isApplied() {
            return applied;
        }

        public void setApplied(boolean applied) {
            this.applied = applied;
        }
    }

    /**
     * Listens to the SKU panel of this camera panel. Each callback has a default that does nothing,
     * so a panel overrides only what it reports (page views, retries, colour changes).
     */
    public class SkuPanelListener implements SkuPanel.Callback, SkuPanel.SkuEventListener {
        public void onShow() {
        }

        public void onShown() {
            onShow();
        }

        public void onFeatureRoomShown() {
            onShow();
        }

        public void onPageViewed() {
            onShow();
        }

        public void onRetry() {
        }

        public void reportUsage() {
        }

        public void onReset() {
        }

        public void onDismiss() {
        }

        public void onSave() {
        }

        public void onRecordCleared() {
        }

        public void onColorsChanged(List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors) {
        }

        public void saveCurrentColors() {
        }

        public io.reactivex.Completable onOpen() {
            return io.reactivex.Completable.complete();
        }

        public io.reactivex.Completable buildSaveStream() {
            return io.reactivex.Completable.complete();
        }

        /** The panel that owns this listener. */
        public CameraBasePanel getPanel() {
            return CameraBasePanel.this;
        }
    }
}
