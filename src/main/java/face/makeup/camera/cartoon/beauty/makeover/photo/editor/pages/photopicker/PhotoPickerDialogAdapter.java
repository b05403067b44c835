/*
 * Backs the strip of photos already picked in the photo picker dialog, where each row shows a
 * thumbnail loaded from the photo's album path and a delete button. addItem appends a photo unless
 * one with the same path is already present. It builds a new list copy and then notifies. One
 * shared remove listener is handed to every holder on bind, and the delete button calls it. That
 * listener first shifts the current selection to allow for the removal and then removes the item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.glide.module.MakeupRequests;
import com.pf.common.lang.ViewHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PhotoPickerDialogAdapter extends ItemListAdapter<PhotoPickerDialog.SelectedPhoto, PhotoPickerDialogAdapter.ThumbnailViewHolder> {

    /**
     * Created once in the constructor and attached to every bound holder, so all rows share one
     * dismissal handler.
     */
    private final RecyclerAdapter.TriggerListener removeListener;

    PhotoPickerDialogAdapter(Activity activity) {
        // Only one view type is registered, so every row is a ThumbnailViewHolder built by
        // createViewHolder.
        super(activity, Collections.<RecyclerAdapter.ViewTypeFactory<ThumbnailViewHolder>>singletonList(
                (inflater, parent) -> createViewHolder(inflater, parent)
        ));

        removeListener = event -> onItemDismissed(event);
    }

    private static ThumbnailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new ThumbnailViewHolder(view);
    }

    /**
     * Keeps the selection on the same photo after a removal and returns true to report the event
     * handled; with no selection (-1) the selection is simply cleared.
     */
    private boolean onItemDismissed(RecyclerAdapter.TriggerEvent event) {
        final int index = event.getBoundPosition();

        final int curIndex = getSelectedPosition();
        if (curIndex == -1) {
            clearSelection();
        } else {
            // Example: selection 3 and removing 1 gives 2, removing 5 leaves 3, and removing 0
            // while 0 is selected gives -1, which the next line clamps to 0.
            final int newIndex = index >= 0 && curIndex >= index ? curIndex - 1 : curIndex;
            setSelectedPosition(newIndex < 0 ? 0 : newIndex);
        }

        // Removal comes after the selection update because that update was computed against the
        // positions before removal.
        removeItem(index);
        return true;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        PhotoPickerDialog.SelectedPhoto item = getItem2(position);
        holder.loadThumbnail(getActivity(), item);
        holder.setDeleteListener(removeListener);
    }

    void addItem(PhotoPickerDialog.SelectedPhoto item) {
        // Duplicates are detected by path through ViewHelper.equal, and a second pick of the same
        // file is silently ignored.
        for (final PhotoPickerDialog.SelectedPhoto oldItem : items) {
            if (ViewHelper.equal(oldItem.album.getPath(), item.album.getPath())) {
                return;
            }
        }

        // A fresh list is built and assigned rather than mutating items in place.
        final List<PhotoPickerDialog.SelectedPhoto> newItems = new ArrayList<>(items);
        newItems.add(item);

        items = newItems;
        notifyItemsChanged();
    }

    static final class ThumbnailViewHolder extends RecyclerAdapter.TriggerEvent {
        private final ImageView thumbnail;
        private final View deleteButton;
        /**
         * Starts as NO_OP so a delete click before the first bind does nothing.
         */
        private RecyclerAdapter.TriggerListener deleteListener = RecyclerAdapter.TriggerListener.NO_OP;

        ThumbnailViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.thumbnail);
            deleteButton = findView(R.id.deletionButton);
            // The click goes through wrapClickListener and then to whatever listener
            // setDeleteListener last stored.
            deleteButton.setOnClickListener(wrapClickListener(v -> onDeleteClicked(v)));
        }

        private void onDeleteClicked(View view) {
            deleteListener.onTrigger(this);
        }

        void loadThumbnail(Activity activity, PhotoPickerDialog.SelectedPhoto item) {
            MakeupRequests.with(activity).load(item.album.getPath()).into(thumbnail);
        }

        void setDeleteListener(RecyclerAdapter.TriggerListener listener) {
            // Replaced on every bind from onBindViewHolder with the adapter's shared remove
            // listener.
            deleteListener = RecyclerAdapter.orNone(listener);
        }
    }
}
