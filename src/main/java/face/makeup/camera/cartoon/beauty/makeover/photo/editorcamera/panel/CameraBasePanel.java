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
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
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

    private final List<ListenableFuture<?>> applyFutures = new ArrayList<>();
    @Nullable private Runnable onClosedAction;
    @Nullable private BusyIndicator busyIndicator;
    private boolean closing;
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

    protected abstract int getLayoutId();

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
        initViews();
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
        triggerExitAnimation();
    }

    protected void triggerExitAnimation() {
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
        final Runnable action = onClosedAction;
        onClosedAction = null;
        if (action != null) {
            action.run();
        }
    }

    /** True when the back press was consumed: it is while the brush is active. */
    public boolean onBackPressed() {
        if (brushController.isActive()) {
            brushController.setActive(false);
            return true;
        }
        return false;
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

    /** Applies the panel's current selection; the base applies what the spec manager holds. */
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect() {
        if (camera == null) {
            return Futures.immediateFuture(null);
        }
        return addApplyFuture(applyEffect(camera, getBeautyMode(), MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode())));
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
    protected void clearEffect() {
        if (camera != null) {
            clearEffect(camera, getBeautyMode());
        }
    }

    protected void removeEffect() {
        clearEffect();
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

    // ---- types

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
