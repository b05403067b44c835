/*
 * Builds the SKU-set query and a Gson converter that reads the reply as a SkuSetsResponse. The
 * Mode decides which base parameters come first. DEFAULT uses the shared default parameters.
 * EXCLUSIVE and PREVIEW send their own platform, product, version and version type, plus the OS
 * API level, an optional forced IP country and the locale. After that, every mode adds the brand
 * id when brand preference is on, content version 2.0, type "SkuSet", the formatted GUID list and
 * the country, and adds a cross-country filter only when the caller asks for it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Collection;

public final class GetSkuSetList {

    /**
     * The four strings fill the platform, product, version and versiontype parameters. DEFAULT's
     * empty strings are never sent, because DEFAULT takes the appendDefaultParams branch and not
     * addSkuSetHeaders.
     */
    public enum Mode {

        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all", "Preview", "1.0", "all");

        final String platform;
        final String product;
        final String version;
        final String versionType;

        Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }
    }

    public static RequestProvider getSkuSetListRequest(
            final Collection<String> guids, final boolean isGuidAvailableForAllCountries, final Mode mode) {
        // The build method takes the same values in a different order (mode first), so keep the
        // argument order in mind when changing either signature.
        return () -> buildSkuSetListRequest(mode, guids, isGuidAvailableForAllCountries);
    }

    private static HttpRequest buildSkuSetListRequest(Mode mode, Collection guids, boolean isGuidAvailableForAllCountries) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkuSetListUrl());

        // A null mode throws a NullPointerException at this switch.
        switch (mode) {
            case DEFAULT:
                YMKNetworkAPI.appendDefaultParams(request);
                break;
            case EXCLUSIVE:
            case PREVIEW:
                addSkuSetHeaders(request, mode);
                break;
            // Only reached by a constant added to Mode without its own case; such a mode gets no
            // base parameters at all.
            default:
                break;
        }
        // The brand id is added only when the brand preference is enabled, and this check is made
        // each time the request is built.
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            request.addParam("brandId", ConsultationModeUnit.getBrandId());
        }

        request.addParam("contentver", 2.0f);
        request.addParam("type", "SkuSet");
        request.addParam("guids", GuidListFormatter.format(guids));
        AppIdentity.appendCountry(request, "country");
        // When the flag is false, no filterType is sent.
        if (isGuidAvailableForAllCountries) {
            request.addParam("filterType", "crossCountry");
        }
        return request;
    }

    /**
     * The values are added as request parameters through addParam, like every other field.
     */
    private static void addSkuSetHeaders(HttpRequest request, Mode mode) {
        request.addParam("platform", mode.platform);
        request.addParam("product", mode.product);
        request.addParam("version", mode.version);
        request.addParam("versiontype", mode.versionType);

        request.addParam("osversion", String.valueOf(Build.VERSION.SDK_INT));
        // A test-configuration country override. It is sent only when it is non-empty, so normal
        // builds leave the parameter out.
        String forceIpCountry = TestConfigHelper.getInstance().getForceIpCountry();
        if (!TextUtils.isEmpty(forceIpCountry)) {
            request.addParam("forceIPCountry", forceIpCountry);
        }
        request.addParam("lang", Value.getLocaleCode());
    }

    public static ResponseConverter<SkuSetsResponse> getSkuSetListConverter() {
        return new ResponseConverter.GsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<SkuSetsResponse>() {
                }
        );
    }
}
