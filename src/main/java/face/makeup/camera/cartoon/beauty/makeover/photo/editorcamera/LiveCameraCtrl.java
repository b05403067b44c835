/*
 * Runs the live makeup camera page: it opens the legacy android.hardware.Camera on a camera
 * executor, feeds each NV21 preview frame into the live makeup control, and swaps category panel
 * fragments in a container. Frames are cropped to the GPU frame's aspect when the two differ.
 * Lifecycle and surface callbacks drive three flags: screen on, resumed and surface ready.
 * startCamera opens the camera only when all three hold and the camera is enabled. SKU and look
 * requests, from the launch intent or a broadcast, flow through an Rx chain that loads the look
 * and downloads the SKUs. The chain then rewrites the activity intent and opens the matching
 * panel; quick-launch lists and SKU fields are saved to preferences in onStop.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcPreferences;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLeftRightFlipFilter;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.FrameRateMonitor;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.CameraFocusCtrl;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FrameHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateMetaBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.MakeupCamFps;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKMakeupStayTimeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.makeup.MakeupFilterFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.EventPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuTaskResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CloudBenchmark;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntentStringUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.NetworkPrefetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PerfectColorProductHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraPatternPalettePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EffectResetHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.InterceptableRelativeLayout;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

import ycl.socket.msg.HostMessage;

/**
 * The host calls the overridden lifecycle and surface methods. Panel, category and view work
 * happens on the UI thread, while camera open, preview start and release run through CameraWorker
 * on the camera executor.
 */
public class LiveCameraCtrl extends BaseCameraController {
    /**
     * A random value created once when the class loads, shared by every instance in the process.
     */
    public static final UUID instanceId = UUID.randomUUID();

    /**
     * Sentinel look whose guid "empty" matches the string getDownloadLookTask returns when the
     * intent names no look. handleSkuIntent turns that string into this object instead of querying
     * PanelDataCenter, and the next step checks the guid to skip loading.
     */
    private static final YMKPrimitiveData.PrimitiveKind EMPTY_LOOK = new YMKPrimitiveData.PrimitiveKind("empty", "", "", 1.0f,
            new TemplateMetaBuilder(), new TemplateMetaBuilder(), YMKPrimitiveData.SourceType.DEFAULT, false);
    /**
     * Static, so the low-FPS hint is offered at most once per process; fpsListener clears it the
     * first time it queues the hint.
     */
    private static boolean lowFpsHintPending = true;
    /**
     * Slider position kept across instances in the process. -1 means nothing saved yet, and
     * restoreSavedPosition then uses max minus min.
     */
    private static int savedPosition = -1;
    /**
     * Set once the performance dialog is shown. It is read both from the frame-rate callback and
     * from showPerformanceHint, hence volatile.
     */
    private static volatile boolean hintShown;
    /**
     * One of the three gates for startCamera, with resumed and surfaceReady. The screen receiver
     * sets it on SCREEN_ON and clears it on SCREEN_OFF; onPause also clears it.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final String logTag = "LiveCameraCtrl";
    /**
     * Launch modes for SKU requests. handleSkuIntent sets modeSku (1) when the intent has no SKU
     * guid and modeLook (2) otherwise; lastLaunchMode stays 0 until a first launch is saved.
     */
    private final int modeNone = 0x0000;
    private final int modeSku = 0x0001;
    private final int modeLook = 0x0002;
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    final FragmentActivity activity;
    FocusAreaView focusArea;
    boolean fromSkuIntent;
    boolean fromLiveIntent;
    /**
     * True when the chosen preview's width/height ratio lies in the open range checked in
     * setupAspectBackground; isSponsored reports it.
     */
    private boolean isWideAspect;
    /**
     * Set in chooseCameraSize for an exact 640x480 preview or a negative benchmark fps; only then
     * can fpsListener raise the low-FPS hint.
     */
    private boolean useLowResPreview;
    /**
     * Written by the root filter group on output size changes; true only when both width and
     * height are positive.
     */
    boolean outputSized;
    private View cameraArea;
    private int lastRotation = -1;
    private final EditorHost editorHost;
    private LiveBaseFragment currentPanel;
    private View panelContainer;
    private View categoryContainer;
    private Display display;
    private BroadcastReceiver screenReceiver;
    private Camera camera;
    private int cameraId;
    /**
     * Count of looks being applied: resetView raises it before a look job and refreshView lowers
     * it afterwards.
     */
    private int applyingEffectCount;
    private View rootView;
    private final GPUImageCameraView cameraView;
    private CameraZoomView zoomView;
    private final CameraCtrl.CameraBackListener backListener;
    /**
     * Result of the preview-size choice. startCamera reads its size for the frame callback, the
     * layout and the FPS report.
     */
    private LiveMakeupBenchmark.Result previewBenchmark;
    private ShoppingCartWidget shoppingCart;
    private View shoppingCartContainer;
    private TextView shopCartCount;
    private TextView tryLookMessage;
    private TextView tryLookName;
    private CameraFocusCtrl previewHelper;
    private int panelContainerId;
    /**
     * The initial facing comes from preferences. startCamera writes it back before opening, then
     * replaces it with the opened camera's real facing.
     */
    private boolean isBackCamera = PreferenceHelper.isCameraFacingBack();
    /**
     * Rotation value from the consultation unit. It is refreshed on each resumePreview and
     * forwarded to the current panel in onRotationChanged.
     */
    private int consultationState = 0;
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    private boolean mirrorPreview = PreferenceHelper.isLiveMirror();
    /**
     * effectSession holds the busy session opened in setupOverlays, closed once the first preview
     * frame is ready or in onDestroy. exclusiveSession holds the back-dialog session while an SKU
     * load runs.
     */
    private final BusySession.SessionHolder effectSession = new BusySession.SessionHolder();
    private final BusySession.SessionHolder exclusiveSession = new BusySession.SessionHolder();
    private final LiveCategoryCtrl categoryCtrl;
    private PanelDisplayStatus panelStatus;
    private FrameHelper frameHelper;
    private LiveCategoryCtrl.TabCategory currentTab = LiveCategoryCtrl.TabCategory.LOOKS;
    private LiveCategoryCtrl.LiveCategory currentCategory;
    private UIMode uiMode = UIMode.FULL_SCREEN;
    private List<String> quickLaunchSkus;
    private List<String> quickLaunchLooks;
    /**
     * Averages the first five accepted FPS samples after the camera starts and reports them once.
     */
    private final LiveCameraCtrl.FpsCounter fpsCounter = new LiveCameraCtrl.FpsCounter(5);
    /**
     * Starts disposed, so handleSkuIntent can dispose it unconditionally; each new request cancels
     * the previous chain.
     */
    private Disposable loadDisposable = Disposables.disposed();
    /**
     * Stays empty in this class; the SKU chain returns it as the result when there is nothing to
     * download.
     */
    private final List<SkuTaskResult<String>> taskResults = new ArrayList<>();
    private int launchMode;
    private String lastSkuGuid;
    private String lastPatternGuid;
    private int lastLaunchMode = 0;
    /**
     * Lets resumePreview process the launch intent only once. Later SKU changes arrive through
     * skuChangeReceiver instead.
     */
    private AtomicBoolean intentHandled = new AtomicBoolean(false);
    private String skuGuid;
    private String patternGuid;
    private String skuType;
    private String skuItemGuid;
    private String historySkuList;
    private String skuSubPalette;
    private String lookGuid;
    private String lookDownloadUrl;
    /**
     * Paired by index with the values array built in saveSkuPrefs. Any reordering has to be made
     * in both arrays, or values land under the wrong keys.
     */
    private final String[] prefKeys = new String[]{"PREF_SKU_GUID", "PREF_SKU_PATTERN_GUID", "PREF_SKU_TYPE", "PREF_SKU_ITEM_GUID",
            "PREF_HISTORY_SKU_INFO", "PREF_LOOK_GUID", "PREF_LOOK_DOWNLOAD_URL"};
    private BroadcastReceiver skuChangeReceiver;
    /**
     * Main-looper handler whose callback renders the debug overlay messages. Worker-thread code
     * also posts UI work through it.
     */
    private final Handler uiHandler;
    /**
     * Returning true consumes every touch on the category container, so touches do not fall
     * through to the views beneath it.
     */
    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };
    /**
     * Sends the stay-time event for the back button, then asks the host to finish; with no
     * listener only the event is sent. Camera-open failures call this as well as the back button.
     */
    private void goBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (LiveCameraCtrl.this.backListener != null){
            LiveCameraCtrl.this.backListener.goBackAndFinish();
        }
    }
    /**
     * Disposable of the FPS display sampler. fpsListener's initializer creates it and onDestroy
     * disposes it.
     */
    private Disposable fpsSampling;
    private final FrameRateMonitor.Listener fpsListener = new FrameRateMonitor.Listener() {
        // The sampler is fed only when a debug or demo FPS display is enabled.
        private final boolean showFps = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final Disposable fpsDisposable;

        {
            // Throttles the debug FPS display updates.
            fpsDisposable = fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe(fps -> LiveCameraCtrl.this.postFps(fps), RxErrorHandlers.DEFAULT);
            // Published to the outer field so onDestroy can dispose it. The listener is built
            // during field initialization, before the constructor body runs.
            LiveCameraCtrl.this.fpsSampling = fpsDisposable;
        }

        @Override
        public void onFrameRate(float fps) {
            if (showFps) {
                fpsSubject.onNext(fps);
            }
            // Every frame-rate report goes to the counter whether or not the display is on;
            // FpsCounter ignores it unless it has been started.
            LiveCameraCtrl.this.fpsCounter.addSample(fps);
            // Hint condition: below 10 fps on the low-resolution preview, with no dialog shown yet
            // and the one-shot flag still pending. The flag is cleared before posting, so later
            // frames cannot queue a second hint.
            if (fps < 10.0F && LiveCameraCtrl.this.useLowResPreview && !LiveCameraCtrl.hintShown && LiveCameraCtrl.lowFpsHintPending) {
                LiveCameraCtrl.lowFpsHintPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.showPerformanceHint(true);
                    }
                });
            }
        }
    };

    /**
     * rootView is assigned before the handler is built, because DebugInfoCallback looks up its
     * text views on creation. The category container is found before LiveCategoryCtrl is built on
     * it.
     */
    public LiveCameraCtrl(FragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView,
            CameraCtrl.CameraBackListener backListener) {
        this.activity = activity;
        this.editorHost = editorHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.backListener = backListener;
        this.panelContainerId = R.id.cameraPanelContainer;
        this.uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoCallback());
        this.locationHelper = new LocationHelper(activity, null);
        this.categoryContainer = this.findView(R.id.liveCameraCategoryContainer);
        this.categoryCtrl = new LiveCategoryCtrl(this.categoryContainer, this, activity);
        this.cameraWorker = new CameraWorker(this);
        // Camera flags with two overrides. Every effect applied for a panel class gets a
        // PanelReloadCallback, and the apply task runs the job synchronously inside the callable
        // and returns that same job.
        this.cameraFlags = new CameraFlags(cameraView, MakeupFilterFactory.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectFrom(Class<?> panelClass, ApplyEffectCtrl.EffectJob job) {
                return FutureHelper.addCallback(super.applyEffectFrom(panelClass, job), new PanelReloadCallback(panelClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectJob> createApplyTask(ApplyEffectCtrl.EffectJob job) {
                return new Callable<ApplyEffectCtrl.EffectJob>() {
                    @Override
                    public ApplyEffectCtrl.EffectJob call() throws Exception {
                        return applyJob();
                    }

                    private ApplyEffectCtrl.EffectJob applyJob() throws Exception {
                        job.apply();
                        return job;
                    }
                };
            }
        };
        this.cameraFlags.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        // A detect mode from test config wins. Otherwise consultation mode forces mode 0, and in
        // any other case the control keeps its own default.
        if (TestConfigHelper.getInstance().getDetectMode() != -1) {
            this.cameraFlags.getLiveMakeupCtrl().setDetectMode(TestConfigHelper.getInstance().getDetectMode());
        } else if (ConsultationModeUnit.getInstance().isConsultationMode()) {
            this.cameraFlags.getLiveMakeupCtrl().setDetectMode(0);
        }
        TestConfigHelper.CameraConfig debugConfig = TestConfigHelper.getInstance().getCameraConfig();
        // A debug camera config, when present, supplies the live makeup parameters; otherwise null
        // is passed.
        this.cameraFlags.getLiveMakeupCtrl().setLiveMakeupParams(debugConfig != null ? debugConfig.toLiveMakeupParams() : null);
    }

    @Override
    public void onPrepare() {
        Log.e(this.logTag, "Create");
        this.display = this.activity.getWindowManager().getDefaultDisplay();

        NetworkPrefetcher.prefetch();
        if (!ModeUtils.isLiteMode()) {
            PerfectColorProductHelper.getInstance().fetchProducts();
        }

        // Created before initViews, because initViews builds the CameraFocusCtrl from this helper.
        this.frameHelper = new FrameHelper(this.activity);

        Intent intent = this.activity.getIntent();
        this.fromLiveIntent = CameraCtrl.isLiveIntent(intent);
        this.fromSkuIntent = CameraCtrl.isSkuIntent(intent);

        this.initViews();
        this.setupCameraViews();
        this.registerScreenReceiver();
        // refreshQuickLaunch also runs onPreviewStarted, which may copy a cloud benchmark into
        // preferences before any preview size is chosen.
        this.refreshQuickLaunch();
        CameraUtils.init(this.activity);
        Log.debug(this.logTag, "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromLive(false);
        // Shared status is reset so that editor state from an earlier screen does not carry into
        // this camera session.
        StatusManager.getInstance().setAppliedItems((Collection)Collections.emptyList());
        DataEditCenterProvider.clearCache();
        this.setupFilters();
        this.applyBeautySettings();


        // previewHelper is created in initViews, so this hand-off must come after it.
        this.getCamera().getLiveMakeupCtrl().setFocusCtrl(this.previewHelper);
        this.getCamera().getLiveMakeupCtrl().setDebugFlags(false, false, false, false);
        this.setupOverlays();

        // The SKU broadcast receiver is registered only while the camera is enabled. onDestroy
        // unregisters it only if it exists.
        if (this.isCameraEnabled()) {
            registerSkuReceiver();
        }

        this.loadQuickLaunchIds();

        // The container starts hidden; onStart and enterFromIntent make it visible again.
        this.panelContainer.setVisibility(View.GONE);
    }

    private void initViews() {
        this.cameraArea = this.findView(R.id.CameraArea);
        this.focusArea = this.findView(R.id.focusAreaView);
        this.zoomView = this.findView(R.id.cameraZoomView);
        this.shoppingCartContainer = this.findView(R.id.shoppingCartContainer);
        this.shopCartCount = this.findView(R.id.shopCartCount);
        this.categoryCtrl.setCategoryListener(new LiveCategoryCtrl.CameraListenerHolder() {
            @Override
            public void onTabChosen(LiveCategoryCtrl.TabCategory tab) {
                LiveCameraCtrl.this.onTabSelected(tab);
            }

            @Override
            public void onCategoryChosen(LiveCategoryCtrl.LiveCategory category) {
                LiveCameraCtrl.this.selectCategory(category, null);
            }
        });
        this.panelContainer = this.findView(R.id.cameraPanelContainer);
        this.previewHelper = new CameraFocusCtrl(this.frameHelper, this.focusArea);
        // Reads the SkuType and SkuGuid extras. With no extras, the category is resolved from
        // BeautyMode.UNDEFINED and an empty guid.
        Bundle b = this.activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        String inApp;
        if (b != null) {
            inApp = b.getString("SkuType", "");
            guid = b.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(inApp);
        }

        // Clears the look source tag and how-to guid left over from a previous launch.
        CloudLookManager.setSourceTag("");
        ConsultationLookHowToUnit.setHowToGuid("");

        // The category from the intent is resolved twice: once to build and show the panel, once
        // to highlight it in the category bar.
        this.selectCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, this.activity.getIntent(), IntentStringUtils.getActivityString(this.activity, "subType", ""), guid), (Bundle)null);
        this.categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, this.activity.getIntent(), IntentStringUtils.getActivityString(this.activity, "subType", ""), guid));
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    <V extends View> V findView(int viewId) {
        // The generic return lets callers assign without a cast. A declared type that does not
        // match the view at that id fails with ClassCastException at the caller's assignment.
        return this.rootView.findViewById(viewId);
    }

    /**
     * Blocks the calling thread until the default look loads, then builds its job. On success, a
     * reset job and the default job run as one combined job, reset first, so the old look is
     * cleared before the default applies. getLook is overridden so the combined job reports the
     * default look. Failures are ignored.
     */
    public void applyDefaultLook() {
        YMKPrimitiveData.PrimitiveKind defLook = PanelDataCenter.getLookAsync("default_original_looks").blockingGet();
        FutureHelper.addCallback(LookPanel.createLookJob(this.getCamera().getApplyEffectCtrl(), defLook), new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob defEffect) {
                ApplyEffectCtrl.EffectJob clearLookEffect = EffectResetHelper.createResetJob(LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().getFilter());
                LiveCameraCtrl.this.cameraFlags.applyEffect(new ApplyEffectCtrl.CombinedJob(Arrays.asList(new ApplyEffectCtrl.EffectJob[]{clearLookEffect, defEffect})) {
                    @Override
                    public YMKPrimitiveData.PrimitiveKind getLook() {
                        return defEffect.getLook();
                    }
                });
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
    }

    /**
     * Sends an analytics event for the looks, makeup and effects tabs, switches panels, and only
     * then records the tab. selectCategory compares against the old currentTab, so the assignment
     * must stay after the switch.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory tab) {
        switch(tab) {
            case LOOKS:
                (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS, this.getMode(), this.getTabCategory2())).send();
                this.selectCategory(LiveCategoryCtrl.LiveCategory.LOOKS, (Bundle)null);
                break;
            case MAKEUP:
                if (LiveCategoryCtrl.TabCategory.NONE == this.getTabCategory2()) {
                    Log.warn(this.logTag, "getTabCategory() is NONE", new IllegalStateException());
                }

                (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MAKEUP, this.getMode(), this.getTabCategory2())).send();
                // The makeup tab shows the category controller's none panel directly rather than
                // going through selectCategory.
                this.showPanel(this.categoryCtrl.getNonePanel());
                // panelStatus is set to OPEN before the call, so setPanelStatus finds it
                // unchanged. It then only makes the panel visible (skipped in demo mode) and runs
                // no slide animation; selectCategory uses the same pattern.
                this.setPanelStatus(this.panelStatus = LiveCameraCtrl.PanelDisplayStatus.OPEN);
                this.setLoading(false);
                this.setFlashOn(false);
                break;
            case EFFECTS:
                (new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, this.getMode(), this.getTabCategory2())).send();
                this.selectCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, (Bundle)null);
                break;
            case HAIR:
                this.selectCategory(LiveCategoryCtrl.LiveCategory.HAIR, (Bundle)null);
                break;
            case FAVORITE_LOOKS:
                this.selectCategory(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS, (Bundle)null);
                break;
            case PREMIUM:
                this.selectCategory(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS, (Bundle)null);
                break;
            default:
                break;
        }

        this.currentTab = tab;
    }

    /**
     * Builds a new panel only when the category or its tab differs from the current ones;
     * repeating the same category just hands the bundle to the existing panel. Example: choosing
     * LOOKS while the LOOKS tab and category are current only updates the pending bundle.
     */
    private void selectCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        if (category.getTabCategory() != this.currentTab || category != this.currentCategory) {
            this.currentCategory = category;
            LiveBaseFragment panel = this.categoryCtrl.createPanel(this.currentCategory, false);
            panel.setPendingBundle(bundle);
            // When a CameraBasePanel closes, the blocking mask is lifted and the page falls back
            // to the makeup tab's none panel.
            if (panel instanceof CameraBasePanel) {
                ((CameraBasePanel)panel).setOnClosedAction(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.clearBlockingMask();
                        LiveCameraCtrl.this.resetCategory();
                    }
                });
            }

            // The mask goes on first, so the category bar stops taking touches while the new panel
            // is swapped in.
            this.applyBlockingMask();
            this.showPanel(panel);
            this.setPanelStatus(this.panelStatus = LiveCameraCtrl.PanelDisplayStatus.OPEN);
            if (this.currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
                // The eye shadow panel gets an extra, delayed redraw of the container, provided
                // the container still exists.
                Globals.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (LiveCameraCtrl.this.panelContainer != null) {
                            LiveCameraCtrl.this.panelContainer.invalidate();
                        }

                    }
                }, 550L);
            }
        } else {
            this.currentPanel.setPendingBundle(bundle);
        }

    }

    /**
     * NONE only records the status. Asking for the same status again re-applies visibility without
     * animating. A change to OPEN shows the panel first and then slides it in; a change to CLOSE
     * slides it out and hides it when the animation ends. The animator starts only if a panel
     * fragment view exists.
     */
    private void setPanelStatus(LiveCameraCtrl.PanelDisplayStatus newStatus) {
        Animator animator;
        if (newStatus == LiveCameraCtrl.PanelDisplayStatus.NONE) {
            this.panelStatus = newStatus;
        } else {
            if (this.panelStatus == newStatus) {
                switch(newStatus) {
                    case OPEN:
                        if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                            this.setPanelVisible(true);
                        }
                        break;
                    default:
                        this.setPanelVisible(false);
                }

                return;
            }

            switch(newStatus) {
                case OPEN:
                    setPanelVisible(true);
                    this.panelStatus = LiveCameraCtrl.PanelDisplayStatus.OPEN;
                    animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_in_top);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // One-shot: the listener detaches itself and requests a relayout of
                            // the container.
                            animation.removeListener(this);
                            LiveCameraCtrl.this.panelContainer.requestLayout();
                        }
                    });
                    break;
                default:
                    this.panelStatus = LiveCameraCtrl.PanelDisplayStatus.CLOSE;
                    animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_out_bottom);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animation.removeListener(this);
                            LiveCameraCtrl.this.panelContainer.requestLayout();
                            // Hidden only after the slide-out ends, so the animation itself stays
                            // visible.
                            LiveCameraCtrl.this.setPanelVisible(false);
                        }
                    });
                    break;
            }

            View v = this.currentPanelView();
            if (v != null) {
                animator.setTarget(v);
                animator.start();
            }
        }
    }

    /**
     * Looks up the fragment in the panel container. The result is null until a panel fragment has
     * been committed there.
     */
    private View currentPanelView() {
        LiveBaseFragment f = (LiveBaseFragment)this.activity.getSupportFragmentManager().findFragmentById(this.panelContainerId);
        return f != null ? f.getPanelView() : null;
    }

    /**
     * Does nothing while no panel view exists, so the container's visibility stays as it was.
     */
    private void setPanelVisible(boolean visible) {
        View v = this.currentPanelView();
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            this.panelContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * currentPanel is updated at once, but the fragment is attached later. The host post refreshes
     * the preview hint, and a further Globals post commits the replace. The commit is skipped if
     * the activity is gone or the panel is already added. commitAllowingStateLoss lets the commit
     * go through after state has been saved.
     */
    private void showPanel(final LiveBaseFragment panel) {
        if (ActivityGuard.of(this.activity).pass()) {
            if (this.currentPanel == panel) {
                return;
            }

            this.currentPanel = panel;
            YMKTryoutEvent.setUserSelectedOptions(false, false);
            Runnable showPanelTask = new Runnable() {
                @Override
                public void run() {
                    LiveCameraCtrl.this.updatePreviewHint();
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityGuard.of(LiveCameraCtrl.this.activity).pass() && !panel.isAdded()) {
                                FragmentTransaction ft = LiveCameraCtrl.this.activity.getSupportFragmentManager().beginTransaction();
                                ft.replace(LiveCameraCtrl.this.panelContainerId, panel);
                                ft.setCustomAnimations(0, 0, 0, 0);
                                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                                ft.commitAllowingStateLoss();
                            }

                        }
                    });
                }
            };
            this.editorHost.post(showPanelTask);
        }
    }

    /**
     * Tells a look panel whether the preview is in photo mode; other panel types are left alone.
     */
    private void updatePreviewHint() {
        if (this.currentPanel instanceof LookPanel) {
            ((LookPanel)this.currentPanel).setPhotoMode(this.previewType.isPhoto());
        }
    }

    private void applyBlockingMask() {
        if (shouldBlockCategory(this.currentCategory)) {
            this.setCategoryBlocked(true);
        }

    }

    private void clearBlockingMask() {
        this.setCategoryBlocked(false);
    }

    /**
     * Sets interception on each InterceptableRelativeLayout the helper reaches from the root view
     * and category container; other view types are left unchanged.
     */
    private void setCategoryBlocked(final boolean blocked) {
        ViewGroupHelper.ViewSetter blockingSetter = new ViewGroupHelper.ViewSetter() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout)view).setIntercepted(blocked);
                }

            }
        };
        ViewGroupHelper.of(this.rootView, new Object[]{this.categoryContainer}).apply(new ViewGroupHelper.ViewSetter[]{blockingSetter});
    }

    /**
     * Blocking applies outside lite mode, to every category except EFFECTS and LOOKS.
     */
    private static boolean shouldBlockCategory(LiveCategoryCtrl.LiveCategory category) {
        return !ModeUtils.isLiteMode() && category != LiveCategoryCtrl.LiveCategory.EFFECTS
                && category != LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    /**
     * Clears the category, then takes the makeup tab path, which shows the none panel and records
     * MAKEUP as the current tab.
     */
    private void resetCategory() {
        this.currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        this.onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    /**
     * Event intents are handled on each start. eventRunnable applies the event look only if a
     * LookPanel is showing and event looks are enabled.
     */
    @Override
    public void onResume() {
        Log.e(this.logTag, "Start");
        EventUnit.handleEventIntent(this.activity.getIntent(), this.eventRunnable);
    }

    /**
     * quickLaunchSkus is read from the tried-looks store and quickLaunchLooks from the tried-SKUs
     * store. saveQuickLaunchIds writes each list back to the store it came from.
     */
    private void loadQuickLaunchIds() {
        this.quickLaunchSkus = QuickLaunchPreferenceHelper.getTriedLooks();
        this.quickLaunchLooks = QuickLaunchPreferenceHelper.getTriedSkus();
    }

    /**
     * Marks the controller resumed and opens the camera if the surface is already ready. Otherwise
     * the view is made transparent, its visibility is toggled, and surfaceCreated opens the camera
     * later. Then the rotation state is refreshed. On the first resume with the camera enabled,
     * the launch SKU intent is processed.
     */
    public void resumePreview() {
        Log.e(this.logTag, "Resume");
        // One-shot skip: the flag is cleared, so the next resume proceeds normally.
        if (this.skipResume) {
            this.skipResume = false;
            return;
        }
        LiveMakeupCtrl.setAutoFocusMoving(false);
        this.screenOn.set(true);
        this.resumed.set(true);
        this.getCamera().getLiveMakeupCtrl().resume();
        if (this.surfaceReady.get()) {
            this.cameraWorker.openCamera();
        } else {
            this.setCameraAlpha(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        }

        if (this.quickLaunch) {
            this.locationHelper.setEnabled(true);
        }

        // Stored before the call, because onRotationChanged forwards this field, not its argument,
        // to the panel.
        this.consultationState = ConsultationModeUnit.getInstance().getScreenRotation();
        this.onRotationChanged(this.consultationState);
        if (!this.intentHandled.get() && this.isCameraEnabled()) {
            this.handleSkuIntent(this.activity.getIntent());
        }

        // The literal 1 equals modeSku, so the try-look texts show only for SKU intents in that
        // mode.
        this.setTryLookVisibility(this.fromSkuIntent && this.launchMode == 1 ? View.VISIBLE : View.GONE);
    }

    private final Runnable eventRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityGuard.of(LiveCameraCtrl.this.activity).pass() && LiveCameraCtrl.this.currentPanel instanceof LookPanel
                    && EventPreferenceHelper.getInstance().isEventLookEnabled()) {
                ((LookPanel) LiveCameraCtrl.this.currentPanel).applyEventLook();
            }
        }
    };

    private final LocationHelper locationHelper;

    /**
     * The camera stop is queued on the executor while the gates are cleared at once. A
     * surfaceCreated arriving after the pause therefore finds resumed false and does not reopen
     * the camera. The preview-ready subscription is disposed so it cannot fire for the stopped
     * preview.
     */
    @Override
    public void onPause() {
        Log.e(this.logTag, "Pause");
        this.locationHelper.setEnabled(false);
        this.cameraWorker.stopCamera();
        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);
        this.zoomView.setCamera((Camera)null);
        this.setCameraAlpha(false);
        this.getCamera().getLiveMakeupCtrl().stopPreview();
        this.getCamera().getLiveMakeupCtrl().pause();
        this.previewDisposable.dispose();

    }

    /**
     * Acts only for SKU intents. It reads the request into fields, then collects SKU guids from
     * the JSON history plus the requested guid. The chain then resolves or downloads the look,
     * applies it, downloads the SKUs, records them and replays the history. Success and error both
     * end in triggerPanel, so the panel opens even when loading fails; errors are only logged.
     */
    void handleSkuIntent(Intent intent) {
        if (this.fromSkuIntent) {
            this.intentHandled.set(true);
            loadDisposable.dispose();

            skuGuid = intent.getStringExtra("extra_sku_guid");
            patternGuid = intent.getStringExtra("extra_sku_pattern_guid");
            skuType = intent.getStringExtra("extra_sku_type");
            skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            // A null or empty SKU guid gives modeSku; any other value gives modeLook.
            launchMode = TextUtils.isEmpty(skuGuid) ? modeSku : modeLook;
            skuSubPalette = intent.getStringExtra("extra_sku_sub_palette");

            ArrayList skuList = new ArrayList();
            historySkuList = intent.getStringExtra("extra_history_sku_list");
            // The history extra is JSON decoded into a host message; a null extra means there is
            // no history.
            final HostMessage.Info usedSkuRecord = historySkuList != null
                    ? Model.fromJson(HostMessage.Info.class, historySkuList) : null;

            if (usedSkuRecord != null && usedSkuRecord.makeups != null) {
                for (HostMessage.Makeup makeup : usedSkuRecord.makeups) {
                    skuList.add(makeup.skuGuid);
                }
            }

            // Adds the requested guid only when the history lacks it. Example: history A, B with
            // request B gives [A, B]; request C gives [A, B, C].
            if (skuGuid != null && !skuList.contains(skuGuid)) {
                skuList.add(skuGuid);
            }

            // The back dialog opens when the chain is subscribed. Its exclusive session closes in
            // doFinally, on success, error or dispose alike.
            loadDisposable = getDownloadLookTask(intent)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showBackDialog())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(exclusiveSession::close)
                    .observeOn(Schedulers.io())
                    .flatMap(s1 -> {
                        // The sentinel string short-circuits to EMPTY_LOOK; any other guid is
                        // looked up on the IO scheduler.
                        if ("empty".equals(s1)) {
                            return Single.just(EMPTY_LOOK);
                        }
                        return Single.wrap(PanelDataCenter.getLookAsync(s1));
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(look -> {
                        // A real look is recorded for quick launch and applied. For SKU-mode
                        // launches, its name is popped up and the launch is saved; if the previous
                        // launch was look mode, a switch toast comes first.
                        if (!"empty".equals(look.getGuid())) {
                            this.addQuickLaunchSku(look.getGuid());
                            onLookLoaded(look, launchMode == modeSku);
                            if (launchMode == modeSku) {
                                if (lastLaunchMode == modeLook) {
                                    ToastUtils.show(ResourceUtils.getString(R.string.camera_live_switch_product_to_look));
                                }

                                this.saveLastLaunch();
                            }
                        } else {
                            // With no look, cached edit data is cleared and the look name is
                            // hidden.
                            DataEditCenterProvider.clearCache();
                            setTryLookVisibility(View.GONE);
                        }

                        // Nothing to download returns the empty taskResults list, so the later
                        // steps run with no results.
                        if (CollectionUtils.isEmpty(skuList)) {
                            return Single.just(this.taskResults);
                        } else {
                            return SkuManager3.getInstance().downloadSkus((Collection<String>) skuList).toList();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(list -> {
                        addQuickLaunchLooks(list);
                        applyHistory(usedSkuRecord, list);
                        return Single.just(list);
                    }).subscribe(
                            list -> triggerPanel(),
                            e -> {
                                Log.debug(logTag, "error:" + e.getMessage());
                                triggerPanel();
                            });
        }
    }

    /**
     * Replaces the activity intent with one that carries the SKU fields, then enters the panel.
     * Later readers such as onStart and openPanel therefore resolve the category from this
     * request. Look-mode launches also show a switch toast when an earlier launch was saved, then
     * record this launch.
     */
    private void triggerPanel() {
        Log.debug(logTag, "triggerPanel() skuType:" + skuType + ", skuGuid:" + skuGuid + ", skuItemGuid:" + skuItemGuid + "skuPatternGuid:" + patternGuid + ", SkuSubPalette:" + skuSubPalette);
        Intent intent = new Intent();
        intent.putExtra("LiveCameraMode", true)
                .putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("version", String.valueOf(TemplateConsts.parseVersion("38.0")))
                .putExtra("SkuGuid", skuGuid)
                .putExtra("SkuType", skuType)
                .putExtra("SkuItemGuid", skuItemGuid)
                .putExtra("PatternGuid", patternGuid)
                .putExtra("subPalette", skuSubPalette);
        // SkuSubitemGuid is added only for modes that are not palette-first.
        if (!SkuTemplateUtils.isPaletteFirst(SkuTemplateUtils.toBeautyMode(skuType)))
            intent.putExtra("SkuSubitemGuid", patternGuid);
        activity.setIntent(intent);
        enterFromIntent(intent);

        if (launchMode == modeLook) {
            if (lastLaunchMode != 0) {
                showSwitchToast();
            }

            saveLastLaunch();
        }
    }

    /**
     * Reopens the panel for the intent's SKU type. The same beauty mode reloads the current panel.
     * A CameraBasePanel of another mode is closed and reopened from its closed action, and any
     * other panel is replaced at once. The bundle flag tells the panel that a new intent opened
     * it.
     */
    @Override
    public void onStart() {
        Bundle b = this.activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String guid = "";
        String inApp;
        if (b != null) {
            inApp = b.getString("SkuType", "");
            guid = b.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(inApp);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        panelContainer.setVisibility(View.VISIBLE);
        if (currentPanel != null && currentPanel.getBeautyMode() == mode) {
            currentPanel.reload();
        } else {
            if (currentPanel instanceof CameraBasePanel) {
                final BeautyMode panelMode = mode;
                final String panelGuid = guid;
                ((CameraBasePanel)currentPanel).setOnClosedAction(() -> LiveCameraCtrl.this.reopenPanel(panelMode, panelGuid, bundle));
                ((CameraBasePanel)currentPanel).close();
            } else {
                openPanel(mode, guid, bundle);
            }

        }
    }

    /**
     * The mask is cleared here because this action replaces the closed action from selectCategory,
     * which used to clear it.
     */
    private void reopenPanel(BeautyMode mode, String guid, Bundle bundle) {
        this.clearBlockingMask();
        openPanel(mode, guid, bundle);
    }

    /**
     * Selects the category in the bar and opens its panel. Makeup categories also set currentTab,
     * so later tab comparisons in selectCategory match.
     */
    private void openPanel(BeautyMode mode, String guid, Bundle bundle) {
        LiveCategoryCtrl.LiveCategory lc = LiveCategoryCtrl.LiveCategory.fromIntent(mode, this.activity.getIntent(), IntentStringUtils.getActivityString(this.activity, "subType", ""), guid);
        this.categoryCtrl.selectCategory(lc);
        this.selectCategory(lc, bundle);
        if (lc.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            this.currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }

    }

    /**
     * Chooses at most one toast: coming from an SKU-mode launch, a different SKU guid, or a
     * different pattern guid, checked in that order. Example: the same SKU guid with pattern P2
     * after P1 shows the pattern-switch toast.
     */
    private void showSwitchToast() {
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(SkuTemplateUtils.toBeautyMode(this.skuType), this.activity.getIntent(), IntentStringUtils.getActivityString(this.activity, "subType", ""), this.skuGuid);
        if (this.lastLaunchMode == modeSku) {
            ToastUtils.show(ResourceUtils.formatString(R.string.camera_live_switch_to_product, new Object[]{ResourceUtils.getString(category.getTextId())}));
        } else if (this.lastSkuGuid != null && !this.skuGuid.equals(this.lastSkuGuid)) {
            ToastUtils.show(ResourceUtils.formatString(R.string.camera_live_switch_to_product, new Object[]{ResourceUtils.getString(category.getTextId())}));
        } else if (this.lastPatternGuid != null && !Objects.equals(this.patternGuid, this.lastPatternGuid)) {
            ToastUtils.show(ResourceUtils.getString(R.string.camera_live_switch_pattern));
        }

    }

    /**
     * Adds the guid only if it is not already in the list.
     */
    private void addQuickLaunchSku(String skuGuid) {
        if (!this.quickLaunchSkus.contains(skuGuid)) {
            this.quickLaunchSkus.add(skuGuid);
        }

    }

    /**
     * Adds each result's value once, without checking whether the result is present.
     */
    private void addQuickLaunchLooks(List<SkuTaskResult<String>> successList) {
        if (!CollectionUtils.isEmpty(successList)) {
            for (int i = 0; i < successList.size(); ++i) {
                if (!this.quickLaunchLooks.contains(successList.get(i).get())) {
                    this.quickLaunchLooks.add(successList.get(i).get());
                }
            }
        }

    }

    /**
     * Snapshot of this launch; the next request's switch toasts compare against it.
     */
    private void saveLastLaunch() {
        this.lastLaunchMode = this.launchMode;
        this.lastSkuGuid = this.skuGuid;
        this.lastPatternGuid = this.patternGuid;
    }

    /**
     * Runs on the background executor and replays each history makeup as an effect. It skips
     * entries whose type equals the current type and entries whose SKU did not download; entries
     * with a null type pass this check. Each applied entry gets its palette colors, with
     * intensities from resolveSkuFilter, or the mode default when a guid is empty.
     */
    private void applyHistory(final HostMessage.Info usedSkuRecord, final List<SkuTaskResult<String>> successList) {
        if (usedSkuRecord != null && !CollectionUtils.isEmpty(successList)) {
            Runnable applyUsedSkusTask = () -> {
                if (usedSkuRecord.makeups != null) {
                    for (HostMessage.Makeup makeup : usedSkuRecord.makeups) {
                        if (makeup.type != null && (makeup.type.equals(usedSkuRecord.currentType) || !isSkuAvailable(makeup, successList))) {
                            continue;
                        }

                        BeautyMode mode = SkuTemplateUtils.toBeautyMode(makeup.type);
                        // Here skuGuid holds the makeup's pattern guid. pattGuid is the pattern
                        // guid for palette-first modes and the item guid otherwise, so
                        // palette-first entries use the same guid for both.
                        String skuGuid = makeup.patternGuid;
                        String pattGuid;
                        if (SkuTemplateUtils.isPaletteFirst(mode)) {
                            pattGuid = makeup.patternGuid;
                        } else {
                            pattGuid = makeup.skuItemGuid;
                        }
                        YMKPrimitiveData.Palette paletteKind = PanelDataCenter.getPaletteById(pattGuid);
                        // SKIN_TONER needs only the palette guid; every other mode needs both
                        // guids.
                        if (isSkuIncomplete(mode, skuGuid, pattGuid)) {
                            continue;
                        }

                        List<YMKPrimitiveData.ColorEntry> palette = PanelDataCenter.getColorsOfPalette(paletteKind);
                        int defaultIntensity = MakeupSpecManager.getDefaultIntensity(mode);
                        SkuUnit2.Filter defaultFilter = (new SkuUnit2.Filter.Builder()).setIntensity(defaultIntensity).build();

                        if (!TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(pattGuid)) {
                            TemplateConsts.Intensities.apply(palette, this.resolveSkuFilter(skuGuid, pattGuid, defaultFilter).getIntensities(), defaultIntensity);
                        } else {
                            TemplateConsts.Intensities.applyDefault(palette, defaultIntensity);
                        }

                        if (!palette.isEmpty()) {
                            Log.debug(logTag, "applyUsedSkus->  beautyMode:" + mode + " ,skuGuid:" + makeup.skuGuid + " ,patternGuid:" + skuGuid + " ,paletteGuid:" + skuGuid + " ,intensity:" + palette.get(0).getIntensity());
                        }

                        ApplyEffectCtrl.EffectJobBuilder effectJobBuilder = this.getCamera().getApplyEffectCtrl().newEffectBuilder(mode).setPatternGuid(skuGuid).setPaletteGuid(pattGuid).setColors(palette);
                        // The pattern is registered with the data center before the job is built
                        // and applied.
                        PanelDataCenter.applyEffectPattern(mode, effectJobBuilder.createPattern(0));

                        ApplyEffectCtrl.EffectJob effectJob = effectJobBuilder.build();
                        this.getCamera().applyEffect(effectJob);
                    }
                }
            };
            CameraFlags.BACKGROUND_EXECUTOR.execute(applyUsedSkusTask);
        }

    }

    /**
     * Each lookup uses -1 for not found and then falls back. Intensity comes from the
     * pattern-palette list, then from the palette's first color, and stays -1 if both are empty.
     * Offset and pattern intensity fall back to the default filter. Example: an empty pattern list
     * and a first color at 60 give intensity 60 with the default offset.
     */
    public SkuUnit2.Filter resolveSkuFilter(String skuGuid, String paletteGuid, SkuUnit2.Filter defaultFilter) {
        int intensity = -1;
        List<Integer> pattPaletteIntensityList = PanelDataCenter.getPatternPaletteIntensities(skuGuid, paletteGuid);
        if (!pattPaletteIntensityList.isEmpty()) {
            intensity = pattPaletteIntensityList.get(0);
        }

        YMKPrimitiveData.Palette palette = PanelDataCenter.getPaletteById(paletteGuid);
        if (intensity == -1) {
            List<YMKPrimitiveData.ColorEntry> ces = PanelDataCenter.getColorsOfPalette(palette);
            if (!CollectionUtils.isEmpty(ces)) {
                intensity = ces.get(0).getIntensity();
            }
        }

        int offset = PanelDataCenter.getPatternPaletteOffset(skuGuid, paletteGuid);
        if (offset == -1) {
            offset = defaultFilter.getOffset();
        }

        int pattIntensity = PanelDataCenter.getPatternPaletteIntensity(skuGuid, paletteGuid);
        if (pattIntensity == -1) {
            pattIntensity = defaultFilter.getPatternIntensity();
        }

        return (new SkuUnit2.Filter.Builder()).setIntensity(intensity).setOffset(offset).setPatternIntensity(pattIntensity).build();
    }

    /**
     * Example: SKIN_TONER with an empty SKU guid but a palette guid is complete; any other mode
     * with the same input is incomplete.
     */
    private boolean isSkuIncomplete(BeautyMode mode, String skuGuid, String dataGuid) {
        return mode == BeautyMode.SKIN_TONER ? TextUtils.isEmpty(dataGuid) : TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(dataGuid);
    }

    /**
     * The first result whose value equals the makeup's SKU guid decides, by its presence. No
     * matching result means the SKU is unavailable.
     */
    private boolean isSkuAvailable(HostMessage.Makeup makeup, List<SkuTaskResult<String>> successList) {
        for (int i = 0; i < successList.size(); ++i) {
            if (successList.get(i).get().equals(makeup.skuGuid)) {
                return successList.get(i).isPresent();
            }
        }

        return false;
    }

    /**
     * Resolves the look guid to load. The result is "empty" when the intent names neither guid nor
     * URL, and the guid itself when the look is already stored. Otherwise it is the result of a
     * download by URL when one is given, else by guid, with the current template version as the
     * minimum.
     */
    private Single<String> getDownloadLookTask(Intent intent) {
        this.lookGuid = intent.getStringExtra("extra_look_guid");
        this.lookDownloadUrl = intent.getStringExtra("extra_download_url");
        Log.debug(this.logTag, "getDownloadLookTask(), lookGuid:" + this.lookGuid + " ,lookDownloadUrl:" + this.lookDownloadUrl);
        if (TextUtils.isEmpty(this.lookGuid) && TextUtils.isEmpty(this.lookDownloadUrl)) {
            return Single.just("empty");
        } else if (PanelDataCenter.hasLook(this.lookGuid)) {
            return Single.just(this.lookGuid);
        } else {
            return (TextUtils.isEmpty(this.lookDownloadUrl)
                    ? MakeupDownloadHelper.DownloadSessionBuilder.forGuids(Collections.singletonList(this.lookGuid))
                    : MakeupDownloadHelper.DownloadSessionBuilder.forUrl(this.lookDownloadUrl, this.lookGuid))
                    .setMinVersion(TemplateUtils.CURRENT_VERSION).build().download(true);
        }
    }

    /**
     * Opens or updates the panel for the current SKU fields; the beauty mode comes from the
     * skuType field, not from the bundle. With KEEP_CURRENT_SETTING true, panels are left alone.
     * Otherwise a panel of another mode is closed and reopened. A pattern-palette panel of the
     * same mode selects the indices found, and a non-CameraBasePanel is replaced directly.
     */
    private void enterFromIntent(Intent intent) {
        Bundle b = intent.getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        boolean keepCurrent = false;
        if (b != null) {
            beautyMode = BeautyMode.valueOfDeepLinkType(this.skuType);
            keepCurrent = b.getBoolean("KEEP_CURRENT_SETTING", false);
        }

        // The panel container shows only when a SKU guid was requested.
        this.panelContainer.setVisibility(TextUtils.isEmpty(this.skuGuid) ? View.GONE : View.VISIBLE);
        if (!keepCurrent) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);

            if (this.currentPanel instanceof CameraBasePanel) {
                if (this.currentPanel.getBeautyMode() != beautyMode) {
                    String guid = this.skuGuid;
                    final BeautyMode panelMode = beautyMode;
                    ((CameraBasePanel)this.currentPanel).setOnClosedAction(() -> LiveCameraCtrl.this.reopenPanelForIntent(panelMode, guid, bundle));
                    ((CameraBasePanel)this.currentPanel).close();
                } else if (this.currentPanel instanceof CameraPatternPalettePanel) {
                    int intentPattPaletteIndex;
                    int intentPattIndex;
                    // Palette-first modes look up the palette by pattern guid and the pattern by
                    // item guid; other modes swap the two guids.
                    if (SkuTemplateUtils.isPaletteFirst(beautyMode)) {
                        intentPattPaletteIndex = ((CameraPatternPalettePanel)this.currentPanel).validateSku(this.patternGuid);
                        intentPattIndex = ((CameraPatternPalettePanel)this.currentPanel).getPatternIndex(this.skuItemGuid);
                    } else {
                        intentPattPaletteIndex = ((CameraPatternPalettePanel)this.currentPanel).validateSku(this.skuItemGuid);
                        intentPattIndex = ((CameraPatternPalettePanel)this.currentPanel).getPatternIndex(this.patternGuid);
                    }

                    // If neither index is found, the panel reloads; otherwise each non-negative
                    // index is selected.
                    if (intentPattPaletteIndex < 0 && intentPattIndex < 0) {
                        this.currentPanel.reload();
                    } else {
                        if (intentPattPaletteIndex >= 0) {
                            ((CameraPatternPalettePanel)this.currentPanel).selectPalette(intentPattPaletteIndex);
                        }

                        if (intentPattIndex >= 0) {
                            ((CameraPatternPalettePanel)this.currentPanel).selectPattern(intentPattIndex);
                        }
                    }
                }
            } else {
                Log.debug(this.logTag, "enterPanel() " + this.skuGuid);
                openPanel(beautyMode, this.skuGuid, bundle);
            }
        }

    }

    /**
     * Like reopenPanel: the replaced closed action no longer clears the mask, so it is cleared
     * here.
     */
    private void reopenPanelForIntent(BeautyMode mode, String skuGuid, Bundle bundle) {
        this.clearBlockingMask();
        openPanel(mode, skuGuid, bundle);
    }

    /**
     * Writes each field under the key at the same index in prefKeys.
     */
    private void saveSkuPrefs() {
        String[] values = new String[]{this.skuGuid, this.patternGuid, this.skuType, this.skuItemGuid, this.historySkuList, this.lookGuid, this.lookDownloadUrl};
        int len = this.prefKeys.length;

        for(int i = 0; i < len; ++i) {
            BcPreferences.getInstance().putString(this.prefKeys[i], values[i]);
        }

    }

    /**
     * An open CameraBasePanel is closed first, and the name is shown from its closed action; with
     * any other panel, the name is shown at once.
     */
    private void showTryLookName(final String lookName) {
        if (this.currentPanel instanceof CameraBasePanel) {
            if (ActivityGuard.of(this.activity).pass()) {
                ((CameraBasePanel)this.currentPanel).setOnClosedAction(() -> LiveCameraCtrl.this.showTryLook(lookName));
                ((CameraBasePanel)this.currentPanel).close();
            }
        } else {
            this.setTryLookName(lookName);
        }

    }

    private void showTryLook(String lookName) {
        this.setTryLookName(lookName);
    }

    private void setTryLookName(String lookName) {
        this.tryLookName.setText(lookName);
        this.setTryLookVisibility(View.VISIBLE);
    }

    /**
     * Always switches to the UI thread, because callers include Rx steps and startCamera on the
     * camera executor.
     */
    private void setTryLookVisibility(int visibility) {
        if (this.activity != null) {
            this.activity.runOnUiThread(() -> LiveCameraCtrl.this.applyTryLookVisibility(visibility));
        }

    }

    /**
     * needPopLookInfo is true only for SKU-mode launches; the look is applied in both cases.
     */
    private void onLookLoaded(YMKPrimitiveData.PrimitiveKind look, boolean needPopLookInfo) {
        Log.debug(this.logTag, "needPopLookInfo = " + needPopLookInfo);
        if (needPopLookInfo) {
            this.showTryLookName(look.getName());
        } else {
            this.setTryLookVisibility(View.GONE);
        }

        this.applyLookAsync(look);
    }

    /**
     * resetView and refreshView bracket the apply. The counter rises before the job and falls in
     * onFinally, whether the job succeeds or fails.
     */
    private void applyLookAsync(final YMKPrimitiveData.PrimitiveKind look) {
        this.resetView();
        FutureChain.of(LookPanel.createLookJob(this.getCamera().getApplyEffectCtrl(), look)).then(this::applyEffectJob).subscribe(new FileDownloadCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFinally() {
                LiveCameraCtrl.this.refreshView();
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
    }

    /**
     * requireNonNull turns a null job into an immediate NullPointerException inside the chain.
     */
    private ListenableFuture applyEffectJob(ApplyEffectCtrl.EffectJob effect) {
        return this.getCamera().applyEffect(Objects.requireNonNull(effect));
    }

    /**
     * A surface that appears while paused or with the screen off is not marked ready, and the
     * camera stays closed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(this.logTag, "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get()) {
            this.surfaceReady.set(true);
            this.cameraWorker.openCamera();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(this.logTag, "surfaceChanged");
    }

    /**
     * The gate is cleared before the stop is queued, so a startCamera still waiting in the queue
     * sees the surface gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(this.logTag, "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraWorker.stopCamera();
        this.setCameraAlpha(false);
    }

    private void setCameraAlpha(boolean visible) {
        if (visible) {
            this.cameraView.setAlpha(1.0F);
        } else {
            this.cameraView.setAlpha(0.0F);
        }

    }

    /**
     * Both change actions share one handler, so look and SKU changes take the same path. From API
     * level TIRAMISU on, the receiver is registered as not exported, so other apps' broadcasts are
     * not delivered to it.
     */
    private void registerSkuReceiver() {
        this.skuChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LiveCameraCtrl.this.handleSkuIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("live_event_message_change_sku");
        filter.addAction("live_event_message_change_look");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(this.skuChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.registerReceiver(this.skuChangeReceiver, filter);
        }
    }

    /**
     * Persists the quick-launch lists and the SKU request fields.
     */
    @Override
    public void onStop() {
        Log.e(this.logTag, "Stop");
        this.saveQuickLaunchIds();
        this.saveSkuPrefs();
    }

    /**
     * The screen receiver is always registered in onPrepare, so it is unregistered without a
     * check. The SKU receiver exists only if the camera was enabled at that point.
     */
    @Override
    public void onDestroy() {
        Log.e(this.logTag, "Destroy");
        this.activity.unregisterReceiver(this.screenReceiver);
        this.getCamera().getLiveMakeupCtrl().release();
        this.frameHelper.release();
        this.effectSession.close();
        if (this.fpsSampling != null) {
            this.fpsSampling.dispose();
        }
        if (this.skuChangeReceiver != null) {
            this.activity.unregisterReceiver(this.skuChangeReceiver);
            this.skuChangeReceiver = null;
        }

    }

    private void saveQuickLaunchIds() {
        QuickLaunchPreferenceHelper.saveTriedLooks(this.quickLaunchSkus);
        QuickLaunchPreferenceHelper.saveTriedSkus(this.quickLaunchLooks);
    }

    /**
     * Registers this controller as the surface callback, so surfaceCreated and surfaceDestroyed
     * drive the surface gate.
     */
    private void setupCameraViews() {
        this.cameraView.setKeepScreenOn(true);
        this.cameraView.getHolder().addCallback(this);
        this.tryLookMessage = this.findView(R.id.tryLookMessage);
        this.tryLookName = this.findView(R.id.tryLookName);
        this.categoryContainer.setOnTouchListener(this.consumeTouch);
        this.activity.getWindowManager().getDefaultDisplay().getRotation();
        // The shopping cart widget is built only when both of its views exist in this layout.
        if (this.shoppingCartContainer != null && this.shopCartCount != null) {
            this.shoppingCart = (new ShoppingCartWidget.Builder(this.activity, this.shoppingCartContainer)).setCountView(this.shopCartCount).setSourceType(ShoppingCartWidget.SourceType.SHOPCART_CAM).build();
        }
    }

    /**
     * SCREEN_ON also marks the surface ready. The camera button action is received but only
     * logged.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.CAMERA_BUTTON");
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    screenOn.set(false);
                } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    screenOn.set(true);
                    surfaceReady.set(true);
                }

                Log.e("isScreenOn", String.valueOf(screenOn.get()));
            }
        };
        this.activity.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Re-reads the quick-launch preference and runs the benchmark import.
     */
    private void refreshQuickLaunch() {
        this.quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        this.onPreviewStarted();
    }

    /**
     * Imports a cloud benchmark once. Without permissions nothing happens; if a benchmark is
     * already saved, only the low-end flag is refreshed. Otherwise an available cloud result is
     * turned into scores for both cameras and saved, and markSaved stops later imports. With no
     * result nothing is saved, so the next call tries again.
     */
    @Override
    public void onPreviewStarted() {
        if (!isSupported()) {
            return;
        }
        if (QuickLaunchPreferenceHelper.Benchmark.isSaved()) {
            CameraCompat.updateLowEndFlag();
            return;
        }

        CloudBenchmark.BenchmarkResult item = CloudBenchmark.getResult2();
        if (item != null) {
            QuickLaunchPreferenceHelper.Benchmark.setSource(item.source);
            CloudBenchmark.DeviceModelFps deviceModelFps = item.model;
            Resolution resolution = new Resolution(deviceModelFps.res_width, deviceModelFps.res_height);
            // Example: a 1280x720 model resolution gives an area of 921600 pixels for both
            // estimates.
            float area = resolution.getWidth() * resolution.getHeight();
            LiveMakeupBenchmark.Result slow = CameraUtils.estimateBenchmark(1, deviceModelFps.fps, area);
            LiveMakeupBenchmark.Result fast = CameraUtils.estimateBenchmark(0, deviceModelFps.fps, area);
            GpuBenchmarkActivity.BenchmarkResult result = new GpuBenchmarkActivity.BenchmarkResult.Builder()
                    .setResolution(resolution)
                    .setCpuFps(deviceModelFps.cpu_fps)
                    .setGpuFps(deviceModelFps.fps)
                    .setFrontScore(CameraUtils.toScore(slow))
                    .setBackScore(CameraUtils.toScore(fast))
                    .build();
            saveBenchmarkResult(result);
            QuickLaunchPreferenceHelper.Benchmark.setResolution(resolution);
            QuickLaunchPreferenceHelper.Benchmark.markSaved();
        }
    }

    /**
     * Stores the resolution, the fps figures and both scores, then recomputes the low-end flag
     * from them.
     */
    public static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult benchmarkResult) {
        QuickLaunchPreferenceHelper.Benchmark.setBenchmark(benchmarkResult.resolution, benchmarkResult.cpuFps, benchmarkResult.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setFrontScore(benchmarkResult.frontScore);
        QuickLaunchPreferenceHelper.Benchmark.setBackScore(benchmarkResult.backScore);
        CameraCompat.updateLowEndFlag();
    }

    /**
     * Runs on the camera executor and is synchronized with onPreviewStopped, so open and release
     * do not interleave. It opens the camera only when enabled, not already open, and with all
     * three gates set. Any failure releases the camera, shows a toast and leaves the page.
     */
    private synchronized void startCamera() {
        if (this.cameraEnabled) {
            boolean canStartPreview = this.surfaceReady.get() && this.screenOn.get() && this.resumed.get();
            if (this.camera == null && canStartPreview) {
                this.setTryLookVisibility(this.fromSkuIntent && this.launchMode == modeSku ? View.VISIBLE : View.GONE);
                Log.e(this.logTag, "startCamera");

                try {
                    // The current facing is stored before the camera id is chosen.
                    PreferenceHelper.setCameraFacingBack(this.isBackCamera);
                    this.cameraId = CameraUtils.findCameraId(1);

                    try {
                        this.camera = Camera.open(this.cameraId);
                    } catch (Exception openError) {
                        try {
                            if (this.camera != null) {
                                this.camera.release();
                            }
                        } catch (Exception releaseError) {

                        }

                        this.camera = null;
                        if (!PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") && !PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showMessage(R.string.camera_permission_warning_message);
                                }
                            });
                        } else {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showMessage(R.string.camera_permission_warning_message);
                                }
                            });
                        }

                        this.goBack();
                        return;
                    }

                    // Facing 0 is the platform's back-facing value, so from here on the real
                    // facing replaces the stored preference.
                    this.isBackCamera = CameraUtils.getFacing(this.cameraId) == 0;
                    Log.debug(this.logTag, "isCameraFacingBack=" + String.valueOf(this.isBackCamera));
                    // The size is chosen and written to the camera before the parameters are read
                    // again below, so those parameters already carry the preview size.
                    Camera.Size previewSize = this.chooseCameraSize();
                    this.setupAspectBackground(previewSize);
                    Camera.Parameters parameters = this.camera.getParameters();
                    this.updateDisplayOrientation();
                    // With focus control on, continuous-picture replaces the auto mode picked in
                    // chooseCameraSize. Only the back camera reports focus movement, which onKeyUp
                    // uses to consume back presses.
                    if (LiveDemoConfigHelper.getInstance().isFocusControlEnabled()) {
                        if (CameraUtils.supportsContinuousPicture(parameters)) {
                            parameters.setFocusMode("continuous-picture");
                            if (this.isBackCamera) {
                                this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                    @Override
                                    public void onAutoFocusMoving(boolean start, Camera camera) {
                                        Log.e("onAutoFocusMoving", String.valueOf(start));
                                        if (start) {
                                            LiveMakeupCtrl.setAutoFocusMoving(true);
                                        } else {
                                            LiveMakeupCtrl.setAutoFocusMoving(false);
                                        }

                                    }
                                });
                            }
                        } else if (CameraUtils.supportsAutoFocus(parameters)) {
                            parameters.setFocusMode("auto");
                        }
                    }

                    this.camera.setParameters(parameters);
                    final int previewWidth = this.previewBenchmark.size.width;
                    int previewHeight = this.previewBenchmark.size.height;
                    // Every preview frame goes through a PreviewFrameCallback built for the chosen
                    // preview size.
                    this.camera.setPreviewCallback(new PreviewFrameCallback(previewWidth, previewHeight));
                    this.getCamera().getLiveMakeupCtrl().setCamera(this.camera, this.cameraId);
                    // Layout, focus binding and preview start are posted to the UI thread;
                    // startPreview itself is queued back to the camera executor from there.
                    this.configurePreview(previewWidth, previewHeight);
                    this.fpsCounter.fpsBuilder.setResolution(previewWidth, previewHeight).setFacing(this.isBackCamera);
                    this.fpsCounter.start();
                    // The pending start task runs once and is reset, so a later open does not
                    // repeat it.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(this.pendingStart);
                    this.pendingStart = Runnables.doNothing();
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveCameraCtrl.this.restoreSavedPosition();
                        }
                    });
                } catch (Exception startError) {
                    // Any other setup failure: release and clear the camera, then show a toast and
                    // leave the page on the UI thread.
                    Log.e("LiveCameraCtrl", "startCamera", startError);
                    if (this.camera != null) {
                        this.camera.release();
                        this.camera = null;
                    }

                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            (new ToastUtils.Builder()).withDefaults().setText(AppContext.get().getResources().getText(R.string.launcherNoCameraAvailable)).show();
                            LiveCameraCtrl.this.goBack();
                        }
                    });
                }

            }
        }
    }

    /**
     * Tears down in this order: FPS count and listener, a -1 FPS post to the debug overlay, focus
     * and live makeup detach, stop preview, clear queued frames, release. Stop and release
     * failures are logged and teardown continues. With no camera open, nothing happens.
     */
    @Override
    public synchronized void onPreviewStopped() {
        if (this.camera != null) {
            this.setTryLookVisibility(View.GONE);
            this.fpsCounter.stop();
            Log.e(this.logTag, "stopCamera");
            this.cameraView.setRenderFrameRateListener(null);
            this.postFps(-1.0F);
            this.previewHelper.setCamera((Camera)null);
            this.cameraFlags.getLiveMakeupCtrl().detachCamera();
            try {
                this.camera.stopPreview();
            } catch (Exception stopError) {
                Log.e(this.logTag, "stopCamera", stopError);
            }

            this.getCamera().getLiveMakeupCtrl().clearFrames();

            try {
                this.camera.release();
            } catch (Exception releaseError) {
                Log.e(this.logTag, "stopCamera", releaseError);
            }

            this.camera = null;
            this.zoomView.setCamera((Camera)null);
        }
    }

    /**
     * Shown at most once per process, and never after the user ticks the checkbox, which stores
     * the preference. Without forceShow, only low-end devices qualify.
     */
    private void showPerformanceHint(boolean forceShow) {
        if(!hintShown && ActivityGuard.of(this.activity).pass()) {
            if(CameraCompat.isLowEndDevice() || forceShow) {
                if(PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false)) {
                    return;
                }
                hintShown = true;
                (new AlertDialog.Builder(this.activity)).enableCheckBox().setMessage(R.string.camera_live_makeup_warning_message).setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian).setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckBoxClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked) {
                            PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                        }

                    }
                }).show();
            }
        }
    }

    private void applyTryLookVisibility(int visibility) {
        if (tryLookMessage != null) {
            tryLookMessage.setVisibility(visibility);
        }

        if (tryLookName != null) {
            tryLookName.setVisibility(visibility);
        }

    }

    /**
     * Hands the current camera and facing to the focus control; configurePreview calls this after
     * layout.
     */
    void updateFrameHelper() {
        this.previewHelper.setCamera(this.camera);
        this.previewHelper.setFacingBack(this.isBackCamera);
    }

    /**
     * Sets the GPU scale type and commits the view helper over the overlay views. With the camera
     * enabled, a busy session opens, and bindPreviewRelease closes it after the first ready frame.
     */
    private void setupOverlays() {
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewGroupHelper.of(this.rootView, this.categoryContainer, R.id.cameraMediaButtons, R.id.cameraTopBarContainer, R.id.resetEffectButton, R.id.cameraBottomBarContainer, R.id.unitSeekBar, R.id.consultation_watermark).commit();

        View backBtn = this.findView(R.id.backButton);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(view -> LiveCameraCtrl.this.onBackClicked(view));
        if (this.isCameraEnabled()) {
            this.effectSession.setSession(this.editorHost.createSession(0L, 0));
        }
    }

    private void onBackClicked(View v) {
        this.goBack();
    }

    /**
     * The crop rectangle is ignored; padding is always cleared.
     */
    void resetPadding(View view, Rect crop) {
        view.setPadding(0, 0, 0, 0);
    }

    /**
     * Maps rotation 1 to 90 degrees and 3 to 270 for the zoom view, and anything else to 0. The
     * panel receives consultationState rather than the argument; resumePreview passes that same
     * value.
     */
    void onRotationChanged(int rotation) {
        float degrees = 0.0F;
        if(rotation != 1) {
            if(rotation != 3) {
                degrees = 0.0F;
            } else {
                degrees = 270.0F;
            }
        } else {
            degrees = 90.0F;
        }

        if(this.currentPanel != null) {
            this.currentPanel.onScreenRotation(this.consultationState);
        }

        if(this.categoryCtrl != null) {
            this.categoryCtrl.updateVisibility(rotation);
        }

        if(this.zoomView != null) {
            this.zoomView.setRotation(degrees);
        }
    }

    /**
     * Key downs are never consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // && binds tighter than ||. Volume up, volume down and camera keys are
        // always consumed; back is consumed only while autofocus is moving.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isAutoFocusMoving();
    }

    /**
     * A panel that asks to finish on back makes the page leave first. Returns true for panels that
     * are not CameraBasePanel, and otherwise whatever the panel's back handling returns.
     */
    @Override
    public boolean isReady() {
        if (this.currentPanel.shouldFinishOnBack()) {
            this.goBack();
        }

        return !(this.currentPanel instanceof CameraBasePanel) || ((CameraBasePanel)this.currentPanel).onBackPressed();
    }

    /**
     * Builds a new list on each call; isSupported requires both permissions.
     */
    public static Collection<String> requiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public boolean isSupported() {
        return PermissionRequest.hasPermissions(this.activity, requiredPermissions());
    }

    /**
     * Message 1 carries the FPS value, which DebugInfoCallback formats with one decimal.
     */
    private void postFps(float fps) {
        this.uiHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Volatile because startCamera reads it on the camera executor while the setter may run on
     * another thread.
     */
    private volatile boolean cameraEnabled = true;

    public void setCameraEnabled(boolean enabled) {
        this.cameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return this.cameraEnabled;
    }

    /**
     * Photo previews use a lower fps threshold than video-like ones; the value goes to the
     * preview-size chooser.
     */
    private float getFpsThreshold() {
        return this.previewType.isVideoLike() ? 20.0F : 15.0F;
    }

    /**
     * Posted to the UI thread. The order is: lay out the view, which later emits layoutDone; bind
     * focus and zoom; queue the settings. Then the code subscribes to the first frame and layout
     * signals before starting the preview. Both subjects are hot, so subscribing later could miss
     * them. Failures are only logged.
     */
    private void configurePreview(final int previewWidth, final int previewHeight) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LiveCameraCtrl.this.layoutCameraView(previewWidth, previewHeight);
                    LiveCameraCtrl.this.updateFrameHelper();
                    LiveCameraCtrl.this.zoomView.setCamera(LiveCameraCtrl.this.camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        LiveCameraCtrl.this.zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }

                    LiveCameraCtrl.this.applyOnPreview();
                    this.bindPreviewRelease();
                    this.flashPreview();
                    LiveCameraCtrl.this.cameraWorker.startPreview();
                } catch (Exception setupError) {
                    Log.e("LiveCameraCtrl", "setupCameraParameters", setupError);
                }

            }

            private void bindPreviewRelease() {
                // Waits for the first drawn camera frame together with either layout completion or
                // a 5 second timer, and takes one pair. Then, on the main thread, it makes the
                // view opaque and closes the busy session. Unless exclusive mode is active, it
                // tells a CameraBasePanel that the preview is ready.
                LiveCameraCtrl.this.previewDisposable = Observable.combineLatest(LiveCameraCtrl.this.cameraFrames, this.frameStream(), new BiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object first, Object second) throws Exception {
                        return first;
                    }
                }).take(1L).observeOn(AndroidSchedulers.mainThread()).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        LiveCameraCtrl.this.setCameraAlpha(true);
                        LiveCameraCtrl.this.effectSession.close();
                        if (!ExclusiveModeUnit.isActive() && LiveCameraCtrl.this.currentPanel instanceof CameraBasePanel) {
                            ((CameraBasePanel)LiveCameraCtrl.this.currentPanel).onPreviewReady();
                        }

                    }
                }).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            }

            private ObservableSource<Object> frameStream() {
                // ambArray follows whichever source emits first, so the timer caps the wait for
                // layout at 5 seconds.
                return Observable.ambArray(new ObservableSource[]{Observable.timer(5L, TimeUnit.SECONDS), LiveCameraCtrl.this.layoutDone});
            }

            // Ends at alpha 0, keeping the view transparent until bindPreviewRelease raises it.
            private void flashPreview() {
                LiveCameraCtrl.this.setCameraAlpha(true);
                LiveCameraCtrl.this.setCameraAlpha(false);
            }
        });
    }

    /**
     * The orientation is computed from the current display rotation and camera id, and is set
     * before the preview starts.
     */
    private void updateDisplayOrientation() {
        int orientation = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
        this.camera.setDisplayOrientation(orientation);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory2() {
        return this.currentTab;
    }

    @Override
    public CameraFlags getCamera() {
        return this.cameraFlags;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return this.shoppingCart;
    }

    public void setShoppingCartWidget(ShoppingCartWidget shoppingCartWidget) {
        this.shoppingCart = shoppingCartWidget;
    }

    /**
     * Builds the render chain: the live makeup filter, then an optional flip chosen by test
     * config. Mirror type 0 flips for landscape only when shouldFlipLandscape holds, 2 flips for
     * portrait and 3 for landscape; other values add no flip.
     */
    private void setupFilters() {
        CLMakeupLiveFilter core = this.getCamera().getLiveMakeupCtrl().getFilter();
        FilterGroup root = new FilterGroup() {
            @Override
            public void onOutputSizeChanged(int width, int height) {
                Log.debug(LiveCameraCtrl.this.logTag, "onOutputSizeChanged width " + width + " height " + height);
                super.onOutputSizeChanged(width, height);
                LiveCameraCtrl.this.outputSized = width > 0 && height > 0;
            }
        };
        root.addFilter(core);
        int mirrorType = TestConfigHelper.getInstance().getCameraMirror();
        switch(mirrorType) {
            case 0:
                if (LiveCameraCtrl.shouldFlipLandscape()) {
                    CLMakeupLiveLeftRightFlipFilter flipFilter = new CLMakeupLiveLeftRightFlipFilter();
                    flipFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                    root.addFilter(flipFilter);
                }
                break;
            case 2:
                CLMakeupLiveLeftRightFlipFilter portraitFlipFilter = new CLMakeupLiveLeftRightFlipFilter();
                portraitFlipFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_PORTRAIT_ORIENTATION);
                root.addFilter(portraitFlipFilter);
                break;
            case 3:
                CLMakeupLiveLeftRightFlipFilter landscapeFlipFilter = new CLMakeupLiveLeftRightFlipFilter();
                landscapeFlipFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                root.addFilter(landscapeFlipFilter);
                break;
            default:
                break;
        }

        LiveCameraCtrl.this.cameraView.setFilter(root);
    }

    /**
     * True only when no info is found for camera 1, camera 0 has info, and consultation mode is
     * on. Any error during the lookups yields false.
     */
    private static boolean shouldFlipLandscape() {
        boolean hasConsultation;
        try {
            hasConsultation = CameraUtils.findCameraInfo(1) == null && CameraUtils.findCameraInfo(0) != null;
            return hasConsultation && ConsultationModeUnit.getInstance().isConsultationMode();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Queued to run on the preview. Demo settings go on the core filter first, then come defaults,
     * the stored preview and render settings, and the mirror flag, in that order.
     */
    private void applyOnPreview() {
        this.cameraFlags.queueOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.debug("LiveCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter core = LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().getFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    core.setDemoSetting(LiveDemoConfigHelper.getInstance().getFilterSetting());
                }

                LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().applyDefaults();
                LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().applySetting(PreferenceHelper.getLivePreviewSetting());
                LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().applySetting(PreferenceHelper.getLiveRenderSetting());
                LiveCameraCtrl.this.getCamera().getLiveMakeupCtrl().setMirror(LiveCameraCtrl.this.mirrorPreview);
            }
        });
    }

    /**
     * This method and the overrides below give fixed answers or do nothing for this page. It
     * reports not live-cam mode, not ready and not front facing, and ignores URI, SKU, title,
     * flash, progress and similar updates.
     */
    @Override
    public boolean isLiveCamMode() {
        return false;
    }

    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public final boolean isFrontFacing() {
        return false;
    }

    @Override
    public final void setUri(Uri uri) {
    }

    @Override
    public void applySku(SkuUnit2 sku, int position) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setFlashOn(boolean isFlashOn) {
    }

    @Override
    public void setGuid(String guid) {
    }

    @Override
    public void setResultUri(Uri uri) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    /**
     * The category bar callback reuses selectCategory with no bundle.
     */
    @Override
    public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
        this.selectCategory(category, (Bundle)null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return this.categoryCtrl.getCategories();
    }

    /** The category bar of this camera page. */
    @Override
    public LiveCategoryCtrl getPanelController() {
        return this.categoryCtrl;
    }

    public final LiveCategoryCtrl getCategoryCtrl() {
        return this.categoryCtrl;
    }

    /**
     * Picks the preview size from the supported list, using the saved fps limit, the benchmark
     * screen area and the photo/video threshold. Test config can force a size for the front camera
     * only. It sets NV21, a matching picture size when supported, and auto focus when available
     * (else continuous-picture), then applies the parameters.
     */
    private Camera.Size chooseCameraSize() {
        Camera.Parameters parameters = this.camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        float minFps = QuickLaunchPreferenceHelper.Benchmark.getFpsLimit();
        Resolution screenResolution = QuickLaunchPreferenceHelper.Benchmark.getResolution();
        this.previewBenchmark = LiveMakeupBenchmark.choosePreviewSize(sizes, minFps, screenResolution.getWidth() * screenResolution.getHeight(), this.getFpsThreshold());
        if(!this.isBackCamera) {
            int customWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
            int customHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
            if(customWidth > 0 && customHeight > 0) {
                Log.debug(this.logTag, "Use testing preview size. width=" + customWidth + ", height=" + customHeight);
                // The override is written into the benchmark result itself, so every later read of
                // previewBenchmark sees the forced size.
                this.previewBenchmark.size.width = customWidth;
                this.previewBenchmark.size.height = customHeight;
            }
        }

        Camera.Size size = this.camera.new Size(this.previewBenchmark.size.width, this.previewBenchmark.size.height);
        this.cameraFlags.getLiveMakeupCtrl().getFilter().setInputSize(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        // NV21 is the layout that cropNV21 works on.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // The debug overlay receives the size, estimated fps, bit rate and the stored CPU and GPU
        // benchmarks.
        this.sendBenchmarkMessages(this.previewBenchmark);
        // The picture size is set only when the preview size is also a supported picture size;
        // otherwise the camera default stays.
        for (Camera.Size supportedPictureSize : parameters.getSupportedPictureSizes()) {
            if(supportedPictureSize.width == size.width && supportedPictureSize.height == size.height) {
                parameters.setPictureSize(size.width, size.height);
            }
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if(focusModes.contains("auto")) {
            parameters.setFocusMode("auto");
        } else if(focusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }

        this.camera.setParameters(parameters);
        this.getCamera().getLiveMakeupCtrl().setPreviewSize(size);
        // Example: 640x480 at any fps, or any size with fps -1, counts as low-resolution.
        this.useLowResPreview = this.previewBenchmark.size.width == 640 && this.previewBenchmark.size.height == 480 || this.previewBenchmark.fps < 0.0F;
        return size;
    }

    /**
     * Message codes match DebugInfoCallback: 2 size text, 3 estimated fps, 4 bit rate, 5 CPU, 6
     * GPU.
     */
    private void sendBenchmarkMessages(LiveMakeupBenchmark.Result result) {
        this.uiHandler.obtainMessage(2, result.size.width + "x" + result.size.height).sendToTarget();
        this.uiHandler.obtainMessage(3, Float.valueOf(result.fps)).sendToTarget();
        this.uiHandler.obtainMessage(4, Integer.valueOf(result.bitRate)).sendToTarget();
        this.uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getCpuBenchmark())).sendToTarget();
        this.uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Scales the preview's long side to the parent width. Example: a 1280x720 preview in a
     * 1080-wide parent gives viewHeight 1280*1080/720 = 1920. In floating-window mode that height
     * is also the container top; otherwise the category container's top is used. A one-shot
     * listener emits layoutDone after the next layout pass.
     */
    private void layoutCameraView(int width, int height) {
        ViewGroup parent = (ViewGroup)this.cameraArea.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        int shortSide;
        int longSide;
        if (width > height) {
            shortSide = height;
            longSide = width;
        } else {
            shortSide = width;
            longSide = height;
        }
        int viewHeight = longSide * parentWidth / shortSide;
        int containerTop;
        if(this.uiMode == UIMode.FLOATING_WINDOW) {
            containerTop = viewHeight;
        } else {
            containerTop = this.categoryContainer.getTop();
        }

        Rect cropRect = computeCropRect(shortSide, longSide, parentWidth, parentHeight, containerTop, viewHeight);
        this.resetPadding(this.cameraArea, cropRect);
        this.cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                LiveCameraCtrl.this.layoutDone.onNext(this);
            }
        });
        this.cameraView.requestLayout();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return this.currentCategory;
    }

    @Override
    public boolean isSponsored() {
        return this.isWideAspect;
    }

    /**
     * Posted to the UI thread and dropped if the activity is gone. Ratios strictly inside the open
     * range count as wide. Wide previews get the more transparent category bar and a dimmer
     * divider.
     */
    private void setupAspectBackground(final Camera.Size size) {
        this.uiHandler.post(ActivityGuard.wrap(ActivityGuard.of(this.activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> supportRange = Range.open(1.6777778F, 1.8777778F);
                float ratio = (float)size.width / size.height;
                LiveCameraCtrl.this.isWideAspect = supportRange.contains(ratio);
                int transparentBackground = ResourceUtils.getColor(LiveCameraCtrl.this.isCameraReady() ? R.color.camera_panel_background_full_transparent : R.color.camera_panel_background_half_transparent);
                int background = ResourceUtils.getColor(R.color.camera_panel_background);
                LiveCameraCtrl.this.findView(R.id.liveCameraCategoryContainer).setBackgroundColor(LiveCameraCtrl.this.isWideAspect ? transparentBackground : background);
                LiveCameraCtrl.this.findView(R.id.liveCameraCategoryTopDivider).setAlpha(LiveCameraCtrl.this.isWideAspect ? 0.8F : 1.0F);
            }
        }));
    }

    /**
     * Loads the reshaper and enlarger levels from preferences into the spec manager before every
     * beauty mode is applied from it.
     */
    private void applyBeautySettings() {
        MakeupSpecManager.getInstance().setLevel(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperLevel());
        MakeupSpecManager.getInstance().setLevel(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerLevel());
        this.applyDefaultBeauty();
    }

    /**
     * Applies one effect job per beauty mode at the level the spec manager currently holds.
     */
    private void applyDefaultBeauty() {
        for (BeautyMode beauty : ApplyEffectCtrl.BEAUTY_MODES) {
            this.applyBeautyLevel(beauty, MakeupSpecManager.getInstance().getLevel(beauty));
        }

    }

    private void applyBeautyLevel(BeautyMode beauty, int percentage) {
        ApplyEffectCtrl.EffectJob job = this.getCamera().getApplyEffectCtrl().newEffectBuilder(beauty).setIntensity(percentage).build();
        this.cameraFlags.applyEffect(job);
    }

    /**
     * Runs only with an open camera. Without a saved value, the slider goes to max minus min;
     * example: min 0 and max 100 give 100. The position is then saved in the static field for
     * later instances.
     */
    private void restoreSavedPosition() {
        if(this.camera != null) {
            LiveMakeupCtrl.Slider ctrl = this.getCamera().getLiveMakeupCtrl().getSlider();
            int position;
            if(savedPosition < 0) {
                position = ctrl.getMax() - ctrl.getMin();
            } else {
                position = savedPosition;
            }

            this.restorePosition(position);
        }

    }

    private void restorePosition(int position) {
        LiveMakeupCtrl.Slider ctrl = this.getCamera().getLiveMakeupCtrl().getSlider();
        ctrl.setPosition(position);
        saveStaticPosition(position);
    }

    private static void saveStaticPosition(int position) {
        savedPosition = position;
    }

    /**
     * Paired with refreshView around each look apply.
     */
    @Override
    public final void resetView() {
        this.applyingEffectCount++;
    }

    @Override
    public final void refreshView() {
        // Going below zero is logged with a stack trace; the count is not clamped.
        --this.applyingEffectCount;
        if(this.applyingEffectCount < 0) {
            Log.e("LiveCameraCtrl", "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }

    }

    /**
     * Shows the sticker guid on the debug overlay (message 8) before applying the sticker.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(FunStickerTemplate sticker) {
        this.uiHandler.obtainMessage(8, sticker.getGuid()).sendToTarget();
        return this.cameraFlags.getLiveMakeupCtrl().applyFunSticker(sticker);
    }

    /**
     * Replaces any open exclusive session with a new host session and hides the back button while
     * it lasts. The dialog's confirm action closes the session and goes back.
     */
    private void showBackDialog() {
        if (this.exclusiveSession.hasSession()) {
            this.exclusiveSession.close();
        }

        ViewHandler viewHandler = (ViewHandler) this.editorHost.createSession(0L, 0);
        this.exclusiveSession.setSession(viewHandler);
        viewHandler.setHiddenViews(ViewGroupHelper.fromActivity(this.activity, Integer.valueOf(R.id.cameraBackButton)));
        viewHandler.setEnabled(true);
        viewHandler.showDialog(() -> this.onBackPressConfirmed(viewHandler));
    }

    /**
     * Goes back only while the activity is still alive, and returns false to the dialog.
     */
    private boolean onBackPressConfirmed(ViewHandler viewHandler) {
        viewHandler.close();
        if (ActivityGuard.of(this.activity).pass()) {
            this.activity.onBackPressed();
        }

        return false;
    }

    private boolean skipResume;
    private Disposable previewDisposable = Disposables.disposed();
    private LiveCameraCtrl.PreviewType previewType = LiveCameraCtrl.PreviewType.PHOTO;
    /**
     * Hot subjects: cameraFrames emits after a processed frame is drawn, and layoutDone emits on
     * layout completion from layoutCameraView. A subscriber sees only events that come after it
     * subscribes.
     */
    private final PublishSubject<Object> cameraFrames = PublishSubject.create();
    private final PublishSubject<Object> layoutDone = PublishSubject.create();
    /**
     * A task run once on the next successful camera open, then reset to a no-op.
     */
    private Runnable pendingStart = Runnables.doNothing();
    private final LiveCameraCtrl.CameraWorker cameraWorker;
    private final CameraFlags cameraFlags;

    /**
     * Preview modes with their hint strings. VIDEO and RANDOM_MAKEUP both use the video hint and
     * count as video-like for the fps threshold.
     */
    private enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode),
        RANDOM_MAKEUP(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        public boolean isVideoLike() {
            return this == VIDEO || this == RANDOM_MAKEUP;
        }
    }

    /**
     * Handles debug overlay messages on the main looper. When the debug FPS flag is off, every
     * message returns false and the text views are never touched. The views are looked up when the
     * constructor creates this callback, after rootView is set.
     */
    private class DebugInfoCallback implements Handler.Callback {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsText = LiveCameraCtrl.this.findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = LiveCameraCtrl.this.findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = LiveCameraCtrl.this.findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = LiveCameraCtrl.this.findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = LiveCameraCtrl.this.findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = LiveCameraCtrl.this.findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerText = LiveCameraCtrl.this.findView(R.id.funStickerGuidTextView);
        /**
         * US symbols keep a dot as the decimal separator; example: 24.36 formats as "24.4".
         */
        private final DecimalFormat decimalFormat = enabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        DebugInfoCallback() {
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message message) {
            if (!enabled) {
                return false;
            }
            switch (message.what) {
                case 1:
                    // Example: the -1 posted on preview stop shows "FPS : -1.0".
                    fpsText.setText("FPS : " + decimalFormat.format(message.obj));
                    break;
                case 2:
                    previewSizeText.setText("Preview Size : " + message.obj);
                    break;
                case 3:
                    estimatedFpsText.setText("Estimated FPS : " + decimalFormat.format(message.obj));
                    break;
                case 4:
                    bitRateText.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5:
                    // CPU and GPU values are shown as plain float text, without the one-decimal
                    // format.
                    cpuBenchmarkText.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6:
                    gpuBenchmarkText.setText("GPU Benchmark : " + message.obj);
                    break;
                case 8:
                    funStickerText.setText("Fun Sticker GUID : " + message.obj);
                    break;
                default:
                    // Unknown codes return false, so the message counts as unhandled.
                    return false;
            }
            return true;
        }
    }

    /**
     * Frame handler created for each camera open. Only frames whose GPU frame ratio lies within
     * 0.1 of the target ratio are cropped and pushed to the live makeup control; others trigger a
     * relayout. The first frame attaches the FPS listener and is pushed without a draw signal.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private final DebugTimer cropDebug = DebugTimer.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
        /**
         * Display height over width; field initializers run before the constructor body, so
         * targetRatio can use this value.
         */
        private final float displayRatio = this.computeDisplayRatio();
        private final Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                LiveCameraCtrl.this.cameraFrames.onNext(this);
            }
        };
        private final int previewWidth;
        private final int previewHeight;
        private final float sizeRatio;
        private final float targetRatio;
        private final Range<Float> ratioRange;
        private boolean firstFrame = true;
        private boolean applying;
        private int frameWidth;
        private int frameHeight;

        private PreviewFrameCallback(int width, int height) {
            this.previewWidth = width;
            this.previewHeight = height;
            this.sizeRatio = (float)width / (float)height;
            // Plain camera launches target the preview's own width/height ratio; SKU or live
            // launches target the display ratio. Example: a 1280x720 preview gives 1.778 and an
            // open window of (1.678, 1.878).
            this.targetRatio = !LiveCameraCtrl.this.fromSkuIntent && !LiveCameraCtrl.this.fromLiveIntent?this.sizeRatio:this.displayRatio;
            this.ratioRange = Range.open(Float.valueOf(this.targetRatio - 0.1F), Float.valueOf(this.targetRatio + 0.1F));
            this.frameWidth = width;
            this.frameHeight = height;
        }

        private float computeDisplayRatio() {
            Point p = new Point();
            display.getSize(p);
            return (float)p.y / (float)p.x;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if(data != null) {
                try {
                    if(this.firstFrame) {
                        cameraView.setRenderFrameRateListener(fpsListener);
                    }

                    int gpuWidth = cameraView.getGPUImage().getRenderer().getFrameWidth();
                    int gpuHeight = cameraView.getGPUImage().getRenderer().getFrameHeight();
                    // GPU frame height over width; example: 720x1280 gives 1.778, inside the
                    // window above.
                    float ratio = (float)gpuHeight / (float)gpuWidth;
                    if(this.ratioRange.contains(Float.valueOf(ratio))) {
                        this.applying = true;
                        LiveMakeupCtrl.Frame frame = this.processFrame(data, camera, gpuWidth, gpuHeight);
                        if(!this.firstFrame) {
                            // A draw signal is queued for every processed frame after the first;
                            // bindPreviewRelease waits on it.
                            getCamera().getCameraView().getGPUImage().runOnDraw(this.frameRunnable);
                        }

                        getCamera().getLiveMakeupCtrl().pushFrame(frame);
                        return;
                    }

                    // Out-of-range ratio: stop processing and relay out the view.
                    this.cancelProcessing();
                } finally {
                    // firstFrame clears after the first callback, whatever its outcome.
                    this.firstFrame = false;
                }

            }
        }

        /**
         * The applying flag limits this to one relayout per run of in-range frames, so repeated
         * bad frames do not keep posting to the UI thread.
         */
        private void cancelProcessing() {
            if(this.applying) {
                this.applying = false;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.layoutCameraView(PreviewFrameCallback.this.previewWidth, PreviewFrameCallback.this.previewHeight);
                    }
                });
            }

        }

        /**
         * When cropping changes the frame size, the new size goes to the preview size and the
         * filter input so both match the data; unchanged sizes skip this.
         */
        private LiveMakeupCtrl.Frame processFrame(byte[] data, Camera camera, int gpuPreviewWidth, int gpuPreviewHeight) {
            LiveMakeupCtrl.Frame frame = this.convertFrame(data, this.previewWidth, this.previewHeight, gpuPreviewWidth, gpuPreviewHeight);
            if(frame.width != this.frameWidth || frame.height != this.frameHeight) {
                this.frameWidth = frame.width;
                this.frameHeight = frame.height;
                if(camera != null) {
                    cameraFlags.getLiveMakeupCtrl().setPreviewSize(camera.new Size(this.frameWidth, this.frameHeight));
                }

                cameraFlags.getLiveMakeupCtrl().getFilter().setInputSize(this.frameWidth, this.frameHeight);
            }

            return frame;
        }

        /**
         * Without camera info, the frame is returned uncropped. Otherwise the camera-to-window
         * rotation decides whether the GPU width and height swap. If the image ratio then differs
         * from the GPU ratio, the NV21 data is cropped in place to a centered rectangle and the
         * frame takes that rectangle's size.
         */
        private LiveMakeupCtrl.Frame convertFrame(byte[] data, int previewWidth, int previewHeight, int gpuPreviewWidth, int gpuPreviewHeight) {
            LiveMakeupCtrl.Frame frame = new LiveMakeupCtrl.Frame();
            frame.data = data;
            frame.width = previewWidth;
            frame.height = previewHeight;
            frame.firstFrame = this.firstFrame;

            Camera.CameraInfo info;
            try {
                info = CameraUtils.getCameraInfo(cameraId);
            } catch (Exception infoError) {
                Log.e(LiveCameraCtrl.this.logTag, "onApplyOnPreview", infoError);
                return frame;
            }

            int windowRotation = this.toDegrees(display.getRotation());
            // Front cameras use the negated sum. Example: front orientation 270 with window 0
            // gives (360 - 270) % 360 = 90; back orientation 90 with window 90 gives 0.
            Rotation rotation = this.toRotation(!isBackCamera
                    ? (360 - (info.orientation + windowRotation) % 360) % 360
                    : (info.orientation - windowRotation + 360) % 360);
            // At 0 or 180 degrees, the GPU dimensions are swapped before the ratios are compared.
            // Example: a 1280x720 preview has imageRatio 0.5625, and a 720x1280 GPU frame at 90
            // degrees gives 0.5625, so no crop is needed.
            if(rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                int swap = gpuPreviewHeight;
                gpuPreviewHeight = gpuPreviewWidth;
                gpuPreviewWidth = swap;
            }

            float imageRatio = (float)previewHeight / previewWidth;
            float gpuAspectRatio = (float)gpuPreviewWidth / gpuPreviewHeight;
            if(imageRatio != gpuAspectRatio) {
                DebugTimer.Session handle = this.cropDebug.start();
                Rect cropRect = BaseCameraController.computeCenterRect(previewWidth, previewHeight, imageRatio, gpuAspectRatio);
                // Crops the data array in place, so frame.data still refers to the same array.
                CameraUtils.cropNV21(data, previewWidth, previewHeight, cropRect);
                handle.close();
                frame.data = data;
                frame.width = cropRect.width();
                frame.height = cropRect.height();
            }

            return frame;
        }

        /**
         * Only 90, 180 and 270 map to rotations; any other value gives NORMAL.
         */
        private Rotation toRotation(int degrees) {
            return degrees != 90 ? degrees != 180 ? degrees != 270 ? Rotation.NORMAL : Rotation.ROTATION_270 : Rotation.ROTATION_180
                    : Rotation.ROTATION_90;
        }

        /**
         * Converts Surface rotation constants to degrees; unknown values map to 0.
         */
        private int toDegrees(int rotation) {
            int degrees;
            switch(rotation) {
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

            return degrees;
        }
    }

    /**
     * After an effect applied for LookPanel succeeds, an eye shadow panel on screen refreshes its
     * color picker. Every other panel class, and every failure, does nothing.
     */
    private final class PanelReloadCallback extends FileDownloadCallback<ApplyEffectCtrl.EffectJob> {
        private final Class<?> panelClass;

        PanelReloadCallback(Class<?> panelClass) {
            this.panelClass = panelClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectJob result) {
            this.onEffectApplied(result);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectJob result) {
            this.reloadIfNeeded();
        }

        private void reloadIfNeeded() {
            if(this.panelClass == LookPanel.class) {
                LiveBaseFragment panel = LiveCameraCtrl.this.currentPanel;
                if(panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel)panel).initEditingColorPicker();
                }
            }

        }

        @Override
        public void onFinally() {
        }

        @Override
        public void onFailure(Throwable cause) {
        }
    }

    /**
     * Runs camera open, preview start and stop on CameraFlags.CAMERA_EXECUTOR while holding the
     * controller weakly; each call does nothing once the controller has been collected.
     */
    private static final class CameraWorker {
        private final Executor executor = CameraFlags.CAMERA_EXECUTOR;
        private final Reference<LiveCameraCtrl> ctrlRef;

        CameraWorker(LiveCameraCtrl ctrl) {
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            // The controller is resolved when the task runs, not when it is queued.
            this.executor.execute(() -> this.runStartPreview());
        }

        private void runStartPreview() {
            LiveCameraCtrl ctrl = this.ctrlRef.get();
            if(ctrl != null && ctrl.camera != null) {
                // A failed start is logged and reported, and the camera is stopped and cleared.
                // The facing is passed to the control either way.
                try {
                    ctrl.camera.startPreview();
                } catch (Exception previewError) {
                    Log.e("LiveCameraCtrl", "startPreview", previewError);
                    ctrl.onPreviewStopped();
                    ctrl.activity.runOnUiThread(() -> ToastUtils.show(R.string.launcherNoCameraAvailable));
                }

                ctrl.cameraFlags.getLiveMakeupCtrl().setCameraFacing(ctrl.isBackCamera?0:1);
            }
        }

        /**
         * Opens on the executor, then on the UI thread clears the autofocus-moving flag once the
         * open attempt is over, whether it succeeded or not.
         */
        void openCamera() {
            LiveCameraCtrl ctrl = this.ctrlRef.get();
            if(ctrl != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.startCamera();
                        this.postIdle();
                    }

                    private void postIdle() {
                        ctrl.uiHandler.post(() -> finishOpen());
                    }

                    private void finishOpen() {
                        LiveMakeupCtrl.setAutoFocusMoving(false);
                    }
                });
            }

        }

        /**
         * Queues onPreviewStopped on the camera executor.
         */
        void stopCamera() {
            LiveCameraCtrl ctrl = this.ctrlRef.get();
            if(ctrl != null) {
                this.executor.execute(ctrl::onPreviewStopped);
            }

        }
    }

    /**
     * Collects samples only between start and stop. After capacity (five) accepted samples, it
     * sends their average once and ignores everything after. Example: 30, 28, 29, 31 and 32 sum to
     * 150 and report 30.
     */
    private static final class FpsCounter {
        volatile int count;
        private int index;
        private int skipCount;
        private boolean running;
        private boolean finished;
        private final Object lock = new Object();
        final MakeupCamFps.Builder fpsBuilder = new MakeupCamFps.Builder();
        private final int capacity;
        private final float[] samples;

        FpsCounter(int capacity) {
            this.capacity = capacity;
            this.samples = new float[this.capacity];
        }

        /**
         * Once the average has been sent, stop changes nothing.
         */
        void stop() {
            if(this.finished) {
                return;
            }
            synchronized(this.lock) {
                if(this.finished) {
                    return;
                }
                this.running = false;
                ++this.count;
            }
        }

        private void start() {
            synchronized(this.lock) {
                this.running = true;
            }
        }

        void addSample(float sample) {
            // The unlocked pre-check avoids the lock on the common path; the same test is repeated
            // under the lock.
            if(this.finished || !this.running || this.index == this.capacity) {
                return;
            }

            synchronized(this.lock) {
                if(this.finished || !this.running || this.index == this.capacity) {
                    return;
                }

                if(this.skipCount > 0) {
                    --this.skipCount;
                    return;
                }

                this.samples[this.index] = sample;
                ++this.index;
                if(this.index == this.capacity) {
                    this.finish();
                }

            }
        }

        private void finish() {
            float sum = 0.0F;
            for (float sample : this.samples) {
                sum += sample;
            }

            this.fpsBuilder.setFps(sum / this.samples.length).send();
            this.finished = true;
        }
    }

    /**
     * NONE only records the status; OPEN and CLOSE drive the slide animations in setPanelStatus.
     */
    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE
    }

    /**
     * FLOATING_WINDOW makes layoutCameraView use the computed view height as the container top.
     */
    public enum UIMode {
        FULL_SCREEN,
        FLOATING_WINDOW
    }
}
