/*
 * Gathers shared helpers and defaults for camera controllers. Static functions turn an aspect
 * ratio and a surface size into preview, crop, offset and centred rectangles, shrink sizes to 16:9
 * or 4:3 with 16-pixel alignment, and pick the camera API. Instance methods provide no-op
 * lifecycle, preview, barrier and key callbacks that answer not ready, not supported and not
 * paused, and reject sticker loading. The effect control is reached through the camera returned by
 * getCamera, and subclasses override only what they need.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import w.BarrierView;
import w.Size;

/**
 * This class containes some helpers that is useful in multiple CameraCtrls.
 */
public abstract class BaseCameraController implements SurfaceHolder.Callback, CameraPageView, LiveCategoryListener, CameraLifecycle {

    /**
     * Computes the rect that should be used to render the camera preview
     * on surface which origin is on left-top, given the preview and surface sizes
     */
    protected static Rect computePreviewRect(final int aspectWidth,
                                             final int aspectHeight,
                                             final int surfaceWidth,
                                             final int surfaceHeight,
                                             final int brushLabHeightPx) {
        int height16x9 = (int)((float)surfaceWidth * AspectRatio.RATIO_16_TO_9.getValue());

        //set the left and right margins to zero.
        int top;
        int bottom;
        // The returned Rect holds margins, not coordinates: left and right are zero. When the
        // surface is narrower than the aspect, brushLabHeightPx is reserved at the top and
        // subtracted again from the bottom along with the frame height height16x9.
        if (surfaceWidth / (float)surfaceHeight < aspectWidth / (float)aspectHeight) {
            top = brushLabHeightPx;
            bottom = surfaceHeight - brushLabHeightPx - height16x9;
        } else {
            top = 0;
            bottom = surfaceHeight - height16x9;
        }

        return new Rect(0, top, 0, bottom);
    }

    /**
     * Computes the rect that should be used to crop the off screen frame into the screen,
     * given the preview and surface sizes
     */
    protected static Rect computeCropRect(final int aspectWidth,
                                          final int aspectHeight,
                                          final int surfaceWidth,
                                          final int surfaceHeight,
                                          final int surfaceCameraOffset,
                                          final int brushLabHeightPx) {
        int right = 0;
        int cropBottom;
        int cropTop;
        int left;
        int rightOffset;
        // Three cases. If the camera offset reaches the brush-lab strip, only the part of the
        // offset beyond the strip is trimmed, e.g. height 1920, offset 200, strip 150 gives
        // cropTop 50 and cropBottom 1720. Otherwise, if the surface is at least as tall as the
        // strip, cropTop is 0 and cropBottom is height minus strip. Only a surface shorter than
        // the strip is cropped sideways.
        if (surfaceCameraOffset >= brushLabHeightPx) {
            cropBottom = surfaceHeight - surfaceCameraOffset;
            cropTop = surfaceCameraOffset - brushLabHeightPx;
            left = 0;
            rightOffset = 0;
        } else if (surfaceHeight >= brushLabHeightPx) {
            cropBottom = surfaceHeight - brushLabHeightPx;
            cropTop = 0;
            left = 0;
            rightOffset = 0;
        } else {
            // Crop the horizontal overflow, split between both sides
            int offsetWidth = surfaceWidth - aspectWidth * surfaceHeight / aspectHeight;
            // Example: width 1000, height 600 and aspect 4:3 give 1000 - 4*600/3 = 200, so left is
            // 100 and rightOffset is 100; an odd overflow puts the extra pixel on the right.
            left = offsetWidth / 2;
            rightOffset = offsetWidth - left;
            cropTop = 0;
            cropBottom = 0;
        }

        // Near 16:9 frames are cropped vertically instead of horizontally
        if (Math.abs((float)aspectHeight / aspectWidth - 1.7777778F) <= 0.1 && left > 0) {
            cropTop = (surfaceHeight - surfaceHeight * surfaceWidth / (surfaceWidth - left * 2)) / 2;
            cropBottom = cropTop;
            left = 0;
        } else {
            right = rightOffset;
        }

        return new Rect(left, cropTop, right, cropBottom);
    }

    /**
     * Example: total 1000, content 600, offset 100 gives top 100 and bottom 300. With content 950,
     * which exceeds 1000 - 100, the offset is dropped, so top is 0 and bottom is 50. Content
     * larger than total makes bottom negative.
     */
    static Rect computeOffsetRect(final int totalSize,
                                  final int contentSize,
                                  final int offset) {
        float top = offset;
        float bottom = (totalSize - offset) - contentSize;

        if (contentSize > totalSize - offset) {
            top = 0f;
            bottom = totalSize - contentSize;
        }

        return new Rect(0, (int)top, 0, (int)bottom);
    }

    protected static Size compute16x9Size(final int surfaceWidth,
                                          final int surfaceHeight) {
        return computeSizeForRatio(AspectRatio.RATIO_16_TO_9, surfaceWidth, surfaceHeight);
    }

    protected static Size compute4x3Size(final int surfaceWidth,
                                         final int surfaceHeight) {
        return computeSizeForRatio(AspectRatio.RATIO_4_TO_3, surfaceWidth, surfaceHeight);
    }

    /**
     * Only one dimension changes. Where r is ratio.getValue(), a surface whose width-to-height
     * exceeds r gets width alignTo16(height * r). Otherwise it gets height alignTo16(width *
     * inverse value), and the other side is kept as given.
     */
    private static Size computeSizeForRatio(final AspectRatio ratio,
                                            final int surfaceWidth,
                                            final int surfaceHeight) {
        final float w_to_h = (float)surfaceWidth / (float)surfaceHeight;

        final boolean needCrop = w_to_h > ratio.getValue();

        int finalWidth = surfaceWidth;
        int finalHeight = surfaceHeight;

        // Shrink the dimension that exceeds the ratio, rounded down to a multiple of 16
        if (needCrop) {
            int height =  (int)((float)finalHeight * ratio.getValue());
            finalWidth = alignTo16(height);

        } else {
            int height = (int)((float)finalWidth * AspectRatio.inverse(ratio).getValue());
            finalHeight = alignTo16(height);
        }

        return new Size(finalWidth, finalHeight);
    }

    /**
     * Rounds down to a multiple of 16, e.g. 1085 becomes 1072.
     */
    protected static int alignTo16(final int size) {
        return size - size % 16;
    }

    /**
     * @return size + extra if size is odd, else size
     */
    protected static int padToEven(final int size,
                                   final int extra) {
        if (0 != size % 2) {
            return size + extra;
        }

        return size;
    }

    /**
     * horizontalRatio only chooses the branch; both branches size the rect from verticalRatio.
     */
    protected static Rect computeCenterRect(final int surfaceWidth,
                                            final int surfaceHeight,
                                            final float horizontalRatio,
                                            final float verticalRatio) {
        Rect r = null;
        if (horizontalRatio / verticalRatio >= 1) {
            // Calculate preview result height
            int resultHeight = (int)((float)surfaceWidth * verticalRatio);
            // Always rounds down to 16x multiple
            resultHeight = alignTo16(resultHeight);

            // If input and output both are same, the difference is zero
            int sideLength = (surfaceHeight - resultHeight) / 2;

            // Calculating must be safety, prevent it's not even
            // Add one pixel if length is odd
            sideLength = padToEven(sideLength, 1);

            // Padding shifts the rect by one pixel rather than resizing it. Example: a 1080x1920
            // surface with ratios 1.0 and 0.75 gives 810, aligned to 800, with side (1920 - 800) /
            // 2 = 560, so Rect(0, 560, 1080, 1360).
            r = new Rect(0, sideLength, surfaceWidth, resultHeight + sideLength);

        } else {
            // Calculate preview result width
            int resultWidth = (int)((float)surfaceHeight / verticalRatio);
            // Always rounds down to 16x multiple
            resultWidth = alignTo16(resultWidth);

            // If input and output both are same, the difference is zero
            int sideLength = (surfaceWidth - resultWidth) / 2;

            // Calculating must be safety, prevent it's not even
            // Add one pixel if length is odd
            sideLength = padToEven(sideLength, 1);

            r = new Rect(sideLength, 0, resultWidth + sideLength, surfaceHeight);
        }

        return r;
    }

    protected static void reportRecordingError(final String msg) {
        // Debug builds surface the message as a toast. Other builds log it with a fresh Throwable
        // so the call stack is recorded.
        if (AppContext.isDebugMode()) {
            ToastUtils.show((CharSequence)msg);
        } else {
            Log.d("BaseCameraCtrl", "handleVideoRecordingError", new Throwable(msg));
        }
    }

    /**
     * Returns an empty string when the mode has no template. Otherwise it returns the SKU template
     * name for SKU-template modes and the effect name for the rest.
     */
    public static String getTemplateName(final BeautyMode mode) {
        String templateName = "";

        if (MakeupSpecManager.getInstance().hasTemplate(mode)) {
            String skuTemName = MakeupSpecManager.getInstance().getSkuTemplateName(mode);
            String effectName = MakeupSpecManager.getInstance().getEffectName(mode);
            templateName = SkuTemplateUtils.isSkuTemplate(mode) ? skuTemName : effectName;
        }

        return templateName;
    }

    @Override
    public void applyStickerTemplate(final FunStickerTemplate template) {
    }

    /**
     * Callers always receive an already failed future; controllers that support stickers must
     * override this together with applyStickerTemplate.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(final FunStickerTemplate template) {
        return Futures.immediateFailedFuture(new UnsupportedOperationException());
    }

    /** The controller that makes the camera's panels. */
    public abstract LiveCategoryCtrl getPanelController();

    @NonNull
    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        // Default for controllers without live categories.
        return LiveCategoryCtrl.LiveCategory.NONE;
    }

    /** The effect control of this controller's camera session. */
    public com.pf.makeupcam.camera.ApplyEffectCtrl getEffectCtrl() {
        return getCamera().getApplyEffectCtrl();
    }

    @Override
    public void onPrepare() { }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onStart() { }

    @Override
    public void onStop() { }

    @Override
    public void onRelease() { }

    @Override
    public void onReset() { }

    /**
     * The base answers false for readiness and support, so a controller that can run must override
     * both.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void onPreviewStarted() { }

    @Override
    public void onPreviewStopped() { }

    @Override
    public void onFrameAvailable() { }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void onDisplayChanged() { }

    @Override
    public void onCameraError() { }

    @Override
    public void onBarrierAction(final View displayRoot, final BarrierView.OnBarrierTouchListener barrierTouchListener) { }

    /**
     * Consultation mode always forces CAMERA_2. Otherwise the test-config value is an index into
     * the enum, and anything out of range, such as -1, falls back to CAMERA_1.
     */
    static PfCameraFactory.CameraLibrary getCameraLibrary() {
        if (ConsultationModeUnit.isConsultationMode()) {
            return PfCameraFactory.CameraLibrary.CAMERA_2;
        }

        final int libId = TestConfigHelper.getInstance().getCameraLibrary();
        PfCameraFactory.CameraLibrary[] cameraLibraryValues = PfCameraFactory.CameraLibrary.values();
        return libId >= 0 && libId < cameraLibraryValues.length ? cameraLibraryValues[libId] : PfCameraFactory.CameraLibrary.CAMERA_1;
    }

    static String getCameraName() {
        switch (getCameraLibrary()) {
            case CAMERA_1:
                return "Camera1";
            case CAMERA_2:
                return "Camera2";
        }
        // Any library other than the two named cases is reported as Camera1.
        return "Camera1";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves key events unconsumed so the caller can handle them.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
