/*
 * Parses a file listing response into FileEntry records kept two ways: a list in server order, and
 * a map by name that getUrl searches. When status is not OK or "items" is absent, both stay empty;
 * entries that are not JSON objects are skipped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import com.pf.common.utility.CollectionUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListResponse extends BaseResponse {

    /**
     * Plain mutable record; missing keys give an empty name and a lastModified of 0 through the
     * org.json opt getters.
     */
    public static class FileEntry {
        public String name;
        public URI url;
        public long lastModified;
    }

    private List<FileEntry> items = new ArrayList<FileEntry>(0);
    private Map<String, FileEntry> itemsByName = new HashMap<String, FileEntry>();

    public FileListResponse(String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            this.items = new ArrayList<FileEntry>(0);
            this.itemsByName = new HashMap<String, FileEntry>();
            return;
        }

        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            this.items = new ArrayList<FileEntry>(items.length());
            this.itemsByName = new HashMap<String, FileEntry>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemObj = items.optJSONObject(i);
                if (itemObj == null) {
                    continue;
                }
                FileEntry item = new FileEntry();
                item.name = itemObj.optString("name");
                String url = itemObj.optString("url");
                item.url = url != null ? URI.create(url) : null;
                item.lastModified = itemObj.optLong("lastModified");

                this.items.add(item);
                // With duplicate names the list keeps every entry while the map keeps only the
                // last one read.
                this.itemsByName.put(item.name, item);
            }
        }
    }

    public List<FileEntry> getItems() {
        return this.items;
    }

    /**
     * Returns the stored URL as text, or an empty string when the map is empty or has no entry
     * under that name.
     */
    public String getUrl(String filename) {
        if (!CollectionUtils.isEmpty(itemsByName)){
            FileEntry file = itemsByName.get(filename) ;
            if ( file != null) {
                return file.url.toString();
            }
        }
        return "";
    }

}
