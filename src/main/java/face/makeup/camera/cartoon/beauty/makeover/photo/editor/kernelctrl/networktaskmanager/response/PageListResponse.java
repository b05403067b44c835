/*
 * Maps page records from a "pages" array by their "id" and answers lookups with a shared EMPTY
 * record for unknown ids. PageLookup offers the same lookup over either a response's map or any
 * map a caller supplies.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageListResponse extends IdsInfoResponse {
    /**
     * Set on every constructor path: an empty immutable map on a non-OK status or absent "pages".
     */
    private Map<String, PageInfo> pages;

    public PageListResponse(final String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            this.pages = Collections.emptyMap();
            return;
        }

        JSONArray pages = json.optJSONArray("pages");
        if (pages != null) {
            this.pages = new HashMap<String, PageInfo>(pages.length());
            for (int i = 0; i < pages.length(); i++) {
                JSONObject pageObj = pages.optJSONObject(i);
                if (pageObj == null) {
                    continue;
                }
                PageInfo page = new PageInfo(pageObj);
                // The key uses optString, so an entry without "id" is stored under the empty
                // string while its PageInfo id reads "0"; later duplicates replace earlier ones.
                this.pages.put(pageObj.optString("id"), page);
            }
        } else {
            this.pages = Collections.emptyMap();
        }
    }

    public static class PageInfo {
        public final JSONObject json;
        public final String id;
        public final URI pageUrl;
        public final String pageZipUrl;

        // Returned for ids that have no page.
        static final PageInfo EMPTY = new PageInfo(new JSONObject());

        public PageInfo(JSONObject json) {
            this.json = json;
            this.id = json.optString("id", "0");
            this.pageUrl = URI.create(json.optString("pageURL", "http://none"));
            this.pageZipUrl = json.optString("pageZipURL");
        }
    }

    /**
     * Returns EMPTY instead of null for an id with no entry.
     */
    public PageInfo getPage(final String eventId) {
        if (!pages.containsKey(eventId)) {
            return PageInfo.EMPTY;
        }
        return pages.get(eventId);
    }

    public static final class PageLookup {

        private final Map<String, PageInfo> pages;

        private PageLookup(Map<String, PageInfo> pages) {
            // Rejects a null map at construction, so getPage can use it without checks.
            this.pages = Objects.requireNonNull(pages);
        }

        public PageInfo getPage(final String eventId) {
            if (!pages.containsKey(eventId)) {
                return PageInfo.EMPTY;
            }
            return pages.get(eventId);
        }

        public static PageLookup fromResponse(PageListResponse response) {
            // Shares the response's own map rather than a copy.
            return new PageLookup(response.pages);
        }

        public static PageLookup of(Map<String, PageInfo> pages) {
            return new PageLookup(pages);
        }

    }
}
