/*
 * Supplies album cards to the picker list and loads the album list off the main thread.
 * reloadAlbums runs an AlbumLoadTask on a static single-thread pool. The task queries the bookmark
 * store, may append a sample entry, then replaces the list on the main thread and notifies the
 * view. Binding reuses the holder's AlbumItemView and starts a cover thumbnail task on the
 * executor from Globals only when the card's cover, count or load state calls for it, cancelling
 * the card's earlier task first. Clicks are reported to one listener by adapter position.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.AlbumThumbnailTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview.ItemViewTag;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class AlbumViewAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<AlbumItem> albums;
    private final boolean showSample;
    /**
     * Static and single-threaded, so reloads from every adapter queue up and run one at a time in
     * the order they were submitted.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(1);
    /**
     * Thumbnail loads run on this shared executor, separate from the album list pool.
     */
    private final ThreadPoolExecutor loaderExecutor;

    private OnItemClickListener itemClickListener = null;
    private boolean multiSelect;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createAlbumViewHolder(viewGroup, viewType);
    }

    /**
     * Defaults to including the sample album when samples exist.
     */
    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    public AlbumViewAdapter(Context context, boolean showSample) {
        this.context = context;
        this.loaderExecutor = Globals.getInstance().getExecutor();
        this.albums = new ArrayList<>();
        this.showSample = showSample;
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup viewGroup, int i) {

        // Not attached to the parent, as RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.library_photo_cardview, viewGroup, false);
        return new AlbumViewHolder(view);
    }

    public void bindViewHolder(final AlbumViewHolder holder, int i) {
        bindItemView(holder.albumItem, getAlbum(i));
        // A fresh listener is set on every bind; it reads the position when clicked, not at bind
        // time, so it stays correct after items move.
        holder.albumItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative position means the holder is no longer bound to an item, so the click
                // is dropped.
                if (holder.getAdapterPosition() < 0)
                    return;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are only as unique as album ids; the sample entry uses -1.
        return getAlbum(position).getAlbumId();
    }

    /** The selection mode of the picker showing the albums; album cards look the same in both. */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Reserves half the given spacing below each child and paints that gap in the divider color.
     * For example, a spacing that resolves to 2 px gives a 1 px strip, and 1 px gives no strip,
     * because of integer division.
     */
    public static final class SpaceItemDecoration extends android.support.v7.widget.RecyclerView.ItemDecoration {
        private int mSpacing;
        private Paint blackPaint;

        public SpaceItemDecoration(int spacingDp) {
            // The argument is a dimension resource id, resolved here to pixels.
            mSpacing = ResourceUtils.getDimensionPixelSize(spacingDp);
            this.blackPaint = new Paint();
            this.blackPaint.setColor(ResourceUtils.getColor(R.color.main_top_divider_line_color));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set; the other sides stay 0.
            outRect.bottom = mSpacing / 2;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left;
            int top;
            int right;
            int bottom;
            int childCount = parent.getChildCount();
            left = parent.getPaddingLeft();
            // Strips span the parent's width inside its left and right padding.
            right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < childCount; i++) {
                android.view.View child = parent.getChildAt(i);
                top = child.getBottom();
                bottom = child.getBottom() + (mSpacing / 2);
                c.drawRect(left, top, right, bottom, this.blackPaint);
            }
        }
    }

    /**
     * Holds the adapter weakly, so a pending load does not keep a discarded adapter alive, and
     * copies showSample when it is built.
     */
    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem>> {

        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean showSample;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            this.adapterRef = new WeakReference<AlbumViewAdapter>(adapter);
            this.showSample = adapter.showSample;
        }

        @Override
        protected ArrayList<AlbumItem> doInBackground(Void... voids) {
            DebugLog.log("AlbumViewAdapter", "doInBackground start");
            // Samples already present are reset before prepare runs again, so each reload starts
            // the catalog afresh.
            if (SampleCatalog.hasSamples())
                SampleCatalog.reset();
            SampleCatalog.prepare();
            ArrayList<AlbumItem> albumList = new ArrayList<AlbumItem>();

            List<AlbumEntity> albums = MediaData.getBookmarkStore().queryAlbums(true);
            // The sample entry is appended after the queried albums, so it is shown as the last
            // card.
            if (showSample && SampleCatalog.hasSamples())
                albums.add(new AlbumEntity(-1L, "Makeup Camera  Sample", 0, -1L, -1L, null, 0L, true));

            for (AlbumEntity album : albums) {
                AlbumItem albumItem = new AlbumItem(album);
                DebugLog.log("AlbumViewAdapter", "album name:" + albumItem.albumName + " album id:" + albumItem.albumId);
                albumList.add(albumItem);
            }
            DebugLog.log("AlbumViewAdapter", "doInBackground end");
            return albumList;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> albumItems) {
            applyAlbums(albumItems);
        }

        /**
         * Runs on the main thread through onPostExecute and replaces the whole list. If the
         * adapter has been collected, the results are dropped.
         */
        protected void applyAlbums(ArrayList<AlbumItem> albumItems) {
            AlbumViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.albums.clear();
                adapter.albums.addAll(albumItems);
                DebugLog.log("AlbumViewAdapter", "mAlbumList size:" + adapter.albums.size());

                adapter.notifyDataSetChanged();
            }
        }
    }

    public void reloadAlbums() {
        AlbumLoadTask loadTask = new AlbumLoadTask(this);
        // Reloads finish in submission order on the single thread, so the last reload requested
        // sets the final list.
        loadTask.executeOnExecutor(threadPool);
    }

    public AlbumItem getAlbum(int position) {
        return this.albums.get(position);
    }

    private void bindItemView(AlbumItemView itemView, AlbumItem albumItem) {
        // An unbound card receives the album in state Init. updateItemView then finds the same
        // cover and count but a state that is neither Loaded nor Loading, so it starts the first
        // thumbnail load.
        if (itemView.getItem() == null) {
            albumItem.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(albumItem);
        }
        updateItemView(itemView, albumItem);
        // For the sample card, the bundled sample image is set after the thumbnail task has been
        // started.
        if (albumItem.isSample()) {
            itemView.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateItemView(AlbumItemView itemView, AlbumItem albumItem) {
        AlbumItem oldItem = itemView.getItem();

        DebugLog.log("AlbumViewAdapter", "updateView AlbumItem name" + albumItem.albumName);
        // Reload the thumbnail unless the same album is already loaded or loading
        if (oldItem.getCoverId() != albumItem.getCoverId() || oldItem.getPhotoCount() != albumItem.getPhotoCount() || (oldItem.getState() != ItemViewTag.ItemState.Loaded && oldItem.getState() != ItemViewTag.ItemState.Loading)) {
            // The old task is cancelled first so it cannot finish later and overwrite this card
            // with another album's cover.
            cancelThumbnailTask(itemView);

            itemView.setItem(albumItem);

            AlbumThumbnailTask newTask = new AlbumThumbnailTask(itemView, albumItem.getCoverId());
            newTask.executeOnExecutor(loaderExecutor);
            // Stored on the card so the next rebind can cancel it.
            itemView.thumbnailTask = newTask;
        }
    }

    private void cancelThumbnailTask(AlbumItemView itemView) {
        if (itemView != null && itemView.thumbnailTask != null) {
            // cancel(true) also interrupts the task if it is already running.
            itemView.thumbnailTask.cancel(true);
            itemView.thumbnailTask = null;
        }
    }

    /**
     * An inner class, so it can use the adapter's context to build the card view that it adds into
     * the inflated CardView.
     */
    class AlbumViewHolder extends BaseViewHolder {

        private AlbumItemView albumItem;

        AlbumViewHolder(View itemView) {
            super(itemView);
            // Starts with a null item so that the first bind takes the Init path in bindItemView.
            albumItem = new AlbumItemView(context, null);
            CardView cardView = (CardView) itemView.findViewById(R.id.photo_library_cardView);
            cardView.addView(albumItem);
            cardView.setCardElevation(0);
        }
    }
}
