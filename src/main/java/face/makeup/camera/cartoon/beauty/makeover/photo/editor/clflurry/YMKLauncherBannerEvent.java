/*
 * Logs YMK_Launcher_Banner events for launcher banners. A Builder starts from the operation and
 * collects the ad and banner IDs, the live status, and the banner's type, position and count.
 * send() copies these over the version parameters, adds the common parameters and logs the event.
 * A field whose setter is never called is simply absent from the event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Launcher_Banner: a launcher banner shown, tapped or swiped, with its place in the carousel.
 */
public class YMKLauncherBannerEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        SLIP("slip"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * What a live banner shows. NOT_LIVE banners send no status.
     */
    public enum BannerStatus {
        NOT_LIVE(""),
        IMAGE("image"),
        VIDEO("video"),
        ;

        private final String name;

        BannerStatus(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder setAdId(final String adId) {
            params.put("ad_id", adId);
            return this;
        }

        public Builder setBannerId(final String bannerId) {
            params.put("banner_id", bannerId);
            return this;
        }

        public Builder setStatus(final BannerStatus status) {
            // NOT_LIVE does not clear a status set earlier; it just adds none, and a fresh Builder
            // has no status.
            if (status != BannerStatus.NOT_LIVE) {
                params.put("status", status.name);
            }
            return this;
        }

        /**
         * The banner's type and its 1-based position among the banners shown.
         */
        public Builder setBanner(final LauncherBannerRequest.Banner banner) {
            // A banner without a type still reports its position and count.
            if (banner.getType() != null) {
                // The type is sent as its constant's name in lowercase.
                params.put("banner_type", banner.getType().name().toLowerCase());
            }
            // The stored position is 0-based and is sent 1-based, so the third banner, at position
            // 2, is sent as "3", while the count is sent unchanged.
            params.put("position", String.valueOf(banner.getPosition() + 1));
            params.put("count", String.valueOf(banner.getCount()));
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(this).log();
        }
    }

    private YMKLauncherBannerEvent(final Builder builder) {
        super("YMK_Launcher_Banner", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
