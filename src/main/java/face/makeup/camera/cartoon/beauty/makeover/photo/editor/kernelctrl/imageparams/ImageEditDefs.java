/*
 * Collects image-editing state in a deprecated interface whose only member is a plain mutable
 * holder. That holder keeps the full, crop and display regions, offsets and display and source
 * sizes, scale, orientation, develop settings, a task callback with a timestamp, and a transform
 * with its zoom ratio. It has no methods, so callers fill and read its fields directly.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.imageparams;

import android.graphics.Matrix;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * This define consists of image edit params related concept.
 */
@Deprecated
public interface ImageEditDefs {

    /**
     * Every field is public and stays at its default until a caller assigns it. Nothing here keeps
     * the sizes, regions and transform consistent with one another.
     */
    class ImageEditState {
        public ImageViewer.RegionInfo fullRegion;

        public ImageViewer.RegionInfo cropRegion;
        public int offsetX;
        public int offsetY;
        public int displayWidth;
        public int displayHeight;

        public int sourceWidth;
        public int sourceHeight;
        public float scale;
        public UIImageOrientation orientation;
        public DevelopSetting developSetting;

        public ImageViewer.ImageTask.Callback callback;
        public long timestamp;

        public ImageViewer.RegionInfo displayRegion;
        public int width;
        public int height;
        public Matrix transform;
        public float zoomRatio;
    }


}
