package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** Whether a brand campaign is running: one is while a brand campaign event is stored. */
public final class BrandCampaignPreference extends PreferenceStore {
    private static final BrandCampaignPreference INSTANCE = new BrandCampaignPreference();

    private BrandCampaignPreference() {
        super("YMK_BRAND_CAMPAIGN_PREFERENCES");
    }

    public static BrandCampaignPreference getInstance() {
        return INSTANCE;
    }

    public boolean isCampaignActive() {
        return EventPreference.getInstance().hasBrandCampaignEvent();
    }
}
