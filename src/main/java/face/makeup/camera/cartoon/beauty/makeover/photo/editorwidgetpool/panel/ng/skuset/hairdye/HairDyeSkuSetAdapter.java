/*
 * Backs a list of hair dye sku sets in which position 0 is a fixed EMPTY2 entry shown as a plain
 * row, and every other row draws a two-color oval thumbnail. prepareItems filters and checks the
 * sku variants on the io scheduler, registers their item guids with VenusHelper, then replaces the
 * list on the main thread. When a row is bound before its sku has patterns, it starts a pattern
 * load and is rebound once the load completes. A row that has patterns gets its thumbnail from a
 * static bitmap cache, or from a DrawableLoader run on a dedicated thread pool. Each pending
 * thumbnail load is kept both on the row view's tag and in the adapter's CompositeDisposable, so
 * recycling a row disposes its load.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.pf.common.cache.BitmapLruCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSetUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.SkuListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HairDyeSkuSetAdapter extends
        SkuListAdapter<HairDyeSkuSetAdapter.HairDyeItem, HairDyeSkuSetAdapter.ViewHolder> {

    /**
     * Static, so cached thumbnails are shared by every adapter instance; the keys are thumbnail
     * file paths from HairDyeCache.findThumb.
     */
    private static final BitmapLruCache<String> bitmapCache = new BitmapLruCache<>(4096, "HairDyeSkuSetAdapter");
    /**
     * Item guids of the sets that passed checkMetadataReady; it is a concurrent set because
     * checkMetadataReady runs inside flatMapSingle, whose inner Singles may emit on different
     * threads.
     */
    private final Set<String> loadedSkuGuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Guids of sets whose patterns are loading; a plain HashSet, added to in onBindViewHolder and
     * removed from in a doFinally placed after observeOn(mainThread), so completion and error
     * reach it on the main thread.
     */
    private final Set<String> loadingSkuGuids = new HashSet<>();

    public HairDyeSkuSetAdapter(
            final Activity activity, final ViewHolderFactory.PlainViewHolderFactory plainViewHolderFactory,
            final ViewHolderFactory.DrawableViewHolderFactory drawableViewHolderFactory) {
        // The plain factory sits at index 0 and the drawable factory at index 1, the same numbers
        // as the VIEW_TYPE constants that getItemViewType returns.
        super(activity, Arrays.asList(plainViewHolderFactory, drawableViewHolderFactory));
    }

    /**
     * Runs a DrawableLoader for the item on the drawable scheduler and emits its drawable, or
     * completes empty when the loader returns absent. Wrapping the loader in a FutureTask lets
     * disposal cancel it with interruption, and the loader's checkInterrupted calls then throw and
     * stop the work between steps.
     */
    private static Observable<DualBitmapDrawable> loadBitmapsAsync(final HairDyeItem item) {
        final FutureTask<Optional<DualBitmapDrawable>> task =
                new FutureTask<>(new ViewHolder.DrawableViewHolder.DrawableLoader(item));

        return Observable.fromCallable(() -> runBitmapTask(task))
                .subscribeOn(ViewHolder.DrawableViewHolder.scheduler)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .doOnDispose(() -> cancelBitmapTask(task));
    }

    private static Optional<DualBitmapDrawable> runBitmapTask(FutureTask<Optional<DualBitmapDrawable>> task)
            throws Exception {
        // FutureTask.run does not throw: an exception from the loader comes out of get() as an
        // ExecutionException and errors the Observable.
        task.run();

        // After cancellation get() would throw CancellationException, so a cancelled task yields
        // absent instead, which the filter then drops.
        return task.isCancelled() ? Optional.<DualBitmapDrawable>absent() : task.get();
    }

    private static void cancelBitmapTask(FutureTask<?> task) throws Exception {
        // Passing true interrupts the pool thread if the loader has already started.
        task.cancel(true);
    }

    /**
     * Returns the item's two thumbnails, upper then lower. When both colors are resolved and both
     * thumbnails are cached, it emits at once without using the pool; otherwise it runs the
     * loader, which also resolves the colors, and it may complete with no list when the loader
     * gives up.
     */
    public Observable<List<Bitmap>> loadBitmaps(final int position) {
        final HairDyeItem item = getItem2(position);
        final List<YMKPrimitiveData.ColorEntry> colors = item.getColors();
        if (CollectionUtils.isEmpty(colors) || colors.size() < 2) {
            return loadBitmapsAsync(item).map(HairDyeSkuSetAdapter::toBitmapList);
        } else {
            final Bitmap first = bitmapCache.getBitmap(
                    HairDyeCache.findThumb(colors.get(0).getThumbKey(), colors.get(0).getThumbVariant()));
            final Bitmap second = bitmapCache.getBitmap(
                    HairDyeCache.findThumb(colors.get(1).getThumbKey(), colors.get(1).getThumbVariant()));
            if ((first != null) && (second != null)) {
                return Observable.<List<Bitmap>>just(Lists.newArrayList(first, second));
            } else {
                return loadBitmapsAsync(item).map(HairDyeSkuSetAdapter::toBitmapListOnMiss);
            }
        }
    }

    private static List<Bitmap> toBitmapList(DualBitmapDrawable drawable) throws Exception {
        return Lists.newArrayList(drawable.getFirstBitmap(), drawable.getSecondBitmap());
    }

    private static List<Bitmap> toBitmapListOnMiss(DualBitmapDrawable drawable) throws Exception {
        return Lists.newArrayList(drawable.getFirstBitmap(), drawable.getSecondBitmap());
    }

    /**
     * Needs at least one entry; a null or empty thumb path becomes "", so callers test it with
     * TextUtils.isEmpty.
     */
    private static String getFirstPalettePath(final List<YMKPrimitiveData.ColorEntry> colors) {
        final String path = HairDyeCache.findThumb(colors.get(0).getThumbKey(), colors.get(0).getThumbVariant());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    private static String getSecondPalettePath(final List<YMKPrimitiveData.ColorEntry> colors) {
        final String path = HairDyeCache.findThumb(colors.get(1).getThumbKey(), colors.get(1).getThumbVariant());
        return TextUtils.isEmpty(path) ? "" : path;
    }

    /**
     * Completes only after replaceItems has run on the main thread; guid registration comes first
     * because toSingleDefault emits the list only once persistLoadedSkuSets completes, and if that
     * fails the list is never replaced.
     */
    public io.reactivex.Completable prepareItems(final Iterable<SkuSelection.SkuVariant> skuVariants) {
        return buildItems(skuVariants)
                .flatMap(items ->
                        saveAllItems(items))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(items ->
                        finishLoad(items))
                .ignoreElement();
    }

    private SingleSource<List<HairDyeItem>> saveAllItems(List<HairDyeItem> items) throws Exception {
        return persistLoadedSkuSets().toSingleDefault(items);
    }

    private Boolean finishLoad(List<HairDyeItem> items) throws Exception {
        replaceItems(items);
        return true;
    }

    /**
     * Cheap checks run first, then the metadata check per set; sets that fail come back as EMPTY
     * and are dropped. flatMapSingle emits in the order the checks finish, so the list may not
     * follow the input order. The result always starts with EMPTY2, even when no set passes.
     */
    private Single<List<HairDyeItem>> buildItems(Iterable<SkuSelection.SkuVariant> skuVariants) {
        return Observable.fromIterable(skuVariants)
                .filter(sku ->
                        isSkuSetValid(sku))
                .filter(sku ->
                        isSkuSetSupported(sku))
                .flatMapSingle(sku ->
                        loadMetadata(sku))
                .filter(result ->
                        isResultNotEmpty(result))
                .map(result ->
                        new HairDyeItem(result))
                .toList()
                .map(items ->
                        prependEmptyItem(items))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static boolean isSkuSetValid(SkuSelection.SkuVariant sku) throws Exception {
        return sku.getSkuSet() != SkuSet.EMPTY;
    }

    private static boolean isSkuSetSupported(SkuSelection.SkuVariant sku) throws Exception {
        // A set passes when non-deleted sets are shown and it is not hidden, or when its guid is
        // in SkuSelection's id set, hidden or not.
        return (SkuSelection.shouldShowNonDeletedSkuSet() && !sku.getSkuSet().isHidden())
                || SkuSelection.isInSkuSetIds(sku.getSkuSet().getGuid());
    }

    private SingleSource<SkuSelection.SkuVariant> loadMetadata(SkuSelection.SkuVariant sku) throws Exception {
        // Zip pairs the set's item list with the variant itself, so checkMetadataReady can return
        // either the variant or EMPTY.
        return Single.zip(
                sku.getSkuItemsSingle(),
                Single.just(sku),
                (skuItems, sku2) ->
                        checkMetadataReady(skuItems, sku2));
    }

    private SkuSelection.SkuVariant checkMetadataReady(Collection<SkuSetItem> skuItems,
                                                       SkuSelection.SkuVariant sku) throws Exception {
        // Guids are gathered locally and added to loadedSkuGuids only once every item passes, so a
        // rejected set registers none of its items.
        Set<String> guids = new HashSet<>();
        for (SkuSetItem item : skuItems) {
            guids.add(item.getSkuGuid());
            // If isPerfectSku returns true for any item's hair dye metadata, the whole set becomes
            // EMPTY and its remaining items are not checked.
            if (SkuManager3.isPerfectSku(SkuManager3.getInstance().getSkuMetadata(
                    BeautyMode.HAIR_DYE.getFeatureType().toString(),
                    item.getSkuGuid(),
                    SkuUnit2.getWhiteList()
            ))) {
                Log.info("HairDyeSkuSetAdapter", "The metadata of sku item guid: " + item.getSkuGuid() + " is not ready");
                return SkuSelection.SkuVariant.EMPTY;
            }
        }

        loadedSkuGuids.addAll(guids);

        return sku;
    }

    private static boolean isResultNotEmpty(SkuSelection.SkuVariant result) throws Exception {
        return result != SkuSelection.SkuVariant.EMPTY;
    }

    private static List<HairDyeItem> prependEmptyItem(List<HairDyeItem> item) throws Exception {
        // Changes the list from toList in place, putting EMPTY2 at position 0.
        item.add(0, HairDyeItem.EMPTY2);
        return item;
    }

    private io.reactivex.Completable persistLoadedSkuSets() {
        // Copies the set into a list snapshot, then keeps only the completion of prepareSkuSets
        // and drops its value.
        return VenusHelper.getInstance().prepareSkuSets(new ArrayList<>(loadedSkuGuids)).ignoreElement();
    }

    @Override
    public int getItemViewType(final int position) {
        return isEmpty2Item(getItem2(position))
                ? ViewHolderFactory.PlainViewHolderFactory.VIEW_TYPE
                : ViewHolderFactory.DrawableViewHolderFactory.VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        HairDyeItem item = getItem2(position);
        final SkuSelection.SkuVariant sku = item.getSku();
        // Leaves the holder untouched for EMPTY2 and for a set that is still loading; the rebind
        // after the load handles the latter.
        if (loadingSkuGuids.contains(sku.getSkuSet().getGuid()) || isEmpty2Item(item)) {
            return;
        }

        // Without patterns, loadPatterns must run before the row can draw; with patterns, the row
        // binds right away.
        if (CollectionUtils.isEmpty(sku.getPatterns())) {
            setSkuLoadingStateImmediate(holder, sku, position);
        } else {
            setSkuReadyStateImmediate(holder, item);
        }
    }

    private void setSkuLoadingStateImmediate(final ViewHolder holder, final SkuSelection.SkuVariant sku,
                                             final int position) {
        // Clears the previous thumbnail and pending load, so a reused view does not show another
        // set while it waits.
        holder.recycle();

        loadingSkuGuids.add(sku.getSkuSet().getGuid());
        // The position is captured now; on completion notifyItemChanged rebinds that position,
        // which then finds patterns and takes the ready path. doFinally removes the guid after
        // success or error, so after an error the next bind tries again.
        disposables.add(
                sku.loadPatterns()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(() ->
                                removePendingSku(sku))
                        .subscribe(
                                () -> reloadItem(position),
                                HairDyeSkuSetAdapter::logLoadError
                        ));
    }

    private void removePendingSku(SkuSelection.SkuVariant sku) throws Exception {
        loadingSkuGuids.remove(sku.getSkuSet().getGuid());
    }

    private static void logLoadError(Throwable error) throws Exception {
        Log.e("HairDyeSkuSetAdapter", "There are something wrong when getSkuSetDataAsync", error);
    }

    private void reloadItem(int position) throws Exception {
        notifyItemChanged(position);
    }

    private void setSkuReadyStateImmediate(final ViewHolder holder, final HairDyeItem item) {
        holder.recycle();
        holder.bind(this, item);
    }

    private static boolean isEmpty2Item(HairDyeItem item) {
        return item == HairDyeItem.EMPTY2;
    }

    /**
     * Forgets the colors resolved for every item (their patterns may have been edited), so each
     * row resolves and draws them anew.
     */
    public void refresh() {
        for (int i = 0; i < getDataCount(); i++) {
            getItem2(i).setColors(Collections.<YMKPrimitiveData.ColorEntry>emptyList());
        }
        notifyItemsChanged();
    }

    /**
     * The selected item, or null with no selection.
     */
    public HairDyeItem getSelectedItem() {
        return hasSelection() ? getItem2(getSelectedPosition()) : null;
    }

    /**
     * Position of the item showing the tab's sku set; Tab.NONE is the EMPTY2 item. -1 when the
     * list does not hold it.
     */
    public int indexOfTab(SkuSetUnit.Tab tab) {
        for (int i = 0; i < getDataCount(); i++) {
            final HairDyeItem item = getItem2(i);
            // Matches on reference identity of the sku variant, so an equal but distinct variant
            // instance is not found.
            if (tab == SkuSetUnit.Tab.NONE ? isEmpty2Item(item) : !isEmpty2Item(item) && item.getSku() == tab.getSku()) {
                return i;
            }
        }
        return -1;
    }

    public static class HairDyeItem extends SkuListAdapter.SkuItem {
        /**
         * Sentinel for the plain first row, recognised by identity in isEmpty2Item.
         */
        public static final HairDyeItem EMPTY2 = new HairDyeItem();
        /**
         * Resolved upper and lower color entries, empty until resolved; DrawableLoader writes them
         * on a pool thread while binds read them on the main thread, hence the synchronized list.
         */
        private final List<YMKPrimitiveData.ColorEntry> colors;

        public HairDyeItem() {
            this.colors = Collections.synchronizedList(new ArrayList<>());
        }

        public HairDyeItem(SkuSelection.SkuVariant sku) {
            super(sku);
            this.colors = Collections.synchronizedList(new ArrayList<>());
        }

        List<YMKPrimitiveData.ColorEntry> getColors() {
            // A read-only view of the live list, not a copy, so later setColors calls show through
            // it.
            return Collections.unmodifiableList(colors);
        }

        /**
         * The tab this item selects: its sku set, whose first pattern the tab reads once loaded;
         * Tab.NONE for EMPTY2.
         */
        public SkuSetUnit.Tab getTab() {
            return isEmpty2Item(this) ? SkuSetUnit.Tab.NONE : new SkuSetUnit.Tab(getSku(), null);
        }

        /**
         * clear and addAll are two separately locked calls, so a reader between them sees an empty
         * list, which sends bind down the load path.
         */
        void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
            this.colors.clear();
            this.colors.addAll(colors);
        }
    }

    static class ViewHolder extends SkuListAdapter.SkuViewHolder {
        ViewHolder(final View view) {
            super(view);
            // A rotation value of 1 turns the row 90 degrees and 3 turns it 270; any other value
            // sets 0.
            if (1 == BaseItemAdapter.getDisplayRotation()) {
                view.setRotation(90.0F);
            } else if (3 == BaseItemAdapter.getDisplayRotation()) {
                view.setRotation(270.0F);
            } else {
                view.setRotation(0.0F);
            }
        }

        /**
         * No-op hooks for plain rows; DrawableViewHolder overrides both.
         */
        void recycle() {
        }

        void bind(final HairDyeSkuSetAdapter adapter, final HairDyeItem item) {
        }

        static final class DrawableViewHolder extends ViewHolder {
            /**
             * A single pool shared by the drawable rows of every adapter, created when the class
             * is first loaded.
             */
            private static final Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(createDrawableExecutor());
            private final View twoColorView = findView(R.id.twoColorView);
            private final View markerView = findView(R.id.colorPickerAdjustMarker);

            DrawableViewHolder(final View view) {
                super(view);
            }

            private static Executor createDrawableExecutor() {
                // Two threads per processor, minus one: 4 processors give 7 threads and 1
                // processor gives 1. Core and max sizes are equal, so with the unbounded queue any
                // extra loads wait in line.
                final int corePoolSize = Runtime.getRuntime().availableProcessors() * 2 - 1;
                final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        corePoolSize,
                        corePoolSize,
                        10,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        new com.pf.common.concurrent.NamedThreadFactory() {
                            @Override
                            protected String getNamePrefix() {
                                return "HairDyeSkuSetDrawableExecutor#";
                            }
                        }
                );
                // Lets even core threads end after 10 idle seconds, so the pool holds no threads
                // while nothing is loading.
                executor.allowCoreThreadTimeOut(true);
                return executor;
            }

            @Override
            void recycle() {
                // prepareDrawable stores the pending load's disposable under this key; disposing
                // it cancels the FutureTask, so a late result cannot land on the reused view.
                Object object = twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                twoColorView.setTag(null);

                if (object != null) {
                    io.reactivex.disposables.Disposable disposable = (io.reactivex.disposables.Disposable) object;
                    disposable.dispose();
                }
                // Removes the old thumbnail, so the row stays blank until the new one arrives.
                twoColorView.setBackground(null);
            }

            @Override
            void bind(final HairDyeSkuSetAdapter adapter, final HairDyeItem item) {
                // Fewer than two colors means they are not yet resolved, so the loader must run.
                List<YMKPrimitiveData.ColorEntry> colors = item.getColors();
                if (CollectionUtils.isEmpty(colors) || colors.size() < 2) {
                    prepareDrawable(adapter, item);
                } else {
                    Bitmap first = bitmapCache.getBitmap(
                            HairDyeCache.findThumb(colors.get(0).getThumbKey(), colors.get(0).getThumbVariant()));
                    Bitmap second = bitmapCache.getBitmap(
                            HairDyeCache.findThumb(colors.get(1).getThumbKey(), colors.get(1).getThumbVariant()));
                    // With both thumbnails cached the drawable is built synchronously; if either
                    // is missing a full load runs, and the loader decodes only the missing one
                    // because it checks the cache first.
                    if ((first != null) && (second != null)) {
                        Log.info("HairDyeSkuSetAdapter", "updateItem, hit cache");
                        twoColorView.setBackground(new DualBitmapDrawable(first, second));
                    } else {
                        prepareDrawable(adapter, item);
                    }

                    // The marker is updated only on this resolved-colors path and shows whether
                    // ColorPickerCache holds the item's sku id; on the load path it keeps its
                    // prior state.
                    ColorPickerCache cache = ColorPickerCache.getInstance();
                    setMarkerVisible(cache.hasKey(item.getSkuId()));
                }
            }

            public void setMarkerVisible(boolean visible) {
                if (markerView != null) {
                    markerView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }

            void prepareDrawable(HairDyeSkuSetAdapter adapter, HairDyeItem item) {
                Log.info("HairDyeSkuSetAdapter", "updateItem, To prepare HairDyeSkuSetDrawable");
                // When the loader gives up, the Observable completes empty and the background
                // stays null, as recycle left it.
                io.reactivex.disposables.Disposable disposable = loadBitmapsAsync(item)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                twoColorView::setBackground,
                                DrawableViewHolder::logPrepareError
                        );
                // The tag lets recycle cancel this load when the view is reused, and the adapter's
                // composite keeps every load it started.
                twoColorView.setTag(R.id.HairDyeSkuSetDrawableTask, disposable);
                adapter.disposables.add(disposable);
            }

            private static void logPrepareError(Throwable error) throws Exception {
                Log.e("HairDyeSkuSetAdapter", "Prepare drawable failed", error);
            }

            static final class DrawableLoader implements Callable {
                private final HairDyeItem item;

                @Override
                public Object call() throws Exception {
                    return loadDrawable();
                }

                DrawableLoader(final HairDyeItem item) {
                    this.item = item;
                }

                /**
                 * Reads the color references stored as JSON in the first pattern's metadata, turns
                 * the first two into palette color entries, then loads their thumbnails. Returns
                 * absent when there is no first pattern, no references, or an empty thumbnail
                 * path; the colors are stored on the item only once both paths exist.
                 */
                public Optional<DualBitmapDrawable> loadDrawable() throws Exception {
                    final List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();

                    final SkuSetSupportedPattern firstSkuSetSupportedPattern =
                            item.getSku().getFirstPattern();
                    if (firstSkuSetSupportedPattern == null) {
                        Log.info("HairDyeSkuSetAdapter",
                                        "getFirstSkuSetSupportedPattern returns null!! return absent");
                        return Optional.absent();
                    }
                    Log.info("HairDyeSkuSetAdapter",
                                    "skuSetSupportedPattern.getMetadataMap(): " +
                                            firstSkuSetSupportedPattern.getMetadataMap()
                            );

                    final String serializedColorReferences =
                            firstSkuSetSupportedPattern.getMetadataMap()
                                    .get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    // Gson returns null when the key is missing, because the string is then null;
                    // the empty check below catches that case.
                    final List<SkuSetSupportedPattern.ColorReference> colorReferences =
                            ApiResponse.GSON.fromJson(
                                    serializedColorReferences,
                                    new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                                    }.getType()
                            );
                    Log.info("HairDyeSkuSetAdapter", "colorReferences: " + colorReferences);
                    if (CollectionUtils.isEmpty(colorReferences)) {
                        Log.info("HairDyeSkuSetAdapter",
                                        "colorReferences is null or empty!! return absent");
                        return Optional.absent();
                    }

                    // Each checkInterrupted is a point where a disposed load stops; between these
                    // points a step always runs to its end.
                    checkInterrupted();
                    List<YMKPrimitiveData.ColorEntry> upperColors = PanelDataCenter.getColorsOfPalette(PanelDataCenter.getPaletteById(colorReferences.get(0).paletteGuid));
                    YMKPrimitiveData.ColorEntry upperColor;
                    // An index past the palette's end falls back to its first color: index 5 in a
                    // 3-color palette gives entry 0.
                    try {
                        upperColor = upperColors.get(colorReferences.get(0).paletteColorIndex);
                    } catch (IndexOutOfBoundsException ioobe) {
                        Log.warn("HairDyeSkuSetAdapter",
                                        "Error when get upper color from colors, " +
                                                "paletteColorIndex: " + colorReferences.get(0).paletteColorIndex + ", " +
                                                "colors.size(): " + upperColors.size(),
                                        ioobe);
                        upperColor = upperColors.get(0);
                    }
                    colors.add(upperColor);

                    checkInterrupted();
                    // The second reference gives the lower color, which DualBitmapDrawable shows
                    // in the lower half.
                    List<YMKPrimitiveData.ColorEntry> lowerColor = PanelDataCenter.getColorsOfPalette(PanelDataCenter.getPaletteById(colorReferences.get(1).paletteGuid));
                    YMKPrimitiveData.ColorEntry lowerColorEntry;
                    try {
                        lowerColorEntry = lowerColor.get(colorReferences.get(1).paletteColorIndex);
                    } catch (IndexOutOfBoundsException ioobe) {
                        Log.warn("HairDyeSkuSetAdapter",
                                        "Error when get lower color from colors, " +
                                                "paletteColorIndex: " + colorReferences.get(1).paletteColorIndex + ", " +
                                                "colors.size(): " + lowerColor.size(),
                                        ioobe);
                        lowerColorEntry = lowerColor.get(0);
                    }
                    colors.add(lowerColorEntry);

                    checkInterrupted();
                    final String firstPath = getFirstPalettePath(colors);
                    final String secondPath = getSecondPalettePath(colors);
                    if (colors.isEmpty() || TextUtils.isEmpty(firstPath) || TextUtils.isEmpty(secondPath)) {
                        Log.d("HairDyeSkuSetAdapter", "No color can be used.");
                        return Optional.absent();
                    }
                    // Stored before decoding, so later binds try the cache path even if the
                    // decoding below is interrupted.
                    item.setColors(colors);

                    // Cache first, then decode from the file and cache the result under its path,
                    // so the lookups in bind and loadBitmaps hit next time.
                    Bitmap first = bitmapCache.getBitmap(firstPath);
                    if (first == null) {
                        first = BitmapFactory.decodeFile(firstPath);
                        bitmapCache.put(firstPath, first);
                    }
                    checkInterrupted();

                    Bitmap second = bitmapCache.getBitmap(secondPath);
                    if (second == null) {
                        second = BitmapFactory.decodeFile(secondPath);
                        bitmapCache.put(secondPath, second);
                    }
                    checkInterrupted();
                    return Optional.of(new DualBitmapDrawable(first, second));
                }

                private static void checkInterrupted() throws InterruptedException {
                    // isInterrupted leaves the flag set; FutureTask catches the thrown exception,
                    // and after cancel(true) the task reports isCancelled.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Task might be canceled.");
                    }
                }
            }
        }

        static final class PlainViewHolder extends ViewHolder {
            PlainViewHolder(final View view) {
                super(view);
            }
        }
    }

    /**
     * Base for the two row factories; layoutRes is the layout each one inflates.
     */
    public static abstract class ViewHolderFactory implements RecyclerAdapter.ViewTypeFactory<HairDyeSkuSetAdapter.ViewHolder> {
        final int layoutRes;

        public ViewHolderFactory(final int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public static final class PlainViewHolderFactory extends ViewHolderFactory {
            static final int VIEW_TYPE = 0;

            public PlainViewHolderFactory(final int layoutRes) {
                super(layoutRes);
            }

            @Override
            public HairDyeSkuSetAdapter.ViewHolder createViewHolder(
                    final LayoutInflater layoutInflater, final ViewGroup parent) {
                // Inflates with the parent for layout parameters but does not attach, since
                // attachToRoot is false.
                return new HairDyeSkuSetAdapter.ViewHolder.PlainViewHolder(
                        layoutInflater.inflate(layoutRes, parent, false));
            }
        }

        public static final class DrawableViewHolderFactory extends ViewHolderFactory {
            static final int VIEW_TYPE = 1;

            public DrawableViewHolderFactory(final int layoutRes) {
                super(layoutRes);
            }

            @Override
            public HairDyeSkuSetAdapter.ViewHolder createViewHolder(
                    final LayoutInflater layoutInflater,
                    final ViewGroup parent) {
                return new HairDyeSkuSetAdapter.ViewHolder.DrawableViewHolder(
                        layoutInflater.inflate(layoutRes, parent, false));
            }
        }
    }
}
