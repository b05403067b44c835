/*
 * Feeds a horizontal strip of makeup looks to a FlexibleAdapter, with look ids loaded in bulk and
 * items paged in through PagingUtils. refresh() runs a purchase check, then reloadLookIds() chains
 * shop ids, available ids and promoted collections on the query scheduler, storing each list in
 * the shared LookEffectPanel. setLookItems then builds a new PagingUtils on the main thread.
 * getItemCount, indexOfLook and toPagePair must all count collection sub items in the same way, or
 * positions and items drift apart. Deletions run asynchronously, drop the key from the pager,
 * notify the removed range and then call a FinishCallback.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.base.ViewHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.PrimitiveKind;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PanelPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.ShopItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInplaceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPListingHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.PurchaseChecker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectItem.CollectionItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectItem.LookItemData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectItem.PlaceholderItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import w.paging.PagingUtils;

/**
 * Shows a paged list of look ids in which collection entries expand into their sub items, so
 * adapter positions and page indices differ once a collection is expanded. Page index 0 is always
 * "default_original_looks", and page indices 1 to collectionListings.size() hold collection GUIDs.
 */
public class LookEffectAdapter<T extends LookItemData> extends eu.davidea.flexibleadapter.FlexibleAdapter
        implements PagingUtils.Callback<LookItemData> {

    /**
     * Compares the stored DEFAULT and DOWNLOAD look ids with the ids captured by the last reload;
     * lookChanges uses this to decide whether to reload.
     */
    Single<Boolean> hasDataChanged() {
        return PanelDataCenter.filterLooksAsync(getSourceTypes())
                .flatMap((io.reactivex.functions.Function<List<String>, SingleSource<? extends Boolean>>) looks -> compareLookList(looks));
    }

    private SingleSource compareLookList(List looks) throws Exception {
        // Reports a change when the counts differ or an earlier id is gone. Example: stored [a, b]
        // and current [a, c] have the same size, but containsAll fails, so this emits true.
        return (looks.size() != dataStore.availableLookIds.size() ||
                !looks.containsAll(dataStore.availableLookIds)) ? Single.just(Boolean.valueOf(true))
                : Single.just(Boolean.valueOf(false));
    }

    /**
     * Shared by hasDataChanged and loadAvailableLookIds, so the baseline and the later check
     * filter on the same source types.
     */
    List<String> getSourceTypes() {
        return Lists.newArrayList(
                YMKPrimitiveData.SourceType.DEFAULT.name(),
                YMKPrimitiveData.SourceType.DOWNLOAD.name()
        );
    }

    /**
     * Set by setCollapsed and passed on to setMode as 0 or 1.
     */
    private boolean collapsed;

    final CameraPageView host;
    /**
     * Ids marked by markDeleting or trackDeletion; the download listener clears them, and isBusy
     * reports true while any remain.
     */
    public final Set<String> deletingIds = new HashSet<>();
    /**
     * Volatile because buildLookIdList reads it on the query scheduler while setters may run on
     * another thread; a change shows on the next reload.
     */
    private volatile boolean collectionEnabled = true;

    /**
     * Panel that owns the shared id lists (available, cloud, downloaded, default, IAP collections)
     * and also serves as the pager's loader and load listener.
     */
    private final LookEffectPanel dataStore;
    private ConsultationLookHowToUnit.OnItemActivatedListener activationListener;
    /**
     * Null until the first setLookItems; getItemCount and getPagedCount then report 0, but
     * getLookDataList and setCollapsed read it without a check.
     */
    private PagingUtils<String, LookItemData> pagingUtils;

    /**
     * Adapter positions shift when the list is rebuilt, so the selection is kept as a look id and
     * resolved again through getSelectedIndex.
     */
    private String lastSelectedLook = "default_original_looks";

    LookEffectAdapter(LookEffectPanel dataStore, CameraPageView host) {
        // Starts with no items; rows come from the pager through getItemCount and getItem.
        super(new ArrayList());
        this.dataStore = dataStore;
        this.host = host;
    }

    public LookEffectPanel getDataStore() {
        return dataStore;
    }

    @Override
    public void onPageLoaded(List result) {
        // Pages that arrive before setLoadMoreEnabled(true) are dropped and never added to the
        // data set.
        if (!loadMoreEnabled) {
            return;
        }
        updateDataSet(result);
    }

    /** Whether pages that finish loading are added to the shown items; off until enabled. */
    private boolean loadMoreEnabled;

    void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** The rows of the look strip; the strip gets a horizontal grid of them when attached. */
    private int spanCount = 1;

    void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps a layout manager the caller already set; spanCount is read only here, so
        // setSpanCount must run before the strip is attached.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), spanCount, GridLayoutManager.HORIZONTAL, false));
        }
    }

    /** Scrolls the attached strip back to the position and binds its cell again. */
    void restorePosition(int position) {
        RecyclerView recyclerView = getRecyclerView();
        // Positions outside 0 to getItemCount() - 1 are ignored rather than scrolled to.
        if (recyclerView != null && isValidPosition(position)) {
            recyclerView.scrollToPosition(position);
            notifyItemChanged(position);
        }
    }

    /** True while a look of the list is being deleted. */
    boolean isBusy() {
        return !deletingIds.isEmpty();
    }

    /**
     * Reloads the list when the stored looks differ from the shown ones (a download or removal
     * happened meanwhile) and emits whether it did. Each subscription checks again.
     */
    final Single<Boolean> lookChanges = Single.defer((Callable<Single<Boolean>>) () -> hasDataChanged()
            .flatMap((io.reactivex.functions.Function<Boolean, Single<Boolean>>) changed -> changed ? refresh().toSingleDefault(Boolean.TRUE) : Single.just(Boolean.FALSE)));

    /**
     * Re-subscribed through Single.defer by each reloadLookIds call.
     */
    final Single<Collection<ShopItem>> shopItems = CloudLookManager.getShopItemsObservable();

    boolean isItemUpdatable() {
        // Always false, so markItemOutdated never changes an item.
        return false;
    }

    public int getSelectedIndex() {
        // Gives -1 when the remembered look is no longer listed.
        return indexOfLook(lastSelectedLook);
    }

    public int getFirstLookIndex() {
        // Takes the first selected adapter position from FlexibleAdapter's selection, or -1 when
        // nothing is selected.
        return getSelectedItemCount() > 0 ? (Integer) getSelectedPositions().get(0) : -1;
    }

    // Counts the page entries plus the sub items of every expanded collection entry.
    @Override
    public int getItemCount() {
        if (pagingUtils == null) {
            return 0;
        }
        int result = 0;

        for (int i = 0; i < pagingUtils.size(); i++) {
            // Only page indices 1 to collectionListings.size() can hold collections, matching the
            // order built in buildLookIdList. Example: two expanded collections with 3 and 4 sub
            // items, a divider and 5 looks give 9 page entries and a count of 9 + 7 = 16.
            if (!CollectionUtils.isEmpty(dataStore.iapCollections)
                    && i > 0 && i <= dataStore.iapCollections.size()) {
                // An entry whose page is not loaded yet is absent here and counts as one position,
                // with no sub items.
                LookItemData item = pagingUtils.getItem(i).orNull();
                if (item instanceof CollectionItem) {
                    result += ((CollectionItem) item).getVisibleSubItemCount();
                }
            }
            result++;
        }

        return result;
    }

    @Override
    public LookItemData getItem(int position) {
        // Routes FlexibleAdapter's lookups through the position mapping, so sub items of expanded
        // collections are returned too.
        return getLookItem(position);
    }

    /**
     * Counts page entries only, without collection sub items.
     */
    public int getPagedCount() {
        return (pagingUtils != null) ? pagingUtils.size() : 0;
    }

    /**
     * Returns an adapter position, not a page index, or -1 when the id is absent or nothing is
     * paged. Sub items add positions here only while isExpanded() is true.
     */
    public int indexOfLook(String look_id) {
        if (pagingUtils != null && pagingUtils.size() > 0) {
            int pos = 0;
            for (int i = 0; i < pagingUtils.size(); i++) {
                // Page keys are compared before the entry's sub items, so a collection GUID
                // resolves to the collection's own position.
                if (ViewHelper.isEqual(look_id, pagingUtils.getKeys().get(i))) {
                    return pos;
                }

                if (!CollectionUtils.isEmpty(dataStore.iapCollections)
                        && i > 0 && i <= dataStore.iapCollections.size()) {
                    Optional<LookItemData> item = pagingUtils.getItem(i);
                    LookItemData look = item.isPresent() ? item.get() : null;
                    if ((look instanceof CollectionItem) && ((CollectionItem) look).isExpanded()) {
                        for (LookItemData child : ((CollectionItem) look).getSubItems()) {
                            // pos advances before each comparison, because the first sub item sits
                            // one position after its collection. Example: pages [original,
                            // expanded C with s0 and s1, divider] put C at 1, s0 at 2, s1 at 3 and
                            // the divider at 4.
                            pos++;

                            if (ViewHelper.isEqual(child.getId(), look_id)) {
                                return pos;
                            }
                        }
                    }
                }

                pos++;
            }
        }
        return -1;
    }

    private static boolean isDefaultListVisible() {
        // Default looks show when the brand preference is off, or consultation mode is on, and the
        // panel preference does not hide them.
        return (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ||
                ConsultationModeUnit.getInstance().isEnabled())
                && !PanelPreference.getInstance().isDefaultLooksHidden();
    }

    boolean isCollapsed() {
        return collapsed;
    }

    /**
     * True while a collection of the list shows its sub items. Collections sit at page indices 1
     * to iapCollections.size(), as in getItemCount.
     */
    boolean isExpanded() {
        if (pagingUtils == null || CollectionUtils.isEmpty(dataStore.iapCollections)) {
            return false;
        }
        // Also bounded by pagingUtils.size(), so fewer page entries than listed collections cannot
        // push the index past the end.
        for (int i = 1; i <= dataStore.iapCollections.size() && i < pagingUtils.size(); i++) {
            LookItemData item = pagingUtils.getItem(i).orNull();
            if (item instanceof CollectionItem && ((CollectionItem) item).isExpanded()) {
                return true;
            }
        }
        return false;
    }

    void setCollapsed(boolean show) {
        collapsed = show;

        // On collapse, the first look's id is kept so that getSelectedIndex can find it after the
        // list changes. The selected index is an adapter position, so the look is read through it.
        if (collapsed) {
            // Requires pagingUtils to be set; with no keys, the remembered look is left as it was.
            if (!CollectionUtils.isEmpty(pagingUtils.getKeys())) {
                final int selIndex = getFirstLookIndex();
                // The first selected position is converted back to a look id before setMode, while
                // the position still matches the current list.
                if (selIndex > -1 && selIndex < getItemCount()) {
                    lastSelectedLook = getLookItem(selIndex).getId();
                }
            }
        }
        // Passes 0 while collapsed and 1 otherwise; the full notify redraws every cell for the new
        // mode.
        setMode(show ? 0 : 1);
        notifyDataSetChanged();
    }

    void selectPosition(int position) {
        // An invalid position, such as -1 from indexOfLook for a look that is gone, clears the
        // selection instead of selecting.
        if (!isValidPosition(position)) {
            clearSelection();
        } else {
            toggleSelection(position);
            notifyDataSetChanged();

            LookItemData item = getLookItem(position);
            // The listener is told after the selection changes; a null item reaches it as an empty
            // id.
            String look_id = (item != null) ? item.getId() : "";
            if (activationListener != null) {
                activationListener.onItemActivated(look_id);
            }
        }
    }

    /** Told the index of a look picked in the pager (the panel then applies it). */
    private face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment.IndexListener indexListener;

    void setIndexListener(face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment.IndexListener listener) {
        this.indexListener = listener;
    }

    void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    io.reactivex.Observable<List<PrimitiveKind>> getLookDataList() {
        // Passes every page key, including "default_original_looks", collection GUIDs and the
        // divider id, to the non-default lookup.
        return PanelDataCenter.getNonDefaultLooksByIds(pagingUtils.getKeys());
    }

    void markDeleting(String id) {
        // Backed by a set, so marking an id twice records it once, and one unmark clears it.
        deletingIds.add(id);
    }

    void unmarkDeleting(String id) {
        deletingIds.remove(id);
    }

    public void trackDeletion(io.reactivex.disposables.Disposable disposable, String id) {
        // Registers the disposable with the panel and marks the id, so isBusy stays true until a
        // download callback clears it.
        markDeleting(id);
        dataStore.addDisposable(disposable);
    }

    boolean isValidPosition(int position) {
        // Checks against adapter positions, sub items included, not page indices.
        return position > -1 && position < getItemCount();
    }

    public static boolean isCustomLook(PrimitiveKind data) {
        return data.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    void setActivationListener(ConsultationLookHowToUnit.OnItemActivatedListener listener) {
        activationListener = listener;
    }

    /**
     * Rebuilds the id list the way reloadLookIds does, including collection sub item ids, because
     * getItemCount() counts an expanded collection's sub items too.
     */
    Single<Boolean> buildRefreshObservable() {
        List<String> items = new ArrayList<>();

        // With the brand preference on, collections and shop looks are skipped entirely.
        if (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // Collections count only while enabled and when the user lacks the IAP entitlement;
            // the divider is added only after at least one id.
            if (collectionEnabled && !IAPInfo.getInstance().isEntitled()) {
                List collection_ids = getCollectionIds();
                items.addAll(collection_ids);
                if (!CollectionUtils.isEmpty(collection_ids)) {
                    items.add("collection_divider");
                }
            }

            items.addAll(getShopItemIds());
        }

        // Downloaded looks without shop ids, in the same way buildLookIdList stores them.
        items.addAll(excludeShopItems(
                PanelDataCenter.getPaletteIdsWithPatterns(
                        getLookTypeNames(),
                        ImmutableList.of(
                                PanelDataCenter.SupportMode.ALL.name(),
                                PanelDataCenter.SupportMode.LIVE.name()
                        ),
                        YMKPrimitiveData.SourceType.DOWNLOAD
                )));
        // Default looks are added here without the isDefaultListVisible check that buildLookIdList
        // applies.
        items.addAll(PanelDataCenter.getLookIdsByTypesAndModes(
                ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                ImmutableList.of(
                        PanelDataCenter.SupportMode.ALL,
                        PanelDataCenter.SupportMode.LIVE
                )));

        // The - 1 accounts for "default_original_looks", which setLookItems puts in front.
        // Example: 6 built ids against a count of 7 match, so the selected look's version is then
        // checked on the query scheduler; any other count emits true right away.
        return (items.size() != getItemCount() - 1) ?
                Single.just(Boolean.valueOf(true)) :
                Single.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return isSelectedLookChanged();
                    }
                }).subscribeOn(DatabaseAccessor.queryScheduler);
    }

    private boolean isSelectedLookChanged() {
        // With no selection this reads position -1, which getLookItem turns into a placeholder.
        LookItemData srcLook = getLookItem(getFirstLookIndex());
        if (srcLook == null) {
            return false;
        }

        // Reports a change when the shown primitive's version differs from the version stored for
        // the same id.
        return Float.compare(srcLook.getPrimitive().getVersion(),
                PanelDataCenter.getLookById(srcLook.getId()).getVersion()) != 0;
    }

    /**
     * Returns each collection GUID, followed by the ids of its sub items whose download state
     * still matches the item flag. A sub item whose state changed is left out, so the count in
     * buildRefreshObservable no longer matches.
     */
    protected List<String> getCollectionIds() {
        List<String> items = new ArrayList<>();

        for (IAPListingHelper.ListingItem listingItem : dataStore.iapCollections) {
            items.add(listingItem.getPayload().collectionGUID);

            // A GUID that is not shown gives -1, and getLookItem(-1) returns a placeholder, so
            // that case is skipped as well.
            int index = indexOfLook(listingItem.getPayload().collectionGUID);
            if (getLookItem(index) instanceof PlaceholderItem) {
                continue;
            }

            CollectionItem collection = (CollectionItem) getLookItem(index);
            if (collection != null) {
                for (LookItemData sub_item : collection.getSubItems()) {
                    // Blocks on the download check for each sub item, so this runs synchronously
                    // on the calling thread.
                    if (CollectionDownloader.isPanelDownloaded(sub_item.getId()).blockingGet().booleanValue()
                            == sub_item.isDownloaded()) {
                        items.add(sub_item.getId());
                    }
                }
            }
        }

        return items;
    }

    Single<List<String>> reloadLookIds() {
        if (pagingUtils != null) {
            // Clears the current pager before the reload starts; the new id list replaces it later
            // in setLookItems.
            pagingUtils.reset();
        }
        // The steps must run in this order: shop ids and the in-place IAP refresh first, then the
        // available-id baseline, then the promoted collections and the final id list.
        return Single.defer((Callable<SingleSource<Collection<ShopItem>>>) () -> shopItems)
                .flatMap((io.reactivex.functions.Function<Collection<ShopItem>, SingleSource<Boolean>>) this::loadShopLookIds)
                .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) this::loadAvailableLookIds)
                .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<? extends List<String>>>) this::loadPagedLookIds);
    }

    private SingleSource<Boolean> loadShopLookIds(Collection<ShopItem> items) throws Exception {
        // Cleared first, so a disabled shop leaves no shop ids from an earlier load.
        dataStore.cloudLookIds.clear();
        if (CloudLookManager.isShopEnabled()) {
            dataStore.cloudLookIds.addAll(getShopItemIds());
        }
        // The in-place IAP refresh must complete before true is passed on, because
        // loadPagedLookIds reads the promoted items it produces.
        return IAPInplaceHelper.refresh()
                .andThen(Single.just(Boolean.valueOf(true)));
    }

    private SingleSource<Boolean> loadAvailableLookIds(Boolean result) throws Exception {
        // Captures the baseline that hasDataChanged compares against later; the incoming flag is
        // passed through unchanged.
        return PanelDataCenter.filterLooksAsync(getSourceTypes())
                .map(looks -> storeAvailableLookIds(result, looks));
    }

    private Boolean storeAvailableLookIds(Boolean result, List<String> looks) throws Exception {
        dataStore.availableLookIds.clear();
        dataStore.availableLookIds.addAll(looks);
        return result;
    }

    private SingleSource<List<String>> loadPagedLookIds(Boolean result) throws Exception {
        // Entitled users get no promoted collections, which removes collection entries and the
        // divider from the list.
        dataStore.iapCollections.clear();
        if (!IAPInfo.getInstance().isEntitled()) {
            dataStore.iapCollections.addAll(
                    IAPInplaceHelper.getPromotedItems(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        }
        return PanelDataCenter.getPaletteIdsWithPatternsAsync(
                getLookTypeNames(),
                ImmutableList.of(
                        PanelDataCenter.SupportMode.ALL.name(),
                        PanelDataCenter.SupportMode.LIVE.name()
                ),
                YMKPrimitiveData.SourceType.DOWNLOAD)
                .observeOn(DatabaseAccessor.queryScheduler)
                .map(this::buildLookIdList);
    }

    // Order: collections (with divider), shop looks, downloaded looks, default looks.
    private List<String> buildLookIdList(List<String> downloadedIds) {
        List<String> defaultIds = isDefaultListVisible()
                ? PanelDataCenter.getLookIdsByTypesAndModes(
                        ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                        ImmutableList.of(
                                PanelDataCenter.SupportMode.ALL,
                                PanelDataCenter.SupportMode.LIVE
                        ))
                : Collections.emptyList();
        dataStore.downloadedLookIds.clear();
        // Shop ids are removed from the downloaded ids so a look that is also a shop item is
        // listed only once, in the shop block.
        dataStore.downloadedLookIds.addAll(excludeShopItems(downloadedIds));
        dataStore.defaultLookIds.clear();
        dataStore.defaultLookIds.addAll(defaultIds);

        List<String> items = new LinkedList<>();
        // The divider follows the collections only when there is at least one; getItemCount and
        // toPagePair expect collections at page indices 1 onward.
        if (collectionEnabled) {
            for (IAPListingHelper.ListingItem listingItem : dataStore.iapCollections) {
                items.add(listingItem.getPayload().collectionGUID);
            }
            if (!CollectionUtils.isEmpty(dataStore.iapCollections)) {
                items.add("collection_divider");
            }
        }
        items.addAll(dataStore.cloudLookIds);
        items.addAll(dataStore.downloadedLookIds);
        items.addAll(dataStore.defaultLookIds);
        return items;
    }

    private static List<String> getLookTypeNames() {
        // Collects the names of every look type except USERMADE, for the download-palette queries.
        PanelDataCenter.LookType[] types = PanelDataCenter.LookType.values();
        ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
        for (PanelDataCenter.LookType type : types) {
            if (type != PanelDataCenter.LookType.USERMADE) {
                builder.add(type.getName());
            }
        }
        return builder.build();
    }

    io.reactivex.Completable refresh() {
        // The purchase check completes before the reload. The ids load on the query scheduler, and
        // setLookItems runs on the main thread because it touches the adapter; its boolean is
        // dropped.
        return PurchaseChecker.INSTANCE.check()
                .andThen(reloadLookIds()
                        .subscribeOn(DatabaseAccessor.queryScheduler)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .map(this::setLookItems)
                        .ignoreElement());
    }

    private static Collection<String> getShopItemIds() {
        Collection<String> items = new ArrayList<>();
        // Keeps CloudLookManager's order, which becomes the order of the shop block in the list.
        for (ShopItem look : CloudLookManager.getShopItems()) {
            items.add((look.getGuid()));
        }
        return items;
    }

    private static Collection<String> excludeShopItems(Collection<String> ids) {
        // With the shop disabled, the input collection itself is returned.
        if (!CloudLookManager.isShopEnabled()) {
            return ids;
        }

        Collection<ShopItem> items = CloudLookManager.getShopItems();
        Collection<String> items_new = new ArrayList<>();
        items_new.addAll(ids);

        // Matches ignore case, and shop items with empty GUIDs are skipped. Example: ids [ABC, x]
        // with shop GUID "abc" give [x]; only the first match for each shop item is removed.
        for (ShopItem item : items) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(item.getGuid())) {
                    if (item.getGuid().equalsIgnoreCase(id)) {
                        items_new.remove(id);
                        break;
                    }
                }
            }
        }

        return items_new;
    }

    void setCollectionEnabled(boolean enabled) {
        // Read by buildLookIdList and buildRefreshObservable, so it takes effect at the next
        // reload or check.
        collectionEnabled = enabled;
    }

    boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    /**
     * Starts as IGNORE_TOUCH, which declines every touch, so callers need no null check.
     */
    public TouchListener touchListener = TouchListener.IGNORE_TOUCH;

    private boolean setLookItems(List<String> oldLooks) {
        try {
            LookItemData item;
            // The first selected look is read before pagingUtils is replaced, while positions
            // still refer to the old list.
            if (getFirstLookIndex() != -1) {
                item = getLookItem(getFirstLookIndex());
            } else {
                item = null;
            }
            String firstVisibleItemId = (item != null) ? item.getId() : "";

            List<String> items = new LinkedList<>();
            // Page index 0 is always the original-look entry, so the collection ranges in the
            // position methods start at index 1.
            items.add("default_original_looks");
            items.addAll(oldLooks);

            // The panel serves as both loader and load listener, and this adapter receives loaded
            // pages through onPageLoaded.
            pagingUtils = new PagingUtils<>(items, dataStore);
            pagingUtils.setLoadListener(dataStore);
            pagingUtils.setCallback(this);

            if (!TextUtils.isEmpty(firstVisibleItemId)) {
                // Reselects the same look at its new position; selectPosition clears the selection
                // when the look is gone.
                selectPosition(indexOfLook(firstVisibleItemId));
            }
            return true;
        } catch (Throwable throwable) {
            // Errors are logged and reported as false, so refresh() still completes.
            Log.d("LookEffectAdapter", "setLookItems failed! ", throwable);
        }
        return false;
    }

    public void setItemEnabled(int position, final boolean enabled) {
        // Fails through checkNotNull when no item exists; out-of-range positions give a
        // placeholder instead.
        ViewHelper.checkNotNull(getLookItem(position))
                .setEnabled(enabled);
    }

    String getLookId(int position) {
        return ViewHelper.checkNotNull(getLookItem(position)).getId();
    }

    void markItemOutdated(int position) {
        if (!isItemUpdatable()) {
            return;
        }
        LookItemData item = getLookItem(position);
        if (item == null) {
            return;
        }
        // Marks the item as not downloaded so its cell shows the download state again.
        item.setDownloaded(false);
    }

    @SuppressWarnings("unchecked")
    public LookItemData getLookItem(int position) {
        Pair<Integer, Integer> real_pos = toPagePair(position);
        // Negative page indices, for negative positions or positions past the end, give a
        // placeholder for the original look.
        if (real_pos.first < 0) {
            return new PlaceholderItem("default_original_looks");
        }

        Optional<LookItemData> item = pagingUtils.getItem(real_pos.first);

        // A sub item index of 0 or more selects within the collection's sub item list.
        if (real_pos.second >= 0 && item.isPresent() &&
                item.get() instanceof CollectionItem) {
            return ((CollectionItem) item.get()).getSubItems().get(real_pos.second);
        } else {
            try {
                // An entry whose page is not loaded yet is shown as a placeholder carrying its
                // key.
                return item.isPresent() ? item.get() : new PlaceholderItem(
                        isValidPosition(real_pos.first) ? pagingUtils.getKeys().get(real_pos.first) : "default_original_looks");
            } catch (Throwable tr) {
                Log.logDebug("LookEffectAdapter", "", tr);
            }

            return new PlaceholderItem("default_original_looks");
        }
    }

    // Maps an adapter position to (page index, sub item index); the sub item index is -1 for page entries.
    private Pair<Integer, Integer> toPagePair(int position) {
        // Sub items are counted here only while their collection is expanded, as in getItemCount.
        // Example with pages [original, expanded C(3 sub items), divider, X]: 0 maps to (0,-1), 1
        // to (1,-1), 2 to (1,0), 4 to (1,2), 5 to (2,-1) and 6 to (3,-1).
        for (int i = 0, pos = 0; i < getPagedCount(); i++) {
            if (!CollectionUtils.isEmpty(dataStore.iapCollections)
                    && i > 0 && i <= dataStore.iapCollections.size()) {
                LookItemData item = pagingUtils.getItem(i).orNull();
                if (item instanceof CollectionItem) {
                    CollectionItem collection = (CollectionItem) item;
                    // The collection's own position and its visible sub items map here: a position
                    // equal to pos gives sub index -1, the collection itself.
                    if (collection.getVisibleSubItemCount() + pos >= position) {
                        return new Pair<>(i, position-pos-1);
                    } else {
                        pos += collection.getVisibleSubItemCount();
                    }
                }
            }

            if (pos == position) {
                return new Pair<>(i, -1);
            }

            pos++;
        }

        // Reached for negative positions and positions at or past getItemCount().
        return new Pair<>(-1, -1);
    }

    void deleteLookAt(int position, FinishCallback doWork) {
        final LookItemData look = getLookItem(position);
        if (look == null) {
            // With no item there is nothing to delete, so the callback runs at once.
            doWork.doFinally();
            return;
        }

        if (look.type == LookType.MAKEUP_COLLECTION) {
            deleteCollectionItem(look, position, doWork);
        } else {
            deleteItemAsync(look, position, doWork);
        }
    }

    private void deleteItemAsync(final LookEffectItem look, final int position,
                                 final FinishCallback doWork) {
        // Calls updateLookLiveAsync with false for the look; finishDelete runs in doFinally on the
        // main thread, so it runs after success or failure.
        dataStore.addDisposable(PanelDataCenter
                .updateLookLiveAsync(look.getId(), look.getSupportMode(), false)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> finishDelete(look, position, doWork))
                .subscribe((io.reactivex.functions.Consumer<Boolean>) this::onDeleteSucceeded,
                        (io.reactivex.functions.Consumer<Throwable>) LookEffectAdapter::onDeleteError));
    }

    private void finishDelete(LookEffectItem look, int position,
                              FinishCallback doWork) throws Exception {
        // Cleared before the pager removal, so the cell reads as not downloaded.
        look.setDownloaded(false);

        // The removal is notified only when the key was still paged; position is the one captured
        // when the delete started.
        if (pagingUtils.remove(look.getId())) {
            notifyItemRemoved(position);
        }

        if (look.isShop() && CloudLookManager.isInplaceItem(look.getId())) {
            CloudLookManager.recordRecentItem(look.getId());
        }

        // Once no collections remain, removeDivider drops the divider.
        if (dataStore.iapCollections.isEmpty()) {
            removeDivider();
        }

        doWork.doFinally();
    }

    private void onDeleteSucceeded(Boolean hide_red_dot) throws Exception {
        Log.logDebug("LookEffectAdapter", "deleteItem succeed hide red dot: " + hide_red_dot);
        // The success value decides whether the panel hides its red dot.
        if (hide_red_dot.booleanValue()) {
            dataStore.setRedDotVisible(false);
        }
    }

    private static void onDeleteError(Throwable throwable) throws Exception {
        Log.e("LookEffectAdapter", "deleteItem error: ", throwable);
    }

    private void deleteCollectionItem(final LookEffectItem look, final int position,
                                      final FinishCallback doWork) {
        // Errors go to RxSchedulers.ERROR_LOGGER; finishCollectionDelete runs in doFinally on the
        // main thread either way.
        dataStore.addDisposable(PanelDataCenter.deleteCollectionAsync(look.getId())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> finishCollectionDelete(look, position, doWork))
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_LOGGER));
    }

    private void finishCollectionDelete(LookEffectItem look, int position,
                                        FinishCallback doWork) throws Exception {
        if (pagingUtils.remove(look.getId())) {
            // Removes the collection and its visible sub items as one range. Example: a collection
            // at 1 with 3 visible sub items removes positions 1 to 4.
            notifyItemRangeRemoved(position, 1 + ((CollectionItem) look).getVisibleSubItemCount());
        }

        removeDivider();
        // Called after the pager update, whether or not the delete succeeded.
        PreferenceHelper.removeCollectionRecord(look.getId());

        doWork.doFinally();
    }

    private void removeDivider() {
        int dividerIndex = indexOfLook("collection_divider");
        // The adapter position just before the divider; without a divider, dividerIndex is -1, and
        // the check below skips this step.
        int index = dividerIndex - 1;

        if (index > 0) {
            LookItemData look = getLookItem(index);
            if (look != null && look.type == LookType.MAKEUP_COLLECTION) {
                CollectionItem collection = (CollectionItem) look;

                LookItemData last_item = collection.getSubItems().get(collection.getSubItems().size() - 1);
                // A trailing divider inside the collection's sub items is dropped along with the
                // list divider.
                if (last_item.type == LookType.DIVIDER) {
                    collection.getSubItems().remove(last_item);
                }
            }
        }

        // The divider is removed from the pager only when it is the last key or sits at page index
        // 1, directly after the original look.
        if (ViewHelper.isEqual(pagingUtils.getKeys().get(pagingUtils.size() - 1), "collection_divider")
                || (pagingUtils.getKeys().size() > 1
                && ViewHelper.isEqual(pagingUtils.getKeys().get(1), "collection_divider"))) {
            pagingUtils.remove("collection_divider");
            notifyItemRemoved(dividerIndex);
        }
    }

    /** Told when a look of the list is tapped; true when the tap was handled. */
    public interface OnLookClickListener extends eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    }

    /** The listener told of taps on a look cell before the cell changes its own state. */
    public OnLookClickListener clickListener;

    public void setOnLookClickListener(OnLookClickListener listener) {
        clickListener = listener;
        // Also registers the listener with FlexibleAdapter, so it receives item clicks.
        addListener(listener);
    }

    /**
     * Called once after each delete attempt, on success, failure or a missing item.
     */
    interface FinishCallback {
        void doFinally();
    }

    public interface TouchListener {
        /**
         * Returns false, so the touch is not consumed.
         */
        static boolean ignoreTouch(View view, MotionEvent motionEvent, int position) {
            return false;
        }

        TouchListener IGNORE_TOUCH = TouchListener::ignoreTouch;

        boolean onTouch(View view, MotionEvent motionEvent, int position);
    }
}
