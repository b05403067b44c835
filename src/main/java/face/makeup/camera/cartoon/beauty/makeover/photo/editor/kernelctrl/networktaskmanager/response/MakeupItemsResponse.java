/*
 * Parses a page of makeup item metadata from "itemList", optionally appending it after items
 * already loaded, and keeps the server's totalCount.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeupItemsResponse extends BaseResponse {

    private List<MakeupItemMetadata> items;
    private int totalCount;

    /**
     * Leaves items null and totalCount 0, since no JSON is read.
     */
    public MakeupItemsResponse() {
        super();
    }

    public MakeupItemsResponse(final String jsonStr) throws IOException, JSONException {
        this(jsonStr, null);
    }

    public MakeupItemsResponse(final String jsonStr, final List<MakeupItemMetadata> old)
            throws IOException, JSONException {
        super(jsonStr);
        // Passing old lets pages accumulate: with 20 old items and 10 new ones, the list holds the
        // old ones at indexes 0 to 19 and the new ones at 20 to 29.
        loadItems(old, old != null ? old.size() : 0);
    }

    private void loadItems(final List<MakeupItemMetadata> old, final int oldSize) throws JSONException {
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // On a non-OK status the old items are dropped too, so callers see null rather than
            // the previous list.
            items = null;
            totalCount = 0;
            return;
        }

        JSONArray result = this.json.getJSONArray("itemList");
        items = new ArrayList<>(oldSize + result.length());
        if(oldSize != 0) {
            items.addAll(old);
        }

        for (int i = 0; i < result.length(); ++i) {
            try {
                MakeupItemMetadata item = new MakeupItemMetadata((JSONObject) result.get(i));
                items.add(item);
            } catch (JSONException e){
                // A null placeholder keeps each server entry at its own index, so callers must
                // allow null elements.
                items.add(null);
                e.printStackTrace();
            }
        }

        // Without this key totalCount stays 0.
        if (this.json.has("totalCount")) {
            totalCount = json.getInt("totalCount");
        }
    }

    public List<MakeupItemMetadata> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
