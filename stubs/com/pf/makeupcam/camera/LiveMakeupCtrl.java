// Stand-in for the camera library's live makeup controller; keeps its settings and the last frame it is given.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.List;

public class LiveMakeupCtrl implements LiveFilterProvider {
    private static final ImageBuffer liveImage = new ImageBuffer();
    private static volatile boolean busy;
    private static volatile boolean applying;
    private static volatile boolean detectionPaused;
    private static volatile boolean autoFocusMoving;
    private static volatile CapturedFrame capturedFrame;

    /** One preview frame (NV21 bytes) as the camera gives it. */
    public static class Frame {
        public byte[] data;
        public int width;
        public int height;
        public boolean firstFrame;
        public boolean isFirstFrame;
        public Rotation rotation = Rotation.NORMAL;
    }

    /** One preview frame (NV21 bytes) as the camera gives it. */
    public static class PreviewFrame extends Frame {
    }

    /** What the camera is set up as (front or back, and its turn). */
    public static class CameraParams {
        public final boolean isFront;
        public final int orientation;

        public CameraParams(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /** A captured picture: the original, with and without makeup, the faces found and the skin report. */
    public static class CaptureResult {
        public final Bitmap originalImage;
        public final Bitmap afterImage;
        public final Bitmap beforeImage;
        public final Bitmap bitmap;
        public final List<?> faces;
        public final SkinCare.SkinAnalysisReport report;
        public final boolean valid;
        public final boolean isMakeupApplied;
        public final List<BeautyMode> effects;

        public CaptureResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage, List<?> faces,
                             SkinCare.SkinAnalysisReport report, boolean valid) {
            this(originalImage, afterImage, beforeImage, faces, report, valid, Collections.emptyList());
        }

        CaptureResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage, List<?> faces,
                      SkinCare.SkinAnalysisReport report, boolean valid, List<BeautyMode> effects) {
            this.originalImage = originalImage;
            this.afterImage = afterImage;
            this.beforeImage = beforeImage;
            this.bitmap = afterImage != null ? afterImage : originalImage;
            this.faces = faces;
            this.report = report;
            this.valid = valid;
            this.effects = effects;
            this.isMakeupApplied = !effects.isEmpty();
        }
    }

    /** A skin analysis of a still picture. */
    public static class SkinAnalysisResult extends CaptureResult {
        public SkinAnalysisResult(Bitmap originalImage, Bitmap afterImage, Bitmap beforeImage, List<?> faces,
                                  SkinCare.SkinAnalysisReport report, boolean valid) {
            super(originalImage, afterImage, beforeImage, faces, report, valid);
        }
    }

    /** A captured frame as a picture. */
    public static class CapturedFrame {
        public final Bitmap bitmap;

        public CapturedFrame(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** Is given the captured picture. */
    public interface CaptureCallback {
        /** The picture is taken; the result follows in onCaptured. */
        default void onImageReady() {
        }

        void onCaptured(CaptureResult result);
    }

    private android.hardware.Camera camera;
    private int cameraId;
    private boolean debugMode;
    private int cameraOrientation;
    private CameraParams liveMakeupParams;
    private boolean skinCareMode;
    private android.hardware.Camera.Size croppedSize;
    private int skinSmoothLevel;
    private boolean skinCareEnabled;
    private int quality;
    private boolean autoFocusEnabled;
    private boolean beautyEnabled;
    private com.pf.pfcamera.model.PreviewSize previewSize;
    private FocusController focusController;
    private com.pf.makeupcam.camera.acne.SkinCareCheckListener skinCareCheckListener;
    private SkinCare.SkinListener skinListener;
    private boolean skinAnalysisEnabled;
    private android.hardware.Camera.Size cameraSize;
    private int detectLevel;
    private int intensity;
    private boolean faceTrackingEnabled;
    private boolean[] featuresEnabled = new boolean[4];
    private boolean[] skinAnalysisItems = new boolean[4];
    private final Slider slider = new Slider();
    private ApplyEffectCtrl applyEffectCtrl;
    private java.io.File stillImage;
    private Frame lastFrame;
    private boolean hairMode;
    private boolean mirror;
    private boolean defaultFilterEnabled;
    private int detectMode;
    private int cameraFacing;
    private Object filterStrength;
    private Object debugOptions;
    private Object testConfig;
    private CameraManager cameraManager;
    private CameraFocusCtrl focusCtrl;
    private final List<Object> settings = new java.util.ArrayList<>();
    private boolean paused;
    private boolean previewing = true;
    private boolean[] debugFlags = new boolean[4];
    private final LiveFilterProvider filterProvider;

    public LiveMakeupCtrl(LiveFilterProvider filterProvider) {
        this.filterProvider = filterProvider;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    public static boolean isApplying() {
        return applying;
    }

    static void setApplying(boolean value) {
        applying = value;
    }

    public static void setAutoFocusMoving(boolean moving) {
        autoFocusMoving = moving;
    }

    public static boolean isAutoFocusMoving() {
        return autoFocusMoving;
    }

    /** The last captured frame, or null. */
    public static CapturedFrame getCapturedFrame() {
        return capturedFrame;
    }

    public static void setDetectionPaused(boolean paused) {
        detectionPaused = paused;
    }

    public static boolean isDetectionPaused() {
        return detectionPaused;
    }

    /** True when no makeup work is running (busy and applying may be ignored as asked). */
    public static boolean isIdle(boolean ignoreBusy, boolean ignoreApplying) {
        return (ignoreBusy || !busy) && (ignoreApplying || !applying);
    }

    public static boolean canOperate(boolean ignoreBusy, boolean ignoreApplying) {
        return isIdle(ignoreBusy, ignoreApplying);
    }

    /** The last live frame. */
    public static ImageBuffer getLiveImage() {
        return liveImage;
    }

    @Override
    public CLMakeupLiveFilter getMakeupLiveFilter() {
        return filterProvider.getMakeupLiveFilter();
    }

    public CLMakeupLiveFilter getFilter() {
        return getMakeupLiveFilter();
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return getMakeupLiveFilter();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public void setLiveMakeupParams(CameraParams liveMakeupParams) {
        this.liveMakeupParams = liveMakeupParams;
    }

    public void setSkinCareMode(boolean skinCareMode) {
        this.skinCareMode = skinCareMode;
    }

    public void setCroppedSize(android.hardware.Camera.Size croppedSize) {
        this.croppedSize = croppedSize;
    }

    public void setCamera(android.hardware.Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public void setSkinSmoothLevel(int skinSmoothLevel) {
        this.skinSmoothLevel = skinSmoothLevel;
    }

    public void setSkinCareEnabled(boolean skinCareEnabled) {
        this.skinCareEnabled = skinCareEnabled;
    }

    public void setFeaturesEnabled(boolean first, boolean second, boolean third, boolean fourth) {
        featuresEnabled = new boolean[]{first, second, third, fourth};
    }

    public void applyLiveSettings() {
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setBeautyEnabled(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
    }

    public void setPreviewSize(com.pf.pfcamera.model.PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    public void onCameraStopped() {
    }

    public void setFocusController(FocusController focusController) {
        this.focusController = focusController;
    }

    public void onResume() {
    }

    public void setSkinCareCheckListener(com.pf.makeupcam.camera.acne.SkinCareCheckListener skinCareCheckListener) {
        this.skinCareCheckListener = skinCareCheckListener;
    }

    public void stopProcessing() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Runs acne detection on the captures; the plain stand-in finds none, so it succeeds when there are captures. */
    public boolean detectAcne(List<?> captures) {
        return captures != null && !captures.isEmpty();
    }

    public void setSkinListener(SkinCare.SkinListener skinListener) {
        this.skinListener = skinListener;
    }

    public void setSkinAnalysisEnabled(boolean skinAnalysisEnabled) {
        this.skinAnalysisEnabled = skinAnalysisEnabled;
    }

    public void release() {
    }

    public void setCameraSize(android.hardware.Camera.Size cameraSize) {
        this.cameraSize = cameraSize;
    }

    public void setSkinAnalysisItems(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        skinAnalysisItems = new boolean[]{wrinkle, spot, texture, darkCircle};
    }

    public void setDetectLevel(int detectLevel) {
        this.detectLevel = detectLevel;
    }

    public void onCameraClosed() {
    }

    public void restartDetection() {
    }

    public void resetEffects() {
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public void setFaceTrackingEnabled(boolean faceTrackingEnabled) {
        this.faceTrackingEnabled = faceTrackingEnabled;
    }

    public void setPreviewSize(android.hardware.Camera.Size size) {
        this.previewSize = new com.pf.pfcamera.model.PreviewSize(size.width, size.height);
    }

    public void setPreviewSize(com.pf.pfcamera.camera.Size size) {
        this.previewSize = new com.pf.pfcamera.model.PreviewSize(size.width, size.height);
    }

    /** The beauty strength slider of the live camera. */
    public static class Slider {
        private int position = 50;

        public int getMin() {
            return 0;
        }

        public int getMax() {
            return 100;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = Math.max(getMin(), Math.min(getMax(), position));
        }
    }

    void attach(ApplyEffectCtrl applyEffectCtrl, java.io.File stillImage) {
        this.applyEffectCtrl = applyEffectCtrl;
        this.stillImage = stillImage;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    /** The filter side of the controller. */
    public LiveMakeupCtrl getFilterCtrl() {
        return this;
    }

    /** The render side of the controller. */
    public LiveMakeupCtrl getRenderer() {
        return this;
    }

    public CLMakeupLiveFilter getMakeupFilter() {
        return getMakeupLiveFilter();
    }

    public void setHairMode(boolean hairMode) {
        this.hairMode = hairMode;
    }

    public Slider getSlider() {
        return slider;
    }

    public <T extends ApplyEffectCtrl.EffectJob> com.google.common.util.concurrent.ListenableFuture<T> apply(T job) {
        return applyEffectCtrl.apply(job);
    }

    public <T extends ApplyEffectCtrl.EffectJob> com.google.common.util.concurrent.ListenableFuture<T> applyEffect(T job) {
        return applyEffectCtrl.apply(job);
    }

    public <T extends ApplyEffectCtrl.EffectJob> com.google.common.util.concurrent.ListenableFuture<T> submit(T job) {
        return applyEffectCtrl.apply(job);
    }

    /** Loads a fun sticker; the plain stand-in draws none, so it is ready at once. */
    public com.google.common.util.concurrent.ListenableFuture<com.pf.ymk.template.FunStickerTemplate> applyFunSticker(com.pf.ymk.template.FunStickerTemplate template) {
        return com.google.common.util.concurrent.Futures.immediateFuture(template);
    }

    public void applyDefaults() {
        settings.clear();
    }

    public void applySetting(Object setting) {
        settings.add(setting);
    }

    public void setFilterStrength(Object strength) {
        this.filterStrength = strength;
    }

    public void setDebugOptions(Object options) {
        this.debugOptions = options;
    }

    public void setTestConfig(Object config) {
        this.testConfig = config;
    }

    public void setDefaultFilterEnabled(boolean enabled) {
        this.defaultFilterEnabled = enabled;
    }

    public void setDetectMode(int mode) {
        this.detectMode = mode;
    }

    public void setCameraFacing(int facing) {
        this.cameraFacing = facing;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setFocusCtrl(CameraFocusCtrl focusCtrl) {
        this.focusCtrl = focusCtrl;
    }

    /** Takes a preview frame: it becomes the live image (makeup leaves it unchanged). */
    public void processFrame(Frame frame) {
        Bitmap bitmap;
        synchronized (liveImage) {
            lastFrame = frame;
            bitmap = toBitmap(frame);
            if (bitmap != null) {
                liveImage.copyFromBitmap(bitmap);
            }
        }
        com.pf.makeupcam.camera.acne.SkinCareCheckListener listener = skinCareCheckListener;
        SkinCare.SkinListener skin = skinListener;
        if (bitmap == null || (listener == null && skin == null) || detectionPaused) {
            return;
        }
        // The face in the frame is measured from its pixels.
        SkinAnalyzer face = SkinAnalyzer.of(bitmap);
        if (listener != null) {
            listener.onSkinCareCheck(face.check(), face.tilt());
        }
        if (skin != null) {
            skin.onCheckResult(face.check());
            if (skinAnalysisEnabled) {
                skin.onSkinReport(face.report(skinAnalysisItems[0], skinAnalysisItems[1], skinAnalysisItems[2], skinAnalysisItems[3]));
            }
        }
    }

    public void pushFrame(Frame frame) {
        processFrame(frame);
    }

    public void clearFrames() {
        synchronized (liveImage) {
            lastFrame = null;
        }
    }

    /** The current picture: the last frame given, or the still image device's picture. */
    Bitmap currentPicture() {
        synchronized (liveImage) {
            Bitmap bitmap = toBitmap(lastFrame);
            return bitmap != null ? bitmap : com.pf.cameraview.StillImageDevice.frame(stillImage);
        }
    }

    /** An NV21 frame as ARGB (BT.601), or null when the frame holds too little data. */
    static Bitmap toBitmap(Frame frame) {
        if (frame == null || frame.data == null || frame.width <= 0 || frame.height <= 0
                || frame.data.length < frame.width * frame.height * 3 / 2) {
            return null;
        }
        int w = frame.width;
        int h = frame.height;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = frame.data[y * w + x] & 0xff;
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (frame.data[uv] & 0xff) - 128;
                int u = (frame.data[uv + 1] & 0xff) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    /** The face a plain stand-in detector finds: a box in the centre of the picture. */
    static com.cyberlink.youcammakeup.jniproxy.FaceInfo centreFace(Bitmap picture) {
        return new com.cyberlink.youcammakeup.jniproxy.FaceInfo(
                com.cyberlink.youcammakeup.jniproxy.FaceRect.centreOf(picture.getWidth(), picture.getHeight()),
                new com.cyberlink.youcammakeup.jniproxy.FaceAlignment());
    }

    /** Captures the current picture; makeup leaves it unchanged, so before and after are the same. Its skin report is measured on it. */
    public void capture(CaptureCallback callback, boolean withReport, boolean compare, SkinCare.SkinAnalysisParameters parameters) {
        Bitmap picture = currentPicture();
        capturedFrame = new CapturedFrame(picture);
        callback.onImageReady();
        SkinAnalyzer face = SkinAnalyzer.of(picture);
        SkinCare.SkinAnalysisParameters items = parameters != null ? parameters : SkinCare.SkinAnalysisParameters.create();
        callback.onCaptured(new CaptureResult(picture, picture, picture, Collections.singletonList(centreFace(picture)),
                face.report(items.wrinkle, items.spot, items.texture, items.darkCircle), face.hasFace()));
    }

    /** Captures the current picture for the acne check, with the acne counted on its pixels. */
    public void takeSkinCarePicture(com.pf.makeupcam.camera.acne.CaptureCallback callback, boolean first, boolean second) {
        Bitmap picture = currentPicture();
        callback.onImageReady();
        callback.onCaptured(new com.pf.makeupcam.camera.acne.AcneCaptureResult(picture, picture, picture,
                SkinAnalyzer.of(picture).acne(), Collections.singletonList(centreFace(picture))));
    }

    /** Renders the skin analysis onto the pixels; the plain stand-in leaves them unchanged. */
    public Bitmap renderAnalysis(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public void setDebugFlags(boolean first, boolean second, boolean third, boolean fourth) {
        debugFlags = new boolean[]{first, second, third, fourth};
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void clearPreview() {
        clearFrames();
    }

    /** Lets go of the camera. */
    public void detachCamera() {
        camera = null;
        cameraId = -1;
    }
}
