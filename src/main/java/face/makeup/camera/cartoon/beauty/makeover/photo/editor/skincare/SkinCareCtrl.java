/*
 * Runs a live skin-analysis camera page. It opens a camera on a background executor, crops each
 * NV21 preview frame to the render surface's aspect ratio and passes it to the live makeup
 * controller, then shows the streamed skin reports and capture-quality checks as scores and
 * indicators. When a report has every field non-zero, a three-step countdown triggers an automatic
 * capture. That capture is merged with the last live report and shown in a before/after compare
 * view, where single scores can be re-rendered, saved as a daily record, or used to jump to the
 * diary or acne pages. The compare view's visibility is the only record of whether a result is
 * showing, and startCamera opens a device only while the screenOn, resumed and surfaceReady flags
 * are all true. The host must call create before the other lifecycle methods, and destroy last,
 * because destroy unregisters what create registered.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.PreviewFilter;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugDump;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.SensorHelper;
import com.pf.common.utility.SessionTimer;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.camera.ShutterController;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.makeupcam.utility.LiveMakeupUtils;
import com.pf.pfcamera.camera.Size;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkincarePreview;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkincareScore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneDiagnosticEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSkincareLivecam;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.makeup.MakeupFilterFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.AppPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne.SkinScoreInputDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne.TutorialDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrandCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CloudBenchmark;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LocationTracker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.SkinCareCompareView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.TutorialHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.FrameSize;
import w.dialogs.AlertDialog;

/**
 * Implements the surface callbacks so that camera opening follows the preview surface, and both
 * daily-record listeners so the diary and acne buttons refresh when stored records change. As the
 * skin listener it gets live reports and check results only after firstFrameTask attaches it;
 * pause and showResult detach it again.
 */
public final class SkinCareCtrl implements SurfaceHolder.Callback, CameraPageView, AcneDaily.Listener, SkinCareDaily.Listener, SkinCare.SkinListener {
    private static final String TAG = "SkinCareCtrl";
    /**
     * Shared by every instance, so only the first caller of showLiveMakeupHint gets past its
     * getAndSet; nothing in this class sets it back to false.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean(false);
    /**
     * Incremented in create to build a separate brand-center registry key for each controller, for
     * example SkinCareBrandCenter1 for the first and SkinCareBrandCenter2 for the next.
     */
    private static int brandCenterSeq;
    /**
     * Static, so the low-frame-rate hint is triggered from the frame-rate listener at most once
     * per process, even across new controllers.
     */
    private static boolean lowFpsHintArmed = true;

    private final Activity activity;
    private final EditorHost host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final CloseListener closeListener;
    private final ClickGuard clickWrapper;
    /**
     * Handler on the main looper. Its callback renders the debug benchmark messages, and it is
     * also used to post UI work from camera and capture threads.
     */
    private final Handler handler;
    private final LocationHelper locationHelper;
    /**
     * Queues camera open, close and facing switches on the shared camera executor, away from the
     * main thread.
     */
    private final CameraWorker cameraWorker;
    /**
     * Built as a subclass in the constructor. Its live controller does the frame processing,
     * capture and skin analysis for the whole page.
     */
    private final CameraFlags cameraSession;
    private ShutterController shutterController;
    /**
     * Set by selectPreviewSize when the chosen preview is 640x480 or the benchmark estimate is
     * negative; only the low-frame-rate hint reads it.
     */
    private boolean lowPerformance;
    private LiveMakeupBenchmark.BenchmarkResult benchmarkResult;
    private PreviewFilter previewFilter;
    /**
     * Written by the preview filter's output-size callback, which may run off the main thread,
     * hence volatile. captureAndAnalyze refuses to capture until it is true.
     */
    private volatile boolean previewReady;
    private IndicatorView2 lightingIndicatorView;
    private IndicatorView2 faceIndicatorView;
    private IndicatorView2 faceInCircleIndicator;
    private FocusAreaView focusArea;
    /**
     * Set on the main handler by updateAspectRatio, so isCameraReady can trail a newly opened
     * camera by one posted message.
     */
    private boolean wideAspect;
    private boolean compareMode;
    /**
     * True while a countdown task runs. isLiveCamMode returns it, and each countdown step checks
     * it before counting on.
     */
    private boolean countdownActive;
    private LiveMakeupCtrl.CaptureResult captureResult;
    /**
     * Set when resume finds a result already showing. resumeFromAnalysis then leaves reopening to
     * the surface callbacks instead of calling reopenCamera.
     */
    private boolean pendingResume;
    /**
     * Private copy of the latest live report, or null while in landscape. captureAndAnalyze needs
     * it complete, and mergeWithLastReport changes it in place.
     */
    private SkinCare.SkinAnalysisReport lastReport;
    private OrientationEventListener orientationListener;
    private SensorHelper sensorHelper;
    private boolean hasSkinRecords;
    private SessionTimer sessionTimer;
    private SkinCareBrandCenter brandCenter;
    private String brandCenterKey;
    /**
     * Non-null only while a countdown is pending. showReport creates it; pause, resetPreviewUi and
     * showReport's incomplete-report path cancel it and null it.
     */
    private ShotAndCountdownTimer countdownTimer;
    private boolean paused;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextView detectAcneText;
    private TextView skinDiaryText;
    private TextView bottomBarText;
    private View cameraFacingButton;
    private View cameraDailyButton;
    private View cameraBackButton;
    private View skinDetectRegion;
    private View skinScoreRegion;
    private View scorePanel;
    private View cameraHelpButton;
    private View compareButton;
    private View faceCenterRegion;
    private SkinCareCompareView compareView;
    private TextView skinAgeText;
    private TextView faceCenterWarningText;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private View skinHealthView;
    private View skinDiaryButton;
    private View acneButton;
    private Display display;
    private Camera camera;
    private FocusController focusController;
    private int cameraId;
    /**
     * These three flags gate startCamera: the screen is on, the host is resumed, and the preview
     * surface exists. If any is false, startCamera returns without opening a device.
     */
    private final AtomicBoolean screenOn;
    private final AtomicBoolean resumed;
    private final AtomicBoolean surfaceReady;
    private boolean backFacing;
    private final boolean beautyEnabled;
    private final boolean countdownSoundEnabled;
    private final boolean faceTrackingEnabled;
    private boolean quickLaunch;
    /**
     * Cleared each time a camera opens. While it is true, the orientation listener and both skin
     * callbacks ignore their input.
     */
    private final AtomicBoolean previewSuspended;
    private final ScoreView[] scoreViews;
    /**
     * Quarter-turn index from 0 to 3 last seen by the orientation listener. The listener only acts
     * when a new reading differs from it.
     */
    private int screenRotation;
    /**
     * True while the device is held in landscape. Live reports are then replaced by null, and
     * check results reset the indicators.
     */
    private final AtomicBoolean landscapeWarning;
    /**
     * Score the user last picked. It is passed when launching the diary and set back to ALL when
     * returning to the preview.
     */
    private SkinCareDaily.Score currentScore;
    /**
     * Counts the results shown during this page's life and is sent as the picture count with the
     * preview analytics events.
     */
    private int analysisCount;
    private final AccountManager.AccountListener accountListener;
    private BroadcastReceiver screenReceiver;
    private final GPUImageRenderer.FrameRateListener frameRateListener;
    /**
     * Gets one item for every drawn preview frame after the first. waitForFirstFrame takes a
     * single item to reveal the preview.
     */
    private final PublishSubject<Object> shotSubject;
    private Disposable shotDisposable;
    private Disposable frameRateSampling;
    /**
     * Run once after each successful camera open and then reset to a no-op; no other value is
     * assigned to it anywhere in the class.
     */
    private Runnable pendingAction;
    private final View.OnClickListener scoreClick;
    private final View.OnClickListener compareClick;
    /**
     * Posted one second after the first preview frame to attach this controller as skin listener.
     * pause removes it, so a late post cannot reattach the listener after the camera closes.
     */
    private final Runnable firstFrameTask;

    /**
     * The listeners created first only read fields when they fire, so building them before the
     * final fields are set is fine. rootView must be assigned before the handler, because
     * BenchmarkCallback looks up its text views in its field initialisers. The session is built
     * with one scale type and then switched to FIT_XY on the GPU image.
     */
    SkinCareCtrl(final Activity activity, final EditorHost host, final View rootView, final GPUImageCameraView cameraView, final CloseListener closeListener) {
        this.screenOn = new AtomicBoolean(false);
        this.resumed = new AtomicBoolean(false);
        this.surfaceReady = new AtomicBoolean(false);
        this.backFacing = false;
        this.beautyEnabled = PreferenceHelper.isBeautyEnabled();
        this.countdownSoundEnabled = PreferenceHelper.isCountdownSoundEnabled();
        this.faceTrackingEnabled = PreferenceHelper.isFaceTrackingEnabled();
        this.quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        this.previewSuspended = new AtomicBoolean(false);
        this.scoreViews = new ScoreView[5];
        this.screenRotation = -1;
        this.landscapeWarning = new AtomicBoolean(false);
        this.currentScore = SkinCareDaily.Score.ALL;
        this.analysisCount = 0;
        // When an account operation succeeds, saves the current result and relaunches with the
        // flag set to true. Both outcomes unregister this listener, so it acts at most once.
        this.accountListener = new AccountManager.AccountListener() {
            @Override
            public void onSuccess() {
                if (SkinCareCtrl.this.activity != null) {
                    SkinCareCtrl.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SkinCareCtrl.this.saveAndExit(true);
                        }
                    });
                }
                AccountManager.removeListener(SkinCareCtrl.this.accountListener);
                Log.debug(SkinCareCtrl.TAG, "SkinCareCtrl onSuccess");
            }

            @Override
            public void onFail(final int n) {
                AccountManager.removeListener(SkinCareCtrl.this.accountListener);
                Log.e(SkinCareCtrl.TAG, "SkinCareCtrl onFail");
            }
        };
        // Screen-on also marks the surface ready, so a later resume or surfaceCreated can open the
        // camera. The camera-button action it is also registered for matches neither branch and
        // only reaches the log line.
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    SkinCareCtrl.this.screenOn.set(false);
                } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    SkinCareCtrl.this.screenOn.set(true);
                    SkinCareCtrl.this.surfaceReady.set(true);
                }
                Log.debug("isScreenOn", String.valueOf(SkinCareCtrl.this.screenOn.get()));
            }
        };
        this.frameRateListener = new GPUImageRenderer.FrameRateListener() {
            // Rates are sent to the debug display only when live-fps debugging or the demo fps
            // display is configured; the low-fps hint check below runs either way.
            private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps();
            private final PublishSubject<Float> frameRateSubject = PublishSubject.create();
            // sample keeps at most one rate per 500 ms, so the debug label updates about twice a
            // second however fast frames render. Errors are only logged.
            private final Disposable frameRateDisposable = this.frameRateSubject.sample(500L, TimeUnit.MILLISECONDS)
                    .subscribe(fps -> SkinCareCtrl.this.postFrameRate(fps), RxSchedulers.LOG_ERROR);

            {
                // The instance initialiser passes the subscription to the outer field so that
                // destroy can dispose it.
                SkinCareCtrl.this.frameRateSampling = frameRateDisposable;
            }

            @Override
            public void onFrameRate(final float n) {
                if (this.debugEnabled) {
                    this.frameRateSubject.onNext(n);
                }
                // Fires when a frame renders below 10 fps on a device marked low-performance, no
                // hint dialog is open and the static flag is still armed. Disarming before posting
                // stops later slow frames from queueing more dialogs.
                if (n < 10.0f && SkinCareCtrl.this.lowPerformance && !SkinCareCtrl.hintShowing.get() && SkinCareCtrl.lowFpsHintArmed) {
                    SkinCareCtrl.lowFpsHintArmed = false;
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SkinCareCtrl.this.showLiveMakeupHint(true);
                        }
                    });
                }
            }
        };
        this.shotSubject = PublishSubject.create();
        // Starts disposed so pause can dispose it safely before any first-frame subscription
        // exists.
        this.shotDisposable = io.reactivex.disposables.Disposables.disposed();
        this.pendingAction = Runnables.doNothing();
        this.scoreClick = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkinCareCtrl.this.onScoreSelected(view, true);
            }
        };
        this.compareClick = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each tap flips between comparing and not comparing the before and after images.
                if (SkinCareCtrl.this.compareMode) {
                    SkinCareCtrl.this.stopCompare();
                } else {
                    SkinCareCtrl.this.startCompare();
                }
            }
        };
        this.firstFrameTask = new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.cameraSession.getLiveCtrl().setSkinListener(SkinCareCtrl.this);
            }
        };
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.closeListener = closeListener;
        this.clickWrapper = new ClickGuard();
        this.handler = new Handler(Looper.getMainLooper(), new BenchmarkCallback());
        this.locationHelper = new LocationHelper(activity, null);
        this.cameraWorker = new CameraWorker(this);
        // applyEffect attaches a ResultCallback to every effect future. createTask makes the job
        // run inline on whichever executor calls the Callable, returning the same job.
        this.cameraSession = new CameraFlags(cameraView, MakeupFilterFactory.createMakeupFilter(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(final Class<?> clazz, final ApplyEffectCtrl.EffectJob effectJob) {
                return FutureHelper.addCallback(super.applyEffect(clazz, effectJob), new ResultCallback(clazz));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectJob> createTask(final ApplyEffectCtrl.EffectJob effectJob) {
                return new Callable<ApplyEffectCtrl.EffectJob>() {
                    @Override
                    public ApplyEffectCtrl.EffectJob call() throws Exception {
                        effectJob.apply();
                        return effectJob;
                    }
                };
            }
        };
        // The first facing comes from the launching intent and defaults to front. startCamera
        // later overwrites it with the facing of the device actually opened.
        this.backFacing = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.cameraSession.getLiveCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        this.cameraSession.getLiveCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());
        final TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        this.cameraSession.getLiveCtrl().setLiveMakeupParams((cameraConfig != null) ? cameraConfig.toLiveMakeupParams() : null);
        // Puts the live controller into skin-care mode, selects skin toner, and applies the makeup
        // spec with face reshaper and eye enlarger intensity set to zero.
        this.cameraSession.getLiveCtrl().setSkinCareMode(true);
        this.cameraSession.setEffectState(this.cameraSession.getEffectState().select(BeautyMode.SKIN_TONER).build());
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        MakeupSpecManager.getInstance().apply();
    }

    /**
     * Generic lookup in the root view. The return type is inferred from the assignment, so a wrong
     * target type fails only at run time, with a ClassCastException at the caller.
     */
    private <V extends View> V findView(final int n) {
        return this.rootView.findViewById(n);
    }

    /**
     * Back has two meanings. With a result showing, it returns to the live preview and restarts
     * the session timer. Otherwise it marks the live cam inactive and asks the close listener, if
     * there is one, to close the page.
     */
    private void handleBack() {
        if (this.isResultShown()) {
            this.resumeFromAnalysis();
            this.resetSessionTimer();
            SkincarePreview.event("back").setPage("cam_preview").send();
            YMKSkincareLivecam.event("show").send();
        } else {
            // live camera back click
            YMKSkincareLivecam.event("back").send();
            YMKSkincareLivecam.setLiveCamActive(false);

            final CloseListener listener = this.closeListener;
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    @SuppressLint("CheckResult")
    public void create() {
        Log.debug(TAG, "Create");
        this.display = this.activity.getWindowManager().getDefaultDisplay();
        this.screenRotation = this.display.getRotation() / 90;
        this.shutterController = new ShutterController(this.activity);
        // bindViews needs the shutter controller built just above, and setupListeners then wires
        // the buttons that bindViews found.
        this.bindViews();
        this.setupListeners();
        this.registerScreenReceiver();
        this.brandCenter = new SkinCareBrandCenter();
        // Subscribes with an empty consumer so the brand center's stream is active; errors are
        // only logged.
        this.brandCenter.observe().subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR);
        brandCenterKey = "SkinCareBrandCenter" + (++brandCenterSeq);
        // The same key is put into the diary and acne launch intents, so those pages can look up
        // this brand-center instance.
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        this.refreshQuickLaunch();
        LiveMakeupUtils.init(this.activity);
        Log.debug(TAG, "setIntentFromCamera to false");
        // Resets shared status for this page: no auto save, no pending detection and an empty list
        // of detected faces.
        StatusManager.getInstance().setAutoSave(false);
        StatusManager.getInstance().setDetectionPending(false);
        StatusManager.getInstance().setDetectedFaces((Collection) Collections.emptyList());
        // Must run after bindViews, which creates focusController; called earlier it would hand
        // over null.
        this.cameraSession.getLiveCtrl().setFocusController(this.focusController);
        SkinCareDaily.registerListener(this);
        // Listeners are registered before loading. onSkinRecordsChanged and onAcneRecordsChanged
        // recheck the button state whenever a store reports changes.
        SkinCareDaily.load(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.registerListener(this);
        AcneDaily.load(SkinCareDaily.Period.TITLE_1W, false);
        // On the first visit, with the intro test enabled and the activity still usable, analysis
        // is switched off until the tutorial closes. Closing it clears the preference and turns
        // analysis back on. applyDefaultSettings checks the same preference, so it does not enable
        // analysis while the dialog is still up.
        if (ABTestController.isSkinCareIntroEnabled() && AppPreferences.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) && ActivityGuard.of(this.activity).pass()) {
            this.cameraSession.getLiveCtrl().setSkinAnalysisEnabled(false);
            final TutorialDialog tutorialDialog = new TutorialDialog(this.activity);
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    AppPreferences.getInstance().putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    SkinCareCtrl.this.cameraSession.getLiveCtrl().setSkinAnalysisEnabled(true);
                }
            });
            tutorialDialog.show();
        }
    }

    public void start() {
        Log.debug(TAG, "Start");
        this.focusArea.start();
    }

    /**
     * Clears the static busy flag first so that idle checks pass. With no result showing, it
     * resets the preview UI and opens the camera now if the surface exists, or waits for
     * surfaceCreated. With a result showing, it only re-shows the saved report and marks the
     * resume as pending.
     */
    public void resume() {
        Log.debug(TAG, "Resume");
        this.paused = false;
        LiveMakeupCtrl.setBusy(false);
        this.resumed.set(true);
        if (!this.isResultShown()) {
            this.resetPreviewUi();
            this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With only one camera the switch button is hidden; INVISIBLE keeps its place in the
            // layout.
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            // pause always clears surfaceReady, so after a pause this is true only if a screen-on
            // broadcast arrived in between. Otherwise surfaceCreated opens the camera once the
            // surface exists.
            if (this.surfaceReady.get()) {
                this.cameraWorker.openCamera();
            } else {
                // Keeps the preview transparent and toggles visibility so the view ends up
                // visible. surfaceCreated then finds screenOn and resumed already set, and opens
                // the camera.
                this.setPreviewAlpha(false);
                this.cameraView.setVisibility(View.INVISIBLE);
                this.cameraView.setVisibility(View.VISIBLE);
            }
            this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            this.orientationListener.enable();
            YMKSkincareLivecam.resetSession();

            // show skinCare click event
            YMKSkincareLivecam.event("show").send();

            // preview duration start
            final SessionTimer timer = this.sessionTimer;
            // The first resume creates the timer; later resumes restart the one that pause paused.
            if (timer == null) {
                this.sessionTimer = new SessionTimer();
            } else {
                timer.start();
            }
        } else {
            // captureResult is non-null here, since a result can only be showing after
            // finishCapture stored one.
            this.pendingResume = true;
            this.showReport(this.captureResult.report, false);
            // show skinCare click event
            SkincarePreview.event("show").setAcneCamShow(this.acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
        }
        // The sensor helper and live controller resume on both paths, and the location helper only
        // in quick-launch mode.
        this.sensorHelper.start(this.faceCenterWarningText);
        this.cameraSession.getLiveCtrl().onResume();
        if (this.quickLaunch) {
            this.locationHelper.setEnabled(true);
        }
    }

    /**
     * Order matters. The first-frame task and the skin listener are removed before the camera
     * closes, and the three gates are cleared so that a racing surface callback cannot reopen it.
     * Closing is queued on the camera executor, so the device may stay open briefly after pause
     * returns.
     */
    public void pause() {
        Log.debug(TAG, "Pause");
        this.locationHelper.setEnabled(false);
        this.orientationListener.disable();
        this.sensorHelper.stop();
        this.handler.removeCallbacks(this.firstFrameTask);
        this.cameraSession.getLiveCtrl().setSkinListener((SkinCare.SkinListener) null);
        this.cameraWorker.closeCamera();
        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);
        this.setPreviewAlpha(false);
        this.cameraSession.getLiveCtrl().stopProcessing();
        this.cameraSession.getLiveCtrl().onPause();
        // Drops a pending first-frame reveal so it cannot make the hidden preview opaque after the
        // pause.
        this.shotDisposable.dispose();
        final SessionTimer timer = this.sessionTimer;
        if (timer != null) {
            timer.pause();
        }
        this.paused = true;
        // A running countdown is cancelled so that no automatic capture fires while paused.
        final ShotAndCountdownTimer timerTask = this.countdownTimer;
        if (timerTask != null) {
            timerTask.cancel();
            this.countdownTimer = null;
        }
    }

    public void stop() {
        Log.debug(TAG, "Stop");
        this.focusArea.stop();
    }

    /**
     * Must follow create, since it unregisters the receiver that create registered. The original
     * result bitmap is recycled before hideResult releases the compare view, and the daily-store
     * listeners are removed last.
     */
    public void destroy() {
        Log.debug(TAG, "Destroy");
        AccountManager.removeListener(this.accountListener);
        this.activity.unregisterReceiver(this.screenReceiver);
        this.frameRateSampling.dispose();
        this.shutterController.release();
        final LiveMakeupCtrl.CaptureResult result = this.captureResult;
        if (result != null && result.originalImage != null) {
            Log.debug("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            this.captureResult.originalImage.recycle();
        }
        this.hideResult();
        this.cameraSession.getLiveCtrl().release();
        SkinCareDaily.unregisterListener(this);
        AcneDaily.unregisterListener(this);
    }

    /**
     * Accepts KeyEvent codes 27 (camera) and 66 (enter), plus any key that CameraCtrl treats as a
     * shutter key.
     */
    public boolean isCaptureKey(final int n) {
        return n == 27 || n == 66 || CameraCtrl.isShutterKey(n);
    }

    /**
     * Claims volume up and down (24, 25) and the camera key (27). Back (4) is claimed only while
     * the live controller reports busy.
     */
    public boolean isVolumeKey(final int n) {
        return n == 24 || n == 25 || n == 27 || (n == 4 && LiveMakeupCtrl.isBusy());
    }

    /**
     * Always returns true: back is fully handled here, either by returning to the preview or by
     * closing the page.
     */
    public boolean onBackPressed() {
        this.handleBack();
        return true;
    }

    /**
     * Opens only when screenOn and resumed both hold, so a surface created while paused does not
     * start the device.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        Log.debug(SkinCareCtrl.TAG, "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get()) {
            this.surfaceReady.set(true);
            this.cameraWorker.openCamera();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
        Log.debug(SkinCareCtrl.TAG, "surfaceChanged");
    }

    /**
     * Clears the gate, queues the close, and makes the preview transparent until the next
     * first-frame reveal.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        Log.debug(SkinCareCtrl.TAG, "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraWorker.closeCamera();
        this.setPreviewAlpha(false);
    }

    /**
     * Alpha is changed rather than visibility, so the surface view keeps its surface while hidden.
     */
    private void setPreviewAlpha(final boolean b) {
        this.cameraView.setAlpha(b ? 1.0f : 0.0f);
    }

    /**
     * Needs shutterController, because the FocusController built here takes it; create builds it
     * first.
     */
    private void bindViews() {
        this.focusArea = (FocusAreaView) this.findView(R.id.focusAreaView);
        this.cameraFacingButton = this.findView(R.id.cameraFacingButton);
        this.cameraDailyButton = this.findView(R.id.cameraDailyButton);
        this.cameraBackButton = this.findView(R.id.cameraBackButton);
        this.skinDetectRegion = this.findView(R.id.skinDetectRegion);
        this.skinScoreRegion = this.findView(R.id.skinScoreRegion);
        this.scorePanel = this.findView(R.id.scorePanel);
        this.focusController = new FocusController(this.shutterController, this.focusArea);
        this.compareView = (SkinCareCompareView) this.findView(R.id.detail_image);
        this.skinAgeText = (TextView) this.findView(R.id.skinAge);
        this.faceCenterWarningText = (TextView) this.findView(R.id.faceCenterWaringText);
        this.faceCenterRegion = this.findView(R.id.faceCenterRegion);
        this.countdownText = (TextView) this.findView(R.id.countdownTextView);
        this.takePhotoText = (TextView) this.findView(R.id.takePhotoText);
        this.compareButton = this.findView(R.id.compareButton);
        this.totalScoreText = (TextView) this.findView(R.id.totalScore);
        this.skinHealthText = (TextView) this.findView(R.id.skinHealthText);
        this.skinHealthView = this.findView(R.id.skinHealth);
        this.skinDiaryButton = this.findView(R.id.skinDiaryBtn);
        // The analytics event is sent on every tap, but the diary opens only while a result is
        // showing.
        this.skinDiaryButton.setOnClickListener(this.clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkincarePreview.event("skin_diary").setPicNum(SkinCareCtrl.this.analysisCount).setPage("cam_preview").send();
                if (SkinCareCtrl.this.isResultShown()) {
                    SkinCareCtrl.this.openSkinDiary();
                }
            }
        }));
        this.acneButton = this.findView(R.id.dectecAcneBtn);
        // Starts the acne camera, passing on the back-to-makeup-cam flag, the brand-center key and
        // this page's activity class as the back target, then finishes this activity.
        this.acneButton.setOnClickListener(this.clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkincarePreview.event("acne_cam").setPicNum(SkinCareCtrl.this.analysisCount).setPage("cam_preview").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);
                final Intent intent = new Intent(SkinCareCtrl.this.activity, AcneCamActivity.class);
                intent.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", SkinCareCtrl.this.activity.getIntent() != null && SkinCareCtrl.this.activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false));
                intent.putExtra("BRAND_CENTER_KEY", SkinCareCtrl.this.brandCenterKey);
                intent.putExtra(Globals.getAppContext().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                SkinCareCtrl.this.activity.startActivity(intent);
                SkinCareCtrl.this.activity.finish();
            }
        }));
        // Index i of SCORE_VIEW_IDS must match Score ordinal i, because every later lookup indexes
        // scoreViews by ordinal.
        for (int i = 0; i < this.scoreViews.length; ++i) {
            this.scoreViews[i] = new ScoreView(this.findView(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }
        // Each indicator pairs a panel with its label; onCheckResult sets their levels.
        this.lightingIndicatorView = new IndicatorView2(R.id.detectLightingPanel, R.id.detectLighting);
        this.faceIndicatorView = new IndicatorView2(R.id.detectFacePanel, R.id.detectFace);
        this.faceInCircleIndicator = new IndicatorView2(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        // The debug overlay is shown under the same condition that BenchmarkCallback checks before
        // writing to it.
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        this.loadSkinRecords();
        this.loadAcneRecords();
        this.setupTutorialButton();
        this.detectAcneText = (TextView) this.findView(R.id.detectAcneText);
        this.skinDiaryText = (TextView) this.findView(R.id.skinDiaryText);
        this.bottomBarText = (TextView) this.findView(R.id.bottomBarTextSample);
        setAnalyzeButtonText(this.bottomBarText);
        // Waits for the first layout in which the acne button is visible, copies the sample
        // label's pixel text size to both bottom labels, then removes itself, so the copy happens
        // once.
        this.bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
                if (SkinCareCtrl.this.acneButton.getVisibility() == View.VISIBLE) {
                    SkinCareCtrl.this.bottomBarText.removeOnLayoutChangeListener(this);
                    final float textSize = SkinCareCtrl.this.bottomBarText.getTextSize();
                    SkinCareCtrl.this.detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    SkinCareCtrl.this.skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });
    }

    /**
     * Puts the longer of the two localised labels into the view, with ties going to the acne
     * label. For example, with 10 and 12 characters the analyze label is used.
     */
    public static void setAnalyzeButtonText(final TextView textView) {
        final String string = AppContext.get().getString(R.string.detect_acne);
        final String string2 = AppContext.get().getString(R.string.analyze_skin);
        textView.setText((string.length() >= string2.length()) ? string : string2);
    }

    /**
     * The record check runs as a background task, and only the result callback touches the button.
     * With no signed-in user the result is false and the diary button is hidden.
     */
    private void loadSkinRecords() {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(final Void void1) throws PromisedTask.TaskError {
                final UserInfo info = AccountManager.getUserInfo();
                boolean b = false;
                if (info != null) {
                    final TreeMap<Date, SkinCareDaily.SkinRecord> records = SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W);
                    // Records loaded for one week are filtered against the current date with the
                    // three-month period; any remaining record makes the button visible.
                    final TreeMap<Date, SkinCareDaily.SkinRecord> recent = SkinCareDaily.filter(new Date(), records, SkinCareDaily.Period.TITLE_3M, false);
                    if (recent != null && !recent.isEmpty()) {
                        b = true;
                    }
                }
                return b;
            }
        }.execute(null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onResult(final Object result) {
                final Boolean b = (Boolean) result;
                SkinCareCtrl.this.hasSkinRecords = b;
                SkinCareCtrl.this.cameraDailyButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Does nothing while acne tracking is disabled. A true result restyles the diary button white
     * with a green icon and text, and gives the acne button its acne colour, a white icon and
     * text, and hides its red dot. A false result leaves the styling unchanged.
     */
    private void loadAcneRecords() {
        if (!AcneDaily.isEnabled()) {
            return;
        }
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(final Void void1) throws PromisedTask.TaskError {
                final UserInfo info = AccountManager.getUserInfo();
                boolean b = false;
                if (info != null) {
                    final TreeMap<Date, AcneDaily.AcneRecord> records = AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1W);
                    final TreeMap<Date, AcneDaily.AcneRecord> recent = AcneDaily.filter(new Date(), records, SkinCareDaily.Period.TITLE_3M, false);
                    if (recent != null && !recent.isEmpty()) {
                        b = true;
                    }
                }
                return b;
            }
        }.execute(null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onResult(final Object result) {
                if ((Boolean) result) {
                    SkinCareCtrl.this.skinDiaryButton.setBackgroundColor(Color.WHITE);
                    ((ImageView) SkinCareCtrl.this.skinDiaryButton.findViewById(R.id.skinDiaryImg)).setImageResource(R.drawable.ico_skincare_calendar_green);
                    ((TextView) SkinCareCtrl.this.skinDiaryButton.findViewById(R.id.skinDiaryText)).setTextColor(ResourceUtils.getColor(R.color.skin_care_main_style_color));
                    SkinCareCtrl.this.acneButton.setBackgroundColor(ResourceUtils.getColor(R.color.skin_care_acne_main_color));
                    ((ImageView) SkinCareCtrl.this.acneButton.findViewById(R.id.detectAcneImg)).setImageResource(R.drawable.ico_skincare_camera_wht_l);
                    ((TextView) SkinCareCtrl.this.acneButton.findViewById(R.id.detectAcneText)).setTextColor(Color.WHITE);
                    SkinCareCtrl.this.acneButton.findViewById(R.id.redDot).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Marks the live cam active and resets its session before any events are sent, keeps the
     * screen on, and registers this controller for surface events.
     */
    private void setupListeners() {
        YMKSkincareLivecam.setLiveCamActive(true);
        YMKSkincareLivecam.resetSession();
        this.cameraView.setKeepScreenOn(true);
        this.cameraView.getHolder().addCallback(this);
        // Ignored while the live controller is busy. The buttons are disabled first, and they are
        // enabled again when the new camera starts.
        this.cameraFacingButton.setOnClickListener(this.clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (LiveMakeupCtrl.isIdle(false, true)) {
                    SkinCareCtrl.this.setCameraButtonsEnabled(false);
                    SkinCareCtrl.this.cameraWorker.switchFacing();

                    // show skinCare click event
                    YMKSkincareLivecam.event("change_camera").send();
                }
            }
        }));
        this.cameraDailyButton.setOnClickListener(this.clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                SkincarePreview.event("see_diary").setPicNum(SkinCareCtrl.this.analysisCount).setPage("cam_preview").send();

                // With a result showing, the result is saved before the diary opens. Otherwise the
                // diary page is launched directly with the current score and facing, and this
                // activity finishes.
                if (SkinCareCtrl.this.isResultShown()) {
                    SkinCareCtrl.this.openSkinDiary();
                } else {
                    ActivityNavigator.launch(SkinCareCtrl.this.activity, SkinCareActivity.class, false, SkinCareCtrl.this.currentScore, SkinCareCtrl.this.backFacing, SkinCareCtrl.this.brandCenterKey, false);
                    SkinCareCtrl.this.activity.finish();

                    // Live cam skin_diary event
                    YMKSkincareLivecam.event("skin_diary").send();

                    YMKSkincareLivecam.setLiveCamActive(false);
                }
            }
        }));
        this.cameraBackButton.setOnClickListener(this.clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (LiveMakeupCtrl.isIdle(false, true)) {
                    SkinCareCtrl.this.handleBack();
                }
            }
        }));
        // Uses sensor rate 3, the normal rate. It acts only while a camera is open and the preview
        // is not suspended, and ignores -1, which the platform reports when the device lies flat.
        this.orientationListener = new OrientationEventListener(this.activity, 3) {
            @Override
            public void onOrientationChanged(final int orientation) {
                if (SkinCareCtrl.this.camera != null && orientation != -1 && !SkinCareCtrl.this.previewSuspended.get()) {
                    // Rounds degrees to the nearest quarter turn. 80 gives (125 % 360) / 90 = 1,
                    // and 350 gives 35 / 90 = 0, so readings from 315 to 44 all map to 0.
                    final int rotation = (orientation + 45) % 360 / 90;
                    if (rotation == SkinCareCtrl.this.screenRotation) {
                        return;
                    }
                    SkinCareCtrl.this.screenRotation = rotation;
                    // Rotations 1 and 3 are landscape. Entering landscape clears the scores and
                    // shows the landscape warning. Leaving it only clears the flag, and the next
                    // check result rewrites the warning text.
                    final boolean b = SkinCareCtrl.this.screenRotation == 1 || SkinCareCtrl.this.screenRotation == 3;
                    if (b != SkinCareCtrl.this.landscapeWarning.get()) {
                        SkinCareCtrl.this.landscapeWarning.set(b);
                        if (b) {
                            SkinCareCtrl.this.clearScores();
                            SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_landscape_warning));
                        }
                    }
                }
            }
        };
        this.sensorHelper = new SensorHelper(this.activity);
    }

    /**
     * Wraps each listener in the shared click guard. A null listener clears the click handler, and
     * null views are skipped.
     */
    private void setClickListeners(final View.OnClickListener onClickListener, final View... array) {
        for (final View view : array) {
            if (view != null) {
                if (onClickListener != null) {
                    view.setOnClickListener(this.clickWrapper.wrap(onClickListener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }
    }

    private void registerScreenReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.CAMERA_BUTTON");
        this.activity.registerReceiver(this.screenReceiver, intentFilter);
    }

    private void refreshQuickLaunch() {
        this.quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        this.applyCloudBenchmark();
    }

    /**
     * If a benchmark is already stored, or the camera permission is missing, it only refreshes the
     * low-end flag. Otherwise it fetches the cloud result, if there is one, and stores its source,
     * frame size and the CPU and GPU scores estimated from the model's fps and pixel count.
     */
    private void applyCloudBenchmark() {
        if (QuickLaunchPreferenceHelper.Settings.hasBenchmark() || !PermissionRequest.hasPermission(this.activity, "android.permission.CAMERA")) {
            CameraCompat.updateLowEndFlag();
            return;
        }
        final CloudBenchmark.BenchmarkResult getResult2 = CloudBenchmark.getResult2();
        if (getResult2 != null) {
            QuickLaunchPreferenceHelper.Settings.setSource(getResult2.source);
            final CloudBenchmark.DeviceModelFps model = getResult2.model;
            final FrameSize frameSize = new FrameSize(model.res_width, model.res_height);
            // Pixel count as a float; for example, 1280 x 720 gives 921600.
            final float n = frameSize.getWidth() * frameSize.getHeight();
            // Both estimates use the model's GPU fps. The mode 1 estimate becomes the CPU score
            // and the mode 0 estimate the GPU score in the builder below.
            final LiveMakeupBenchmark.BenchmarkResult a = LiveMakeupUtils.estimate(1, model.fps, n);
            final LiveMakeupBenchmark.BenchmarkResult a2 = LiveMakeupUtils.estimate(0, model.fps, n);
            saveBenchmark(new GpuBenchmarkActivity.Result.Builder().frameSize(frameSize).cpuFps(model.cpu_fps).gpuFps(model.fps).cpuScore(LiveMakeupUtils.toScore(a)).gpuScore(LiveMakeupUtils.toScore(a2)).build());
            QuickLaunchPreferenceHelper.Settings.setFrameSize(frameSize);
            QuickLaunchPreferenceHelper.Settings.save();
        }
    }

    /**
     * Starts only when a camera is open and the live controller is idle; otherwise it returns an
     * already failed future. Disabling the buttons is posted to the main handler because this may
     * run on the capture executor.
     */
    private ListenableFuture<Void> analyzeSkin(final SkinCare.SkinAnalysisParameters skinAnalysisParameters, final String s) {
        if (this.camera != null && LiveMakeupCtrl.isIdle(false, true)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SkinCareCtrl.this.setCameraButtonsEnabled(false);
                }
            });
            return this.startAnalysis(skinAnalysisParameters, s);
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    /**
     * Covers only the back and facing buttons; score views have their own helper.
     */
    private void setCameraButtonsEnabled(final boolean b) {
        final ViewGroupHelper a = ViewGroupHelper.of(new View[]{this.cameraBackButton, this.cameraFacingButton});
        // Disabling also clears clickable, and enabling restores it.
        a.setClickable(b);
        a.setEnabled(b);
    }

    private void setCameraButtonsVisible(final boolean b) {
        if (b) {
            this.cameraBackButton.setVisibility(View.VISIBLE);
            this.cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            this.cameraBackButton.setVisibility(View.INVISIBLE);
            this.cameraFacingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * stopCamera and startCamera run on the caller's thread here, not on the camera executor; only
     * the UI changes are posted. startCamera or onCameraStarted enables the buttons again.
     */
    private void reopenCamera() {
        Log.debug(SkinCareCtrl.TAG, "reopenCamera");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.setPreviewAlpha(false);
                SkinCareCtrl.this.setCameraButtonsEnabled(false);
            }
        });
        this.stopCamera();
        if (this.cameraSession.getLiveCtrl() != null) {
            this.cameraSession.getLiveCtrl().stopProcessing();
        }
        this.startCamera();
    }

    /**
     * Runs on the camera executor. It closes the current device there, then flips backFacing and
     * reopens through the worker on the UI thread. startCamera may overwrite the flipped value
     * with the facing of the device it finds.
     */
    private void changeCameraFacing() {
        Log.debug(SkinCareCtrl.TAG, "changeCameraFacing");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.setPreviewAlpha(false);
            }
        });
        this.stopCamera();
        if (this.cameraSession.getLiveCtrl() != null) {
            this.cameraSession.getLiveCtrl().stopProcessing();
        }
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.backFacing = !SkinCareCtrl.this.backFacing;
                SkinCareCtrl.this.cameraWorker.openCamera();
            }
        });
    }

    /**
     * Shows the performance dialog on low-end devices, or when forced, unless the user already
     * ticked the do-not-ask box. Only the first caller gets past hintShowing's getAndSet.
     */
    private synchronized void showLiveMakeupHint(final boolean b) {
        final boolean b2 = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraCompat.isLowEndDevice() || b) && !b2) {
            if (SkinCareCtrl.hintShowing.getAndSet(true)) {
                return;
            }
            new AlertDialog.Builder(this.activity).withCheckBox().setMessage(R.string.camera_live_makeup_warning_message).setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian).setPositiveCheckedButton(R.string.dialog_Ok, new AlertDialog.CheckedClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n, final boolean checked) {
                    if (checked) {
                        PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                    }
                }
            }).show();
        }
    }

    /**
     * Checks every permission in CameraCtrl's list, not just the camera one.
     */
    boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(this.activity, CameraCtrl.getCameraPermissions());
    }

    /**
     * Stores the frame size with both fps figures, then both scores, then refreshes the low-end
     * flag that is based on them.
     */
    private static void saveBenchmark(final GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.Settings.setBenchmark(result.frameSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Settings.setCpuScore(result.cpuScore);
        QuickLaunchPreferenceHelper.Settings.setGpuScore(result.gpuScore);
        CameraCompat.updateLowEndFlag();
    }

    /**
     * BenchmarkCallback renders message 1 as the FPS label; stopCamera posts -1 to mark that no
     * camera is running.
     */
    private void postFrameRate(final float n) {
        this.handler.obtainMessage(1, Float.valueOf(n)).sendToTarget();
    }

    /**
     * Shares the instance lock with stopCamera. It returns early unless no camera is open and all
     * three gates hold; if a camera is already open, it only enables the buttons again.
     */
    private synchronized void startCamera() {
        if (this.camera != null || !this.surfaceReady.get() || !this.screenOn.get() || !this.resumed.get()) {
            if (this.camera != null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.setCameraButtonsEnabled(true);
                    }
                });
            }
            return;
        }
        Log.debug(SkinCareCtrl.TAG, "startCamera");
        try {
            // Facing 0 asks for a back camera and 1 for a front one, matching the
            // Camera.CameraInfo facing constants.
            this.cameraId = LiveMakeupUtils.findCameraId(this.backFacing ? 0 : 1);
            try {
                this.camera = Camera.open(this.cameraId);
            } catch (Exception ex) {
                // When open fails, any partial handle is released, the same permission warning
                // toast is posted on either branch, and handleBack leaves the page or the result.
                if (this.camera != null) {
                    try {
                        this.camera.release();
                    } catch (Exception ex2) {
                    }
                }
                this.camera = null;
                if (!PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") && !PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                this.handleBack();
                return;
            }
            // After opening, the preview size comes first, which also sets the aspect flag and
            // benchmark result. Then facing is read from the real id, and display orientation and
            // focus parameters are set.
            this.previewSuspended.set(false);
            this.updateAspectRatio(this.selectPreviewSize());
            this.backFacing = (LiveMakeupUtils.getFacing(this.cameraId) == 0);
            Log.debug("FacingBack", String.valueOf(this.backFacing));
            final Camera.Parameters parameters = this.camera.getParameters();
            this.setCameraDisplayOrientation();
            // Focus control is optional. Continuous-picture is preferred, and for back cameras
            // lens movement toggles the static busy flag so the live controller reports busy while
            // focusing. Auto focus is the fallback.
            if (LiveDemoConfigHelper.getInstance().isFocusControlEnabled()) {
                if (LiveMakeupUtils.supportsContinuousPicture(parameters)) {
                    parameters.setFocusMode("continuous-picture");
                    if (this.backFacing) {
                        this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(final boolean b, final Camera camera) {
                                Log.debug("onAutoFocusMoving", String.valueOf(b));
                                if (b) {
                                    LiveMakeupCtrl.setBusy(true);
                                } else {
                                    LiveMakeupCtrl.setBusy(false);
                                }
                            }
                        });
                    }
                } else if (LiveMakeupUtils.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode("auto");
                }
            }
            this.camera.setParameters(parameters);
            // The frame size that the callback starts with; buildFrame crops against these fixed
            // values for every frame.
            final int previewWidth = this.benchmarkResult.previewSize.width;
            final int previewHeight = this.benchmarkResult.previewSize.height;
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean firstFrame = true;
                private final DebugDump dump = DebugDump.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
                private int frameW = previewWidth;
                private int frameH = previewHeight;
                private final Runnable release = new Runnable() {
                    @Override
                    public void run() {
                        // Each emit carries this runnable; only the first is used, by
                        // waitForFirstFrame.
                        SkinCareCtrl.this.shotSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(final byte[] array, final Camera camera) {
                    if (array == null) {
                        return;
                    }
                    try {
                        // The first frame only installs the fps listener and schedules
                        // firstFrameTask. Later frames queue the release runnable on the GPU
                        // image's draw queue, so the preview is revealed only once a later frame
                        // is drawn.
                        if (this.firstFrame) {
                            SkinCareCtrl.this.cameraView.setRenderFrameRateListener(SkinCareCtrl.this.frameRateListener);
                            SkinCareCtrl.this.handler.postDelayed(SkinCareCtrl.this.firstFrameTask, 1000L);
                        } else {
                            SkinCareCtrl.this.cameraSession.getCameraView().getGPUImage().runOnDraw(this.release);
                        }
                        // Render frame size from the renderer, used as the target aspect ratio for
                        // cropping.
                        final int n = SkinCareCtrl.this.cameraView.getGPUImage().getRenderer().getFrameWidth();
                        final int n2 = SkinCareCtrl.this.cameraView.getGPUImage().getRenderer().getFrameHeight();
                        final LiveMakeupCtrl.PreviewFrame frame;
                        try {
                            frame = this.buildFrame(array, previewWidth, previewHeight, n, n2);
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // If the buffer does not fit the expected crop, all the sizes are
                            // logged and this frame is dropped.
                            final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                            Log.warn(SkinCareCtrl.TAG, String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d", array.length, previewWidth, previewHeight, n, n2, previewSize.width, previewSize.height), ex);
                            return;
                        }
                        // When the cropped size changes, the camera size and the live filter's
                        // frame size are both updated to it before the frame is processed.
                        if (frame.width != this.frameW || frame.height != this.frameH) {
                            this.frameW = frame.width;
                            this.frameH = frame.height;
                            if (SkinCareCtrl.this.camera != null) {
                                SkinCareCtrl.this.cameraSession.getLiveCtrl().setCameraSize(SkinCareCtrl.this.camera.new Size(this.frameW, this.frameH));
                            }
                            SkinCareCtrl.this.cameraSession.getLiveCtrl().getLiveFilter().setFrameSize(this.frameW, this.frameH);
                        }
                        SkinCareCtrl.this.cameraSession.getLiveCtrl().processFrame(frame);
                    } finally {
                        // Cleared in finally, so the first-frame setup runs only once even when
                        // that frame is dropped.
                        this.firstFrame = false;
                    }
                }

                // Crops the NV21 frame to the aspect ratio of the render surface.
                private LiveMakeupCtrl.PreviewFrame buildFrame(final byte[] array, final int width, final int height, int frameWidth, int frameHeight) {
                    // Returns the frame uncropped, at the full preview size, when camera info
                    // cannot be read.
                    final LiveMakeupCtrl.PreviewFrame previewFrame = new LiveMakeupCtrl.PreviewFrame();
                    previewFrame.data = array;
                    previewFrame.width = width;
                    previewFrame.height = height;
                    previewFrame.firstFrame = this.firstFrame;
                    final Camera.CameraInfo info;
                    try {
                        info = LiveMakeupUtils.getCameraInfo(SkinCareCtrl.this.cameraId);
                    } catch (Exception ex) {
                        Log.e(SkinCareCtrl.TAG, "onApplyOnPreview", ex);
                        return previewFrame;
                    }
                    final int degrees;
                    switch (SkinCareCtrl.this.display.getRotation()) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                        default:
                            degrees = 0;
                            break;
                    }
                    final int n4;
                    // Works out how far the frame must turn to match the screen. Front example:
                    // sensor orientation 270 with display 0 gives (360 - 270) % 360 = 90. Back
                    // example: orientation 90 with display 90 gives (90 - 90 + 360) % 360 = 0.
                    if (!SkinCareCtrl.this.backFacing) {
                        n4 = (360 - (info.orientation + degrees) % 360) % 360;
                    } else {
                        n4 = (info.orientation - degrees + 360) % 360;
                    }
                    final Rotation rotation;
                    if (n4 == 90) {
                        rotation = Rotation.ROTATION_90;
                    } else if (n4 == 180) {
                        rotation = Rotation.ROTATION_180;
                    } else if (n4 == 270) {
                        rotation = Rotation.ROTATION_270;
                    } else {
                        rotation = Rotation.NORMAL;
                    }
                    // At 0 or 180 degrees the render width and height are swapped, so that both
                    // ratios are compared the same way round.
                    if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                        final int swap = frameHeight;
                        frameHeight = frameWidth;
                        frameWidth = swap;
                    }
                    // n9 is the preview's height over width, and n10 is the target's width over
                    // height. For example, a 1280x720 preview gives 0.5625, and a 1080x2160 target
                    // gives 0.5.
                    final float n7 = height;
                    final float n8 = width;
                    final float n9 = n7 / n8;
                    final float n10 = (float) frameWidth / frameHeight;
                    if (n9 != n10) {
                        final Rect rect;
                        // A ratio of 1 or more crops rows. With the example above,
                        // alignTo16((int)(1280 x 0.5)) = 640 and the offset is (720 - 640) / 2 =
                        // 40, giving Rect(0, 40, 1280, 680).
                        if (n9 / n10 >= 1.0f) {
                            final int alignTo16A = this.alignTo16((int) (n8 * n10));
                            final int n11 = (height - alignTo16A) / 2;
                            rect = new Rect(0, n11, width, alignTo16A + n11);
                        } else {
                            // Otherwise columns are cropped. For a 0.75 target, 720 / 0.75 = 960
                            // and the offset is (1280 - 960) / 2 = 160, giving Rect(160, 0, 1120,
                            // 720).
                            final int alignTo16B = this.alignTo16((int) (n7 / n10));
                            final int n12 = (width - alignTo16B) / 2;
                            rect = new Rect(n12, 0, alignTo16B + n12, height);
                        }
                        final DebugDump.Scope scope = this.dump.begin();
                        // Crops inside the same buffer; the returned frame keeps the array and
                        // reports the crop's size.
                        LiveMakeupUtils.cropNV21(array, width, height, rect);
                        scope.close();
                        previewFrame.data = array;
                        previewFrame.width = rect.width();
                        previewFrame.height = rect.height();
                    }
                    return previewFrame;
                }

                // Rounds down to a multiple of 16, so 650 becomes 640; the crop can only shrink,
                // never grow.
                private int alignTo16(final int n) {
                    return n - n % 16;
                }
            });
            // Hands the configured camera to the live controller before the UI is prepared, then
            // runs and clears the one-shot pending action.
            this.cameraSession.getLiveCtrl().setCamera(this.camera, this.cameraId);
            this.onCameraStarted();
            this.pendingAction.run();
            this.pendingAction = Runnables.doNothing();
        } catch (Exception ex3) {
            Log.debugError(SkinCareCtrl.TAG, "startCamera", ex3);
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.launcherNoCameraAvailable);
                    SkinCareCtrl.this.handleBack();
                }
            });
        }
    }

    /**
     * All setup runs on the main handler. Any exception is logged and the remaining steps are
     * skipped.
     */
    private void onCameraStarted() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SkinCareCtrl.this.cameraView.requestLayout();
                    SkinCareCtrl.this.updateFocusController();
                    SkinCareCtrl.this.applyOnPreview();
                    SkinCareCtrl.this.setCameraButtonsEnabled(true);
                    // Subscribes before startPreview is queued, so the first shot event cannot be
                    // missed by the subject, which does not replay.
                    this.waitForFirstFrame();
                    this.togglePreviewAlpha();
                    SkinCareCtrl.this.cameraWorker.startPreview();
                } catch (Exception ex) {
                    Log.e(SkinCareCtrl.TAG, "setupCameraParameters", ex);
                }
            }

            // Shows the preview once the first frame has been drawn.
            private void waitForFirstFrame() {
                // take(1) reveals the preview once and then posts applyDefaultSettings. An error
                // still reveals the preview, but without the default settings.
                SkinCareCtrl.this.shotDisposable = SkinCareCtrl.this.shotSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(final Object o) {
                        SkinCareCtrl.this.setPreviewAlpha(true);
                        SkinCareCtrl.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SkinCareCtrl.this.applyDefaultSettings();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable t) {
                        SkinCareCtrl.this.setPreviewAlpha(true);
                    }
                });
            }

            // Ends transparent; only the first-frame subscription makes the preview opaque.
            private void togglePreviewAlpha() {
                SkinCareCtrl.this.setPreviewAlpha(true);
                SkinCareCtrl.this.setPreviewAlpha(false);
            }
        });
    }

    /**
     * Turns on all four analysis items at detect level 50, and enables analysis unless the
     * first-visit tutorial is still pending.
     */
    private void applyDefaultSettings() {
        this.cameraSession.getLiveCtrl().setSkinAnalysisItems(true, true, true, true);
        this.cameraSession.getLiveCtrl().setDetectLevel(50);
        if (!AppPreferences.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareIntroEnabled()) {
            this.cameraSession.getLiveCtrl().setSkinAnalysisEnabled(true);
        }
    }

    /**
     * Orientation comes from the current display rotation and the opened camera id; without a
     * camera nothing is set.
     */
    private void setCameraDisplayOrientation() {
        if (this.camera != null) {
            final int orientation = LiveMakeupUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
            this.camera.setDisplayOrientation(orientation);
        }
    }

    private void updateFocusController() {
        final FocusController controller = this.focusController;
        if (controller != null) {
            controller.setCamera(this.camera);
            this.focusController.setFacingBack(this.backFacing);
        }
    }

    /**
     * Package-visible and synchronised with startCamera. The fps listener is removed and -1 posted
     * before stopping. Stop and release failures are only logged, and camera is cleared in every
     * case so a new open can follow.
     */
    synchronized void stopCamera() {
        if (this.camera == null) {
            return;
        }
        Log.debug(SkinCareCtrl.TAG, "stopCamera");
        this.cameraView.setRenderFrameRateListener(null);
        this.postFrameRate(-1.0f);
        try {
            this.camera.stopPreview();
        } catch (Exception ex) {
            Log.e(SkinCareCtrl.TAG, "stopCamera", ex);
        }
        this.cameraSession.getLiveCtrl().onCameraClosed();
        try {
            this.camera.release();
        } catch (Exception ex2) {
            Log.e(SkinCareCtrl.TAG, "stopCamera", ex2);
        }
        this.camera = null;
    }

    /**
     * Confirming the warning returns to the live preview and restarts the session timer.
     */
    private void showAnalysisWarning() {
        new AlertDialog.Builder(this.activity).withoutTitle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                SkinCareCtrl.this.resumeFromAnalysis();
                SkinCareCtrl.this.resetSessionTimer();
            }
        }).setMessage(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Runs on the capture executor. Without a sized preview, it enables the buttons again and
     * returns a cancelled future. Otherwise the returned future completes from the capture
     * callback, after the result path finishes or at once on the warning path.
     */
    private ListenableFuture<Void> captureAndAnalyze(final SkinCare.SkinAnalysisParameters skinAnalysisParameters) {
        if (!this.previewReady) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SkinCareCtrl.this.setCameraButtonsEnabled(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> create = SettableFuture.create();
        this.cameraSession.getLiveCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(final LiveMakeupCtrl.CaptureResult captureResult) {
                // A result is shown only when the last live report had every field non-zero and
                // the capture is valid.
                if (isReportComplete(SkinCareCtrl.this.lastReport) && captureResult.valid) {
                    FutureHelper.addCallback(SkinCareCtrl.this.finishCapture(captureResult), new FileDownloadCallback() {
                        @Override
                        public void onSuccess(final Object result) {
                        }

                        @Override
                        public void onFinish() {
                            create.set(null);
                        }
                    });
                    return;
                }
                // Warning path: the future completes at once and the dialog is posted to the main
                // handler.
                create.set(null);
                SkinCareCtrl.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.showAnalysisWarning();
                    }
                });
            }

            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                // The device is closed as soon as the image is ready; returning to the preview
                // reopens it.
                SkinCareCtrl.this.cameraWorker.closeCamera();
            }
        }, this.backFacing, true, skinAnalysisParameters);
        return create;
    }

    /**
     * Posting through the activity guard ties the result UI to this activity. The future completes
     * when showAnalysisResult runs, which with the debug score dialog happens only after that
     * dialog is dismissed.
     */
    private ListenableFuture<Void> finishCapture(final LiveMakeupCtrl.CaptureResult captureResult) {
        final SettableFuture<Void> create = SettableFuture.create();
        final ActivityUtils.Guard guard = ActivityGuard.of(this.activity);
        this.handler.post(ActivityGuard.wrapRunnable(guard, new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.captureResult = SkinCareCtrl.this.mergeWithLastReport(captureResult);
                if (TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog()) {
                    final SkinScoreInputDialog skinScoreInputDialog = new SkinScoreInputDialog(SkinCareCtrl.this.activity, SkinCareCtrl.this.captureResult.report);
                    // Dismissing the debug score dialog continues to the result, again through the
                    // activity guard.
                    skinScoreInputDialog.setOnDismissListener(ActivityGuard.wrapDismissListener(guard, dialogInterface -> this.showAnalysisResult()));
                    skinScoreInputDialog.show();
                } else {
                    this.showAnalysisResult();
                }
            }

            private void showAnalysisResult() {
                // Location is recorded only in quick-launch mode, where resume enabled the
                // location helper.
                if (SkinCareCtrl.this.quickLaunch) {
                    LocationTracker.getInstance().updateLocation(SkinCareCtrl.this.locationHelper.getLocation());
                }
                SkinCareCtrl.this.showResult(false);
                SkinCareCtrl.this.updateReportUi(SkinCareCtrl.this.captureResult.report, true);
                // After a capture all four items are selected, so the overall health view is
                // highlighted.
                final ScoreFlags scoreFlags = new ScoreFlags(true, true, true, true);
                SkinCareCtrl.this.updateScoreSelection(scoreFlags);
                SkinCareCtrl.this.resetSessionTimer();
                // The count goes up only once the result is visible, so later diary and acne
                // events report the new count.
                ++SkinCareCtrl.this.analysisCount;
                SkincarePreview.event("show").setAcneCamShow(SkinCareCtrl.this.acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
                create.set(null);
            }
        }));
        return create;
    }

    // Keeps live scores unless the captured ones differ by more than 10.
    private LiveMakeupCtrl.CaptureResult mergeWithLastReport(final LiveMakeupCtrl.CaptureResult captureResult) {
        // Changes lastReport in place and returns a new valid CaptureResult built from it.
        // Example: live spot 70 against captured 82 differs by 12, so 82 is used, while captured
        // 78 keeps 70. Total score and skin age are replaced only when the live value is zero.
        // With no live report, the capture is returned unchanged.
        final SkinCare.SkinAnalysisReport lastReport = this.lastReport;
        if (lastReport != null) {
            if (Math.abs(lastReport.spot_report - captureResult.report.spot_report) > 10) {
                lastReport.spot_report = captureResult.report.spot_report;
            }
            if (Math.abs(lastReport.texture_report - captureResult.report.texture_report) > 10) {
                lastReport.texture_report = captureResult.report.texture_report;
            }
            if (Math.abs(lastReport.wrinkle_report - captureResult.report.wrinkle_report) > 10) {
                lastReport.wrinkle_report = captureResult.report.wrinkle_report;
            }
            if (Math.abs(lastReport.dark_circle_report - captureResult.report.dark_circle_report) > 10) {
                lastReport.dark_circle_report = captureResult.report.dark_circle_report;
            }
            if (lastReport.total_score == 0) {
                lastReport.total_score = captureResult.report.total_score;
            }
            if (lastReport.skin_age == 0) {
                lastReport.skin_age = captureResult.report.skin_age;
            }
            return new LiveMakeupCtrl.CaptureResult(captureResult.originalImage, captureResult.afterImage, captureResult.beforeImage, captureResult.faces, lastReport, true);
        }
        return captureResult;
    }

    /**
     * Switches to result mode. The compare view becomes visible, which is what isResultShown
     * checks; orientation tracking and skin listening stop; score views become clickable; the face
     * guide is hidden; the diary button shows, and the acne button shows only while acne tracking
     * is enabled.
     */
    private void showResult(final boolean b) {
        this.orientationListener.disable();
        this.compareView.initialize();
        this.compareView.setBeforeImage(this.captureResult.beforeImage);
        this.compareView.setAfterImage(this.captureResult.afterImage);
        this.compareView.setVisibility(View.VISIBLE);
        this.cameraBackButton.setClickable(true);
        this.cameraFacingButton.setVisibility(View.INVISIBLE);
        this.compareButton.setVisibility(View.GONE);
        this.compareButton.setOnClickListener(this.compareClick);
        this.cameraDailyButton.setVisibility(View.GONE);
        this.cameraSession.getLiveCtrl().setSkinListener((SkinCare.SkinListener) null);
        this.setScoreViewsClickable(true);
        this.setFaceCenterVisible(false);
        LiveMakeupCtrl.setBusy(false);
        YMKSkincareLivecam.setLiveCamActive(false);
        this.skinDiaryButton.setVisibility(View.VISIBLE);
        this.acneButton.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels any countdown, shows the camera buttons but leaves them disabled, and clears the
     * scores; startCamera or onCameraStarted enables them again.
     */
    private void resetPreviewUi() {
        final ShotAndCountdownTimer timer = this.countdownTimer;
        if (timer != null) {
            timer.cancel();
            this.countdownTimer = null;
        }
        this.setCameraButtonsEnabled(false);
        this.setCameraButtonsVisible(true);
        this.clearScores();
    }

    /**
     * Zero scores, indicators at level 0, checks cleared, and the detect region shown in place of
     * the score region.
     */
    private void clearScores() {
        this.setScores(true, 0, 0, 0, 0);
        this.resetIndicators();
        this.resetScoreViews();
        this.setScoreMode(false);
    }

    /**
     * With pendingResume set, reopening is left to the surface path, since resume already set
     * resumed. Otherwise the camera closed by onImageReady is reopened directly.
     */
    private void resumeFromAnalysis() {
        this.hideResult();
        LiveMakeupCtrl.setBusy(false);
        this.resetPreviewUi();
        this.currentScore = SkinCareDaily.Score.ALL;
        this.orientationListener.enable();
        // The diary button follows the result of the last record check.
        this.cameraDailyButton.setVisibility(this.hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
        this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        this.skinDiaryButton.setVisibility(View.GONE);
        this.acneButton.setVisibility(View.GONE);
        if (this.pendingResume) {
            this.pendingResume = false;
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            this.setPreviewAlpha(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        } else {
            this.reopenCamera();
        }
    }

    /**
     * Also called by destroy. It restarts detection so the live preview analyses again, and marks
     * the live cam active.
     */
    private void hideResult() {
        this.stopCompare();
        this.compareView.setVisibility(View.GONE);
        this.compareView.release();
        this.compareButton.setVisibility(View.GONE);
        this.setFaceCenterVisible(true);
        this.cameraSession.getLiveCtrl().restartDetection();
        YMKSkincareLivecam.setLiveCamActive(true);
    }

    private void setFaceCenterVisible(final boolean b) {
        this.faceCenterRegion.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory2() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public CameraFlags getCamera() {
        return this.cameraSession;
    }

    /**
     * Reports whether a countdown is running; CountdownTask stops counting when this turns false.
     */
    @Override
    public boolean isLiveCamMode() {
        return this.countdownActive;
    }

    /**
     * Sends the analytics event with the elapsed preview time, or 0 without a timer, and chains
     * captureAndAnalyze on the capture executor into the returned future.
     */
    private ListenableFuture<Void> startAnalysis(final SkinCare.SkinAnalysisParameters skinAnalysisParameters, final String state) {
        this.shutterController.playSound(2);
        final YMKSkincareLivecam.Event event = YMKSkincareLivecam.event(state);
        final SessionTimer timer = this.sessionTimer;
        event.setDuration(timer != null ? timer.getElapsed() : 0L).send();
        final SettableFuture<Void> create = SettableFuture.create();
        CameraFlags.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                create.setFuture(SkinCareCtrl.this.captureAndAnalyze(skinAnalysisParameters));
            }
        });
        return create;
    }

    /**
     * Queued with runOnPreview. Effects are reset at intensity 50 with the stored beauty and
     * tracking flags on every call, but a new PreviewFilter is installed only when the view no
     * longer holds the one made before.
     */
    private void applyOnPreview() {
        this.cameraSession.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.debug(SkinCareCtrl.TAG, "applyOnPreview");
                final CLMakeupLiveFilter filter = SkinCareCtrl.this.cameraSession.getLiveCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoFilterEnabled()) {
                    filter.applyDemoConfig(LiveDemoConfigHelper.getInstance().getDemoFilterConfig());
                }
                SkinCareCtrl.this.cameraSession.getLiveCtrl().resetEffects();
                SkinCareCtrl.this.cameraSession.getLiveCtrl().setIntensity(50);
                SkinCareCtrl.this.cameraSession.getLiveCtrl().setBeautyEnabled(SkinCareCtrl.this.beautyEnabled);
                SkinCareCtrl.this.cameraSession.getLiveCtrl().setFaceTrackingEnabled(SkinCareCtrl.this.faceTrackingEnabled);
                // Returning early keeps the existing filter chain, so the live filter is not added
                // twice.
                if (SkinCareCtrl.this.previewFilter != null && SkinCareCtrl.this.previewFilter == SkinCareCtrl.this.cameraView.getFilter()) {
                    return;
                }
                SkinCareCtrl.this.previewFilter = new PreviewFilter() {
                    @Override
                    public void onOutputSizeChanged(final int n, final int n2) {
                        Log.debug(SkinCareCtrl.TAG, "onOutputSizeChanged width " + n + " height " + n2);
                        super.onOutputSizeChanged(n, n2);
                        // A positive output size marks the preview ready for capture; a zero size
                        // clears it again.
                        SkinCareCtrl.this.previewReady = (n > 0 && n2 > 0);
                    }
                };
                SkinCareCtrl.this.previewFilter.addFilter(filter);
                SkinCareCtrl.this.cameraView.setFilter(SkinCareCtrl.this.previewFilter);
            }
        });
    }

    /**
     * Picks the preview size from the stored benchmark fps, the frame area and the 15 fps target.
     * The picture size is set only on an exact match, and auto focus is preferred here;
     * startCamera may change the focus mode afterwards.
     */
    private Size selectPreviewSize() {
        final Camera.Parameters parameters = this.camera.getParameters();
        final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        final float f = QuickLaunchPreferenceHelper.Settings.getBenchmarkFps();
        final FrameSize k = QuickLaunchPreferenceHelper.Settings.getFrameSize();
        this.benchmarkResult = LiveMakeupBenchmark.select(supportedPreviewSizes, f, k.getWidth() * k.getHeight(), this.getTargetFps());
        final Size a = this.benchmarkResult.previewSize;
        // The filter is first set to the full preview size; the preview callback updates it when
        // cropping changes the size.
        this.cameraSession.getLiveCtrl().getLiveFilter().setFrameSize(a.width, a.height);
        parameters.setPreviewSize(a.width, a.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        this.sendBenchmarkMessages(this.benchmarkResult);
        for (final Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == a.width && size.height == a.height) {
                parameters.setPictureSize(a.width, a.height);
            }
        }
        final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains("auto")) {
            parameters.setFocusMode("auto");
        } else if (supportedFocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }
        this.camera.setParameters(parameters);
        this.cameraSession.getLiveCtrl().setPreviewSize(a);
        // Example: 640x480 sets lowPerformance whatever the estimate, while 1280x720 sets it only
        // with a negative estimate.
        this.lowPerformance = (this.benchmarkResult.previewSize.width == 640 && this.benchmarkResult.previewSize.height == 480) || this.benchmarkResult.estimatedFps < 0.0f;
        return a;
    }

    /**
     * Message codes 2 to 6 become the preview size, estimated fps, bit rate, CPU benchmark and GPU
     * benchmark labels in BenchmarkCallback.
     */
    private void sendBenchmarkMessages(final LiveMakeupBenchmark.BenchmarkResult benchmarkResult) {
        this.handler.obtainMessage(2, benchmarkResult.previewSize.width + "x" + benchmarkResult.previewSize.height).sendToTarget();
        this.handler.obtainMessage(3, Float.valueOf(benchmarkResult.estimatedFps)).sendToTarget();
        this.handler.obtainMessage(4, Integer.valueOf(benchmarkResult.bitRate)).sendToTarget();
        this.handler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.Settings.getCpuBenchmark())).sendToTarget();
        this.handler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.Settings.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Returns the wide-aspect flag that updateAspectRatio sets, not whether a device is open.
     */
    @Override
    public boolean isCameraReady() {
        return this.wideAspect;
    }

    private void updateAspectRatio(final Size size) {
        this.handler.post(ActivityGuard.wrapRunnable(ActivityGuard.of(this.activity), new Runnable() {
            @Override
            public void run() {
                // Open band 0.1 either side of 16/9. For example, 1920x1080 gives 1.778, inside
                // the band, and 1280x960 gives 1.333, outside it.
                final Range<Float> open = Range.open(1.6777778f, 1.8777778f);
                final float ratio = (float) size.width / size.height;
                SkinCareCtrl.this.wideAspect = open.contains(ratio);
            }
        }));
    }

    /**
     * Ignored while suspended. In landscape the last report is dropped and a null report is shown,
     * which cancels a running countdown. Otherwise a copy is kept, so mergeWithLastReport can
     * change it without touching the live object.
     */
    @Override
    public void onSkinReport(final SkinCare.SkinAnalysisReport skinAnalysisReport) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SkinCareCtrl.this.previewSuspended.get()) {
                    return;
                }
                if (!SkinCareCtrl.this.landscapeWarning.get()) {
                    // The copy holds the six fields that isReportComplete and mergeWithLastReport
                    // read.
                    SkinCareCtrl.this.lastReport = SkinCareCtrl.this.copyReport(skinAnalysisReport);
                    SkinCareCtrl.this.showReport(skinAnalysisReport, true);
                } else {
                    SkinCareCtrl.this.lastReport = null;
                    SkinCareCtrl.this.showReport(null, true);
                }
            }
        });
    }

    private SkinCare.SkinAnalysisReport copyReport(final SkinCare.SkinAnalysisReport skinAnalysisReport) {
        final SkinCare.SkinAnalysisReport skinAnalysisReport2 = new SkinCare.SkinAnalysisReport();
        skinAnalysisReport2.wrinkle_report = skinAnalysisReport.wrinkle_report;
        skinAnalysisReport2.spot_report = skinAnalysisReport.spot_report;
        skinAnalysisReport2.texture_report = skinAnalysisReport.texture_report;
        skinAnalysisReport2.dark_circle_report = skinAnalysisReport.dark_circle_report;
        skinAnalysisReport2.total_score = skinAnalysisReport.total_score;
        skinAnalysisReport2.skin_age = skinAnalysisReport.skin_age;
        return skinAnalysisReport2;
    }

    /**
     * Posted again, so it runs after the caller's own post. A complete report with no timer, not
     * paused and no result showing starts a three-step countdown; an incomplete report cancels it.
     * For example, a report with wrinkle 0 cancels the countdown.
     */
    private void showReport(final SkinCare.SkinAnalysisReport skinAnalysisReport, final boolean b) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SkinCareCtrl.this.previewSuspended.get()) {
                    return;
                }
                if (SkinCareCtrl.this.countdownTimer == null && isReportComplete(skinAnalysisReport) && !SkinCareCtrl.this.paused && !SkinCareCtrl.this.isResultShown()) {
                    SkinCareCtrl.this.countdownTimer = new ShotAndCountdownTimer();
                    SkinCareCtrl.this.countdownTimer.start(3);
                }
                if (SkinCareCtrl.this.countdownTimer != null && !isReportComplete(skinAnalysisReport)) {
                    SkinCareCtrl.this.countdownTimer.cancel();
                    SkinCareCtrl.this.countdownTimer = null;
                }
                SkinCareCtrl.this.updateReportUi(skinAnalysisReport, b);
            }
        });
    }

    /**
     * A complete report shows full opacity, the total score, the skin age and the four sub-scores.
     * An incomplete one dims the panel to 0.4, clears the selection and shows zeros.
     */
    private void updateReportUi(final SkinCare.SkinAnalysisReport skinAnalysisReport, final boolean b) {
        final boolean reportComplete = isReportComplete(skinAnalysisReport);
        this.setScoreMode(reportComplete);
        if (reportComplete) {
            this.scorePanel.setAlpha(1.0f);
            this.scorePanel.setActivated(true);
            this.totalScoreText.setText(String.valueOf(skinAnalysisReport.total_score));
            this.skinAgeText.setText(String.valueOf(skinAnalysisReport.skin_age));
            this.setScores(b, skinAnalysisReport.spot_report, skinAnalysisReport.wrinkle_report, skinAnalysisReport.texture_report, skinAnalysisReport.dark_circle_report);
        } else {
            this.updateScoreSelection(new ScoreFlags(false, false, false, false));
            this.scorePanel.setAlpha(0.4f);
            this.scorePanel.setActivated(false);
            this.setScores(b, 0, 0, 0, 0);
        }
    }

    /**
     * Arguments are spot, wrinkle, texture and dark circle, in that order; the first flag is
     * passed on as each view's animation flag.
     */
    private void setScores(final boolean b, final int n, final int n2, final int n3, final int n4) {
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setScore(n, b);
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setActive(n != 0);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(n2, b);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setActive(n != 0);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(n3, b);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setActive(n != 0);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(n4, b);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActive(n != 0);
    }

    /**
     * Clears the four checks without animation, and marks every score view active, with the loop
     * covering all five.
     */
    private void resetScoreViews() {
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setChecked(false, false);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setChecked(false, false);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setChecked(false, false);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setChecked(false, false);
        for (final ScoreView scoreView : this.scoreViews) {
            scoreView.setActive(true);
        }
    }

    private void resetIndicators() {
        if (this.lightingIndicatorView != null) {
            this.lightingIndicatorView.setLevel(0);
        }
        if (this.faceIndicatorView != null) {
            this.faceIndicatorView.setLevel(0);
        }
        if (this.faceInCircleIndicator != null) {
            this.faceInCircleIndicator.setLevel(0);
        }
    }

    /**
     * A null report or any zero field counts as incomplete, so a genuine score of 0 looks the same
     * as no score.
     */
    private static boolean isReportComplete(final SkinCare.SkinAnalysisReport skinAnalysisReport) {
        return skinAnalysisReport != null && skinAnalysisReport.skin_age != 0 && skinAnalysisReport.total_score != 0 && skinAnalysisReport.spot_report != 0 && skinAnalysisReport.wrinkle_report != 0 && skinAnalysisReport.texture_report != 0 && skinAnalysisReport.dark_circle_report != 0;
    }

    /**
     * Score taps are wired only while scores are shown; otherwise null clears them.
     */
    private void setScoreMode(final boolean b) {
        this.skinDetectRegion.setVisibility(b ? View.GONE : View.VISIBLE);
        this.skinScoreRegion.setVisibility(b ? View.VISIBLE : View.GONE);
        this.setClickListeners(b ? this.scoreClick : null, this.skinHealthView, this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());
        this.setFaceCenterVisible(!b);
        YMKSkincareLivecam.setScoreVisible(b);
    }

    /**
     * Maps each quality value to an indicator level. Lighting 0 means not ready, 2 and 3 keep
     * their value, and anything else is 1. Frontal 2 is level 3 and other non-zero values 1. Area
     * 3 is level 3 and other non-zero values 1. Any zero quality puts every indicator at 0.
     */
    @Override
    public void onCheckResult(final SkinCare.SkinCareCheckResult skinCareCheckResult) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SkinCareCtrl.this.previewSuspended.get()) {
                    return;
                }
                if (skinCareCheckResult != null && !SkinCareCtrl.this.landscapeWarning.get()) {
                    final int lightingQuality = skinCareCheckResult.m_lighting_quality;
                    int areaLevel = 3;
                    boolean notReady;
                    final int lightingLevel;
                    if (lightingQuality != 0) {
                        switch (lightingQuality) {
                            case 2:
                                notReady = false;
                                lightingLevel = 2;
                                break;
                            case 3:
                                notReady = false;
                                lightingLevel = 3;
                                break;
                            default:
                                notReady = false;
                                lightingLevel = 1;
                                break;
                        }
                    } else {
                        notReady = true;
                        lightingLevel = 0;
                    }
                    final int frontalQuality = skinCareCheckResult.m_face_frontal_quality;
                    final int frontalLevel;
                    if (frontalQuality != 0) {
                        if (frontalQuality != 2) {
                            frontalLevel = 1;
                        } else {
                            frontalLevel = 3;
                        }
                    } else {
                        notReady = true;
                        frontalLevel = 0;
                    }
                    final int areaQuality = skinCareCheckResult.m_face_area_quality;
                    if (areaQuality != 0) {
                        if (areaQuality != 3) {
                            areaLevel = 1;
                        }
                    } else {
                        notReady = true;
                        areaLevel = 0;
                    }
                    SkinCareCtrl.this.lightingIndicatorView.setLevel(notReady ? 0 : lightingLevel);
                    SkinCareCtrl.this.faceIndicatorView.setLevel(notReady ? 0 : frontalLevel);
                    SkinCareCtrl.this.faceInCircleIndicator.setLevel(notReady ? 0 : areaLevel);
                    // With a face detected and all qualities non-zero, the first item at level 1
                    // picks the warning, checked in the order lighting, frontal, area; area
                    // quality 1 means too far away. Example: lighting 2, frontal 2 and area 3 give
                    // levels 2, 3 and 3 and an empty text.
                    if (skinCareCheckResult.m_is_face_detected && !notReady) {
                        if (1 == lightingLevel) {
                            SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_light_warning));
                        } else if (1 == frontalLevel) {
                            SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_frontal_face_warning));
                        } else if (1 == areaLevel) {
                            if (skinCareCheckResult.m_face_area_quality != 1) {
                                SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                            } else {
                                SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_too_far_away));
                            }
                        } else {
                            SkinCareCtrl.this.faceCenterWarningText.setText("");
                        }
                    } else {
                        SkinCareCtrl.this.faceCenterWarningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                    }
                } else {
                    // A null result, or landscape, resets all indicators to 0.
                    SkinCareCtrl.this.resetIndicators();
                }
            }
        });
    }

    /**
     * Disabling clears clickable and enabling restores it, so a shown result's scores take a
     * finger's taps again.
     */
    private void setScoreViewsClickable(final boolean b) {
        // Covers the four sub-score views only; skinHealthView is not included.
        final ViewGroupHelper a = ViewGroupHelper.of(new View[]{this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()});
        a.setClickable(b);
        a.setEnabled(b);
    }

    /**
     * Ignores a tap on a view that is already selected, and blocks further taps until showResult,
     * reached after the re-render, allows them again. Any other view, such as the health view,
     * selects all scores, with a null event name unless a result is showing.
     */
    private void onScoreSelected(final View view, final boolean b) {
        if (view.isSelected()) {
            return;
        }
        this.setScoreViewsClickable(false);
        String currentScore;
        SkinCare.SkinAnalysisParameters buildParameters;
        ScoreFlags scoreFlags;
        if (view == this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
            scoreFlags = new ScoreFlags(true, false, false, false);
            buildParameters = this.buildParameters(scoreFlags);
            this.currentScore = SkinCareDaily.Score.WRINKLE;
            this.isResultShown();
            currentScore = "wrinkle";
        } else if (view == this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
            scoreFlags = new ScoreFlags(false, true, false, false);
            buildParameters = this.buildParameters(scoreFlags);
            this.currentScore = SkinCareDaily.Score.SPOT;
            this.isResultShown();
            currentScore = "spot";
        } else if (view == this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
            scoreFlags = new ScoreFlags(false, false, true, false);
            buildParameters = this.buildParameters(scoreFlags);
            this.currentScore = SkinCareDaily.Score.TEXTURE;
            this.isResultShown();
            currentScore = "texture";
        } else if (view == this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
            scoreFlags = new ScoreFlags(false, false, false, true);
            buildParameters = this.buildParameters(scoreFlags);
            this.currentScore = SkinCareDaily.Score.DARK_CIRCLE;
            this.isResultShown();
            currentScore = "dark_circle";
        } else {
            scoreFlags = new ScoreFlags(true, true, true, true);
            buildParameters = this.buildParameters(scoreFlags);
            this.currentScore = SkinCareDaily.Score.ALL;
            currentScore = (this.isResultShown() ? "all" : null);
        }
        this.analyzeWith(buildParameters, currentScore, scoreFlags, b);
    }

    /**
     * Acts only while a result is showing. It updates the check marks, sends the event and
     * re-renders with the chosen analysis items.
     */
    private void analyzeWith(final SkinCare.SkinAnalysisParameters state, final String s, final ScoreFlags scoreFlags, final boolean b) {
        if (this.isResultShown()) {
            this.updateScoreSelection(scoreFlags);

            SkincarePreview.event(s).setAcneCamShow(this.acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();

            this.processCapture(state, this.captureResult, b);
        }
    }

    private void openSkinDiary() {
        this.saveAndExit(false);
    }

    /**
     * The flag is passed on to ActivityNavigator.launch: the account listener passes true and the
     * diary buttons pass false. Both paths come from a record id made from the current date, and a
     * busy session with a 500 ms argument covers the background save.
     */
    private void saveAndExit(final boolean b) {
        final Date date = new Date();
        final String recordId = SkinCareDaily.getRecordId(date);
        final String originalPath = SkinCareDaily.getOriginalPath(recordId);
        final String avatarPath = SkinCareDaily.getAvatarPath(recordId);
        final BusySession busySession = this.host.createSession(500L, 0);
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(final Void void1) throws PromisedTask.TaskError {
                if (this.saveImages()) {
                    this.saveRecord();
                }
                return null;
            }

            private boolean saveImages() {
                final File file = new File(originalPath);
                // If the parent directory is missing and cannot be created, nothing is written and
                // no record is added.
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(SkinCareCtrl.this.captureResult.originalImage, file);
                Bitmap avatar = null;
                try {
                    // The thumbnail uses the first detected face. Any failure, including an empty
                    // face list, deletes the original already written and skips the record.
                    avatar = AcneDaily.createThumbnail(SkinCareCtrl.this.captureResult.originalImage, (com.cyberlink.youcammakeup.jniproxy.FaceInfo) SkinCareCtrl.this.captureResult.faces.get(0));
                    final File avatarFile = new File(avatarPath);
                    Bitmaps.Writer.DEFAULT.write(avatar, avatarFile);
                } catch (Exception ex) {
                    file.delete();
                    ex.printStackTrace();
                    return false;
                } finally {
                    if (avatar != null) {
                        avatar.recycle();
                    }
                }
                return true;
            }

            private void saveRecord() {
                final SkinCareDaily.SkinRecord skinRecord = new SkinCareDaily.SkinRecord();
                skinRecord.date = date;
                skinRecord.originalUrl = Uri.fromFile(new File(originalPath));
                skinRecord.avatarUrl = Uri.fromFile(new File(avatarPath));
                skinRecord.spot = SkinCareCtrl.this.captureResult.report.spot_report;
                skinRecord.texture = SkinCareCtrl.this.captureResult.report.texture_report;
                skinRecord.wrinkle = SkinCareCtrl.this.captureResult.report.wrinkle_report;
                skinRecord.darkCircle = SkinCareCtrl.this.captureResult.report.dark_circle_report;
                skinRecord.totalScore = SkinCareCtrl.this.captureResult.report.total_score;
                skinRecord.skinAge = SkinCareCtrl.this.captureResult.report.skin_age;
                skinRecord.time = date;
                skinRecord.deviceInfo = new SkinCareDaily.DeviceInfo();
                skinRecord.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                skinRecord.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                SkinCareDaily.addRecord(skinRecord);
                new SkincareScore(skinRecord.skinAge, skinRecord.totalScore, skinRecord.spot, skinRecord.wrinkle, skinRecord.texture, skinRecord.darkCircle).send();
            }
        }.execute(null).then(new PromisedTask.ResultCallback() {
            // Navigation happens even when the images could not be saved, because run returns
            // normally. The intent's back target is used only when it is the acne or skin care
            // activity; a null extra or any other class opens skin care.
            @Override
            protected void onResult(final Object result) {
                YMKSkincareLivecam.setLiveCamActive(false);
                this.finish();
                final String string = SkinCareCtrl.this.activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                final Class obj = (Class) SkinCareCtrl.this.activity.getIntent().getSerializableExtra(string);
                final boolean useDefault = obj == null || !obj.equals(AcneCamActivity.class) && !obj.equals(SkinCareActivity.class);
                ActivityNavigator.launch(SkinCareCtrl.this.activity, useDefault ? SkinCareActivity.class : obj, b, SkinCareCtrl.this.currentScore, SkinCareCtrl.this.backFacing, SkinCareCtrl.this.brandCenterKey, false);
                SkinCareCtrl.this.activity.finish();
            }

            // On a task error a toast is shown and the page stays open.
            @Override
            protected void onError(final int n) {
                super.onError(n);
                ToastUtils.show(R.string.more_error);
                this.finish();
            }

            // Closes the busy session and makes the score views clickable again on both paths.
            private void finish() {
                busySession.close();
                SkinCareCtrl.this.setScoreViewsClickable(true);
            }
        });
    }

    /**
     * Debug output is off, and each analysis item follows its flag.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(final ScoreFlags scoreFlags) {
        return SkinCare.SkinAnalysisParameters.create().setDebug(false).setWrinkle(scoreFlags.wrinkle).setSpot(scoreFlags.spot).setTexture(scoreFlags.texture).setDarkCircle(scoreFlags.darkCircle);
    }

    /**
     * All four flags set means overall health: the health view is selected, with no single checks
     * and no text shadow. Otherwise only the flagged items are checked, and the health and total
     * texts get a black 2 px shadow offset by 1, 1.
     */
    private void updateScoreSelection(final ScoreFlags scoreFlags) {
        final boolean b = scoreFlags.wrinkle && scoreFlags.spot && scoreFlags.texture && scoreFlags.darkCircle;
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setChecked(scoreFlags.spot && !b, true);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setChecked(scoreFlags.wrinkle && !b, true);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setChecked(scoreFlags.texture && !b, true);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setChecked(scoreFlags.darkCircle && !b, true);
        this.skinHealthView.setSelected(b);
        if (b) {
            this.skinHealthText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
            this.totalScoreText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        } else {
            this.skinHealthText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            this.totalScoreText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    private boolean isResultShown() {
        return this.compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * Re-renders in a background task from the original image's pixels; a 1080x1440 image, for
     * example, needs 1,555,200 ints. With no parameters, no faces or no image it returns null, and
     * the shown result stays as it was.
     */
    private void processCapture(final SkinCare.SkinAnalysisParameters skinCareParams, final LiveMakeupCtrl.CaptureResult capture, final boolean compareMode) {
        final BusySession busySession = this.host.createSession(500L, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(final Void void1) {
                if (skinCareParams != null) {
                    final LiveMakeupCtrl.CaptureResult result = capture;
                    if (result != null && !CollectionUtils.isEmpty((Collection) result.faces) && capture.originalImage != null) {
                        final int width = capture.originalImage.getWidth();
                        final int height = capture.originalImage.getHeight();
                        final int[] array = new int[width * height];
                        capture.originalImage.getPixels(array, 0, width, 0, 0, width, height);
                        return SkinCareCtrl.this.cameraSession.getLiveCtrl().renderAnalysis(width, height, skinCareParams, array);
                    }
                }
                return null;
            }

            @Override
            protected void onDone(final Bitmap bitmap) {
                if (bitmap != null) {
                    // The rendered bitmap becomes the before image; the original, after image,
                    // faces, report and valid flag are kept.
                    SkinCareCtrl.this.captureResult = new LiveMakeupCtrl.CaptureResult(capture.originalImage, capture.afterImage, bitmap, capture.faces, capture.report, capture.valid);
                }
                this.finish();
            }

            @Override
            protected void onError(final PromisedTask.TaskError taskError) {
                super.onError(taskError);
                this.finish();
            }

            // Success and error both end compare mode and show the result again, which makes score
            // taps work once more.
            private void finish() {
                busySession.close();
                SkinCareCtrl.this.stopCompare();
                SkinCareCtrl.this.showResult(compareMode);
            }
        }.execute(null);
    }

    /**
     * Compare state lives in the flag, the view mode and the button's activated state, which
     * stopCompare resets together.
     */
    private void startCompare() {
        this.compareMode = true;
        this.compareView.enableCompare();

        // skincare preview log
        SkincarePreview.event("compare").setPage("cam_preview").send();
        this.compareButton.setActivated(true);
    }

    private void stopCompare() {
        this.compareMode = false;
        this.compareView.disableCompare();
        this.compareButton.setActivated(false);
    }

    @Override
    public void onAcneRecordsChanged(final SkinCareDaily.Period period, final TreeMap<Date, AcneDaily.AcneRecord> treeMap) {
        this.loadAcneRecords();
    }

    @Override
    public void onSkinRecordsChanged(final SkinCareDaily.Period period, final TreeMap<Date, SkinCareDaily.SkinRecord> treeMap) {
        this.loadSkinRecords();
    }

    /**
     * Pauses, resets and restarts the timer so the preview duration counts from now; does nothing
     * before the first resume.
     */
    private void resetSessionTimer() {
        final SessionTimer timer = this.sessionTimer;
        if (timer != null) {
            timer.pause();
            this.sessionTimer.reset();
            this.sessionTimer.start();
        }
    }

    /**
     * Finds the help button only after the post ids arrive on the main thread. The button is shown
     * only if a post exists for the skin care button, and errors are only logged.
     */
    private void setupTutorialButton() {
        TutorialHelper.fetchPostIds().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(final Object map) throws Exception {
                SkinCareCtrl.this.cameraHelpButton = SkinCareCtrl.this.findView(R.id.cameraHelpButton);
                if (SkinCareCtrl.this.cameraHelpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                    SkinCareCtrl.this.cameraHelpButton.setVisibility(View.VISIBLE);
                    SkinCareCtrl.this.cameraHelpButton.setOnClickListener(SkinCareCtrl.this.host.getClickGuard().wrap(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            YMKSkincareLivecam.event("tutorial").send();
                            final Uri uri = TutorialHelper.getPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                            Intents.openUri(SkinCareCtrl.this.activity, uri, null, null);
                        }
                    }));
                }
            }
        }, new Consumer() {
            @Override
            public void accept(final Object t) throws Exception {
                Log.d(SkinCareCtrl.TAG, "", (Throwable) t);
            }
        });
    }

    private void setCountdownActive(final boolean countdownActive) {
        this.countdownActive = countdownActive;
    }

    /**
     * The 15 fps target used when choosing the preview size.
     */
    private float getTargetFps() {
        return 15.0f;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public boolean isSponsored() {
        return false;
    }

    @Override
    public final boolean isFrontFacing() {
        return false;
    }

    /**
     * From here on, the remaining CameraPageView calls are accepted and do nothing on this page.
     */
    @Override
    public void resetView() {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public final void setUri(final Uri uri) {
    }

    @Override
    public void applySku(final SkuUnit2 skuUnit2, final int n) {
    }

    @Override
    public void setTitle(final CharSequence charSequence) {
    }

    @Override
    public void setLoading(final boolean b) {
    }

    @Override
    public void setGuid(final String s) {
    }

    @Override
    public void setResultUri(final Uri uri) {
    }

    @Override
    public void setIndex(final int n) {
    }

    @Override
    public void setProgress(final int n) {
    }

    @Override
    public void setVisible(final boolean b) {
    }

    @Override
    public void setFlashOn(final boolean b) {
    }

    /**
     * The countdown runs on a Handler tied to the thread that builds the timer, which is the main
     * handler thread inside showReport.
     */
    class ShotAndCountdownTimer {
        private int remainingCount;
        private CountdownTask countdownTask;
        private final Handler handler = new Handler();

        /**
         * Fails the pending task's future with the inner Exception, then removes the posted step
         * and hides both texts.
         */
        public void cancel() {
            SkinCareCtrl.this.setCountdownActive(false);
            final CountdownTask task = this.countdownTask;
            if (task != null) {
                // Inside this class Exception means the inner CancellationException subclass, not
                // java.lang.Exception.
                task.future.setException(new Exception());
                this.handler.removeCallbacks(this.countdownTask);
                this.countdownTask = null;
            }
            SkinCareCtrl.this.countdownText.setVisibility(View.GONE);
            SkinCareCtrl.this.takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Cancels any earlier task first, so only one countdown runs. Example: start(3) shows 3, 2
         * and 1 at 666 ms steps, and captures about 2 s later.
         */
        void start(final int remainingCount) {
            this.cancel();
            this.remainingCount = remainingCount;
            this.countdownTask = new CountdownTask();
            this.countdownTask.start();
        }

        /**
         * Runs a full four-item analysis with event name auto_captured through analyzeSkin on the
         * capture executor.
         */
        ListenableFuture<Void> captureNow() {
            final SettableFuture<Void> create = SettableFuture.create();
            CameraFlags.CAPTURE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final ScoreFlags scoreFlags = new ScoreFlags(true, true, true, true);
                    SkinCareCtrl.this.analyzeSkin(SkinCareCtrl.this.buildParameters(scoreFlags), "auto_captured");
                }
            });
            return create;
        }

        private void showCountdown(final CharSequence charSequence, final float n) {
            SkinCareCtrl.this.countdownText.setVisibility(View.VISIBLE);
            SkinCareCtrl.this.countdownText.setText(charSequence);
            SkinCareCtrl.this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, n);
            SkinCareCtrl.this.takePhotoText.setVisibility(View.VISIBLE);
        }

        class CountdownTask implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            public void start() {
                SkinCareCtrl.this.setCountdownActive(true);
                this.run();
            }

            public void stop() {
                SkinCareCtrl.this.setCountdownActive(false);
            }

            @Override
            public void run() {
                // Each step shows the count, schedules the next step in 666 ms, plays the count
                // sound if enabled, and counts down. Once the count reaches 0, or no countdown is
                // active, it clears the text and captures.
                if (ShotAndCountdownTimer.this.remainingCount > 0 && SkinCareCtrl.this.isLiveCamMode()) {
                    ShotAndCountdownTimer.this.showCountdown(String.valueOf(ShotAndCountdownTimer.this.remainingCount), ResourceUtils.getDimension(new int[]{(ShotAndCountdownTimer.this.remainingCount > 0) ? R.dimen.t126dp : R.dimen.t47dp}));
                    ShotAndCountdownTimer.this.handler.postDelayed(this, 666L);
                    if (SkinCareCtrl.this.countdownSoundEnabled) {
                        SkinCareCtrl.this.shutterController.playSound(1);
                    }
                    --ShotAndCountdownTimer.this.remainingCount;
                } else {
                    SkinCareCtrl.this.countdownText.setText(null);
                    SkinCareCtrl.this.takePhotoText.setVisibility(View.GONE);
                    this.future.setFuture(ShotAndCountdownTimer.this.captureNow());
                    this.stop();
                }
            }
        }

        /**
         * Logs on construction, so every cancelled countdown leaves a log line.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("SkinCareCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * setChecked flips the check view's selection only when it differs, and ignores the second
     * argument.
     */
    private class ScoreView extends SkinCareDaily.ScoreItem {
        ScoreView(final View view) {
            super(view);
        }

        @Override
        public void setChecked(final boolean b, final boolean b2) {
            if (this.checkView != null && b != this.checkView.isSelected()) {
                this.checkView.setSelected(b);
            }
        }
    }

    /**
     * The constructor takes wrinkle, spot, texture and dark circle, in a different order from
     * setScores.
     */
    private static class ScoreFlags {
        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        ScoreFlags(final boolean wrinkle, final boolean spot, final boolean texture, final boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }
    }

    /**
     * Holds the controller weakly, so once it is collected each call does nothing. Open, close and
     * switch are all queued on CAMERA_EXECUTOR.
     */
    private static class CameraWorker {
        private final Executor executor = CameraFlags.CAMERA_EXECUTOR;
        private final WeakReference<SkinCareCtrl> ctrlRef;

        CameraWorker(final SkinCareCtrl referent) {
            this.ctrlRef = new WeakReference<>(referent);
        }

        /**
         * Queued by onCameraStarted after its UI setup, so startPreview runs off the main thread.
         */
        void startPreview() {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    final SkinCareCtrl skinCareCtrl = CameraWorker.this.ctrlRef.get();
                    // A failed startPreview is logged and reported, and the camera is stopped and
                    // the reference cleared, so later calls see no camera.
                    if (skinCareCtrl != null && skinCareCtrl.camera != null) {
                        try {
                            skinCareCtrl.camera.startPreview();
                        } catch (Exception ex) {
                            Log.e(SkinCareCtrl.TAG, "startPreview", ex);
                            skinCareCtrl.stopCamera();
                            skinCareCtrl.activity.runOnUiThread(() -> ToastUtils.show(R.string.launcherNoCameraAvailable));
                        }
                    }
                }
            });
        }

        /**
         * The buttons are disabled on the caller's thread, so this is called from the main thread.
         * After startCamera, the static busy flag is cleared on the main handler.
         */
        void openCamera() {
            final SkinCareCtrl skinCareCtrl = this.ctrlRef.get();
            if (skinCareCtrl == null) {
                return;
            }
            skinCareCtrl.setCameraButtonsEnabled(false);
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    skinCareCtrl.startCamera();
                    this.resetFlag();
                }

                // Clears the busy flag on the main thread after every open attempt, successful or
                // not.
                private void resetFlag() {
                    skinCareCtrl.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setBusy(false);
                        }
                    });
                }
            });
        }

        void closeCamera() {
            final SkinCareCtrl skinCareCtrl = this.ctrlRef.get();
            if (skinCareCtrl == null) {
                return;
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    skinCareCtrl.stopCamera();
                }
            });
        }

        void switchFacing() {
            final SkinCareCtrl skinCareCtrl = this.ctrlRef.get();
            if (skinCareCtrl == null) {
                return;
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    skinCareCtrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * Field initialisers look up the debug text views through findView, so this can only be built
     * after rootView is set. With debugging off, every message is left unhandled.
     */
    private class BenchmarkCallback implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView cameraFpsText = (TextView) SkinCareCtrl.this.findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = (TextView) SkinCareCtrl.this.findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = (TextView) SkinCareCtrl.this.findView(R.id.estimatedFpsTextView);
        private final TextView videoBitRateText = (TextView) SkinCareCtrl.this.findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = (TextView) SkinCareCtrl.this.findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = (TextView) SkinCareCtrl.this.findView(R.id.gpuBenchmarkTextView);
        private final DecimalFormat decimalFormat = this.debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        BenchmarkCallback() {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(final Message message) {
            if (!this.debugEnabled) {
                return false;
            }
            switch (message.what) {
                case 1:
                    // Values are shown with one decimal and US symbols; for example, 14.96 shows
                    // as FPS : 15.0.
                    this.cameraFpsText.setText("FPS : " + this.decimalFormat.format(message.obj));
                    break;
                case 2:
                    this.previewSizeText.setText("Preview Size : " + message.obj);
                    break;
                case 3:
                    this.estimatedFpsText.setText("Estimated FPS : " + this.decimalFormat.format(message.obj));
                    break;
                case 4:
                    this.videoBitRateText.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5:
                    this.cpuBenchmarkText.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6:
                    this.gpuBenchmarkText.setText("GPU Benchmark : " + message.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * The camera session attaches this to every effect future; a successful result is cast to
     * EffectJob and passed to onEffectApplied.
     */
    private final class ResultCallback extends FileDownloadCallback {
        private final Class<?> effectClass;

        @Override
        public void onSuccess(final Object o) {
            this.onEffectApplied((ApplyEffectCtrl.EffectJob) o);
        }

        ResultCallback(final Class<?> effectClass) {
            this.effectClass = effectClass;
        }

        public void onEffectApplied(final ApplyEffectCtrl.EffectJob effectJob) {
        }

        @Override
        public void onFailure(final Throwable t) {
        }
    }

    /**
     * Pairs a panel view with its text label; either may be missing from the layout.
     */
    private class IndicatorView2 {
        View view;
        TextView label;

        IndicatorView2(final int n, final int n2) {
            this.view = SkinCareCtrl.this.findView(n);
            this.label = (TextView) SkinCareCtrl.this.findView(n2);
        }

        /**
         * Level 0 disables the panel and clears the label. Levels 1, 2 and 3 show not good, ok and
         * good through the selected and activated states. Other values only enable the panel, and
         * missing views make this a no-op.
         */
        public void setLevel(final int n) {
            final View panel = this.view;
            if (panel != null && this.label != null) {
                panel.setEnabled(true);
                if (n == 0) {
                    this.view.setEnabled(false);
                    this.label.setText("");
                } else if (n == 1) {
                    this.view.setSelected(false);
                    this.view.setActivated(false);
                    this.label.setText(R.string.skin_care_detect_result_not_good);
                } else if (n == 2) {
                    this.view.setSelected(false);
                    this.view.setActivated(true);
                    this.label.setText(R.string.skin_care_detect_result_ok);
                } else if (n == 3) {
                    this.view.setSelected(true);
                    this.view.setActivated(true);
                    this.label.setText(R.string.skin_care_detect_result_good);
                }
            }
        }
    }

    /**
     * handleBack calls this when the page should close rather than return to the preview.
     */
    interface CloseListener {
        void onClose();
    }
}
