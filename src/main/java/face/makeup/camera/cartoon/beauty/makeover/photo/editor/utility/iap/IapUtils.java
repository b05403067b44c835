/*
 * Wraps a billing manager for in-app purchases and checks whether the look being edited counts as
 * a promotion. A static initializer sets the billing debug flag before any instance exists.
 * initialize builds an instance on a computation thread, collects product ids and posts an
 * inventory query through AppContext. Instance methods forward purchases, activity results,
 * inventory queries and disposal to the billing manager each instance owns. checkPromotion chains
 * two checks as a Guava future: first the look's guid against the loaded listings, then the effect
 * panels of the current edit state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.billing.BillingListeners;
import com.perfectcorp.billing.BillingManager;
import com.perfectcorp.billing.IabConfig;
import com.perfectcorp.billing.ListingResult;
import com.perfectcorp.billing.Receipt;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateInfo;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.FeatureNameLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.IapSubscriptionSync;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IapUtils {
    /**
     * Set to true before the background work is scheduled, so a second call to initialize without
     * force returns at once, even while the first setup is still running or after it failed.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Each IapUtils creates its own billing manager from the app context and license key; dispose
     * releases that instance's manager only.
     */
    private final BillingManager billingClient = new BillingManager(Globals.getAppContext(), IapSkuUtil.getLicenseKey());

    static {
        // Runs once when the class loads, before any billing manager is built, turning on billing
        // debug mode for debuggable builds or when the IAP test mode is enabled.
        IabConfig.debugMode = PackageUtils.isDebuggable(Globals.getAppContext()) || TestConfigHelper.getInstance().isEnableIapTestMode();
    }

    /**
     * Passing force true runs the setup again even when an earlier call already set the flag.
     */
    public static void initialize(boolean force) {
        if (initialized.get() && !force) {
            return;
        }

        initialized.set(true);

        // Setup runs on the computation scheduler, and onErrorComplete drops any exception, so
        // callers never see a failure and the flag stays set either way.
        io.reactivex.Completable.fromAction((io.reactivex.functions.Action) IapUtils::initializeInternal).onErrorComplete().subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe();
    }

    private static void initializeInternal() throws Exception {
        Log.info("IAPUtils", "iapUtilsInitialize start");
        final IapUtils iapUtils = new IapUtils();
        // The list always starts with the default product id; at most one more id is added, with
        // an active subscription taking precedence over an account-hold purchase.
        final ArrayList<String> skuList = new ArrayList<>();
        skuList.add(IapSkuUtil.getProductId());
        if (IAPPreferences.hasSubscription()) {
            skuList.add(IAPPreferences.getSubscribedId());
        } else {
            AccountHoldInfo accountHoldInfo = IAPPreferences.getAccountHoldInfo();
            if (accountHoldInfo != null) {
                skuList.add(accountHoldInfo.getPurchaseId());
            }
        }
        // The setup call is posted through AppContext instead of being run on the computation
        // thread that built the list.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                iapUtils.startSetup(false, skuList, new BillingListeners.SetupListener() {
                    @Override
                    public void onSetupFinished(boolean result, ListingResult listingResult) {
                        Log.info("IAPUtils", "startSetup:result:" + result);
                    }
                });
                IapSubscriptionSync.INSTANCE.registerAccountListener();
                Log.info("IAPUtils", "iapUtilsInitialize end");
            }
        });

        IapSubscriptionSync.INSTANCE.registerAccountListener();
        Log.info("IAPUtils", "iapUtilsInitialize end");
    }

    public void startSetup(boolean forceReSetup, ArrayList<String> productIdList, final BillingListeners.SetupListener onItemPurchaseListener) {
        billingClient.queryInventory(productIdList, new BillingListeners.SetupListener() {
            private final int errorCode = -1;

            @Override
            public void onSetupFinished(boolean onSetup, ListingResult listingResult) {

            }
        });
    }

    /**
     * Each purchase callback is forwarded to purchaseListener unchanged; a null listener is
     * allowed, and the purchase still runs with its events dropped.
     */
    public void purchase(Activity activity, String productId, boolean queryDetail, final BillingListeners.PurchaseListener purchaseListener) {
        billingClient.purchase(activity, productId, queryDetail, new BillingListeners.PurchaseListener() {
            @Override
            public void onConsumeFinished(String token, String signature) {
                if (purchaseListener != null) {
                    purchaseListener.onConsumeFinished(token, signature);
                }
            }

            @Override
            public void onAlreadyOwned() {
                if (purchaseListener != null) {
                    purchaseListener.onAlreadyOwned();
                }
            }

            @Override
            public void onPurchaseSuccess(String productId, String token, Receipt receipt) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseSuccess(productId, token, receipt);
                }
            }

            @Override
            public void onUserCanceled(String productId) {
                if (purchaseListener != null) {
                    purchaseListener.onUserCanceled(productId);
                }
            }

            @Override
            public void onNetworkError(String productId, String message) {
                if (purchaseListener != null) {
                    purchaseListener.onNetworkError(productId, message);
                }
            }

            @Override
            public void onUserLoginHaveChanged(String productId, String message) {
                if (purchaseListener != null) {
                    purchaseListener.onUserLoginHaveChanged(productId, message);
                }
            }

            @Override
            public void onPurchaseFailed(String productId, String message) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFailed(productId, message);
                }
            }

            @Override
            public void onPendingListener(String productId, String message) {
                if (purchaseListener != null) {
                    purchaseListener.onPendingListener(productId, message);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unlike purchase, the result is passed to listener without a null check, so listener must be
     * non-null.
     */
    public void queryInventory(final ArrayList<String> productIdList, final BillingListeners.SetupListener listener) {
        billingClient.queryInventory(productIdList, new BillingListeners.SetupListener() {
            @Override
            public void onSetupFinished(boolean result, ListingResult listingResult) {
                listener.onSetupFinished(result, listingResult);
            }
        });
    }

    public void dispose() {
        billingClient.dispose();
    }

    public void queryDefaultProduct() {
        billingClient.queryInventory(Lists.newArrayList(IapSkuUtil.getProductId()), new BillingListeners.SetupListener() {
            @Override
            public void onSetupFinished(boolean result, ListingResult listingResult) {

            }
        });
    }

    /**
     * Outcome of a promotion check: collectionGuid holds the matching listing's collection GUID
     * when the look's guid was found in a listing, and is empty when the match came from an effect
     * panel or nothing matched.
     */
    public static final class PromotionResult {
        public final boolean isAvailable;
        public final String collectionGuid;

        public PromotionResult(boolean isAvailable, String collectionGuid) {
            this.isAvailable = isAvailable;
            this.collectionGuid = collectionGuid;
        }
    }

    /**
     * Shared no-promotion result, returned for a null edit center, for no listing or panel match,
     * and when the state has no pattern guids.
     */
    public static final PromotionResult NONE = new PromotionResult(false, "");

    /**
     * Completes at once with NONE for a null edit center. Otherwise the listing check runs first,
     * and only when it finds nothing does the transform inspect the effect panels, so a listing
     * match wins and keeps its collection guid. CallingThread.ANY lets the transform run on
     * whichever thread completes the listing future, so the database lookups happen there. A
     * listing load error fails the returned future without reaching the panel check.
     */
    public static ListenableFuture<PromotionResult> checkPromotion(final DataEditCenter dataEditCenter) {
        if (dataEditCenter == null) {
            return Futures.immediateFuture(NONE);
        }
        return FluentFuture.from(checkCollectionOwnership(dataEditCenter.getLookGuid()))
                .transform(new Function<PromotionResult, PromotionResult>() {
                    @Override
                    public PromotionResult apply(PromotionResult result) {
                        if (result.isAvailable) {
                            return result;
                        }
                        return checkEffectPanels(dataEditCenter.getCurrentState());
                    }

                    // Collects the non-empty pattern guids of the current state's effects,
                    // skipping null effects and ones without a pattern. Returns a promotion with
                    // an empty collection guid at the first guid whose template is marked as a
                    // promotion; guids with no template row are passed over. Example: patterns A
                    // and B where only B's template is a promotion give (true, "") after two
                    // lookups.
                    private PromotionResult checkEffectPanels(DataEditCenter dataEditCenter) {
                        final List<YMKPrimitiveData.Effect> effects = TemplateBuilder.toEffects(dataEditCenter);
                        final Collection<String> panelGuids = new ArrayList<>();
                        for (YMKPrimitiveData.Effect e : effects) {
                            if (e == null || TextUtils.isEmpty(e.patternGuid)) {
                                continue;
                            }

                            panelGuids.add(e.patternGuid);
                        }

                        if (CollectionUtils.isEmpty(panelGuids)) {
                            return NONE;
                        }

                        for (String guid : panelGuids) {
                            TemplateInfo featureName = FeatureNameLoader.getByGuid(
                                    DatabaseAccessor.getReadableDatabase3(), guid
                            );

                            if (featureName != null && featureName.isPromotion()) {
                                return new PromotionResult(true, "");
                            }
                        }

                        return NONE;
                    }
                }, CallingThread.ANY);
    }

    /**
     * Bridges the Rx listing load to a Guava future: the first listing whose sub-items include
     * effectGuid sets (true, that listing's collection GUID), otherwise NONE; a load error becomes
     * the future's exception.
     */
    private static ListenableFuture<PromotionResult> checkCollectionOwnership(final CharSequence effectGuid) {
        final SettableFuture<PromotionResult> future = SettableFuture.create();
        IAPListingHelper.loadListings()
                .doOnSuccess(listingItems -> {
                    for (IAPListingHelper.ListingItem item : listingItems) {
                        for (IAPWebStoreHelper.SubItemInfo info : item.getPayload().subItems) {
                            // TextUtils.equals compares contents, so a CharSequence guid matches
                            // an equal String, and a null look guid matches only a sub-item whose
                            // guid is also null.
                            if (TextUtils.equals(info.guid, effectGuid)) {
                                future.set(new PromotionResult(true, item.getPayload().collectionGUID));
                                // Returning leaves the whole consumer, so the first match wins and
                                // NONE is never set after it.
                                return;
                            }
                        }
                    }

                    future.set(NONE);
                })
                .doOnError(future::setException)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(RxObservers.empty());

        return future;
    }
}
