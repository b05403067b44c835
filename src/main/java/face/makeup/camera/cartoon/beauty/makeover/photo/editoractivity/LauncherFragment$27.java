package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ActivityGuard;

import com.pf.common.ui.ViewHelper;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherTileClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

/**
 * Click handler for the live camera tile. It asks for camera permissions, then opens either the
 * consultation deep link or the camera activity.
 */
class LauncherFragment$27 implements View.OnClickListener {
	final LauncherFragment fragment;

	LauncherFragment$27(final LauncherFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		// In consultation mode the try-more button is left as it is and the clicked flag is not
		// stored.
		if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && fragment.tryMoreCamBtn != null) {
			PreferenceHelper.setTryMoreCamClicked(true);
			fragment.tryMoreCamBtn.setVisibility(View.INVISIBLE);
		}
		Log.trace("YMK173022-0001", "MemoryDumper");
		Log.trace("YMK173022-0001", "showNoCameraHint");
		if (fragment.isUnsupportedDevice()) {
			Log.trace("YMK173022-0001", "showNoCameraHint return");
			return;
		}
		Log.trace("YMK173022-0001", "isButtonClicked=" + fragment.tileClickLocked);
		// The lock is set and the tiles are disabled before the permission request, so a fast
		// second tap returns here instead of starting a second request.
		if (fragment.tileClickLocked) {
			Log.trace("YMK173022-0001", "isButtonClicked return");
			return;
		}
		fragment.tileClickLocked = true;
		Log.trace("YMK173022-0001", "setButtonClickable");
		fragment.setTilesClickable(false);
		// The permission dialog needs a live activity. Without one, no request is made.
		if (ActivityUtils.isAvailable(fragment.getActivity())) {
			Log.trace("YMK173022-0001", "createCameraPermissions");
			final PermissionRequest permissionRequest = createCameraPermission(fragment.getActivity());
			Log.trace("YMK173022-0001", "RuntimePermissions#requestPermissions");
			// The same request goes to the callback's base class and is also kept for turning on
			// GPS.
			permissionRequest.request().a(new LauncherFragment$27$1(this, permissionRequest, 1, permissionRequest), RxSchedulers.ERROR_HANDLER);
		}
		Log.trace("YMK173022-0001", "end of method");
	}

	/**
	 * Required camera permissions plus optional ones. The dialog uses the camera failure message.
	 */
	private PermissionRequest createCameraPermission(final Activity activity) {
		ViewHelper.prepare(activity);
		return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail).permissions(CameraCtrl.getCameraPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
	}

	final void goNextPage() {
		// Both the activity and the fragment must pass the guard. Otherwise navigation is skipped
		// without any message.
		if (!ActivityGuard.combine(ActivityGuard.filter(fragment.getActivity()), ActivityGuard.filter(fragment)).pass()) {
			return;
		}
		Log.trace("YMK173022-0001", "getMakeupCamDeepLink");
		final String deepLink = ConsultationModeUnit.getInstance().getMakeupCamDeepLink();
		Log.trace("YMK173022-0001", "check consultation mode and deep link");
		// isEmpty is only reached in consultation mode. An empty link falls through to the normal
		// camera path.
		if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && !deepLink.isEmpty()) {
			Log.trace("YMK173022-0001", "startDeepLink");
			this.startDeepLink(deepLink);
			return;
		}
		Log.trace("YMK173022-0001", "logEvent");
		// Events are logged first, so the live cam source is already set to launcher when the
		// camera activity starts.
		this.logLauncherEvents();
		Log.trace("YMK173022-0001", "startCameraActivity");
		this.startCameraActivity();
		// ADD_Chalao runs whether or not the guard in startCameraActivity passed.
		fragment.meraAD.ADD_Chalao();
	}

	private void startDeepLink(final String deepLink) {
		try {
			Log.trace("YMK173022-0001", "startActivityByActionUrl start");
			ActionUrlHelper.startActivityByActionUrl(deepLink, fragment.getActivity(), new Intent());
			Log.trace("YMK173022-0001", "startActivityByActionUrl end");
		}
		catch (Throwable t) {
			Log.trace("YMK173022-0001", "startActivityByActionUrl failed", t);
			ConsultationLogger.logWarning("YMK173022-0001", " startActivityByActionUrl failed", t);
			ActionUrlHelper.showAlertDialog(fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new LauncherFragment$27$2(this));
			Log.trace("YMK173022-0001", "showAlertDialog end", t);
		}
	}

	private void logLauncherEvents() {
		new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
		new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
		YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
	}

	private void startCameraActivity() {
		Log.trace("YMK173022-0001", "HangUp.filter(LauncherFragment)");
		// The fragment is checked again here. Only a passing fragment starts the camera and then
		// finishes the launcher activity.
		if (ActivityGuard.filter(fragment).pass()) {
			Log.trace("YMK173022-0001", "startCameraActivity");
			ActivityNavigator.startCameraActivity((Context) fragment.getActivity());
			Log.trace("YMK173022-0001", "finish Activity");
			fragment.finishActivity();
		}
	}
}
