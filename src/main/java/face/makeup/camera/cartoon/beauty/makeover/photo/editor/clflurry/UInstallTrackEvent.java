/*
 * Builds a tracking event named after an install-status constant, carrying the app locale's
 * country as a common parameter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.common.utility.AppLocale;

import java.util.HashMap;
import java.util.Map;

public class UInstallTrackEvent extends FlurryEvent {

    public UInstallTrackEvent(STATUS status) {
        // The event name is the constant's own name, for example "UInstallTrack_Installed".
        super(status.toString());
        final Map<String, String> params = new HashMap<>();
        params.put("Country", AppLocale.getLocale().getCountry());
        addCommonParams(params);
    }


    public enum STATUS {
        UInstallTrack_Tile_Clicked,
        UInstallTrack_Installed,
        UInstallTrack_Uninstalled
    }
}
