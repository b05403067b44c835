package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The state of the makeup category tree as the server reports it: its version and, for each
 * category (by id, nested), its name, sort order, whether it is on and how it is shown.
 * JSON: {"version": n, "categories": [{"id", "name", "sortOrder", "enabled", "mode",
 * "children": [...]}]}.
 */
public class MKCategoryV2Status {
    /** How a category's items are shown. */
    public enum CategoryMode {
        NORMAL,
        HIDDEN,
        NEW;

        static CategoryMode of(String name) {
            try {
                return valueOf(name.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return NORMAL;
            }
        }
    }

    private final JSONObject json;
    private final long version;
    private final Map<Long, CategoryItem> categories;

    public MKCategoryV2Status(JSONObject json) {
        this.json = json;
        this.version = json.optLong("version", -1L);
        this.categories = parse(json.optJSONArray("categories"));
    }

    private static Map<Long, CategoryItem> parse(JSONArray array) {
        Map<Long, CategoryItem> map = new LinkedHashMap<>();
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                CategoryItem item = new CategoryItem(object);
                map.put(item.getId(), item);
            }
        }
        return map;
    }

    public long getVersion() {
        return version;
    }

    public Map<Long, CategoryItem> getCategoryMap() {
        return Collections.unmodifiableMap(categories);
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(json.toString());
    }

    /** A category of the tree with its child categories. */
    public static final class CategoryItem {
        private final long id;
        private final String name;
        private final int sortOrder;
        private final boolean enabled;
        private final CategoryMode mode;
        private final Map<Long, CategoryItem> children;

        CategoryItem(JSONObject json) {
            this.id = json.optLong("id", -1L);
            this.name = json.optString("name");
            this.sortOrder = json.optInt("sortOrder");
            this.enabled = json.optBoolean("enabled", true);
            this.mode = CategoryMode.of(json.optString("mode", "NORMAL"));
            this.children = parse(json.optJSONArray("children"));
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public CategoryMode getMode() {
            return mode;
        }

        public Map<Long, CategoryItem> getChildMap() {
            return Collections.unmodifiableMap(children);
        }
    }
}
