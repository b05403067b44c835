package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;

import java.util.Date;

/** The notice list request for items since a date, as the notice cache keys it. */
public final class ItemsFromDateRequests {
    private ItemsFromDateRequests() {
    }

    public static RequestProvider buildRequest(Date since, int page, int pageSize) {
        return NoticeRequests.buildNoticeRequest(since, page, pageSize);
    }
}
