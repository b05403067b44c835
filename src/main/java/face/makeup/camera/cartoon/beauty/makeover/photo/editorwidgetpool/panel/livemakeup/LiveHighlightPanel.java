package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.ItemSubType;

/**
 * Live camera highlight panel: the face contour effect panel working on the highlight part.
 */
public class LiveHighlightPanel extends FaceContourEffectPanel {

    @Override
    public ItemSubType hideCloseButton() {
        return ItemSubType.HIGHLIGHT;
    }
}
