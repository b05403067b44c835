/*
 * Square grid cell that shows one PhotoItem's image with an optional zoom button and selection
 * icon. The owning grid binds a new item into a reused cell and toggles the icon's visibility and
 * selected state. A zoom tap opens the photo in the library fragment, but only when the bookmark
 * store knows the item's album.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.AlbumThumbnailTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.ItemView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryViewFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;

/**
 * Represent the view element in a photo grid.
 */
@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    protected final View rootView;
    protected View zoomButton;
    protected View selectIcon;

    protected PhotoItem item;

    private final Context context2;

    public AlbumThumbnailTask holder;

    /**
     * Stays silent when the bookmark store has no entry for the item's album id; otherwise it
     * passes that album id and the photo id to showPhoto.
     */
    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The context given to the constructor must be a LibraryPickerActivity, or this cast
            // throws on the first zoom tap.
            LibraryPickerActivity activity = (LibraryPickerActivity)context2;
            Long albumId = MediaData.getBookmarkStore().queryById(item.getAlbumId()) != null ? Long.valueOf(item.getAlbumId()) : null;
            if (albumId == null) {
                return;
            }
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.showPhoto(albumId, item.getId(), true);
        }
    };

    public PhotoItemView(Context context, PhotoItem item) {
        super(context);
        this.item = item;
        context2 = context;

        LayoutInflater inflater = (LayoutInflater) this.context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates into this view itself, so rootView is this cell and the lookups below search
        // the inflated layout.
        rootView = inflater.inflate(R.layout.view_item_photo, this);
        imageView = (ImageView) rootView.findViewById(R.id.photoItemImage);

        zoomButton = rootView.findViewById(R.id.photoItemZoomBtn);
        // findViewById returns null when the layout has no such view, so the zoom button and
        // select icon are optional everywhere in this class.
        if (zoomButton != null) {
            zoomButton.setOnClickListener(zoomClickListener);
        }

        selectIcon = rootView.findViewById(R.id.photoItemSelectIcon);
    }

    /**
     * Uses the offered width for both dimensions, so each cell is square; a 360 px wide column
     * gives a 360×360 cell.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int measureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }

    /**
     * Return the PhotoItem represented by this view.
     */
    @Override
    public PhotoItem getItem() {
        return item;
    }

    /**
     * Calls showDefaultImage before swapping the item, so the reused view is reset before it
     * represents the new photo.
     */
    public void bind(PhotoItem newItem) {
        showDefaultImage();
        this.item = newItem;
    }

    public void setSelectIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        int value = visible ? VISIBLE : GONE;

        if (selectIcon != null) {
            selectIcon.setVisibility(value);
        }
    }

    public void setZoomButtonVisible(boolean visible) {
        int value = visible ? VISIBLE : GONE;

        if (zoomButton != null) {
            zoomButton.setVisibility(value);
        }
    }

    /**
     * Changes only the select icon and does not call the superclass: selected shows it fully
     * opaque, unselected at half opacity.
     */
    @Override
    public void setSelected(boolean isSelected) {
        if (selectIcon != null) {
            selectIcon.setSelected(isSelected);
            selectIcon.setAlpha(isSelected ? 1.f : 0.5f);
        }
    }
}
