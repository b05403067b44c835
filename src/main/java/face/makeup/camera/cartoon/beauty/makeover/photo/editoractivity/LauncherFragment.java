/*
 * Builds the launcher's Add tab: three tiles, each opening a screen, and a banner carousel whose
 * controller this fragment owns. A tile tap sets tileClickLocked and disables the tiles;
 * refreshTiles, run from onActivityCreated and onResume, unlocks them. The camera tile goes
 * through CameraTileClickListener: a camera hardware check, the lock, a runtime permission
 * request, then CameraPermissionCallback.onGranted calls goNextPage, which opens either the
 * consultation deep link or the camera. After onDestroyView, rootView is null, and the methods
 * that touch views check it first.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.ui.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Meri_Add_Wali_Class;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherTileClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import w.IndicatorView;

/**
 * The launcher's Add tab: the banner carousel and the tiles (live makeup camera, photo makeup,
 * skin diary). The camera tile's handler is CameraTileClickListener. A tile tap locks the tiles
 * until the launcher shows again, so a second tap starts nothing.
 */
public class LauncherFragment extends TabFragment {

    /**
     * Static because the static prepareAcneResources logs with it too.
     */
    private static final String TAG = "LauncherFragment";

    /** The "try more" badge on the camera tile, hidden once the camera was opened from it. */
    View tryMoreCamBtn;
    /** Set by a tile tap; cleared when the tiles are refreshed. */
    boolean tileClickLocked;
    /**
     * Created in onActivityCreated; goNextPage calls ADD_Chalao on it after starting the camera,
     * so it must exist before any camera tap.
     */
    Meri_Add_Wali_Class meraAD;

    private View rootView;
    private View cameraTile;
    private View photoTile;
    private View skinCareTile;
    /**
     * Only one controller is live at a time: refreshBanners releases the old one before building a
     * new one, and onDestroyView releases and clears it.
     */
    private LauncherBannerRequest.ViewPagerCtrl bannerCtrl;
    /**
     * Written by setTabSelected; besides that it is only read by openCamera's log line.
     */
    private boolean tabSelected;

    /** Makes the folder that the acne check reads its resources from. */
    public static Disposable prepareAcneResources() {
        // mkdirs runs on the io scheduler and returns false when the folder already exists, so the
        // Completable still completes and logs "ready". The caller owns the returned Disposable.
        return Completable.fromAction(() -> new File(DownloadFolderHelper.getAcneFolderPath()).mkdirs())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d(TAG, "acne folder ready"), t -> Log.e(TAG, "acne folder", t));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_launcher, container, false);
        cameraTile = rootView.findViewById(R.id.launcherMakeupCamBtn);
        photoTile = rootView.findViewById(R.id.launcherPhotoMakeupBtn);
        skinCareTile = rootView.findViewById(R.id.launcherSkinCareBtn);
        tryMoreCamBtn = rootView.findViewById(R.id.launcherTryMoreCamBtn);

        // The camera tile does not use openTile, because it must ask for camera permissions before
        // starting anything.
        cameraTile.setOnClickListener(new CameraTileClickListener(this));
        // The picker gets State "editView", so the chosen photo goes to the editor.
        photoTile.setOnClickListener(v -> openTile(ActivityNavigator.createLibraryPickerIntent(getActivity(), null, new LibraryPickerActivity.State("editView"))));
        skinCareTile.setOnClickListener(v -> openTile(ActivityNavigator.createSkinCareDiaryIntent(getActivity(), false, SkinCareDaily.Score.ALL, false, null, false)));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        meraAD = new Meri_Add_Wali_Class(getActivity());
        // onActivityCreated follows onCreateView, so rootView is set and the tile and banner
        // refreshes are not skipped.
        refreshTiles();
        refreshBanners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a screen that a tile started resumes this fragment, which is what
        // unlocks the tiles again.
        refreshTiles();
    }

    @Override
    public void onDestroyView() {
        if (bannerCtrl != null) {
            // The controller is released before the reference is dropped, so it is not left
            // running after the pager views are gone.
            bannerCtrl.release();
            bannerCtrl = null;
        }
        // A null rootView tells the other methods the view is gone; tile fields are not cleared,
        // so every view method checks rootView, not the tile.
        rootView = null;
        super.onDestroyView();
    }

    private void openTile(Intent intent) {
        // A detached fragment cannot start an activity, so a tap that arrives then does nothing
        // and sets no lock.
        if (tileClickLocked || getActivity() == null) {
            return;
        }
        // The lock is set before startActivity, so a second tap in the same moment returns at the
        // check above.
        tileClickLocked = true;
        setTilesClickable(false);
        startActivity(intent);
    }

    /** True (after telling the user) when the device has no camera for the live tile. */
    boolean isUnsupportedDevice() {
        final Activity activity = getActivity();
        // FEATURE_CAMERA_ANY counts front, back and external cameras. With no activity this
        // returns false without a toast, leaving later checks to stop the flow.
        if (activity == null || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        ToastUtils.show(R.string.launcherNoCameraAvailable);
        return true;
    }

    /**
     * Changes only clickability; tileClickLocked is a separate flag that the callers set or clear
     * themselves.
     */
    void setTilesClickable(boolean clickable) {
        if (rootView == null) {
            return;
        }
        cameraTile.setClickable(clickable);
        photoTile.setClickable(clickable);
        skinCareTile.setClickable(clickable);
    }

    void finishActivity() {
        final Activity activity = getActivity();
        // The isFinishing check keeps a second call from finishing the activity again.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Unlocks the tiles and shows the camera tile's badge until it was used. */
    public void refreshTiles() {
        if (rootView == null) {
            return;
        }
        tileClickLocked = false;
        setTilesClickable(true);
        // Both conditions must hold: in consultation mode the badge is hidden even when
        // "TRY_MORE_CAM_CLICKED" is still false.
        final boolean badge = !QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()
                && !PreferenceHelper.getBoolean("TRY_MORE_CAM_CLICKED", false);
        // INVISIBLE, not GONE, keeps the badge's space so the tile layout does not shift.
        tryMoreCamBtn.setVisibility(badge ? View.VISIBLE : View.INVISIBLE);
    }

    /** Rebuilds the banner carousel from the banners on disk, and asks for new ones. */
    public void refreshBanners() {
        if (rootView == null || getActivity() == null) {
            return;
        }
        if (bannerCtrl != null) {
            bannerCtrl.release();
        }
        // Loads the stored banner set, and rebuilds the carousel when the server replaces it.
        LauncherBannerRequest.requestBanners(null, LauncherBannerRequest.BannerCallback.EMPTY, replaced -> {
            if (replaced) {
                refreshBanners();
            }
        });
        bannerCtrl = LauncherBannerRequest.setupBanners(getActivity(), this,
                (ViewPager) rootView.findViewById(R.id.launcherBannerPager),
                (ViewPager) rootView.findViewById(R.id.launcherLiveBannerPager),
                (IndicatorView) rootView.findViewById(R.id.launcherBannerIndicator),
                null, false, false);
        // Called on the controller just built, after setupBanners has given it its pagers and
        // indicator.
        LauncherBannerRequest.resetBanners(bannerCtrl);
    }

    /** The banners rotate only while the tab is selected. */
    public void setTabSelected(boolean selected) {
        tabSelected = selected;
        // The flag is stored even before the carousel exists; then there is nothing to log or
        // stop.
        if (bannerCtrl == null) {
            return;
        }
        if (selected) {
            bannerCtrl.logCurrent();
        } else {
            bannerCtrl.stopRotation();
        }
    }

    /** A purchase removes the ad banner, so the carousel is rebuilt. */
    public void onPurchaseUpdated() {
        refreshBanners();
    }

    /** Brings the page back to view; a fade when animated. */
    public void showLauncher(boolean animated) {
        if (rootView == null) {
            return;
        }
        rootView.setVisibility(View.VISIBLE);
        if (animated) {
            // Alpha is set to 0 first so the fade starts from transparent; without animation the
            // alpha is left as it was.
            rootView.setAlpha(0f);
            rootView.animate().alpha(1f).start();
        }
    }

    /**
     * Opens the live camera the way the camera tile does; the bottom bar's camera button passes
     * fromTile false.
     */
    public void openCamera(boolean fromTile) {
        Log.d(TAG, "openCamera fromTile=" + fromTile + " tabSelected=" + tabSelected);
        // cameraTile is null before onCreateView has run; then the call does nothing.
        if (cameraTile != null) {
            // A fresh listener behaves the same as the tile's own, because the lock lives in the
            // fragment's tileClickLocked, not in the listener.
            new CameraTileClickListener(this).onClick(cameraTile);
        }
    }

    static class CameraTileClickListener implements View.OnClickListener {
        final LauncherFragment fragment;

        CameraTileClickListener(final LauncherFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(final View view) {
            // The badge is dismissed before any check, so it goes away even when the device has no
            // camera or the tiles are locked.
            if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && fragment.tryMoreCamBtn != null) {
                PreferenceHelper.setTryMoreCamClicked(true);
                fragment.tryMoreCamBtn.setVisibility(View.INVISIBLE);
            }
            Log.trace("YMK173022-0001", "MemoryDumper");
            Log.trace("YMK173022-0001", "showNoCameraHint");
            // This check runs before the lock is taken, so after the toast the tiles stay
            // clickable.
            if (fragment.isUnsupportedDevice()) {
                Log.trace("YMK173022-0001", "showNoCameraHint return");
                return;
            }
            Log.trace("YMK173022-0001", "isButtonClicked=" + fragment.tileClickLocked);
            if (fragment.tileClickLocked) {
                Log.trace("YMK173022-0001", "isButtonClicked return");
                return;
            }
            // Taken before the permission request, so taps while the dialog is up return at the
            // check above.
            fragment.tileClickLocked = true;
            Log.trace("YMK173022-0001", "setButtonClickable");
            fragment.setTilesClickable(false);
            // With no usable activity nothing is requested, and the tiles stay locked until
            // refreshTiles runs.
            if (ActivityUtils.isAvailable(fragment.getActivity())) {
                Log.trace("YMK173022-0001", "createCameraPermissions");
                final PermissionRequest permissionRequest = createCameraPermission(fragment.getActivity());
                Log.trace("YMK173022-0001", "RuntimePermissions#requestPermissions");
                // Request code 1. Stream errors go to RxSchedulers.ERROR_HANDLER; of the
                // callback's methods, only onGranted is overridden here.
                permissionRequest.request().subscribe(new CameraPermissionCallback(this, permissionRequest, 1, permissionRequest), RxSchedulers.ERROR_HANDLER);
            }
            Log.trace("YMK173022-0001", "end of method");
        }

        private PermissionRequest createCameraPermission(final Activity activity) {
            ViewHelper.prepare(activity);
            // ViewHelper.prepare runs before the dialog is built. CameraCtrl supplies the required
            // and optional permission lists, and the failure dialog shows
            // R.string.permission_camera_fail.
            return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail).permissions(CameraCtrl.getCameraPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
        }

        final void goNextPage() {
            // The permission result can arrive after the user left, so both the activity and the
            // fragment must pass the guard before anything starts.
            if (!ActivityGuard.combine(ActivityGuard.filter(fragment.getActivity()), ActivityGuard.filter(fragment)).pass()) {
                return;
            }
            Log.trace("YMK173022-0001", "getMakeupCamDeepLink");
            final String deepLink = ConsultationModeUnit.getInstance().getMakeupCamDeepLink();
            Log.trace("YMK173022-0001", "check consultation mode and deep link");
            // The deep link is used only in consultation mode and only when non-empty; an empty
            // link falls through to the normal camera path.
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && !deepLink.isEmpty()) {
                Log.trace("YMK173022-0001", "startDeepLink");
                this.startDeepLink(deepLink);
                return;
            }
            Log.trace("YMK173022-0001", "logEvent");
            this.logLauncherEvents();
            Log.trace("YMK173022-0001", "startCameraActivity");
            this.startCameraActivity();
            // Runs after startCameraActivity, which may already have finished the host activity.
            fragment.meraAD.ADD_Chalao();
        }

        private void startDeepLink(final String deepLink) {
            try {
                Log.trace("YMK173022-0001", "startActivityByActionUrl start");
                // An empty Intent is passed with the link.
                ActionUrlHelper.startActivityByActionUrl(deepLink, fragment.getActivity(), new Intent());
                Log.trace("YMK173022-0001", "startActivityByActionUrl end");
            }
            catch (Throwable t) {
                Log.trace("YMK173022-0001", "startActivityByActionUrl failed", t);
                ConsultationLogger.logWarning("YMK173022-0001", " startActivityByActionUrl failed", t);
                ActionUrlHelper.showAlertDialog(fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DeepLinkAlertDismissListener(this));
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
            // Only the fragment is checked here; goNextPage has already checked the activity.
            if (ActivityGuard.filter(fragment).pass()) {
                Log.trace("YMK173022-0001", "startCameraActivity");
                ActivityNavigator.startCameraActivity((Context) fragment.getActivity());
                Log.trace("YMK173022-0001", "finish Activity");
                // The host activity is finished after the camera starts, so it is not left behind
                // the camera.
                fragment.finishActivity();
            }
        }

        static class CameraPermissionCallback extends PermissionRequest.Callback {
            final CameraTileClickListener outer;
            final PermissionRequest request;

            /**
             * At the only call site, permissionRequest and request are the same object; the
             * superclass gets it together with the request code.
             */
            CameraPermissionCallback(final CameraTileClickListener outer, final PermissionRequest permissionRequest, final int requestCode, final PermissionRequest request) {
                super(permissionRequest, requestCode);
                this.outer = outer;
                this.request = request;
            }

            @Override
            public void onGranted() {
                Log.trace("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
                // The GPS step is tried with the same request before moving on to the next page.
                CameraCtrl.turnOnGpsWhenPermissionGranted(outer.fragment.getActivity(), request);
                Log.trace("YMK173022-0001", "goNextPage");
                outer.goNextPage();
            }
        }

        static class DeepLinkAlertDismissListener implements DialogInterface.OnClickListener {
            final CameraTileClickListener outer;

            DeepLinkAlertDismissListener(final CameraTileClickListener outer) {
                this.outer = outer;
            }

            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Only closes the alert; the user stays on the launcher.
                dialogInterface.dismiss();
            }
        }
    }
}
