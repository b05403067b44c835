/*
 * Requests makeup collection payloads for a set of GUIDs and parses the reply into a
 * PayloadListResponse with ApiResponse.GSON. The provider reads the version params, locale, brand
 * mode and country each time get() runs. Two calls can therefore give different params if those
 * settings change between them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper.BrandPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CountryParamHelper;

import java.util.Collection;

/**
 * Makeup item ids Request
 */
public final class MakeupCollectionRequests2 {

    public static RequestProvider buildMakeupCollectionRequest(final Collection<String> ids) {
        return () -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getMakeupCollectionUrl());

            // Version params for MAKEUP_COLLECTION are added here; this builder does not call
            // addCommonParams.
            YMKNetworkAPI.addVersionParams(params, Value.VersionType.MAKEUP_COLLECTION);
            params.add("lang", Value.getLocaleCode());

            // brandId is sent only if brand mode is enabled when get() runs; otherwise the key is
            // left out.
            if(BrandPreference.isBrandModeEnabled()) {
                params.add("brandId", ConsultationModeUnit.getBrandId());
            }

            // The content version is the fixed string 4.0, sent under the key contentver. It does
            // not follow TemplateUtils.CONTENT_VERSION, which the makeup-items request uses.
            String version = "4.0";
            params.add("contentver", version);
            params.add("type", "MakeupCollection");
            params.add("guids", GuidListFormatter.format(ids));
            CountryParamHelper.addCountry(params, "country");
            return params;
        };
    }

    public static ResponseConverter<PayloadListResponse> makeupCollectionResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<PayloadListResponse>() {});
    }
}
