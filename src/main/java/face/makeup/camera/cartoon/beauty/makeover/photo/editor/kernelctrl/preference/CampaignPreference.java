/*
 * Reads the running collage campaign's texts and share keys from the YMK_CAMPAIGN_PREFERENCES
 * store through one shared instance, and each getter falls back to an empty string when its key
 * was never stored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

/** Texts and share target of the running collage campaign; empty when there is none. */
public final class CampaignPreference extends PreferenceStore {
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final CampaignPreference INSTANCE = new CampaignPreference();

    private CampaignPreference() {
        super("YMK_CAMPAIGN_PREFERENCES");
    }

    public static CampaignPreference getInstance() {
        return INSTANCE;
    }

    public String getTitle() {
        return getString("TITLE", "");
    }

    public String getRightButtonText() {
        return getString("RIGHT_BUTTON_TEXT", "");
    }

    public String getShareTypeKey() {
        return getString("SHARE_TYPE_KEY", "");
    }

    public String getPageIdKey() {
        return getString("PAGE_ID_KEY", "");
    }

    public String getEmailBody() {
        return getString("EMAIL_BODY", "");
    }
}
