package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model;

import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URI;

/**
 * A beauty tip film as the server lists it: {"filmId", "description", "linkUrl", "source"
 * (e.g. "Youtube"), "thumbnailUrl"}.
 */
public class FilmMetadata {
    protected final JSONObject json;

    public FilmMetadata(JSONObject json) {
        this.json = json;
    }

    private static URI toUri(String url) {
        return TextUtils.isEmpty(url) ? null : URI.create(url);
    }

    public long getId() {
        return json.optLong("filmId", -1L);
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public String getSource() {
        return json.optString("source", "");
    }

    /** The film's page, or null when it has none. */
    public URI getLinkUrl() {
        return toUri(json.optString("linkUrl", ""));
    }

    public URI getThumbnailUrl() {
        return toUri(json.optString("thumbnailUrl", ""));
    }

    public URI getThumbnailUri() {
        return getThumbnailUrl();
    }
}
