/*
 * Maps product guids to shopping links from a "resultList" array. On a non-OK status no parsing
 * happens and getShoppingLinks returns null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingLinksResponse extends BaseResponse {

    private Map<String, String> shoppingLinks;

    public ShoppingLinksResponse(final String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        shoppingLinks = parseShoppingLinks(json);
    }

    public Map<String, String> getShoppingLinks() {
        return shoppingLinks;
    }

    /**
     * Public and static so a caller can parse an already loaded object; a JSONException is printed
     * and the entries read before it are returned.
     */
    public static Map<String, String> parseShoppingLinks(final JSONObject json) {
        Map<String, String> resultLinkMap = new HashMap<>();
        try {
            JSONArray resultList = json.getJSONArray("resultList");
            for (int i = 0; i < resultList.length(); ++i) {
                // Missing fields read as empty strings, so entries without a guid share the key ""
                // and a later guid replaces an earlier one.
                resultLinkMap.put(((JSONObject) resultList.get(i)).optString("guid"),
                                  ((JSONObject) resultList.get(i)).optString("shoppingLink"));
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return resultLinkMap;
    }

}
