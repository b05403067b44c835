/*
 * Hosts a CameraFragment behind a camera permission request. onCreate sets the layout and asks for
 * permission; the fragment is added only on acceptance, and a denial finishes the activity. Back
 * presses and activity results are forwarded to the fragment once it exists.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraFragment;

public final class AiCamActivity extends BaseFragmentActivity {
    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the superclass restores nothing, and the
        // fragment is only ever created in the permission callback.
        super.onCreate((Bundle)null);
        Log.d("AiCamActivity", "Create");
        this.setContentView(R.layout.activity_skin_care);
        AiCamActivity activity = this;
        this.requestCameraPermission(() -> {
            activity.addCameraFragment();
        });
    }

    private void addCameraFragment() {
        this.cameraFragment = new CameraFragment();
        // commitAllowingStateLoss lets the add go through even if the permission result arrives
        // after state has been saved.
        this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, this.cameraFragment).commitAllowingStateLoss();
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPress() {
        // Before the fragment exists, a back press does nothing.
        if (this.cameraFragment != null) {
            this.cameraFragment.onBackPressed();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("AiCamActivity", "NewIntent");
        super.onNewIntent(intent);
        // A new intent re-runs the permission check with no follow-up, so the existing fragment is
        // kept and none is added.
        this.requestCameraPermission((Runnable)null);
        this.setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("AiCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (this.cameraFragment != null) {
            this.cameraFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void requestCameraPermission(final Runnable onGranted) {
        PermissionRequest request = this.buildPermissionRequest().build();
        // The result is delivered on the main thread. On acceptance, CameraCtrl handles the
        // granted request first, and then onGranted runs if one was given.
        request.start().subscribe(new PermissionRequest.Callback(request) {
            @Override
            public void onAccepted() {
                CameraCtrl.onPermissionGranted(AiCamActivity.this, request);
                if (onGranted != null) {
                    onGranted.run();
                }

            }

            @Override
            public void onDenied() {
                AiCamActivity.this.finish();
            }
        }, RxSchedulers.MAIN_THREAD);
    }
}
