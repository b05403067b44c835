/*
 * Parses a reply's "result" array into ItemInfo objects, using a public static parser that works
 * on any JSONObject holding that array.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.ItemInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultListResponse extends BaseResponse {

    private final List<ItemInfo> results;

    public ResultListResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        // A non-OK status leaves results null rather than empty.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.results = null;
            return;
        }

        this.results = parseResults(this.json);
    }

    public static List<ItemInfo> parseResults(JSONObject json) throws JSONException {
        // A missing "result" array throws JSONException to the caller, while entries that fail to
        // become ItemInfo are dropped without logging. For example, 4 entries with one bad one
        // yield a list of 3.
        JSONArray results = json.getJSONArray("result");
        int dataCount = results.length();
        List<ItemInfo> result = new ArrayList(dataCount);

        for (int i = 0; i < dataCount; i++) {
            try {
                ItemInfo info = new ItemInfo(results.getJSONObject(i));
                result.add(info);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
