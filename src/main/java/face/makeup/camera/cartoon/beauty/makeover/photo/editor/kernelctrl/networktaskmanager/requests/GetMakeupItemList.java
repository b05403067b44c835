/*
 * Builds a paged request for the looks in one category, and a converter that parses the reply into
 * a MakeupItemsResponse. The provider adds default parameters, the template version, category id,
 * start index, page size, sort order and country, and always sets the type to "Look". Building is
 * deferred to get(), and a fresh request is made on each call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.Objects;

public class GetMakeupItemList {

    static RequestProvider getMakeupItemListRequest(
            final long categoryId, final int offset, final int count, final Order order) {
        return new RequestProvider() {
            @Override
            public HttpRequest get() {
                final HttpRequest request = new HttpRequest(YMKNetworkAPI.getMakeupItemListUrl());
                YMKNetworkAPI.appendDefaultParams(request);
                request.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                request.addParam("categoryId", String.valueOf(categoryId));
                // The offset is sent as "sindex" and count as the page size. For example, offset
                // 20 with count 10 asks for items 20 to 29, the third page of ten.
                request.addParam("sindex", String.valueOf(offset));
                request.addParam("count", String.valueOf(count));
                // order must not be null; its name string is what the server receives.
                request.addParam("order", order.name);
                AppIdentity.appendCountry(request, "country");
                request.addParam("type", "Look");
                return request;
            }
        };
    }

    static ResponseConverter<MakeupItemsResponse> getMakeupItemListConverter() {
        return new ResponseConverter<MakeupItemsResponse>() {
            @Override
            public MakeupItemsResponse convert(final String json) {
                try {
                    return new MakeupItemsResponse(json);
                } catch (Throwable e) {
                    // Any parse failure is rethrown through ExceptionWrapper.wrap, not returned as
                    // null.
                    throw Objects.requireNonNull(com.cyberlink.uma.internal.ExceptionWrapper.wrap(e));
                }
            }
        };
    }

    /**
     * Each constant carries the value sent in the "order" parameter, which here matches the
     * constant's own name.
     */
    public enum Order {
        TOP("TOP"),
        NEW("NEW");

        final String name;

        Order(final String name) {
            this.name = name;
        }
    }
}
