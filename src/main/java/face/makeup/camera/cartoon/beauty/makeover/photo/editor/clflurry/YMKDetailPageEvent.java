/*
 * Builds and logs a YMK_Detail_Page event for one operation on a look's detail page. A Builder
 * collects the operation and the optional SKU and item GUIDs in its own map. send() hands the
 * Builder to the private constructor, which copies those values over the version parameters, adds
 * the current look GUID from EventHelper and the common parameters, and logs the event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Detail_Page: operations on a look's detail page (its product list).
 */
public class YMKDetailPageEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        BACK("back"),
        PURCHASE("purchase"),
        PURCHASE_ALL("purchase_all"),
        MORE_INFO("more_info"),
        SHARE_LOOK("share_look"),
        TUTORIAL("tutorial"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Operation operation) {
            // The lowercase event name, not the constant's identifier, is what goes into the
            // event.
            params.put("operation", operation.name);
        }

        public Builder setSkuGuid(final String skuGuid) {
            params.put("sku_guid", skuGuid);
            return this;
        }

        /**
         * The GUID of the product item tapped.
         */
        public Builder withGuid(final String guid) {
            params.put("item_guid", guid);
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(this).log();
        }

        public void log() {
            // Same as send(), so each call builds and logs a new event.
            send();
        }
    }

    private YMKDetailPageEvent(final Builder builder) {
        super("YMK_Detail_Page", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        params.put("look_guid", EventHelper.getLookGuid());
        addCommonParams(params);
    }
}
