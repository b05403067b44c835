/*
 * Runs a camera screen for a video consultation and wires it to a CameraCtrl. onCreate sets the
 * redirecting flag when splash setup is not ready, finishes to home when the feature is disabled
 * or the MeetingInfo extra is missing, and otherwise resets shared status and SKU state, builds
 * the CameraCtrl on the GL surface view and asks for camera permissions. The lifecycle callbacks
 * pass each step on to CameraCtrl (start, resume, pause, stop, release). Each of them checks
 * redirecting first, because cameraCtrl is never created on that path. Leaving the screen goes
 * through cameraCallback, which picks a destination from intent extras. The first resume may start
 * a GPU benchmark for a result, and a result other than OK sends the user back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.ModuleInitializer;
import com.cyberlink.clrtc.util.DeviceCapability;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.StoragePathUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.transfer.FileTransferManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BenchmarkResultEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.UUID;

import w.utility.WindowUtility;

public class VideoConsultationActivity extends ExceptionHandlerActivity {

    static {
        // Runs once when the class loads, before any instance exists, so the device capability
        // table from the raw resource is ready before a CameraCtrl is built.
        DeviceCapability.init(AppContext.get(), R.raw.devices_list);
    }

    /**
     * Delay in milliseconds between an OK result for request code 48166 and finishing this screen.
     */
    private static final int FINISH_DELAY = 2000;
    /**
     * Request code used when starting the GPU benchmark; onActivityResult treats any result other
     * than RESULT_OK for it as a back action.
     */
    private static final int REQ_CODE_ON_NEW_INTENT = 999;
    /**
     * Made the active StatusManager key in onCreate and reset in onDestroy, so the image state set
     * here lives under this screen's key.
     */
    private final String statusKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";

    /**
     * Set in onCreate when splash setup is incomplete; then no camera objects exist and every
     * lifecycle method only calls the superclass.
     */
    private boolean redirecting;
    /**
     * Stays true once the benchmark has been started, so later onResume calls start the preview
     * instead of launching it again.
     */
    private boolean benchmarkLaunched;

    private CameraCtrl cameraCtrl;
    private GPUImageCameraView cameraView;
    /**
     * The manager and its task are created in onCreate, started in onStart and cancelled and shut
     * down in onStop.
     */
    private FileTransferManager appIndexClient;
    private FileTransferManager.TransferTask appIndexAction;

    /**
     * Invoked by CameraCtrl on back. Destinations are tried in order: finish if BACK_TARGET_FINISH
     * is true, then the class in BACK_TARGET_CLASS, then ActivityNavigator's redirect, then the
     * sender's return intent or the launcher.
     */
    private final CameraCtrl.CameraBackListener cameraCallback = new CameraCtrl.CameraBackListener() {

        @Override
        public void onBack() {
            // Undoes the armGuard call from onCreate before navigating away.
            disarmGuard();
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    finish();
                    return;
                }
                final Class clz = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (clz != null) {
                    Intent i = new Intent(getApplicationContext(), clz);
                    startActivity(i);
                    finish();
                    return;
                } else if (ActivityNavigator.tryRedirectBack(VideoConsultationActivity.this)) {
                    return;
                }
            }
            // Reached when there is no intent or when none of the extras or redirects applied.
            if (SenderIntentHelper.hasSenderIntent(VideoConsultationActivity.this)) {
                startActivity(SenderIntentHelper.buildReturnIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getPendingDownload(VideoConsultationActivity.this) == null) {
                Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(i);
            }
            finish();
        }
    };

    /**
     * Used for the two early exits in onCreate, when the feature is disabled or the meeting data
     * is missing.
     */
    private void finishWithRedirect() {
        ActivityNavigator.openHome((Context) this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Evaluated before super.onCreate; when true, only super.onCreate(null) runs, leaving
        // cameraCtrl null for the rest of the lifecycle.
        redirecting = !(SplashActivity.isInitialized(this) && SplashActivity.isLaunchReady(this));
        if (redirecting) {
            // Every branch passes null rather than savedInstanceState, so no saved state reaches
            // the superclass.
            super.onCreate(null);
            return;
        }

        MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        // Each early exit still calls super.onCreate before finishing, as Android requires of an
        // Activity's onCreate.
        if (!VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.warn("VideoConsultationActivity", "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            finishWithRedirect();
            return;
        } else {
            if (meetingInfo == null) {
                VideoConsultationUtility.Logger.warn("VideoConsultationActivity", "enter VideoConsultationActivity, but MeetingInfo is null");
                super.onCreate(null);
                finishWithRedirect();
                return;
            }
        }

        // Module setup happens only on the full path, before super.onCreate.
        ModuleInitializer.initialize();

        super.onCreate(null);
        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onCreate");
        WindowUtility.setupWindow(getWindow());
        support.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_video_consultation);
        {
            // Resets SKU language data with a single-element set holding the storage path.
            SkuManager3.getInstance().setLanguageAndReset(Collections.singleton(StoragePathUtils.getStoragePath()));
        }

        {
            ViewEngine.getInstance().setCurrentView(-12);
            // The active key is set before the image states are cleared, so the clear and the id
            // and path calls that follow apply under this screen's key.
            StatusManager.setActiveKey((Object) statusKey);
            StatusManager.getInstance().clearImageStates();
            StatusManager.getInstance().setImageId(-1, (UUID) null);
            StatusManager.getInstance().setImagePath("cameraView");
            StatusManager.getInstance().setImageId(-12, (UUID) null);
        }

        // The runnable checks cameraCtrl for null because the field is only assigned a few lines
        // further down.
        armGuard(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.refreshPreview();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        {
            // A meeting type of 2 makes this side the host passed to CameraCtrl.
            final boolean isHost = meetingInfo.type == 2;
            cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraCallback, isHost);
            cameraCtrl.init();
            // CameraCtrl receives the surface holder events; onDestroy removes this callback
            // before releasing it.
            cameraView.getHolder().addCallback(cameraCtrl);
        }
        {
            appIndexClient = FileTransferManager.getInstance();
            appIndexAction = appIndexClient.createTask(
                    Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam)),
                    getResources().getString(R.string.appindex_title_makeupcam),
                    "Makeup Camera  - Makeover Studio"
            );
        }

        // Resets the look and the analytics state and tags the source as live cam before any
        // camera events are sent.
        EventHelper.resetToOriginalLook(false);
        YMKLiveCamEvent.setEnabled(false);

        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        runQuickLaunch();

        // Permissions are requested last; once they are granted, the request is handed to
        // CameraCtrl on the main thread.
        final PermissionRequest request = createPermissionRequest().build();
        request.toObservable().subscribe(new PermissionRequest.OnGranted(request) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, request);
            }
        }, RxSchedulers.MAIN_THREAD);

        // Written into the activity's own intent, so later code reading getIntent sees the flag.
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    /**
     * Called on each onResume, so the source is parsed again from the current intent, including
     * one replaced by applyNewIntent.
     */
    private void reportSource() {
        YMKLiveCamEvent.Source.parseSource(getIntent());
    }

    /**
     * Sends the benchmark event only when quick launch is on and has a target, then clears the
     * settings so the next launch doesn't send it again.
     */
    private static void runQuickLaunch() {
        if (!QuickLaunchPreferenceHelper.Settings.isQuickLaunchEnabled() || !QuickLaunchPreferenceHelper.Settings.hasLaunchTarget()) {
            return;
        }
        BenchmarkResultEvent.getInitialId()
                .setPageName(QuickLaunchPreferenceHelper.Settings.getPageName())
                .setSourceName(QuickLaunchPreferenceHelper.Settings.getSourceName())
                .send();

        QuickLaunchPreferenceHelper.Settings.clearQuickLaunch();
    }

    private PermissionRequest.Builder createPermissionRequest() {
        PermissionRequest.Builder builder = PermissionHelper.buildPermissionDialog(VideoConsultationActivity.this, R.string.permission_camera_fail)
                .withPermissions(CameraCtrl.getPermissions())
                .withDenyHandler(CameraCtrl.getDeniedAction());
        // A deep-link start calls noRedirect on the builder; any other start sets LauncherActivity
        // as the redirect target.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.noRedirect();
        } else {
            builder.redirectTo(LauncherActivity.class);
        }
        return builder;
    }

    @Override
    protected void onStart() {
        if (redirecting) {
            super.onStart();
            return;
        }
        super.onStart();
        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onStart");
        cameraCtrl.start();

        // Cancels every task on the manager before starting this screen's task.
        if (appIndexClient != null) {
            appIndexClient.cancelAll();
            appIndexClient.startTask(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (redirecting) {
            super.onResume();
            return;
        }
        super.onResume();
        reportSource();
        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onResume");
        // The current page is cleared here and set to "VIDEO_CONSULTATION_ACTIVITY" in onPause, so
        // it is set only while this screen is paused.
        Globals.getInstance().setCurrentPage(null);
        // If the camera is unavailable, resume stops here: no CameraCtrl resume, preview,
        // benchmark or state clearing.
        if (! cameraCtrl.isCameraAvailable()) {
            return;
        }

        cameraCtrl.resume();

        // The first resume with quick launch off starts the benchmark instead of the preview;
        // later resumes and quick-launch runs start the preview.
        if (!startBenchmarkIfNeeded()) {
            cameraCtrl.startPreview();
        }

        StatusManager.getInstance().setImagePath("cameraView");
        // Image states are kept while the share page is showing or the contest is enabled for this
        // intent.
        if (!CameraRedirectPageUnit.isSharePageShowing(this) && !EventUnit.isBcContestEnabled(this.getIntent())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    protected void onPause() {
        if (redirecting) {
            super.onPause();
            return;
        }

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onPause");
        // The camera is paused before super.onPause.
        cameraCtrl.pause();

        Globals.getInstance().setCurrentPage("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (redirecting) {
            super.onStop();
            return;
        }

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onStop");
        cameraCtrl.stop();

        if (appIndexClient != null) {
            appIndexClient.cancelTask(appIndexAction);
            // Shutdown follows the cancel; onStart later calls startTask again on the same manager
            // reference obtained in onCreate.
            appIndexClient.shutdown();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onDestroy");
        // These static resets run even on the redirecting path, before the early return.
        StatusManager.resetActiveKey();
        DataEditCenterProvider.clearCache();
        if (redirecting) {
            super.onDestroy();
            return;
        }

        // The try/finally makes sure the surface callback is removed and cameraCtrl released and
        // nulled even if release throws.
        if (VideoConsultationUtility.isEnabled()) {
            try {
                VideoConsultationUtility.getInstance().release();
            } finally {
                if (cameraView != null) {
                    cameraView.getHolder().removeCallback(cameraCtrl);
                }
                if (cameraCtrl != null) {
                    cameraCtrl.release();
                    cameraCtrl = null;
                }
            }
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (redirecting) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (redirecting) {
            return super.onKeyUp(keyCode, event);
        }

        // Key-up goes to CameraCtrl first and reaches the superclass only if CameraCtrl doesn't
        // consume it.
        return cameraCtrl.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (redirecting) {
            super.handleBackPress();
            return;
        }

        // The back press reaches the superclass only when CameraCtrl allows it; otherwise it is
        // ignored here.
        if(cameraCtrl.canGoBack()) {
            super.handleBackPress();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.debug("VideoConsultationActivity", "NewIntent");
        super.onNewIntent(intent);
        if (redirecting) {
            return;
        }

        // Permissions are asked again for each new intent, and the intent is applied only after
        // they are granted.
        final PermissionRequest request = createPermissionRequest().build();
        request.toObservable().subscribe(new PermissionRequest.OnGranted(request) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, request);
                applyNewIntent(intent);
            }
        }, RxSchedulers.MAIN_THREAD);
    }

    private void applyNewIntent(Intent intent) {
        // With IGNORE_ON_NEW_INTENT set, the current intent and the camera state stay unchanged.
        if (! intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            setIntent(intent);
            cameraCtrl.refresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (redirecting) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        Log.info("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + intent);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQ_CODE_ON_NEW_INTENT:
                if (resultCode != RESULT_OK) {
                    cameraCallback.onBack();
                }
                break;
            // For request code 48166 with an OK result, finishing waits FINISH_DELAY milliseconds
            // and is skipped if ActivityGuard no longer passes for this activity.
            case 48166:
                if (resultCode == RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityGuard.forActivity(VideoConsultationActivity.this).pass()) {
                                VideoConsultationActivity.this.finish();
                            }
                        }
                    }, FINISH_DELAY);
                }
                break;
        }
    }


    /**
     * Returns false when quick launch is enabled or the benchmark has already run. Otherwise it
     * starts the benchmark with the CAMERA source ordinal and returns true, so onResume skips
     * startPreview.
     */
    private boolean startBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.Settings.isQuickLaunchEnabled() || benchmarkLaunched) {
            return false;
        }
        benchmarkLaunched = true;
        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), REQ_CODE_ON_NEW_INTENT);
        return true;
    }

}
