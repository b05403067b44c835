/*
 * Builds the session-end event, version "5", whose duration is System.nanoTime() minus the value
 * last stored by SessionStart.setEndTime, passed as that difference to toMillisString.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

public class SessionEnd extends FlurryEvent {
    public SessionEnd() {
        super("YMK_Session_End", "5");
        Map<String,String> params = versionParams();
        params.put("session_end", "yes");
        params.put("session_duration", toMillisString(System.nanoTime() - SessionStart.getInitialSource()));
        mergeParams(params);
    }
}
