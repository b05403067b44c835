/*
 * Draws a circular magnifier that floats beside the user's finger. It shows an enlarged crop of
 * the source image with face feature-point markers and a zoom frame on top. updateView renders
 * into an offscreen square bitmap in a fixed order: clear, compute the source and destination
 * rects, clip to a circle and draw the image, draw the markers, then restore the clip and draw the
 * overlay. After that, invalidate lets onDraw copy that bitmap near the touch, clamped to the
 * view. setTouchedPoint swaps the marker of the dragged point, and reset puts it back and hides
 * the magnifier. All sizes are scaled from a 1080-pixel-wide reference screen.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.birdview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.utility.MakeupRequests;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.featurepoints.FeaturePointsDef;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MovableBirdView extends View {

    private Bitmap zoomBitmap;
    /**
     * Marker bitmap for each feature point. Entries share the few decoded bitmaps, and
     * setTouchedPoint and reset swap them in place.
     */
    private Map<FeaturePointsDef.FeaturePoints, Bitmap> bitmaps;
    private Path circlePath;
    private Paint bitmapPaint;
    private Paint zoomPaint;
    private Bitmap focusFaceBitmap;
    private Bitmap focusFaceBlueBitmap;
    private Bitmap pointRedBitmap;
    private Bitmap pointBlueBitmap;
    private Rect sourceBitmapClipRect;
    private RectF destBitmapClipRect;
    private Rect zoomRect;
    private RectF pointRect;
    /**
     * When false, onDraw draws nothing. updateView sets it once it has a usable source, and reset
     * clears it.
     */
    private boolean hasImage;
    /**
     * Points that use the blue marker variants instead of the plain or red ones.
     */
    private List<FeaturePointsDef.FeaturePoints> highlights;
    private FeaturePointsDef.FeaturePoints touchedPoint;
    private Bitmap birdViewBitmap;
    private Canvas birdViewCanvas;
    private int birdViewWidth;
    private int birdViewHeight;
    private float circleRadius;
    /**
     * Last finger position in view coordinates, copied into this reused PointF so the caller can
     * keep changing its own object.
     */
    private PointF touchedScreenPoint;
    private float yOffsetToScreenPoint;
    private int bottomMargin;


    public MovableBirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MovableBirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * In edit-mode previews this returns before anything is loaded, and onDraw also returns early
     * there, so the null fields are never used.
     */
    public final void init(Context context) {
        if (isInEditMode()) {
            return;
        }

        touchedScreenPoint = new PointF();
        hasImage = false;
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metricsB = new DisplayMetrics();
        Objects.requireNonNull(windowManager).getDefaultDisplay().getMetrics(metricsB);
        // Example: on a 720-pixel-wide screen widthScale is about 0.667, which gives a 253-pixel
        // bird view, a 106.7-pixel circle radius and a 33.3-pixel gap from the finger.
        float widthScale = 1f * metricsB.widthPixels / 1080;

        // bird view width / height is set to ratio 1:1
        birdViewWidth = (int) (380f * widthScale);
        birdViewHeight = birdViewWidth;
        circleRadius = 160f * widthScale;
        yOffsetToScreenPoint = 50f * widthScale;  // unit : pixel
        // The offscreen bitmap and its canvas are created once and redrawn by every updateView
        // call.
        birdViewBitmap = Bitmaps.createBitmap(birdViewWidth, birdViewHeight, Bitmap.Config.ARGB_8888);
        birdViewCanvas = new Canvas(birdViewBitmap);
        circlePath = new Path();
        // The circle (radius 160 at the reference width) sits inside the 380-pixel square, so
        // everything outside it stays transparent apart from the zoom overlay.
        circlePath.addCircle(birdViewWidth / 2f, birdViewHeight / 2f, circleRadius, Path.Direction.CCW);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bitmapPaint.setAntiAlias(false);
        zoomPaint = new Paint();
        zoomPaint.setAntiAlias(true);
        zoomPaint.setFilterBitmap(true);
        zoomRect = new Rect(0, 0, birdViewWidth, birdViewHeight);
        pointRect = new RectF(); // Reused for every point drawn.
        sourceBitmapClipRect = new Rect();
        destBitmapClipRect = new RectF();
        focusFaceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_face);
        focusFaceBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_face_blue);
        pointRedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point_red_s);
        pointBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point_blue_s);
        // Every feature point starts with the focus-face marker, and the six highlighted eye and
        // mouth points get its blue variant.
        List<FeaturePointsDef.FeaturePoints> points = FeaturePointsDef.getAllPoints();
        highlights = new ArrayList<>();
        highlights.add(FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER);
        highlights.add(FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER);
        highlights.add(FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2);
        highlights.add(FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1);
        highlights.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT);
        highlights.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT);
        bitmaps = new EnumMap<>(FeaturePointsDef.FeaturePoints.class);
        for (FeaturePointsDef.FeaturePoints point : points) {
            Bitmap b;
            if (highlights.contains(point)) {
                b = focusFaceBlueBitmap;
            } else {
                b = focusFaceBitmap;
            }
            bitmaps.put(point, b);
        }
    }

    /**
     * Turns filtering back off, because drawSourceImage only ever switches it on. It also gives
     * the current touchedPoint its resting marker again, while keeping touchedPoint itself.
     */
    public void reset() {
        hasImage = false;
        bitmapPaint.setFilterBitmap(false);
        if (touchedPoint != null) {
            Bitmap b;
            if (highlights.contains(touchedPoint)) {
                b = focusFaceBlueBitmap;
            } else {
                b = focusFaceBitmap;
            }
            bitmaps.put(touchedPoint, b);
        }
        invalidate();
    }

    /**
     * Only the entry for the given point changes, to the small blue marker if it is highlighted or
     * the small red one otherwise. Any point marked earlier keeps its small marker until reset
     * restores it.
     */
    public void setTouchedPoint(FeaturePointsDef.FeaturePoints touchedPoint) {
        this.touchedPoint = touchedPoint;
        for (Map.Entry<FeaturePointsDef.FeaturePoints, Bitmap> entry : bitmaps.entrySet()) {
            if (entry.getKey() == this.touchedPoint) {
                Bitmap b;
                if (highlights.contains(this.touchedPoint)) {
                    b = pointBlueBitmap;
                } else {
                    b = pointRedBitmap;
                }
                entry.setValue(b);
            }
        }
    }

    public void updateView(PointF touchedScreenPoint,
                           int touchedBitmapX,
                           int touchedBitmapY,
                           ImageLoader.BufferWrapper fullSource,
                           float scaleFactor,
                           Map<FeaturePointsDef.FeaturePoints, List<PointF>> pointsMap) {
        // A missing source returns without changing hasImage, so whatever was shown before stays
        // on screen.
        if (fullSource == null || fullSource.bitmap == null) {
            return;
        }
        hasImage = true;
        this.touchedScreenPoint.set(touchedScreenPoint);
        // The bitmap is cleared first so that pixels outside the circle stay transparent.
        birdViewBitmap.eraseColor(Color.TRANSPARENT);
        computeRects(fullSource, touchedBitmapX, touchedBitmapY, scaleFactor, sourceBitmapClipRect, destBitmapClipRect);
        // These calls must run in this order. drawSourceImage saves the canvas and leaves it
        // clipped, drawFeaturePoints draws inside that clip, and drawZoom restores the canvas
        // before drawing the overlay.
        drawSourceImage(birdViewCanvas, fullSource, scaleFactor, sourceBitmapClipRect, destBitmapClipRect);
        drawFeaturePoints(birdViewCanvas, touchedBitmapX, touchedBitmapY, sourceBitmapClipRect, destBitmapClipRect, pointsMap);
        drawZoom(birdViewCanvas);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        super.onDraw(canvas);

        if (MakeupRequests.isValid(birdViewBitmap) && hasImage) {
            // Draw with upper position
            float left = touchedScreenPoint.x - birdViewWidth / 2f;
            float right = left + birdViewWidth;
            float top = touchedScreenPoint.y - birdViewHeight - yOffsetToScreenPoint;
            float bottom = touchedScreenPoint.y - yOffsetToScreenPoint;
            // Left & Right is bounded by screen horizontal. Top & Bottom is bounded by Picture and bottomMargin.
            if (left < 0) {
                left = 0;
            } else if (right > getWidth()) {
                left = getWidth() - birdViewWidth;
            }

            if (top < 0) {
                // With no room above, the view moves below the finger. The bottom limit is not
                // checked in this branch.
                top = touchedScreenPoint.y + yOffsetToScreenPoint;
                if (top < 0) {
                    top = 0;
                }
            } else if (bottom > getHeight() - bottomMargin) {
                // Pins the view so that its bottom edge sits bottomMargin above the bottom of this
                // view.
                top = getHeight() - birdViewHeight - bottomMargin;
            }
            canvas.drawBitmap(birdViewBitmap, left, top, null);
        }
    }

    /**
     * Picks the bitmap pixels around the touch and the area they fill in the bird view.
     * Magnification is scaleFactor × 1.2 when scaleFactor exceeds 1, and 1.2 otherwise. With a
     * 380-pixel view and scaleFactor 2, the source is 380 × 0.5 / 1.2 ≈ 158.3 pixels wide,
     * stretched to 380.
     */
    private void computeRects(ImageLoader.BufferWrapper fullSource,
                              int touchedBitmapX,
                              int touchedBitmapY,
                              float scaleFactor,
                              Rect outLocalSrc,
                              RectF outDstOnScreen) {
        float tempWidth = birdViewWidth;
        float tempHeight = birdViewHeight;
        float inverseScale = 1f;
        if (scaleFactor > 1) {
            inverseScale = 1f / scaleFactor;
        }

        // Compute source bitmap clip rect.
        // scaleFactor = scaleFactor * 1.2f to enlarge screen zoom ratio to 1.2x.
        float srcRectWidth = tempWidth * inverseScale / 1.2f;
        float srcRectHeight = tempHeight * inverseScale / 1.2f;
        float left = touchedBitmapX - srcRectWidth / 2;
        float top = touchedBitmapY - srcRectHeight / 2;
        float deltaLeft = 0, deltaTop = 0;
        // Near the left or top edge the source starts at 0, and the destination shifts by the
        // missing part in view pixels. A touch at x 50 with a 158.3-pixel source gives left -29.2
        // and deltaLeft 29.2 / 0.5 × 1.2 = 70.
        if (left < 0) {
            deltaLeft = -left / inverseScale * 1.2f;
            left = 0;
        }
        if (top < 0) {
            deltaTop = -top / inverseScale * 1.2f;
            top = 0;
        }
        // Past the right or bottom edge, the overshoot is cut from the source width and, times the
        // magnification, from the destination width, so the stretch ratio does not change.
        if ((left + srcRectWidth) > fullSource.bitmap.getWidth()) {
            tempWidth -= Math.abs((left + srcRectWidth) - fullSource.bitmap.getWidth()) * 1.2f / inverseScale;
            srcRectWidth = srcRectWidth - Math.abs((left + srcRectWidth) - fullSource.bitmap.getWidth());
        }
        if ((top + srcRectHeight) > fullSource.bitmap.getHeight()) {
            tempHeight -= Math.abs((top + srcRectHeight) - fullSource.bitmap.getHeight()) * 1.2f / inverseScale;
            srcRectHeight = srcRectHeight - Math.abs((top + srcRectHeight) - fullSource.bitmap.getHeight());
        }
        // The casts truncate the source edges, and drawFeaturePoints takes its stretch ratio from
        // these stored values.
        outLocalSrc.left = (int) left;
        outLocalSrc.top = (int) top;
        outLocalSrc.right = (int) (left + srcRectWidth);
        outLocalSrc.bottom = (int) (top + srcRectHeight);
        outDstOnScreen.left = deltaLeft;
        outDstOnScreen.top = deltaTop;
        outDstOnScreen.right = deltaLeft + tempWidth;
        outDstOnScreen.bottom = deltaTop + tempHeight;
    }

    private void drawSourceImage(Canvas drawCanvas,
                                 ImageLoader.BufferWrapper fullSource,
                                 float scaleFactor,
                                 Rect srcBitmapClipRect,
                                 RectF dstBitmapClipRect) {

        // Filter the bitmap only when the image is magnified.
        if (scaleFactor * 1.2f > 1 + 0.0001f) {
            bitmapPaint.setFilterBitmap(true);
        }
        // This save is not restored here. drawZoom restores it, so the two calls only work as a
        // pair.
        drawCanvas.save();
        drawCanvas.clipPath(circlePath, Region.Op.INTERSECT);
        // The black fill shows inside the circle wherever the destination rect does not reach,
        // such as past an image edge.
        drawCanvas.drawColor(Color.BLACK);
        if (MakeupRequests.isValid(fullSource.bitmap)) {
            drawCanvas.drawBitmap(fullSource.bitmap, srcBitmapClipRect, dstBitmapClipRect, bitmapPaint);
        }
    }


    private void drawFeaturePoints(Canvas drawCanvas,
                                   int touchedBitmapX,
                                   int touchedBitmapY,
                                   Rect srcBitmapClipRect,
                                   RectF dstBitmapClipRect,
                                   Map<FeaturePointsDef.FeaturePoints, List<PointF>> pointsMap) {

        // Maps each point from bitmap to bird-view coordinates as (p − origin) × stretchRatio,
        // where the origin is the top-left pixel of the source rect.
        float srcWidth = srcBitmapClipRect.right - srcBitmapClipRect.left;
        float dstWidth = dstBitmapClipRect.right - dstBitmapClipRect.left;
        float stretchRatio = dstWidth / srcWidth;
        float leftPadding = srcBitmapClipRect.left;
        float topPadding = srcBitmapClipRect.top;
        // When the source was clamped to 0, the origin is rebuilt so that the touched pixel lands
        // at the view centre. That gives x × s + W/2 − tx × s, which is the same position the
        // shifted destination rect produces. The vertical case uses birdViewWidth because the view
        // is square.
        if (leftPadding == 0f) {
            leftPadding = touchedBitmapX - birdViewWidth / stretchRatio / 2;
        }
        if (topPadding == 0f) {
            topPadding = touchedBitmapY - birdViewWidth / stretchRatio / 2;
        }

        FeaturePointsDef.FeaturePoints[] pts = {
                FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER,
                FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER};

        // In eye-contact mode the eye circles are drawn before the markers, so the markers stay on
        // top. The radius is scaled by the same stretchRatio as the image.
        if (StatusManager.getInstance().getBeautyMode() == BeautyMode.EYE_CONTACT) {
            for (FeaturePointsDef.FeaturePoints point : pts) {
                List<PointF> pointList = pointsMap.get(point);
                if (pointList != null) {
                    PointF pf = pointList.get(0);
                    if (pf != null) {
                        float dstX = (pf.x - leftPadding) * stretchRatio;
                        float dstY = (pf.y - topPadding) * stretchRatio;
                        drawEyeCircle(drawCanvas, dstX, dstY, stretchRatio * Stylist.getInstance().getEyeContactRadius());
                    }
                }
            }
        }

        // Only the first point of each list is drawn, so every list in pointsMap needs at least
        // one point. Keys without a valid marker bitmap are skipped.
        for (Map.Entry<FeaturePointsDef.FeaturePoints, List<PointF>> point : pointsMap.entrySet()) {
            PointF pf = point.getValue().get(0);
            Bitmap pointBitmap = bitmaps.get(point.getKey());
            if (MakeupRequests.isValid(pointBitmap)) {
                float dstX = (pf.x - leftPadding) * stretchRatio;
                float dstY = (pf.y - topPadding) * stretchRatio;
                drawPointBitmap(drawCanvas, bitmapPaint, dstX, dstY, pointBitmap);

            }
        }
    }

    /**
     * Centres the marker on the mapped point at its own pixel size, without magnifying it. The
     * shared pointRect is reused for each point.
     */
    private void drawPointBitmap(Canvas canvas, Paint paint, float dstX, float dstY, Bitmap pointBitmap) {
        float absPointWidth = pointBitmap.getWidth();
        float absPointHeight = pointBitmap.getHeight();
        float left = dstX - absPointWidth / 2f;
        float top = dstY - absPointHeight / 2f;
        pointRect.left = left;
        pointRect.top = top;
        pointRect.right = left + absPointWidth;
        pointRect.bottom = top + absPointHeight;
        canvas.drawBitmap(pointBitmap, null, pointRect, paint);
    }

    private static void drawEyeCircle(Canvas drawCanvas, float centerX, float centerY,
                                      float radius) {
        Paint blackCircle = new Paint();
        blackCircle.setStyle(Paint.Style.FILL);
        // The shared color array is read in alpha, red, green, blue order.
        int alpha = ImageViewer.EYE_CIRCLE_COLOR[0], red = ImageViewer.EYE_CIRCLE_COLOR[1],
                green = ImageViewer.EYE_CIRCLE_COLOR[2], blue = ImageViewer.EYE_CIRCLE_COLOR[3];
        blackCircle.setColor(Color.argb(alpha, red, green, blue));
        drawCanvas.drawCircle(centerX, centerY, radius, blackCircle);
    }

    private void drawZoom(Canvas canvas) {
        // Restoring first removes the circular clip from drawSourceImage, so the overlay covers
        // the whole square zoomRect.
        canvas.restore();
        if (MakeupRequests.isValid(zoomBitmap)) {
            canvas.drawBitmap(zoomBitmap, null, zoomRect, zoomPaint);
        }
    }
}
