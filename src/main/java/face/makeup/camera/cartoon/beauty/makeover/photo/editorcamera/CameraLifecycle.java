package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.ymk.template.FunStickerTemplate;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;

import w.BarrierView;

/**
 * What a camera page asks of its camera controller: the lifecycle of the camera (prepare, start,
 * pause, release), the preview callbacks, keys and back presses, and the fun-sticker and live
 * category hooks, and the camera's effect controllers as the panels reach them. Every method has
 * a neutral default, so a controller implements what it uses.
 */
public interface CameraLifecycle extends CameraPageView {
    default void onPrepare() {
    }

    /** Sets the controller up; the same as onPrepare. */
    default void initialize() {
        onPrepare();
    }

    /** True once the controller can open the camera (its permissions are granted). */
    default boolean isSupported() {
        return false;
    }

    default boolean isInitialized() {
        return isSupported();
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onRelease() {
    }

    default void onDestroy() {
        onRelease();
    }

    /** The page's exception guard fired: the camera is released before the page goes. */
    default void onGuardTriggered() {
        onRelease();
    }

    default void onReset() {
    }

    /** The page's intent was replaced (setIntent): the controller applies it as on a start. */
    default void onNewIntent() {
        onStart();
    }

    default void startPreview() {
    }

    /** Back pressed: true when the default back may go on. */
    default boolean isReady() {
        return false;
    }

    default boolean onBackPressed() {
        return isReady();
    }

    default boolean isPaused() {
        return false;
    }

    default void onPreviewStarted() {
    }

    default void onPreviewStopped() {
    }

    default void onFrameAvailable() {
    }

    default void onDisplayChanged() {
    }

    default void onCameraError() {
    }

    default void onBarrierAction(View displayRoot, BarrierView.OnBarrierTouchListener barrierTouchListener) {
    }

    default boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    default boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    default void applyStickerTemplate(FunStickerTemplate template) {
    }

    default ListenableFuture<FunStickerTemplate> loadStickerTemplate(FunStickerTemplate template) {
        return Futures.immediateFailedFuture(new UnsupportedOperationException());
    }

    default LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return LiveCategoryCtrl.LiveCategory.NONE;
    }

    default LiveCategoryCtrl.LiveCategory getCurrentCategory() {
        return getLiveCategory();
    }

    // ---- what the panels ask of the camera

    /** The camera's effect flags and controllers. */
    default CameraFlags getEffects() {
        return getCamera();
    }

    default ApplyEffectCtrl getApplyEffectCtrl() {
        return getCamera() == null ? null : getCamera().getApplyEffectCtrl();
    }

    default ApplyEffectCtrl getMakeupCtrl() {
        return getCamera() == null ? null : getCamera().getMakeupCtrl();
    }

    /** The page and tab the events of the panels are logged under. */
    default YMKLiveCamEvent.Mode getLiveCamMode() {
        return getMode();
    }

    default LiveCategoryCtrl.TabCategory getLiveCamType() {
        return getTabCategory2();
    }

    default YMKLiveCamEvent.Mode getSourceType() {
        return getMode();
    }

    default LiveCategoryCtrl.TabCategory getSourceId() {
        return getTabCategory2();
    }

    default LiveCategoryCtrl.TabCategory getPageType() {
        return getTabCategory2();
    }

    default YMKLiveCamEvent.Mode getEventFeature() {
        return getMode();
    }

    default LiveCategoryCtrl.TabCategory getEventItem() {
        return getTabCategory2();
    }

    /** A short hint over the preview. */
    default void showHint(String hint) {
        ToastUtils.show((CharSequence) hint);
    }

    default void showLookName(String name) {
        setTitle(name);
    }

    default void showApplyProgress() {
        setLoading(true);
    }

    default void hideApplyProgress() {
        setLoading(false);
    }

    default void onApplyStart() {
    }

    default boolean isCapturing() {
        return false;
    }

    default boolean isRecording() {
        return false;
    }

    /** Collections are hidden in the shop and preview pages. */
    default boolean isNoCollectionMode() {
        return false;
    }

    default boolean isSubPanelOpened() {
        return false;
    }

    default void closeSubPanel() {
    }

    default void setDemoIndex(int index) {
        setIndex(index);
    }

    /**
     * The number of demo looks that the demo index wraps at. The page views keep no count of
     * their own, so nothing is stored.
     */
    default void setDemoLookCount(int count) {
    }

    default void setDemoLook(String guid) {
        setGuid(guid);
    }

    default void setCloudLookUri(Uri uri) {
        setUri(uri);
    }

    default void setCloudLookVisible(boolean visible) {
        setVisible(visible);
    }

    default void setStatusUri(Uri uri) {
        setResultUri(uri);
    }

    default void setStatusVisible(boolean visible) {
        setVisible(visible);
    }

    /** Applies the fun sticker and gives its loading. */
    default ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        applyStickerTemplate(template);
        return loadStickerTemplate(template);
    }

    default void onFunStickerApplied(FunStickerTemplate template) {
    }
}
