// Stand-in for the app's ad settings front; the ad service is not rebuilt, so it shows no ad and reports none loaded.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad;

import com.pfAD.PFADInitParam;

/** The ad placements' settings and the listener types of the ad front. */
public final class AdCallbacks {
    /** Tag of the launcher's native ad requests. */
    private static final String AD_TAG = "ymk_android_launcher_banner_ad2";

    private AdCallbacks() {
    }

    /** Told of an ad request's end; nothing is ever loaded, so only a failure is reported. */
    public interface AdStatusListener {
        default void onAdStatusChanged(boolean loaded) {
        }
    }

    /** The ad unit of a placement: its network type and ids. Without an ad service all are empty. */
    public static final class AdUnitInfo {
        public final int type;
        public final String primaryId;
        public final String fallbackId;

        public AdUnitInfo(int type, String primaryId, String fallbackId) {
            this.type = type;
            this.primaryId = primaryId;
            this.fallbackId = fallbackId;
        }
    }

    /** The network ids of a placement, as shown on the ad test page. */
    public static final class AdInfo {
        public final String facebookId;
        public final String googleId;
        /** The other networks' ids; empty when the placement does not use them. */
        public final String intowowId;
        public final String bannerMediationId;
        public final String bannerType;

        public AdInfo(String facebookId, String googleId) {
            this(facebookId, googleId, "", "", "");
        }

        public AdInfo(String facebookId, String googleId, String intowowId, String bannerMediationId, String bannerType) {
            this.facebookId = facebookId;
            this.googleId = googleId;
            this.intowowId = intowowId;
            this.bannerMediationId = bannerMediationId;
            this.bannerType = bannerType;
        }
    }

    /** The photo picker placement's request settings. */
    public static PFADInitParam getAdConfig() {
        return new PFADInitParam("ymk_android_photopicker_ad5");
    }

    /** The leave-app placement's request settings. */
    public static PFADInitParam getInitParam() {
        return new PFADInitParam("ymk_android_leaveapp_ad5");
    }

    public static String getAdTag() {
        return AD_TAG;
    }
}
