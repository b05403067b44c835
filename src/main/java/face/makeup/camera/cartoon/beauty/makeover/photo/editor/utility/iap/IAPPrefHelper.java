package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

/** What the purchase preferences hold about a subscription, for the account-hold check. */
public final class IAPPrefHelper {
    private IAPPrefHelper() {
    }

    public static AccountHoldInfo getAccountHoldInfo() {
        return IAPPreferences.getAccountHoldInfo();
    }

    /** The order id of the subscription, or null when none was bought. */
    public static String getSubscribeOrderId() {
        return IAPPreferences.getOrderId();
    }
}
