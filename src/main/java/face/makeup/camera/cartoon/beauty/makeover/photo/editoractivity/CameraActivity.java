/*
 * Hosts the live camera screen: onCreate picks a layout and a camera controller from the intent's
 * mode flags, resets SKU and session state, asks for camera permissions and builds the one-on-one
 * consultation ad. The chosen controller gets the lifecycle, key, back and new-intent calls, is
 * registered as the surface holder callback, and is nulled in onDestroy. Every lifecycle method
 * first falls back to the superclass when startup was skipped or no controller was made. A file
 * transfer task is created once, started in onStart and cancelled in onStop. Leaving the screen
 * goes through cameraBackListener, which picks a return target from intent extras.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleModule;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.StoragePathUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.transfer.FileTransferManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BenchmarkResultEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequester;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.OneOnOneAd;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationRedirectActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.MediaCameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LookCameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.SimpleCameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Collections;

import w.dialogs.AlertDialog;

public class CameraActivity
        extends ExceptionHandlerActivity {
    /**
     * Stays null when onCreate returns early (skipped startup or the unsupported-device dialog)
     * and again after onDestroy, so each handler checks it before delegating.
     */
    private BaseCameraController cameraCtrl = null;
    /**
     * Read from the SKIP_CLEAR_SESSION_AND_BUFFER extra; when true, onCreate and onResume leave
     * the StatusManager session and the ViewEngine cache as they are.
     */
    private boolean skipClearSession = false;
    /**
     * Set when SplashActivity reports it is not initialized or not launch ready; then every
     * override here only calls its superclass.
     */
    private boolean skipInit = false;

    private GPUImageCameraView cameraView;
    private FileTransferManager fileTransferManager = null;
    private FileTransferManager.TransferTask transferTask = null;
    private OneOnOneAd oneOnOneAd;

    /**
     * Called by the controller to leave the camera, so the return target follows the intent extras
     * rather than the plain back stack.
     */
    private final CameraCtrl.CameraBackListener cameraBackListener = new CameraCtrl.CameraBackListener() {
        @Override
        public void goBackAndFinish() {
            // The guard armed in onCreate is released before leaving, so its runnable no longer
            // reaches the controller.
            disarmGuard();

            Intent intent = CameraActivity.this.getIntent();
            if (intent != null) {
                // Just finishing is allowed only when another activity is below this one in the
                // task; as the task root, it falls through to the other targets instead.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)
                        && CameraActivity.this.isTaskRoot() == false) {
                    CameraActivity.this.finish();
                    return;
                }

                // An explicit class in BACK_TARGET_CLASS is started before this activity finishes,
                // so that screen is shown rather than whatever is below.
                Class<?> finishIntentClazz = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (finishIntentClazz != null) {
                    Intent finishIntent = new Intent(getApplicationContext(), finishIntentClazz);
                    CameraActivity.this.startActivity(finishIntent);
                    CameraActivity.this.finish();
                    return;
                }

                // When ActivityNavigator handles the back navigation, this method returns without
                // calling finish itself.
                if (ActivityNavigator.navigateBack(CameraActivity.this)) {
                    return;
                }
            }

            // Fallback order: return to the sender when there is one, else open LauncherActivity
            // with the rate-us flag unless DownloadUseUtils has a redirect. In every case this
            // activity finishes, and with a redirect and no sender nothing new is started.
            if (SenderIntentHelper.hasSenderIntent(CameraActivity.this)) {
                CameraActivity.this.startActivity(SenderIntentHelper.buildReturnIntent(CameraActivity.this));
            } else if (DownloadUseUtils.getRedirect(CameraActivity.this) == null) {
                Intent returnIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                returnIntent.putExtra("DISPLAY_RATE_US", PreferenceHelper.shouldDisplayRateUs());
                CameraActivity.this.startActivity(returnIntent);
            }
            CameraActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup is skipped when the app launch has not completed, so none of the camera setup
        // below runs.
        this.skipInit = (!SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this));
        if (this.skipInit) {
            // Passing null to super means no saved state is restored; the screen is always built
            // fresh from the intent.
            super.onCreate(null);
            return;
        }
        BeautyCircleModule.init();
        // Prefetches all makeup items; both the result and any error go to empty consumers, and
        // addDisposable ties the subscription to this activity.
        addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        SkuRequester.loadProductPreview();
        super.onCreate(null);
        Log.d("CameraActivity", "Create");
        this.skipClearSession = ((getIntent() != null) && (getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false)));
        boolean isSpecialMode = CameraCtrl.isSpecialMode(getIntent());
        boolean isHairCam = CameraCtrl.isHairCamMode(getIntent());
        boolean isPipemoteLookCamMode = CameraCtrl.isPipemoteLookCamMode(getIntent());
        boolean isAIBALookCamMode = CameraCtrl.isAIBALookCamMode(getIntent());
        boolean isShopCamMode = CameraCtrl.isShopCamMode(getIntent());
        boolean isMediaMode = CameraCtrl.isMediaMode(getIntent());

        // The order of these checks matters: a flag earlier in the chain wins, and the same order
        // picks the controller below, so each layout is paired with one controller class.
        if (isAIBALookCamMode) {
            setContentView(R.layout.activity_live_camera);
        } else if (isMediaMode) {
            setContentView(R.layout.activity_live_preview_camera);
        } else if (isPipemoteLookCamMode) {
            setContentView(R.layout.activity_ai_ba_try_look_camera);
        } else if (isShopCamMode) {
            // Shop live mode, hair cam and special mode need an SDK above KITKAT; on older devices
            // only the dialog is shown and no controller is created.
            if ((CameraCtrl.isShopLiveMode(getIntent())) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
                showUnsupportedDeviceDialog();
                return;
            }
            setContentView(R.layout.activity_shop_camera);
        } else if (!isHairCam || QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            if (((isHairCam) || (isSpecialMode)) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
                showUnsupportedDeviceDialog();
                return;
            }
            setContentView(SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus() ? R.layout.activity_camera_color_picker : R.layout.activity_camera);
        } else {
            // Hair cam used without the brand preference: the flag is recorded before the SDK
            // check, so it is set even when the device turns out to be unsupported.
            PreferenceHelper.setHairCamUsed(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            }
            setContentView(R.layout.activity_hair_camera);
        }
        // Runs after the layout is set and before the controller is created, so the controller
        // starts with the SKU priority taken from this intent.
        setupSkuState();
        if (!this.skipClearSession) {
            ViewEngine.getInstance().clearCache(-7L);
            StatusManager.getInstance().clear();
            StatusManager.getInstance().setCurrentView("cameraView");
        }
        // Armed before cameraCtrl is assigned, so the runnable checks for null in case the guard
        // fires before the controller exists or after onDestroy cleared it.
        armGuard(new Runnable() {
            public void run() {
                if (CameraActivity.this.cameraCtrl != null) {
                    CameraActivity.this.cameraCtrl.onGuardTriggered();
                }
            }
        });

        // Needs setContentView above; each layout chosen there must contain cameraGLSurfaceView.
        this.cameraView = findViewById(R.id.cameraGLSurfaceView);

        if (isAIBALookCamMode) {
            this.cameraCtrl = new LiveCameraCtrl(this, this, getWindow().getDecorView(), this.cameraView, this.cameraBackListener);
        } else if (isMediaMode) {
            this.cameraCtrl = new MediaCameraCtrl(this, this, this.dialogHelper, getWindow().getDecorView(), this.cameraView, this.cameraBackListener);
        } else if (isPipemoteLookCamMode) {
            this.cameraCtrl = new SimpleCameraCtrl(this, this, this.dialogHelper, getWindow().getDecorView(), this.cameraView, this.cameraBackListener);
        } else if (isShopCamMode) {
            this.cameraCtrl = new LookCameraCtrl(this, this, this.dialogHelper, getWindow().getDecorView(), this.cameraView, this.cameraBackListener);
        } else {
            this.cameraCtrl = new CameraCtrl(this, this, this.dialogHelper, getWindow().getDecorView(), this.cameraView, this.cameraBackListener);
        }
        // The UI cache is filled right after initialize only when ModeUtils enables caching;
        // onActivityResult fills it again after a successful GPU benchmark.
        this.cameraCtrl.initialize();
        /* cache UIs */ {
            if (ModeUtils.isCacheEnabled()) {
                this.cameraCtrl.getPanelController().getUiCache().cache(true, true);
            }
        }

        // The controller receives the surface lifecycle of the GL view; onDestroy removes it again
        // before the controller is destroyed.
        this.cameraView.getHolder().addCallback(this.cameraCtrl);

        this.fileTransferManager = FileTransferManager.getInstance();
        // The task is only created here; onStart connects the manager and starts it, and onStop
        // cancels it and shuts the manager down.
        this.transferTask = this.fileTransferManager.createTask(
                Uri.parse(
                        "android-app://" + getApplicationContext().getPackageName() +
                        "/ymk/" + getResources().getString(R.string.host_makeupcam) +
                        "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
                getResources().getString(R.string.appindex_title_makeupcam),
                "Makeup Camera  - Makeover Studio");

        ConsultationModeUnit.setupPreviewText(findViewById(R.id.consultation_mode_preview_text));
        // Portrait is forced only when consultation mode is portrait-only; otherwise the manifest
        // or system orientation applies.
        if (ConsultationModeUnit.getInstance().isPortraitOnly()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        EventHelper.setEnabled(false);
        YMKLiveCamEvent.setLogged(false);

        YMKApplyBaseEvent.reset();
        // Source priority is shade finder, then AI recommendation, then barcode scanning; when
        // none of these modes is active, the live camera is the source.
        YMKApplyBaseEvent.setSource(ConsultationModeUnit.isShadeFinderMode() ? YMKApplyBaseEvent.Source.SHADE_FINDER_CAM :
                (ConsultationModeUnit.AiRecommendHelper.isEnabled() ? YMKApplyBaseEvent.Source.AI_TRANSFER :
                        (ExclusiveModeUnit.isBarcodeMode()? YMKApplyBaseEvent.Source.BARCODE_SCAN :
                                YMKApplyBaseEvent.Source.LIVE_CAM)));

        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        // The cam type is only set when the intent does not exclude it, no type is locked and
        // shade finder mode is off, so an earlier lock is not overwritten.
        if (!CameraCtrl.isCamTypeExcluded(getIntent()) && !CameraCtrl.isCamTypeLocked() && !ConsultationModeUnit.isShadeFinderMode()) {
            EventHelper.setCamType(isHairCam ? EventHelper.CamType.HAIRCAM :  EventHelper.CamType.MAKEUP);
        }
        applySkuLaunchSettings();
        // The controller is told about permissions only once the request is granted; on denial the
        // builder either finishes (deep link) or returns to LauncherActivity.
        final PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest
                .request()
                .subscribe(new PermissionRequest.Action(permissionRequest) {
                    @Override
                    public void run() {
                        CameraCtrl.onPermissionGranted(CameraActivity.this, permissionRequest);
                    }
                }, RxSchedulers.DEFAULT);

        // Built last, so onResume and onPause can show or hide it; if onCreate returned early it
        // stays null and updateConsultationPanel does nothing.
        oneOnOneAd = new OneOnOneAd.OneOnOneAdBuilder(this, R.dimen.t278dp, R.id.cameraPanelContainer)
                .setOnClose(() -> logOneToOneIconEvent())
                .setOnClick(() -> openOneToOneLink())
                .build();
    }

    private void logOneToOneIconEvent() {
        // Called when the ad is closed; it reads the controller's current feature and item, so it
        // assumes the controller exists.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, cameraCtrl.getEventFeature(), cameraCtrl.getEventItem()).send();
    }

    private void openOneToOneLink() {
        // Logs the click with the current feature and item, then opens the consultation link
        // through the redirect activity on its TILE page.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, cameraCtrl.getEventFeature(), cameraCtrl.getEventItem()).send();

        Uri link = VideoConsultationUtility.getConsultationUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM);
        VideoConsultationRedirectActivity.start(this,
                new VideoConsultationRedirectActivity.RedirectRequest.Builder(link, VideoConsultationRedirectActivity.RedirectPage.TILE).build());
    }

    /**
     * False when the ad was never built, such as after a skipped startup.
     */
    public boolean isOneToOneShown() {
        return oneOnOneAd != null && oneOnOneAd.isShown();
    }

    private void setupSkuState() {
        Intent intent = getIntent();
        // Resets SkuManager3 with a single storage path before any prioritizing, so a priority set
        // by an earlier launch does not carry over.
        SkuManager3.getInstance().setLanguageAndReset(Collections.singleton(StoragePathUtils.getStoragePath()));
        // A SkuType extra wins: it is mapped to a BeautyMode and that mode's feature type is
        // prioritized. Without it, hair dye is prioritized only when HairCamMode is set.
        if (intent == null || null == intent.getStringExtra("SkuType")) {
            if (intent != null && intent.getBooleanExtra("HairCamMode", false)) {
                SkuManager3.getInstance().prioritizeSku(BeautyMode.HAIR_DYE.getFeatureType().toString());
            }
        } else {
            BeautyMode mode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager3.getInstance().prioritizeSku(mode.getFeatureType().toString());
        }
    }

    /**
     * Runs on every resume, so each return to the screen records the source from the current
     * intent, using the hair cam event when the intent comes from a hair cam source.
     */
    private void recordLaunchSource() {
        Intent intent = getIntent();
        if (CameraCtrl.isHairCamSource(intent)) {
            YMKHairCamEvent.Source.record(intent);
        } else {
            YMKLiveCamEvent.Source.record(intent);
        }
    }

    /**
     * Sends the stored GPU score and level once: the pending flag is cleared after sending, so
     * later launches do not report the same result again.
     */
    private static void applySkuLaunchSettings() {
        if (QuickLaunchPreferenceHelper.LaunchPreference.hasBenchmarkResult()
                && QuickLaunchPreferenceHelper.LaunchPreference.isReportPending()) {
            BenchmarkResultEvent.getInitialId()
                    .setScore(QuickLaunchPreferenceHelper.LaunchPreference.getGpuScore())
                    .setLevel(QuickLaunchPreferenceHelper.LaunchPreference.getGpuLevel())
                    .send();
            QuickLaunchPreferenceHelper.LaunchPreference.clearReportPending();
        }
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        PermissionRequest.Builder builder = PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                .optional(CameraCtrl.getOptionalPermissions());
        // Deep-link launches finish on denial because they have no screen of this app to go back
        // to; other launches return to LauncherActivity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.finishOnDenied();
        } else {
            builder.backTo(LauncherActivity.class);
        }
        return builder;
    }

    @Override
    protected void onStart() {
        if (this.skipInit) {
            super.onStart();
            return;
        }
        // Covers the unsupported-device path, where onCreate returned before creating a
        // controller.
        if (this.cameraCtrl == null) {
            super.onStart();
            return;
        }
        super.onStart();
        Log.d("CameraActivity", "Start");
        this.cameraCtrl.onStart();
        // Pairs with onStop: the transfer task runs only while the activity is started.
        if (this.fileTransferManager != null) {
            this.fileTransferManager.connect();
            this.fileTransferManager.startTask(this.transferTask);
        }
    }

    @Override
    protected void onResume() {
        if (this.skipInit) {
            super.onResume();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onResume();
            return;
        }
        super.onResume();

        // Recorded before the initialization check below, so the source is logged even when the
        // controller is not ready yet.
        recordLaunchSource();
        Log.d("CameraActivity", "Resume");
        Globals.getInstance().setCurrentPage(null);

        // Nothing else in resume runs until the controller is initialized: no preview, no session
        // clearing, no consultation panel.
        if (!this.cameraCtrl.isInitialized()) {
            return;
        }
        this.cameraCtrl.onResume();
        // While no benchmark result is stored, the benchmark activity is launched with request
        // code 999 and the preview is not started; startPreview runs on a later resume once a
        // result exists.
        if (!launchGpuBenchmarkIfNeeded()) {
            this.cameraCtrl.startPreview();
        }

        StatusManager.getInstance().setCurrentView("cameraView");
        // The session is cleared on resume unless a redirect page is pending, the intent is an
        // event intent or the caller asked to keep the session.
        if (!CameraRedirectPageUnit.hasRedirect(this) && !EventUnit.isEventIntent(getIntent()) && !skipClearSession) {
            StatusManager.getInstance().clear();
        }

        ConsultationModeUnit.update(this);
        updateConsultationPanel(true);
    }

    @Override
    protected void onPause() {
        if (this.skipInit) {
            super.onPause();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onPause();
            return;
        }

        // The controller pauses before super.onPause, and the current page is set to cameraView
        // here while onResume sets it back to null.
        Log.d("CameraActivity", "Pause");
        this.cameraCtrl.onPause();
        Globals.getInstance().setCurrentPage("cameraView");

        // The consultation ad is hidden while paused; onResume decides again whether to show it.
        updateConsultationPanel(false);

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (this.skipInit) {
            super.onStop();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onStop();
            return;
        }
        Log.d("CameraActivity", "Stop");
        this.cameraCtrl.onStop();
        if (this.fileTransferManager != null) {
            // Cancels the task started in onStart and shuts the manager down; the next onStart
            // connects again.
            this.fileTransferManager.cancelTask(this.transferTask);
            this.fileTransferManager.shutdown();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (this.skipInit) {
            super.onDestroy();
            return;
        }
        if (cameraCtrl == null) {
            super.onDestroy();
            return;
        }
        Log.d("CameraActivity", "Destroy");
        // The surface callback is removed before the controller is destroyed and nulled, so no
        // surface event reaches a destroyed controller; later calls then take the null paths.
        cameraView.getHolder().removeCallback(this.cameraCtrl);
        this.cameraCtrl.onDestroy();
        this.cameraCtrl = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.skipInit) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.cameraCtrl == null) {
            return super.onKeyDown(keyCode, event);
        }
        // The controller gets the key first; the superclass sees it only when the controller did
        // not consume it, through the short-circuit of the OR.
        return (this.cameraCtrl.onKeyDown(keyCode, event)) || (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.skipInit) {
            return super.onKeyUp(keyCode, event);
        }
        if (this.cameraCtrl == null) {
            return super.onKeyUp(keyCode, event);
        }
        // Same delegation as onKeyDown: the controller first, the superclass only when the
        // controller returns false.
        return (this.cameraCtrl.onKeyUp(keyCode, event)) || (super.onKeyUp(keyCode, event));
    }

    @Override
    public void handleBackPress() {
        // Back presses are ignored while paused, so a press cannot start navigation when the
        // screen is not in the foreground.
        if (this.isPaused()) {
            return;
        }
        if (this.skipInit) {
            super.handleBackPress();
            return;
        }
        if (this.cameraCtrl == null) {
            super.handleBackPress();
            return;
        }
        // Here true from the controller means the default back handling should go ahead; false
        // means the controller handled it and the activity stays.
        if (this.cameraCtrl.onBackPressed()) {
            super.handleBackPress();
        }
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        if (this.skipInit) {
            super.onNewIntent(newIntent);
            return;
        }
        Log.d("CameraActivity", "NewIntent");
        super.onNewIntent(newIntent);

        // Permissions are asked again for each new intent, and the intent is applied only after
        // they are granted.
        final PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest
                .request()
                .subscribe(new PermissionRequest.Action(permissionRequest) {
                    @Override
                    public void run() {
                        CameraCtrl.onPermissionGranted(CameraActivity.this, permissionRequest);
                        handleNewIntent(newIntent);
                    }
                }, RxSchedulers.DEFAULT);
    }

    private void handleNewIntent(Intent newIntent) {
        // A caller can set IGNORE_ON_NEW_INTENT to bring this activity forward without changing
        // its mode or state.
        if (newIntent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }

        if (this.cameraCtrl == null) {
            return;
        }

        // The intent is replaced before the controller is told, so getIntent, which the mode
        // checks in this class read, returns the new one.
        setIntent(newIntent);
        this.cameraCtrl.onNewIntent();
    }

    @Override
    public void finish() {
        super.finish();
        // Disabling the transition applies to every finish path, including the ones in
        // cameraBackListener and the delayed finish below.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.skipInit) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.v("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The finish is delayed by 2000 ms and happens only if
            // ActivityGuard still passes for this activity at that time.
            case 48166: {
                if (resultCode == Activity.RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        public void run() {
                            if (ActivityGuard.of(CameraActivity.this).pass()) {
                                CameraActivity.this.finish();
                            }
                        }
                    }, 2000L);
                }
                break;
            }
            // GPU benchmark result
            case 999:
                // Request code 999 is the one launchGpuBenchmarkIfNeeded uses; a benchmark that
                // did not end with RESULT_OK sends the user back through cameraBackListener.
                if (resultCode != Activity.RESULT_OK) {
                    this.cameraBackListener.goBackAndFinish();
                    break;
                }
                // After a successful benchmark the UI cache is filled again when caching is
                // enabled, as onCreate does.
                if (ModeUtils.isCacheEnabled()) {
                    this.cameraCtrl.getPanelController().getUiCache().cache(true, true);
                }
                break;
        }

    }

    /**
     * Launch the GPU benchmark procedure if needed in onResume workflow
     *
     * @return True if benchmark task is launched (and default camera handler will be skipped)
     */
    private boolean launchGpuBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.LaunchPreference.hasBenchmarkResult()) {
            return false;
        }

        startActivityForResult(
                new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra(
                                "TRIGGER_SOURCE",
                                GpuBenchmarkActivity.Source.CAMERA.ordinal()
                        ), 999);
        return true;
    }

    /**
     * Brings the live makeup up to date when the store returns (e.g. after a purchase): with
     * reload, the live controller opens the intent's panel again, reusing and reloading it, so
     * premium items follow the current entitlement.
     */
    public void refreshLiveMakeup(boolean reload, boolean isEntitled) {
        Log.v("CameraActivity", "refreshLiveMakeup reload:" + reload + " entitled:" + isEntitled);
        // The reload only calls the controller's onStart, and only for LiveCameraCtrl; isEntitled
        // is only written to the log.
        if (!this.skipInit && reload && this.cameraCtrl instanceof LiveCameraCtrl) {
            this.cameraCtrl.onStart();
        }
    }

    public boolean isLooksPanelShown() {
        // Returns false without touching the controller when startup was skipped; otherwise it
        // compares the controller's current category with LOOKS.
        return (!this.skipInit) && (this.cameraCtrl.getCurrentCategory() == LiveCategoryCtrl.LiveCategory.LOOKS);
    }

    private void showUnsupportedDeviceDialog() {
        // Deep-link launches get the generic unsupported-device message and other launches the
        // hair message; in both, OK goes through handleBackPress, which takes the superclass path
        // because no controller was made.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            new AlertDialog.Builder(this).withDefaultStyle()
                    .setMessage(R.string.Message_Dialog_Feature_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CameraActivity.this.handleBackPress();
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(this).withDefaultStyle()
                    .setMessage(R.string.Live_Hair_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CameraActivity.this.handleBackPress();
                        }
                    }).show();
        }
    }

    protected void updateMediaControls(boolean isCirculateEnabled, boolean isLoadingVisible) {
        // Only acts in media mode and when the controller really is a MediaCameraCtrl, so the cast
        // below cannot fail.
        if (CameraCtrl.isMediaMode(getIntent())) {
            if (this.cameraCtrl instanceof MediaCameraCtrl) {
                ((MediaCameraCtrl) this.cameraCtrl).setMediaControlsEnabled(isCirculateEnabled, isLoadingVisible);
            }
        }
    }

    public void updateConsultationPanel(boolean isShow) {
        if (oneOnOneAd == null) {
            return;
        }

        // The ad is shown only when asked and when neither the brand preference nor an exclusive
        // mode is active; every other call hides it.
        if (isShow && !QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && !ExclusiveModeUnit.isActive()) {
            VideoConsultationUtility.show(oneOnOneAd);
        } else {
            oneOnOneAd.hide();
        }
    }
}
