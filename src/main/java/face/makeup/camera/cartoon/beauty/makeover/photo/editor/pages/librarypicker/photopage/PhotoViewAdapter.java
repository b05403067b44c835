/*
 * Backs a RecyclerView of one album's photo thumbnails, with an optional ad tile in the first
 * position. loadAlbum runs LoadPhotosTask on a single-thread executor, which reads the album's
 * image ids off the main thread. Its onPostExecute rebuilds photoList, puts PhotoItem.PLACEHOLDER
 * first when hasAdItem is true, notifies the view and scrolls it. The placeholder binds to the
 * shared headerView, where the AdController attaches its ad; every other item binds to a
 * PhotoItemView whose thumbnail an AlbumThumbnailTask loads on the global executor. Selection
 * fields are read on each bind, and clicks forward adapter positions to the registered listeners.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListenerWrapper;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSelectPhotoEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview.ItemViewTag;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.AlbumThumbnailTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdCallbacks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdCallbacks.AdStatusListener {

    /**
     * Static, so every adapter instance shares one worker thread; album loads run one after
     * another in submission order, and each later result replaces the list built by an earlier
     * one.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            // scrollAdPending is set only by a load that inserted the placeholder, so the tile
            // impression is sent once the view reports position 0 as its first visible item.
            if (scrollAdPending && photoView.getFirstVisiblePosition() == 0) {
                new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE).setAdType("tile").send();
                Log.logDebug("AdImpression", "send tile show in onScroll");
                // Clearing the flag stops later scrolls from sending the event again until another
                // load inserts the placeholder.
                scrollAdPending = false;
            }
        }
    };
    private final Activity activity;
    private final ThreadPoolExecutor itemLoadExecutor;
    private final PhotoView photoView;
    private final FrameLayout headerView;
    private final List<PhotoItem> photoList;
    /**
     * Ids of selected photos, kept free of duplicates by selectPhoto; getSelectedIds returns this
     * live list itself, so callers see later changes and can alter it.
     */
    private final ArrayList<Long> selectedIds;
    /**
     * The same instance is registered in setupAd, passed to showAd, and added again after clear in
     * updateAd.
     */
    private final AdHolder adListener = new AdHolder() {};
    /**
     * Stays null unless setupAd runs, which the constructor does only when
     * AdController.isAdEnabled() is true.
     */
    private AdController adController;
    private boolean adAllowed;
    private boolean adShown;
    private boolean headerEnabled = true;
    private boolean selectMode;
    private boolean selectionEnabled;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private boolean scrollAdPending;

    PhotoViewAdapter(Activity activity, PhotoView photoView, boolean isAdAllowed) {
        this.activity = activity;
        this.photoView = photoView;
        itemLoadExecutor = Globals.getInstance().getExecutor();
        photoList = new ArrayList<>();
        selectedIds = new ArrayList<>();
        adAllowed = isAdAllowed;

        photoView.addOnScrollListener(scrollListener);
        // Inflated once with attachToRoot false; this single view is handed to every header
        // holder, so the parent check in onCreateViewHolder logs a stack trace if it is still
        // attached elsewhere.
        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, photoView, false);
        if (AdController.isAdEnabled()) {
            setupAd();
        }
    }

    // View type 0 is the ad header, every other item is a photo.
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            if (headerView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }
            return new PhotoViewHolder(headerView);
        }
        PhotoItemView photoItemView = new PhotoItemView(photoView.getContext(), null);
        if (photoItemView.getParent() != null) {
            Log.e("fabric PhotoViewAdapter", "", new Throwable("photoItemView's parent is not null."));
        }
        return new PhotoViewHolder(photoItemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Header holders skip photo binding, because their photoItemView field is null.
        if (holder.getItemViewType() != 0) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            PhotoItem photoItem = getItem(position);
            prepareItem(photoViewHolder.photoItemView, photoItem);
            // Listeners are set again on every bind and capture the holder, not the bound
            // position, so the position is read at click time and stays correct after items move.
            photoViewHolder.photoItemView.setOnClickListener(new ListenerWrapper().wrap(view -> handleClick(photoViewHolder, view)));
            photoViewHolder.photoItemView.setOnLongClickListener(new ListenerWrapper().wrap(view -> handleLongClick(photoViewHolder, view)));
        } else {
            // Attach the ad to the header only once.
            if (adController.getAdContainer() == null) {
                adController.attachToContainer(headerView, R.id.library_photo_ad_container);
                adController.showAd(adListener);
            }
        }
    }

    private void handleClick(PhotoViewHolder photoViewHolder, View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder that is no longer
        // bound to an adapter position, and such clicks are ignored.
        if (photoViewHolder.getAdapterPosition() < 0) {
            return;
        }
        // Reading the field once makes the null check and the call use the same listener.
        final OnItemClickListener listener = itemClickListener;
        if (listener != null) {
            listener.onItemClick(photoViewHolder.getAdapterPosition());
        }
    }

    private boolean handleLongClick(PhotoViewHolder photoViewHolder, View view) {
        final OnItemLongClickListener listener = itemLongClickListener;
        if (listener != null) {
            listener.onItemLongClick(photoViewHolder.getAdapterPosition());
        }
        // Returning true consumes the long press, so a normal click is not also dispatched.
        return true;
    }

    @Override
    public int getItemCount() {
        // The count includes the placeholder when it is present; with an ad, the first photo sits
        // at position 1.
        return photoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder is matched by identity against the shared constant; an out-of-range
        // position falls through to the photo type 1.
        return isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.PLACEHOLDER
                ? 0 : 1;
    }

    boolean isHeaderPosition(int position) {
        return isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.PLACEHOLDER;
    }

    private static boolean isValidPosition(Collection<PhotoItem> collection, int position) {
        return !CollectionUtils.isEmpty(collection) && position >= 0 && position < collection.size();
    }

    void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    void setItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    void setupAd() {
        adController = new AdController();
        adController.init(activity, this, AdCallbacks.getAdConfig(), true);
        adController.addAdListener(adListener);
        adController.setAnimationType(AdController.AnimationType.FADE_IN);
        adShown = true;
    }

    /**
     * The list is emptied and the view notified before updateAd, so the old placeholder leaves the
     * screen before any new ad is requested.
     */
    void reset() {
        photoList.clear();
        notifyDataSetChanged();
        updateAd();
    }

    // Requests a fresh ad once the current one has been used.
    private void updateAd() {
        if (adController == null) {
            return;
        }

        com.pfAD.AdWrapper adWrapper = adController.getAdWrapper();
        // Only an ad that has already been consumed is reloaded. The shared listener is added
        // again after clear and before loadAd, so the new ad still reports to it.
        if (adWrapper != null && adWrapper.isConsumed()) {
            adShown = false;
            adController.setForceReload(true);
            adController.clear();
            adController.addAdListener(adListener);
            adController.loadAd();
        }
    }

    /** Whether the first position may hold the ad header; the next list load applies it. */
    void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
    }

    void setAdAllowed(boolean adAllowed) {
        this.adAllowed = adAllowed;
    }

    void pauseAd() {
        if (adController != null) {
            adController.pause();
        }
    }

    public void onDestroy() {
        if (adController != null) {
            adController.destroy(activity);
        }
        if (photoView != null) {
            photoView.removeOnScrollListener(scrollListener);
        }
    }

    /**
     * index is the adapter position scrolled to once the list is rebuilt; it counts the
     * placeholder when an ad tile is inserted.
     */
    void loadAlbum(long albumId, int index) {
        DebugLog.log("PhotoViewAdapter", "resetPhotoList albumId:" + albumId);

        new LoadPhotosTask(this, albumId, index).executeOnExecutor(executor);
    }

    public PhotoItem getItem(int position) {
        // An empty list yields PhotoItem.EMPTY; otherwise position must be within the list.
        if (photoList.isEmpty()) {
            return PhotoItem.EMPTY;
        }
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    private void updateItem(PhotoItemView photoItemView, PhotoItem item) {
        // A recycled view still holds the item it showed last, which may be a different photo from
        // the one now being bound.
        PhotoItem oldItem = photoItemView.getItem();
        applySelectMode(photoItemView);
        updateSelected(photoItemView, item);
        updateCheckedState(photoItemView);
        // Skip reloading when the view already shows or is loading the same item.
        boolean noNeedLoad = oldItem.getId() == item.getId() &&
                (oldItem.getState() == ItemViewTag.ItemState.Loaded || oldItem.getState() == ItemViewTag.ItemState.Loading);
        if (noNeedLoad) {
            return;
        }

        // The previous thumbnail task is cancelled before the view is rebound, so the earlier
        // item's load is stopped.
        cancelItemLoad(photoItemView);
        photoItemView.bind(item);
        final AlbumThumbnailTask loader = new AlbumThumbnailTask(photoItemView, item);
        loader.executeOnExecutor(itemLoadExecutor);
        // The running task is kept on the view so that the next rebind can cancel it.
        photoItemView.holder = loader;
    }

    private static void cancelItemLoad(PhotoItemView photoItemView) {
        if (photoItemView != null) {
            if (photoItemView.holder != null) {
                // cancel(true) also allows the background thread to be interrupted if the task is
                // already running.
                photoItemView.holder.cancel(true);
                photoItemView.holder = null;
            }
        }
    }

    private boolean hasAdItem() {
        // An ad tile needs the header enabled, ads allowed, and a controller with a wrapper, plus
        // either a cached ad or a loaded wrapper; if any of these is false, the next load shows
        // photos only.
        return headerEnabled && adAllowed && adController != null && adController.getAdWrapper() != null && (AdController.isAdCached() || adController.getAdWrapper().isLoaded());
    }

    private void prepareItem(PhotoItemView photoItemView, PhotoItem item) {
        // A fresh view has no item yet, so the item is reset to Init and bound. In updateItem,
        // oldItem is then the same item with state Init rather than Loaded or Loading, so
        // noNeedLoad is false and the thumbnail load starts.
        if (photoItemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            photoItemView.bind(item);
        }
        updateItem(photoItemView, item);
    }

    private void updateCheckedState(PhotoItemView photoItemView) {
        // The zoom button shows only when selection is enabled and select mode is off; the other
        // three combinations hide it.
        if (!selectionEnabled) {
            photoItemView.setZoomButtonVisible(false);
        } else {
            photoItemView.setZoomButtonVisible(!selectMode);
        }
    }

    private void applySelectMode(PhotoItemView photoItemView) {
        photoItemView.setSelectIconVisible(selectMode);
    }

    private void updateSelected(PhotoItemView photoItemView, PhotoItem item) {
        // An empty selection skips the contains scan and always clears the view's selected state.
        if (!selectedIds.isEmpty()) {
            photoItemView.setSelected(selectedIds.contains(item.getId()));
        } else {
            photoItemView.setSelected(false);
        }
    }

    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    public void selectPhoto(long id) {
        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        }
    }

    void deselectPhoto(long id) {
        // Removes the matching Long element rather than an index; an id that is not selected
        // leaves the list unchanged.
        selectedIds.remove(Long.valueOf(id));
    }

    void setSelectMode(boolean isSelectMode) {
        // Changing mode always clears the selection; no notify is issued here, so visible items
        // pick up the change on their next bind.
        selectMode = isSelectMode;
        selectedIds.clear();
    }

    void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    @FunctionalInterface
    public interface OnItemLongClickListener {
        void onItemLongClick(int index);
    }

    private static final class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoItem>> {
        /**
         * The weak reference lets the adapter be collected while the load is running; in that case
         * the result is dropped in onPostExecute.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;
        final int position;

        private LoadPhotosTask(PhotoViewAdapter adapter, long albumId, int index) {
            adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
            position = index;
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... voids) {
            DebugLog.log("PhotoViewAdapter", "doInBackground albumId:" + albumId);
            ArrayList<PhotoItem> indexList = new ArrayList<>();
            // Runs on the executor thread and creates one PhotoItem per image id, in the order the
            // bookmark store returns them.
            for (final long id : MediaData.getBookmarkStore().getImageIds(albumId)) {
                final PhotoItem photoItem = new PhotoItem(albumId, id);
                indexList.add(photoItem);
            }
            return indexList;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> photoItems) {
            final PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread: the list is cleared and rebuilt in one pass before the
                // single notifyDataSetChanged.
                adapter.photoList.clear();
                // The ad tile takes the first position when an ad is available.
                final boolean adItemShown = adapter.hasAdItem();
                if (adItemShown) {
                    adapter.photoList.add(PhotoItem.PLACEHOLDER);
                    adapter.scrollAdPending = true;
                }
                adapter.photoList.addAll(photoItems);
                DebugLog.log("PhotoViewAdapter", "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
                // Scrolls to the index passed to loadAlbum; the position is taken as given,
                // placeholder included.
                adapter.photoView.getLayoutManager().scrollToPosition(position);
            }
        }
    }

    /**
     * The View constructor serves the header and leaves photoItemView null, so getPhotoItemView
     * returns null for header holders.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PhotoItemView photoItemView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }

        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }

        PhotoItemView getPhotoItemView() {
            return photoItemView;
        }
    }
}
