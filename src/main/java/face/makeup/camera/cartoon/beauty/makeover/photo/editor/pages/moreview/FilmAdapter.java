/*
 * Shows one category's films as a paged grid of BeautyTipGridItemView cells and opens a film when
 * a cell is tapped. loadItems first gets a CategoryResponse from NoticeCacheBuilder. It then
 * requests a page of 16 category items that starts just after the rows already shown, converts
 * them to VendorLabel and appends them on the main thread. getView drives paging: drawing the last
 * row starts the next load, and an empty page stops it. Loaded films are kept in three places that
 * stay in step: the ArrayAdapter's own list, items (handed to playback) and itemsById (used to
 * resolve taps).
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.NetworkRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ActivityUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FilmClickEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.BeautyTipCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.VideoPlaybackActivity;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

public class FilmAdapter extends ArrayAdapter<VendorLabel> {

    /**
     * Cleared once a page comes back empty; while it is false, getView starts no further loads.
     */
    private boolean hasMore = true;
    public static float scale = 1.0f;

    private final long categoryId;

    /**
     * Maps film id to film so the click listener can resolve a cell's id; destroy sets it to null,
     * which is why the code that writes to it checks it first.
     */
    private LongSparseArray<VendorLabel> itemsById;
    /**
     * The same films in load order, handed to StatusManager as the playback list.
     */
    private final List<VendorLabel> items;
    /**
     * Adapter count at which the last load was started; getView compares against it so that
     * drawing the last row again and again requests each page only once.
     */
    private int lastRequestedCount;

    /**
     * Set by destroy; page results that arrive afterwards still complete the future but no longer
     * touch the adapter.
     */
    private boolean destroyed;

    private final View.OnClickListener extraClickListener;

    private final NetworkManager taskManager;
    /**
     * When true, each page request bypasses the cache with ALWAYS_NETWORK.
     */
    private final boolean forceNetwork;

    private BaseFragmentActivity activity;


    /**
     * Shared by every cell created in getView; it resolves the tapped cell's film id through
     * itemsById and ignores ids that are not loaded.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            BeautyTipGridItemView item = (BeautyTipGridItemView) v;
            Long VendorLabel_id = item.getFilmId();
            VendorLabel vLabel = itemsById.get(VendorLabel_id);
            if (vLabel == null) {
                return;
            }
            // Fires a raw film request on the io scheduler; both its result and its error are
            // discarded.
            RequestBuilderHelper.getFilmsRaw(VendorLabel_id.longValue())
                    .runOn(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            // Films whose source is exactly "Youtube" play in VideoPlaybackActivity, so the
            // current film and the whole list are put in StatusManager before it starts; any other
            // source is opened as its link URL with ACTION_VIEW.
            if (vLabel.getSource() != null && vLabel.getSource().equals("Youtube")) {
                StatusManager.getInstance().setFilmList(items);
                StatusManager.getInstance().setCurrentFilm(vLabel);
                Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                activity.startActivity(intent);
            } else {
                // A missing link, or a link without a path, returns here, so neither the click
                // event nor the category visit is recorded.
                if (vLabel.getLinkUrl() == null) {
                    return;
                }
                if (vLabel.getLinkUrl().getPath() == null) {
                    return;
                }
                String url = vLabel.getLinkUrl().toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
            // Reached only after an activity was started.
            new FilmClickEvent(Long.toString(categoryId), Long.toString(vLabel.getId())).send();
            recordCategoryVisit();
        }
    };

    public FilmAdapter(final BaseFragmentActivity activity, final long categoryId, final boolean forceNetwork, final View.OnClickListener extraClickListener) {
        super(activity, 0);
        this.activity = activity;
        this.categoryId = categoryId;
        this.extraClickListener = extraClickListener;
        items = new ArrayList<VendorLabel>();
        taskManager = NetworkManager.getInstance();
        this.forceNetwork = forceNetwork;
        this.itemsById = new LongSparseArray<VendorLabel>();
        lastRequestedCount = 0;
        destroyed = false;
    }


    /**
     * After this call the adapter holds no activity and no id map, and the destroyed flag makes
     * loads still in flight skip the adapter.
     */
    public void destroy() {
        activity = null;

        if (this.itemsById != null) {
            this.itemsById.clear();;
            this.itemsById = null;
        }

        this.destroyed = true;
    }

    /**
     * Called from the click listener after each opened film; ActivityStateHelper does the marking
     * for the beauty-tip category type.
     */
    public void recordCategoryVisit() {
        ActivityStateHelper.markVisited(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
    }

    /**
     * Loads the next page and returns a future that completes with that page's films, which may be
     * empty, or fails with the request error; the subscription is registered with the activity
     * through addDisposable.
     */
    public ListenableFuture<Collection<VendorLabel>> loadItems() {
        final SettableFuture<Collection<VendorLabel>> future = SettableFuture.create();
        Disposable d = createRequest()
                .flatMap(new Function<CategoryResponse, SingleSource<Collection<VendorLabel>>>() {
                    @Override
                    public SingleSource<Collection<VendorLabel>> apply(final CategoryResponse categoryResponse) throws Exception {
                        return fetchPage(categoryResponse);
                    }
                })
                .compose(RxHangUpSingle.create(ActivityUtils.hangUpOf(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<VendorLabel>>() {
                    @Override
                    public void accept(final Collection<VendorLabel> categories) throws Exception {
                        if (!destroyed) {
                            // An empty page ends paging; the toast appears only when no film was
                            // ever loaded.
                            if (CollectionUtils.isEmpty(categories)) {
                                hasMore = false;
                                if (getCount() == 0) {
                                    ToastUtils.show(R.string.more_coming_soon);
                                }
                            } else {
                                // Each film goes into itemsById and items before addAll adds the
                                // whole page to the adapter, which keeps all three in the same
                                // order.
                                for (VendorLabel category : categories) {
                                    Long categoryId = category.getId();
                                    if (itemsById != null) {
                                        itemsById.put(categoryId, category);
                                    }
                                    items.add(category);
                                }
                                addAll(categories);
                            }
                        }
                        future.set(categories);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {

                        // On failure, the message taken from the error's cause is passed on, and
                        // the adapter is cleared before the future fails.
                        String filmName  = YMKNetworkAPI.getErrorMessage(e.getCause());
                        openFilmByName(filmName);
                        future.setException(e);
                    }
                });

        activity.addDisposable(d);
        return future;
    }

    /**
     * Builds, from NoticeCacheBuilder bound to the activity, the CategoryResponse that each page
     * request needs.
     */
    private Single<CategoryResponse> createRequest() {
        return new NoticeCacheBuilder()
                .with(activity)
                .toSingle();
    }

    /**
     * The offset is one-based: with 16 films already shown it is 17, so the next page begins at
     * the seventeenth item; the page size is fixed at 16.
     */
    private SingleSource<Collection<VendorLabel>> fetchPage(CategoryResponse categoryResponse) {
        int offset = getCount() + 1;
        NetworkRequest<Collection<CategoryItem>> request =
                new NetworkCache.CategoryItemsTask(categoryResponse, categoryId, offset, 16);

        if (forceNetwork) {
            request.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        return request.toSingle().map(FilmAdapter::toVendorLabels);
    }

    /** The films of the page, one for each item the server gave. */
    private static Collection<VendorLabel> toVendorLabels(Collection<CategoryItem> items) {
        List<VendorLabel> films = new ArrayList<>();
        for (CategoryItem item : items) {
            films.add(new VendorLabel(item.getJson()));
        }
        return films;
    }


    /**
     * Reuses convertView when one is given; only newly created cells get the click listener, since
     * recycled cells already carry it.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final BeautyTipGridItemView item;
        if (convertView != null) {
            item = (BeautyTipGridItemView) convertView;
        } else {
            item = new BeautyTipGridItemView(activity);
            item.setOnClickListener(itemClickListener);
        }

        long currentItemId = item.getFilmId();

        VendorLabel category = getItem(position);
        if (category != null) {

            // A cell that already shows this film id is left as is; otherwise it is reset to the
            // default thumbnail and description before binding, so no earlier film shows while
            // Glide loads.
            long itemId = category.getId();
            if (currentItemId != itemId) {// prevent unnecessary refreshing
                item.setFilmId(category.getId());
                resetHolder(item);
                bindItem(category, item);
                updateNewFlag(category.getId(), item);
            }
        }

        // Loads the next page when the last row is drawn, more pages may exist and no load was
        // started at this count yet; for example, drawing row 15 of 16 records 16 and loads, and
        // drawing it again does nothing until the count changes.
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount()) {
            lastRequestedCount = getCount();
            loadItems();
        }
        return item;
    }

    /**
     * Shows the new icon when the film id is numerically greater than the last visited id that the
     * badge state holds for this category.
     */
    public void updateNewFlag(Long VendorLabelID, BeautyTipGridItemView item) {
        long categoryLastVisit = taskManager.getBadgeState().getLastVisitId(BeautyTipCategoryActivity.CATEGORY_TYPE, categoryId);
        item.setNewIconVisible(VendorLabelID.longValue() > categoryLastVisit);
    }

    private void resetHolder(BeautyTipGridItemView item) {
        item.resetThumbnail();
        item.setDefaultDescription();
    }

    /**
     * Glide loads the thumbnail center-cropped into the cell and shows the default thumbnail until
     * it arrives.
     */
    private void bindItem(final VendorLabel item, final BeautyTipGridItemView gridItem) {
        Glide.with(activity)
                .load(Uri.parse(item.getThumbnailUrl().toString()))
                .apply(new RequestOptions().centerCrop().placeholder(BeautyTipGridItemView.getDefaultThumbnail()))
                .into(gridItem.getThumbnailView());
        gridItem.setDescription(item.getDescription());
    }

    /**
     * Empties the adapter, then hands the error message and extraClickListener to
     * ActivityStateHelper for the film activity type.
     */
    private void openFilmByName(String filmName) {
        clear();
        ActivityStateHelper.handleRequestError(Globals.ActivityType.BeautyTipFilm, extraClickListener, filmName);
    }
}
