/*
 * Shows a dialog in which the user picks an album and then photos from it, and hands the chosen
 * photos to a PhotoPickerCallback. The dialog moves between an album list and a photo grid through
 * switchViewType, which also drives back handling: back from the grid returns to albums, and back
 * from albums dismisses. In single-select mode the first tapped photo completes the dialog at
 * once. In multi-select mode taps add to a selected list, which the accept button delivers. Photo
 * loading runs as a future, with a busy session on the activity while it runs and cancellation
 * when returning to albums.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage.AlbumViewAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.PhotoChooser;

import w.dialogs.BackPressListener;
import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoPickerDialog extends BaseDialog {
    private View backButton;
    private TextView titleView;
    private View acceptButton;
    private RecyclerView albumRecycler;
    private RecyclerView photoRecycler;
    private TextView selectedCountView;
    private RecyclerView selectedRecycler;

    /**
     * Null until onCreate, so the first switch to ALBUM always runs its setup branch.
     */
    private ViewType viewType;
    private AlbumViewAdapter albumAdapter;
    private PhotoViewAdapter photoAdapter;
    private PhotoPickerDialogAdapter selectedAdapter;
    /**
     * Defaults to a no-op so completion never needs a null check. setCallback keeps it non-null.
     */
    private PhotoPickerCallback callback = PhotoPickerCallback.NO_OP;
    private AlbumEntity selectedAlbum;
    /**
     * Starts as an already-finished empty future so the cancel in the ALBUM branch has a target
     * even before any album is opened. Cancelling a finished future has no effect.
     */
    private ListenableFuture<List<PhotoPickerItem>> loadFuture =
            Futures.immediateFuture(Collections.emptyList());

    /**
     * Fixed at construction. It decides whether a tapped photo completes the dialog or joins the
     * selected list.
     */
    private final boolean multiSelect;

    public PhotoPickerDialog(Activity activity, boolean multiSelect) {
        super(activity, R.layout.dialog_photo_picker);
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backButton);
        titleView = findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);

        albumRecycler = findViewById(R.id.albumRecyclerView);
        photoRecycler = findViewById(R.id.photoRecyclerView);

        selectedCountView = findViewById(R.id.selectedTextView);
        selectedRecycler = findViewById(R.id.selectedPhotoRecyclerView);

        // Single-select mode hides the accept button and the selected list.
        if (!multiSelect) {
            acceptButton.setVisibility(View.GONE);
            selectedCountView.setVisibility(View.GONE);
            selectedRecycler.setVisibility(View.GONE);
        }

        // The setup calls must come before switchViewType, which uses the album and photo adapters
        // they create.
        bindButtons();
        setupAlbums();
        setupPhotos();
        setupSelected();

        switchViewType(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true when a click listener is attached, which bindButtons ensures.
        // Back presses therefore go through onBackClick, and the default handling runs only
        // without a listener.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void bindButtons() {
        backButton.setOnClickListener(this::onBackClick);
        acceptButton.setOnClickListener(this::onAcceptClick);
    }

    private void onBackClick(View v) {
        // switchViewType returns false when the album list is already shown, and only then is the
        // dialog dismissed. From the photo grid, back returns to the albums.
        if (switchViewType(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClick(View v) {
        List<SelectedPhoto> items = new ArrayList<>();
        // Items are gathered in the selected list's order. An empty list is still delivered when
        // nothing was picked.
        for (int count = selectedAdapter.getItemCount(), i = 0; i < count; ++i) {
            items.add(selectedAdapter.getItem2(i));
        }

        callback.onComplete(items);
        dismiss();
    }

    private void setupAlbums() {
        albumRecycler.addItemDecoration(new AlbumViewAdapter.SpaceItemDecoration(R.dimen.t1dp));
        albumAdapter = new AlbumViewAdapter(getActivity(), false);
        albumAdapter.setMultiSelect(true);

        albumRecycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(this::onAlbumSelected);
    }

    private void onAlbumSelected(int position) {
        // The album is stored before switching because the PHOTO branch reads it for the title and
        // the load.
        selectedAlbum = albumAdapter.getAlbum(position).getAlbumEntity();
        switchViewType(ViewType.PHOTO);
    }

    private void setupPhotos() {
        ((GridLayoutManager) photoRecycler.getLayoutManager()).setSpanCount(3);
        photoRecycler.addItemDecoration(new PhotoViewAdapter.SpacingItemDecoration(R.dimen.t4dp));
        photoAdapter = new PhotoViewAdapter(getActivity());
        photoAdapter.setMultiSelect(true);

        photoRecycler.setAdapter(photoAdapter);

        photoAdapter.setListener(this::onPhotoSelected);
    }

    private void onPhotoSelected(int position) {
        // Multi-select adds the photo to the selected list and keeps the dialog open.
        // Single-select completes with a one-item list and dismisses.
        if (multiSelect) {
            PhotoPickerItem item = photoAdapter.getItem(position);
            selectedAdapter.addItem(new SelectedPhoto(item.photo, item.info));
        } else {
            PhotoPickerItem item = photoAdapter.getItem(position);
            callback.onComplete(Collections.singletonList(new SelectedPhoto(item.photo, item.info)));
            dismiss();
        }
    }

    private void setupSelected() {
        selectedRecycler.addItemDecoration(new PhotoChooser.PhotoChooserSpacing());
        selectedAdapter = new PhotoPickerDialogAdapter(getActivity());
        selectedRecycler.setAdapter(selectedAdapter);
        // Only onChanged is overridden, so the count label refreshes on full data-set change
        // notifications and not on range notifications such as notifyItemInserted.
        selectedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onChanged() {
                selectedCountView.setText("Selected (" + selectedAdapter.getItemCount() + ")");
            }
        });
    }

    private boolean switchViewType(ViewType newViewType) {
        // Returns false without touching any views when the type is unchanged. onBackClick uses
        // this to tell a real switch from a no-op.
        if (viewType == newViewType) {
            return false;
        }
        viewType = newViewType;
        switch (newViewType) {
            case ALBUM:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                albumRecycler.setVisibility(View.VISIBLE);
                photoRecycler.setVisibility(View.INVISIBLE);

                updateTitle(null);
                // Going back to albums reloads them, empties the grid and cancels any photo load
                // still running; passing true allows that load to be interrupted.
                albumAdapter.reloadAlbums();
                photoAdapter.clearPhotos();
                loadFuture.cancel(true);
                break;

            case PHOTO:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                photoRecycler.setVisibility(View.VISIBLE);
                albumRecycler.setVisibility(View.INVISIBLE);

                updateTitle(selectedAlbum);
                photoAdapter.clearPhotos();
                // The new future replaces the previous one before loadPhotoList attaches its
                // callback, so a later cancel targets this load.
                loadFuture = photoAdapter.loadPhotoList(selectedAlbum.getId());
                loadPhotoList();
                break;
        }
        return true;
    }

    private void loadPhotoList() {
        Activity activity = getActivity();
        // The busy session and the completion callback are set up only when the activity is a
        // SessionFactory. Otherwise the load runs with neither.
        if (activity instanceof SessionFactory) {
            BusySession session = ((SessionFactory) activity).noOpSession();
            if (session instanceof ViewHandler) {
                ViewHandler viewHandler = (ViewHandler) session;
                viewHandler.setHiddenViews(Collections.singleton(backButton));
                viewHandler.setWindowCallback(this);
                viewHandler.setEnabled(true);
                // While busy, the session shows a dialog whose back action is routed to this
                // dialog's own back handling.
                viewHandler.showDialog(this::handleBack);
            }

            FutureHelper.addCallback(loadFuture, new FileDownloadCallback<List<PhotoPickerItem>>() {
                @Override
                public void onFailure(Throwable throwable) {
                    // Returning to albums cancels the load, so a cancelled load is not logged;
                    // only other failures are.
                    if (!loadFuture.isCancelled()) {
                        Log.e("PhotoPickerDialog", "loadPhotoListFuture failed", throwable);
                    }
                }

                @Override
                public void onFinish() {
                    // Closes the busy session opened above once the load callback finishes.
                    session.close();
                }
            });
        }
    }

    private boolean handleBack() {
        onBackPressed();
        // Always reports the back press as handled.
        return true;
    }

    private void updateTitle(AlbumEntity albumEntity) {
        // Falls back to the default title when there is no album, when the album id is -1, or when
        // the album has no name. For example, an album with id 5 and an empty name shows the
        // default title.
        if (albumEntity == null || albumEntity.getId() == -1L) {
            titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
        } else {
            String name = albumEntity.getName();
            if (!TextUtils.isEmpty(name)) {
                titleView.setText(name);
            } else {
                titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    public void setCallback(PhotoPickerCallback callback) {
        // A null callback is replaced by NO_OP, so later completions are simply dropped.
        this.callback = (callback == null) ? PhotoPickerCallback.NO_OP : callback;
    }

    private enum ViewType {
        ALBUM,
        PHOTO,
    }

    /**
     * Pairs a picked photo with the info object from its picker item, which is stored in the field
     * named album.
     */
    public static final class SelectedPhoto implements ItemListAdapter.ListItem {
        public final PhotoEntity photo;
        public final ImageEntity album;

        public SelectedPhoto(PhotoEntity photo, ImageEntity album) {
            this.photo = photo;
            this.album = album;
        }
    }

    @FunctionalInterface
    public interface PhotoPickerCallback {
        /**
         * Ignores the items. It is used whenever no callback has been set.
         */
        PhotoPickerCallback NO_OP = (items) -> {
        };

        void onComplete(List<SelectedPhoto> items);
    }
}
