/*
 * Parses a response that pairs buttons with posts into a map from buttonId to postId; on a non-OK
 * status results stays null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultMapResponse extends BaseResponse {

    private Map<String, Long> results;

    public ResultMapResponse(String buttons) throws IOException, JSONException {
        super(buttons);

        if (status != YMKNetworkAPI.ResponseStatus.OK)
        {
            return;
        }

        results = parseResults(json);
    }

    public Map<String, Long> getResults() {
        return results;
    }

    /**
     * Static, so it parses any JSON object with a "resultList". A missing list is printed and
     * gives an empty map. Absent keys default to "" and absent values to 0, and a repeated
     * buttonId keeps the last postId: entries ("a", 5) then ("a", 7) give {a=7}.
     */
    public static Map<String,Long> parseResults(JSONObject json)
    {
        Map<String, Long> resultMap = new HashMap<>();
        JSONArray array = null;
        try
        {
            array = json.getJSONArray("resultList");
            for (int i=0; i<array.length(); i++)
            {
                resultMap.put(((JSONObject) array.get(i)).optString("buttonId"),((JSONObject) array.get(i)).optLong("postId"));
            }

        }
        catch (final JSONException e)
        {
            e.printStackTrace();
        }

        return resultMap;
    }
}
