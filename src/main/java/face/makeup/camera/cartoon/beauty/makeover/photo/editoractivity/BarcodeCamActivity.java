/*
 * Hosts a barcode-scanning camera fragment behind a camera permission request. onCreate asks for
 * the permissions. Once they are granted, it applies them to CameraCtrl and places a
 * BarcodeScanFragment in cameraLayout; a denial closes the activity. A new intent repeats the
 * permission check without rebuilding the fragment, and back presses are passed to the fragment.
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BarcodeScanFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

public class BarcodeCamActivity extends BaseFragmentActivity {
    private BarcodeScanFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("BarcodeCamActivity", "onCreate");
        setContentView(R.layout.activity_barcode);
        requestCameraPermission(() -> showCameraFragment());
    }

    private void showCameraFragment() {
        cameraFragment = new BarcodeScanFragment();
        // commitAllowingStateLoss lets the replace go through even if the grant callback arrives
        // after state was saved, accepting that this transaction may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    @Override
    public void handleBackPress() {
        // cameraFragment stays null until permission is granted, so a back press before that does
        // nothing here.
        if (cameraFragment != null) {
            cameraFragment.goBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("BarcodeCamActivity", "onNewIntent");
        super.onNewIntent(intent);
        // Check the camera permission again; the activity closes if it is denied.
        requestCameraPermission(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose("BarcodeCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraPermission(final Runnable task) {
        final PermissionRequest request = buildPermissionRequest().build();
        // On grant, CameraCtrl receives the request before task runs, so the fragment starts with
        // permissions already applied; task may be null, as it is from onNewIntent, in which case
        // only the permissions are applied.
        request.request().subscribe(new PermissionRequest.Callback(request) {
            @Override
            public void onGranted() {
                CameraCtrl.applyPermissions(BarcodeCamActivity.this, request);
                if (task != null) {
                    task.run();
                }
            }

            @Override
            public void onDenied() {
                BarcodeCamActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }


    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .withPermissions(CameraCtrl.getCameraPermissions())
                .withOptionalPermissions(CameraCtrl.getOptionalCameraPermissions())
                .withTargetActivity(PromotionWebViewerActivity.class);
    }
}
