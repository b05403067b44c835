/*
 * Loads the skincare brand catalog from the network once, caches each brand with its products, and
 * answers product queries from that cache. The first observe call starts a chain that fetches the
 * list info, then the brand update list, and then, for each brand, its listing, its product pages
 * and its image. Each finished brand is stored in BrandCache and then pushed to subscribers
 * through a subject. A failure for one brand drops only that brand, while a failure earlier in the
 * chain ends the subject with an error. Query methods read BrandCache, so they see only the brands
 * that have arrived so far, and every public method asserts the main thread.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.utility.ChunkIterator;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewSetUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse.BrandEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse.BrandUpdate;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse.ProductEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.SkincareListInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Objects.requireNonNull;

public final class SkinCareBrandCenter {
    private static final String TAG = "SkinCareBrandCenter";
    /**
     * Holds centers by key through weak references, so registering does not keep a center alive,
     * and a key whose center was collected reads as absent. Registering the same key again
     * replaces the earlier entry.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> brandsByKey = new HashMap<>();

    private final BrandCache brandCache = new BrandCache();

    /**
     * Moves from INIT to LOADING on the first observe call, and to LOADED on completion or error.
     * It never returns to INIT, so the catalog is fetched at most once per instance.
     */
    private State state = State.INIT;
    private io.reactivex.disposables.Disposable disposable = io.reactivex.disposables.Disposables.disposed();
    /**
     * PublishSubject replays no items: a subscriber added after some brands arrived sees only
     * later ones and must read the cache for the rest. After the load ends, new subscribers get
     * only the terminal event.
     */
    private final io.reactivex.subjects.Subject<Object> subject = PublishSubject.create().toSerialized();

    public enum State {
        INIT, LOADING, LOADED
    }

    public static void register(final String key, final SkinCareBrandCenter brandCenter) {
        ThreadAssert.assertMainThread();
        brandsByKey.put(
                requireNonNull(key),
                new WeakReference<>(requireNonNull(brandCenter)));
    }

    /**
     * Returns absent both when the key was never registered and when its center has been garbage
     * collected.
     */
    public static Optional<SkinCareBrandCenter> getInstance(final String key) {
        ThreadAssert.assertMainThread();
        final WeakReference<SkinCareBrandCenter> wr = brandsByKey.get(requireNonNull(key));
        final SkinCareBrandCenter brandCenter = (wr != null) ? wr.get() : null;
        return (brandCenter != null) ? Optional.of(brandCenter) : Optional.<SkinCareBrandCenter>absent();
    }

    /**
     * Only the first call starts loading; later calls return the same subject without refetching.
     * Results are delivered on the main thread, so cache writes happen on the thread that the
     * query methods assert.
     */
    public Observable<Object> observe() {
        ThreadAssert.assertMainThread();
        if (state == State.INIT) {
            state = State.LOADING;
            final SkinCareBrandCenter self = this;
            disposable = fetchBrands()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            (io.reactivex.functions.Consumer<BrandResult>) (brand) -> self.onBrandsLoaded(brand),
                            (io.reactivex.functions.Consumer<Throwable>) (err) -> self.onLoadError(err),
                            () -> self.onLoadComplete());
        }
        // hide() stops callers from casting the result back to the subject and emitting into it.
        return subject.hide();
    }

    /**
     * Stores before emitting, so a subscriber that reacts to onNext by querying the cache already
     * finds this brand.
     */
    private void onBrandsLoaded(final BrandResult brand) throws Exception {
        brandCache.store(brand);
        subject.onNext(brand);
    }

    /**
     * Marks LOADED even on error, so a later observe call does not retry the load.
     */
    private void onLoadError(final Throwable err) throws Exception {
        state = State.LOADED;
        Log.e(TAG, "load", err);
        subject.onError(err);
    }

    private void onLoadComplete() throws Exception {
        state = State.LOADED;
        subject.onComplete();
    }

    /**
     * CatalogTask starts only after SkincareListTask succeeds. Brands that failed come back as
     * EMPTY and are filtered out at the end, so only complete results reach onBrandsLoaded.
     * flatMap loads brands concurrently, so results can arrive in any order.
     */
    private static Observable<SkinCareBrandCenter.BrandResult> fetchBrands() {
        return new NetworkCache.SkincareListTask()
                .fetch()
                .flatMap((Function) ((Function<SkincareListInfo, SingleSource>) SkinCareBrandCenter::loadBrandSingle))
                .flattenAsObservable((Function) ((Function<BrandUpdateResponse, Iterable>) SkinCareBrandCenter::pairBrandUpdates))
                .flatMap((Function) ((Function<Pair, ObservableSource>) SkinCareBrandCenter::loadBrandProducts))
                .filter((Predicate<BrandResult>) SkinCareBrandCenter::isValidBrand);
    }

    private static SingleSource loadBrandSingle(final SkincareListInfo listInfo) throws Exception {
        return new NetworkCache.CatalogTask().fetch();
    }

    /**
     * Fetches the brand listing and all product pages for one brand, zips them into a BrandResult,
     * then waits for the brand image download. Any error along the way becomes EMPTY, so one bad
     * brand does not end the whole stream.
     */
    private static ObservableSource loadBrandProducts(final Pair pair) throws Exception {
        final BrandUpdate source = (BrandUpdate)pair.second;
        return new NetworkCache.BrandListTask(singleton(source))
                .fetch()
                .zipWith(loadProductPages(source), (brand, products) -> makeBrandResult(pair, source, brand, products))
                .flatMap((Function) ((Function<BrandResult, SingleSource>) SkinCareBrandCenter::downloadBrandImage))
                .onErrorReturn((Function<Throwable, BrandResult>) SkinCareBrandCenter::fallbackBrand)
                .toObservable();
    }

    /**
     * Uses only the first entry of the listing response. An empty listing throws here, and
     * onErrorReturn in loadBrandProducts turns that into EMPTY.
     */
    private static BrandResult makeBrandResult(final Pair pair, final BrandUpdate source, final BrandListResponse brand, final List<ProductEntry> products) throws Exception {
        final Ordering<SkinCareBrand> ordering = (Ordering<SkinCareBrand>)pair.first;
        return new BrandResult(ordering, source, brand.getBrandIds().get(0), products);
    }

    /**
     * Single.fromFuture waits on the Glide future in the subscribing thread. The brand is emitted
     * only after the image file is downloaded, and a failed download drops the brand through
     * onErrorReturn.
     */
    private static SingleSource downloadBrandImage(final BrandResult brand) throws Exception {
        return Single.fromFuture(
                Glide.with(Globals.getAppContext())
                        .download(brand.ranking.getPayload().getBrandImage())
                        .submit()
        ).map(
                (file) -> keepBrand(brand, file)
        );
    }

    private static BrandResult fallbackBrand(final Throwable err) throws Exception {
        Log.e(TAG, "Download brand or products failed.", err);
        return BrandResult.EMPTY;
    }

    /**
     * Compares by identity with the EMPTY sentinel, so only the failure value is removed.
     */
    private static boolean isValidBrand(final BrandResult brand) throws Exception {
        return brand != BrandResult.EMPTY;
    }

    /**
     * Moves default brands to the front of the fetch order, and the others follow in response
     * order. Every pair carries one Ordering built from the full response order. Example: a
     * response [A, B*, C, D*], with B and D default, gives the fetch order B, D, A, C, while the
     * cache still sorts the brands as A, B, C, D.
     */
    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandUpdate>> pairBrandUpdates(final BrandUpdateResponse response) {
        // RESPONSE ORDER IS IMPORTANT!!!
        final List<BrandUpdate> brands = response.getBrandIds();
        final Ordering<SkinCareBrand> ordering = orderingFor(brands);
        // Copies the list so that the removals below do not change the response's own list.
        final Iterable<BrandUpdate> tobeFetch = new ArrayList<>(brands);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandUpdate>> ret = new ArrayList<>();
        Iterator<BrandUpdate> deftIt = tobeFetch.iterator();
        while (deftIt.hasNext()) {
            BrandUpdate def = deftIt.next();
            if (def.isDefault()) {
                ret.add(new Pair<>(ordering, def));
                deftIt.remove();
            }
        }
        // Only non-default brands remain here, still in response order.
        for (BrandUpdate def : tobeFetch) {
            ret.add(new Pair<>(ordering, def));
        }
        return ret;
    }

    /**
     * Ordering.explicit ranks ids by their position in the response and throws on a duplicate id.
     * Comparing a brand whose id is not in that list also throws, so every cached brand must come
     * from this same response.
     */
    private static Ordering<SkinCareBrand> orderingFor(final Iterable<BrandUpdateResponse.BrandUpdate> brands) {
        return Ordering
                .explicit(
                        FluentIterable.from(brands)
                                .transform((brand) -> productKey(brand))
                                .toList()
                )
                .onResultOf((brand) -> brandKey(brand));
    }

    private static String productKey(final BrandUpdateResponse.BrandUpdate productRef) {
        return requireNonNull(productRef).getBrandId();
    }

    private static String brandKey(final SkinCareBrand brand) {
        return requireNonNull(brand).getId();
    }

    /**
     * Splits the product refs into pages along the ranges that ChunkIterator yields for the ref
     * count and 30, and loads each page with its own request. All returned product entries are
     * flattened into one list. Pages load concurrently through flatMap, so the merged list need
     * not follow the ref order. No refs gives no pages and an empty list, and any page failure
     * fails the whole Single.
     */
    private static SingleSource<List<ProductEntry>> loadProductPages(final BrandUpdate brand) {
        final List<BrandUpdateResponse.ProductRef> productRefs = brand.getProducts();
        final Collection<List<BrandUpdateResponse.ProductRef>> pages = new ArrayList<>();
        final Iterator<ChunkIterator.Range> ranges = new ChunkIterator(productRefs.size(), 30);
        while (ranges.hasNext()) {
            final ChunkIterator.Range range = ranges.next();
            // subList returns views of productRefs, so that list must not change while the pages
            // are loading.
            pages.add(productRefs.subList(range.start, range.end));
        }
        return Observable.fromIterable(pages)
                .flatMap((Function<List<BrandUpdateResponse.ProductRef>, ObservableSource<ProductListResponse>>) SkinCareBrandCenter::loadProductChunk)
                .flatMapIterable(ProductListResponse::getProductIds)
                .toList();
    }

    private static ObservableSource loadProductChunk(final List<BrandUpdateResponse.ProductRef> chunk) throws Exception {
        return new NetworkCache.ProductListTask(chunk)
                .fetch()
                .toObservable();
    }

    /**
     * Returns the cached brands, in cache order, that have at least one top product for these
     * inputs. A negative age, or a score outside 0 to 100, throws from getTopProducts.
     */
    public List<SkinCareBrand> filterBrands(
            final int age, final int spot, final int wrinkles, final int texture, final int darkcircle) {
        ThreadAssert.assertMainThread();
        final SkinCareBrandCenter self = this;
        return FluentIterable
                .from(brandCache.getBrands())
                .filter(
                        (brand) -> self.matchesFilter(age, spot, wrinkles, texture, darkcircle, brand))
                .toList();
    }

    private boolean matchesFilter(
            final int age, final int spot, final int wrinkles, final int texture, final int darkcircle, final SkinCareBrand brand) {
        return !getTopProducts(requireNonNull(brand).getId(), age, spot, wrinkles, texture, darkcircle).isEmpty();
    }

    private static int validateAge(final int age) {
        if (age < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + age);
        }
        return age;
    }

    /**
     * Accepts 0 through 100 inclusive; these bounds also keep the subtraction in compareScores
     * small.
     */
    private static int validateScore(final int score, final Product.Type type) {
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(type.name() + " score is NOT in 0~100. score=" + score);
        } else {
            return score;
        }
    }

    /**
     * Returns the cached list for the id, or null from the map when that brand has not been loaded
     * yet.
     */
    public List<Product> getProducts(final String brandId) {
        ThreadAssert.assertMainThread();
        return brandCache.getBrandProducts(requireNonNull(brandId, "brandId can't be null"));
    }

    /**
     * Keeps the products that carry a score for the type and wraps each one in a Product bound to
     * that type.
     */
    public List<Product> getProductsByType(final String brandId, final Product.Type type) {
        ThreadAssert.assertMainThread();
        final List<Product> products = getProducts(brandId);
        if (CollectionUtils.isEmpty(products)) {
            Log.logDebug(TAG, "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        } else {
            return FluentIterable
                    .from(products)
                    .filter(
                            (product) -> hasTypeScore(type, product)
                    )
                    .transform(
                            (product) -> withTypeScore(type, product)
                    )
                    .toList();
        }
    }

    private static boolean hasTypeScore(final Product.Type type, final Product product) {
        return requireNonNull(product).getScore(requireNonNull(type)).isPresent();
    }

    private static Product withTypeScore(final Product.Type type, final Product product) {
        return new Product(requireNonNull(product), type);
    }

    /**
     * Assigns each product to at most one concern. Concerns are tried from the lowest score
     * upward, and the first concern whose score the product matches claims it and removes it.
     * Products unsuited to the age are skipped but stay in the list. Example: spot 40, wrinkles
     * 20, texture 40 and darkcircle 90 try WRINKLE, SPOT, TEXTURE, DARK_CIRCLE in that order; the
     * tie at 40 goes to SPOT by the fixed type order.
     */
    public List<Product> getTopProducts(
            final String brandId,
            final int age, final int spot, final int wrinkles, final int texture, final int darkcircle) {
        ThreadAssert.assertMainThread();
        validateAge(age);
        final List<TypeScore> scores =
                Ordering.from(TypeScore.SCORE_ORDER).immutableSortedCopy(
                        asList(
                                new TypeScore(Product.Type.SPOT, spot),
                                new TypeScore(Product.Type.WRINKLE, wrinkles),
                                new TypeScore(Product.Type.TEXTURE, texture),
                                new TypeScore(Product.Type.DARK_CIRCLE, darkcircle))
                );
        final List<Product> products = getProducts(brandId);
        final ImmutableList.Builder<Product> topBuilder = ImmutableList.builder();
        if (!CollectionUtils.isEmpty(products)) {
            // Works on a copy because claimed products are removed from it, and the cached list is
            // an ImmutableList.
            Iterable<Product> leftProducts = new ArrayList<>(products);
            for (final TypeScore typeScore : scores) {
                final Iterator<Product> it = leftProducts.iterator();
                while (it.hasNext()) {
                    final Product product = it.next();
                    if (!product.isSuitableForAge(age)) {
                        continue;
                    }
                    final Optional<Product.Score> score = product.getScore(typeScore.type);
                    if (score.isPresent() && score.get().matches(typeScore.score)) {
                        it.remove();
                        topBuilder.add(new Product(product, typeScore.type));
                    }
                }
            }
        }
        else {
            Log.logDebug(TAG, "product list is empty");
        }
        // The result is grouped by concern, in the order the concerns were tried.
        return topBuilder.build();
    }

    public List<Product> getFilteredProducts(
            final String brandId,
            final Product.Type type,
            final int age, final int score) {
        ThreadAssert.assertMainThread();
        validateAge(age);
        final List<Product> typeProducts = getProductsByType(brandId, type);
        // The score is checked after the lookup but before the empty check, so an out-of-range
        // score throws even for a brand with no products.
        validateScore(score, type);
        if (CollectionUtils.isEmpty(typeProducts)) {
            Log.logDebug(TAG, "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        } else {
            return FluentIterable
                    .from(typeProducts)
                    .filter(
                            (product) -> meetsAge(age, product)
                    )
                    .filter(
                            (product) -> meetsScore(type, score, product)
                    )
                    .toList();
        }
    }

    private static boolean meetsAge(final int age, final Product product) {
        return requireNonNull(product).isSuitableForAge(age);
    }

    private static boolean meetsScore(final Product.Type type, final int score, final Product product) {
        final Optional<Product.Score> pscore = requireNonNull(product).getScore(type);
        return pscore.isPresent() && pscore.get().matches(score);
    }

    /**
     * Returns the brand unchanged; the file only marks that the image fetch has finished.
     */
    private static BrandResult keepBrand(BrandResult brand, File file) throws Exception {
        return brand;
    }

    /**
     * Pairs a concern with the user's score for it; the constructor rejects scores outside 0 to
     * 100.
     */
    private static final class TypeScore {
        final Product.Type type;
        final int score;

        private TypeScore(final Product.Type type, final int score) {
            this.type = requireNonNull(type);
            this.score = validateScore(score, type);
        }

        static final Comparator<TypeScore> SCORE_ORDER = (c1, c2) -> compareScores(c1, c2);

        private static final List<Product.Type> typeOrder =
                ImmutableList.of(
                        Product.Type.SPOT, Product.Type.WRINKLE, Product.Type.TEXTURE, Product.Type.DARK_CIRCLE
                );

        /**
         * Sorts ascending by score, and breaks ties in the order SPOT, WRINKLE, TEXTURE,
         * DARK_CIRCLE. Because scores are limited to 0 to 100, v1 - v2 cannot overflow.
         */
        private static int compareScores(final TypeScore c1, final TypeScore c2) {
            final int v1 = c1.score;
            final int v2 = c2.score;
            return (v1 == v2) ? (typeOrder.indexOf(c1.type) - typeOrder.indexOf(c2.type)) : (v1 - v2);
        }
    }

    /**
     * Written only from onBrandsLoaded on the main thread, and read by the query methods on that
     * same thread.
     */
    private static final class BrandCache {
        private List<SkinCareBrand> brands = Collections.emptyList();
        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        void store(final BrandResult result) {
            final SkinCareBrand brand = SkinCareBrand.fromPayload(result.ranking, result.source);
            // Re-sorts on every insert because brands arrive in any order. The result is a new
            // immutable list, so lists handed out earlier by getBrands do not change.
            brands = result.ordering.immutableSortedCopy(ViewSetUtils.append(brands, brand));
            // Converts the entries to Product and drops those with no tags. The list replaces any
            // earlier one stored under the same brand id.
            final ImmutableList<Product> products = FluentIterable.from(result.products)
                    .transform(Product::fromEntry)
                    .filter((product) -> hasTags(product))
                    .toList();
            productsByBrand.put(brand.getId(), products);
        }

        private static boolean hasTags(final Product product) {
            return !requireNonNull(product).getTags().isEmpty();
        }

        List<SkinCareBrand> getBrands() {
            return brands;
        }

        List<Product> getBrandProducts(final String brandId) {
            return productsByBrand.get(brandId);
        }
    }

    private static final class BrandResult {
        /**
         * Sentinel with all fields null that marks a brand whose loading failed. It never reaches
         * the cache because fetchBrands filters it out.
         */
        static final BrandResult EMPTY = new BrandResult(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;
        final BrandUpdate source;
        final BrandEntry ranking;
        final List<ProductEntry> products;

        private BrandResult(
                final Ordering<SkinCareBrand> ordering,
                final BrandUpdate source,
                final BrandEntry ranking,
                final List<ProductEntry> products) {
            this.ordering = ordering;
            this.source = source;
            this.ranking = ranking;
            this.products = products;
        }
    }
}
