/*
 * Writes a message to both the platform log and a file log writer, but only while the static
 * enabled flag is true.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class DebugLog {
    /**
     * Static fields initialise in textual order, so the writer is created from AppContext when the
     * class first loads, even while logging is disabled.
     */
    private static LogWriter logger = createLogger();
    private static boolean enabled = false;

    private static LogWriter createLogger() {
        return Logger.createWriter(AppContext.get(), 3);
    }

    public static void log(String tag, String message) {
        // The flag starts false, so calls return here without touching either log.
        if (!enabled) {
            return;
        }

        Log.info(tag, message);
        logger.write(tag, message);
    }
}
