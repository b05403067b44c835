/*
 * Builds the app initialization request against a caller-supplied server base URL and parses its
 * reply. get() first adds the common and device parameters (push token, time zone, locale, model,
 * screen size, app version and ids). applyStatus then compares the URL built so far with the one
 * saved from the previous init and saves the new one. Last, applyCountryCode appends a stored
 * country code if there is one. Because the status is worked out before status and countryCode are
 * added, the saved URL excludes those two parameters, so the comparison reflects only device and
 * app values.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Unchecked;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Key;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

final class InitRequests {
    static RequestProvider createInitRequest(final String baseUrl) {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                // baseUrl is joined to the path by plain concatenation, so a trailing slash on it
                // yields a doubled slash in the URL.
                UrlBuilder request = new UrlBuilder(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addCommonParams(request);

                request.addParam("phoneid", Value.getPushToken());
                request.addParam("timezone", Value.getTimeZoneId());
                request.addParam("sr", Value.getSrNumber(Globals.getAppContext()));
                request.addParam("lang", Value.getLocaleCode());
                request.addParam("model", Value.model);
                request.addParam("vendor", Value.manufacturer);
                request.addParam("resolution", Value.getScreenSize(Globals.getAppContext()));
                request.addParam("hwid", Value.getQuickLaunchValue(Globals.getAppContext()));
                request.addParam("appversion", Value.getAppVersion());
                request.addParam("umaId", UMAUniqueID.getId(Globals.getAppContext()));

                applyStatus(request);
                applyCountryCode(request);

                return request;
            }

            // Compares this request with the previous init request: NEW, SAME or UPDATE
            private void applyStatus(final UrlBuilder request) {
                final String previousCaptureId = QuickLaunchPreferenceHelper.getLastInitUrl();
                // The URL is built before status is added; otherwise the stored value would
                // contain the status itself, which changes between calls, and two otherwise
                // identical requests would never match.
                final String newCaptureId = request.buildUrl();
                Key.Init.Parameter.Status status;
                // Nothing stored gives NEW, an identical URL gives SAME, and any difference, for
                // example a new app version or locale, gives UPDATE.
                if (TextUtils.isEmpty(previousCaptureId)) {
                    status = Key.Init.Parameter.Status.NEW;
                } else {
                    if (previousCaptureId.equals(newCaptureId)) {
                        status = Key.Init.Parameter.Status.SAME;
                    } else {
                        status = Key.Init.Parameter.Status.UPDATE;
                    }
                }
                // The new URL is saved on every call, even before anything is sent, so calling
                // get() twice in a row with unchanged device values reports SAME the second time.
                QuickLaunchPreferenceHelper.setLastInitUrl(newCaptureId);

                request.addParam("status", status.toString());
            }

            private void applyCountryCode(final UrlBuilder request) {
                String countryCode = QuickLaunchPreferenceHelper.getCountryCode();
                // A null or empty stored country code leaves the parameter out entirely.
                if (!TextUtils.isEmpty(countryCode)) {
                    request.addParam("countryCode", countryCode);
                }
            }
        };
    }

    static ResponseConverter<InitResponse> createInitParser() {
        return new ResponseConverter<InitResponse>() {
            @Override
            public InitResponse convert(String data) {
                try {
                    return new InitResponse(data);
                } catch (Throwable throwable) {
                    // Unchecked.of turns any parse failure from InitResponse into an unchecked
                    // exception for the network layer.
                    throw Unchecked.of(throwable);
                }
            }
        };
    }
}
