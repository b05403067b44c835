/*
 * Computes a zoom target that frames one facial feature in a pan-zoom viewer and starts the focus
 * animation. focusOnFeature picks a feature rectangle from the viewer's image info. If there is
 * none, it falls back to the current face's box or the whole image. It derives a scale from a
 * target on-screen width, caps it at the view's max scale, animates to the rectangle's center,
 * then reads the view matrix back into a FocusResult. applyFocus runs the same kind of 300 ms
 * focus animation from a stored FocusResult's point and scale.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.featurepoints;

import android.graphics.PointF;
import android.graphics.RectF;

import com.pf.common.helper.ViewHelper;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.AnimationRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;

import java.util.ArrayList;
import java.util.List;

public class FeaturePointsFocuser
{

    public static FocusResult focusOnFeature(final PanZoomViewer panZoomViewer, final FeaturePointsDef.FeatureSets featureSet, final FeaturePointsDef.FeaturePoints feature)
    {
        // prepareFocus runs before the info is read, and getInfo must not return null or
        // requireNonNull throws.
        panZoomViewer.prepareFocus();
        final ImageViewer.ImageInfo info = ViewHelper.requireNonNull(panZoomViewer.getInfo());

        // A missing map and a missing entry for this feature both lead to the fallback below.
        RectF focusFacialFeature = (info.featureRects != null) ? info.featureRects.get(feature) : null;

        if (focusFacialFeature == null)
        {
            // faceData를 못 읽어 왔을 때 대비해서 기본 값을 지정해준다.
            // 전체 이미지
            focusFacialFeature = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

            // 얼굴 바운딩 박스
            if (info.getFaces() != null)
            {
                final List<FaceData> faceDataList = new ArrayList<>();
                // Only the face at FaceDataUnit's current index is converted; it is wrapped in a
                // one-item list because convertFaces takes a list, and get(0) reads back its
                // single result.
                faceDataList.add(info.getFaces().get(FaceDataUnit.getCurrentIndex()));

                final FaceData faceData = VenusHelper.convertFaces(info.imageWidth, info.imageHeight, faceDataList, info.orientation).get(0);
                focusFacialFeature = new RectF(faceData.getFaceRect().getLeft(), faceData.getFaceRect().getTop(), faceData.getFaceRect().getRight(), faceData.getFaceRect().getBottom());
                // When the chin point falls outside the face box, the bottom edge is moved to the
                // chin's y.
                if (!focusFacialFeature.contains(faceData.getFeaturePoints().getChin().getPosition().getX(), faceData.getFeaturePoints().getChin().getPosition().getY()))
                {
                    focusFacialFeature.bottom = faceData.getFeaturePoints().getChin().getPosition().getY();
                }
            }
        }

        final float defaultTargetWidth = panZoomViewer.getWidth() * 4 / 5.0F;
        final float targetFeatureWidth;

        // Eye, eyebrow and eye-feature sets aim for a third of the viewer width, the mouth (chosen
        // at the widthRatio call) for half, and everything else for four fifths. Example: a 1080
        // px viewer and a 120-wide rect give 360/120 = 3 for eyes, 540/120 = 4.5 for the mouth and
        // 864/120 = 7.2 otherwise, before the max-scale cap.
        if (featureSet == FeaturePointsDef.FeatureSets.EYE_SET || featureSet == FeaturePointsDef.FeatureSets.EYEBROW_SET || featureSet == FeaturePointsDef.FeatureSets.EYE_FEATURE_SET)
        {
            targetFeatureWidth = panZoomViewer.getWidth() / 3.0f;
        }
        else
        {
            targetFeatureWidth = defaultTargetWidth;
        }

        final float mouthTargetWidth = panZoomViewer.getWidth() / 2.0f;

        final float targetScale = widthRatio(panZoomViewer, focusFacialFeature, featureSet == FeaturePointsDef.FeatureSets.MOUTH_SET ? mouthTargetWidth : targetFeatureWidth);

        // apply max
        final float finalScale = Math.min(targetScale, info.viewState.maxScale);

        // Animates toward the rect's midpoint at the capped scale.
        zoomToRect(panZoomViewer, info, focusFacialFeature, finalScale);

        // calculate end point
        final float[] val = new float[9];
        // In an Android Matrix, indices 0, 2 and 5 hold the x scale and the x and y translation;
        // the translations are made absolute to form the returned point.
        info.viewState.matrix.getValues(val);
        final float scale = val[0];
        final float x = Math.abs(val[2]);
        final float y = Math.abs(val[5]);

        return new FocusResult(new PointF(x, y), scale);
    }

    public static void applyFocus(final PanZoomViewer panZoomViewer, final FeaturePointsFocuser.FocusResult focusResult)
    {
        panZoomViewer.runAnimation(new AnimationRequest.Builder()
                .setType(AnimationRequest.FOCUS)
                .setFocusPoint(focusResult.position)
                .setStartScale(-1.0F)
                .setEndScale(focusResult.scale)
                .setAnimated(true)
                .setAdjustBounds(true)
                .setDuration(300L)
                .build(),
                null);
    }

    /**
     * The focus point is the rect's center, e.g. left 100 and width 200 give x = 200; a start
     * scale of -1 is passed together with the end scale.
     */
    private static void zoomToRect(final PanZoomViewer panZoomViewer, final ImageViewer.ImageInfo info, final RectF focusFacialFeature, final float targetScale)
    {
        final float x = focusFacialFeature.left + focusFacialFeature.width() / 2.0f;
        final float y = focusFacialFeature.top + focusFacialFeature.height() / 2.0f;

        panZoomViewer.runAnimation(new AnimationRequest.Builder()
                        .setType(AnimationRequest.FOCUS)
                        .setFocusPoint(new PointF(x, y))
                        .setStartScale(-1.0F)
                        .setEndScale(targetScale)
                        .setAnimated(true)
                        .setAdjustBounds(true)
                        .setDuration(300L)
                        .build(),
                null);
    }

    /**
     * Returns the scale that makes the rect targetWidth wide; a zero-width rect with a positive
     * target gives infinity, which the Math.min cap in focusOnFeature turns into maxScale.
     */
    private static float widthRatio(final PanZoomViewer panZoomViewer, final RectF dstRect, final float targetWidth)
    {
        final float dw = dstRect.width();
        return targetWidth / dw;
    }

    /**
     * Immutable pair of the view-matrix translation and scale read after a focus, consumed by
     * applyFocus.
     */
    public static final class FocusResult
    {
        public final PointF position;
        public final float scale;

        public FocusResult(final PointF position, final float scale)
        {
            this.position = position;
            this.scale = scale;
        }
    }
}
