/*
 * Runs purchase checks one after another on the io scheduler. Each check() call appends a deferred
 * step to the shared checkTask chain, starts it itself and returns it to the caller. When it runs,
 * the step reads the entitlement and preference flags. It then either maps the current collection
 * items into collectionGuid or starts a collection sync or delete in PanelDataCenter. Holder is a
 * separate shared pair of exclusion sets.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap

import android.annotation.SuppressLint
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionSubItemInfo
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

object PurchaseChecker {

    private const val TAG = "CheckPurchaseTask"

    @Volatile
    var checkTask: Completable = Completable.complete()
        private set
    @Volatile
    var collectionGuid: IAPWebStoreHelper.CollectionItemGuid = IAPWebStoreHelper.CollectionItemGuid()

    /**
     * Unless subscribed or on account hold, this calls [PanelDataCenter.syncIapCollectionItems],
     * or [PanelDataCenter.syncIapCollectionDeletes] if makeup collection items need to be deleted.
     * Otherwise it refreshes [collectionGuid] from the collection items.
     */
    @SuppressLint("CheckResult")
    fun check(): Completable {
        Log.debug(TAG, "run()")

        // andThen starts the new step only after every earlier one completes. defer reads the
        // flags when the step runs, not when check() is called. cache() makes the step run once,
        // although both the subscribe below and the caller may subscribe.
        checkTask = checkTask
                .andThen(Completable.defer(PurchaseCheckCallable))
                .cache()
                .subscribeOn(Schedulers.io())

        // This subscription starts the work even if the caller ignores the returned Completable;
        // errors go to the shared error consumer.
        checkTask.subscribe(CheckCompleteLogger, RxSchedulers.ERROR_CONSUMER)
        return checkTask
    }

    private object PurchaseCheckCallable : Callable<CompletableSource> {
        @Throws(Exception::class)
        override fun call(): CompletableSource {
            return createCheckCompletable()
        }

        private fun createCheckCompletable(): CompletableSource {
            val iapInfo = IAPInfo.getInstance()
            val isSubscribed = iapInfo.isEntitled
            val isAccountHold = IAPPreferences.isAccountHold()
            val isNeedToDeleteMakeupCollection = IAPPreferences.isNeedToDeleteMakeupCollection()

            Log.debug(TAG, "isSubscribed: $isSubscribed")
            Log.debug(TAG, "isAccountHold: $isAccountHold")
            Log.debug(TAG, "isNeedToDeleteMakeupCollection: $isNeedToDeleteMakeupCollection")

            // Account hold wins even when not entitled, and the delete flag is only read outside
            // that case. Example: hold true, entitled false, delete flag true gives only a
            // collectionGuid refresh and no delete.
            return if (isAccountHold || isSubscribed) {
                PanelDataCenter
                    .getCollectionItemsAsync()
                    .flatMapCompletable(ToCollectionGuidMapper)
            } else {
                if (isNeedToDeleteMakeupCollection) {
                    PanelDataCenter.syncIapCollectionDeletes()
                } else {
                    PanelDataCenter.syncIapCollectionItems()
                }
            }
        }
    }

    private object ToCollectionGuidMapper : io.reactivex.functions.Function<List<CollectionSubItemInfo>, CompletableSource> {
        @Throws(Exception::class)
        override fun apply(collectionItems: List<CollectionSubItemInfo>): CompletableSource {
            return toGuidCompletable(collectionItems)
        }

        private fun toGuidCompletable(collectionItems: List<CollectionSubItemInfo>): Completable {
            return Completable.fromRunnable {
                // Written on the io thread; the @Volatile field lets other threads see the new
                // value.
                PurchaseChecker.collectionGuid = IAPWebStoreHelper.getCollectionItemGUID(collectionItems)
            }
        }
    }


    /** The SKU ids and item guids that the panels leave out while IAPPreferences.isFilterEnabled(). */
    class Holder private constructor() {
        @JvmField val excludedSkuIds: MutableSet<String> = HashSet()
        @JvmField val excludedGuids: MutableSet<String> = HashSet()

        companion object {
            private val INSTANCE = Holder()

            @JvmStatic
            fun getInstance(): Holder = INSTANCE
        }
    }

    /**
     * Runs when the cached check chain completes.
     */
    private object CheckCompleteLogger: io.reactivex.functions.Action {
        override fun run() {
            Log.debug(TAG, "run() complete")
        }
    }

}
