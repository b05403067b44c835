/*
 * Process-wide static holder for media constants and lazily created data stores. The static
 * initializer records the lower-cased external cache directory path when one can be obtained. Each
 * getter creates its object on first call and caches it in a static field; all getters are
 * synchronized on the class, so concurrent first calls yield a single instance. Both
 * SQLiteDatabase handles come from one shared DatabaseOpenHelper2.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.BookmarkStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.DatabaseOpenHelper2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.FileStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoDatabase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.RecordStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.SessionStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSetting;

import java.io.File;
import java.util.Locale;

public class MediaData
{
    /**
     * Content URIs for images and their thumbnails on external storage.
     */
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    public static final String defaultVersion = String.valueOf(1);
    /**
     * Entries are lower-case and include the leading dot.
     */
    public static final String[] imageExtensions = new String[] { ".jpg", ".jpeg", ".png" };

    /**
     * Never null after class load: one lower-cased path, or empty when no cache directory is
     * available.
     */
    public static String[] cacheDirs;

    private static DatabaseOpenHelper2 databaseHelper;

    private static RecordStore recordStore;

    private static PhotoDatabase settingStore;
    private static SessionStore sessionStore;
    private static BookmarkStore bookmarkStore;

    private static SQLiteDatabase readableDatabase;

    private static SQLiteDatabase writableDatabase;

    private static FileStore fileStore;
    private static String developKey;

    static
    {
        // getExternalCacheDir returns null when external storage is unavailable, and the catch
        // covers any failure reaching the app context; both cases end with an empty array.
        File d = null;
        try
        {
            d = Globals.getAppContext().getExternalCacheDir();
        }
        catch (Throwable e)
        {
            // External cache directory unavailable; no cache paths are recorded.
        }
        if (d != null)
            cacheDirs = new String[] { d.getPath().toLowerCase(Locale.US) };
        else
            cacheDirs = new String[0];
    }

    private synchronized static DatabaseOpenHelper2 getDatabaseHelper()
    {
        if (databaseHelper == null)
        {
            Globals c = Globals.getInstance();
            // Built from the Globals singleton rather than a passed-in context.
            databaseHelper = new DatabaseOpenHelper2(c);
        }
        return databaseHelper;
    }

    public synchronized static SQLiteDatabase getReadableDatabase2()
    {
        // Opened once and cached; later calls skip the helper entirely.
        if (readableDatabase == null)
            readableDatabase = getDatabaseHelper().getReadableDatabase();
        return readableDatabase;
    }

    public synchronized static SQLiteDatabase getWritableDatabase2()
    {
        // Cached separately from the readable handle, so each is requested from the helper at most
        // once.
        if (writableDatabase == null)
            writableDatabase = getDatabaseHelper().getWritableDatabase();
        return writableDatabase;
    }

    public synchronized static BookmarkStore getBookmarkStore()
    {
        if (bookmarkStore == null) bookmarkStore = new BookmarkStore();
        return bookmarkStore;
    }

    public synchronized static RecordStore getRecordStore()
    {
        if (recordStore == null) recordStore = new RecordStore();
        return recordStore;
    }

    public synchronized static SessionStore getSessionStore()
    {
        if (sessionStore == null) sessionStore = new SessionStore();
        return sessionStore;
    }

    public synchronized static PhotoDatabase getSettingStore()
    {
        if (settingStore == null) settingStore = new PhotoDatabase();
        return settingStore;
    }

    public static synchronized FileStore getFileStore()
    {
        if (fileStore == null) fileStore = new FileStore();
        return fileStore;
    }

    public static synchronized String getDevelopKey()
    {
        // A null key from DevelopSetting is not cached, so the lookup repeats on the next call.
        if (developKey == null) developKey = DevelopSetting.getInstance().getDevelopKey();
        return developKey;
    }

}
