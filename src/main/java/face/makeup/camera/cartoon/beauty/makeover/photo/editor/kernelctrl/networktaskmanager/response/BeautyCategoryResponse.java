package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONObject;

/** A page of beauty categories, read against the category status it was asked with. */
public class BeautyCategoryResponse {
    private final CategoryResponse status;
    private final JSONObject json;

    public BeautyCategoryResponse(CategoryResponse status, JSONObject json) {
        this.status = status;
        this.json = json == null ? new JSONObject() : json;
    }

    public CategoryResponse getStatus() {
        return status;
    }

    public JSONObject getJson() {
        return json;
    }
}
