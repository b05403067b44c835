/*
 * Keeps the list of beauty-tip categories shown as banners, filling it first from a local database
 * and then from the network, and turns each entry into a view item. Construction starts a cached
 * seeding task that writes the bundled categories to the database once per app version, and both
 * loading paths wait on that task before they run. refresh() starts a database load and a network
 * load. The network result replaces whatever the database gave, and the dataLoaded flag keeps a
 * later database result from overwriting it. After each load the registered listeners are told,
 * and callers then read counts, ids, layout info and items.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.Category;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.CategoryDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.CategoryMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.JsonCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BeautyCategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

public class BeautyCategoryManager {

    // ---------------------------------------------------------------
    // 成員變數宣告區 START
    // ---------------------------------------------------------------
    public static float defaultScale = 1.0f;
    /**
     * Used for the package lookup, Glide requests, lifecycle hang-up and the guard check on image
     * callbacks.
     */
    private final Activity activity;
    /**
     * Passed to the error state so its retry control can call back into the screen.
     */
    private final View.OnClickListener clickListener;
    /**
     * Category ids in display order; getCategoryItem indexes into it by position, and each load
     * skips ids already present so no id appears twice.
     */
    private final Collection<Long> categoryIds = new ArrayList<>();
    /**
     * Metadata by category id; getCategoryCount and getCategoryItem read from this map.
     */
    private final Map<Long, CategoryMetadata> categoryData = new HashMap<>();
    /**
     * Maps known cover image addresses to bundled drawables, so those banners come from resources
     * instead of through Glide.
     */
    private final Map<URI, Integer> bannerResources = new HashMap<>();
    private final Map<Long, CategoryInfo> categoryInfos = new HashMap<>();
    /**
     * Seeding task that each load chains after, so no query or request starts before the bundled
     * categories are written.
     */
    private final io.reactivex.Completable initSubscription;
    /**
     * Set once a network result has been applied; from then on database results are dropped.
     */
    private boolean dataLoaded;
    /**
     * Starts out disposed so the first dispose() call in each loader does nothing.
     */
    private Disposable loadDisposable = io.reactivex.disposables.Disposables.disposed();
    private Disposable networkDisposable = io.reactivex.disposables.Disposables.disposed();
    /**
     * Covers from the last network parse keyed by category id; null until a parse succeeds.
     */
    private Map<Long, JsonCategory> coverItems;
    /**
     * Number of covers in the last parse, used as the page size of the category request.
     */
    private int coverCount;
    private final Collection<CategoryChangeListener> listeners = new ArrayList<>();
    // ---------------------------------------------------------------
    // 成員變數宣告區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // 建構式區 START
    // ---------------------------------------------------------------
    public BeautyCategoryManager(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;

        bannerResources.put(URI.create("https://images.example/ymk/banner_hot.jpg"), R.drawable.banner_hot);
        bannerResources.put(URI.create("https://images.example/ymk/banner_new.jpg"), R.drawable.banner_new);
        bannerResources.put(URI.create("https://images.example/ymk/banner_summer.jpg"), R.drawable.banner_summer);
        bannerResources.put(URI.create("https://images.example/ymk/banner_celebrity.jpg"), R.drawable.banner_celebrity);
        bannerResources.put(URI.create("https://images.example/ymk/banner_work.jpg"), R.drawable.banner_work);
        bannerResources.put(URI.create("https://images.example/ymk/banner_date.jpg"), R.drawable.banner_date);
        bannerResources.put(URI.create("https://images.example/ymk/banner_party.jpg"), R.drawable.banner_party);

        // Subscribing here starts the seeding at once on the database scheduler instead of waiting
        // for the first refresh.
        initSubscription = createInitTask();
        initSubscription.subscribe(RxObservers.ignore());
    }
    // ---------------------------------------------------------------
    // 建構式區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // private method 區 START
    // ---------------------------------------------------------------
    private io.reactivex.Completable createInitTask() {
        // cache() makes the seeding run once; later subscribers get its stored completion or error
        // instead of running it again.
        return io.reactivex.Completable.fromAction(this::seedCategoriesFromJson)
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .cache();
    }

    private void seedCategoriesFromJson() throws Exception {
        // The default of 0 makes a first launch differ from the installed version code, so it
        // seeds.
        int previousVersion = PreferenceHelper.getSavedVersionCode(0);
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        int currentVersion = info.versionCode;
        // Seeds only when the installed version differs from the saved one: saved 0 and installed
        // 5 seeds and stores 5, and the next launch with 5 skips it.
        if (previousVersion != currentVersion) {
            // The new version is stored before the rows are written.
            PreferenceHelper.setSavedVersionCode(currentVersion);
            // Seven bundled categories, each with a cover image address, a banner rectangle (x, y,
            // w, h) and a caption rectangle (textX, textY, textW, textH).
            String jsonData = "{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://images.example/ymk/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://images.example/ymk/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://images.example/ymk/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://images.example/ymk/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://images.example/ymk/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://images.example/ymk/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://images.example/ymk/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}";
            JSONObject object = new JSONObject(jsonData);

            JSONArray categoryArray = object.getJSONArray("categoryList");
            int length = categoryArray.length();
            int i = 0;
            while (i < length) {
                JSONObject objCategory = (JSONObject) categoryArray.get(i);
                CategoryMetadata category = new CategoryMetadata(objCategory);
                // ++i gives each row a 1-based position, 1 through 7 for the seven entries.
                CategoryDao.insert(DatabaseAccessor.getWritableDatabase3(), ++i, category);
            }
        }
    }

    private void loadFromDatabase() {
        // Cancels any load still in flight so two database results cannot arrive for one refresh.
        loadDisposable.dispose();
        // Waits for seeding, queries on the database scheduler, then delivers on the main thread,
        // where the collections and listeners are touched.
        loadDisposable = initSubscription.observeOn(DatabaseAccessor.queryScheduler)
                .andThen(Single.fromCallable(BeautyCategoryManager::queryCategoriesFromDb))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCategoriesLoaded, RxSchedulers.ERROR_CONSUMER);
    }

    private static Collection<CategoryMetadata> queryCategoriesFromDb() throws Exception {
        return CategoryDao.queryAll(DatabaseAccessor.getReadableDatabase3());
    }

    private void onCategoriesLoaded(Collection<CategoryMetadata> categories) throws Exception {
        // Once network data has been applied the database result is stale, so it is ignored
        // entirely and no one is notified.
        if (!dataLoaded) {
            for (CategoryMetadata category : categories) {
                // Null rows are skipped rather than stored.
                if (category == null) {
                    continue;
                }
                long categoryId = category.getId();
                categoryData.put(categoryId, category);
                categoryInfos.put(categoryId, toCategoryInfo(category));

                // The id list is not cleared here, so ids already listed keep their position and
                // only new ones are appended.
                if (!categoryIds.contains(categoryId)) {
                    categoryIds.add(categoryId);
                }
            }
            notifyListeners();
        }
    }

    private void loadFromNetwork() {
        // With no network nothing starts and the waiting cursor is not shown.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return;
        }

        // Cancels a previous request before showing the cursor for this one.
        networkDisposable.dispose();
        setWaiting(true);

        // Runs seeding, then the cached category response, cover parsing and the first category
        // page. The chain is held while the activity is hung up, hides the cursor however it ends,
        // and reports on the main thread.
        networkDisposable = initSubscription.andThen(new NoticeCacheBuilder().with(activity).fetch())
                .map(this::parseCategoryResponse)
                .flatMap(this::requestCategoryPage)
                .compose(RxHangUpSingle.create(ActivityUtils.toLifecycle(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(BeautyCategoryManager::hideWaiting)
                .subscribe(this::onCategoryResponse, this::onNetworkError);
    }

    private CategoryResponse parseCategoryResponse(CategoryResponse categoryResponse) throws Exception {
        Collection<JsonCategory> jsonCategories = categoryResponse.getCategories();
        int listSize;
        // A null list and an empty list both count as zero.
        if (CollectionUtils.isEmpty(jsonCategories)) {
            listSize = 0;
        } else {
            listSize = jsonCategories.size();
        }

        // No covers fails the chain with IllegalArgumentException, which reaches onNetworkError
        // and shows the error state.
        if (listSize <= 0) {
            throw new IllegalArgumentException();
        }

        // A new map is built on each parse; a repeated category id keeps the later cover, while
        // coverCount still counts both entries.
        coverItems = new ConcurrentHashMap<>(listSize);
        for (JsonCategory cover : jsonCategories) {
            coverItems.put(cover.getCategoryId(), cover);
        }
        coverCount = listSize;
        return categoryResponse;
    }

    /**
     * Static so it fits doFinally, which runs it on success, error and disposal alike.
     */
    private static void hideWaiting() throws Exception {
        setWaiting(false);
    }

    private void onCategoryResponse(BeautyCategoryResponse response) throws Exception {
        // Set first so a database load finishing later is ignored.
        dataLoaded = true;
        // The network result replaces all three collections, unlike the database path, which
        // merges into them.
        categoryData.clear();
        categoryInfos.clear();
        categoryIds.clear();
        for (CategoryMetadata category : response.getCategories()) {
            Long categoryId = category.getId();

            categoryData.put(categoryId, category);
            categoryInfos.put(categoryId, toCategoryInfo(category));

            if (!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
        }

        // An empty response leaves the collections empty but notifies no one.
        if (!categoryData.isEmpty()) {
            notifyListeners();
        }
    }

    private void onNetworkError(Throwable e) throws Exception {
        // The text comes from YMKNetworkAPI and is shown together with the retry listener.
        showErrorMessage(YMKNetworkAPI.getErrorMessage(e));
    }

    private SingleSource<BeautyCategoryResponse> requestCategoryPage(CategoryResponse categoryResponse) {
        // Always asks for page 1, sized to the cover count from the parse; for example, 7 covers
        // request 7 categories.
        int page = 1;
        return new NetworkCache.BeautyCategoryTask(categoryResponse, page, coverCount).fetch();
    }
    // ---------------------------------------------------------------
    // private method 區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // public method 區 START
    // ---------------------------------------------------------------
    public void clearAll() {
        // Empties the data and cancels both pipelines; dataLoaded keeps its value.
        this.categoryData.clear();
        this.categoryIds.clear();
        this.categoryInfos.clear();
        loadDisposable.dispose();
        networkDisposable.dispose();
    }

    public void refresh() {
        // Database first, so stored categories can show while the network request runs; both wait
        // on the seeding task.
        loadFromDatabase();
        loadFromNetwork();
    }

    public int getCategoryCount() {
        // Counts the metadata map, not the id list.
        return categoryData.size();
    }

    public Map<Long, CategoryInfo> getCategoryInfos() {
        // Returns the live map, not a copy, so its contents change on every load.
        return this.categoryInfos;
    }

    public Collection<Long> getCategoryIds() {
        // Returns the live list, not a copy, so its contents change on every load.
        return this.categoryIds;
    }

    public BeautyCategoryItem getCategoryItem(int index) {
        // An index at or past the end returns null; with 7 ids, index 7 gives null.
        if (categoryIds.size() <= index) {
            return null;
        }

        Long categoryId = ((ArrayList<Long>) categoryIds).get(index);
        // An id with no metadata also gives null.
        if (!categoryData.containsKey(categoryId)) {
            return null;
        }

        // A new item is built on each call and blanked before binding.
        BeautyCategoryItem categoryItem = new BeautyCategoryItem(activity);
        CategoryMetadata category = categoryData.get(categoryId);
        resetItem(categoryItem);
        if (category != null) {
            categoryItem.setCategoryItemId(category.getId());
            bindCategoryItem(category, categoryItem);
        }
        return categoryItem;
    }

    private static void resetItem(BeautyCategoryItem beautyCategoryItem) {
        beautyCategoryItem.reset();
        // Clears the name so an item shows no text before its image is set.
        beautyCategoryItem.setCategoryName("");
    }

    private void bindCategoryItem(final CategoryMetadata category, final BeautyCategoryItem categoryItem) {
        final long categoryId = categoryItem.getCategoryItemId();
        final URI imgUri = category.getCoverUri();
        Integer resId = bannerResources.get(imgUri);
        // A bundled cover sets the image and caption right away; any other address loads through
        // Glide.
        if (resId != null && categoryItem.getCategoryItemId() == categoryId) {
            categoryItem.setThumbnail(resId);
            categoryItem.setCategoryName(category.getName());
            // 0x99 << 24 is 0x99000000, which is black at alpha 153 of 255, about 60% opaque.
            int shadowColor = 0x99 << 24;
            categoryItem.setNameShadow(shadowColor, 1.0f, 2.0f, 5.0f);
        } else {
            Glide.with(activity)
                    .asBitmap()
                    .load(imgUri.toString())
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // Drops the bitmap if the activity no longer passes the guard.
                            if (!ActivityGuard.of(activity).pass()) {
                                return;
                            }

                            // Binds only if the item still carries the category id it had when the
                            // request started.
                            if (categoryItem.getCategoryItemId() == categoryId) {
                                categoryItem.setThumbnail(resource);
                                categoryItem.setCategoryName(category.getName());
                                int shadowColor = 0x99 << 24;
                                categoryItem.setNameShadow(shadowColor, 1.0f, 2.0f, 5.0f);
                            }
                        }
                    });
        }
    }

    private static void setWaiting(boolean waiting) {
        if (waiting) {
            ActivityStateHelper.showWaitingCursor(Globals.ActivityType.BeautyTipCategory, R.id.beautyCategoryWaitingCursor);
        } else {
            // While an error is shown for this screen, the hide is skipped.
            if (!ActivityStateHelper.isErrorShown(Globals.ActivityType.BeautyTipCategory)) {
                ActivityStateHelper.hideWaitingCursor(Globals.ActivityType.BeautyTipCategory);
            }
        }
    }

    private void showErrorMessage(String errorMgs) {
        ActivityStateHelper.showError(Globals.ActivityType.BeautyTipCategory, clickListener, errorMgs);
    }

    public Category getCoverItem(long captionId) {
        // Returns null before any network parse has run, and for ids not in the last parse.
        if (coverItems != null && coverItems.containsKey(captionId)) {
            return coverItems.get(captionId);
        }
        return null;
    }

    private static CategoryInfo toCategoryInfo(CategoryMetadata category) {
        // Copies the long name, banner rectangle, short name and caption rectangle into one value
        // object.
        return new CategoryInfo(category.getLongName(), category.getBannerRect(), category.getName(), category.getTextRect());
    }

    public void addListener(CategoryChangeListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        listeners.add(listener);
    }

    public void removeListener(CategoryChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void notifyListeners() {
        // Runs on the caller's thread; both load paths call it on the main thread.
        for (CategoryChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
    // ---------------------------------------------------------------
    // public method 區 END
    // ---------------------------------------------------------------

    @FunctionalInterface
    public interface CategoryChangeListener {
        void onChanged();
    }
    /** How a category's banner shows: its long name and the banner and caption areas. */
    public static final class CategoryInfo {
        public final String longName;
        public final android.graphics.Rect bannerRect;
        public final String name;
        public final android.graphics.Rect textRect;

        CategoryInfo(String longName, android.graphics.Rect bannerRect, String name, android.graphics.Rect textRect) {
            this.longName = longName;
            this.bannerRect = bannerRect;
            this.name = name;
            this.textRect = textRect;
        }
    }
}
