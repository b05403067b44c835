/*
 * Hosts the skin care camera with the same sequence as the acne camera: a launch-readiness check,
 * a camera permission request, then a SkinCareFragment added to cameraLayout. It also forwards key
 * events, back presses and activity results to the fragment. A new intent triggers a fresh
 * permission check. When redirecting is set, every overridden callback defers to the base class.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSkincareLivecam;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment skinCareFragment;
    /**
     * Fixed in onCreate from the SplashActivity checks; true means setup was skipped.
     */
    private boolean redirecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.redirecting = !SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this);
        if (this.redirecting) {
            super.onCreate(null);
            return;
        }
        super.onCreate(null);
        Log.debug("SkinCareActivity", "Create");
        setContentView(R.layout.activity_skin_care);
        checkPermissionThen(new Runnable() {
            @Override
            public void run() {
                SkinCareActivity.this.skinCareFragment = new SkinCareFragment();
                // commitAllowingStateLoss keeps a late permission callback from throwing if state
                // has already been saved.
                SkinCareActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, SkinCareActivity.this.skinCareFragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onPause() {
        if (this.redirecting) {
            super.onPause();
            return;
        }
        super.onPause();
        // Logs the background event only for a page that was fully set up.
        new YMKSkincareLivecam.LivecamBuilder("enter_background").send();
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.redirecting) {
            return super.onKeyDown(keyCode, event);
        }
        // A key counts as consumed only when the fragment exists and its controller reports it as
        // a capture key. Otherwise the default key handling runs.
        boolean consumed = this.skinCareFragment != null && this.skinCareFragment.handleKeyDown(keyCode);
        if (consumed) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.redirecting) {
            return super.onKeyUp(keyCode, event);
        }
        // Key-up uses the controller's volume-key check under the same null rule.
        boolean consumed = this.skinCareFragment != null && this.skinCareFragment.handleKeyUp(keyCode);
        if (consumed) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (this.redirecting) {
            super.handleBackPress();
        } else if (this.skinCareFragment != null) {
            this.skinCareFragment.handleBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (this.redirecting) {
            super.onNewIntent(intent);
            return;
        }
        Log.debug("SkinCareActivity", "NewIntent");
        super.onNewIntent(intent);
        // Unless IGNORE_NEW_INTENT is true, permissions are checked again with no success action,
        // so no second fragment is added; a denial still finishes the activity. setIntent makes
        // later getIntent reads, such as the fragment's close routing, see the new extras.
        if (!intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            checkPermissionThen(null);
            setIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.redirecting) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.verbose("SkinCareActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (this.skinCareFragment != null) {
            // Forwarded so the fragment sees results, including those for benchmark request 999.
            this.skinCareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkPermissionThen(final Runnable onSuccess) {
        final PermissionRequest permissionRequest = buildPermissionRequest().build();
        // A grant calls CameraCtrl.onPermissionsGranted before onSuccess, which is null on the
        // new-intent path. A denial finishes the activity.
        permissionRequest.request().subscribe(new PermissionRequest.Callback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(SkinCareActivity.this, permissionRequest);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onDenied() {
                SkinCareActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }
}
