/*
 * Keeps one brand campaign event id under a single key of the YMK_EVENT_PREFERENCES store. Storing
 * a new event replaces the old id, and an event counts as present while the stored id is
 * non-empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;

/** The brand campaign event found by the last event query, kept across launches. */
public final class EventPreference extends PreferenceStore {
    private static final EventPreference INSTANCE = new EventPreference();
    private static final String KEY_BRAND_CAMPAIGN_EVENT_ID = "BRAND_CAMPAIGN_EVENT_ID";

    private EventPreference() {
        super("YMK_EVENT_PREFERENCES");
    }

    public static EventPreference getInstance() {
        return INSTANCE;
    }

    /**
     * Only event.getId() is kept, and a null event throws before anything is written.
     */
    public void setBrandCampaignEvent(EventUnit.Event event) {
        putString(KEY_BRAND_CAMPAIGN_EVENT_ID, event.getId());
    }

    /**
     * An id stored as an empty string reads as no event, the same as a missing key.
     */
    public boolean hasBrandCampaignEvent() {
        return !getBrandCampaignEventId().isEmpty();
    }

    public String getBrandCampaignEventId() {
        return getString(KEY_BRAND_CAMPAIGN_EVENT_ID, "");
    }
}
