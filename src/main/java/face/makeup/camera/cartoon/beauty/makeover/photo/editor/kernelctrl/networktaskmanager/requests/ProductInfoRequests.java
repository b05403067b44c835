/*
 * Requests product settings and parses the reply into an IbonSettingResponse. Each time get()
 * runs, the provider builds the query from fixed product literals plus the current locale and
 * country. The parser passes the raw response string to the IbonSettingResponse constructor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CountryParamHelper;

import java.util.Objects;

public class ProductInfoRequests {

    static RequestProvider buildProductInfoRequest() {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getProductInfoUrl());
                // These four values are literals sent exactly as written, including the trailing
                // space in the product value. Only lang and country vary between calls.
                params.add("product", "Makeup Camera ");
                params.add("version", "1.0");
                params.add("versiontype", "for Android");
                params.add("platform", "Android");
                params.add("lang", Value.getLocaleCode());
                CountryParamHelper.addCountry(params, "country");
                return params;
            }
        };
    }

    static ResponseConverter<IbonSettingResponse> productInfoResponseParser() {
        return new ResponseConverter<IbonSettingResponse>() {
            @Override
            public IbonSettingResponse convert(String s) {
                return parse(s);
            }

            // Any Throwable, including errors, is passed to ExceptionUtils.unchecked and whatever
            // it returns is thrown. A null return becomes a NullPointerException from
            // requireNonNull.
            private IbonSettingResponse parse(String s) {
                try {
                    return new IbonSettingResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
