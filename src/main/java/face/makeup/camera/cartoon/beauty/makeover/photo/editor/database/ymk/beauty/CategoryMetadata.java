/*
 * Gives the beauty clean-up its own category type on top of the model base class, with no behavior
 * added.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty;

import org.json.JSONException;
import org.json.JSONObject;

/** A stored beauty category, as the clean-up reads it. */
public class CategoryMetadata extends face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.CategoryMetadata {
    public CategoryMetadata(JSONObject json) {
        super(json);
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public CategoryMetadata(String json) throws JSONException {
        super(json);
    }
}
