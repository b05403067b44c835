package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-locale settings of makeup items: for each item guid, the page that shows how to use it.
 * JSON: {"status": "OK", "results": [{"guid": ..., "url": ...}, ...]}.
 */
public class LocaleConfigResponse extends BaseResponse {
    private final Map<String, Item> items = new HashMap<>();

    public LocaleConfigResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        JSONArray results = json.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); ++i) {
            JSONObject entry = results.optJSONObject(i);
            if (entry != null && !entry.optString("guid").isEmpty()) {
                Item item = new Item(entry.optString("guid"), entry.optString("url"));
                items.put(item.guid.toLowerCase(Locale.US), item);
            }
        }
    }

    /** The items by lower-cased guid; a null response gives an empty map. */
    public static Map<String, Item> toItemMap(LocaleConfigResponse response) {
        return response == null ? Collections.<String, Item>emptyMap() : Collections.unmodifiableMap(response.items);
    }

    public static final class Item {
        public final String guid;
        public final String url;

        Item(String guid, String url) {
            this.guid = guid;
            this.url = url;
        }
    }
}
