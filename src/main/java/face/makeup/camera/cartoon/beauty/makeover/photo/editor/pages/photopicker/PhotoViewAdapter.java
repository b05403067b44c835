/*
 * Feeds the picker's photo grid from one album at a time. loadPhotoList runs an AlbumLoader on the
 * photo-page executor, which reads the album's photo ids from the bookmark store and resolves each
 * one into a PhotoPickerItem. On the main thread the same loader then replaces photoList and
 * notifies the grid. Binding reuses each holder's PhotoItemView and starts a thumbnail task on the
 * global executor, unless that view already holds the same photo in the loading or loaded state.
 * Clicks report the holder's current adapter position to the registered listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.SessionStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.AlbumThumbnailTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItemView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoPageExecutors;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview.ItemViewTag;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Runs AlbumThumbnailTask thumbnail loads; album photo lists are read on PhotoPageExecutors
     * instead.
     */
    private final ThreadPoolExecutor executor;
    private final Activity activity;
    /**
     * Changed only by clearPhotos and AlbumLoader.updatePhotoList, and each of them follows the
     * change with notifyDataSetChanged.
     */
    private final List<PhotoPickerItem> photoList;
    private OnItemClickListener listener;
    /**
     * Read when a row is bound, which is why setMultiSelect rebinds every row to apply it.
     */
    private boolean multiSelect;

    PhotoViewAdapter(Activity activity) {
        this.activity = activity;
        this.executor = Globals.getInstance().getExecutor();

        this.photoList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int position) {
        final PhotoViewHolder holder = (PhotoViewHolder) baseHolder;

        final PhotoPickerItem item = getItem(position);
        bindItem(holder.photoView, item);

        // A new ClickGuard-wrapped listener is set on each bind, replacing the one left from the
        // previous item in this holder.
        holder.photoView.setOnClickListener(new ClickGuard().wrap(view -> {
            onPhotoClicked(holder, view);
        }));
    }

    private void onPhotoClicked(@NonNull PhotoViewHolder holder, @NonNull View view) {
        // The position is read at click time rather than captured at bind, since rows can move; a
        // negative value means the holder has no position and the click is dropped.
        final int index = holder.getAdapterPosition();
        if (index < 0) {
            return;
        }

        if (listener != null) {
            listener.onItemClick(index);
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /** In multi-select mode each photo shows its select icon. */
    void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        notifyDataSetChanged();
    }

    void setListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    void clearPhotos() {
        photoList.clear();
        notifyDataSetChanged();
    }

    ListenableFuture<List<PhotoPickerItem>> loadPhotoList(long albumId) {
        DebugLog.log(PhotoViewAdapter.class.getSimpleName(), "loadPhotoList albumId:" + albumId);

        final AlbumLoader loader = new AlbumLoader(this, albumId);
        // The loader serves as the Callable that reads in the background and as the Function that
        // publishes on the main thread, so the returned future completes only after photoList has
        // been replaced.
        final ListenableFutureTask<List<PhotoPickerItem>> future = ListenableFutureTask.create(loader);
        PhotoPageExecutors.EXECUTOR.execute(future);

        return Futures.transform(future, loader, CallingThread.MAIN);
    }

    @NonNull
    @UiThread
    public PhotoPickerItem getItem(int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the photo's id, as passed to PhotoItem, as the row id.
        return getItem(position).getId();
    }

    /**
     * Does nothing when the view already shows this photo id in the Loaded or Loading state, so
     * rebinding the same row does not restart its thumbnail. Otherwise it cancels any earlier
     * task, binds the new item and keeps the new AlbumThumbnailTask on the view so it can be
     * cancelled later.
     */
    private void startLoading(@NonNull PhotoItemView v, @NonNull PhotoPickerItem item) {
        PhotoItem viewItem = v.getItem();
        if (viewItem.getId() == item.getId() &&
                (viewItem.getState() == ItemViewTag.ItemState.Loaded ||
                        viewItem.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }

        cancelLoading(v);

        v.bind(item);

        AlbumThumbnailTask holder = new AlbumThumbnailTask(v, item);
        holder.executeOnExecutor(executor);
        v.holder = holder;
    }

    /**
     * Cancelling with interruption and clearing the field stops a recycled view from finishing a
     * thumbnail for a photo it no longer shows.
     */
    private static void cancelLoading(PhotoItemView v) {
        if (v != null && v.holder != null) {
            v.holder.cancel(true);
            v.holder = null;
        }
    }

    private void bindItem(@NonNull PhotoItemView v, @NonNull PhotoPickerItem item) {
        // Only a view that has never been bound gets the item in Init state; an already-bound view
        // goes straight to startLoading, which compares the new item against the old one.
        if (v.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            v.bind(item);
        }
        v.setSelectIconVisible(multiSelect);
        startLoading(v, item);
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(@IntRange(from = 0) int index);
    }

    static class PhotoViewHolder extends BaseViewHolder {

        private final PhotoItemView photoView;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            // The PhotoItemView is built in code and added into the card rather than inflated from
            // the layout.
            this.photoView = new PhotoItemView(itemView.getContext(), null);

            CardView cardView = itemView.findViewById(R.id.photo_library_cardView);
            cardView.addView(photoView);
        }
    }

    /**
     * Loads the album's photos in the background and publishes them to the adapter on the main thread.
     */
    private static final class AlbumLoader implements Function<List<PhotoPickerItem>, List<PhotoPickerItem>>, Callable<List<PhotoPickerItem>> {

        /**
         * A weak reference, so a pending load does not keep the adapter and its activity alive; if
         * the adapter has been collected, the photos are returned but not published.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private AlbumLoader(PhotoViewAdapter adapter, long albumId) {
            adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoPickerItem> apply(@Nullable List<PhotoPickerItem> photos) {
            return updatePhotoList(photos);
        }

        @Override
        public List<PhotoPickerItem> call() throws Exception {
            return loadPhotos();
        }

        @NonNull
        public List<PhotoPickerItem> loadPhotos() {
            DebugLog.log(PhotoViewAdapter.class.getSimpleName(), "call albumId:" + albumId);

            List<PhotoPickerItem> photoList = new ArrayList<>();
            // Each photo id is looked up through the cursor helper and then its image in the
            // session store, and ids whose photo or image is missing are skipped, so the result
            // can be shorter than keys.
            final long[] keys = MediaData.getBookmarkStore().getPhotoIds(albumId);
            final SessionStore sessionStore = MediaData.getSessionStore();

            for (long key : keys) {
                PhotoEntity photo = CursorHelper.getPhoto(key);
                if (photo == null)
                    continue;

                ImageEntity info = sessionStore.getImage(photo.getImageId());
                if (info == null)
                    continue;

                photoList.add(new PhotoPickerItem(photo, info));
            }

            // Read-only result; updatePhotoList copies it into the adapter's own mutable list.
            return Collections.unmodifiableList(photoList);
        }

        @NonNull
        @UiThread
        List<PhotoPickerItem> updatePhotoList(@Nullable List<PhotoPickerItem> photos) {
            // Runs on the main thread through CallingThread.MAIN, so photoList is only changed on
            // the thread that binds rows.
            final PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.photoList.clear();
                adapter.photoList.addAll(photos);
                DebugLog.log(PhotoViewAdapter.class.getSimpleName(), "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
            }
            return photos;
        }
    }

    /**
     * Puts half the spacing on every side of each item, so neighbouring items end up a full
     * spacing apart and the outer edges get half. Example: a spacing of 9 gives 4 per side through
     * integer division, so neighbours sit 8 apart.
     */
    static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingItemDecoration(int minSize) {
            this.spacing = ResourceUtils.getPixelSize(minSize);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }
}
