/*
 * Logs what happened to the horoscope result cards. A Builder takes an operation, then records
 * which card was shown, fully shown or tapped, and send() builds and logs the event. Keys go in
 * after the version params and before the common params.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Daily_Horoscope: the cards on the result page: shown, fully shown, or tapped.
 */
public class YMKDailyHoroscopeEvent extends FlurryEvent {
    public enum Operation {
        /**
         * NONE carries a null name, which the Builder constructor puts as the operation value.
         */
        NONE(null),
        CLICK_POST("click_post"),
        FIND_INSPIRATION("find_inspiration"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Card {
        TARGET_ACTION("target_action"),
        FEATURE_ROOM_ACTION("featureroom_action"),
        TRENDING("trending"),
        ;

        private final String name;

        Card(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        /**
         * A HashMap, so each card key keeps only its last value: showCard(TRENDING) then
         * showCard(TARGET_ACTION) sends card_show=target_action.
         */
        private final Map<String, String> params = new HashMap<>();

        /**
         * NONE sends no operation.
         */
        public Builder(final Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder showCard(final Card card) {
            params.put("card_show", card.name);
            return this;
        }

        public Builder fullyShowCard(final Card card) {
            params.put("card_fully_show", card.name);
            return this;
        }

        public Builder clickCard(final Card card) {
            params.put("card_click", card.name);
            return this;
        }

        /**
         * Each call builds a new event from the same map, so calling it twice logs twice.
         */
        public void send() {
            new YMKDailyHoroscopeEvent(this).log();
        }
    }

    private YMKDailyHoroscopeEvent(final Builder builder) {
        super("YMK_Daily_Horoscope", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
