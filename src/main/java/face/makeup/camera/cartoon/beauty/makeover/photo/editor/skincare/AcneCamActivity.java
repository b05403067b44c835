/*
 * Hosts the acne camera: it checks launch readiness and camera permissions, then adds an
 * AcneCamFragment into the cameraLayout container and routes back presses and new intents to it.
 * When the splash checks fail, the redirecting flag makes every overridden callback fall through
 * to the base class and skip setup. The fragment exists only after permission is granted, so each
 * use of it checks for null. A denied request finishes the activity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

public class AcneCamActivity extends BaseFragmentActivity {
    private AcneCamFragment cameraFragment;
    /**
     * Set once in onCreate. It is true when SplashActivity reports not initialized or launch not
     * ready, and then the other callbacks skip their own work.
     */
    private boolean redirecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        redirecting = (!SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this));
        if (redirecting) {
            // Passes null rather than savedInstanceState, so the base class gets no saved state in
            // either branch.
            super.onCreate(null);
            return;
        }
        super.onCreate(null);
        Log.debug("AcneCamActivity", "Create");

        setContentView(R.layout.activity_acne_cam);
        checkPermissionThen(new Runnable() {
                @Override
                public void run() {
                    cameraFragment = new AcneCamFragment();
                    // commitAllowingStateLoss lets the add go through even if the permission
                    // result arrives after state was saved, where a plain commit would throw.
                    getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
                }
        });
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    private void checkPermissionThen(final Runnable onSuccess) {
        final PermissionRequest permissionRequest = buildPermissionRequest().build();
        // Callbacks arrive on RxSchedulers.DEFAULT. A grant runs CameraCtrl.onPermissionsGranted
        // before onSuccess, which may be null; a denial finishes the activity.
        permissionRequest.request().subscribe(new PermissionRequest.Callback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(AcneCamActivity.this, permissionRequest);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onDenied() {
                AcneCamActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }

    @Override
    public void handleBackPress() {
        if (redirecting) {
            super.handleBackPress();
            return;
        }
        // Leaves the back press to the camera control while it is active.
        if (cameraFragment == null || !cameraFragment.isCtrlActive()) {
            super.handleBackPress();
        }
    }

    @Override
    protected void onPause() {
        if (redirecting) {
            super.onPause();
            return;
        }
        super.onPause();
        // Logs the background event only for a page that was fully set up.
        YMKAcneCamEvent.operation("enter_background").send();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (cameraFragment != null) {
            cameraFragment.handleNewIntent(intent);
        }
    }
}
