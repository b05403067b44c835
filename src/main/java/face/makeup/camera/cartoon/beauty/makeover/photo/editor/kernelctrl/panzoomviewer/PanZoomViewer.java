package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer;

import android.content.Context;
import android.util.AttributeSet;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.EditViewMode;

/** The photo editor's image view (an {@link ImageViewer} with the editor's modes). */
public class PanZoomViewer extends ImageViewer {
    /** The mode the view returns to after fine-tuning. */
    public static final EditViewMode DEFAULT_MODE = EditViewMode.DEFAULT;

    /** The zoom of the view as listeners are told of it: scale and the shown image centre. */
    public static class ZoomInfo {
        public final float scale;
        public final float centerX;
        public final float centerY;

        public ZoomInfo(float scale, float centerX, float centerY) {
            this.scale = scale;
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }

    public PanZoomViewer(Context context) {
        super(context);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
