/*
 * Requests makeup items for numeric ids and parses the reply into a MakeupItemsResponse. Each time
 * get() runs, the provider puts mkIds, lang, contentVer and country on the makeup-items URL. The
 * parser hands the raw response string to the MakeupItemsResponse constructor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CountryParamHelper;

import java.util.Collection;
import java.util.Objects;

/**
 * MakeupItem ids Request
 */

final class MakeupIdsRequests {

    static RequestProvider buildMakeupIdsRequest(final Collection<Long> ids) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getMakeupItemsUrl());
                // The Long ids go through GuidListFormatter, the same helper that the string-id
                // builders use.
                params.add("mkIds", GuidListFormatter.format(ids));
                params.add("lang", Value.getLocaleCode());
                // contentVer is TemplateUtils.CONTENT_VERSION passed through String.valueOf, so it
                // follows that constant rather than a literal.
                params.add("contentVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
                CountryParamHelper.addCountry(params, "country");
                return params;
            }
        };
    }

    static ResponseConverter<MakeupItemsResponse> makeupIdsResponseParser() {
        return new ResponseConverter<MakeupItemsResponse>() {
            @Override
            public MakeupItemsResponse convert(String s) {
                return parse(s);
            }

            // Any Throwable, errors included, goes through ExceptionUtils.unchecked and the result
            // is thrown. A null result makes requireNonNull throw a NullPointerException.
            private MakeupItemsResponse parse(String s) {
                try {
                    return new MakeupItemsResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
