package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category;

import org.json.JSONObject;

/** One item of a category page, as the server gave it. */
public class CategoryItem {
    private final long categoryId;
    private final JSONObject json;

    public CategoryItem(long categoryId, JSONObject json) {
        this.categoryId = categoryId;
        this.json = json == null ? new JSONObject() : json;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public JSONObject getJson() {
        return json;
    }
}
