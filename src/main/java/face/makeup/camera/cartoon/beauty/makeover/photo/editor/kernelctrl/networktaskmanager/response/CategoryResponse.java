package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.JsonCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MKCategoryV2Status;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The server's status of the content the app shows ("getStatus"): beauty categories, the makeup
 * category tree, makeup content version, and per-type SKU change counters.
 * JSON keys: lastModified, categoryList [JsonCategory], categoryStatus (MKCategoryV2Status),
 * mk_status ({"version"}), skuStatus [{"id", "status"}], skuCheckKey.
 */
public class CategoryResponse extends NoticeResponse {
    private final JSONObject json;

    public CategoryResponse(String responseBody) throws JSONException {
        this.json = new JSONObject(responseBody);
    }

    public JSONObject getJson() {
        return json;
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0L);
    }

    public String getSkuCheckKey() {
        return json.optString("skuCheckKey");
    }

    /** The newest notice and extras ids, and the brand order and product units list sequence numbers. */
    public long getNoticeId() {
        return json.optLong("noticeId", 0L);
    }

    public long getExtrasId() {
        return json.optLong("extrasId", 0L);
    }

    public long getBrandOrderSeqNum() {
        return json.optLong("brandOrderSeqNum", 0L);
    }

    public long getProductUnitsSeqNum() {
        return json.optLong("productUnitsSeqNum", 0L);
    }

    /** The beauty categories; entries that don't parse are left out. */
    public Collection<JsonCategory> getCategories() {
        List<JsonCategory> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("categoryList");
        for (int i = 0; array != null && i < array.length(); ++i) {
            try {
                list.add(new JsonCategory(array.getJSONObject(i)));
            } catch (Exception ignored) {
                // a malformed category is skipped
            }
        }
        return list;
    }

    /** The makeup category tree's state, or null when the response has none. */
    public MKCategoryV2Status getCategoryStatus() {
        JSONObject status = json.optJSONObject("categoryStatus");
        return status == null ? null : new MKCategoryV2Status(status);
    }

    public MKStatusInfo getMKStatus() {
        JSONObject status = json.optJSONObject("mk_status");
        return status == null ? null : new MKStatusInfo(status);
    }

    public JSONArray getSkuStatusJsonArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        return array == null ? new JSONArray() : array;
    }

    public List<SkuStatus> getSkuStatusList() {
        return parseSkuStatusList(getSkuStatusJsonArray());
    }

    public static List<SkuStatus> parseSkuStatusList(JSONArray array) {
        List<SkuStatus> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(new SkuStatus(object));
            }
        }
        return list;
    }

    /** The makeup content version of the server. */
    public static final class MKStatusInfo {
        private final JSONObject json;

        public MKStatusInfo(JSONObject json) {
            this.json = json;
        }

        public long getVersion() {
            return json.optLong("version", -1L);
        }

        public JSONObject toJSON() {
            return json;
        }
    }
}
