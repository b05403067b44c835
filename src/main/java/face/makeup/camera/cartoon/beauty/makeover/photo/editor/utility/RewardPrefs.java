package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.pf.common.utility.PreferenceStore;

/**
 * The pending referral reward: who referred the user and which look collection the reward
 * unlocks. The looks page reads it once and then clears it.
 */
public final class RewardPrefs {
    private static final PreferenceStore STORE = new PreferenceStore("RewardPrefs");

    private static final String KEY_REFERRAL_FROM = "REFERRAL_FROM";
    private static final String KEY_UNLOCK_PENDING = "UNLOCK_PENDING_";
    private static final String KEY_COLLECTION_GUID = "COLLECTION_GUID_";

    private RewardPrefs() {
    }

    /** The referrer of the pending reward; "" when there is none. */
    public static String getReferralFrom() {
        return STORE.getString(KEY_REFERRAL_FROM, "");
    }

    /** Whether the reward from this referrer still waits to be shown. */
    public static boolean isUnlockPending(String referralFrom) {
        return referralFrom != null && !referralFrom.isEmpty()
                && STORE.getBoolean(KEY_UNLOCK_PENDING + referralFrom, false);
    }

    /** The look collection that the reward from this referrer unlocks; "" when unknown. */
    public static String getCollectionGuid(String referralFrom) {
        return STORE.getString(KEY_COLLECTION_GUID + referralFrom, "");
    }

    /** Forgets the pending reward. */
    public static void clear() {
        final String referralFrom = getReferralFrom();
        STORE.remove(KEY_REFERRAL_FROM, KEY_UNLOCK_PENDING + referralFrom, KEY_COLLECTION_GUID + referralFrom);
    }
}
