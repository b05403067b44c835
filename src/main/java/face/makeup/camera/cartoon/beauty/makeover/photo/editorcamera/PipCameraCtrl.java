/*
 * Runs the live makeup camera screen. It opens the device camera on its own handler thread, passes
 * NV21 preview frames to the live makeup controller, and swaps makeup category panels inside a
 * fragment container. onPause sets the resumed and started flags, surfaceCreated sets
 * surfaceReady, and startCamera proceeds only when all three are true. Stopping is posted to the
 * same thread and returns a Completable, which onReset waits on before it quits that thread. The
 * preview size comes from stored benchmark scores, and once the camera is configured, UI-thread
 * steps set padding, zoom and the filter group, then post the preview start back to the camera
 * thread. Layout switches between full screen and a scaled picture-in-picture size inside a
 * draggable parent.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLiveView;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CameraRenderer;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.DebugDumper;
import com.pf.common.guava.FileDownloadCallback;
import com.pf.common.guava.FutureHelper;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraActivityHost;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.CameraManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.makeupcam.utility.LiveMakeupUtils;
import com.pf.pfcamera.camera.CameraSize;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKMakeupStayTimeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.makeup.MakeupFilterFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.EventPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CloudBenchmark;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntentStringUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pip.CameraPanelUIControl;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.FrameSize;
import w.dialogs.AlertDialog;

public final class PipCameraCtrl extends BaseCameraController {
    /**
     * Generated once when the class loads, so every controller in the process shares the same
     * value.
     */
    public static final UUID sessionId = UUID.randomUUID();
    /**
     * Makes sure the performance warning dialog is built at most once per process:
     * showLiveMakeupWarning sets it with getAndSet and returns if it was already true.
     */
    private static final AtomicBoolean hintShown = new AtomicBoolean(false);
    /**
     * The frame rate listener clears this the first time it schedules the warning, so later
     * low-fps reports do not post it again.
     */
    private static boolean shouldShowHint = true;
    /**
     * Single-threaded, so tasks submitted to it run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor(
            ThreadFactories.named("CameraCtrl"));
    private static int lastCycleValue = -1;
    /**
     * Endless iterator over the countdown values 0, 3, 5 and 10. The static initializer advances
     * it until it returns the saved countdown value.
     */
    private static final Iterator<Integer> modeCycle = Iterables.cycle(0, 3, 5, 10).iterator();
    /**
     * Endless iterator, shared by all instances, that pairs each flash mode name with its
     * drawable. selectInitialFlashMode and startCamera advance it until it returns a given mode,
     * so its position stays just after the current mode.
     */
    private static final Iterator<Pair<String, Integer>> flashModeCycle = Iterables.cycle(
            Pair.create("auto",
                    R.drawable.image_selector_camera_flash_auto),
            Pair.create("on",
                    R.drawable.image_selector_camera_flash),
            Pair.create("off",
                    R.drawable.image_selector_camera_flash_off),
            Pair.create("torch",
                    R.drawable.image_selector_camera_torch)).iterator();
    /**
     * Assigned once in the static initializer from the saved flash mode preference.
     */
    private static final Pair<String, Integer> defaultFlashMode;
    /**
     * Static, so the last chosen mode carries over to new controllers. startCamera writes its name
     * into the camera parameters, and setFlashMode replaces it.
     */
    private static Pair<String, Integer> currentFlashMode;

    /**
     * In FULL_SCREEN the preview fills the camera area with computed padding. In PIP the root view
     * shrinks to a scaled copy of the preview rectangle.
     */
    public enum UIMode {
        FULL_SCREEN,
        PIP
    }

    /**
     * onBackClicked calls this after sending the stay-time event. startCamera also reaches it when
     * the camera cannot be opened at all.
     */
    public interface BackListener {
        void onBack();
    }

    /**
     * Owns the looper where camera open, reopen, stop and preview start run, so these Camera calls
     * happen on one thread in the order they were posted. The controller is held weakly, so a
     * queued task does not keep it alive. stopCameraAsync instead takes the controller as an
     * argument.
     */
    private static class CameraHandlerThread extends HandlerThread {
        private final Handler handler;
        private final WeakReference<PipCameraCtrl> ctrlRef;

        CameraHandlerThread(PipCameraCtrl ctrl) {
            super("CameraHandlerThread");
            // start() must come before getLooper(), which blocks until the new thread has prepared
            // its looper. This binds the handler to this thread and not to the caller's.
            start();
            handler = new Handler(getLooper());
            ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * Notifies LiveMakeupUtils on the calling thread, then runs startCamera on the camera
         * thread, then posts a clear of the busy flag to the UI thread. startCamera itself returns
         * early unless the surface and lifecycle flags are all set.
         */
        void openCameraAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }

            LiveMakeupUtils.onCameraOpening(ctrl.activity);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    startPreviewAsync();
                }

                // Despite its name, this only clears the live makeup busy flag on the UI thread.
                // The real preview start happens later through setupCameraParameters.
                private void startPreviewAsync() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setBusy(false);
                        }
                    });
                }
            });
        }

        /**
         * The controller is taken from the weak reference when the task is posted and held
         * strongly until reopenCamera runs.
         */
        void reopenCameraAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.reopenCamera();
                }
            });
        }

        /**
         * The returned Completable finishes only after stopCamera has run on the camera thread. A
         * null controller gives an already-completed Completable.
         */
        Completable stopCameraAsync(final PipCameraCtrl ctrl) {
            if (ctrl == null) {
                return Completable.complete();
            }

            final PublishSubject subject = PublishSubject.create();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                    subject.onComplete();
                }
            });

            // ignoreElements turns the subject into a Completable that finishes on onComplete. A
            // PublishSubject replays its terminal event, so a subscriber that arrives after the
            // stop has finished still sees completion, which onReset relies on.
            return subject.ignoreElements();
        }

        /**
         * If startPreview throws, the error is logged, the camera is stopped, released and the
         * field cleared, so a later startCamera can open it again, and the unavailable dialog shows.
         */
        void startPreviewAsync() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The weak reference is read when the task runs, not when it is posted, so a
                    // collected controller or an already-stopped camera makes the task a no-op.
                    PipCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl == null || ctrl.camera == null) {
                        return;
                    }
                    try {
                        ctrl.camera.startPreview();
                    } catch (Exception e) {
                        Log.e("CameraCtrl", "startPreview", e);
                        ctrl.stopCamera();
                        ctrl.showCameraUnavailableDialog();
                    }
                }
            });
        }
    }

    @NonNull private final FragmentActivity activity;
    @NonNull private final EditorHost host;

    @NonNull private final View rootView;
    @NonNull private final GPUImageCameraView cameraView;
    @NonNull private final PipCameraCtrl.BackListener backListener;
    @NonNull private final CameraFlags previewController;

    @NonNull private final ClickGuard settings;
    /**
     * Main-looper handler. Messages with what codes 1 to 8 go to BenchmarkTextCallback for the
     * debug text views, and posted runnables just run on the UI thread.
     */
    @NonNull private final Handler uiHandler;
    /**
     * Enabled in onPause when quickLaunchOn is true, and disabled again in onStop.
     */
    private final LocationHelper locationHelper;

    private final LiveCategoryCtrl categoryCtrl;
    /**
     * Its thread starts in the constructor and is quit in onReset.
     */
    private final CameraHandlerThread cameraThread;

    /**
     * resumed and started are set together in onPause and cleared together in onStop. They are
     * atomic because startCamera reads them on the camera thread while UI-thread callbacks write
     * them.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by surfaceCreated only while the controller is resumed and started. Cleared by
     * surfaceDestroyed and onStop.
     */
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);

    private long lastStartTime = -1;
    private long lastStopTime = -1;

    /**
     * Starts from the saved preference. startCamera saves it back and then resets it from the
     * facing of the camera it actually opened.
     */
    private boolean facingBack = PreferenceHelper.isCameraFacingBack();
    /**
     * True when the saved countdown is not zero. refreshQuickLaunch passes it to
     * cameraManager.setTimerEnabled.
     */
    private boolean mirrored = PreferenceHelper.getCountdownSeconds() != 0;
    /**
     * Passed to the live makeup controller each time applyFiltersOnPreview runs.
     */
    private boolean defaultFilterOn = PreferenceHelper.isDefaultFilterOn();
    /**
     * Read again from preferences in refreshQuickLaunch. onPause uses it to decide whether
     * location updates start.
     */
    private boolean quickLaunchOn = QuickLaunchPreferenceHelper.isLocationEnabled();
    private final int panelContainerId;

    /**
     * Only startCamera and stopCamera assign it, and both are synchronized on this controller.
     * Null means no camera is open, which is also how repeated start and stop calls detect that
     * they have nothing to do.
     */
    private Camera camera;
    private int cameraId;
    /**
     * The filter group installed on cameraView. applyFiltersOnPreview keeps it as long as the view
     * still has this same instance installed.
     */
    private FilterGroup previewFilter;
    private CameraManager cameraManager;

    private CameraTouchListener touchListener;
    private FlingGestureListener flingListener;
    private CameraZoomView zoomView;

    /**
     * The Completable from the most recent onStop. onReset waits for it before quitting the camera
     * thread.
     */
    private Completable pendingRelease;

    private boolean flashSupported;

    /**
     * True when the opened camera reports at least one metering area.
     */
    private boolean meteringEnabled;
    /**
     * Flipped on every setFlashMode call.
     */
    private boolean flashToggled;
    private Display display;

    private View cameraUiContainer;
    private View cameraAreaView;
    private View cameraPanelView;
    private View categoryContainer;
    private View draggableContainer;
    private FocusAreaView focusAreaView;
    /**
     * The mode that was last requested. applyUiMode compares it with appliedUiMode to decide
     * whether any layout work is needed.
     */
    private UIMode uiMode = UIMode.FULL_SCREEN;
    /**
     * Fraction of the preview rectangle's height that adjustPipLayout uses for the root view in
     * PIP mode.
     */
    private float scaleRatio = 1.0f;
    /**
     * True when the chosen preview size is 640x480 or the benchmark fps is negative. Only then can
     * a slow frame rate bring up the performance warning.
     */
    private boolean lowResPreview;
    /**
     * Written on the rendering thread by the filter group when the output size changes. It is
     * volatile so other threads see the latest value.
     */
    private volatile boolean outputSizeValid;
    /**
     * Once set, a later open failure shows the unavailable dialog instead of retrying. Nothing
     * here clears it, so only the first failure during this controller's life gets a retry.
     */
    private volatile boolean cameraRetried;
    /**
     * Set by configurePreviewSize. startCamera reads its size as the width and height of every
     * preview frame.
     */
    private LiveMakeupBenchmark.BenchmarkInfo benchmarkResult;

    /**
     * The renderer calls this with the measured fps. The value goes to the debug text when fps
     * debugging or demo fps display is on. Example: the first report of 8 fps at 640x480 clears
     * shouldShowHint and posts the warning dialog. Later low reports find the flag cleared and
     * post nothing.
     */
    private final CameraRenderer.RenderFrameRateListener frameRateListener = new CameraRenderer.RenderFrameRateListener() {
        @Override
        public void onFrameRate(float fps) {
            if (TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isFpsVisible()) {
                postFps(fps);
            }

            if (fps < 10 && lowResPreview
                    && !hintShown.get()
                    && shouldShowHint) {
                shouldShowHint = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveMakeupWarning(true);
                    }
                });
            }
        }
    };
    /**
     * A one-shot action: a successful startCamera runs it and then puts the no-op back.
     */
    private Runnable pendingStart = Runnables.doNothing();
    /**
     * Keeps only the latest preview rectangle. animateToPip gets it right away if one was emitted
     * earlier, or waits for the next emitPreviewRect if none was.
     */
    private final ReplaySubject<Rect> previewRectSubject = ReplaySubject.createWithSize(1);

    private boolean intentFromCamera;

    /**
     * Set by showPanel before the fragment transaction runs, so it names the requested panel even
     * if the transaction has not been committed yet.
     */
    private LiveBaseFragment currentPanel;
    private LiveCategoryCtrl.TabCategory currentTab;
    private LiveCategoryCtrl.LiveCategory currentCategory;

    public PipCameraCtrl(
            @NonNull FragmentActivity activity,
            @NonNull EditorHost host,
            @NonNull View rootView,
            @NonNull GPUImageCameraView cameraView,
            @NonNull PipCameraCtrl.BackListener backListener) {
        this.panelContainerId = R.id.cameraPanelContainer;
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.backListener = backListener;

        this.settings = host.getClickGuard();
        // BenchmarkTextCallback looks up its text views from rootView, so rootView must be
        // assigned before this handler is created.
        this.uiHandler = new Handler(Looper.getMainLooper(), new BenchmarkTextCallback());
        this.locationHelper = new LocationHelper(activity, null);
        this.categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        // Starts the camera thread right away. onReset is what quits it.
        this.cameraThread = new CameraHandlerThread(this);

        // Overrides submitEffect so that every effect job also gets an EffectFutureCallback for
        // its target class, which reloads the eye shadow panel after look effects apply.
        previewController = new CameraFlags(cameraView, MakeupFilterFactory.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectJob> submitEffect(Class<?> target, ApplyEffectCtrl.EffectJob job) {
                return FutureHelper.addCallback(super.submitEffect(target, job), new EffectFutureCallback(target));
            }
        };

        previewController.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        previewController.getLiveMakeupCtrl().setDefaultFilterEnabled(PreferenceHelper.isDefaultFilterOn());
        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        // When there is no test camera configuration, null is passed as the live makeup
        // parameters.
        previewController.getLiveMakeupCtrl().setLiveMakeupParams(cameraConfig != null ? cameraConfig.toLiveMakeupParams() : null);
    }

    /**
     * Unchecked cast to whatever view type the caller assigns the result to. A mismatch fails with
     * a ClassCastException at the call site.
     */
    private <V extends View> V findView(@IdRes int id) {
        return (V) rootView.findViewById(id);
    }

    private void onBackClicked() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (backListener != null) {
            backListener.onBack();
        }
    }

    /**
     * Reads the deep-link extras SkuType, SkuGuid and KEEP_CURRENT_SETTING. With the keep flag
     * set, the category is re-applied only when the brand preference and consultation mode are
     * both on, and the UI mode is left alone. Otherwise the panel matching the intent is shown and
     * the UI mode is applied.
     */
    @Override
    public void onStart() {
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        boolean keepCurrentSetting = false;

        if (extras != null) {
            String skuType = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        }

        if (keepCurrentSetting) {
            if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && ConsultationModeUnit.getInstance().isConsultationMode()) {
                applyCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentStringUtils.getActivityString(activity, "subType", ""), guid), null);
            }
            return;
        }

        // Handed to the new panel as its pending bundle, marking that this apply came from a new
        // intent.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        DataEditCenterProvider.clearCache();
        if (currentPanel instanceof CameraBasePanel) {
            // A camera panel for a different beauty mode is closed first. The new category and the
            // UI mode are applied only in the close callback, so the new panel replaces a panel
            // that has already closed.
            if (currentPanel.getBeautyMode() != mode) {
                final BeautyMode targetMode = mode;
                final String targetGuid = guid;
                ((CameraBasePanel) currentPanel).setOnClosedAction(new Runnable() {
                    @Override
                    public void run() {
                        applyCategory(LiveCategoryCtrl.LiveCategory.fromIntent(targetMode, activity.getIntent(), IntentStringUtils.getActivityString(activity, "subType", ""), targetGuid), bundle);
                        applyUiMode();
                    }
                });
                ((CameraBasePanel) currentPanel).close();
            } else {
                // Same beauty mode: the existing panel reloads in place and no new panel is
                // created.
                currentPanel.reload();
                applyUiMode();
            }
        } else {
            applyCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentStringUtils.getActivityString(activity, "subType", ""), guid), bundle);

            // After a new category is applied, a look panel is also reloaded.
            if (currentPanel instanceof LookPanel) {
                currentPanel.reload();
            }

            applyUiMode();
        }
    }

    /**
     * Shows the category panel, records MAKEUP as the current tab only for makeup categories, then
     * selects the category in the category bar. showCategory runs first, so its duplicate check
     * compares against the previous tab.
     */
    private void applyCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        showCategory(category, bundle);

        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }

        categoryCtrl.selectCategory(category);
    }

    /**
     * The order matters. initFlingListener must come before initViews because CameraTouchListener
     * takes the fling listener when it is constructed. initViews creates cameraManager, which
     * bindListeners and the last line both need.
     */
    @Override
    public void onPrepare() {
        Log.logDebug("CameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        initFlingListener();
        initViews();
        bindListeners();
        registerCameraButtonReceiver();
        Log.logDebug("CameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setFromDeepLink(false);
        // Resets the shared status so this camera session starts with no intent-from-camera or
        // deep-link flag and an empty applied-items list.
        StatusManager.getInstance().setAppliedItems(Collections.<String>emptyList());

        DataEditCenterProvider.clearCache();

        restoreEffectSettings();

        getCamera().getLiveMakeupCtrl().setCameraManager(cameraManager);
    }

    /**
     * Refreshes quick-launch settings, lets EventUnit handle the activity intent with
     * newIntentAction, and starts the focus area view.
     */
    @Override
    public void onResume() {
        Log.logDebug("CameraCtrl", "Start");
        refreshQuickLaunch();
        EventUnit.handleEventIntent(activity.getIntent(), newIntentAction);
        focusAreaView.start();
    }

    /**
     * Applies a pending look only when the activity guard passes, the current panel is a LookPanel
     * and the event preferences say a look is pending.
     */
    private final Runnable newIntentAction = new Runnable() {
        @Override
        public void run() {
            if (ActivityGuard.of(activity).pass() && currentPanel instanceof LookPanel
                    && EventPreferenceHelper.getInstance().isLookPending()) {
                ((LookPanel) currentPanel).applyPendingLook();
            }
        }
    };

    @Override
    public void onPause() {
        Log.logDebug("CameraCtrl", "Resume");
        runCameraBenchmarkIfNeeded(activity);
        LiveMakeupCtrl.setBusy(false);
        // Both flags must be true before surfaceCreated, or startCamera on the camera thread, will
        // open the camera.
        resumed.set(true);
        started.set(true);

        getCamera().getLiveMakeupCtrl().resume();

        // If the surface already exists, the camera opens now. Otherwise the view is hidden, and
        // the first rendered frame after the first one sets its alpha back to 1.
        if (surfaceReady.get()) {
            cameraThread.openCameraAsync();
        } else {
            // The camera opens once the surface is created
            setCameraViewAlpha(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }

        if (quickLaunchOn) {
            locationHelper.setEnabled(true);
        }

        // When this flag is set and the current panel is a camera base panel, the panel is closed
        // and the flag cleared. Other panel types leave the flag set.
        if (pendingPanelResume) {
            if (currentPanel instanceof CameraBasePanel) {
                pendingPanelResume = false;
                ((CameraBasePanel) currentPanel).close();
            }
        }

        cameraView.setKeepScreenOn(true);
    }

    private boolean pendingPanelResume;

    /**
     * Posts the camera stop and keeps its Completable for onReset. It then clears the flags, so
     * any startCamera that runs after this point returns early, and detaches zoom, hides the view,
     * and clears and pauses live makeup.
     */
    @Override
    public void onStop() {
        Log.logDebug("CameraCtrl", "Pause");
        LiveMakeupUtils.onCameraClosing(activity);
        locationHelper.setEnabled(false);

        pendingRelease = cameraThread.stopCameraAsync(this);

        resumed.set(false);
        started.set(false);
        surfaceReady.set(false);

        zoomView.setCamera(null);

        setCameraViewAlpha(false);

        getCamera().getLiveMakeupCtrl().clearPreview();
        getCamera().getLiveMakeupCtrl().pause();

        cameraView.setKeepScreenOn(false);
    }

    @Override
    public void onRelease() {
        Log.logDebug("CameraCtrl", "Stop");
        focusAreaView.stop();
    }

    /**
     * Looper.quit drops messages that have not yet been delivered. Quitting only after the pending
     * stop completes makes sure stopCamera actually runs. Without an earlier onStop, the thread is
     * quit right away.
     */
    @Override
    public void onReset() {
        Log.logDebug("CameraCtrl", "Destroy");

        if (pendingRelease != null) {
            pendingRelease.subscribe(new Action() {
                @Override
                public void run() {
                    cameraThread.quit();
                }
            });
        } else {
            cameraThread.quit();
        }

        // The receiver must have been registered in onPrepare. Unregistering a receiver that was
        // never registered throws.
        activity.unregisterReceiver(cameraButtonReceiver);
        getCamera().getLiveMakeupCtrl().release();
    }

    /**
     * Returns true, meaning the key is consumed, for volume and camera keys, and for back only
     * while live makeup is busy.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isBusy());
    }

    /**
     * Back handling. A panel that asks to finish on back triggers onBackClicked. A camera base
     * panel that does not consume back returns false. Every other case returns true. currentPanel
     * must not be null here.
     */
    @Override
    public boolean isReady() {
        if (currentPanel.shouldFinishOnBack()) {
            onBackClicked();
            return true;
        } else if (currentPanel instanceof CameraBasePanel
                && !((CameraBasePanel) currentPanel).onBackPressed()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A surface created while the controller is not both resumed and started leaves surfaceReady
     * false. onPause then opens the camera on its own path.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.logDebug("CameraCtrl", "surfaceCreated");
        if (resumed.get() && started.get()) {
            surfaceReady.set(true);
            cameraThread.openCameraAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.logDebug("CameraCtrl", "surfaceChanged");
    }

    /**
     * Clears surfaceReady before posting the stop, so a startCamera that runs afterwards returns
     * early. The stop's Completable is not kept here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.logDebug("CameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraThread.stopCameraAsync(this);
        setCameraViewAlpha(false);
    }

    private void setCameraViewAlpha(boolean opaque) {
        if (opaque) {
            cameraView.setAlpha(1);
        } else {
            cameraView.setAlpha(0);
        }
    }

    /**
     * Sends each fling direction to the current panel, and does nothing while no panel is set.
     */
    private void initFlingListener() {
        flingListener = new FlingGestureListener() {
            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                if (currentPanel != null) {
                    currentPanel.onFling(direction);
                }
            }
        };
    }

    /**
     * Looks up the views, builds the camera manager and touch listener, connects the category
     * bar's tab and category events, and shows the panel chosen by the launch intent.
     */
    private void initViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraAreaView = findView(R.id.CameraArea);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        zoomView = findView(R.id.cameraZoomView);
        cameraManager = new CameraManager(new CameraActivityHost(activity), focusAreaView);
        touchListener = new CameraTouchListener(activity, cameraManager, zoomView, flingListener);

        categoryCtrl.setCategoryListener(new LiveCategoryCtrl.CameraListenerHolder() {
            @Override
            public void onTabChosen(LiveCategoryCtrl.TabCategory tab) {
                PipCameraCtrl.this.onTabSelected(tab, true);
            }

            @Override
            public void onCategoryChosen(LiveCategoryCtrl.LiveCategory category) {
                PipCameraCtrl.this.showCategory(category, null);
            }
        });

        cameraPanelView = findView(R.id.cameraPanelContainer);

        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";

        if (extras != null) {
            String skuType = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");

            mode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        // Clears the cloud look source tag and the consultation look GUID before a new category is
        // chosen.
        CloudLookManager.setSourceTag("");
        ConsultationLookHowToUnit.setLookGuid("");
        // An empty SkuType, which maps to UNDEFINED, together with an empty SkuGuid gives NONE.
        // Any other combination is resolved by fromIntent using the subType string as well.
        LiveCategoryCtrl.LiveCategory category = (mode == BeautyMode.UNDEFINED && TextUtils.isEmpty(guid)) ?
                LiveCategoryCtrl.LiveCategory.NONE :
                LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentStringUtils.getActivityString(activity, "subType", ""), guid);
        showCategory(category, null);
        categoryCtrl.chooseCategory(category);

        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            View debugInfo = findView(R.id.debugInfoContainer);
            debugInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * LOOKS and EFFECTS show fixed categories, and EFFECTS sends an analytics event only for
     * interactive selections. MAKEUP shows the category controller's none panel directly and
     * leaves currentCategory unchanged. currentTab is updated after the switch, so showCategory
     * compares against the previous tab.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory tab, boolean interactive) {
        switch (tab) {
            case LOOKS:
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case EFFECTS:
                if (interactive) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory2()).send();
                }
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case MAKEUP:
                showPanel(categoryCtrl.getNonePanel());
                setLoading(false);
                break;
        }
        currentTab = tab;
    }

    /**
     * Example: choosing LOOKS again while currentTab and currentCategory are both LOOKS returns
     * immediately. Otherwise a new panel is created, given the bundle, and shown. Camera base
     * panels get a close action that goes back to the makeup none panel.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        if (category.getTabCategory() == currentTab && category == currentCategory) {
            return;
        }

        currentCategory = category;
        final LiveBaseFragment target = categoryCtrl.createPanel(currentCategory, false);
        target.setPendingBundle(bundle);
        if (target instanceof CameraBasePanel) {
            ((CameraBasePanel) target).setOnClosedAction(new Runnable() {
                @Override
                public void run() {
                    resetCategory();
                }
            });
        }
        showPanel(target);

        if (!(target instanceof LookPanel)) {
            setLoading(false);
        }

        // For eye shadow, the panel container is invalidated 550 ms after the panel is shown.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraPanelView != null) {
                        cameraPanelView.invalidate();
                    }
                }
            }, 550);
        }
    }

    /**
     * Sets the category to NONE, then selects the MAKEUP tab without sending analytics, which
     * shows the none panel.
     */
    private void resetCategory() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP, false);
    }

    /**
     * Registers this controller as the SurfaceHolder callback, which is how surfaceCreated and
     * surfaceDestroyed reach it, and routes touches on the focus area to the touch listener.
     */
    private void bindListeners() {
        cameraView.getHolder().addCallback(this);
        focusAreaView.setOnTouchListener(touchListener);

        cameraManager.setFocusListener(new CameraManager.FocusListener() {
            @Override
            public void onFocusStart() {
            }

            @Override
            public void onFocusAt(PointF point) {
            }

            @Override
            public void onFocusEnd() {
            }

            @Override
            public void onFocusCancel() {
            }
        });
    }

    /**
     * Both buttons clear the busy flag and reopen the camera on the camera thread. The dialog is
     * skipped if the activity guard no longer passes.
     */
    private void showCameraUnavailableDialog() {
        uiHandler.post(ActivityGuard.wrap(ActivityGuard.of(activity), new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .withTwoButtons()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LiveMakeupCtrl.setBusy(false);
                                cameraThread.reopenCameraAsync();
                            }
                        }).setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LiveMakeupCtrl.setBusy(false);
                                cameraThread.reopenCameraAsync();
                            }
                        })
                        .setMessage(R.string.camera_take_picture_time_out).show();
            }
        }));
    }

    private BroadcastReceiver cameraButtonReceiver;

    /**
     * Registered with the activity here and unregistered in onReset.
     */
    private void registerCameraButtonReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        cameraButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                }
            }
        };
        activity.registerReceiver(cameraButtonReceiver, filter);
    }

    private void setFlashToggled(boolean toggled) {
        flashToggled = toggled;
    }

    /**
     * The countdown flag comes from the field set at construction, while the location setting is
     * read again from preferences.
     */
    private void refreshQuickLaunch() {
        cameraManager.setTimerEnabled(mirrored);
        quickLaunchOn = QuickLaunchPreferenceHelper.isLocationEnabled();
    }

    /**
     * Returns false, after refreshing the low-end flag, when the benchmark has already completed
     * or camera permission is missing. It also returns false when no cloud result is available.
     * Otherwise it stores the source, derives scores from the model's fps and resolution, saves
     * them, and marks the benchmark complete so later calls take the first early return.
     */
    public static boolean runCameraBenchmarkIfNeeded(Context context) {
        if (QuickLaunchPreferenceHelper.Benchmark.isCompleted() || !PermissionRequest.hasPermission(context, Manifest.permission.CAMERA)) {
            CameraCompat.updateLowEndFlag();
            return false;
        }

        CloudBenchmark.BenchmarkResult result = CloudBenchmark.getResult2();
        if (result == null) {
            return false;
        }

        QuickLaunchPreferenceHelper.Benchmark.setSource(result.source);
        CloudBenchmark.DeviceModelFps model = result.model;
        FrameSize frameSize = new FrameSize(model.res_width, model.res_height);
        // Despite the name, this is the raw pixel count. For example, 1280x720 gives 921600.
        float megapixels = frameSize.getWidth() * frameSize.getHeight();

        // Two estimates from the same fps and pixel count. The first becomes the CPU score and the
        // second the GPU score.
        LiveMakeupBenchmark.BenchmarkResult cpuBenchmarkInfo = LiveMakeupUtils.estimate(1, model.fps, megapixels);
        LiveMakeupBenchmark.BenchmarkResult gpuBenchmarkInfo = LiveMakeupUtils.estimate(0, model.fps, megapixels);

        GpuBenchmarkActivity.BenchmarkData data = new GpuBenchmarkActivity.BenchmarkData.Builder()
                .setFrameSize(frameSize)
                .setCpuFps(model.cpu_fps)
                .setGpuFps(model.fps)
                .setCpuScore(LiveMakeupUtils.toScore(cpuBenchmarkInfo))
                .setGpuScore(LiveMakeupUtils.toScore(gpuBenchmarkInfo))
                .build();

        saveBenchmarkResult(data);

        QuickLaunchPreferenceHelper.Benchmark.setFrameSize(frameSize);
        QuickLaunchPreferenceHelper.Benchmark.markCompleted();

        return true;
    }

    /**
     * Advances the shared cycle until a name equals the saved mode and returns that name with its
     * drawable. The cycle is left just after the match.
     */
    private static Pair<String, Integer> selectInitialFlashMode() {
        String savedFlashMode = PreferenceHelper.getFlashMode();
        while (true) {
            Pair<String, Integer> candidate = flashModeCycle.next();
            if (savedFlashMode.equals(candidate.first)) {
                return Pair.create(savedFlashMode, candidate.second);
            }
        }
    }

    static {
        // Advance the countdown cycle to the saved value
        while (true) {
            // next() returns an Integer and getCountdownSeconds an int, so the Integer is unboxed
            // and the two values are compared.
            if (modeCycle.next() == PreferenceHelper.getCountdownSeconds()) {
                break;
            }
        }

        defaultFlashMode = selectInitialFlashMode();
        currentFlashMode = defaultFlashMode;
    }

    /**
     * Stores the mode in the shared static, saves its name to preferences and flips flashToggled.
     * startCamera posts this to the UI thread.
     */
    private void setFlashMode(Pair<String, Integer> flash) {
        currentFlashMode = flash;
        PreferenceHelper.setFlashMode(currentFlashMode.first);
        boolean hasFlash = flashSupported;
        setFlashToggled(!flashToggled);
    }

    /**
     * Runs on the camera thread. It hides the view through the UI thread, stops, clears the
     * preview and starts again. The new start still needs the surface and lifecycle flags to be
     * set.
     */
    private void reopenCamera() {
        Log.logDebug("CameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCameraViewAlpha(false);
            }
        });

        stopCamera();
        if (getCamera().getLiveMakeupCtrl() != null) {
            getCamera().getLiveMakeupCtrl().clearPreview();
        }
        startCamera();
    }

    /**
     * Shows only on low-end devices or when forced, and only if the user has not ticked the "do
     * not ask" box. hintShown limits it to one dialog per process. Ticking the box stores a
     * preference that blocks all later showings.
     */
    private synchronized void showLiveMakeupWarning(boolean anytime) {
        boolean hasShown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraCompat.isLowEndDevice() || anytime) && !hasShown) {
            if (hintShown.getAndSet(true)) {
                return;
            }

            new AlertDialog.Builder(activity)
                    .withCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns a new modifiable list each time, holding camera and external storage write
     * permissions.
     */
    public static Collection<String> getRequiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    @Override
    public boolean isSupported() {
        return PermissionRequest.hasPermissions(activity, getRequiredPermissions());
    }

    /**
     * Does nothing unless the request includes fine location. If that permission is granted,
     * location is turned on in the quick-launch preferences. Any throwable is swallowed.
     */
    public static void checkLocationPermission(Context context, PermissionRequest request) {
        if (!request.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        try {
            boolean isBinded = PermissionRequest.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (isBinded) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Stores frame size, fps and scores, then refreshes the low-end flag so it reflects the new
     * scores.
     */
    public static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkData data) {
        QuickLaunchPreferenceHelper.Benchmark.setBenchmark(data.frameSize, data.cpuFps, data.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setCpuScore(data.cpuScore);
        QuickLaunchPreferenceHelper.Benchmark.setGpuScore(data.gpuScore);
        CameraCompat.updateLowEndFlag();
    }

    /**
     * Sent as message code 1. stopCamera sends -1 when the camera closes.
     */
    private void postFps(float fps) {
        uiHandler.obtainMessage(1, String.valueOf(fps)).sendToTarget();
    }

    /**
     * Opens the camera and attaches it only when the surface exists and the controller is both
     * resumed and started, and only when no camera is open yet, so extra calls do nothing. This
     * method is synchronized with stopCamera because both touch the camera field shared with the
     * UI-thread callbacks.
     */
    private synchronized void startCamera() {
        Log.logDebug("CameraCtrl", "startCamera");
        boolean allValid = surfaceReady.get() && resumed.get() && started.get();
        // A second call while a camera is open, or a call made before the surface and lifecycle
        // flags are all set, returns here without touching the camera.
        if (camera != null || !allValid) {
            return;
        }
        Log.logDebug("CameraCtrl", "startCamera start");
        try {
            int facing = facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The requested facing is saved before the open, so it is stored even if the open
            // fails.
            PreferenceHelper.setCameraFacingBack(facingBack);
            cameraId = LiveMakeupUtils.findCameraId(facing);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.e("CameraCtrl", "", e);
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e2) {
                        // ignored
                    }
                }
                camera = null;
                // On the manufacturers and permission-manager packages checked here, an open
                // failure only shows a permission toast. It neither retries nor shows the dialog.
                if (PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") || PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    // Xiaomi or EMUI with a permission manager
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show((CharSequence) activity.getString(R.string.camera_permission_warning_message));
                        }
                    });
                    return;
                }
                // Retry once before showing the dialog
                if (!cameraRetried) {
                    // Example: the first failure schedules a reopen on the camera thread 1000 ms
                    // later, and a second failure shows the unavailable dialog.
                    cameraRetried = true;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraThread.reopenCameraAsync();
                        }
                    }, 1000L);
                } else {
                    showCameraUnavailableDialog();
                }
                return;
            }

            // Sets the preview size, format, picture size and focus mode, and fills
            // benchmarkResult. Its size is used below for the frame dimensions.
            configurePreviewSize();
            // Reads the facing back from the camera that was actually opened, so facingBack
            // matches cameraId.
            facingBack = LiveMakeupUtils.getFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.logDebug("FacingBack", String.valueOf(facingBack));
            Camera.Parameters parameters = camera.getParameters();

            // Process flash
            flashSupported = LiveMakeupUtils.isFlashSupported(facingBack, parameters);
            // With flash support, the UI thread stores and saves the current mode, and the camera
            // parameters get it directly. The loop then moves the shared cycle to just after the
            // current mode. Example: with "on" current, the next next() call returns "off".
            if (flashSupported) {
                uiHandler.post(ActivityGuard.wrap(ActivityGuard.of(activity), new Runnable() {
                    @Override
                    public void run() {
                        setFlashMode(currentFlashMode);
                    }
                }));

                parameters.setFlashMode(currentFlashMode.first);

                // Set flash mode to next
                while (true) {
                    Pair<String, Integer> candidate = flashModeCycle.next();
                    if (candidate.first != null && candidate.first.equals(currentFlashMode.first)) {
                        break;
                    }
                }
            }

            // Process auto focus/exposure
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(null);
                meteringEnabled = true;
            } else {
                meteringEnabled = false;
            }

            applyDisplayOrientation();

            // When continuous focus is enabled in the demo configuration, it replaces the focus
            // mode set by configurePreviewSize. On the back camera, live makeup is also marked
            // busy while focus moves.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                if (LiveMakeupUtils.supportsContinuousPicture(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.logDebug("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setBusy(true);
                                } else {
                                    LiveMakeupCtrl.setBusy(false);
                                }
                            }
                        });
                    }
                } else if (LiveMakeupUtils.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // Flash, metering and focus changes all take effect in this single parameters call.
            camera.setParameters(parameters);

            final int previewWidth = benchmarkResult.size.width;
            final int previewHeight = benchmarkResult.size.height;
            // Camera callbacks arrive on the thread that called Camera.open, which here is the
            // camera handler thread.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean first = true;
                private final DebugDumper dumper = DebugDumper.create(TestConfigHelper.getInstance().isDebugLiveFps(),
                        "cropNV21");

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (data == null) {
                        return;
                    }

                    try {
                        if (first) {
                            cameraView.setRenderFrameRateListener(frameRateListener);
                        }

                        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                        frame.data = data;
                        frame.width = previewWidth;
                        frame.height = previewHeight;
                        frame.isFirstFrame = first;
                        // From the second frame on, each finished draw posts alpha 1 to the UI
                        // thread. The view therefore becomes visible only after a frame beyond the
                        // first has drawn.
                        if (!first) {
                            getCamera().getCameraView().getGPUImage().runOnDrawEnd(new Runnable() {
                                @Override
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setCameraViewAlpha(true);
                                        }
                                    });
                                }
                            });
                        }
                        getCamera().getLiveMakeupCtrl().processFrame(frame);
                    } finally {
                        first = false;
                    }
                }
            });

            // The live makeup controller gets the camera before any UI-thread setup is posted.
            getCamera().getLiveMakeupCtrl().setCamera(camera, cameraId);
            // Continues on the UI thread, which in turn posts the preview start back to the camera
            // thread.
            setupCameraParameters(previewWidth, previewHeight);
            pendingStart.run();
            pendingStart = Runnables.doNothing();
        } catch (Exception e) {
            Log.e("CameraCtrl", "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ToastUtils.ToastBuilder().withDefaults().setText(AppContext.get().getResources().getText(
                            R.string.launcherNoCameraAvailable)).show();
                    onBackClicked();
                }
            });
        }
    }

    /**
     * UI-thread steps, in order: padding, camera manager binding, zoom, demo zoom, filters, then
     * posting the preview start. An exception is only logged, so the preview is not started.
     */
    private void setupCameraParameters(final int width, final int height) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateCameraPadding(width, height);

                    bindCameraToController();

                    zoomView.setCamera(camera);

                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }

                    applyFiltersOnPreview();

                    cameraThread.startPreviewAsync();
                } catch (Exception e) {
                    Log.e("CameraCtrl", "setupCameraParameters", e);
                }
            }
        });
    }

    /**
     * The angle comes from the current display rotation and the open camera id, and is given to
     * both the camera and the manager so touch focus uses the same orientation.
     */
    private void applyDisplayOrientation() {
        int previewAngle = LiveMakeupUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(previewAngle);
        cameraManager.setDisplayOrientation(previewAngle);
    }

    private void bindCameraToController() {
        cameraManager.setCamera(camera);
        cameraManager.setFacingBack(facingBack);
    }

    /**
     * Does nothing when no camera is open. Each failing step is logged, so release and clearing
     * still happen after a stopPreview error.
     */
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.logDebug("CameraCtrl", "stopCamera");

        // The frame rate listener is removed first, so the teardown raises no low-fps warning. The
        // -1 fps message marks the camera as closed in the debug view.
        cameraView.setRenderFrameRateListener(null);
        postFps(-1f);

        cameraManager.setCamera((Camera) null);

        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }

        getCamera().getLiveMakeupCtrl().onCameraStopped();

        try {
            camera.release();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }

        camera = null;
        zoomView.setCamera(null);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory2() {
        return currentTab;
    }

    /**
     * Returns true, meaning the key is consumed, for camera, enter and volume keys, whatever the
     * camera state.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public CameraFlags getCamera() {
        return previewController;
    }

    @Override
    public void setGuid(String guid) {
        // do nothing
    }

    @Override
    public boolean isLiveCamMode() {
        return false;
    }

    @Override
    public final void setUri(Uri inputUri) {
    }

    @Override
    public void setResultUri(Uri inputUri) {
    }

    @Override
    public void applySku(SkuUnit2 sku, int sourceTag) {
    }

    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public boolean isSponsored() {
        return false;
    }

    @Override
    public final boolean isFrontFacing() {
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setFlashOn(boolean on) {
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void resetView() {
    }

    /**
     * currentPanel is updated even when the activity guard fails, so it always reflects the latest
     * request. The transaction goes through two UI posts, and the guard is checked again before
     * committing because the activity may have finished in between.
     */
    private void showPanel(final LiveBaseFragment panel) {
        currentPanel = panel;

        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareWidgetPanel();

                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityGuard.of(activity).pass()) {
                            return;
                        }

                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.cameraPanelContainer, panel);
                        transaction.setCustomAnimations(0, 0, 0, 0);
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        // commitAllowingStateLoss lets the replacement commit even after the
                        // activity has saved its state.
                        transaction.commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    private void prepareWidgetPanel() {
        if (!(currentPanel instanceof LookPanel)) {
            return;
        }

        LookPanel look = (LookPanel) currentPanel;
    }

    /**
     * Inside applyOnPreview, demo parameters, an effect reset, the saved filter strength and the
     * default filter flag are applied every time. A new filter group is built only when the
     * installed filter is no longer the one kept in previewFilter.
     */
    private void applyFiltersOnPreview() {
        previewController.applyOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.logDebug("CameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter filter = getCamera().getLiveMakeupCtrl().getLiveFilter();

                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    filter.applyDemoParameters(LiveDemoConfigHelper.getInstance().getFilterParameters());
                }

                getCamera().getLiveMakeupCtrl().resetEffects();
                getCamera().getLiveMakeupCtrl().setFilterStrength(PreferenceHelper.getFilterStrength());
                getCamera().getLiveMakeupCtrl().setDefaultFilterEnabled(defaultFilterOn);

                if (previewFilter != null && previewFilter == cameraView.getFilter()) {
                    return;
                }

                previewFilter = new FilterGroup() {
                    @Override
                    public void onOutputSizeChanged(int width, int height) {
                        Log.logDebug("CameraCtrl", "onOutputSizeChanged width " + width + " height "
                                + height);
                        super.onOutputSizeChanged(width, height);
                        // Example: an output size of 0x0 sets this to false, and 1080x1920 sets it
                        // to true.
                        outputSizeValid = width > 0 && height > 0;
                    }
                };
                previewFilter.addFilter(filter);
                cameraView.setFilter(previewFilter);
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // The visibility flag is stored in intentFromCamera.
        intentFromCamera = visible;
    }

    @Override
    public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getCategories();
    }

    @Override
    public LiveCategoryCtrl getPanelController() {
        return categoryCtrl;
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    /**
     * Picks the preview size from the stored benchmark score and frame size, aiming for
     * getTargetFps. The format is NV21, which is the layout the preview callback passes on as raw
     * bytes.
     */
    private CameraSize configurePreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();

        float benchmarkScore = QuickLaunchPreferenceHelper.Benchmark.getBenchmarkScore();
        FrameSize targetSize = QuickLaunchPreferenceHelper.Benchmark.getFrameSize();
        // Pixel count of the stored frame size, for example 1280x720 gives 921600.
        float megapixels = targetSize.getWidth() * targetSize.getHeight();
        benchmarkResult = LiveMakeupBenchmark.selectPreviewSize(rawSupportedSizes, benchmarkScore, megapixels, getTargetFps());
        CameraSize bestPreviewSize = benchmarkResult.size;
        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkInfo(benchmarkResult);

        // Use the preview size as picture size when it is supported
        List<Camera.Size> supportSizes = parameters.getSupportedPictureSizes();
        for (Camera.Size supportSize : supportSizes) {
            if (supportSize.width == bestPreviewSize.width
                    && supportSize.height == bestPreviewSize.height) {
                parameters.setPictureSize(bestPreviewSize.width, bestPreviewSize.height);
            }
        }

        final List<String> supportedModes = parameters.getSupportedFocusModes();
        // AUTO focus is preferred, and CONTINUOUS_PICTURE is used only when AUTO is not supported.
        // If neither is supported, the focus mode is left as it was.
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
        getCamera().getLiveMakeupCtrl().setPreviewSize(new com.pf.pfcamera.model.PreviewSize(bestPreviewSize.width, bestPreviewSize.height));
        // Example: 640x480 makes this true. 1280x720 with a non-negative benchmark fps makes it
        // false.
        lowResPreview = (benchmarkResult.size.width == 640 && benchmarkResult.size.height == 480)
                || benchmarkResult.fps < 0;
        return bestPreviewSize;
    }

    /**
     * Sends message codes 2 to 6 for the debug preview size, estimated fps, bit rate and the CPU
     * and GPU benchmarks.
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.BenchmarkInfo benchmarkInfo) {
        uiHandler.obtainMessage(2, benchmarkInfo.size.width + "x" + benchmarkInfo.size.height).sendToTarget();
        uiHandler.obtainMessage(3, benchmarkInfo.fps).sendToTarget();
        uiHandler.obtainMessage(4, benchmarkInfo.bitRate).sendToTarget();
        uiHandler.obtainMessage(5, QuickLaunchPreferenceHelper.Benchmark.getCpuBenchmark()).sendToTarget();
        uiHandler.obtainMessage(6, QuickLaunchPreferenceHelper.Benchmark.getGpuBenchmark()).sendToTarget();
    }

    /**
     * Static padding from the last full-screen layout. adjustFullScreenLayout reapplies it when
     * the controller returns from PIP.
     */
    private static Rect fullScreenPadding;

    /**
     * Example: a 1280x720 preview is treated as width 720 and height 1280. The computed padding is
     * applied only in full-screen mode, while the preview rectangle is emitted in both modes.
     */
    private void updateCameraPadding(int width, int height) {
        if (draggableContainer == null) {
            draggableContainer = activity.findViewById(R.id.draggable_panel_container);
        }

        // The width & height is of the draggable panel
        final int panelWidth = draggableContainer.getWidth();
        final int panelHeight = draggableContainer.getHeight();

        // Make width the shorter side of the preview
        if (width > height) {
            //noinspection SuspiciousNameCombination
            final int previewWidth = height;
            final int previewHeight = width;
            width = previewWidth;
            height = previewHeight;
        }

        final Rect padding = computePreviewRect(width, height, panelWidth, panelHeight);
        emitPreviewRect(width, height, panelWidth, panelHeight);

        if (uiMode == UIMode.FULL_SCREEN) {
            fullScreenPadding = padding;
        }

        // Called from setupCameraParameters, which already runs on the UI thread, so runOnUiThread
        // runs this immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraAreaView != null) {
                    if (uiMode == UIMode.FULL_SCREEN) {
                        cameraAreaView.setPadding(padding.left, padding.top, padding.right,
                                padding.bottom);
                    }
                }
            }
        });
    }

    /**
     * Example, full screen with the preview at 720x1280, the panel at 1080x2160 and the category
     * bar's top at 1500: previewHeight is 1920, so bottom is 240 and the result is (0,0,0,240).
     * With a panel 1800 high, horizontal is 68, and the 16:9 branch gives newHeight 1920, top and
     * bottom -60, and left 0.
     */
    private Rect computePreviewRect(int width, int height, int panelWidth, int panelHeight) {
        int top = 0, bottom = 0, left = 0, right = 0;
        int horizontalRight = 0;
        final int previewHeight = height * panelWidth / width;
        // In PIP mode catchTop equals previewHeight, so the first branch gives a top of 0 and a
        // bottom equal to whatever panel height is left below the preview.
        final int catchTop = uiMode == UIMode.PIP ? previewHeight : categoryContainer.getTop();

        if (catchTop >= previewHeight) {
            top = catchTop - previewHeight;
            bottom = panelHeight - catchTop;
        } else if (panelHeight >= previewHeight) {
            bottom = panelHeight - previewHeight;
        } else {
            final int horizontal = panelWidth - (width * panelHeight / height);
            left = horizontal / 2;
            horizontalRight = horizontal - left;
        }

        if (Math.abs((float) height / width - 1.7777778f) <= 0.1 && left > 0) {
            // Make sure the height is fit to the screen:
            //   ((panelWidth - 2 * padding) / panelWidth) * y = panelHeight
            // where y is the height after applying full screen effect
            final int padding = left;
            final int newHeight = panelHeight * panelWidth / (panelWidth - 2 * padding);
            top = bottom = (panelHeight - newHeight) / 2;
            left = 0;
        } else {
            right = horizontalRight;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Fits the portrait preview inside the panel. Example: a 720x1280 preview in a 1080x2160 panel
     * gives 1080x1920. In a 1080x1800 panel it gives 1012x1800.
     */
    private void emitPreviewRect(int width, int height, int panelWidth, int panelHeight) {
        int rectWidth = panelWidth, rectHeight = panelHeight;
        final int previewHeight = height * panelWidth / width;

        if (panelHeight > previewHeight) {
            rectHeight = previewHeight;
        } else if (panelHeight < previewHeight) {
            rectWidth = width * panelHeight / height;
        }

        previewRectSubject.onNext(new Rect(0, 0, rectWidth, rectHeight));
    }

    /**
     * A fixed 15 fps target passed to selectPreviewSize.
     */
    private float getTargetFps() {
        return 15f;
    }

    /**
     * Loads the saved face reshaper and eye enlarger intensities into the spec manager before
     * every beauty mode is applied.
     */
    private void restoreEffectSettings() {
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());

        applyAllBeautyModes();
    }

    /**
     * Submits one effect job for each mode in BEAUTY_MODES, using the intensity currently held by
     * the spec manager.
     */
    private void applyAllBeautyModes() {
        for (BeautyMode mode : ApplyEffectCtrl.BEAUTY_MODES) {
            applyBeautyMode(mode,
                    MakeupSpecManager.getInstance().getIntensity(mode));
        }
    }

    private void applyBeautyMode(BeautyMode key, int value) {
        ApplyEffectCtrl.EffectJob job = getCamera().newEffectJob().setBeautyMode(key).setIntensity(value).build();

        previewController.applyEffect(job);
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    /**
     * What applyUiMode last applied. The starting values match the defaults of uiMode and
     * scaleRatio, so the first call with defaults does nothing.
     */
    private UIMode appliedUiMode = UIMode.FULL_SCREEN;
    private float appliedScaleRatio = 1.0f;

    /**
     * When applyImmediately is false, the mode is only stored and takes effect at the next
     * applyUiMode call, such as the one in onStart.
     */
    public void setUiMode(UIMode mode, float ratio, boolean applyImmediately) {
        uiMode = mode;
        scaleRatio = ratio;
        if (applyImmediately) {
            applyUiMode();
        }
    }

    private void applyUiMode() {
        // Float.compare checks for exact equality, so asking for 0.5f when 0.5f is already applied
        // does nothing.
        if (uiMode == appliedUiMode && Float.compare(scaleRatio, appliedScaleRatio) == 0) {
            return;
        }

        appliedUiMode = uiMode;
        appliedScaleRatio = scaleRatio;
        Log.logDebug("CameraCtrl", "applyUIModeChange appliedUIMode=" + appliedUiMode
                + ", appliedScaleRatio=" + appliedScaleRatio + ", identity="
                + System.identityHashCode(this));

        final DraggableView draggableView = findDraggableParent(rootView);
        if (draggableView instanceof DraggableLiveView) {
            ((DraggableLiveView) draggableView).onUiModeChanged();
        }

        if (cameraUiContainer == null) {
            cameraUiContainer = findView(R.id.cameraUiContainer);
        }

        setLoading(false);

        // Full screen shows the camera UI, panel and category containers. PIP hides only the
        // camera UI container and leaves the other two as they are.
        switch (uiMode) {
            case FULL_SCREEN: {
                Log.logDebug("CameraCtrl", "applyUIModeChange:FULL_SCREEN");
                rootView.setBackgroundResource(R.color.camera_dark_grey);
                animateToFullScreen();
                cameraUiContainer.setVisibility(View.VISIBLE);
                cameraPanelView.setVisibility(View.VISIBLE);
                categoryContainer.setVisibility(View.VISIBLE);
                break;
            }

            case PIP: {
                Log.logDebug("CameraCtrl", "applyUIModeChange:PIP");
                rootView.setBackgroundResource(R.color.transparent);
                animateToPip();
                cameraUiContainer.setVisibility(View.INVISIBLE);
                break;
            }

            default:
                // do nothing
                break;
        }
    }

    /**
     * The root view stays transparent until its next draw, then becomes opaque and gets the
     * full-screen layout.
     */
    private void animateToFullScreen() {
        rootView.setAlpha(0.0f);
        final DrawOnceListener drawListener = new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                rootView.setAlpha(1.0f);
                adjustFullScreenLayout();
            }
        });
        drawListener.register();
    }

    /**
     * Reapplies the saved full-screen padding, sizes the root view to the draggable view, hides
     * the parent and requests layout, and then maximizes the draggable view after the next global
     * layout pass.
     */
    private void adjustFullScreenLayout() {

        if (fullScreenPadding != null) {
            cameraAreaView.setPadding(fullScreenPadding.left, fullScreenPadding.top,
                    fullScreenPadding.right, fullScreenPadding.bottom);
        }

        // adjust rootView and parent size
        final DraggableView draggableView = findDraggableParent(rootView);
        if (draggableView != null) {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();

            // make the rootView the size of the draggable view
            params.width = draggableView.getWidth();
            params.height = draggableView.getHeight();
            rootView.setLayoutParams(params);
            Log.logDebug("CameraCtrl", "adjustFullScreenLayoutSizeImpl rootView:(" + params.width + "," + params.height + ")");

            View parent = (View) rootView.getParent();

            if (parent == null) {
                Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::parent is null");
                return;
            }

            parent.setAlpha(0.0f);
            parent.requestLayout();

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    maximizeDraggable(rootView);
                }
            });
        } else {
            Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::draggableView is null");
        }
    }

    /**
     * The draggable top view is resized to the full display height before it is maximized.
     */
    private void maximizeDraggable(View view) {
        DraggableView draggableView = findDraggableParent(view);
        if (draggableView != null) {
            Log.logDebug("CameraCtrl", "draggableView.maximize()");
            draggableView.setTopViewResize(true);
            draggableView.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
            draggableView.maximize();
        }
    }

    /**
     * Runs an action once, after the first draw that follows registration. The removal is posted
     * rather than done inside onDraw, because draw listeners cannot be removed during draw
     * dispatch. drawn guards against further draws arriving before the post runs.
     */
    private static final class DrawOnceListener implements ViewTreeObserver.OnDrawListener {
        private final View view;
        private final Runnable action;
        private boolean drawn;

        DrawOnceListener(View view, Runnable action) {
            this.view = view;
            this.action = action;
        }

        void register() {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // If the observer is no longer alive, nothing is registered and the action never runs.
            if (observer.isAlive()) {
                observer.addOnDrawListener(this);
            }
        }

        @Override
        public void onDraw() {
            if (drawn) {
                return;
            }

            drawn = true;
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnDrawListener(DrawOnceListener.this);
                    }
                    action.run();
                }
            });
        }
    }

    /**
     * After the first draw, waits for one preview rectangle: the latest one from the replay
     * subject, or the next emitted one if none exists yet. It then shows the root view and applies
     * the PIP layout.
     */
    private void animateToPip() {
        rootView.setAlpha(0.0f);
        DrawOnceListener drawListener = new DrawOnceListener(rootView, new Runnable() {
            private final Consumer<Rect> action = new Consumer<Rect>() {
                @Override
                public void accept(Rect rect) {
                    rootView.setAlpha(1.0f);
                    adjustPipLayout(rect);
                }
            };

            @Override
            public void run() {
                previewRectSubject.take(1L).subscribe(action);
            }
        });
        drawListener.register();
    }

    /**
     * Example: a 1012x1800 rectangle with scaleRatio 0.3 gives 540, which rounds to a height of
     * 544, and a width of round(544 * 1012 / 1800) = 306. The parent takes the full rectangle
     * size, and minimizing uses the full height.
     */
    private void adjustPipLayout(final Rect padding) {
        cameraAreaView.setPadding(0, 0, 0, 0);

        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.height = roundToMultiple(16, (int) (padding.height() * scaleRatio));
        params.width = Math.round(params.height * (float) padding.width() / padding.height());
        rootView.setLayoutParams(params);
        Log.logDebug("CameraCtrl", "adjustPipLayoutSizeImpl rootView:(" + params.width + "," + params.height + ")");

        final int pipHeight = padding.height();
        View parent = (View) rootView.getParent();
        ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
        parentParams.width = padding.width();
        parentParams.height = pipHeight;
        parent.setLayoutParams(parentParams);
        Log.logDebug("CameraCtrl", "adjustPipLayoutSizeImpl parent:(" + parentParams.width + "," + parentParams.height + ")");
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                minimizeDraggable(rootView, pipHeight);
            }
        });
    }

    /**
     * Rounds to the nearest multiple, with ties going up. Example: 540 gives 544. 536 is 8 away
     * from both 528 and 544, so it also gives 544.
     */
    private int roundToMultiple(int multiple, int number) {
        if (number % multiple != 0) {
            int down = number / multiple;
            int up = down + 1;
            if (up * multiple - number <= number - down * multiple) {
                number = up * multiple;
            } else {
                number = down * multiple;
            }
        }
        return number;
    }

    /**
     * Sets the top view to the PIP height with the panel control's bottom margin, then minimizes.
     */
    private static void minimizeDraggable(View view, int pipHeight) {
        DraggableView draggableView = findDraggableParent(view);
        if (draggableView != null) {
            Log.logDebug("CameraCtrl", "draggableView.minimize()");
            draggableView.setTopViewResize(true);
            draggableView.setTopViewHeight(pipHeight);
            draggableView.setTopViewMarginBottom(CameraPanelUIControl.getBottomMargin());
            draggableView.minimize();
        }
    }

    /**
     * Returns the nearest DraggableView ancestor, or null when no ancestor is one.
     */
    private static DraggableView findDraggableParent(View view) {
        ViewParent parent = view.getParent();

        while (parent != null) {
            if (parent instanceof DraggableView) {
                return (DraggableView) parent;
            }

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Sends the template GUID as message code 8 for the debug view, then lets the live makeup
     * controller apply the sticker.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(FunStickerTemplate template) {
        uiHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return previewController.getLiveMakeupCtrl().applyFunSticker(template);
    }

    /**
     * Attached to every effect future submitted through the preview controller. On success the
     * panel is refreshed. On failure the error is only logged.
     */
    private final class EffectFutureCallback extends FileDownloadCallback {
        private final Class<?> targetClass;

        EffectFutureCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(Object result) {
            // Relies on the future's result being an EffectJob. Any other type throws
            // ClassCastException here.
            onEffectApplied((ApplyEffectCtrl.EffectJob) result);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectJob job) {
            refreshPanel();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.logDebug("CameraCtrl", "", t);
        }

        private void refreshPanel() {
            // Reloads only when the job targeted LookPanel.class and the current panel is the eye
            // shadow panel.
            if (targetClass == LookPanel.class) {
                LiveBaseFragment panel = currentPanel;
                if (panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) panel).reload();
                }
            }
        }
    }

    /**
     * Handler.dispatchMessage runs a posted runnable before it consults this callback, so only
     * plain messages get here. Codes 1 to 6 and 8 update a debug text view and return true. Other
     * codes return false.
     */
    private class BenchmarkTextCallback implements Handler.Callback {
        private final TextView fpsTextView;
        private final TextView previewSizeTextView;
        private final TextView estimatedFpsTextView;
        private final TextView videoBitRateTextView;
        private final TextView cpuBenchmarkTextView;
        private final TextView gpuBenchmarkTextView;
        private final TextView funStickerGuidTextView;

        /**
         * The views are looked up from rootView when this callback is built, which happens in the
         * controller's constructor after rootView is assigned.
         */
        BenchmarkTextCallback() {
            fpsTextView = PipCameraCtrl.this.findView(R.id.cameraFpsTextView);
            previewSizeTextView = PipCameraCtrl.this.findView(R.id.previewSizeTextView);
            estimatedFpsTextView = PipCameraCtrl.this.findView(R.id.estimatedFpsTextView);
            videoBitRateTextView = PipCameraCtrl.this.findView(R.id.videoBitRateTextView);
            cpuBenchmarkTextView = PipCameraCtrl.this.findView(R.id.cpuBenchmarkTextView);
            gpuBenchmarkTextView = PipCameraCtrl.this.findView(R.id.gpuBenchmarkTextView);
            funStickerGuidTextView = PipCameraCtrl.this.findView(R.id.funStickerGuidTextView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    fpsTextView.setText("FPS : " + msg.obj);
                    return true;
                case 2:
                    previewSizeTextView.setText("Preview Size : " + msg.obj);
                    return true;
                case 3:
                    estimatedFpsTextView.setText("Estimated FPS : " + msg.obj);
                    return true;
                case 4:
                    videoBitRateTextView.setText("Video Bit Rate : " + msg.obj);
                    return true;
                case 5:
                    cpuBenchmarkTextView.setText("CPU Benchmark : " + msg.obj);
                    return true;
                case 6:
                    gpuBenchmarkTextView.setText("GPU Benchmark : " + msg.obj);
                    return true;
                case 8:
                    funStickerGuidTextView.setText("Fun Sticker GUID : " + msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    }
}
