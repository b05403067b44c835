package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.google.gson.Gson;
import com.pf.ymk.model.YMKFeatures;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * YMK_Click_FeatureRoom_Promotion_Button: a product's purchase, free-sample or more-info button
 * tapped, and how the page it opened loaded. The button info travels to the page as JSON (see
 * {@link #getInfo()}); the page reports the browser status with the same params.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends FlurryEvent {
    public enum Page {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam"),
        ;

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        WEBVIEW("webview"),
        CHROMETAB("chrometab"),
        ;

        private final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        NONE(""),
        LOADING("loading"),
        LOADED("loaded"),
        ;

        private final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    /**
     * The page the buttons are on. Static: it holds until another page sets it.
     */
    private static Page page = Page.FEATURE_ROOM;

    public static void setPage(final Page page) {
        YMKClickFeatureRoomPromotionButtonEvent.page = page;
    }

    public static class Builder {
        final Map<String, String> params = new LinkedHashMap<>();
        private BrowserStatus browserStatus = BrowserStatus.NONE;

        public Builder(final String skuGuid, final String itemGuid, final String button) {
            params.put("sku_guid", skuGuid);
            params.put("item_guid", itemGuid);
            params.put("button", button);
            params.put("page", page.name);
        }

        public Builder setFeature(final YMKFeatures.EventFeature feature) {
            params.put("feature", feature.getFeatureName());
            return this;
        }

        public Builder setBrowserType(final BrowserType type) {
            params.put("browser_type", type.name);
            return this;
        }

        public Builder setBrowserStatus(final BrowserStatus status) {
            browserStatus = status;
            params.put("browser_status", status.name);
            return this;
        }

        public BrowserStatus getBrowserStatus() {
            return browserStatus;
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(this);
        }
    }

    /**
     * A tap on a product button in the feature room or live camera.
     */
    public static class ClickEventBuilder extends Builder {
        public ClickEventBuilder(final String skuGuid, final String itemGuid, final String button) {
            super(skuGuid, itemGuid, button);
        }

        @Override
        public ClickEventBuilder setFeature(final YMKFeatures.EventFeature feature) {
            super.setFeature(feature);
            return this;
        }
    }

    /**
     * A tap on a product button in consultation mode.
     */
    public static class ButtonEvent extends Builder {
        public ButtonEvent(final String skuGuid, final String itemGuid, final String button) {
            super(skuGuid, itemGuid, button);
        }
    }

    private final Map<String, String> info;

    private YMKClickFeatureRoomPromotionButtonEvent(final Builder builder) {
        super("YMK_Click_FeatureRoom_Promotion_Button", "1");
        info = new LinkedHashMap<>(builder.params);
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }

    /**
     * The button params as a JSON object, for the page that the button opens.
     */
    public String getInfo() {
        return new Gson().toJson(info);
    }

    public String toJson() {
        return getInfo();
    }
}
