/*
 * Builds the notice list request and the parser for its reply. The provider makes a fresh URL with
 * the common parameters each time get() runs, so since, offset and count are captured once but
 * read at that later call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Unchecked;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;

import java.util.Date;

/** The notice list: notices published since a date, one page at a time. */
final class NoticeRequests {
    private NoticeRequests() {
    }

    /** Parameters: since (ms), offset (page index) and count (page size). */
    static RequestProvider buildNoticeRequest(final Date since, final int offset, final int count) {
        // The since date must not be null: it is first read inside get(), so a null fails there,
        // not when this method returns.
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getNoticeListUrl());
                YMKNetworkAPI.addCommonParams(request);
                // Sent as epoch milliseconds from Date.getTime(), so a date one second after the
                // epoch is sent as "1000".
                request.addParam("since", String.valueOf(since.getTime()));
                // ItemsFromDateRequests passes its page number here, so the server receives a page
                // index rather than an item offset.
                request.addParam("offset", String.valueOf(offset));
                request.addParam("count", String.valueOf(count));
                return request;
            }
        };
    }

    static ResponseConverter<NoticeListResponse> noticeResponseParser() {
        return new ResponseConverter<NoticeListResponse>() {
            @Override
            public NoticeListResponse convert(String response) {
                // Any failure while parsing the body, checked or not, is rethrown through
                // Unchecked.of instead of returning a partial response.
                try {
                    return new NoticeListResponse(response);
                } catch (Throwable throwable) {
                    throw Unchecked.of(throwable);
                }
            }
        };
    }
}
