package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata;

import org.json.JSONObject;

/** A film of a beauty category, as its grid shows it. */
public class VendorLabel extends FilmMetadata {
    public VendorLabel(JSONObject json) {
        super(json);
    }
}
