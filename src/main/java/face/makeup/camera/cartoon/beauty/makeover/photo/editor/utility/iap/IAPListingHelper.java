/*
 * Builds the listing items for makeup collections from three sources: collections saved through
 * PanelDataCenter, the promoted caches of IAPInplaceHelper and PromotionCollectionHelper, and a
 * GUID-to-JSON map kept in preferences. ListingSnapshot pairs payloads with a GUID-keyed metadata
 * map, so buildSnapshot can merge the two helpers' views. ListingItem pairs a payload with a
 * mutable selected flag. Parsing and the support-mode query run on background schedulers.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.GsonUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.ShopItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper.Payload;

import io.reactivex.Single;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IAPListingHelper {
    /**
     * Each saved collection's meta JSON is parsed into a Payload, and the collection's read state
     * becomes the selected flag. Parsing runs on the io scheduler. The list is then reversed, so
     * collections A, B, C come out as C, B, A.
     */
    public static Single<Collection<ListingItem>> loadListings() {
        return PanelDataCenter.getAllCollectionsAsync()
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .map(collectionInfoList -> {
                return toListingItems(collectionInfoList);
            })
            .map(listingItems -> {
                return reverseList(listingItems);
            });
    }

    private static List<ListingItem> toListingItems(Collection<CollectionInfo> collectionInfoList) throws Exception {
        List<ListingItem> listingItems = Lists.newArrayList();
        for(CollectionInfo collectionInfo: collectionInfoList) {
            IAPWebStoreHelper.Payload payload = GsonUtils.gson.fromJson(collectionInfo.getCollectionMeta(), IAPWebStoreHelper.Payload.class);
            listingItems.add(new ListingItem(payload, collectionInfo.isRead()));
        }
        return listingItems;
    }

    private static Collection<ListingItem> reverseList(List<ListingItem> listingItems) throws Exception {
        return Lists.reverse(Lists.newArrayList(listingItems));
    }

    public static Single<Boolean> checkPanel(final String panel) {
        return PanelDataCenter.isCollectionSavedAsync(panel);
    }

    /**
     * Only MAKEUP_PREMIUM looks in the given support modes are queried. The query runs on the
     * database query scheduler, and the IDs come back in reverse order.
     */
    public static Single<Collection<String>> loadSupportedCollections(List<PanelDataCenter.SupportMode> supportMode) {
        return Single.fromCallable(() -> {
                return queryPanelData(supportMode);
            })
            .subscribeOn(DatabaseAccessor.queryScheduler)
            .map(s -> {
                return reverseCollection(s);
            });
    }

    private static Collection<String> queryPanelData(List<PanelDataCenter.SupportMode> supportMode) throws Exception {
        return PanelDataCenter.getLookIdsByTypesAndModes(
            Collections.singletonList(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM),
            supportMode
        );
    }

    private static Collection<String> reverseCollection(Collection<String> s) throws Exception {
        return Lists.reverse(Lists.newArrayList(s));
    }

    /**
     * The order is fixed: natural promotions, then costume promotions, then
     * PromotionCollectionHelper items. addAll turns IAPInplaceHelper's lazy views into concrete
     * ListingItems here.
     */
    public static List<ListingItem> getAllListings() {
        List<ListingItem> result = new ArrayList<>();

        result.addAll(IAPInplaceHelper.getPromotedItems(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        result.addAll(IAPInplaceHelper.getPromotedItems(ShopItem.PromotionPlace.PROMOTE_COSTUME));
        result.addAll(PromotionCollectionHelper.getCollectionItems());
        return result;
    }

    /**
     * Payloads are concatenated without removing duplicates. For a GUID present in both metadata
     * maps, the selected collection's entry wins because it is put last.
     */
    static ListingSnapshot buildSnapshot() {
        final ListingSnapshot snapshot1 = IAPInplaceHelper.getSnapshot();
        final ListingSnapshot snapshot2 = PromotionCollectionHelper.getSelectedCollection();

        final List<Payload> payloads = new ArrayList<>();
        final Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();

        payloads.addAll(snapshot1.getPayloads());
        payloads.addAll(snapshot2.getPayloads());

        metadataMap.putAll(snapshot1.getMetadataMap());
        metadataMap.putAll(snapshot2.getMetadataMap());

        return new ListingSnapshot(payloads, metadataMap);
    }

    /**
     * The preference holds a JSON object that maps each GUID to that item's metadata JSON as a
     * string. A missing preference, a missing GUID, or item JSON that JSONObject cannot parse all
     * yield MakeupItemMetadata.EMPTY; a parse error is only logged.
     */
    public static MakeupItemMetadata getMetadataByGuid(String guid) {
        MakeupItemMetadata result;
        String json = PreferenceHelper.getIapListingJson();
        TypeToken<Map<String, String>> token = new TypeToken<Map<String, String>>(){};
        Map<String, String> map = GsonUtils.gson.fromJson(json, token.getType());
        if (map != null) {
            String itemJson = map.get(guid);
            if (itemJson != null) {
                try {
                    final JSONObject jOb = new JSONObject(itemJson);
                    result = new MakeupItemMetadata(jOb);
                    return result;
                } catch (JSONException e) {
                    Log.e("IAPListingHelper", "", e);
                }
            }
        }
        return MakeupItemMetadata.EMPTY;
    }

    /**
     * Stores the collection and map it is given as they are, without copying.
     */
    static class ListingSnapshot {
        private final Collection<Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        ListingSnapshot(Collection<Payload> payloads, Map<String, MakeupItemMetadata> metadataMap) {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        Collection<Payload> getPayloads() {
            return payloads;
        }

        Map<String, MakeupItemMetadata> getMetadataMap() {
            return metadataMap;
        }
    }

    public static final class ListingItem {
        private final Payload payload;
        /**
         * The only mutable state. It comes from the read state for saved collections and is always
         * true for promoted items.
         */
        private boolean selected;

        ListingItem(Payload payload, boolean selected) {
            this.payload = payload;
            this.selected = selected;
        }

        public Payload getPayload() {
            return payload;
        }

        public boolean getSelected() {
            return selected;
        }
        public void setSelected(boolean isSelected) {
            selected = isSelected;
        }
    }
}
