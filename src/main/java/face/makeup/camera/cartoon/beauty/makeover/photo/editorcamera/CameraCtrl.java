package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog.SharePhotoDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Collection;
import java.util.List;

/**
 * The default controller of the makeup camera (CameraActivity): the live camera with the makeup
 * panels, plus the camera-wide switches (SKU and brand selection, the collection caption, the
 * media buttons and the shot timer). The mode of the page comes from the intent extras read by the
 * static helpers below.
 */
public class CameraCtrl extends LiveCameraCtrl {
    private static final String TAG = "CameraCtrl";

    /** Called when the camera page is left through its back button. */
    public interface CameraBackListener {
        void goBackAndFinish();
    }

    /** Options of the camera page that other pages read. */
    public static final State state = new State();

    protected final View cameraLayout;
    protected final View topPanel;
    protected final View bottomPanel;
    /** Overlay group shown over the preview (guides and hints). */
    protected final View gson;
    /** The same views, under the names used by the Kotlin controllers. */
    protected final View lipstickPanel2;
    protected final View viewState;
    protected final GPUImageCameraView cameraView;
    protected final GPUImageCameraView cameraGLSurfaceView;
    protected final BaseFragmentActivity.ActivityDialogHelper dialogHelper;
    protected final MediaControls mediaControls;
    protected final CameraController cameraController = new CameraController();
    protected ShotAndCountdownTimer shotTimer;
    private boolean skuEnabled = true;
    private boolean brandEnabled = true;

    public CameraCtrl(FragmentActivity activity, EditorHost editorHost, BaseFragmentActivity.ActivityDialogHelper dialogHelper,
                      View rootView, GPUImageCameraView cameraView, CameraBackListener backListener) {
        super(activity, editorHost, rootView, cameraView, backListener);
        this.dialogHelper = dialogHelper;
        this.cameraView = cameraView;
        this.cameraGLSurfaceView = cameraView;
        final View layout = rootView.findViewById(R.id.cameraLayout);
        this.cameraLayout = layout != null ? layout : rootView;
        this.lipstickPanel2 = rootView;
        this.topPanel = rootView.findViewById(R.id.cameraTopBarContainer);
        this.bottomPanel = rootView.findViewById(R.id.cameraBottomBarContainer);
        this.gson = rootView.findViewById(R.id.focusAreaView);
        this.viewState = this.bottomPanel;
        this.mediaControls = new MediaControls(rootView.findViewById(R.id.cameraMediaButtons));
        createShotTimer();
    }

    /** The camera's effect flags and controllers. */
    public CameraFlags getCameraFlags() {
        return getCamera();
    }

    // ---- set-up hooks for the camera variants

    @Override
    public void onPrepare() {
        super.onPrepare();
        setupCameraView();
    }

    /** Lays out the preview; the variants change the scale type and hide their unused views. */
    public void setupCameraView() {
        mediaControls.setEnabled(false, true);
    }

    /** Replaces the shot timer; the default counts down before each shot. */
    protected void createShotTimer() {
        shotTimer = new ShotAndCountdownTimer();
    }

    /**
     * Enables or disables the camera. animate is passed by the variants that switch without the
     * fade of the preview.
     */
    protected void applyCameraEnabled(boolean animate, boolean enabled) {
        super.setCameraEnabled(enabled);
    }

    protected void updateCameraEnabled(boolean animate, boolean enabled) {
        applyCameraEnabled(animate, enabled);
    }

    /** True while a shot is being counted down or taken. */
    public boolean isCameraBusy() {
        return shotTimer != null && shotTimer.isCounting();
    }

    /**
     * Whether a detected face range may update the effects automatically: only the face last
     * updated, and only with a known size.
     */
    boolean acceptsRange(Range<Float> faceRange, int selectedFaceIdx, int lastAutoUpdateFace) {
        return faceRange != null && !faceRange.isEmpty() && selectedFaceIdx == lastAutoUpdateFace;
    }

    public void release() {
        if (shotTimer != null) {
            shotTimer.cancel();
        }
        onRelease();
    }

    /** A shutter key takes a photo: the captured picture opens in the share dialog (save, share, makeup). */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isShutterKey(keyCode) && !isCameraBusy()) {
            getCamera().getLiveMakeupCtrl().capture(result -> new SharePhotoDialog.Builder(activity, result.afterImage, result.originalImage)
                    .setEffectFlattened(true).build().show(), false, false, null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Starts (or resumes) the camera preview. */
    public void startPreview() {
        resumePreview();
    }

    // ---- panel switches

    public boolean isBeautyFeatureEnabled() {
        return !ExclusiveModeUnit.isActive() && !isShopCamMode(activity.getIntent());
    }

    public void setSkuEnabled(boolean enabled) {
        skuEnabled = enabled;
    }

    public boolean isSkuEnabled() {
        return skuEnabled;
    }

    public void setBrandEnabled(boolean enabled) {
        brandEnabled = enabled;
    }

    public boolean isBrandEnabled() {
        return brandEnabled;
    }

    /** Shows the name of the collection being tried over the preview; null hides it. */
    public void setCollectionText(@Nullable String text) {
        final TextView view = rootViewFind(R.id.collectionText);
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Nullable
    private <T extends View> T rootViewFind(int id) {
        return cameraLayout == null ? null : cameraLayout.<T>findViewById(id);
    }

    // ---- intent helpers

    private static boolean flag(@Nullable Intent intent, String key) {
        return intent != null && intent.getBooleanExtra(key, false);
    }

    private static boolean isActivity(@Nullable Intent intent, String simpleName) {
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName);
    }

    /** Started by another app to take a photo. */
    public static boolean isCameraIntent(@Nullable Intent intent) {
        return intent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /** Started by another app to record a video. */
    public static boolean isVideoIntent(@Nullable Intent intent) {
        return intent != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());
    }

    public static boolean isLiveIntent(@Nullable Intent intent) {
        return flag(intent, "LiveCameraMode");
    }

    /** A SKU or look for the live controller's SKU handler (its "extra_sku_guid"/"extra_look_guid"). */
    public static boolean isSkuIntent(@Nullable Intent intent) {
        return intent != null && (!TextUtils.isEmpty(intent.getStringExtra("extra_sku_guid")) || !TextUtils.isEmpty(intent.getStringExtra("extra_look_guid")));
    }

    public static boolean isFromCamera(@Nullable Intent intent) {
        return flag(intent, "INTENT_FROM_CAMERA");
    }

    public static boolean isFromLookTemplate(@Nullable Intent intent) {
        return intent != null && intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
    }

    public static boolean isHairCamMode(@Nullable Intent intent) {
        return flag(intent, "HairCamMode") || isActivity(intent, "HairCameraActivity");
    }

    public static boolean isHairCam(@Nullable Intent intent) {
        return isHairCamMode(intent);
    }

    public static boolean isHairCamIntent(@Nullable Intent intent) {
        return isHairCamMode(intent) || flag(intent, "HairCamTab");
    }

    public static boolean isHairMode(@Nullable Intent intent) {
        return isHairCamIntent(intent);
    }

    /** Opened from the editor's hair dye panel. */
    public static boolean isHairCamSource(@Nullable Intent intent) {
        return flag(intent, "HairCamTab");
    }

    /** The panel opens on the hair category. */
    public static boolean isHairCategory(@Nullable Intent intent) {
        return isHairCamIntent(intent) || (intent != null && "HAIR_DYE".equalsIgnoreCase(intent.getStringExtra("SkuType")));
    }

    /** The hair camera of the consumer app shows only the hair colour category. */
    public static boolean isHairColorOnly(@Nullable Intent intent) {
        return isHairCamMode(intent) && !QuickLaunchPreferenceHelper.BrandPreference.isEnabled();
    }

    public static boolean isShopCamMode(@Nullable Intent intent) {
        return flag(intent, "ShopCameraMode") || isActivity(intent, "ShopCameraActivity");
    }

    public static boolean isShopCamera(@Nullable Intent intent) {
        return isShopCamMode(intent);
    }

    public static boolean isShopProductIntent(@Nullable Intent intent) {
        return isShopCamMode(intent) && !TextUtils.isEmpty(intent.getStringExtra("SkuGuid"));
    }

    public static boolean isShopLiveMode(@Nullable Intent intent) {
        return isShopCamMode(intent) && isLiveIntent(intent);
    }

    /** The live preview of a store item (LivePreviewActivity). */
    public static boolean isMediaMode(@Nullable Intent intent) {
        return flag(intent, "LIVE_PREVIEW_MODE") || isActivity(intent, "LivePreviewActivity");
    }

    public static boolean isPreviewMode(@Nullable Intent intent) {
        return isMediaMode(intent);
    }

    /** The preview of a store item hides the makeup panel. */
    public static boolean isPanelHidden(@Nullable Intent intent) {
        return isMediaMode(intent) && intent.hasExtra("LIVE_PREVIEW_ITEM_GUID");
    }

    /** The try-look camera of the AI beauty advisor. */
    public static boolean isAIBALookCamMode(@Nullable Intent intent) {
        return isActivity(intent, "AiBaTryLookCameraActivity");
    }

    /** A look sent by the remote advisor of a video consultation. */
    public static boolean isPipemoteLookCamMode(@Nullable Intent intent) {
        return intent != null && intent.hasExtra("MEETING_INFO") && !TextUtils.isEmpty(intent.getStringExtra("Guid"));
    }

    /** An exclusive campaign or a brand mode is running. */
    public static boolean isSpecialMode(@Nullable Intent intent) {
        return ExclusiveModeUnit.isActive() || (intent != null && intent.hasExtra("EXCLUSIVE_MODE_ID"));
    }

    /** These pages have no photo/video switch. */
    public static boolean isCamTypeExcluded(@Nullable Intent intent) {
        return isHairCamMode(intent) || isShopCamMode(intent) || isMediaMode(intent) || isAIBALookCamMode(intent);
    }

    public static boolean isCamTypeLocked() {
        return QuickLaunchPreferenceHelper.BrandPreference.isEnabled();
    }

    public static boolean isLargeLayout(@Nullable Intent intent) {
        return ConsultationModeUnit.isAccessibilityMode();
    }

    public static boolean isWhiteTheme(@Nullable Intent intent) {
        return isShopCamMode(intent);
    }

    /** Hardware keys that take a picture. */
    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    // ---- permissions

    public static List<String> getRequiredPermissions() {
        return ImmutableList.of(Manifest.permission.CAMERA);
    }

    public static List<String> getCameraPermissions() {
        return getRequiredPermissions();
    }

    public static List<String> getPermissions() {
        return getRequiredPermissions();
    }

    /** Location tags the photos; storage saves them. Neither is needed to open the camera. */
    public static List<String> getOptionalPermissions() {
        return ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static List<String> getOptionalCameraPermissions() {
        return getOptionalPermissions();
    }

    /** Audio, for the pages that record. */
    public static List<String> getExtraPermissions() {
        return ImmutableList.of(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * After the permission dialog: a granted location permission turns on the photo location.
     */
    public static void onPermissionGranted(@Nullable Activity activity, @Nullable PermissionRequest request) {
        if (activity == null) {
            return;
        }
        final boolean location = PermissionRequest.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        QuickLaunchPreferenceHelper.setLocationEnabled(location);
        Log.d(TAG, "permissions granted, location " + location);
    }

    public static void onPermissionsGranted(@Nullable Activity activity, @Nullable PermissionRequest request) {
        onPermissionGranted(activity, request);
    }

    public static void handlePermissionResult(@Nullable Activity activity, @Nullable PermissionRequest request) {
        onPermissionGranted(activity, request);
    }

    public static void handlePermissionResult(@Nullable Activity activity, @Nullable PermissionRequest.Builder request) {
        onPermissionGranted(activity, null);
    }

    public static void applyPermissions(@Nullable Activity activity, @Nullable PermissionRequest request) {
        onPermissionGranted(activity, request);
    }

    public static void turnOnGpsWhenPermissionGranted(@Nullable Activity activity, @Nullable PermissionRequest request) {
        onPermissionGranted(activity, request);
    }

    /** Opens the makeup camera once the camera permission is there. */
    public static void launchCamera(@Nullable FragmentActivity activity, @Nullable PermissionRequest request) {
        if (activity == null) {
            return;
        }
        onPermissionGranted(activity, request);
        if (PermissionRequest.hasPermissions(activity, getRequiredPermissions())) {
            activity.startActivity(new Intent(activity, face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity.class));
        }
    }

    // ---- types

    /** Options of the camera page that other pages read. */
    public static final class State {
        State() {
        }

        /** Whether the photo library may show its ad slot: never in brand or consultation mode. */
        public boolean getLibraryOption() {
            return !QuickLaunchPreferenceHelper.BrandPreference.isEnabled();
        }
    }

    /** Whether the camera hardware is in use (a shot or a switch is in progress). */
    public static final class CameraController {
        private volatile boolean busy;

        public boolean isBusy() {
            return busy;
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
        }
    }

    /** The play/next buttons of the media (live preview) camera. */
    public static final class MediaControls {
        @Nullable private View buttons;

        MediaControls(@Nullable View buttons) {
            this.buttons = buttons;
        }

        /** fromInitialize hides the buttons instead of only disabling them. */
        public void setEnabled(boolean enabled, boolean fromInitialize) {
            if (buttons == null) {
                return;
            }
            buttons.setEnabled(enabled);
            buttons.setAlpha(enabled ? 1F : 0.5F);
            if (fromInitialize) {
                buttons.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }

        public void release() {
            buttons = null;
        }
    }

    /** Counts down (the selfie timer) and then takes the shot. */
    public static class ShotAndCountdownTimer {
        @Nullable private CountDownTimer timer;

        public ShotAndCountdownTimer() {
        }

        /** seconds 0 shoots at once. onTick receives the seconds left. */
        public void start(int seconds, @Nullable final TickListener onTick, final Runnable onShot) {
            cancel();
            if (seconds <= 0) {
                onShot.run();
                return;
            }
            timer = new CountDownTimer(seconds * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (onTick != null) {
                        onTick.onTick((int) Math.ceil(millisUntilFinished / 1000.0));
                    }
                }

                @Override
                public void onFinish() {
                    timer = null;
                    onShot.run();
                }
            }.start();
        }

        public boolean isCounting() {
            return timer != null;
        }

        public void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public interface TickListener {
            void onTick(int secondsLeft);
        }
    }
}
