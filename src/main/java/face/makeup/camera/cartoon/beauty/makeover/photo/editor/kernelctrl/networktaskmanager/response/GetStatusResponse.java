package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * What changed on the server: the newest notice and extras ids, and the sequence numbers of the
 * brand order and product units lists (JSON keys noticeId, extrasId, brandOrderSeqNum,
 * productUnitsSeqNum).
 */
public class GetStatusResponse extends BaseResponse {
    public GetStatusResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }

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
}
