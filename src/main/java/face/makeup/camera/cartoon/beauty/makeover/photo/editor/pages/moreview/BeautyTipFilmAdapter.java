/*
 * Adapts the films of one beauty-tip category to grid rows, adding pages of up to 16 films from
 * the network as the user scrolls. The constructor adds any films already known and starts the
 * first request. getView then asks for the next page whenever the last row is shown, until a
 * request comes back empty. Each page request first fetches the cached category response and
 * builds the film list request on it. Binding a row loads its thumbnail with Glide and clears the
 * category's new flag, and a failed request empties the list and shows the retry error state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.pf.common.network.CacheableRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.BeautyTipCategoryActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

public class BeautyTipFilmAdapter extends ArrayAdapter<FilmMetadata> {

    // ---------------------------------------------------------------
    // 成員變數宣告區 START
    // ---------------------------------------------------------------
    private Activity activity;
    private long categoryId;
    private View.OnClickListener clickListener;
    /**
     * When true, film requests skip the cache and always go to the network.
     */
    private boolean alwaysNetwork;
    private NetworkManager taskManager;
    /**
     * Adapter count at the last page request, which stops a repeat request for the same last row.
     */
    private int lastRequestedCount;
    /**
     * Cleared when a page comes back empty, which ends paging.
     */
    private boolean hasMore = true;
    /**
     * Advances by each batch size plus one.
     */
    private int loadOffset = -1;
    /**
     * Films by id; a repeated id keeps the last film stored.
     */
    private LongSparseArray<FilmMetadata> filmMap;
    // ---------------------------------------------------------------
    // 成員變數宣告區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // 建構式區 START
    // ---------------------------------------------------------------
    public BeautyTipFilmAdapter(Activity activity, long categoryId, Collection<FilmMetadata> initialFilms, View.OnClickListener clickListener, boolean alwaysNetwork) {
        super(activity, 0);
        // With no initial films the offset stays 0.
        loadOffset = 0;

        this.activity = activity;
        this.categoryId = categoryId;
        this.clickListener = clickListener;
        this.alwaysNetwork = alwaysNetwork;

        filmMap = new LongSparseArray<>();

        if (initialFilms != null) {
            for (FilmMetadata film : initialFilms) {
                filmMap.put(film.getId(), film);
            }
            // For example, 5 initial films set the offset to 6.
            loadOffset = initialFilms.size() + 1;
            // Films are added to the rows in the given order, duplicates included.
            addAll(initialFilms);
        }

        taskManager = NetworkManager.getInstance();
        // Without a network manager no request starts.
        if (taskManager != null) {
            loadMore();
        }

        // Marks the count already requested, so showing the last row does not repeat the first
        // request.
        lastRequestedCount = taskManager != null ? getCount() : 0;
    }
    // ---------------------------------------------------------------
    // 建構式區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // public method 區 START
    // ---------------------------------------------------------------
    public void release() {
        // After release, loadMore skips its map writes because the map is null.
        activity = null;
        if (filmMap != null) {
            filmMap.clear();
            filmMap = null;
        }

        // Clears the stored state for this category.
        ActivityStateHelper.clearState(BeautyTipCategoryActivity.CATEGORY_KEY, categoryId);
    }
    // ---------------------------------------------------------------
    // public method 區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // private method 區 START
    // ---------------------------------------------------------------
    private void loadMore() {
        buildFilmRequest()
                .flatMap(new Function<CategoryResponse, SingleSource<Collection<FilmMetadata>>>() {
                    @Override
                    public SingleSource<Collection<FilmMetadata>> apply(CategoryResponse categoryResponse) throws Exception {
                        return BeautyTipFilmAdapter.this.fetchFilmPage(categoryResponse);
                    }
                })
                .compose(RxHangUpSingle.create(ActivityUtils.toLifecycle(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Collection<FilmMetadata>>() {
                    @Override
                    public void accept(Collection<FilmMetadata> films) throws Exception {
                        // An empty or null page ends paging; the toast shows only when there are
                        // no rows at all.
                        if (CollectionUtils.isEmpty(films)) {
                            hasMore = false;
                            if (BeautyTipFilmAdapter.this.getCount() == 0) {
                                ToastUtils.show(R.string.more_coming_soon);
                            }
                        } else {
                            for (FilmMetadata film : films) {
                                long filmId = film.getId();
                                // The map is null after release.
                                if (filmMap != null) {
                                    filmMap.put(filmId, film);
                                }
                            }

                            loadOffset += (films.size() + 1);
                            addAll(films);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        // The message is built from the cause of the error, not from the error
                        // itself.
                        showError(YMKNetworkAPI.getErrorMessage(t.getCause()));
                    }
                });
    }

    private SingleSource<Collection<FilmMetadata>> fetchFilmPage(CategoryResponse page) {
        // Offsets are 1-based: with 16 rows loaded, the next request starts at 17 and asks for 16.
        int offset = this.getCount() + 1;
        int count = 16;
        CacheableRequest<Collection<FilmMetadata>> task = new NetworkCache.FilmListBuilder(page, categoryId, offset, count).with(activity);
        if (alwaysNetwork) {
            task.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return task.fetch();
    }

    private static void resetItemView(BeautyTipGridItemView itemView) {
        itemView.resetThumbnail();
    }

    private void bindItem(FilmMetadata item, final BeautyTipGridItemView itemView) {
        // Skips binding if the activity is no longer alive.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        Uri coverUri = Uri.parse(item.getThumbnailUri().toString());
        // Center-crops the thumbnail and shows the preloading frame until it arrives.
        Glide.with(activity).load(coverUri)
                .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(BeautyTipGridItemView.getDefaultThumbnail()))
                .into(itemView.getThumbnailView());
        itemView.setDescription(item.getDescription());
    }
    // ---------------------------------------------------------------
    // private method 區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // override method 區 START
    // ---------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when one is given; a new view starts with film id 0.
        final BeautyTipGridItemView itemView = convertView != null ? (BeautyTipGridItemView) convertView : new BeautyTipGridItemView(activity);
        long itemViewId = Long.valueOf(itemView.getFilmId());

        FilmMetadata item = getItem(position);
        if (item != null) {
            long itemId = item.getId();
            // Rebinds only when the view shows a different film, so scrolling back to the same row
            // does not reload its image.
            if (itemViewId != itemId) {
                itemView.setFilmId(itemId);
                resetItemView(itemView);
                bindItem(item, itemView);
                markNewFlagRead(itemView);
            }
        }

        // Loads the next page when the last row is shown. With 16 rows, showing row 15 sets
        // lastRequestedCount to 16 and requests, and showing it again before data arrives does
        // nothing.
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount()) {
            lastRequestedCount = getCount();
            loadMore();
        }

        return itemView;
    }
    // ---------------------------------------------------------------
    // override method 區 END
    // ---------------------------------------------------------------

    private Single<CategoryResponse> buildFilmRequest() {
        // The cached category response that each film page request is built on.
        return new NoticeCacheBuilder().with(activity).fetch();
    }

    private void markNewFlagRead(BeautyTipGridItemView filmItemView) {
        // 將新資料訊號歸零
        if (taskManager != null) {
            // Clears the new flag for the whole category, not just this film.
            taskManager.getBadgeState().clearNewFlag(BeautyTipCategoryActivity.CATEGORY_KEY, categoryId);
        }
        filmItemView.setNewIconVisible(false);
    }

    private void showError(String errorMsg) {
        // Rows are cleared even if the activity is gone.
        this.clear();

        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        View waitingCursorContainer = activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
        // Nothing more happens if the retry container is not in the layout.
        if (waitingCursorContainer == null) {
            return;
        }
        waitingCursorContainer.setVisibility(View.VISIBLE);

        // 設定錯誤訊號並綁定點擊事件
        ActivityStateHelper.showError(Globals.ActivityType.BeautyTipOneFilm, clickListener, errorMsg);
    }
}
