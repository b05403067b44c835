/*
 * Hands out the shared union database through one helper instance, serializing synchronous open,
 * close-and-recreate and export under one lock. The synchronous getters swallow any failure, log
 * the helper status, version history and free disk space, and return null, so callers must handle
 * a null database. An asynchronous open is also offered, along with a two-thread query executor
 * and a matching RxJava scheduler, for work off the calling thread.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactories;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.DatabaseOpenHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SpaceLimitUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseAccessor {
    /**
     * Guards every synchronous open, close and export, so no caller can obtain the database
     * between a close and the recreation that follows it.
     */
    private static final Object dbLock = new Object();
    /**
     * Two named threads, so at most two queries submitted here run at once; queryScheduler lets
     * RxJava chains run on the same pool.
     */
    public static final ExecutorService queryExecutor = Executors.newFixedThreadPool(2, NamedThreadFactories.create("QUERY_EXECUTOR"));
    public static final Scheduler queryScheduler = Schedulers.from(queryExecutor);

    public static SQLiteDatabase getReadableDatabase3() {
        synchronized (dbLock) {
            try {
                return DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.getReadableDatabase();
            } catch (Throwable th) {
                logDiagnostics();
                Log.e("YMKDatabase", "getReadableDatabase()", th);
                return null;
            }
        }
    }

    public static SQLiteDatabase getWritableDatabase3() {
        synchronized (dbLock) {
            try {
                return DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.getWritableDatabase();
            } catch (Throwable th) {
                logDiagnostics();
                Log.e("YMKDatabase", "getWritableDatabase()", th);
                return null;
            }
        }
    }

    /**
     * Not taken under dbLock; the returned future comes straight from the helper.
     */
    public static ListenableFuture<SQLiteDatabase> getDatabaseAsync() {
        return DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.openAsync();
    }

    public static void closeDatabase() {
        synchronized (dbLock) {
            // Closing and recreating inside one synchronized block keeps the getters from seeing
            // the helper in its closed state.
            DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.close();
            DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.recreateDatabase();
        }
    }

    public static void releaseDatabase() {
        synchronized (dbLock) {
            DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.exportToExternalStorage();
        }
    }

    public static String readString(SQLiteDatabase db, String setting_live_table_name) {
        return DatabaseOpenHelper.getLiveTableName(db, setting_live_table_name);
    }

    public static void logDiagnostics() {
        DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.logStatus();
        Log.info("YMKDatabase", "version histories: " + QuickLaunchPreferenceHelper.getVersionHistories());
        // Reports free space on the data directory in megabytes, which helps tell a full disk from
        // other open failures.
        Log.info("YMKDatabase", "disk usable space: " + SpaceLimitUnit.getUsableSpace(Environment.getDataDirectory(), CapacityUnit.MBS) + " MB");
    }

}
