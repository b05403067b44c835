/*
 * Holds two request and parser pairs for string ids. buildReplacedEcLinkRequest sends ids and lang
 * to the page-list URL and pairs with replacedEcLinkResponseParser, which builds a
 * PageListResponse. buildReplacedEcLinkIdsRequest sends only ids to the replaced-EC-link URL and
 * pairs with replacedEcLinkIdsResponseParser, which builds a GetReplacedECLinkResponse. Each
 * provider formats its ids when get() runs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PageListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;

import java.util.Collection;
import java.util.Objects;

public final class ReplacedEcLinkRequests {

    static RequestProvider buildReplacedEcLinkRequest(final Collection<String> ids) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                // Despite the method's name, this request goes to the page-list URL, and its reply
                // is read as a PageListResponse.
                RequestParams params = new RequestParams(YMKNetworkAPI.getPageListUrl());
                params.add("ids", GuidListFormatter.format(ids));
                params.add("lang", Value.getLocaleCode());
                return params;
            }
        };
    }

    static ResponseConverter<PageListResponse> replacedEcLinkResponseParser() {
        return new ResponseConverter<PageListResponse>() {
            @Override
            public PageListResponse convert(String s) {
                return parse(s);
            }

            // A Throwable from the constructor is rethrown through ExceptionUtils.unchecked. A
            // null return from that helper makes requireNonNull throw a NullPointerException.
            private PageListResponse parse(String s) {
                try {
                    return new PageListResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

    static RequestProvider buildReplacedEcLinkIdsRequest(final Collection<String> ids) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                // Unlike the page-list request, no lang param is sent here, only the formatted
                // ids.
                RequestParams params = new RequestParams(YMKNetworkAPI.getReplacedEcLinkUrl());
                params.add("ids", GuidListFormatter.format(ids));
                return params;
            }
        };
    }

    static ResponseConverter<GetReplacedECLinkResponse> replacedEcLinkIdsResponseParser() {
        return new ResponseConverter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String s) {
                return parse(s);
            }

            // This uses the same rethrow pattern as the page-list parser, but the body becomes a
            // GetReplacedECLinkResponse.
            private GetReplacedECLinkResponse parse(String s) {
                try {
                    return new GetReplacedECLinkResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
