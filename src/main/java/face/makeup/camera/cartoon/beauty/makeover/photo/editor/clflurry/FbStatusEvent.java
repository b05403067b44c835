/*
 * Logs an All_FB_Status event whose fb parameter is 1 when the package named in the constructor is
 * installed and 0 otherwise, checked once when the event is constructed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.common.android.PackageUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import java.util.HashMap;
import java.util.Map;

/**
 * All_FB_Status
 */
public final class FbStatusEvent extends FlurryEvent {

    public FbStatusEvent() {
        super("All_FB_Status");

        final Map<String, String> params = new HashMap<>();
        final boolean fbExist = PackageUtils.isInstalled(Globals.getInstance(), "com.facebook.katana");
        params.put("fb", String.valueOf(fbExist ? 1 : 0));
        params.put("ver", "1");

        addCommonParams(params);
    }
}
