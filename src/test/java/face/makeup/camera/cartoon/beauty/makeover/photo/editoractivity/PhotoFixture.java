package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A small PNG in the test's files dir, listed by a media store that holds just that photo. */
public final class PhotoFixture {
    public static final long IMAGE_ID = 101L;
    public static final long ALBUM_ID = 7L;

    private PhotoFixture() {
    }

    /** Writes the photo (a close-up: skin all over) and lists it in the device's media store; returns the file. */
    public static File install(Context context) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        return install(context, bitmap);
    }

    /** Two faces: skin-toned ovals, the right one larger, on a dark blue wall (pixels set one by one). */
    public static Bitmap twoFaces() {
        int[] pixels = new int[160 * 100];
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 160; x++) {
                boolean face = inOval(x, y, 15, 20, 55, 75) || inOval(x, y, 90, 10, 145, 90);
                pixels[y * 160 + x] = face ? Color.rgb(210, 160, 130) : Color.rgb(30, 40, 90);
            }
        }
        return Bitmap.createBitmap(pixels, 160, 100, Bitmap.Config.ARGB_8888);
    }

    private static boolean inOval(int x, int y, float left, float top, float right, float bottom) {
        float dx = (x + 0.5f - (left + right) / 2) / ((right - left) / 2);
        float dy = (y + 0.5f - (top + bottom) / 2) / ((bottom - top) / 2);
        return dx * dx + dy * dy <= 1;
    }

    /** Writes the given photo and lists it in the device's media store; returns the file. */
    public static File install(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The test build's resource package carries no assets: the engine's model file is put
        // where the app unpacks it (VenusModelManager, files/venus_model_6/).
        File model = new File(context.getFilesDir(), "venus_model_6/1");
        model.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File("src/main/assets/model/1").toPath(), model.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // A new photo under this id: no engine image or edit history an earlier test left (the engine is static) stays.
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine.getInstance().clearCache(IMAGE_ID);
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager.getInstance().removeImageState(IMAGE_ID);
        MediaProvider.rows.clear();
        MediaProvider.rows.add(new Object[]{IMAGE_ID, ALBUM_ID, "Camera", file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight(), 0, 1700000000L});
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        return file;
    }

    /** Lists the installed photo again under more ids, as a device that holds more photos. */
    public static void listCopies(int count) {
        Object[] first = MediaProvider.rows.get(0);
        for (int i = 1; i <= count; i++) {
            Object[] row = first.clone();
            row[0] = IMAGE_ID + 100 + i;
            MediaProvider.rows.add(row);
        }
    }

    public static class MediaProvider extends ContentProvider {
        /** The photos listed; a photo saved by the app (insert) joins them. */
        static final java.util.List<Object[]> rows = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // _ID, BUCKET_ID, BUCKET_DISPLAY_NAME, DATA, WIDTH, HEIGHT, ORIENTATION, DATE_MODIFIED
            java.util.List<String> columns = java.util.Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_MODIFIED);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** A photo's file, by the id its row lists (thumbnails are read from it). */
        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            for (Object[] row : rows) {
                if (row[0].equals(android.content.ContentUris.parseId(uri))) {
                    return android.os.ParcelFileDescriptor.open(new File((String) row[3]), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            throw new java.io.FileNotFoundException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = IMAGE_ID + rows.size();
            rows.add(new Object[]{id, ALBUM_ID + 1, "Saved", values.getAsString(MediaStore.Images.Media.DATA), 0, 0, 0,
                    values.getAsLong(MediaStore.Images.Media.DATE_MODIFIED)});
            return android.content.ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
