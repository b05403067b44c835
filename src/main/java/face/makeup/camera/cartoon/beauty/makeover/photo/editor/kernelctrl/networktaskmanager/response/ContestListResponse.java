/*
 * Turns a reply's "contestList" array into ContestEntry objects, or wraps entries already in hand
 * with an OK status. Each entry keeps its source JSON, so toContentValues can build a database row
 * with the parsed columns plus the full JSON text.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestListResponse extends BaseResponse  {

    private final List<ContestEntry> contests;

    public ContestListResponse(String responseBody)
            throws IOException, JSONException {
        super(responseBody);

        this.contests = new ArrayList<>();
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        JSONArray contestList = this.json.optJSONArray("contestList");

        // A missing "contestList" gives a count of 0, so an OK reply without the array yields an
        // empty list instead of throwing.
        int entryCount = (null != contestList) ? contestList.length() : 0;
        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
            this.contests.add(new ContestEntry(contestList.getJSONObject(entryIndex)));
        }
    }

    /**
     * Uses the no-arg BaseResponse constructor, so the status is OK while body and json are null.
     * The given entries are copied into a new list, and a null argument makes addAll throw
     * NullPointerException.
     */
    public ContestListResponse(List<ContestEntry> contestEntries) {
        super();

        contests = new ArrayList<>();
        this.contests.addAll(contestEntries);
    }

    public List<ContestEntry> getContests() {
        return contests;
    }

    static public class ContestEntry {

        private final JSONObject    json;

        public final String         guid;

        public final int            contestId;
        public final String         imageUrl;
        public final long           endDate;

        public ContestEntry(JSONObject json) {
            this.json    = json;

            // The opt getters fall back to "" for missing strings and 0 for missing numbers, so an
            // entry with missing fields still builds.
            this.guid    = json.optString("guid");
            this.contestId = json.optInt("contestId");
            this.imageUrl  = json.optString("imageURL");
            this.endDate   = json.optLong("endDate");
        }

        public ContentValues toContentValues()  {
            ContentValues values = new ContentValues();
            values.put("ContestId",     contestId);
            values.put("ContestGUID",   guid);
            values.put("ContestEndDate",endDate);

            values.put("JsonString",    this.json.toString());

            values.put("Ext_1", "");
            values.put("Ext_2", "");

            return values;
        }
    }
}
