/*
 * Runs the live-camera page for a host activity. The host forwards lifecycle calls and new
 * intents, and the controller passes them to a LiveCameraCtrl that it builds in initialize.
 * initialize must run first: if the splash check fails, it sets splashBlocked and builds nothing,
 * so every later lifecycle method returns early. On success it resets shared image state, loads
 * makeup and SKU data, registers an app-index task, sends analytics and requests camera
 * permissions. onResume may start a GPU benchmark activity instead of resuming the preview, and
 * navigateBack picks an exit target from intent extras when the camera control reports back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.BeautyCircle;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StoragePathUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.transfer.FileTransferManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BenchmarkResultEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequester;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import java.util.Collections;
import java.util.UUID;

public class CameraPageController
{
    private BaseFragmentActivity.Support support;
    private View rootView;
    private GPUImageCameraView cameraView;
    private LiveCameraCtrl liveCameraCtrl;
    /**
     * Set once in initialize; when true, no camera objects are created and each lifecycle method
     * and handleIntent return at once.
     */
    private boolean splashBlocked;
    private FragmentActivity activity;
    /**
     * Handed to LiveCameraCtrl so that its back action runs navigateBack on this controller.
     */
    final private CameraCtrl.CameraBackListener backCallback = this::navigateBack;
    private FileTransferManager appIndexer;
    private FileTransferManager.TransferTask appIndexAction;
    /**
     * Guard whose fallback is restartLiveCamera; it is replaced in initialize and its fallback is
     * cleared before navigating back.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard exceptionHandler;

    public CameraPageController(final FragmentActivity activity, final View rootView)
    {
        this.activity = activity;
        this.support = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    public void setShoppingCartWidget(ShoppingCartWidget sw)
    {
        if (liveCameraCtrl != null)
            liveCameraCtrl.setShoppingCartWidget(sw);
    }

    /**
     * Clears the earlier guard's fallback before creating a guard that runs the given runnable.
     */
    private void replaceExceptionHandler(final Runnable runnable)
    {
        dismissExceptionHandler();
        this.exceptionHandler = new ExceptionHandlerActivity.UncaughtExceptionGuard(runnable);
    }

    private void dismissExceptionHandler()
    {
        if (exceptionHandler != null)
            exceptionHandler.clearFallback();
    }

    public void initialize()
    {
        // The page is blocked unless the splash is both initialized and launch-ready; initialized
        // but not ready still gives splashBlocked true.
        splashBlocked = !(SplashActivity.isInitialized(activity) && SplashActivity.isLaunchReady(activity));

        if (splashBlocked)
        {
            return;
        }

        BeautyCircle.init();
        // The fetch result is discarded, because success and error both go to empty consumers; the
        // subscription is added to support's disposables.
        support.addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        SkuRequester.loadProductPreview();
        applySkuFromIntent();

        // The ViewEngine cache and the final current image id use the same -7 id; the id is first
        // set to -1 and the image path is set before the switch to -7.
        ViewEngine.getInstance().clearImageCache(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setCurrentImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setCurrentImageId(-7L, (UUID) null);

        // Installed before the camera control exists; restartLiveCamera checks liveCameraCtrl for
        // null, so an early fallback does nothing.
        replaceExceptionHandler(this::restartLiveCamera);

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        liveCameraCtrl = new LiveCameraCtrl(activity, support, activity.getWindow().getDecorView(), cameraView, backCallback);
        // The camera starts disabled; in this class only showPreview, reached through
        // handleIntent, turns it on.
        liveCameraCtrl.setCameraEnabled(false);
        liveCameraCtrl.initialize();
        // Registered as the surface holder callback; onDestroy removes it before it destroys the
        // control.
        cameraView.getHolder().addCallback(liveCameraCtrl);

        appIndexer = FileTransferManager.getInstance();
        // Builds an app-index deep link from the package name and a host string; onStart restarts
        // this task, and onStop cancels it and shuts the manager down.
        appIndexAction = appIndexer.createTask(
                Uri.parse(new StringBuilder("android-app://").append(activity.getApplicationContext().getPackageName()).append("/ymk/").append(ResourceUtils.getString(R.string.host_makeupcam)).append("/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam").toString()),
                ResourceUtils.getString(R.string.appindex_title_makeupcam), "Makeup Camera  - Makeover Studio");

        EventHelper.resetToOriginalLook(false);
        YMKLiveCamEvent.setPhotoTaken(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        applyQuickLaunchEvents();

        // The permission result is passed to CameraCtrl only on grant; what a cancel does is set
        // in createPermissionChecker.
        final PermissionRequest permissionRequest = createPermissionChecker().build();
        permissionRequest.request().addCallback(new PermissionRequest.ResultCallback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.handlePermissionResult(activity, permissionRequest);
            }
        }, RxSchedulers.DEFAULT);
    }

    /**
     * Fallback for the exception guard: it passes the preview-stopped event to the camera control,
     * if the control still exists.
     */
    private void restartLiveCamera()
    {
        if (liveCameraCtrl != null)
            liveCameraCtrl.onPreviewStopped();
    }

    private PermissionRequest.Builder createPermissionChecker()
    {
        final PermissionRequest.Builder builder = PermissionHelper.buildPermissionDialog(activity,
        R.string.permission_camera_fail).permissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions());

        // A launch from a deep link finishes the activity when permission is cancelled; any other
        // launch returns to LauncherActivity.
        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false))
            builder.finishOnCancel();
        else
            builder.returnToOnCancel(LauncherActivity.class);

        return builder;
    }

    private static void applyQuickLaunchEvents()
    {
        // Sends the stored benchmark level and score only while a report is pending; the flag is
        // cleared after sending, so later calls skip the report.
        if (LaunchPreference.hasBenchmarkResult() && LaunchPreference.isReportPending())
        {
            BenchmarkResultEvent.getInitialId()
                    .setLevel(LaunchPreference.getGpuLevel())
                    .setScore(LaunchPreference.getGpuScore())
                    .send();
            LaunchPreference.clearReportPending();
        }
    }

    /**
     * Picks the exit in this order: finish if the back-finish extra is set; otherwise start the
     * back-target class and finish; otherwise go to the parent if possible; otherwise return to
     * the sender, or open LauncherActivity when there is no download-use info, then finish.
     */
    private void navigateBack()
    {
        dismissExceptionHandler();

        final Intent intent = activity.getIntent();

        if (intent != null)
        {
            if (intent.getBooleanExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), false))
            {
                activity.finish();
                return;
            }

            // The extra holds a Class; when it is missing, the value is null and control falls
            // through to parent navigation.
            final Class<?> backTarget = (Class) intent.getSerializableExtra(ResourceUtils.getString(R.string.BACK_TARGET_CLASS));

            if (backTarget != null)
            {
                final Intent i = new Intent(activity.getApplicationContext(), backTarget);

                activity.startActivity(i);
                activity.finish();
                return;
            }

            if (ActivityNavigator.navigateToParent(activity))
            {
                return;
            }
        }

        // With a sender intent, a return intent is started; with no sender intent but with
        // download-use info present, nothing new is started and the activity just finishes.
        if (SenderIntentHelper.hasSenderIntent(activity))
        {
            activity.startActivity(SenderIntentHelper.buildReturnIntent(activity));
        }
        else if (DownloadUseUtils.getDownloadUseInfo(activity) == null)
        {
            final Intent i = new Intent(activity.getApplicationContext(), LauncherActivity.class);

            activity.startActivity(i);
        }

        activity.finish();
    }

    private void applySkuFromIntent()
    {
        final Intent intent = activity.getIntent();

        // Resets the SKU manager for the storage path on every call, even when the intent carries
        // no SkuType.
        SkuManager3.getInstance().setLanguageAndReset(Collections.singleton(StoragePathUtils.getStoragePath()));

        if (intent != null && intent.getStringExtra("SkuType") != null)
        {
            // Maps the deep-link SkuType to a BeautyMode, and that mode's feature type is given
            // priority.
            BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));

            SkuManager3.getInstance().prioritizeSku(beautyMode.getFeatureType().toString());
        }
    }

    /**
     * Like the other lifecycle methods here, returns early when blocked, or when the camera
     * control was never built or has already been destroyed.
     */
    public void onStart()
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        liveCameraCtrl.onStart();

        if (appIndexer != null)
        {
            // Cancels every pending task first, then starts the page's index task again.
            appIndexer.cancelAll();
            appIndexer.startTask(appIndexAction);
        }
    }

    public void onResume()
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        // Recorded before the support check, so the source is updated even when the camera is
        // unsupported.
        recordLiveCamSource();
        if (!liveCameraCtrl.isSupported())
            return;
        liveCameraCtrl.onResume();

        // Without a stored benchmark result, the benchmark activity is started with request code
        // 999 and the preview is not resumed here.
        if (!launchGpuBenchmark())
            liveCameraCtrl.resumePreview();
        // Image states are kept while the share page shows or while the intent enables the
        // contest; otherwise they are cleared on each resume.
        if (!CameraRedirectPageUnit.isSharePageShowing(activity) && !EventUnit.isBcContestEnabled(activity.getIntent()))
        {
            StatusManager.getInstance().clearImageStates();
        }
    }

    /**
     * Returns true when it started the benchmark activity and false when a result is already
     * stored.
     */
    private boolean launchGpuBenchmark()
    {
        if (LaunchPreference.hasBenchmarkResult())
            return false;

        activity.startActivityForResult(
                new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
                999
        );

        return true;
    }

    private void recordLiveCamSource()
    {
        YMKLiveCamEvent.Source.updateFromIntent(activity.getIntent());
    }

    public void onPause()
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        liveCameraCtrl.onPause();
    }

    public void onStop()
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        liveCameraCtrl.onStop();

        if (appIndexer != null)
        {
            // Undoes what onStart set up: cancels the index task and shuts the manager down; the
            // next onStart cancels all tasks and starts the task again.
            appIndexer.cancelTask(appIndexAction);
            appIndexer.shutdown();
        }
    }

    public void onDestroy()
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        // Removes the surface callback before destroying the control, then nulls the field so
        // later lifecycle calls, showPreview and hidePreview return early.
        cameraView.getHolder().removeCallback(liveCameraCtrl);
        liveCameraCtrl.onDestroy();
        liveCameraCtrl = null;
    }

    /**
     * Does nothing when the camera is already ready; otherwise it resets through onPreviewStopped,
     * enables the camera, resumes the preview and shows the root view.
     */
    private void showPreview()
    {
        if (liveCameraCtrl == null)
            return;
        if (liveCameraCtrl.isCameraReady())
            return;

        liveCameraCtrl.onPreviewStopped();
        liveCameraCtrl.setCameraEnabled(true);
        liveCameraCtrl.resumePreview();
        rootView.setVisibility(View.VISIBLE);
    }

    public void handleIntent(final Intent intent)
    {
        if (splashBlocked)
            return;

        if (liveCameraCtrl == null)
            return;

        // Both flags are false when the extras are absent.
        liveCameraCtrl.fromLiveIntent = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.fromSkuIntent = intent.getBooleanExtra("SponsoredMode", false);

        // The SKU guid is whitelisted for every new intent, sponsored or not; a missing extra
        // passes null.
        SkuUnit2.addToWhiteList(intent.getStringExtra("extra_sku_guid"));

        if (liveCameraCtrl.fromSkuIntent)
        {
            final String skuType = intent.getStringExtra("extra_sku_type");
            final String skuGuid = intent.getStringExtra("extra_sku_guid");
            final String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            final String lookGuid = intent.getStringExtra("extra_look_guid");

            // Copies the sponsored SKU extras onto the activity's own intent, including the
            // SkuType key that applySkuFromIntent reads, and stores the look guid under both guid
            // and Guid.
            activity.getIntent()
                    .putExtra("SponsoredMode", intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version", String.valueOf(TemplateConsts.parseVersion("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);
            liveCameraCtrl.handleSkuIntent(intent);
        }
        else
        {
            liveCameraCtrl.onNewIntent();
        }
        // Runs after either branch and returns early if the camera is already ready.
        showPreview();
    }

    /**
     * Reverses showPreview by stopping the preview, disabling the camera and hiding the root view;
     * unlike the other public methods it ignores splashBlocked and checks only that the control
     * exists.
     */
    public void hidePreview()
    {
        if (liveCameraCtrl == null)
            return;
        liveCameraCtrl.onPreviewStopped();
        liveCameraCtrl.setCameraEnabled(false);
        rootView.setVisibility(View.GONE);
    }
}
