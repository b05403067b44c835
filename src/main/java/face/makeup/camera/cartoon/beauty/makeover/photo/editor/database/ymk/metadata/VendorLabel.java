package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.metadata;

import org.json.JSONObject;

/** A film as the film list response holds it. */
public class VendorLabel extends face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel {
    public VendorLabel(JSONObject json) {
        super(json);
    }
}
