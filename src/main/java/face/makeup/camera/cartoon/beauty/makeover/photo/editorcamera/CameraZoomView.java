/*
 * Pinch-to-zoom for the camera preview. onScaleBegin records the start level, onScale multiplies
 * it by the gathered scale, and applyZoom turns the level into a zoom step and clamps the level to
 * what the camera reaches.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;

/**
 * Pinch-to-zoom for the camera preview. It maps the pinch scale to the camera's zoom steps and
 * shows nothing by itself.
 */
public class CameraZoomView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private Camera camera;
    /**
     * Current magnification, never below 1; a null camera resets it to 1.
     */
    private float zoomLevel = 1F;
    /**
     * The level when the pinch began; each onScale multiplies it by the detector's scale.
     */
    private float startLevel = 1F;

    public CameraZoomView(Context context) {
        super(context);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null detaches the view from the camera; pinches are then ignored.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera == null) {
            zoomLevel = 1F;
        }
    }

    /**
     * Level is a magnification factor (1 = no zoom), clamped to what the camera supports.
     */
    public void setZoomLevel(float level) {
        zoomLevel = Math.max(1F, level);
        applyZoom();
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    private void applyZoom() {
        if (camera == null) {
            return;
        }
        try {
            final Camera.Parameters params = camera.getParameters();
            if (params == null || !params.isZoomSupported()) {
                return;
            }
            final java.util.List<Integer> ratios = params.getZoomRatios();
            final int max = params.getMaxZoom();
            int index = 0;
            if (ratios != null && !ratios.isEmpty()) {
                // Zoom ratios are in hundredths. Level 1.5 targets 150: with ratios 100, 110, 125,
                // 150, 200 and max 4, the loop stops at index 3, the largest ratio not above the
                // target.
                final int target = (int) (zoomLevel * 100);
                while (index < max && index + 1 < ratios.size() && ratios.get(index + 1) <= target) {
                    index++;
                }
                // With the ratios above, level 3 becomes 2.0, so the next pinch starts from the
                // real maximum.
                zoomLevel = Math.min(zoomLevel, ratios.get(Math.min(max, ratios.size() - 1)) / 100F);
            }
            params.setZoom(index);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e("CameraZoomView", "applyZoom", e);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setZoomLevel(startLevel * detector.getScaleFactor());
        // False keeps the detector's scale factor measured from the gesture start, which is why it
        // multiplies startLevel.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        startLevel = zoomLevel;
        // Without a camera the gesture is refused and onScale never runs.
        return camera != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
