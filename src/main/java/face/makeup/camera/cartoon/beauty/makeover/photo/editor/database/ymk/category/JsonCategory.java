/*
 * Builds a category from a JSON object by reading four required keys once in the constructor and
 * returning them through the overridden getters. It also exposes a max film id, which the base
 * type lacks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.Category;
import org.json.JSONObject;

public class JsonCategory extends Category {
    private final long categoryId;
    private final long maxFilmId;
    private final boolean showNew;
    private final long lastModified;

    /**
     * A missing key, or a value that org.json cannot convert, makes the getter throw. Construction
     * then fails instead of falling back to the base class's -1 and false.
     */
    public JsonCategory(JSONObject jo) throws Exception {
        this.categoryId = jo.getLong("categoryId");
        this.maxFilmId = jo.getLong("maxFilmId");
        this.showNew = jo.getBoolean("showNew");
        this.lastModified = jo.getLong("lastModified");
    }

    @Override
    public long getCategoryId() {
        return categoryId;
    }

    public long getMaxFilmId() {
        return maxFilmId;
    }

    @Override
    public boolean isShowNew() {
        return showNew;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
