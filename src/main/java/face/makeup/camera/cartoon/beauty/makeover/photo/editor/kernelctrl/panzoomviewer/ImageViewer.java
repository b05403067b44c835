package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.EditViewMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.featurepoints.FeaturePointsDef;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's photo view: shows the current image of the view engine fitted in the view and lets
 * the user pan and zoom it. Image coordinates are the photo's pixels; the view state's matrix maps
 * them to the view.
 */
public class ImageViewer extends View {
    /** Colour (a, r, g, b) of the circle drawn around a touched eye. */
    public static final int[] EYE_CIRCLE_COLOR = {160, 255, 255, 255};

    /** How the image is fitted into the view. */
    public enum FitOption {
        /** The whole image is shown, centred. */
        FIT_CENTER,
        /** The image fills the view; what falls outside is reached by panning. */
        TOUCH_FROM_OUTSIDE
    }

    /** The viewer's settings. */
    public static class ViewerOptions {
        public FitOption fitOption = FitOption.FIT_CENTER;
        public float maxScale = 8f;
    }

    /** A region of the image, in image pixels. */
    public static class RegionInfo {
        public int left;
        public int top;
        public int width;
        public int height;

        public RegionInfo() {
        }

        public RegionInfo(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /** A job on the shown image. */
    public static class ImageTask {
        public interface Callback {
            void onComplete(Bitmap result);

            void onError(Throwable error);
        }
    }

    /** The view's transform: image to view, and how far it may zoom. */
    public static class ViewState {
        public final Matrix matrix = new Matrix();
        public float minScale = 1f;
        public float maxScale = 8f;
    }

    /** What the view shows: the image's size and orientation, its faces and the view state. */
    public static class ImageInfo {
        public long imageId = -1L;
        public long imageWidth;
        public long imageHeight;
        public UIImageOrientation orientation;
        public final ViewState viewState = new ViewState();
        public Map<FeaturePointsDef.FeaturePoints, RectF> featureRects =
                new EnumMap<>(FeaturePointsDef.FeaturePoints.class);

        /** The faces found on the image, or null before detection. */
        public List<FaceData> getFaces() {
            ImageStateInfo state = imageId < -1L || imageId >= 0 ? StatusManager.getInstance().getImageStateInfo(imageId) : null;
            return state != null ? state.getFaces() : null;
        }
    }

    /** The faces shown on the image and which one is selected. */
    public static class FaceState {
        private List<FaceData> faces = Collections.emptyList();
        private int selectedIndex = -1;

        public List<FaceData> getFaces() {
            return faces;
        }

        public void setFaces(List<FaceData> faces) {
            this.faces = faces != null ? new java.util.ArrayList<>(faces) : Collections.<FaceData>emptyList();
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    public final FaceState faceState = new FaceState();

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ImageInfo info = new ImageInfo();
    private ViewerOptions options = new ViewerOptions();
    private ImageLoader.BufferWrapper current;
    private SettableFuture<Boolean> loadFuture = SettableFuture.create();
    private EditViewMode mode = EditViewMode.DEFAULT;
    private boolean wigEditMode;
    private ValueAnimator animator;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public ImageViewer(Context context) {
        this(context, null);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                info.viewState.matrix.postTranslate(-dx, -dy);
                clampToBounds();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                invalidate();
                return true;
            }
        });
    }

    public void setViewerOptions(ViewerOptions options) {
        this.options = options != null ? options : new ViewerOptions();
        info.viewState.maxScale = this.options.maxScale;
        fitImage();
        invalidate();
    }

    public ImageInfo getInfo() {
        return info;
    }

    public EditViewMode getMode() {
        return mode;
    }

    public void setMode(EditViewMode mode) {
        this.mode = mode != null ? mode : EditViewMode.DEFAULT;
    }

    /** While the wig is edited, touches move the wig instead of the image. */
    public void setWigEditMode(boolean enabled) {
        this.wigEditMode = enabled;
    }

    public boolean isWigEditMode() {
        return wigEditMode;
    }

    /** The bitmap shown now, or null. */
    public Bitmap getCurrentImage() {
        return current != null ? current.bitmap : null;
    }

    /** Completes with true once an image is shown (false if loading failed). */
    public ListenableFuture<Boolean> getLoadFuture() {
        return loadFuture;
    }

    /** Loads the named image of the current photo off the main thread and shows it. */
    public void loadBuffer(final ImageLoader.BufferName name, final ImageLoader.LoadOptions options) {
        if (loadFuture.isDone()) {
            loadFuture = SettableFuture.create();
        }
        final SettableFuture<Boolean> future = loadFuture;
        final long imageId = StatusManager.getInstance().getImageId();
        Globals.execute(() -> {
            final ImageLoader.BufferWrapper buffer = ImageLoader.load(name, options);
            post(() -> {
                if (buffer != null) {
                    boolean sameImage = info.imageId == imageId && current != null;
                    current = buffer;
                    info.imageId = imageId;
                    info.imageWidth = buffer.bitmap.getWidth();
                    info.imageHeight = buffer.bitmap.getHeight();
                    ImageStateInfo state = StatusManager.getInstance().getImageStateInfo(imageId);
                    info.orientation = state != null ? state.orientation : null;
                    if (!sameImage || options == null || options.forceUpdate) {
                        if (!sameImage) {
                            fitImage();
                        }
                    }
                    invalidate();
                }
                future.set(buffer != null);
            });
        });
    }

    /** Shows the named image again (after the engine changed it). */
    public void updateBuffer(ImageLoader.BufferName name) {
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.forceUpdate = true;
        loadBuffer(name, options);
    }

    /** Back to the whole image fitted in the view. */
    public void resetTransform() {
        prepareFocus();
        fitImage();
        invalidate();
    }

    /** Stops a running zoom so a focus starts from where the view is now. */
    public void prepareFocus() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** Runs a pan/zoom request; onEnd runs when it is done (may be null). */
    public void runAnimation(final AnimationRequest request, final Runnable onEnd) {
        prepareFocus();
        if (request.type == AnimationRequest.RESET) {
            fitImage();
            invalidate();
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        final float startScale = request.startScale < 0 ? currentScale() : request.startScale;
        final float endScale = Math.min(request.endScale, info.viewState.maxScale);
        if (!request.animated || request.duration <= 0) {
            focus(request.focusPoint.x, request.focusPoint.y, endScale, request.adjustBounds);
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        animator = ValueAnimator.ofFloat(startScale, endScale);
        animator.setDuration(request.duration);
        animator.addUpdateListener(a -> focus(request.focusPoint.x, request.focusPoint.y, (Float) a.getAnimatedValue(), request.adjustBounds));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    // ---- transform ----

    private float fitScale() {
        if (current == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        float sx = getWidth() / (float) current.bitmap.getWidth();
        float sy = getHeight() / (float) current.bitmap.getHeight();
        return options.fitOption == FitOption.TOUCH_FROM_OUTSIDE ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    private float currentScale() {
        float[] v = new float[9];
        info.viewState.matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Fits the whole image in the view, centred. */
    void fitImage() {
        Matrix m = info.viewState.matrix;
        m.reset();
        if (current == null) {
            return;
        }
        float scale = fitScale();
        info.viewState.minScale = scale;
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - current.bitmap.getWidth() * scale) / 2f,
                (getHeight() - current.bitmap.getHeight() * scale) / 2f);
    }

    /** Puts the image point at the centre of the view at the scale. */
    private void focus(float x, float y, float scale, boolean adjustBounds) {
        Matrix m = info.viewState.matrix;
        m.reset();
        m.postScale(scale, scale);
        m.postTranslate(getWidth() / 2f - x * scale, getHeight() / 2f - y * scale);
        if (adjustBounds) {
            clampToBounds();
        }
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = currentScale();
        float target = Math.max(info.viewState.minScale, Math.min(info.viewState.maxScale, scale * factor));
        float f = target / scale;
        info.viewState.matrix.postScale(f, f, focusX, focusY);
        clampToBounds();
        invalidate();
    }

    /** Keeps the image covering the view (or centred when smaller than it). */
    private void clampToBounds() {
        if (current == null) {
            return;
        }
        RectF r = new RectF(0, 0, current.bitmap.getWidth(), current.bitmap.getHeight());
        info.viewState.matrix.mapRect(r);
        float dx = 0;
        float dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        info.viewState.matrix.postTranslate(dx, dy);
    }

    // ---- view ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (current != null && !current.bitmap.isRecycled()) {
            canvas.drawBitmap(current.bitmap, info.viewState.matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || wigEditMode || mode != EditViewMode.DEFAULT) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }

    /** The faces of the image, or an empty list. */
    public List<FaceData> getFaces() {
        List<FaceData> faces = info.getFaces();
        return faces != null ? faces : Collections.<FaceData>emptyList();
    }
}
