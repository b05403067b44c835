/*
 * Reads a look result from a JSON string: class ID, confidence, look GUID, pattern ID and SKU
 * fields. Each one goes through an opt getter, so absent keys give defaults instead of throwing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LookResult extends AiTransferResponse {
    public final int classId;
    public final double conf;
    public final String lookGuid;
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;

    private final JSONObject json;

    public LookResult(String result) throws IOException, JSONException {
        json = new JSONObject(result);
        classId = json.optInt("class_id");
        // An absent conf yields NaN from optDouble, not 0.
        conf = json.optDouble("conf");
        lookGuid = json.optString("look_guid");
        patternId = readPatternId(json);
        skuType = json.optString("sku_type");
        skuGuid = json.optString("sku_guid");
        skuItemGuid = json.optString("sku_item_guid");
    }

    private static String readPatternId(JSONObject json) {
        String patternId = json.optString("pattern_id");
        // A pattern_id whose text is "null" in any letter case becomes an empty string, which
        // matches what optString gives for a missing key.
        if ("null".equalsIgnoreCase(patternId)) {
            return "";
        } else {
            return patternId;
        }
    }
}
