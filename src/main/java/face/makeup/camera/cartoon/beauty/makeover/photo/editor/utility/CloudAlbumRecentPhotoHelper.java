/*
 * Lists the image files in the cloud-album folder, keeps the five most recently modified and shows
 * each as a square, centre-cropped thumbnail in a row. show clears the row, sizes the thumbnails
 * from a dp constant and the screen density, and decodes each file downsampled so it is not much
 * larger than the thumbnail.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fills a row with thumbnails of the newest photos in the cloud-album folder.
 */
public class CloudAlbumRecentPhotoHelper {
    private static final int MAX_PHOTOS = 5;
    private static final int THUMB_SIZE_DP = 64;

    /** Replaces the row's children with the newest photos, newest first; an empty folder leaves the row empty. */
    public void show(Activity activity, LinearLayout photoList) {
        if (activity == null || photoList == null) {
            return;
        }
        photoList.removeAllViews();
        // Converts dp to pixels, e.g. 64 dp at density 2.0 gives 128 px.
        int size = (int) (THUMB_SIZE_DP * activity.getResources().getDisplayMetrics().density);
        for (File photo : getRecentPhotos()) {
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(decodeThumb(photo, size));
            photoList.addView(view, new LinearLayout.LayoutParams(size, size));
        }
    }

    static List<File> getRecentPhotos() {
        File[] files = new File(CloudAlbumFolderHelper.getCloudAlbumFolder()).listFiles();
        // listFiles gives null when the folder is missing or unreadable; the empty list then
        // leaves the row empty.
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> photos = new ArrayList<>();
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            // Lowercasing makes the extension check case-blind, so "IMG.JPG" counts; directories
            // are skipped.
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                photos.add(file);
            }
        }
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts by modification time, newest first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // subList is a view of the sorted list.
        return photos.size() > MAX_PHOTOS ? photos.subList(0, MAX_PHOTOS) : photos;
    }

    private static android.graphics.Bitmap decodeThumb(File photo, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds this pass reads only the width and height, not the pixels.
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides stay at least size; e.g. 1000x800 with
        // size 128 stops at 4, since 1000/8 = 125 < 128, decoding about 250x200.
        while (bounds.outWidth / (options.inSampleSize * 2) >= size && bounds.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(photo.getPath(), options);
    }
}
