/*
 * Shows an album's photos in a three-column vertical grid backed by PhotoViewAdapter, with header
 * rows spanning the full width. A tap either opens the photo in the library fragment, toggles its
 * selection in SELECT mode, or otherwise posts the photo or opens an album depending on the
 * activity's "target" string. A long press starts drag selection: until the finger lifts, the
 * touch listener selects or deselects every item swept between the pressed position and the
 * finger. Selected ids live in the adapter, and the toggle listener is called after each change.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.BaseHighlightPanel;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryViewFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntentStringUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

import java.io.File;
import java.util.List;

/**
 * Grid view of the photos of an album.
 */
public final class PhotoView extends RecyclerView {
    private PhotoViewAdapter adapter;

    private Mode mode;

    private OnToggleItemSelectionListener toggleListener;
    private OnEnableGestureSelectionListener gestureListener;

    /**
     * NONE except between a long press and the following ACTION_UP or ACTION_CANCEL, and only then
     * does the touch listener act.
     */
    private GestureSelectMode gestureSelectMode;
    /**
     * Adapter position of the long-pressed item, the anchor that drag selection is measured from.
     */
    private int startPosition;
    /**
     * Last adapter position the drag reached, so each move only processes the span crossed since
     * the previous one.
     */
    private int lastPosition;

    private boolean gotoZoomView;
    private boolean zoomEnabled;

    /**
     * Position of the last tapped or long-pressed photo, reported by getSelectedItemPosition only
     * while something is selected.
     */
    private int selectedPosition;

    public enum Mode {
        NORMAL,
        SELECT,
    }

    public enum GestureSelectMode {
        NONE,
        SELECT,
        DESELECT
    }

    public interface OnToggleItemSelectionListener {
        void onToggleItemSelection();
    }

    public interface OnEnableGestureSelectionListener {
        void onEnableGestureSelection();
    }


    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        mode = Mode.NORMAL;
        gestureSelectMode = GestureSelectMode.NONE;

        // Returns before the cast below, because the layout editor's context is not a
        // LibraryPickerActivity.
        if (this.isInEditMode()) return;

        final LibraryPickerActivity activity = (LibraryPickerActivity)context;

        /*This method performs the important part of the view initialization.
         * Configuration of the gridview: number of columns, spacing between items
         * adapter to fill the subviews with content
         * setting the actions of each view item
         */

        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);

        // Header rows take all 3 spans and photos take 1; the adapter field is read lazily here
        // and is assigned below, before any layout pass calls this.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.isHeaderPosition(position)) {
                    return 3;
                }

                return 1;
            }
        });

        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        this.setLayoutManager(layoutManager);

        this.addItemDecoration(new BaseHighlightPanel.SpacingDecoration(R.dimen.t4dp));
        this.adapter = new PhotoViewAdapter(activity, this, CameraCtrl.state.getLibraryOption());
        this.adapter.setHeaderEnabled(true);
        setAdapter(adapter);

        /* Set the action to view the photo after it is clicked
         */
        adapter.setItemClickListener(new PhotoViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // The tap is ignored when ActivityGuard does not pass the activity.
                if (!ActivityGuard.of(activity).pass()) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
                // The holder is null for a position that is not laid out; view type 0 rows are
                // skipped, and only other types are cast to PhotoViewHolder.
                if (viewHolder == null || viewHolder.getItemViewType() == 0) {
                    return;
                }

                selectedPosition = position;
                final PhotoItemView photoItemView = ((PhotoViewAdapter.PhotoViewHolder) viewHolder).getPhotoItemView();
                final long imageId = photoItemView.getItem().getId();

                // In normal mode with zoom disabled, a tap goes straight to the fragment's
                // showPhoto, with the face session id as the first argument.
                if (!zoomEnabled && mode == Mode.NORMAL) {
                    LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    libraryViewFragment.showPhoto(StatusManager.getInstance().getFaceSessionId(), imageId, true);
                    return;
                }

                // The availability check comes before any state change, so a tap on an unavailable
                // photo leaves the selection and face index untouched.
                if (!CursorHelper.isPhotoAvailable(activity, imageId)) {
                    return;
                }

                StatusManager.getInstance().setFaceIndex(getFirstVisiblePosition());

                // Toggles based on the adapter's current selected ids: a selected photo is
                // deselected, otherwise it is selected, and the cell's icon is updated to match.
                if (mode == Mode.SELECT) {
                    boolean selected = false;
                    if (adapter.getSelectedIds().contains(imageId)) {
                        adapter.deselectPhoto(imageId);
                    } else {
                        adapter.selectPhoto(imageId);
                        selected = true;
                    }
                    photoItemView.setSelected(selected);
                    if (toggleListener != null) {
                        toggleListener.onToggleItemSelection();
                    }

                } else {
                    // The "target" string is compared with target_BCPost ignoring case; a match
                    // hands the photo to openPhoto, which also closes the activity.
                    if ( activity.getString(R.string.target_BCPost).equalsIgnoreCase(IntentStringUtils.getActivityString(activity, "target", null))) {
                        openPhoto(activity, imageId);

                    } else {
                        // Nothing happens when no PhotoEntity is found for the image id.
                        PhotoEntity photoEntity = CursorHelper.getPhoto(imageId);
                        if (photoEntity == null) {
                            return;
                        }
                        long albumId = photoEntity.getId();
                        activity.openAlbum(albumId);
                     }
                }
            }
        });

        /* Here is the code for long press
         */
        adapter.setItemLongClickListener(new PhotoViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
                if (viewHolder == null || viewHolder.getItemViewType() == 0) {
                    return;
                }

                // The pressed position becomes the anchor, the drag's starting point and the
                // reported selected position.
                selectedPosition = startPosition = lastPosition = position;

                if (gestureListener != null) {
                    gestureListener.onEnableGestureSelection();
                }

                PhotoItemView photoItemView = ((PhotoViewAdapter.PhotoViewHolder) viewHolder).getPhotoItemView();
                long imageId = photoItemView.getItem().getId();
                // The drag takes the opposite of the pressed photo's current state: pressing a
                // selected photo starts a DESELECT sweep, pressing an unselected one starts a
                // SELECT sweep, and the pressed photo is changed at once.
                gestureSelectMode = adapter.getSelectedIds().contains(imageId) ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                if (gestureSelectMode == GestureSelectMode.SELECT) {
                    adapter.selectPhoto(imageId);
                    photoItemView.setSelected(true);
                } else {
                    adapter.deselectPhoto(imageId);
                    photoItemView.setSelected(false);
                }

                if (toggleListener != null) {
                    toggleListener.onToggleItemSelection();
                }
            }
        });

        /* Handle gesture selection
         */
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureSelectMode == GestureSelectMode.NONE) {
                    return false;
                }

                switch (event.getActionMasked()) {
                    // Ending the gesture returns false so the event still reaches normal
                    // RecyclerView handling.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        gestureSelectMode = GestureSelectMode.NONE;
                        return false;
                }

                View child = findChildViewUnder((int) event.getX(), (int) event.getY());
                int currentPosition = getChildAdapterPosition(child);
                List<Long> selectedIds = adapter.getSelectedIds();
                int firstVisiblePosition = getFirstVisiblePosition();

                // Acts only when the finger is over a different child; NO_POSITION, such as over a
                // gap, changes nothing.
                if (currentPosition != lastPosition && currentPosition != RecyclerView.NO_POSITION) {

                    int min = Math.min(currentPosition, lastPosition);
                    int max = Math.max(currentPosition, lastPosition);

                    // Covers every position between the previous and current finger position,
                    // inclusive, so a fast move that skips cells still updates them.
                    for (int i = min; i <= max; ++i) {
                        GestureSelectMode select = gestureSelectMode;

                        // Items between the current and the last position moving back towards the start get the opposite mode
                        if (Math.abs(i - startPosition) > Math.abs(currentPosition - startPosition) && Math.abs(i - startPosition) <= Math.abs(lastPosition - startPosition)) {
                            select = select == GestureSelectMode.SELECT ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                        }

                        // The child index is the adapter position minus the first visible
                        // position, so only cells on screen change; an out-of-range index yields
                        // null, which fails instanceof.
                        if (getChildAt(i - firstVisiblePosition) instanceof CardView) {
                            CardView photoCard = (CardView) getChildAt(i - firstVisiblePosition);
                            if (photoCard != null) {
                                View child1 = photoCard.getChildAt(0);

                                if (child1 instanceof PhotoItemView) {
                                    PhotoItemView photoItemView = (PhotoItemView) child1;
                                    long imageId = photoItemView.getItem().getId();
                                    boolean isSelected = selectedIds.contains(imageId);
                                    // Only photos whose state differs from the target mode are
                                    // changed, so repeated sweeps over the same cells are no-ops.
                                    if (select == GestureSelectMode.SELECT && !isSelected) {
                                        adapter.selectPhoto(imageId);
                                        photoItemView.setSelected(true);
                                    } else if (select == GestureSelectMode.DESELECT && isSelected) {
                                        adapter.deselectPhoto(imageId);
                                        photoItemView.setSelected(false);
                                    }
                                }
                            }
                        }
                    }

                    lastPosition = currentPosition;

                    if (toggleListener != null) {
                        toggleListener.onToggleItemSelection();
                    }
                }

                // Consumes move events while a gesture is active, which keeps the grid from
                // scrolling during drag selection.
                return true;
            }
        });
    }

    public int getFirstVisiblePosition() {
        // Relies on init having installed a GridLayoutManager.
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition() {
        // Returns -1 when nothing is selected; otherwise it returns the last tapped or
        // long-pressed position, which need not be selected itself.
        if (adapter.getSelectedIds().size() == 0) {
            return -1;
        }
        return selectedPosition;
    }

    private static void openPhoto(Activity activity, long imageID) {
        // Turns the stored path into a file: URI string, starts the post with it, then finishes
        // the picker.
        String path = MediaData.getSettingStore().getImagePath(imageID);
        String uri = new File(path).toURI().toString();
        Intents.startPostWithPhoto(activity,uri);
        activity.finish();
    }

    /**
     * Show the photos of the given album.
     */
    public void selectAlbum(long albumId, int position) {
        adapter.loadAlbum(albumId, position);
    }

    public void clearSelection() {
        adapter.reset();
    }

    public void refresh() {
        // Pauses the ad before a full data-set change, which rebinds every visible cell.
        adapter.pauseAd();
        adapter.notifyDataSetChanged();
    }


    public void setEnableTileAD(boolean enable) {
        adapter.setAdAllowed(enable);
    }

    public void reset() {
        adapter.onDestroy();
    }

    public void setMode(Mode newMode) {
        this.mode = newMode;
        // The adapter is told as well, so its cells can reflect the mode.
        this.adapter.setSelectMode(newMode == Mode.SELECT);
    }


    public void setOnToggleItemSelectionListener(OnToggleItemSelectionListener listener) {
        toggleListener = listener;
    }

    public void setOnEnableGestureSelectionListener(OnEnableGestureSelectionListener listener) {
        gestureListener = listener;
    }

    public void setIsGotoZoomView(boolean gotoZoomView) {
        this.gotoZoomView = gotoZoomView;
    }

    public void setIsZoomEnabled(boolean zoomEnabled) {
        // Also turns adapter selection on or off, and the tap handler reads this flag to choose
        // between showPhoto and the selection path.
        this.zoomEnabled = zoomEnabled;
        adapter.setSelectionEnabled(zoomEnabled);
    }
}
