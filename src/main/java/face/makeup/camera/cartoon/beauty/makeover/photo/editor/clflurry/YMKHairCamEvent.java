/*
 * Builds YMK_HairCam events for operations in the hair camera. Each event carries the operation
 * and the camera's current source, which is held in a static field shared by all events. That
 * field starts as OTHERS and changes only through setSource, either called directly or reached
 * through Source.record when it reads the camera's intent. Product details are added afterwards
 * with setProduct.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_HairCam: operations in the hair camera. Where the camera was opened from is static, like
 * the live camera's.
 */
public class YMKHairCamEvent extends FlurryEvent {
    public enum Operation {
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        OTHERS("others"),
        PREVIEW_PAGE("preview_page"),
        DEEP_LINK("deeplink"),
        ;

        static final String EXTRA_KEY = "YMK_HAIR_CAM_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /**
         * Takes the source from the camera's intent; an intent with a deep link and no source
         * counts as DEEP_LINK.
         */
        public static void record(final Intent intent) {
            if (intent == null) {
                return;
            }
            final String value = intent.getStringExtra(EXTRA_KEY);
            // The extra holds the constant's identifier, such as "PREVIEW_PAGE", not its lowercase
            // event name, so it is matched against name(). An unknown value leaves the source
            // unchanged.
            if (!TextUtils.isEmpty(value)) {
                for (Source s : values()) {
                    if (s.name().equals(value)) {
                        setSource(s);
                        return;
                    }
                }
            } else if (intent.getData() != null) {
                setSource(DEEP_LINK);
            }
        }
    }

    private static Source source = Source.OTHERS;

    public YMKHairCamEvent(final Operation operation) {
        super("YMK_HairCam", "1");
        final Map<String, String> params = operationParams(operation.name);
        // The source is read when the event is built, so setSource must run before the operation's
        // event is constructed.
        params.put("source", source.name);
        addCommonParams(params);
    }

    public YMKHairCamEvent setProduct(final YMKFeatures.EventFeature feature, final String skuGuid, final String skuItemGuid) {
        params.put("feature", feature.getFeatureName());
        params.put("sku_guid", skuGuid);
        params.put("item_guid", skuItemGuid);
        return this;
    }

    public static void setSource(final Source source) {
        YMKHairCamEvent.source = source;
    }
}
