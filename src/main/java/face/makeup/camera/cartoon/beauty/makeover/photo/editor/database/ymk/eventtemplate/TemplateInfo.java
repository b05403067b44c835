package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Date;

/**
 * A template as the server lists it. Fields (JSON keys): tid, guid, type (a CategoryType name),
 * downloadurl, filesize, publishdate and expireddate (ms), isnew, promotion, ext2, ext3.
 */
public class TemplateInfo {
    public final long ext3;
    public final String ext2;

    private final JSONObject json;

    public TemplateInfo(JSONObject json) {
        this.json = json;
        this.ext3 = json.optLong("ext3", -1L);
        this.ext2 = json.optString("ext2", "");
    }

    public TemplateInfo(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public JSONObject getJson() {
        return json;
    }

    public long getTid() {
        return json.optLong("tid", -1L);
    }

    public String getGuid() {
        return json.optString("guid", "");
    }

    /** The category; an unknown or missing type gives null. */
    public CategoryType getType() {
        try {
            return CategoryType.valueOf(json.optString("type", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public URI getDownloadUri() {
        String url = json.optString("downloadurl", "");
        return url.isEmpty() ? null : URI.create(url);
    }

    public long getFileSize() {
        return json.optLong("filesize", 0L);
    }

    public Date getPublishDate() {
        return new Date(json.optLong("publishdate", 0L));
    }

    /** The expiry; a template without one never expires (Long.MAX_VALUE). */
    public Date getExpiredDate() {
        return new Date(json.optLong("expireddate", Long.MAX_VALUE));
    }

    public boolean isNew() {
        return json.optBoolean("isnew", false);
    }

    public boolean isPromotion() {
        return json.optBoolean("promotion", false);
    }
}
