// Stand-in for the community module's browser load event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BrowserLoadEvent extends BcEvent {
    public BrowserLoadEvent(String time, long startTime, String status) {
        super("BC_Browser_Load");
        put("time", time).put("duration", System.currentTimeMillis() - startTime).put("status", status).send();
    }

    /** The time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
