package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.os.SystemClock;

import java.util.Map;

/**
 * YMK_Ad_Popup: the ad popup shown when leaving a page. The popup's state (whether an ad loaded
 * and showed, and how long it was on screen) is static, because the dialog and the page that opens
 * it both report on it.
 */
public class YMKAdPopupEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        END("end"),
        CANCEL("cancel"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        LAUNCHER("launcher"),
        ;

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    private static boolean adLoaded = false;
    private static boolean adShown = false;
    private static long durationMillis = 0;
    private static long startedAt = -1;
    private static Page page = Page.LAUNCHER;

    public YMKAdPopupEvent(final Operation operation) {
        super("YMK_Ad_Popup", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("page", page.name);
        params.put("ad_loaded", yesNo(adLoaded));
        params.put("ad_shown", yesNo(adShown));
        if (operation != Operation.SHOW) {
            params.put("duration", String.valueOf(durationMillis));
        }
        addCommonParams(params);
    }

    /**
     * Remembers the page that opens the popup; the popup's own events report it.
     */
    public static void send(final Page page) {
        YMKAdPopupEvent.page = page;
    }

    public static void setAdLoaded(final boolean loaded) {
        adLoaded = loaded;
    }

    public static void setAdShown(final boolean shown) {
        adShown = shown;
    }

    public static void resetDuration() {
        durationMillis = 0;
        startedAt = -1;
    }

    /**
     * A second start without a stop in between keeps the first start time.
     */
    public static void startDuration() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds the time since the last start. A stop without a start adds nothing.
     */
    public static void stopDuration() {
        if (startedAt >= 0) {
            durationMillis += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }
}
