/*
 * Parses notices and a total count from a reply. The two-argument constructor places a
 * caller-supplied collection of already parsed notices ahead of the newly read ones, and
 * getNotices exposes the result read-only.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice.NoticeEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice.NoticeInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListResponse extends BaseResponse {

    private static final String TAG = "ao";

    Collection<NoticeInfo>   notices;
    private long                totalCount;

    /**
     * The implicit BaseResponse() call gives an OK status with no JSON, leaving notices null and
     * totalCount 0.
     */
    public NoticeListResponse() {
    }

    public NoticeListResponse(
            String responseBody)
            throws IOException, JSONException {

        this(responseBody,
                null);
    }

    public NoticeListResponse(
            String responseBody,
            Collection<NoticeInfo> parsedNotices)
            throws IOException, JSONException {

        super(responseBody);

        // A null collection counts as 0, so parseNotices skips the addAll and never dereferences
        // it.
        int numberOfNoticesToParse = (null == parsedNotices) ? 0 : parsedNotices.size();
        parseNotices(parsedNotices,
                numberOfNoticesToParse);
    }

    private void parseNotices(
            Collection<NoticeInfo> parsedNotices,
            int currentNoticeCount)
            throws IOException, JSONException {

        // The result is marked with null notices and a totalCount of -1, which callers can tell
        // apart from a real count of 0.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.notices = null;
            this.totalCount = -1;
            return;
        }

        JSONObject json = this.json;
        // A missing "notices" array throws JSONException out of the constructor, unlike a bad
        // single entry.
        JSONArray noticesJson = json.getJSONArray("notices");

        this.notices = new ArrayList<NoticeInfo>();

        /* Keep the previously parsed notices ahead of the new ones */
        if (0 != currentNoticeCount) {
            notices.addAll(parsedNotices);
        }

        // With 2 previous notices and 3 array entries of which one fails, the list ends with 4:
        // the 2 old ones first, then the 2 new ones in array order.
        for (int i = 0; i < noticesJson.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) noticesJson.get(i);
                NoticeInfo noticeInfo = new NoticeInfo(jsonObject);
                notices.add(noticeInfo);
            } catch (Exception e) {
                Log.logException(TAG, "parse notice metadata exception", e);
            }
        }

        // This is the server's figure, read after the entries, and it need not equal the list
        // size; a missing key throws JSONException.
        this.totalCount = json.getInt("totalCount");
    }

    public Collection<NoticeEntity> getNotices() {
        // With no notices parsed (a non-OK status, or the default constructor) the result is empty.
        return this.notices == null ? java.util.Collections.<NoticeEntity>emptyList()
                : java.util.Collections.<NoticeEntity>unmodifiableCollection(this.notices);
    }

    public long getTotalCount() {
        return totalCount;
    }
}
