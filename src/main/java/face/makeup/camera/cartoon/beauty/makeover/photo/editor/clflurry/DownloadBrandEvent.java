/*
 * Records a brand download as a YMK_download_brand event. Callers create a DownloadBrandBuilder
 * with the feature and the numeric brand, and send() builds the private event from that builder
 * and logs it at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_download_brand
 */
public class DownloadBrandEvent extends FlurryEvent {
    private DownloadBrandEvent(final DownloadBrandBuilder builder) {
        super("YMK_download_brand");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "2");
        // The int brand is sent as its decimal text, so brand 12 becomes "12".
        params.put("brand", String.valueOf(builder.brand));
        // getFeatureId is called on the builder's feature, so a null feature throws here before
        // anything is logged.
        params.put("feature", builder.feature.getFeatureId());
        params.put("app_country", AppIdentity.getCountry());

        addCommonParams(params);
    }

    public static final class DownloadBrandBuilder {
        private final YMKFeatures.EventFeature feature;

        private final int brand;

        public DownloadBrandBuilder(final YMKFeatures.EventFeature feature, final int brand) {
            this.feature = feature;
            this.brand = brand;
        }

        public void send() {
            new DownloadBrandEvent(this).log();
        }
    }
}
