package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model;

import android.graphics.Rect;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A beauty category as the server lists it: {"categoryId", "name", "longName", "coverImgURL",
 * banner rectangle "x", "y", "w", "h" and text rectangle "textX", "textY", "textW", "textH"}.
 */
public class CategoryMetadata {
    protected final JSONObject json;

    public CategoryMetadata(JSONObject json) {
        this.json = json;
    }

    public CategoryMetadata(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public JSONObject getJson() {
        return json;
    }

    public long getId() {
        return json.optLong("categoryId", -1L);
    }

    public long getCategoryId() {
        return getId();
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getLongName() {
        return json.optString("longName", "");
    }

    public URI getCoverUri() {
        String url = json.optString("coverImgURL", "");
        return TextUtils.isEmpty(url) ? null : URI.create(url);
    }

    /** Where the category's banner goes on the category page. */
    public Rect getBannerRect() {
        int x = json.optInt("x");
        int y = json.optInt("y");
        return new Rect(x, y, x + json.optInt("w"), y + json.optInt("h"));
    }

    /** Where the category's name goes on its banner. */
    public Rect getTextRect() {
        int x = json.optInt("textX");
        int y = json.optInt("textY");
        return new Rect(x, y, x + json.optInt("textW"), y + json.optInt("textH"));
    }

    /** The category for a log line; the position is added when it is not negative. */
    public String toDebugString(long position) {
        return "{id=" + getId() + ", name=" + getName() + (position >= 0 ? ", position=" + position : "") + "}";
    }
}
