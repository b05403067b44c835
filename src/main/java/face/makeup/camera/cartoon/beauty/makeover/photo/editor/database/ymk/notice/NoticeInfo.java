package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice;

import org.json.JSONObject;

import java.util.Date;

/**
 * A notice of the notice list response: {"noticeId", "feature", "featureDescription",
 * "actionName", "actionUrl", "publishDate" (ms)}.
 */
public class NoticeInfo extends NoticeEntity {
    public NoticeInfo(JSONObject json) {
        super(json.optLong("noticeId", -1L),
                json.optString("feature", ""),
                json.optString("featureDescription", ""),
                json.optString("actionName", ""),
                json.optString("actionUrl", ""),
                new Date(json.optLong("publishDate", 0L)));
    }
}
