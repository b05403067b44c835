package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import org.json.JSONObject;

/** A makeup category as the server lists it, kept as its JSON. */
public class MakeupCategory {
    private final JSONObject json;

    public MakeupCategory(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
