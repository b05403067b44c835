/*
 * Builds a map from lower-cased look guid to that look's id and page url. It reads the "results"
 * array from the json the superclass built from the body, once, in the constructor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** For each look (by lower-cased guid), its id and the page about it: {"results": [{"guid", "id", "url"}]}. */
public class LookStatusResponse extends BaseResponse {
    private final Map<String, LookInfo> looks = new HashMap<>();

    public LookStatusResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray results = json.optJSONArray("results");
        // A missing "results" array leaves the map empty. Entries that aren't objects, or have no
        // guid or an empty one, are skipped.
        for (int i = 0; results != null && i < results.length(); ++i) {
            JSONObject entry = results.optJSONObject(i);
            if (entry != null && !entry.optString("guid").isEmpty()) {
                // Guids that differ only in case share one key, and the later entry wins. A
                // missing id becomes -1 and a missing url an empty string. Look-ups must
                // lower-case with Locale.US to match.
                looks.put(entry.optString("guid").toLowerCase(Locale.US), new LookInfo(entry.optLong("id", -1L), entry.optString("url")));
            }
        }
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, LookInfo> getLooks() {
        return looks;
    }

    public static final class LookInfo {
        public final long id;
        public final String url;

        LookInfo(long id, String url) {
            this.id = id;
            this.url = url;
        }
    }
}
