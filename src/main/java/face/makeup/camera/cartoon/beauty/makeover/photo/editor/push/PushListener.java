package face.makeup.camera.cartoon.beauty.makeover.photo.editor.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

/**
 * The app's side of push notifications: the push token of the device, the ids a push
 * notification's intent carries (notification id "Nid", initial id "iid", provider), and the
 * handling of a clicked notification.
 */
public final class PushListener {
    private static final String TAG = "PushListener";
    private static final String PREFS = "PushListener";
    private static final String KEY_TOKEN = "PUSH_TOKEN";
    private static final String KEY_PUSH_ID = "PUSH_ID";
    private static final String KEY_LAST_CLICKED = "LAST_CLICKED_NID";

    public static final String EXTRA_NID = "Nid";
    public static final String EXTRA_IID = "iid";
    public static final String EXTRA_PROVIDER = "Provider";

    /** Why a received notification was not shown. */
    public enum FilteredReason {
        NONE("none"),
        IN_BRAND_MODE("in_brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return value;
        }
    }

    private PushListener() {
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The device's push token, or "" before one was received. */
    public static String getToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    /** Keeps the token the push service gave the device. */
    public static void setToken(String token) {
        prefs().edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    /** The id the push server knows the device by, or "". */
    public static String getPushId() {
        return prefs().getString(KEY_PUSH_ID, "");
    }

    public static void setPushId(String pushId) {
        prefs().edit().putString(KEY_PUSH_ID, pushId == null ? "" : pushId).apply();
    }

    public static String getNId(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_NID) : null;
    }

    public static String getIId(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_IID) : null;
    }

    public static String getProvider(Intent intent) {
        return intent != null ? intent.getStringExtra(EXTRA_PROVIDER) : null;
    }

    /** A notification was clicked: its id is remembered as the last one the user opened. */
    public static void onNotificationClicked(Intent intent) {
        String nId = getNId(intent);
        if (nId != null) {
            prefs().edit().putString(KEY_LAST_CLICKED, nId).apply();
        }
        Log.d(TAG, "notification clicked, Nid=" + nId);
    }

    /** The id of the notification the user last opened, or "". */
    public static String getLastClickedId() {
        return prefs().getString(KEY_LAST_CLICKED, "");
    }

    /**
     * The deep link screen got an intent: when it came from a push notification, the click is
     * recorded once (the ids are removed so a re-delivered intent is not counted again).
     */
    public static void handleIntent(Intent intent) {
        if (intent == null || getNId(intent) == null) {
            return;
        }
        onNotificationClicked(intent);
        intent.removeExtra(EXTRA_NID);
    }
}
