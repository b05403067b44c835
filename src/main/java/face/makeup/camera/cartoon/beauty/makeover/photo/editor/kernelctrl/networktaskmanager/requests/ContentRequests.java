/*
 * Builds the URL providers and response converters for two content queries: a paged content list
 * filtered by the query's order, category, brand and event, and a lookup of specific items by
 * GUID. Each provider is a lazy RequestProvider whose URL is assembled in get(), so values read
 * inside it, such as the query's types and the country, are read each time it is called, while the
 * captured arguments stay fixed from creation. Each parser wraps the raw response text in its
 * response object and rethrows any parse failure as an unchecked exception, so the failure reaches
 * the network layer.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CollageLayoutType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.ContentQuery;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.OrderType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContentByGuidsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TemplateListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.List;
import java.util.Objects;

final class ContentRequests {
    /**
     * index and count go out verbatim as the sindex and count parameters; nothing here checks
     * their range.
     */
    static RequestProvider createContentRequest(final ContentQuery query, final int index, final int count, final long customerId,
                                      final boolean isFriendContent, final String eventId, final String brandId,
                                      final String contentVer) {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                final OrderType orderType = query.getOrderType();
                final CategoryType categoryType = query.getCategoryType();
                final UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getContentListUrl());
                YMKNetworkAPI.addBasicParams(request);
                request.addParam("sindex", String.valueOf(index));
                request.addParam("count", String.valueOf(count));
                request.addParam("ordertype", orderType.name());
                request.addParam("categorytype", categoryType.name());
                // isFriendContent is sent as the literal string "true" or "false" under
                // beforeAfterFlag.
                request.addParam("beforeAfterFlag", String.valueOf(isFriendContent));
                request.addParam("eventId", String.valueOf(eventId));
                request.addParam("brandId", brandId);
                AppIdentity.appendCountry(request, "country");

                // Both the default SKU customer id and -2 leave the parameter out, so for either
                // value the server receives no customerId at all.
                if (customerId != SkuDefaults.DEFAULT.getCustomerId() && customerId != -2L) {
                    // Only add customer id to parameter when it is in a valid condition
                    request.addParam("customerId", String.valueOf(customerId));
                }

                // Only collage queries carry a collagelayout parameter; for a NONE layout the call
                // is still made, with null as the value, rather than being skipped.
                if (categoryType == CategoryType.COLLAGES) {
                    final CollageLayoutType collageLayoutType = query.getCollageLayoutType();
                    request.addParam("collagelayout", collageLayoutType != CollageLayoutType.NONE ? collageLayoutType.name() : null);
                }
                request.addParam("contentVer", contentVer);

                return request;
            }
        };
    }

    static ResponseConverter<TemplateListResponse> createContentParser() {
        return new ResponseConverter<TemplateListResponse>() {
            @Override
            public TemplateListResponse convert(final String content) {
                try {
                    return new TemplateListResponse(content);
                } catch (final Throwable t) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(t));
                }
            }
        };
    }

    public static RequestProvider createGuidsRequest(final List<String> guids, final String brandId, final String contentVer) {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getContentByGuidsUrl());
                YMKNetworkAPI.addBasicParams(request);
                request.addParam("contentVer", contentVer);
                // GuidListFormatter joins the whole list into one parameter value; unlike the
                // content list, this request sends no paging, ordering or customer id.
                request.addParam("guids", GuidListFormatter.format(guids));
                request.addParam("brandId", brandId);
                AppIdentity.appendCountry(request, "country");
                return request;
            }
        };
    }

    public static ResponseConverter<ContentByGuidsResponse> createGuidsParser() {
        return new ResponseConverter<ContentByGuidsResponse>() {
            @Override
            public ContentByGuidsResponse convert(String content) {
                try {
                    return new ContentByGuidsResponse(content);
                } catch (Throwable throwable) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
                }
            }
        };
    }
}
