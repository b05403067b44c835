/*
 * Requests customer info for a set of ids and parses the reply into a GetCustomerInfoResponse. The
 * provider joins the ids with joinCustomerIds each time get() runs. The parser passes any
 * Throwable from the response constructor through ExceptionUtils.unchecked and throws the result.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public final class CustomerRequests {

    // Customer IDs are sent as one comma-separated value
    public static RequestProvider buildCustomerRequest(final Collection<String> ids) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getCustomerInfoUrl());
                params.add("customerIds", joinCustomerIds(ids));
                return params;
            }
        };
    }

    static ResponseConverter<GetCustomerInfoResponse> customerResponseParser() {
        return new ResponseConverter<GetCustomerInfoResponse>() {
            @Override
            public GetCustomerInfoResponse convert(String s) {
                return parse(s);
            }

            private GetCustomerInfoResponse parse(String s) {
                try {
                    return new GetCustomerInfoResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }

    /**
     * Returns "" for an empty collection. Otherwise it returns the ids in iteration order with a
     * comma between neighbours and none at either end, so ["7", "9", "12"] gives "7,9,12". A null
     * element is appended as the text null.
     */
    private static String joinCustomerIds(Collection<String> ids) {
        if (ids.size() <= 0) {
            return "";
        }

        Iterator<String> iterator = ids.iterator();
        StringBuilder buf = new StringBuilder();
        // The first id is appended before the loop so that each later id can be preceded by a
        // comma. The empty check above keeps next() from throwing NoSuchElementException.
        buf.append(iterator.next());

        while (iterator.hasNext()) {
            buf.append(",");
            buf.append(iterator.next());
        }

        return buf.toString();
    }
}
