package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku;

import org.json.JSONObject;

/** The server's change counter for one SKU type: {"id": type id, "status": number}. */
public class SkuStatus {
    private final String id;
    private final int status;

    public SkuStatus(JSONObject json) {
        this.id = json.optString("id");
        this.status = json.optInt("status");
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }
}
