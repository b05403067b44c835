/*
 * Sends the given referral string unchanged as the "ReferralString" parameter of a "ReferralInfo"
 * event; a null string is dropped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class ReferralInfoEvent extends FlurryEvent {
    public ReferralInfoEvent(String enceString) {
        super("ReferralInfo");
        final Map<String, String> params = new HashMap<>();
        params.put("ReferralString", enceString);

        addCommonParams(params);
    }
}
