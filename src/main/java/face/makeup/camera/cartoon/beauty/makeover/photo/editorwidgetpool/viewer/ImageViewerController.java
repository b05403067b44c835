package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.viewer;

import android.app.Activity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * Sets up the editor screen's photo viewer (R.id.panZoomViewer) with the given options, e.g. how
 * the photo fits the view.
 */
public final class ImageViewerController {
    public ImageViewerController(Activity activity, ImageViewer.ViewerOptions options) {
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        if (viewer != null) {
            viewer.setViewerOptions(options);
        }
    }
}
