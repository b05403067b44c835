package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads;

import org.json.JSONObject;

/** An item of a result list (an ad unit's entry), kept as the server's JSON. */
public class ItemInfo {
    private final JSONObject json;

    public ItemInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
