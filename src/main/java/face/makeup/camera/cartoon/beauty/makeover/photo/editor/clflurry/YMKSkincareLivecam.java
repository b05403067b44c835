/*
 * Logs YMK_Skincare_Livecam events through builders that read static session state. setEnabled
 * controls whether send logs anything. enableScore sets a flag that only getInitialId clears, and
 * setSource picks the source name. A builder copies the score flag and the source when it is
 * constructed, while the enabled check waits until send. An A/B group is added when one is stored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Skincare_Livecam
 */
public class YMKSkincareLivecam extends FlurryEvent {
    private static boolean scoreEnabled = false;
    /**
     * This starts false, so sends are dropped until setEnabled(true) is called.
     */
    private static boolean enabled = false;
    private static Source source = Source.LAUNCHER;

    private YMKSkincareLivecam(final Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        addCommonParams(params);
    }

    public static LivecamBuilder setInitialSource(final String operation) {
        return new LivecamBuilder(operation);
    }

    public static void setEnabled(boolean enabled) {
        YMKSkincareLivecam.enabled = enabled;
    }

    // Callers name setInitialSource, getInitialId, setEnabled and enableScore differently.
    public static Event event(final String operation) { return new Event(operation); }
    public static void resetSession() { getInitialId(); }
    public static void setLiveCamActive(boolean enabled) { setEnabled(enabled); }
    public static void setScoreVisible(boolean enable) { enableScore(enable); }

    public static void getInitialId() {
        scoreEnabled = false;
    }

    /**
     * Passing false leaves the flag unchanged, so once set it stays on until getInitialId or
     * resetSession clears it.
     */
    public static void enableScore(boolean enable) {
        if (enable) {
            scoreEnabled = true;
        }
    }

    public static void setSource(Source source) {
        YMKSkincareLivecam.source = source;
    }

    public static class LivecamBuilder {
        private final Map<String, String> params;

        public LivecamBuilder(final String operation) {
            this.params = new HashMap<>();
            // A switch on a null String throws NullPointerException. Only these three operations
            // carry score_show; others leave it out.
            switch (operation) {
                case "enter_background":
                case "back":
                case "skin_diary": {
                    params.put("score_show", FlurryEvent.yesNo(scoreEnabled));
                    break;
                }
            }
            params.put("operation", operation);
            params.put("ver", "5");
            // The source is read now, so a later setSource call does not change this builder's
            // event.
            params.put("source", source.getName());
            ABTestController.ABTestSkinCareIntro ab = PreferenceHelper.getSkinCareIntroGroup();
            // When the stored group is UNDEFINED, the group key is left out.
            if (ab != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", ab.getValue());
            }
        }

        public LivecamBuilder setStayTime(final long stayTime) {
            params.put("staytime", String.valueOf(stayTime));
            return this;
        }

        public void send() {
            // enabled is read at send time, so a builder created while logging was disabled still
            // logs if setEnabled(true) comes first.
            if (enabled) {
                new YMKSkincareLivecam(params).log();
            }
        }
    }

    /**
     * A builder whose stay time is the duration of what the operation reports.
     */
    public static class Event extends LivecamBuilder {
        public Event(final String operation) {
            super(operation);
        }

        public LivecamBuilder setDuration(final long duration) {
            return setStayTime(duration);
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }
}
