package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.CategoryMetadata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

    /** The categories of the page's "categoryList", in order; none when the list is missing. */
    public List<CategoryMetadata> getCategories() {
        List<CategoryMetadata> categories = new ArrayList<>();
        JSONArray array = json.optJSONArray("categoryList");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            if (category != null) {
                categories.add(new CategoryMetadata(category));
            }
        }
        return categories;
    }
}
