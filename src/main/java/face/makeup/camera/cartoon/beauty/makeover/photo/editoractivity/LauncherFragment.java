package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Meri_Add_Wali_Class;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import w.IndicatorView;

/**
 * The launcher's Add tab: the banner carousel and the tiles (live makeup camera, photo makeup,
 * skin diary). The camera tile's handler is LauncherFragment$27. A tile tap locks the tiles
 * until the launcher shows again, so a second tap starts nothing.
 */
public class LauncherFragment extends TabFragment {

    private static final String TAG = "LauncherFragment";

    /** The "try more" badge on the camera tile, hidden once the camera was opened from it. */
    View tryMoreCamBtn;
    /** Set by a tile tap; cleared when the tiles are refreshed. */
    boolean tileClickLocked;
    Meri_Add_Wali_Class meraAD;

    private View rootView;
    private View cameraTile;
    private View photoTile;
    private View skinCareTile;
    private LauncherBannerRequest.ViewPagerCtrl bannerCtrl;
    private boolean tabSelected;

    /** Makes the folder that the acne check reads its resources from. */
    public static Disposable prepareAcneResources() {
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

        cameraTile.setOnClickListener(new LauncherFragment$27(this));
        photoTile.setOnClickListener(v -> openTile(ActivityNavigator.createLibraryPickerIntent(getActivity(), null, new LibraryPickerActivity.State("editView"))));
        skinCareTile.setOnClickListener(v -> openTile(ActivityNavigator.createSkinCareDiaryIntent(getActivity(), false, SkinCareDaily.Score.ALL, false, null, false)));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        meraAD = new Meri_Add_Wali_Class(getActivity());
        refreshTiles();
        refreshBanners();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTiles();
    }

    @Override
    public void onDestroyView() {
        if (bannerCtrl != null) {
            bannerCtrl.release();
            bannerCtrl = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    private void openTile(Intent intent) {
        if (tileClickLocked || getActivity() == null) {
            return;
        }
        tileClickLocked = true;
        setTilesClickable(false);
        startActivity(intent);
    }

    /** True (after telling the user) when the device has no camera for the live tile. */
    boolean isUnsupportedDevice() {
        final Activity activity = getActivity();
        if (activity == null || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        ToastUtils.show(R.string.launcherNoCameraAvailable);
        return true;
    }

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
        final boolean badge = !QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()
                && !PreferenceHelper.getBoolean("TRY_MORE_CAM_CLICKED", false);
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
        LauncherBannerRequest.resetBanners(bannerCtrl);
    }

    /** The banners rotate only while the tab is selected. */
    public void setTabSelected(boolean selected) {
        tabSelected = selected;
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
        if (cameraTile != null) {
            new LauncherFragment$27(this).onClick(cameraTile);
        }
    }
}
