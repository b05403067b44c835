/*
 * Parses a JSON body and maps each lower-cased tutorial guid to its post id, keeping the parsed
 * object too. The public constructor parses the text and hands the object to parsePostIds.
 * parsePostIds can also be called on an object that is already parsed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The community post of each tutorial: {"results": [{"guid", "postId"}]}, by lower-cased guid. */
public final class TutorialPostIdsResponse {
    private final JSONObject json;
    private final Map<String, Long> postIds;

    /**
     * Gives an empty object and an unmodifiable empty map.
     */
    private TutorialPostIdsResponse() {
        this.json = new JSONObject();
        this.postIds = Collections.emptyMap();
    }

    /** Reads the answer of the tutorial post request. */
    public TutorialPostIdsResponse(String response) throws org.json.JSONException {
        // Malformed text throws JSONException here, before any mapping.
        this.json = new JSONObject(response);
        this.postIds = parsePostIds(json);
    }

    public JSONObject getJson() {
        return json;
    }

    /** Post id by lower-cased tutorial guid. */
    public Map<String, Long> getPostIds() {
        return postIds;
    }

    public static Map<String, Long> parsePostIds(JSONObject json) {
        JSONArray results = json.optJSONArray("results");
        // With no "results" array the result is an unmodifiable empty map; otherwise it is a
        // HashMap. Callers shouldn't count on being able to change it.
        if (results == null) {
            return Collections.emptyMap();
        }
        Map<String, Long> map = new HashMap<>();
        for (int i = 0; i < results.length(); ++i) {
            JSONObject entry = results.optJSONObject(i);
            // An entry needs a non-empty guid and a "postId" key. A postId that isn't a number
            // becomes 0 through optLong, and guids that repeat, ignoring case, keep the last
            // value.
            if (entry != null && !entry.optString("guid").isEmpty() && entry.has("postId")) {
                map.put(entry.optString("guid").toLowerCase(Locale.US), entry.optLong("postId"));
            }
        }
        return map;
    }
}
