package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage.AlbumItemView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItemView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview.ItemViewTag;

import java.lang.ref.WeakReference;

/**
 * Loads the thumbnail of a library image (a photo, or an album's cover) off the main thread and
 * shows it in the item's view, marking the item Loading, then Loaded or Failed. A view that was
 * rebound to another item meanwhile is left alone.
 */
public class AlbumThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    /** Thumbnails are decoded to about this many pixels on their shorter side. */
    private static final int THUMBNAIL_SIZE = 256;

    private final WeakReference<ItemView> viewRef;
    private final LibraryItem item;
    private final long imageId;

    public AlbumThumbnailTask(AlbumItemView view, long coverImageId) {
        this.viewRef = new WeakReference<>(view);
        this.item = view.getItem();
        this.imageId = coverImageId;
    }

    public AlbumThumbnailTask(PhotoItemView view, PhotoItem photo) {
        this.viewRef = new WeakReference<>(view);
        this.item = photo;
        this.imageId = photo.getId();
    }

    @Override
    protected void onPreExecute() {
        if (item != null) {
            item.setState(ItemViewTag.ItemState.Loading);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        if (imageId < 0 || isCancelled()) {
            return null;
        }
        String path = MediaData.getSettingStore().getImagePath(imageId);
        return TextUtils.isEmpty(path) ? null : decodeThumbnail(path);
    }

    /** Decodes the image at a power-of-two reduction that keeps it at least the thumbnail size. */
    static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        if (shorter <= 0) {
            return null;
        }
        int sample = 1;
        while (shorter / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ItemView view = viewRef.get();
        if (item != null) {
            item.setState(bitmap != null ? ItemViewTag.ItemState.Loaded : ItemViewTag.ItemState.Failed);
        }
        if (view == null || view.getItem() != item || view.getImageView() == null) {
            return;
        }
        if (bitmap != null) {
            view.getImageView().setImageBitmap(bitmap);
        } else if (ItemView.badDrawable != null) {
            view.getImageView().setImageDrawable(ItemView.badDrawable);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (item != null && item.getState() == ItemViewTag.ItemState.Loading) {
            item.setState(ItemViewTag.ItemState.Init);
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
