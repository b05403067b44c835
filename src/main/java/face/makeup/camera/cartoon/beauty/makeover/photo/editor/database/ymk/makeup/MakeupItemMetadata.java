package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A makeup item (look or template) as the server lists it, kept as its JSON.
 * JSON keys: guid, itemguid, tid, name, displayname, alternatename, status (0 ok, 1 not found,
 * 2 version too low), statuscode, versionstatus, version, timestamp, downloadurl, filesize,
 * thumbnailurl, imageurl, inplacepath, filterguid, eventlabel, publishdate and expireddate (ms),
 * locked, livesupported, photosupported, components [{guid, filesize}], looks [{name, imageurl}].
 */
public class MakeupItemMetadata {
    public static final int STATUS_CODE_NOT_FOUND = 1;

    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata(new JSONObject());

    private final JSONObject json;

    public MakeupItemMetadata(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public MakeupItemMetadata(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public static boolean isEmpty(MakeupItemMetadata metadata) {
        return metadata == null || metadata == EMPTY || TextUtils.isEmpty(metadata.getGuid());
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONObject toJson() {
        return json;
    }

    /** A copy to hand to a download, so the download doesn't see later changes of this one. */
    public MakeupItemMetadata toDownloadMetadata() {
        try {
            return new MakeupItemMetadata(new JSONObject(json.toString()));
        } catch (JSONException e) {
            return this;
        }
    }

    public String getGuid() {
        return json.optString("guid", "");
    }

    /** The look's id: its guid. */
    public String getId() {
        return getGuid();
    }

    /** The guid of the item in its collection; an item not in one uses its own guid. */
    public String getItemGuid() {
        return json.optString("itemguid", getGuid());
    }

    public long getTid() {
        return json.optLong("tid", -1L);
    }

    /** The template id the item is stored under. */
    public long getType() {
        return getTid();
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getDisplayName() {
        return json.optString("displayname", getName());
    }

    public String getAlternateName() {
        return json.optString("alternatename", "");
    }

    public int getStatus() {
        return json.optInt("status", 0);
    }

    public int getStatusCode() {
        return json.optInt("statuscode", 0);
    }

    public int getVersionStatus() {
        return json.optInt("versionstatus", 0);
    }

    public long getVersion() {
        return json.optLong("version", 0L);
    }

    public long getTimestamp() {
        return json.optLong("timestamp", 0L);
    }

    public String getDownloadUrl() {
        return json.optString("downloadurl", "");
    }

    public URI getDownloadUri() {
        return toUri(getDownloadUrl());
    }

    /** What identifies the item's download: its download URL. */
    public String getDownloadId() {
        return getDownloadUrl();
    }

    public long getFileSize() {
        return json.optLong("filesize", 0L);
    }

    public String getThumbnailUrl() {
        return json.optString("thumbnailurl", "");
    }

    public URI getThumbnailUri() {
        return toUri(getThumbnailUrl());
    }

    public URI getImageUri() {
        return toUri(json.optString("imageurl", ""));
    }

    public String getInplacePath() {
        return json.optString("inplacepath", "");
    }

    public String getFilterGuid() {
        return json.optString("filterguid", "");
    }

    public String getEventLabel() {
        return json.optString("eventlabel", "");
    }

    /** When the item was published. */
    public Calendar getDisplayInfo() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(json.optLong("publishdate", 0L));
        return calendar;
    }

    /** When the item expires, or null when it doesn't. */
    public Calendar getExtraInfo() {
        long expired = json.optLong("expireddate", 0L);
        if (expired <= 0L) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expired);
        return calendar;
    }

    public boolean isLocked() {
        return json.optBoolean("locked", false);
    }

    public boolean isLiveSupported() {
        return json.optBoolean("livesupported", true);
    }

    public boolean isPhotoSupported() {
        return json.optBoolean("photosupported", true);
    }

    public List<Component> getComponents() {
        JSONArray array = json.optJSONArray("components");
        if (array == null) {
            return Collections.emptyList();
        }
        List<Component> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(new Component(object));
            }
        }
        return list;
    }

    /** The images of the looks the item holds, in the order of getLookNames(). */
    public List<URI> getLookImageUris() {
        List<URI> list = new ArrayList<>();
        JSONArray looks = json.optJSONArray("looks");
        for (int i = 0; looks != null && i < looks.length(); ++i) {
            JSONObject look = looks.optJSONObject(i);
            list.add(look == null ? null : toUri(look.optString("imageurl", "")));
        }
        return list;
    }

    public List<String> getLookNames() {
        List<String> list = new ArrayList<>();
        JSONArray looks = json.optJSONArray("looks");
        for (int i = 0; looks != null && i < looks.length(); ++i) {
            JSONObject look = looks.optJSONObject(i);
            list.add(look == null ? "" : look.optString("name", ""));
        }
        return list;
    }

    private static URI toUri(String url) {
        return TextUtils.isEmpty(url) ? null : URI.create(url);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** A part of an item downloaded on its own. */
    public static final class Component {
        private final JSONObject json;

        Component(JSONObject json) {
            this.json = json;
        }

        public String getGuid() {
            return json.optString("guid", "");
        }

        public long getFileSize() {
            return json.optLong("filesize", 0L);
        }
    }
}
