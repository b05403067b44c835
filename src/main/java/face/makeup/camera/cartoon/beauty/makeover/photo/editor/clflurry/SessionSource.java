/*
 * Builds the "Session_Source" event: putSessionSource from FlurryEvent fills the map first, then
 * "ver" is set to "1".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class SessionSource extends FlurryEvent {
    @Override
    boolean skipInitialSource() {
        return true;
    }

    public SessionSource() {
        super("Session_Source");

        Map<String, String> params = new HashMap<>();

        putSessionSource(params);

        params.put("ver", "1");

        addCommonParams(params);
    }
}
