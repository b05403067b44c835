package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** Small helpers around cursors, transactions and the photo library. */
public final class CursorHelper {
    private CursorHelper() {
    }

    /** True when the cursor has a row; it is then on the first row. A null cursor has none. */
    public static boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    public static boolean moveToFirst(Cursor cursor) {
        return hasRows(cursor);
    }

    /**
     * Values as a list for "IN (...)": each one a quoted SQL string literal, so quotes inside a
     * value can't end it. An empty list gives "''", which matches nothing.
     */
    public static String toInClause(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return "''";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(builder, value == null ? "" : value);
        }
        return builder.toString();
    }

    public static String toSqlList(Collection<String> values) {
        return toInClause(values);
    }

    public static String joinForInClause(Collection<String> values) {
        return toInClause(values);
    }

    public static List<String> getTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    public static long getRowCount(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /** Runs the work in one transaction: it commits when the work returns, rolls back when it throws. */
    public static void runInTransaction(SQLiteDatabase db, final Runnable work, YMKDbTransaction.Source source) {
        queryInTransaction(db, new Callable<Void>() {
            @Override
            public Void call() {
                work.run();
                return null;
            }
        }, source);
    }

    public static <T> T runInTransaction(SQLiteDatabase db, Callable<T> work, YMKDbTransaction.Source source) {
        return queryInTransaction(db, work, source);
    }

    /**
     * Runs the work in one transaction and returns its result; the timing is sent as a
     * YMK_DB_Transaction event. A checked exception of the work rolls back and is rethrown
     * unchecked.
     */
    public static <T> T queryInTransaction(SQLiteDatabase db, Callable<T> work, YMKDbTransaction.Source source) {
        long startClock = System.currentTimeMillis();
        long start = SystemClock.elapsedRealtime();
        db.beginTransaction();
        long begun = SystemClock.elapsedRealtime();
        long workTime;
        T result;
        try {
            result = work.call();
            workTime = SystemClock.elapsedRealtime() - begun;
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
        long end = SystemClock.elapsedRealtime();
        new YMKDbTransaction(source, String.valueOf(startClock), String.valueOf(end - start),
                String.valueOf(startClock + (begun - start)), String.valueOf(workTime)).send();
        return result;
    }

    /** The library photo of an image, or null when the library doesn't hold it. */
    public static PhotoEntity getPhoto(long imageId) {
        return MediaData.getSettingStore().getPhoto(imageId);
    }

    /** True when the library holds the image and its file is there. */
    public static boolean isPhotoAvailable(Context context, long imageId) {
        String path = MediaData.getSettingStore().getImagePath(imageId);
        return path != null && new File(path).isFile();
    }
}
