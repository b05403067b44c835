package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.metadata;

import org.json.JSONObject;

/** A category of the category page response, kept as its JSON. */
public class MascaraController {
    private final JSONObject json;

    public MascaraController(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
