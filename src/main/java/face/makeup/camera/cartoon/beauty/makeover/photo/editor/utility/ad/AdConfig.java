// Stand-in for the app's ad placement settings; the ad service is not rebuilt.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad;

/** The ad placement ids the screens use. */
public final class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    public final String launcherLeaveAdUnit = "ymk_android_leaveapp_ad5";
    public final String resultPageAdUnit = "ymk_android_result_page_ad6";
    public final String photoPickerAdUnit = "ymk_android_photopicker_ad5";

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }
}
