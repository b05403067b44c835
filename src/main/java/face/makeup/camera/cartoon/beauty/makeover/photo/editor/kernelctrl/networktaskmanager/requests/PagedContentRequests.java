/*
 * Builds two paged listing requests, one over all content and one within a single category, each
 * paired with a converter that parses the JSON reply into its own response type. Each provider
 * builds on every get(), so locale, country and contentVer are read then rather than when the
 * provider is created. Both converters rethrow parse failures through Unchecked.wrap.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;
import com.pf.common.utility.Unchecked;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryContentResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PagedContentResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.BeautyCategoryManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.FilmAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

/**
 * Constructs request bodies for paged content APIs.
 */
final class PagedContentRequests {
    /**
     * sindex and ppc are sent as the sindex and count parameters. For example, sindex 0 and ppc 20
     * send sindex=0 and count=20.
     */
    static RequestProvider createContentRequest(int sindex, int ppc) {
        return new RequestProvider() {
            @Override
            public RequestBuilder get() {
                RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getPagedContentUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addParam("lang", Value.getLocaleCode());
                // contentVer for the general listing comes from
                // BeautyCategoryManager.defaultScale, while the category listing uses
                // FilmAdapter.scale. Changing one value does not affect the other request.
                request.addParam("contentVer", String.valueOf(BeautyCategoryManager.defaultScale));
                request.addParam("sindex", String.valueOf(sindex));
                request.addParam("count", String.valueOf(ppc));
                AppIdentity.addCountry(request, "country");
                return request;
            }
        };
    }

    static ResponseConverter<PagedContentResponse> createContentResponseConverter() {
        return new ResponseConverter() {
            @Override
            public Object convert(String json) {
                return parseResponse(json);
            }

            // The public parseResponse is reached only through convert. convert returns the result
            // as Object because the anonymous class extends the raw ResponseConverter type.
            public PagedContentResponse parseResponse(String json) {
                try {
                    return new PagedContentResponse(json);
                } catch (Throwable e) {
                    throw Unchecked.wrap(e);
                }
            }
        };
    }

    /**
     * Sends the same parameters as createContentRequest plus categoryId, with cid written as a
     * decimal string; for example, 42 becomes categoryId=42.
     */
    static RequestProvider createCategoryRequest(long cid, int sindex, int ppc) {
        return new RequestProvider() {
            @Override
            public RequestBuilder get() {
                RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getCategoryContentUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addParam("lang", Value.getLocaleCode());
                request.addParam("contentVer", String.valueOf(FilmAdapter.scale));
                request.addParam("categoryId", String.valueOf(cid));
                request.addParam("sindex", String.valueOf(sindex));
                request.addParam("count", String.valueOf(ppc));
                AppIdentity.addCountry(request, "country");
                return request;
            }
        };
    }

    static ResponseConverter<CategoryContentResponse> createCategoryResponseConverter() {
        return new ResponseConverter() {
            @Override
            public Object convert(String json) {
                return parseResponse(json);
            }

            public CategoryContentResponse parseResponse(String json) {
                try {
                    return new CategoryContentResponse(json);
                } catch (Throwable e) {
                    // Unchecked.wrap turns a checked failure from the CategoryContentResponse
                    // constructor into an unchecked one, which convert lets propagate.
                    throw Unchecked.wrap(e);
                }
            }
        };
    }
}
