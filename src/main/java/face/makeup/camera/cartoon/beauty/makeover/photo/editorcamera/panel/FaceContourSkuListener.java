/*
 * Sku panel listener bound to a face contour panel as its enclosing instance; when the feature
 * room is shown, it logs a page view for the face contour pattern feature.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;

class FaceContourSkuListener
        extends CameraBasePanel.SkuPanelListener
{
    FaceContourSkuListener(FaceContourCameraPanel panel)
    {
        panel.super();
    }

    @Override
    public void onFeatureRoomShown()
    {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).log();
    }
}
