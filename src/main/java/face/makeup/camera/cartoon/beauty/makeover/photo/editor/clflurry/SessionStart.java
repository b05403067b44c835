/*
 * Builds the session-start event, version "5", and keeps two static timestamps shared across the
 * process.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

public class SessionStart extends FlurryEvent {
    /**
     * Defaults to 0; set by setStartTime and read back through getInitialId.
     */
    private static long startTime;
    /**
     * Defaults to 0; read back through getInitialSource, which SessionEnd subtracts from
     * System.nanoTime(), so it needs to hold a System.nanoTime() reading.
     */
    private static long endTime;

    public static long getInitialId() {
        return startTime;
    }

    public static void setStartTime(long startTime) {
        SessionStart.startTime = startTime;
    }

    public static void setEndTime(long endTime) { SessionStart.endTime = endTime; }

    public static long getInitialSource() {
        return endTime;
    }

    public SessionStart() {
        super("YMK_Session_Start", "5");

        Map<String, String> params = versionParams();

        params.put("session_start", "yes");

        mergeParams(params);
    }
}
