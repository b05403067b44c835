package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

import com.pf.common.permission.PermissionRequest;

/**
 * Runs once the camera permissions are granted. GPS is turned on first because goNextPage may
 * finish the hosting activity.
 */
class LauncherFragment$27$1 extends PermissionRequest.Callback {
	final LauncherFragment$27 outer;
	final PermissionRequest request;

	LauncherFragment$27$1(final LauncherFragment$27 outer, final PermissionRequest permissionRequest, final int requestCode, final PermissionRequest request) {
		super(permissionRequest, requestCode);
		this.outer = outer;
		this.request = request;
	}

	@Override
	public void onGranted() {
		Log.trace("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
		CameraCtrl.turnOnGpsWhenPermissionGranted(outer.fragment.getActivity(), request);
		Log.trace("YMK173022-0001", "goNextPage");
		outer.goNextPage();
	}
}
