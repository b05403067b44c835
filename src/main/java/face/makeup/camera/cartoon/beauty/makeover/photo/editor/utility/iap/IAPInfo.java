/*
 * Holds the app's purchase, subscription and trial flags in a lazily created singleton whose flags
 * are loaded from IAPPreferences at construction. Setters write the preferences first and then the
 * in-memory flag, inside a shared lock. Entitlement combines subscription, trial and a test-config
 * override. regionBlockCheck combines needsPurchase with the store region.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPInfo {
    /**
     * The condition holds for the China store, or when the user already has entitlement or the pro
     * purchase.
     */
    public static com.cyberlink.beautycircle.utility.Conditions.Condition regionBlockCheck = () ->
            (StoreProvider.CURRENT.isChina()||!IAPInfo.getInstance().needsPurchase())
        ;

    private static final Object lock = new Object();

    private static IAPInfo instance;

    private final AtomicBoolean purchased = new AtomicBoolean(false);
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    private final AtomicBoolean trialActive = new AtomicBoolean(false);

    private IAPInfo() {
        purchased.set(IAPPreferences.isProPurchased());
        subscribed.set(IAPPreferences.hasSubscription());
        trialActive.set(IAPPreferences.isIapBcSubscribe());
    }

    /**
     * Creates the instance on the first call; the check is repeated under lock so that concurrent
     * first calls construct only one object.
     */
    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }
        return instance;
    }

    public void setAccount(String subscribedId, String orderId) {
        // The subscribed flag also serves as the lock for subscription and trial state. A null or
        // empty subscribedId clears the subscription.
        synchronized (subscribed) {
            IAPPreferences.setSubscribedId(subscribedId);
            IAPPreferences.setOrderId(orderId);
            subscribed.set(!TextUtils.isEmpty(subscribedId));
        }
    }

    public boolean isEntitled() {
        synchronized (subscribed) {
            // The test-config override is read on every call, so toggling it changes entitlement
            // without touching the stored flags.
            return subscribed.get() || trialActive.get() || TestConfigHelper.getInstance().isEnableIapFakeSubscribe();
        }
    }

    /** True while the store reports an active subscription (setAccount got a subscription id). */
    public boolean isSubscribed() {
        synchronized (subscribed) {
            return subscribed.get();
        }
    }

    public boolean isTrialActive() {
        synchronized (subscribed) {
            return trialActive.get();
        }
    }

    public void setTrialActive(boolean trialActive) {
        synchronized (subscribed) {
            IAPPreferences.setIapBcSubscribe(trialActive);
            this.trialActive.set(trialActive);
        }
    }

    public boolean needsPurchase() {
        // True only when the user is neither entitled nor has the pro purchase; purchased is set
        // only from preferences in the constructor.
        return !isEntitled() && !isPurchased();
    }

    public boolean isPurchased() {
        synchronized (purchased) {
            return purchased.get();
        }
    }

    public static class PurchaseInfo extends Model {
        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }

        public ArrayList<Info> purchaseList;
    }

}
