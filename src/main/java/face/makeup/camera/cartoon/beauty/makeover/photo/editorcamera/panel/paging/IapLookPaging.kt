/*
 * Builds the ordered look-ID list for an in-app-purchase look panel and decides when that list
 * must be refreshed. reloadLookIds hands off to loadLooks, which takes one of two paths by
 * entitlement: promotion payloads alone, or a zip of store listings, the in-place promote order,
 * supported premium collections and filtered looks. Both paths clear and refill the shared
 * dataStore lists before emitting IDs, so the emitted list and the store stay in step.
 * buildRefreshObservable compares the expected collection count from getCollectionIds plus
 * supported collections against the available items counted by removeDivider in the current
 * adapter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging

import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPListingHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPListingHelper.ListingItem
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPromotionHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Function4
import java.util.ArrayList
import java.util.Arrays

class IapLookPaging(panel:LookEffectPanel, cameraCtrl:CameraPageView) : LookEffectAdapter<LookEffectItem.LookItemData>(panel, cameraCtrl) {
    override fun reloadLookIds(): io.reactivex.Single<List<String>> = loadLooks()

    private fun loadLooks(): Single<List<String>> {
        val info = IAPInfo.getInstance()

        if (!info.isEntitled()) {
            // Without entitlement only promotion payloads are shown, in payload order, and the
            // store is cleared before banners are added.
            return Single.just(IAPPromotionHelper.getPayloads()).flatMap(
                    object : Function<Collection<ListingItem>, Single<List<String>>> {
                        override fun apply(collectionData: Collection<ListingItem>): Single<List<String>> {
                            val ret = ArrayList<String>()

                            dataStore.clearLookLists()
                            dataStore.iapCollections.addAll(collectionData)
                            for (data:ListingItem in collectionData)
                                ret.add(data.payload.collectionGUID)

                            return Single.just(ret)
                        }
                    })
        } else {
            // The four sources are combined only once every one of them emits, and an error from
            // any one fails the whole Single. The Function4 parameters must follow the source
            // order: listings, promote order, supported premium collections, filtered looks.
            return Single.zip<Collection<ListingItem>, List<String>, Collection<String>, List<String>, List<String>>(
                    IAPListingHelper.loadListings(),
                    Single.just<List<String>>(PreferenceHelper.getInplacePromoteCollection()),
                    IAPListingHelper.loadSupportedCollections(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                    PanelDataCenter.filterLooksAsync(getSourceTypes())
                ,
                    object : Function4<Collection<ListingItem>, List<String>,
                                    Collection<String>, List<String>, List<String>> {
                        // The result lists collection GUIDs first, then the divider marker when
                        // both premium looks and collections exist, then the premium look IDs; the
                        // filtered looks go only into extraLookIds, not into the returned list.
                        override fun apply(collectionData: Collection<ListingItem>,
                                       inplacePromoteCollection: List<String>,
                                       premiumLooks: Collection<String>, favoriteLooks: List<String>): ArrayList<String> {
                            dataStore.clearLookLists()

                            val ret = ArrayList<String>()

                            // sort by promoted collection order
                            (collectionData as MutableList<ListingItem>).sortWith(object : Comparator<ListingItem> {
                                override fun compare(o1:ListingItem, o2: ListingItem): Int {
                                    // indexOf returns -1 for GUIDs absent from the promote list,
                                    // so unpromoted listings sort ahead of promoted ones; e.g.
                                    // with promote list [B, A], listings [A, C, B] become [C, B,
                                    // A]. Ties keep their order because the sort is stable.
                                    return if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) < inplacePromoteCollection.indexOf(o2.payload.collectionGUID))
                                        -1
                                    else if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) > inplacePromoteCollection.indexOf(o2.payload.collectionGUID))
                                        1
                                    else
                                        0
                                }
                            })

                            for (data:ListingItem  in collectionData) {
                                dataStore.iapCollections.add(data)
                                ret.add(data.payload.collectionGUID)
                            }

                            if (!CollectionUtils.isEmpty(premiumLooks) && !CollectionUtils.isEmpty(collectionData)) {
                                // collection looks divider
                                ret.add("collection_divider")
                            }
                            // Premium IDs are recorded in the store even when no divider is added,
                            // so legacyPremiumIds matches the tail of the returned list.
                            dataStore.legacyPremiumIds.addAll(premiumLooks)
                            dataStore.extraLookIds.addAll(favoriteLooks)
                            ret.addAll(premiumLooks)
                            return ret
                        }
                    })
        }
    }

    override fun buildRefreshObservable(): io.reactivex.Single<Boolean> {
        val nPremiumColllections = ArrayList<String>()
        nPremiumColllections.addAll(getCollectionIds())

        // blockingGet waits on the calling thread for the supported-collection lookup;
        // getCollectionIds also blocks, on the listings and on each download check.
        nPremiumColllections.addAll(IAPListingHelper.loadSupportedCollections(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)).blockingGet())
        // Emits true when the expected count differs from the number of available collection or
        // downloaded items now in the adapter; e.g. 5 expected IDs against 4 counted items means a
        // refresh is needed.
        return Single.just(nPremiumColllections.size != removeDivider())
    }

    /**
     * Return collection ids, including promoted cards.
     */
    override fun getCollectionIds(): List<String> {
        val ret = ArrayList<String>()

        val info = IAPInfo.getInstance()

        if (info.isEntitled()) {
            val collections = IAPListingHelper.loadListings().blockingGet()
            val local = PreferenceHelper.getInplacePromoteCollection()

            for (data:ListingItem  in collections) {
                // Download readiness is checked for every listing, but it only affects the outcome
                // for promoted collections.
                val isDownloaded = CollectionDownloader.checkPanelReady(data.payload.collectionGUID).blockingGet()

                // Listings not in the in-place promote list are always included; promoted ones are
                // included only once their panel is ready.
                if (!local.contains(data.payload.collectionGUID)) {
                    ret.add(data.payload.collectionGUID)
                } else if (isDownloaded) {
                    ret.add(data.payload.collectionGUID)
                }
            }
        } else {
            val collections = IAPPromotionHelper.getPayloads()


            for (data:ListingItem  in collections)
                ret.add(data.payload.collectionGUID)
        }

        return ret
    }

    /**
     * Counts the available collection and downloaded items in the list.
     */
    private fun removeDivider(): Int {
        val numberOfLooks = getItemCount()
        var premiumCount = 0

        for (i in 0 until numberOfLooks) {
            val lookItem = getLookItem(i)

            // The ?. operators make a null item fail both type checks, so !! is reached only for a
            // non-null item.
            if ((lookItem?.type === LookType.MAKEUP_COLLECTION || lookItem?.type === LookType.DOWNLOADED)
                    && lookItem!!.isAvailable()) {
                ++premiumCount
            }
        }
        return premiumCount
    }

    /**
     * These same two source types drive filterLooksAsync in the entitled path of loadLooks.
     */
    override fun getSourceTypes(): List<String> {
        return Lists.newArrayList<String>(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    override fun isItemUpdatable(): Boolean
        = true


}
