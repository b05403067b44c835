/*
 * Builds the request for one makeup category's item tree and parses the reply into a TreeResponse.
 * The URL combines the common parameters, the locale, the static content versions held by
 * TemplateUtils and MoreMakeupActivity, the category and brand ids, optional edit/live mode flags
 * and the country. Those versions are read when get() runs, not when the provider is created, so a
 * provider used after a version change sends the new values.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;

import java.util.Objects;

final class MakeupCategoryRequests {
    static RequestProvider createCategoryRequest(final String brandId, final long categoryId, final MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getMakeupCategoryUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addParam("lang", Value.getLocaleCode());
                // Both versions are read from static fields at build time and sent as their
                // String.valueOf text.
                request.addParam("contentVer", String.valueOf(TemplateUtils.contentVersion));
                request.addParam("categoryContentVer", String.valueOf(MoreMakeupActivity.categoryContentVersion));
                request.addParam("categoryId", String.valueOf(categoryId));
                request.addParam("brandId", brandId);
                // Mode flags are sent only for Edit and Live, and then exactly one is "true": Edit
                // gives editMode=true, liveMode=false, and Live the reverse. Any other display
                // type, or null, sends neither flag.
                if (displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Edit || displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Live) {
                    request.addParam("editMode", String.valueOf(displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Edit));
                    request.addParam("liveMode", String.valueOf(displayMakeupType == MakeupItemTreeManager.DisplayMakeupType.Live));
                }
                AppIdentity.appendCountry(request, "country");
                return request;
            }
        };
    }

    static ResponseConverter<TreeResponse> createCategoryParser() {
        return new ResponseConverter<TreeResponse>() {
            @Override
            public TreeResponse convert(String content) {
                try {
                    // TreeResponse's constructor parses the text; any failure is rethrown
                    // unchecked so it reaches the caller as an error.
                    return new TreeResponse(content);
                } catch (Throwable throwable) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
                }
            }
        };
    }
}
