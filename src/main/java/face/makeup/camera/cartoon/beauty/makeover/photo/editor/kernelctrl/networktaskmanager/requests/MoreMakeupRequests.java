/*
 * Builds the status request that reports the app's local content versions to the server, and
 * parses the reply into a CategoryResponse. get() adds the common parameters and the locale, then
 * packs six {type, ver} entries taken from static version fields into a JSON array sent as ymkVer.
 * It then adds the stored brand id and the country. Every value is read at call time, so the
 * request carries the versions current when its URL is built.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.BeautyCategoryManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.FilmAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MoreMakeupRequests {
    static RequestProvider getMoreMakeupRequest() {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getStatusUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addParam("lang", Value.getLocaleCode());
                // Local content versions, sent as a JSON list of {type, ver} entries
                JSONArray array = new JSONArray();
                try {
                    array.put(buildVersionEntry("categoryList", BeautyCategoryManager.defaultScale));
                    array.put(buildVersionEntry("film", FilmAdapter.scale));
                    array.put(buildVersionEntry("mkCategoryList", MoreMakeupActivity.categoryContentVersion));
                    // mk and sku both report TemplateUtils.contentVersion and so always carry the
                    // same number; skuFormat is a fixed 4.
                    array.put(buildVersionEntry("mk", TemplateUtils.contentVersion));
                    array.put(buildVersionEntry("sku", TemplateUtils.contentVersion));
                    array.put(buildVersionEntry("skuFormat", 4));
                    // The array is sent as its JSON text in a single parameter, one object per
                    // entry in the order added above.
                    request.addParam("ymkVer", array.toString());
                    request.addParam("brandId", QuickLaunchPreferenceHelper.BrandPreference.getBrandId());
                } catch (Throwable throwable) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
                }
                AppIdentity.appendCountry(request, "country");
                return request;
            }

            // On a fresh object, accumulate behaves like put because neither key exists yet; int
            // arguments such as 4 are widened to float before being stored.
            private JSONObject buildVersionEntry(String type, float version) throws JSONException {
                JSONObject object = new JSONObject();
                object.accumulate("type", type);
                object.accumulate("ver", version);
                return object;
            }
        };
    }

    static ResponseConverter<CategoryResponse> getMoreMakeupParser() {
        return new ResponseConverter<CategoryResponse>() {
            @Override
            public CategoryResponse convert(String content) {
                try {
                    // CategoryResponse's constructor parses the text; failures are rethrown
                    // unchecked.
                    return new CategoryResponse(content);
                } catch (Throwable throwable) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
                }
            }
        };
    }
}
