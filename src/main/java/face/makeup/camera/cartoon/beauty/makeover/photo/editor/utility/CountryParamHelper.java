package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.pf.common.utility.UrlBuilder;

/** Adds the app's country to a request (see {@link AppIdentity}). */
public final class CountryParamHelper {
    private CountryParamHelper() {
    }

    public static void addCountry(UrlBuilder request, String name) {
        AppIdentity.addCountry(request, name);
    }
}
