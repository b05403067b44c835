/*
 * Reads and writes purchase, subscription, account-hold and request-throttling state in the
 * preference store named YOUCAMMAKEUP_IAP. PrefsHolder creates that store when getPrefs first
 * touches it. Having a subscription means the subscribed ID is non-empty. Account hold means hold
 * info is stored while there is no subscription. The two should-request checks allow one request
 * per 24 hours, based on stored timestamps.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.PreferenceStore;

public class IAPPreferences {
    private static PreferenceStore getPrefs() {
        return PrefsHolder.prefs;
    }

    static boolean isProPurchased() {
        return getPrefs().getBoolean("PURCHASE_PRO", false);
    }

    public static boolean hasSubscription() {
        return !TextUtils.isEmpty(getSubscribedId());
    }

    public static String getSubscribedId() {
        return getPrefs().getString("PURCHASE_SUBSCRIBED_ID", "");
    }

    public static void setSubscribedId(final String subscribedId) {
        // The old ID must be read before it is overwritten. The delete flag becomes true only when
        // a non-empty ID is replaced by an empty one, e.g. "abc" to "", and is reset to false on
        // every other call.
        setNeedToDeleteMakeupCollection(!TextUtils.isEmpty(getSubscribedId()) && TextUtils.isEmpty(subscribedId));

        getPrefs().edit().putString("PURCHASE_SUBSCRIBED_ID", subscribedId).apply();
    }

    public static String getOrderId() {
        return getPrefs().getString("PURCHASE_ORDER_ID", null);
    }

    public static void setOrderId(final String orderId) {
        getPrefs().edit().putString("PURCHASE_ORDER_ID", orderId).apply();
    }

    public static AccountHoldInfo getAccountHoldInfo() {
        try {
            final String jsonData = getPrefs().getString("ACCOUNT_HOLD_INFO", null);
            // Missing JSON and JSON that fails to parse both return null, which isAccountHold
            // treats as no hold.
            return (null == jsonData) ? null : AccountHoldInfo.Companion.fromJson(jsonData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //json of AccountHoldInfo
    public static void setAccountHoldInfo(String info) {
        getPrefs().edit().putString("ACCOUNT_HOLD_INFO", info).apply();
    }

    public static int getIapIdStatus() {
        return getPrefs().getInt("IAP_ID_STATUS", 0);
    }

    public static void setAccountHoldLastRequestTime(long timeMills) {
        getPrefs().edit().putLong("ACCOUNT_HOLD_LAST_REQUEST_TIME", timeMills).apply();
    }

    public static void setDisplayAccountHoldDialog(boolean display) {
        getPrefs().edit().putBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", display).apply();
    }

    public static boolean isDisplayAccountHoldDialog() {
        return getPrefs().getBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", false);
    }

    public static boolean isAccountHold() {
        return !hasSubscription() && getAccountHoldInfo() != null;
    }

    /** Whether the panels leave out the items that PurchaseChecker.Holder lists; off unless stored. */
    public static boolean isFilterEnabled() {
        return getPrefs().getBoolean("IAP_FILTER_ENABLED", false);
    }

    public static void setIapBcSubscribe(final boolean result) {
        getPrefs().edit().putBoolean("IAP_BC_SUBSCRIBE", result).apply();
    }

    public static boolean isIapBcSubscribe() {
        return getPrefs().getBoolean("IAP_BC_SUBSCRIBE", false);
    }

    public static void setLastUserIdSubscribeWithBcServer(long uId) {
        getPrefs().edit().putLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", uId).apply();
    }

    public static Long getLastUserIdSubscribeWithBcServer() {
        // Returns -1 when no user ID has been stored.
        return getPrefs().getLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", Long.valueOf(-1));
    }

    public static boolean shouldSubscribeWithBcServer() {
        // 86400000 ms is 24 hours. The timestamp read here is written by
        // markSubscribeBcServerRequest.
        return isIntervalElapsed(
            getPrefs().getLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", 0),
            86400000
        );
    }

    public static void markSubscribeBcServerRequest() {
        getPrefs().edit().putLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", System.currentTimeMillis()).apply();
    }

    public static boolean shouldRequestSubscriptionId() {
        return isIntervalElapsed(
            getPrefs().getLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", 0),
            86400000
        );
    }

    public static void setLastRequestGetSubscriptionId(final long lastRequestIdTime) {
        getPrefs().put("LAST_REQUEST_GET_SUBSCRIPTION_ID", lastRequestIdTime);
    }

    private static boolean isIntervalElapsed(long lastRequestTime, long interval) {

        long now = System.currentTimeMillis();
        // Returns true when no time has been stored (0), when the stored time is now or later, as
        // after a clock change, or when at least interval has passed. With 86400000, a request one
        // hour ago gives false and one 25 hours ago gives true.
        return (lastRequestTime <= 0 || now <= lastRequestTime ||  now - lastRequestTime >= interval);
    }

    static boolean isNeedToDeleteMakeupCollection() {
        return getPrefs().getBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", false);
    }

    private static void setNeedToDeleteMakeupCollection(final boolean onOff) {
        getPrefs().put("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", onOff);
    }

    private static class PrefsHolder {
        static final PreferenceStore prefs =  new PreferenceStore("YOUCAMMAKEUP_IAP");
    }
}
