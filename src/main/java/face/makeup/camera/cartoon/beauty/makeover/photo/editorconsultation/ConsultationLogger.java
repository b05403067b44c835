/*
 * Routes consultation log messages to one LogHandler chosen at class load. It is a real Logger
 * when the brand preference enables logging, otherwise Logger.EMPTY. Warnings and errors append
 * the throwable's stack trace to the message. ensureLogger can switch an EMPTY logger to a real
 * one later, and no code here switches it back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import com.cyberlink.beautycircle.utility.doserver.LogHandler;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class ConsultationLogger {
    private static LogHandler logger = createLogger();

    private static LogHandler createLogger() {
        return QuickLaunchPreferenceHelper.BrandPreference.isLogEnabled() ? Logger.create(AppContext.get(), 2) : Logger.EMPTY;
    }

    public static void logDebug(String tag, String message) {
        logger.log(tag, message);
    }

    public static void logWarning(String tag, String message, Throwable t) {
        logger.log(tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void logError(String tag, String message, Throwable t) {
        logger.error(tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void ensureLogger() {
        if (logger == Logger.EMPTY) {
            logger = Logger.create(AppContext.get(), 2);
        }
    }
}
