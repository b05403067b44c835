/*
 * Keeps track of which SKU set variant and pattern the user has picked for one beauty feature, and
 * builds the lookup tables of the sets available for that feature. getLoadCompletable queries the
 * sets stored for the feature's type; each set becomes a SkuVariant, which starts fetching its SKU
 * items right away and loads its patterns on request. The current variant and pattern sit behind a
 * fair read/write lock, while the lookup maps are concurrent maps filled during loading. Static
 * helpers fetch set ids from the brand setting or the server and sync them into the database, turn
 * a pattern's color references into palette ids or color entries, and decide which set ids count
 * as exclusive.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The instance state splits into data filled once by loading (the three maps) and selection state
 * (currentVariant, pattern) that callers change later.
 */
public class SkuSelection {
    public static final String MENU_ICON_PATH = SkuTemplateUtils.getTemplatePath("img_menu_hair_sku_l.png");
    @SuppressLint("StaticFieldLeak")
    public static final SkuSelection DEFAULT = new Builder(null, BeautyMode.UNDEFINED).build();
    /**
     * Static and shared by every instance; entries stay until clearExtraSkuSetIds is called.
     */
    private static final Set<String> extraSkuSetIds = new HashSet();
    /**
     * Despite the name, registerSkuSet keys this map by the set's category and stores only the
     * first set seen for each category.
     */
    private final Map<String, List<SkuMetadata>> metadataBySkuSetId = new ConcurrentHashMap();
    /**
     * Keyed by category as well; each list gathers every registered variant of that category in
     * load order.
     */
    private final Map<String, List<SkuVariant>> variantsBySkuSetId = new ConcurrentHashMap();
    /**
     * Keyed by the set's own id; a set registered twice is replaced by the newer variant.
     */
    private final Map<String, SkuVariant> variantBySkuId = new ConcurrentHashMap();
    /**
     * Fair mode hands the lock out roughly in arrival order, so a waiting writer is not starved by
     * repeated readers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = this.rwLock.readLock();
    private final BeautyMode featureMode;
    private final OnSeriesChangeListener listener;
    private final Object syncLock = new Object();
    private final Lock writeLock = this.rwLock.writeLock();
    private final Activity activity;
    /**
     * Both selection fields are read and written only through callWithLock with this lock pair.
     */
    private SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;
    private SkuVariant currentVariant = SkuVariant.EMPTY;
    /**
     * Created lazily by getLoadCompletable with double-checked locking on syncLock; volatile makes
     * the assigned instance visible to other threads.
     */
    private volatile io.reactivex.Completable cachedCompletable;

    @FunctionalInterface
    public interface OnSeriesChangeListener {
        public static final OnSeriesChangeListener NO_OP = (menu, series, isResume) -> {
        };

        void onSeriesChange(SkuSelection skuSelection, SkuMetadata skuMetadata, boolean isResume);
    }

    public static class Builder {
        private final BeautyMode featureMode;
        private final Activity activity;
        private OnSeriesChangeListener listener = OnSeriesChangeListener.NO_OP;

        public Builder(Activity activity, BeautyMode featureMode) {
            this.featureMode = featureMode;
            this.activity = activity;
        }

        /**
         * A null listener becomes NO_OP, so notifySeriesChange can call the listener without a
         * null check.
         */
        public Builder setListener(OnSeriesChangeListener listener) {
            if (listener == null) {
                this.listener = OnSeriesChangeListener.NO_OP;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public SkuSelection build() {
            return this.create(this.featureMode);
        }

        private SkuSelection create(BeautyMode featureMode) {
            // Only HAIR_DYE gets its own subclass; every other mode, UNDEFINED included, gets the
            // base class. A null mode throws in the switch.
            switch (featureMode) {
                case HAIR_DYE:
                    return new HairDyeSelection(this);
                default:
                    return new SkuSelection(this);
            }
        }
    }

    /**
     * Wraps one SkuSet: its SKU items are fetched once and cached, and its patterns are loaded
     * once on demand and kept in a volatile field.
     */
    public static class SkuVariant {
        public static final SkuVariant EMPTY = new SkuVariant();
        /**
         * Owned by the variant: setProductItems copies into this list and getProductItems returns
         * a read-only view of it.
         */
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem> productItems = new ArrayList();
        private final Object lock = new Object();
        private final SkuSet skuSet;
        private volatile Collection<SkuSetSupportedPattern> patterns;
        private volatile Single<Collection<SkuSetItem>> skuItemsSingle;
        private volatile io.reactivex.Completable loadCompletable;

        private SkuVariant() {
            this.skuSet = SkuSet.EMPTY;
        }

        SkuVariant(SkuSet skuSet) {
            this.skuSet = skuSet;
            init();
        }

        /**
         * EMPTY never starts a fetch. For a real set the check is repeated under the lock, so only
         * one thread creates the Single.
         */
        final void init() {
            if (this.skuSet != SkuSet.EMPTY) {
                if (this.skuItemsSingle == null) {
                    synchronized (this.lock) {
                        if (this.skuItemsSingle == null) {
                            // cache() replays the single result to every later subscriber, and the
                            // empty subscription next line starts the fetch at once, so items are
                            // often ready before anyone asks.
                            this.skuItemsSingle = PanelDataCenter.SkuSetHelper.getSkuSetItemsAsync(this.skuSet.getSkuSetId()).cache();
                            this.skuItemsSingle.subscribe(RxObservers.ignore());
                        }
                    }
                }

            }
        }

        public io.reactivex.Completable loadPatterns() {
            if (this.skuSet == SkuSet.EMPTY) {
                return io.reactivex.Completable.complete();
            }

            // Fast path: patterns are already present (for example through setPatterns) or a load
            // already exists. The loaded Completable is returned if there is one; otherwise a
            // completed one.
            if (!CollectionUtils.isEmpty(this.patterns) || this.loadCompletable != null) {
                io.reactivex.Completable built = this.loadCompletable;
                return built != null ? built : io.reactivex.Completable.complete();
            }

            synchronized (this.lock) {
                // Checked again under the lock because another thread may have built the load
                // between the unlocked check and this point.
                if (this.loadCompletable != null) {
                    return this.loadCompletable;
                }

                // The Completable is cached, so the pattern query runs once however many callers
                // subscribe. storePatterns keeps the result as a side effect of map.
                return this.loadCompletable =
                        PanelDataCenter.SkuSetHelper.getSkuSetPatternsAsync(this.skuSet.getSkuSetId()).map(this::storePatterns).ignoreElement().cache();
            }
        }

        private Collection storePatterns(Collection patterns) throws Exception {
            synchronized (this.lock) {
                this.patterns = patterns;
                return patterns;
            }
        }

        public SkuSet getSkuSet() {
            return this.skuSet;
        }

        /**
         * The id of the variant's sku set; "" for EMPTY.
         */
        public String getId() {
            return this.skuSet.getSkuSetId();
        }

        /**
         * Before init has run, or for EMPTY, callers get an empty list instead of null.
         */
        public Single<Collection<SkuSetItem>> getSkuItemsSingle() {
            return this.skuItemsSingle == null ? Single.just(Collections.emptyList()) : this.skuItemsSingle;
        }

        public Collection<SkuSetSupportedPattern> getPatterns() {
            return this.patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> patterns) {
            this.patterns = patterns;
        }

        /**
         * Null when no patterns were stored or the stored collection is empty.
         */
        public SkuSetSupportedPattern getFirstPattern() {
            // The volatile field is read once into a local, so the empty check and the get look at
            // the same collection.
            Collection<SkuSetSupportedPattern> stored = this.patterns;
            return CollectionUtils.isEmpty(stored) ? null : Iterables.get(stored, 0);
        }

        /**
         * Parses the JSON stored under COLOR_REFERENCES with Gson and returns each reference's
         * palette guid in order; for example, two references give a list of two ids. A null
         * pattern, or a list that parses as null or empty, gives an empty list.
         */
        public static List<String> getPaletteIds(SkuSetSupportedPattern pattern) {
            if (pattern == null) {
                return Collections.emptyList();
            }
            String colorReferencesJson = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
            Type setType = new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
            }.getType();
            List<SkuSetSupportedPattern.ColorReference> colorReferences =
                    (List<SkuSetSupportedPattern.ColorReference>) ApiResponse.GSON.fromJson(colorReferencesJson, setType);
            if (CollectionUtils.isEmpty(colorReferences)) {
                return Collections.emptyList();
            }

            List<String> paletteIds = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference colorReference : colorReferences) {
                paletteIds.add(colorReference.paletteGuid);
            }
            return paletteIds;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem> getProductItems() {
            return Collections.unmodifiableList(productItems);
        }

        public void setProductItems(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem> productItems) {
            // Clear-then-add replaces the contents in place, so a view returned earlier by
            // getProductItems shows the new items.
            this.productItems.clear();
            this.productItems.addAll(productItems);
        }
    }

    public static class HairDyeSelection extends SkuSelection {
        public HairDyeSelection(Builder builder) {
            super(builder);
        }
    }

    SkuSelection(Builder builder) {
        this.featureMode = builder.featureMode;
        this.listener = builder.listener;
        this.activity = builder.activity;
    }

    /**
     * Throws Exception only so that the method reference fits Callable in callWithLock.
     */
    private SkuVariant readCurrentVariant() throws Exception {
        return this.currentVariant;
    }

    public SkuVariant getCurrentVariant() {
        // Shared read lock: many readers can hold it at once, but never while a writer holds it.
        return callWithLock(this.readLock, this::readCurrentVariant);
    }

    private SkuUnit2.Pattern2 setPatternInternal(SkuUnit2.Pattern2 pattern) throws Exception {
        return this.pattern = pattern;
    }

    public void setPattern(SkuUnit2.Pattern2 pattern) {
        callWithLock(this.writeLock, () -> {
            return this.setPatternInternal(pattern);
        });
    }

    private SkuVariant setVariantInternal(SkuVariant currentVariant) throws Exception {
        this.currentVariant = currentVariant;
        return currentVariant;
    }

    /**
     * Writes under the write lock and then refreshes the debug text outside it, unless the caller
     * already holds the lock, as reset does.
     */
    public void setCurrentVariant(SkuVariant currentVariant) {
        callWithLock(this.writeLock, () -> {
            return this.setVariantInternal(currentVariant);
        });
        updateDebugInfo();
    }

    public void reset() {
        // resetInternal's two setters take the same write lock again; ReentrantReadWriteLock lets
        // the holding thread re-enter it, so both fields change in one critical section.
        runWithLock(this.writeLock, this::resetInternal);

    }

    private void resetInternal() {
        setCurrentVariant(SkuVariant.EMPTY);
        setPattern(SkuUnit2.Pattern2.NONE);
    }

    public List<SkuMetadata> getMetadataBySkuSetId(String skuSetId) {
        return this.metadataBySkuSetId.get(skuSetId);
    }

    public List<SkuVariant> getVariantsBySkuSetId(String skuSetId) {
        return this.variantsBySkuSetId.get(skuSetId);
    }

    public SkuVariant getVariantBySkuId(String skuId) {
        return this.variantBySkuId.get(skuId);
    }

    /**
     * Runs only when the test config asks for SKU debug info, the activity is alive, the text view
     * exists and a real variant is selected.
     */
    private void updateDebugInfo() {
        if (!TestConfigHelper.getInstance().isShowSkuDebugInfo() || !ActivityUtils.isAlive(this.activity)) {
            return;
        }
        final TextView skuDebugInfoText = this.activity.findViewById(R.id.sku_debug_info_text);
        if (skuDebugInfoText == null || this.currentVariant == SkuVariant.EMPTY) {
            return;
        }
        // The items come from the cached Single. observeOn moves the result to the main thread
        // because the callback changes views.
        this.currentVariant.getSkuItemsSingle().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxObservers.of(skuItems -> {
            skuDebugInfoText.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder("sku set id: " + this.currentVariant.getSkuSet().getSkuSetId() + "\n");
            for (SkuSetItem skuItem : skuItems) {
                builder.append("sku guid: ").append(skuItem.getSkuGuid()).append(", sku item guid: ").append(skuItem.getSkuItemGuid()).append("\n");
            }
            skuDebugInfoText.setText(builder.toString());
        }));
    }

    public static SkuMetadata metadataOf(SkuVariant skuVariant) {
        return toMetadata(skuVariant.getSkuSet());
    }

    /**
     * Every metadata built here uses the same fixed SKU id and copies only name, last-modified
     * time and category from the set.
     */
    public static SkuMetadata toMetadata(SkuSet skuSet) {
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                .name(skuSet.getName())
                .lastModified(skuSet.getLastModified())
                .category(skuSet.getCategory())
                .build();
    }

    /**
     * Flattens each emitted batch of sets and registers them one at a time.
     * toList().ignoreElement() completes only after every set is registered, or fails on the first
     * error.
     */
    private io.reactivex.Completable loadCompletable() {
        return
                PanelDataCenter.SkuSetHelper.getSkuSetsAsync(this.featureMode.getFeatureType().toString())
                        .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                        .map(this::registerSkuSet)
                        .toList().ignoreElement();
    }

    /**
     * Returns true only to give map a value. The first set of a category fixes that category's
     * metadata, later sets of the category only add variants. Lists.newArrayList keeps the lists
     * mutable for later add calls.
     */
    private Boolean registerSkuSet(SkuSet set) throws Exception {
        String category = set.getCategory();
        if (this.metadataBySkuSetId.get(category) == null) {
            SkuMetadata metadata =
                    new SkuMetadata.Builder("SKU_SET_SKU_ID")
                            .name(set.getName())
                            .lastModified(set.getLastModified())
                            .category(set.getCategory())
                            .build();
            this.metadataBySkuSetId.put(category, Lists.newArrayList(metadata));
        }
        SkuVariant skuVariant = new SkuVariant(set);
        this.variantBySkuId.put(set.getSkuSetId(), skuVariant);
        List<SkuVariant> sameCategory = this.variantsBySkuSetId.get(category);
        if (sameCategory != null) {
            sameCategory.add(skuVariant);
            this.variantsBySkuSetId.put(category, sameCategory);
        } else {
            this.variantsBySkuSetId.put(category, Lists.newArrayList(skuVariant));
        }
        return true;
    }

    /**
     * Only the Completable object is shared between callers; the query and registration run when
     * it is subscribed.
     */
    public io.reactivex.Completable getLoadCompletable() {
        if ( cachedCompletable == null) {
            synchronized (syncLock) {
                if (cachedCompletable == null) {
                    cachedCompletable = loadCompletable();
                    return cachedCompletable;
                }
            }
        }
        return cachedCompletable;
    }

    protected void notifySeriesChange(SkuMetadata skuMetadata, boolean isResume) {
        this.listener.onSeriesChange(this, skuMetadata, isResume);
    }

    /**
     * For each color reference, looks up the palette's colors, stamps the reference's color and
     * shine intensity onto every entry, and appends them in reference order. Two references whose
     * palettes hold 3 and 2 colors give 5 entries.
     */
    public static List<YMKPrimitiveData.ColorEntry> getColorEntries(SkuSetSupportedPattern pattern) {
        if (pattern == null) {
            return Collections.emptyList();
        }
        String colorReferencesJson = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
        Type setType = new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
        }.getType();
        List<SkuSetSupportedPattern.ColorReference> colorReferences =
                (List<SkuSetSupportedPattern.ColorReference>) ApiResponse.GSON.fromJson(colorReferencesJson, setType);
        if (CollectionUtils.isEmpty(colorReferences)) {
            return Collections.emptyList();
        }
        List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference reference : colorReferences) {
            List<YMKPrimitiveData.ColorEntry> cl =
                    PanelDataCenter.getColorsOfPalette(PanelDataCenter.getPaletteById(reference.paletteGuid));
            for (YMKPrimitiveData.ColorEntry ce : cl) {
                ce.setColorIntensity(reference.colorIntensity);
                ce.setShineIntensity(reference.shineIntensity);
            }
            colors.addAll(cl);
        }

        return colors;
    }

    private static void runWithLock(Lock lock, Runnable runnable) {
        callWithLock(lock, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Checked exceptions from the Callable come back unchecked through ExceptionUtils, and finally
     * releases the lock even when the call throws.
     */
    private static <T> T callWithLock(Lock lock, Callable<T> callable) {
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw ExceptionUtils.toRuntimeException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The loop only logs the consultation ids; the set of ids actually used is chosen inside the
     * stream.
     */
    public static io.reactivex.Completable fetchSkuSets() {
        for (String skuSetID : ConsultationModeUnit.getInstance().getSkuSetIds()) {
            Log.d("SkuSetUnit", "SkuSetID: " + skuSetID);
        }

        return Observable
                .just(QuickLaunchPreferenceHelper.BrandPreference.isEnabled())
                .concatMap(shouldFetchBrandIds -> {
                    if (shouldFetchBrandIds) { // 是否从本地读取SkuSet ID
                        return fetchIdsFromBrandSetting();
                    } else { // 从服务器读取SkuSet ID
                        return fetchIdsFromServer();
                    }
                })
                .map(skuSetIDs -> {
                    // SkuSet ID分区处理，目前分区大小设为30
                    return Lists.partition(skuSetIDs, 30);
                })
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .flatMapSingle((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, SingleSource>) skuSetIDs -> new NetworkCache.SkuSetListTask(skuSetIDs).request())
                .concatMapIterable((io.reactivex.functions.Function) (io.reactivex.functions.Function<SkuSetsResponse, Iterable>) SkuSetsResponse::getPayloads)
                .toList()
                .flatMapCompletable(skuSets -> {
                    for (Object skuSet : (List) skuSets) {
                        Log.d("SkuSetUnit", "getSkuSetList, skuSetId: " + ((SkuSetsResponse.SkuSet2) skuSet).skuSetId);
                    }
                    return PanelDataCenter.SkuSetHelper.syncSkuSetDBWithServerAsync((Iterable) skuSets);
                });
    }

    private static Observable<List<String>> fetchIdsFromBrandSetting() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        return Observable.fromCallable(() -> ConsultationModeUnit.getInstance().getSkuSetIds());
    }

    private static Observable<List<String>> fetchIdsFromServer() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromServer");
        return new NetworkCache.SkuSetTypeTask().request()
                .toObservable()
                .map((SkuSetListResponse skuSetListResponse) -> {
                    List<String> skusetIDs = new ArrayList<>();
                    for (SkuSetListResponse.SkuSetRef skuSetRef : skuSetListResponse.getSkuSets()) {
                        skusetIDs.add(skuSetRef.skuSetId);
                    }
                    return skusetIDs;
                });
    }

    public static void addExtraSkuSetIds(Collection<String> skuSetIds) {
        extraSkuSetIds.addAll(skuSetIds);
    }

    public static boolean isInSkuSetIds(String skuSetId) {
        // getExclusiveSkuSetIds returns a new list each call, so adding the extra ids here leaves
        // the static set unchanged.
        List<String> skuSetIdList = getExclusiveSkuSetIds();
        skuSetIdList.addAll(extraSkuSetIds);
        return skuSetIdList.contains(skuSetId);
    }

    public static void clearExtraSkuSetIds() {
        extraSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds() {
        List<String> skuSetIdList = new ArrayList<>();
        // Without exclusive mode only the extra ids count.
        if (ExclusiveModeUnit.isActive()) {
            skuSetIdList.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return skuSetIdList;
    }

    public static boolean shouldShowNonDeletedSkuSet() {
        Log.d("SkuSetUnit", "check is need to show NonDeletedSkuSet"+ " ExclusiveModeUnit enable "+ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable "+VideoConsultationUtility.isEnabled());
        // True only when neither exclusive mode nor video consultation is active.
        return !ExclusiveModeUnit.isActive()&& !VideoConsultationUtility.isEnabled();
    }
}
