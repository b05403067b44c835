/*
 * Reports operations on the consultation page as YMK_1to1_Consultation, version "1". Page-wide
 * context lives in two static fields, source and sourceId. setSource writes them and every event
 * built afterwards reads them, so the source must be set before operations are reported. The
 * static send() sets both and reports ENTER in one step. Other operations go through
 * ConsultationEventBuilder, whose send() builds the private event and calls log().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Consultation: operations on the one-to-one consultation (brand wall) page. The page's
 * source (where it was opened from) is static and is sent with every operation.
 */
public class YMKOneToOneConsultationEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        BRAND_SHOW("brand_show"),
        CALL_NOW("call_now"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        INTRO_VIDEO("intro_video"),
        EL_WEB_MESSAGE("el_web_message"),
        SHOP_CART("shop_cart"),
        BALANCE("balance"),
        RATING("rating"),
        BACK("back"),
        ENTER("enter"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Source and Tab expose their strings through value() and getValue(), because setSource and
     * setTab take plain Strings rather than enum constants.
     */
    public enum Source {
        LIVE_CAM("livecam"),
        AFTER_CALL("after_call"),
        ONE_ON_ONE_HISTORY("1on1_history"),
        DEEP_LINK("deeplink"),
        ;

        private final String value;

        Source(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public enum Tab {
        CALL("call"),
        RECENT_SHOW("recent_show"),
        ;

        private final String value;

        Tab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * This stays "" until setSource runs. sourceId starts as null and stays null unless a value is
     * given, so "source_id" can go into the map with a null value.
     */
    private static String source = "";
    private static String sourceId = null;

    /**
     * Sets the page's source and id (the id may be null).
     */
    public static void setSource(final String source, final String sourceId) {
        YMKOneToOneConsultationEvent.source = source;
        YMKOneToOneConsultationEvent.sourceId = sourceId;
    }

    /**
     * Sets the source and reports that the page was entered from it.
     */
    public static void send(final String source, final String sourceId) {
        // The source is stored first so that the ENTER event built on the next line carries the
        // new source, not the previous one.
        setSource(source, sourceId);
        new ConsultationEventBuilder(Operation.ENTER).send();
    }

    public static class ConsultationEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ConsultationEventBuilder(final Operation operation) {
            params.put("operation", operation.name);
        }

        public ConsultationEventBuilder setBrandId(final String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public ConsultationEventBuilder setBaOnline(final boolean online) {
            params.put("ba_online", yesNo(online));
            return this;
        }

        public ConsultationEventBuilder setTab(final String tab) {
            params.put("tab", tab);
            return this;
        }

        public void send() {
            new YMKOneToOneConsultationEvent(this).log();
        }
    }

    private YMKOneToOneConsultationEvent(final ConsultationEventBuilder builder) {
        super("YMK_1to1_Consultation", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        // These are put after the builder's entries, so the static values win over any builder key
        // with the same name.
        params.put("source", source);
        params.put("source_id", sourceId);
        addCommonParams(params);
    }
}
