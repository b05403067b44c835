/*
 * Manages three SQLite connections for makeup template data: a built-in file restored from an app
 * asset, a live file built from the template contract, and an in-memory union connection that
 * attaches both and shows each contract table as a temporary view over the Live rows plus the
 * BuiltIn rows. Callers go through UnionDatabaseHelper.INSTANCE. Its openAsync, on a pool thread,
 * moves a legacy live file into place and then opens the in-memory database. That open's onOpen
 * waits for both child helpers, attaches them, creates the views and syncs templates in one
 * transaction. Every helper shares one open path: a failed get is closed, reset by
 * prepareBeforeOpen and retried once, and each openAsync run appends a JSON record to an in-memory
 * status string. Failures surface as SQLiteException subclasses that post themselves to the main
 * thread, where some of them show a toast.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.AssetUtils;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.io.IO;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.TagLogger;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Subclasses supply three hooks. createSchema runs once, inside a transaction, when the file is
 * new. constructData runs on every open. prepareBeforeOpen is the reset done before the single
 * retry. getLabel names the helper in logs and status records.
 */
public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Receives the helper label when a status record cannot be built.
     */
    private static final TagLogger statusLogger = new TagLogger("database.ymk.DatabaseOpenHelper");

    /**
     * Read once when the class loads; when set, both database getters fail on purpose so the retry
     * path runs.
     */
    private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestUpgradeFailed();
    /**
     * Guards databaseFuture apart from the helper's own monitor, so openAsync and close agree on
     * which future is current.
     */
    protected final Object futureLock = new Object();
    /**
     * Per-instance copy of the test switch. recreateDatabase and the Union constructor clear it,
     * so the retry after a forced failure can go through.
     */
    protected boolean upgradeTestFailed = testUpgradeFailed;
    /**
     * Set by onCreate and recreateDatabase, never cleared here. While true, onOpen only logs
     * constructData failures other than DataConstructException. The Union helper reads the live
     * helper's flag to decide whether to restore downloaded templates.
     */
    protected boolean newlyCreated;
    /**
     * Cached open result: null until openAsync builds it, and null again after close.
     */
    protected ListenableFutureTask<SQLiteDatabase> databaseFuture;
    /**
     * True by default and false only while onCreate runs, so it stays false if schema creation
     * threw.
     */
    private boolean createSucceeded = true;
    /**
     * Set once constructData returns without throwing.
     */
    private boolean openSucceeded;
    /**
     * Set on the first failed get and never reset. From then on, each failure is rethrown after
     * close with no second attempt, for the helper's whole lifetime.
     */
    private boolean retried;
    /**
     * Records from recordDbStatus joined by ===; null until the first record.
     */
    private String dbStatus;

    /**
     * Private, so only the nested helpers below can extend it; each passes its own file name and
     * error handler.
     */
    private DatabaseOpenHelper(final Context context, final String name, final DatabaseErrorHandler errorHandler) {
        // Packs custom version 1 and schema version 24 into 65560. A stored version that differs
        // makes SQLiteOpenHelper call onUpgrade or onDowngrade.
        super(context, name, null, packVersion(1, 24), errorHandler);
        Log.trace("database.ymk.DatabaseOpenHelper", "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
    }

    /**
     * Runs constructData after the framework's own onOpen, then records success. A
     * DataConstructException is rethrown as is. Any other failure is wrapped into one, unless the
     * database is newlyCreated; then it is only logged, and the open goes on with openSucceeded
     * still false. A thrown exception leaves the open inside the getter, whose catch then handles
     * the retry.
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onOpen - " + this.getDatabaseName());
        Log.trace("database.ymk.DatabaseOpenHelper", "Open database: " + getLabel());
        DebugTrace.TraceSection traceSection1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - super.onOpen");
        super.onOpen(db);
        traceSection1.close();

        try {
            DebugTrace.TraceSection traceSection2 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - constructData");
            constructData(db);
            traceSection2.close();
            openSucceeded = true;
        } catch (DataConstructException e) {
            Log.e("database.ymk.DatabaseOpenHelper", "constructData failed", e);
            throw e;
        } catch (Throwable t) {
            Log.e("database.ymk.DatabaseOpenHelper", "", t);
            if (!newlyCreated) {
                throw new DataConstructException(t);
            }
        }
        traceSection.close();
    }

    /**
     * Short name used in log lines and status records.
     */
    abstract String getLabel();

    /**
     * Called by SQLiteOpenHelper when the file has no schema version yet. The schema is built
     * inside one transaction, so a throwing createSchema leaves nothing behind: endTransaction
     * without setTransactionSuccessful rolls back. The finally block sends a timing event either
     * way, with start time t, total time t3, the moment t2 the transaction began, and t1, the time
     * from then until endTransaction.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        newlyCreated = true;
        createSucceeded = false;

        DebugTrace.TraceSection traceSection1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onCreate - " + getDatabaseName());
        DebugTrace.TraceSection traceSection2 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.beginTransaction");
        long t = System.currentTimeMillis();
        db.beginTransaction();
        long t2 = System.currentTimeMillis();
        traceSection2.close();
        try {
            Log.trace("database.ymk.DatabaseOpenHelper", "database " + getLabel() + " creating schema");
            DebugTrace.TraceSection traceSection3 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper createSchema");
            createSchema(db);
            traceSection3.close();
            DebugTrace.TraceSection traceSection4 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.setTransactionSuccessful");
            db.setTransactionSuccessful();
            traceSection4.close();
        } finally {
            Log.trace("database.ymk.DatabaseOpenHelper", "end transaction");
            DebugTrace.TraceSection traceSection5 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.endTransaction");
            long t1 = System.currentTimeMillis();
            t1 -= t2;
            db.endTransaction();
            long t3 = System.currentTimeMillis();
            t3 = t3 - t;
            traceSection5.close();
            new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, "" + t, "" + t3, "" + t2, "" + t1).send();
        }
        traceSection1.close();
        createSucceeded = true;
    }

    /**
     * Builds the tables of a new file; called inside onCreate's transaction.
     */
    abstract void createSchema(SQLiteDatabase pDatabase);

    /**
     * Called on every open, after the framework's onOpen.
     */
    abstract void constructData(SQLiteDatabase pDatabase);

    /**
     * Called once, after the first failed get, to reset the files before the single retry.
     */
    abstract void prepareBeforeOpen();

    /**
     * Qualifies a table with the Live schema when the connection has both BuiltIn and Live
     * attached, which is the Union connection after constructData. For example, table T becomes
     * 'Live'.T, so writes reach the live file and not the temporary view of the same name. Any
     * other connection gets the bare name.
     */
    public static String getLiveTableName(SQLiteDatabase db, String table) {
        return isBothAttached(db) ? "'Live'." + table : table;
    }

    /**
     * Collects the schema names of the connection's attached databases; both aliases must be
     * present.
     */
    private static boolean isBothAttached(SQLiteDatabase db) {
        Collection<String> names = new ArrayList<>();
        for (Pair<String, String> pair : db.getAttachedDbs()) {
            names.add(pair.first);
        }
        return names.contains("BuiltIn") && names.contains("Live");
    }

    /**
     * A downgrade only deletes the database files; nothing is rebuilt here.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("database.ymk.DatabaseOpenHelper",
                "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        deleteDatabaseFile();
    }

    /**
     * Runs, in list order and within one transaction, every upgrade step whose version lies above
     * oldVersion and at most newVersion. For oldVersion 3 and newVersion 5, the steps for 4 and 5
     * run and the step for 3 does not. Any failure is wrapped in DBUpgradeException. Because
     * setTransactionSuccessful was never reached, endTransaction then rolls every step back.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d("database.ymk.DatabaseOpenHelper",
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        long t = System.currentTimeMillis();
        db.beginTransaction();
        long t2 = System.currentTimeMillis();
        Log.trace("database.ymk.DatabaseOpenHelper", "updating schema begin transaction");
        boolean success = false;
        try {
            for (DatabaseUpgradeHelper.UpgradeStep upgradeStep : DatabaseUpgradeHelper.getUpgradeSteps()) {
                int version = upgradeStep.getVersion();
                if (version > oldVersion && version <= newVersion) {
                    upgradeStep.upgrade(db);
                }
            }

            db.setTransactionSuccessful();
            success = true;
        } catch (Throwable e) {
            throw new DBUpgradeException(e);
        } finally {
            if (success) {
                Log.trace("database.ymk.DatabaseOpenHelper", "updating schema end transaction");
                long t1 = System.currentTimeMillis();
                t1 -= t2;
                db.endTransaction();
                long t3 = System.currentTimeMillis();
                t3 = t3 - t;
                new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + t, "" + t3, "" + t2, "" + t1).send();
                Log.trace("database.ymk.DatabaseOpenHelper", "Upgrading done.");
            } else {
                Log.trace("database.ymk.DatabaseOpenHelper", "updating schema end transaction");
                long t1 = System.currentTimeMillis();
                t1 -= t2;
                db.endTransaction();
                long t3 = System.currentTimeMillis();
                t3 = t3 - t;
                new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + t, "" + t3, "" + t2, "" + t1).send();
            }
        }
    }

    /**
     * Opens with one recovery attempt. On the first failure it closes the helper, which drops the
     * cached future, marks retried, lets prepareBeforeOpen reset the files and tries again. A
     * second failure is closed and rethrown through ExceptionUtils.wrap. Once retried is set,
     * later failures are rethrown at once. Synchronized, so only one thread runs an open or a
     * retry at a time.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        try {
            if (upgradeTestFailed) {
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));
            }

            return super.getReadableDatabase();
        } catch (Throwable e) {
            this.close();
            if (retried) {
                Log.warn("database.ymk.DatabaseOpenHelper", "Database " + getLabel() + " still failed to open or create even have a retry.", e);
                throw e;
            }
            retried = true;

            Log.e("database.ymk.DatabaseOpenHelper", "getReadableDatabase 1st time error", e);
            prepareBeforeOpen();
            try {
                return super.getReadableDatabase();
            } catch (Throwable t) {
                this.close();
                Log.e("database.ymk.DatabaseOpenHelper", "getReadableDatabase 2nd time error", t);
                throw ExceptionUtils.wrap(t);
            }
        }
    }

    /**
     * Same single-retry flow as getReadableDatabase. The two share the retried flag, so a retry
     * spent by one is gone for the other too.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            if (upgradeTestFailed) {
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));
            }

            return super.getWritableDatabase();
        } catch (Throwable e) {
            this.close();
            if (retried) {
                Log.warn("database.ymk.DatabaseOpenHelper", "Database " + getLabel() + "still failed to open or create even have a retry.", e);
                throw e;
            }
            retried = true;

            Log.e("database.ymk.DatabaseOpenHelper", "getWritableDatabase 1st time error", e);
            prepareBeforeOpen();
            try {
                return super.getWritableDatabase();
            } catch (Throwable t) {
                this.close();
                Log.e("database.ymk.DatabaseOpenHelper", "getWritableDatabase 2nd time error", t);
                throw ExceptionUtils.wrap(t);
            }
        }
    }

    /**
     * Builds the future once and runs it on the calling thread before returning, so the future is
     * already complete when returned. Later calls get the same future, with its value or its
     * failure, until close drops it. The task opens for writing and then appends a status record.
     */
    public ListenableFuture<SQLiteDatabase> openAsync() {
        synchronized (futureLock) {
            if (databaseFuture == null) {
                databaseFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() throws Exception {
                        SQLiteDatabase db = getWritableDatabase();
                        recordDbStatus();
                        return db;
                    }
                });
                databaseFuture.run();
            }
            return databaseFuture;
        }
    }

    /** A closed helper drops its future, so the next openAsync opens (and creates) the file again. */
    @Override
    public synchronized void close() {
        // Cleared under futureLock, the lock openAsync holds while it builds and runs the future,
        // so the two never interleave on this field.
        synchronized (futureLock) {
            databaseFuture = null;
        }
        super.close();
    }

    /**
     * VACUUM rewrites the file compactly, and the file is then copied byte for byte into
     * toDirectory under the same name. A missing file returns silently, and copy errors are
     * logged, not thrown. The getWritableDatabase call sits outside the try, so an open failure
     * does propagate.
     */
    public void exportDatabase(final File toDirectory) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("VACUUM");
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            File dbFile = Globals.getAppContext().getDatabasePath(getDatabaseName());
            if (!dbFile.exists()) {
                return;
            }

            File exportedDbFile = new File(toDirectory, dbFile.getName());

            fi = new FileInputStream(dbFile);
            fo = new FileOutputStream(exportedDbFile);
            IO.copy(fi, fo);

        } catch (Throwable t) {
            Log.e("database.ymk.DatabaseOpenHelper", "Can't export databases", t);
        } finally {
            IO.closeQuietly(fi, fo);
        }
    }

    /**
     * Copies the database file into the root of external storage.
     */
    public void exportToExternalStorage() {
        exportDatabase(Environment.getExternalStorageDirectory());
    }

    /**
     * Deletes the files and marks the helper as new. The next open then runs onCreate, and onOpen
     * tolerates constructData failures; clearing upgradeTestFailed lets that open pass the
     * forced-failure check.
     */
    public void recreateDatabase() {
        upgradeTestFailed = false;
        newlyCreated = true;
        deleteDatabaseFile();
    }

    /**
     * Parses the last record, raises its count by one and appends a new record with the current
     * flags, all values as strings. On the first call dbStatus is empty, so the count becomes 1
     * and dbStatus becomes that one record. The second call reads count 1 from it and appends ===
     * and a record with count 2. A parse failure is logged and dbStatus is left unchanged.
     */
    protected void recordDbStatus() {
        String name = this.getLabel();
        try {
            int count = 0;
            JSONObject jsonObject;
            String dbStatus = this.dbStatus;
            String[] array = TextUtils.isEmpty(dbStatus) ? new String[0] : dbStatus.split("===");
            if (array.length > 0) {
                jsonObject = new JSONObject(array[array.length - 1]);
            } else {
                jsonObject = new JSONObject();
            }
            if (!TextUtils.isEmpty(jsonObject.optString("count"))) {
                String countStr = jsonObject.optString("count");
                count = Integer.parseInt(countStr);
            }
            count += 1;
            jsonObject.put("count", "" + count);
            jsonObject.put("isNewCreate", "" + newlyCreated);
            jsonObject.put("isCreateSuccess", "" + createSucceeded);
            jsonObject.put("isOpenSuccess", "" + openSucceeded);

            this.dbStatus = TextUtils.isEmpty(dbStatus) ? jsonObject.toString() : dbStatus + "===" + jsonObject;
        } catch (Throwable t) {
            statusLogger.log(name, "");
            Log.e("database.ymk.DatabaseOpenHelper", "addDBStatus()", t);
        }
    }

    private void logDbStatus() {
        Log.info("database.ymk.DatabaseOpenHelper", getLabel() + " Database status: " + dbStatus);
    }

    /**
     * Logs every table with its row count in one line, for example t1 count(*): 3, t2 count(*): 0;
     * the separator is added only from the second entry on. Errors, including an open failure, are
     * logged and not thrown.
     */
    private void logTableStatus() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            String status = "";
            for (String table : CursorHelper.getTableNames(db)) {
                String countInfo = table + " count(*): " + CursorHelper.getRowCount(db, table);
                status += (TextUtils.isEmpty(status) ? "" : ", ") + countInfo;
            }

            Log.info("database.ymk.DatabaseOpenHelper", getLabel() + " Table status: " + status);
        } catch (Throwable t) {
            Log.e("database.ymk.DatabaseOpenHelper", "logTableStatus()", t);
        }
    }

    /**
     * Logs the status records, then opens the database if needed and logs the row counts.
     */
    public void logStatus() {
        logDbStatus();
        logTableStatus();
    }

    /**
     * Resolved through the application context from Globals.
     */
    protected File getDatabaseFile() {
        return Globals.getAppContext().getDatabasePath(getDatabaseName());
    }

    /**
     * Deletes the file and its side files; an open connection is not closed here.
     */
    void deleteDatabaseFile() {
        File f = getDatabaseFile();
        Log.trace("database.ymk.DatabaseOpenHelper", "Delete " + getLabel() + " database file!");
        deleteDatabaseFiles(f);
    }

    /**
     * Puts the custom version in the upper 16 bits and the schema version in the lower 16, so
     * packVersion(1, 24) is 65536 + 24 = 65560. A schema version above 65535 would spill into the
     * custom part.
     */
    static int packVersion(int customVersion, int schemaVersion) {
        return (customVersion << 16) | schemaVersion;
    }

    /**
     * True when the version recorded in preferences differs from the code constant. A successful
     * asset import sets the recorded value; recreateDatabase and corruption handling reset it to
     * 0, and either of those makes the built-in file count as outdated.
     */
    private static boolean isBuiltInOutdated() {
        final int builtInVersion = TemplateConsts.toVersionCode("54900");
        return QuickLaunchPreferenceHelper.getBuiltInDatabaseVersion() != builtInVersion;
    }

    /**
     * A rebuild is due when the built-in file is outdated or TemplateUtils reports a pending
     * template update.
     */
    public static boolean needsRebuild() {
        return isBuiltInOutdated() || TemplateUtils.needsTemplateUpdate();
    }

    /** Creates every table from the contract, each followed by its indexes. */
    static void createContractTables(final SQLiteDatabase db) {
        for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
            db.execSQL(table.createTableCommand);
            for (String index : table.createIndexCommand) {
                db.execSQL(index);
            }
        }
    }

    /**
     * Deletes the database file together with its journal, shared-memory, WAL and master journal files.
     */
    static boolean deleteDatabaseFiles(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        // True if at least one file was removed, so false means none existed or none could be
        // deleted.
        boolean deleted = false;
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();
        File dir = file.getParentFile();
        if (dir != null) {
            // Master journal names start with the file name plus -mj and carry a further suffix,
            // so they are found by listing the parent folder.
            final String prefix = file.getName() + "-mj";
            File[] files = dir.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File candidate) {
                            return candidate.getName().startsWith(prefix);
                        }
                    });
            // listFiles returns null when the folder cannot be read.
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Helper for the file restored from the app asset. Corruption, a rebuild request and a failed
     * open all restore the file by copying the asset over it.
     */
    private static final class BuiltInDatabaseHelper extends DatabaseOpenHelper {
        /**
         * Test switch that makes the first onOpen fail its integrity check, which drives the retry
         * path in the getters.
         */
        private boolean integrityCheckPending = TestConfigHelper.getInstance().getTestDbIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN;

        BuiltInDatabaseHelper(final Context context) {
            super(context, "youcammakeup.sqlite", new DatabaseErrorHandler() {
                private final DatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

                // The default handler deletes the corrupt file. Clearing the recorded version
                // marks the built-in data as outdated, and the asset is copied back right away.
                @Override
                public void onCorruption(final SQLiteDatabase db) {
                    defaultHandler.onCorruption(db);
                    QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
                    BuiltInDatabaseHelper.restoreBuiltInDatabase();
                }
            });
        }

        /**
         * Decides on the calling thread whether the file must be restored before opening. A file
         * that exists and is current is restored only when TemplateUtils asks for a built-in
         * reset; a missing or outdated file is always restored. The check task runs synchronously
         * and captures any exception instead of throwing it, and the base openAsync is chained
         * after it.
         */
        @Override
        public ListenableFuture<SQLiteDatabase> openAsync() {
            ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (getDatabaseFile().exists() && !needsRebuild()) {
                        if (TemplateUtils.needsBuiltInReset()) {
                            recreateDatabase();
                            BuiltInDatabaseHelper.restoreBuiltInDatabase();
                        }
                    } else {
                        BuiltInDatabaseHelper.restoreBuiltInDatabase();
                    }

                    return null;
                }
            });
            task.run();
            return FutureChain.from(task).then(new AsyncFunction<Void, SQLiteDatabase>() {
                @Override
                public ListenableFuture<SQLiteDatabase> apply(final Void input) throws Exception {
                    return BuiltInDatabaseHelper.super.openAsync();
                }
            });
        }

        /**
         * Also resets the recorded version, so isBuiltInOutdated reports true until the next
         * successful import.
         */
        @Override
        public void recreateDatabase() {
            super.recreateDatabase();
            QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
        }

        /**
         * Before the retry, deletes the file and copies the asset in again.
         */
        @Override
        void prepareBeforeOpen() {
            recreateDatabase();
            importBuiltInDatabaseFile();
        }

        @Override
        void createSchema(SQLiteDatabase pDatabase) {
            // Runs only on a new file, that is when there was no asset to copy: the file then
            // holds the contract's tables, empty, which the Union views require.
            createContractTables(pDatabase);
        }

        /**
         * Deletes the current file and its side files, copies the asset in and records the code's
         * built-in version. If the asset is missing, it returns with the file deleted. Any other
         * failure is wrapped and thrown, and closeQuietly releases both streams either way.
         */
        private static void importBuiltInDatabaseFile() {
            File outFile = Globals.getAppContext().getDatabasePath("youcammakeup.sqlite");
            deleteDatabaseFiles(outFile);

            // Creates the parent folder so the FileOutputStream below can open the target.
            outFile.getParentFile().mkdirs();
            Log.trace("database.ymk.DatabaseOpenHelper", "importBuiltinDatabaseFile Target: " + outFile.getPath());
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                try {
                    // substring(9) strips the "assets://" scheme
                    is = AssetUtils.open(Globals.getAppContext(), "assets://makeup/".substring(9) + "youcammakeup.sqlite");
                } catch (FileNotFoundException e) {
                    // No asset to copy: the file stays deleted, and the open creates it
                    // (createSchema). The version stays unrecorded.
                    Log.w("database.ymk.DatabaseOpenHelper", "no built-in database asset: " + e.getMessage());
                    return;
                }
                fos = new FileOutputStream(outFile);
                FileUtil.copy(is, fos);
                // Recorded only after the copy completes without error.
                QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(TemplateConsts.toVersionCode("54900"));
            } catch (Throwable e) {
                throw ExceptionUtils.wrap(e);
            } finally {
                IO.closeQuietly(is, fos);
            }
            Log.trace("database.ymk.DatabaseOpenHelper", "copy default database successfully!");
        }

        /**
         * Nothing to build on open; the data comes from the asset.
         */
        @Override
        void constructData(SQLiteDatabase pDatabase) {
        }

        /**
         * After the base work, fails the open when the test switch is pending or SQLite's
         * integrity check finds a problem. The exception reaches the getter, whose retry for this
         * helper re-imports the asset.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
            if (integrityCheckPending) {
                integrityCheckPending = false;
                throw new DBNotIntegrityException();
            }
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        String getLabel() {
            return "BuiltIn";
        }

        static void restoreBuiltInDatabase() {
            importBuiltInDatabaseFile();
        }
    }

    /**
     * Helper for the live file. A new file gets the contract tables, empty, and when an open fails
     * the file is simply deleted and recreated.
     */
    private static final class LiveDatabaseHelper extends DatabaseOpenHelper {
        private boolean integrityCheckPending = TestConfigHelper.getInstance().getTestDbIntegrity() == TestConfigHelper.DBIntegrity.LIVE;

        /**
         * No custom error handler, so SQLiteOpenHelper's default corruption handling applies.
         */
        LiveDatabaseHelper(final Context context) {
            super(context, "youcammakeup-live.sqlite", null);
        }

        @Override
        void createSchema(final SQLiteDatabase db) {
            // The Union views require all of the contract's tables to exist.
            createContractTables(db);
        }

        @Override
        void constructData(SQLiteDatabase pDatabase) {
        }

        /**
         * Deleting the file lets the retry create it anew, without its rows.
         */
        @Override
        void prepareBeforeOpen() {
            recreateDatabase();
        }

        /**
         * Same integrity checks as the built-in helper; here the retry recreates the file empty.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);
            if (integrityCheckPending) {
                integrityCheckPending = false;
                throw new DBNotIntegrityException();
            }
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        String getLabel() {
            return "Live";
        }
    }

    /**
     * In-memory connection, with no file name, that serves reads from both files through temporary
     * views and writes to the live file through getLiveTableName. Its own schema is empty; all
     * work happens in constructData on each open.
     */
    public static class UnionDatabaseHelper extends DatabaseOpenHelper {
        /**
         * Created when the class initializes, using the application context from Globals.
         */
        public static final UnionDatabaseHelper INSTANCE;

        static {
            DebugTrace.TraceSection traceSection1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - construct Union INSTANCE");
            INSTANCE = new UnionDatabaseHelper(Globals.getAppContext());
            traceSection1.close();
        }

        /**
         * Opened by constructData before its file is attached.
         */
        final BuiltInDatabaseHelper builtInHelper;
        final LiveDatabaseHelper liveHelper;
        /**
         * Set by openAsync's migration step when a legacy file exists and no live file does; read
         * by updateData.
         */
        boolean migrationNeeded;
        /**
         * The connection being opened; non-null only while constructData syncs templates.
         */
        private SQLiteDatabase opening;

        /**
         * Clearing the test switch keeps forced upgrade failures away from the union connection.
         * Marking it new makes onOpen log, not throw, constructData failures other than
         * DataConstructException.
         */
        UnionDatabaseHelper(final Context context) {
            super(context, null, null);
            builtInHelper = new BuiltInDatabaseHelper(context);
            liveHelper = new LiveDatabaseHelper(context);

            upgradeTestFailed = false;
            newlyCreated = true;
        }

        @Override
        void createSchema(final SQLiteDatabase db) {
        }

        /**
         * Blocks until both children are open, and turns an integrity failure into
         * DataConstructException so that onOpen rethrows it even though this helper counts as new.
         * It then attaches both files and creates a temporary view for each contract table. SQLite
         * looks up unqualified names in temp first, so plain queries read the views.
         */
        @Override
        void constructData(SQLiteDatabase db) {
            try {
                openChildDatabases();
            } catch (DBNotIntegrityException e) {
                throw new DataConstructException(e);
            }

            attachDatabase(db, "youcammakeup.sqlite", "BuiltIn");
            attachDatabase(db, "youcammakeup-live.sqlite", "Live");
            // Each view is a UNION ALL, so rows present in both files appear twice.
            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                createTempView(db, table.tableName);
            }

            // All template syncing commits or rolls back as one transaction. The getters hand this
            // connection to the syncing's own calls (a restore imports through them).
            opening = db;
            try {
                CursorHelper.runInTransaction(db, new Runnable() {
                    @Override
                    public void run() {
                        updateData(db);
                    }
                }, YMKDbTransaction.Source.CONSTRUCT_DATA);
            } finally {
                // Reset in finally, so after the open, failed or not, the getters go back to
                // SQLiteOpenHelper.
                opening = null;
            }
        }

        /**
         * Synchronized like the base getters. While constructData runs, the opening thread already
         * holds this monitor, so its nested calls get the connection in progress instead of
         * re-entering SQLiteOpenHelper's open.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // Only the opening thread gets past the lock while the open runs.
            return opening != null ? opening : super.getWritableDatabase();
        }

        /**
         * Read variant of the same hand-off.
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            return opening != null ? opening : super.getReadableDatabase();
        }

        /**
         * Opens the built-in helper before the live one and waits on each, so both have opened or
         * failed before the attaches.
         */
        void openChildDatabases() {
            FutureHelper.await(builtInHelper.openAsync());
            FutureHelper.await(liveHelper.openAsync());
        }

        /**
         * The live helper's newlyCreated is true after it ran onCreate or was recreated. Only then
         * are downloaded templates restored, from the makeup subfolder of the download folder.
         */
        void updateData(final SQLiteDatabase db) {
            TemplateUtils.syncTemplateInfo(db);
            if (TemplateUtils.needsBuiltInReset() || TemplateUtils.needsTemplateUpdate()) {
                TemplateUtils.updateTemplates(db);
            }
            if (migrationNeeded) {
                applyPendingTemplates(db);
            }
            if (liveHelper.newlyCreated) {
                PanelDataCenter.restoreDownloadTemplates2(db, DownloadFolderHelper.getDownloadFolder() + "/makeup");
            }
        }

        /**
         * Reads every lipstick pattern before deleting the default templates, then inserts back
         * only those whose pattern and palette PanelDataCenter still has. For example, a pattern
         * whose palette is gone is dropped.
         */
        static void applyPendingTemplates(SQLiteDatabase db) {
            List<MakeupPattern> pending = LipstickDao.queryAll(db);
            PanelDataCenter.deleteAllDefaultTemplates(db);
            for (MakeupPattern pattern : pending) {
                if (PanelDataCenter.hasPattern(pattern.getPatternGuid()) && PanelDataCenter.hasPalette(pattern.getPaletteGuid())) {
                    LipstickDao.insert(db, pattern);
                }
            }
        }

        /**
         * Unlike the base version, runs the open on AsyncTask's thread pool, so the returned
         * future may still be pending. The task migrates a legacy live file, then opens, which
         * triggers constructData, then appends a status record.
         */
        @Override
        public ListenableFuture<SQLiteDatabase> openAsync() {
            synchronized (futureLock) {
                if (databaseFuture == null) {
                    databaseFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                        @Override
                        public SQLiteDatabase call() throws Exception {
                            DebugTrace.TraceSection traceSection1 = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - Database - DatabaseOpenHelper.Union.INSTANCE.initData");
                            migrateLiveData();
                            SQLiteDatabase ret = getWritableDatabase();
                            traceSection1.close();
                            recordDbStatus();
                            return ret;
                        }

                        // Moves a legacy file and its journal, WAL and shared-memory files to the
                        // live name, only when the live file is absent; the main file goes last,
                        // after its side files. If any rename fails, every legacy and live file
                        // with those suffixes is deleted, so the live helper starts from a new
                        // file and not from a partial copy.
                        void migrateLiveData() {
                            File youmakeup = databaseFile("youmakeup.sqlite");
                            migrationNeeded = youmakeup.exists() && !liveHelper.getDatabaseFile().exists();
                            if (!migrationNeeded) {
                                return;
                            }
                            boolean ok = false;
                            List<String> suffixes = Arrays.asList("-journal", "-wal", "-shm", "");
                            try {
                                for (String suffix : suffixes) {
                                    if (!renameIfExists("youmakeup.sqlite" + suffix, liveHelper.getDatabaseName() + suffix)) {
                                        throw new IOException();
                                    }
                                }
                                ok = true;
                            } catch (Throwable t) {
                                Log.warn("database.ymk.DatabaseOpenHelper", "migrateLiveData() fail", t);
                            } finally {
                                if (ok) {
                                    Log.info("database.ymk.DatabaseOpenHelper", "migrateLiveData() OK");
                                } else {
                                    for (String suffix : suffixes) {
                                        databaseFile("youmakeup.sqlite" + suffix).delete();
                                        databaseFile(liveHelper.getDatabaseName() + suffix).delete();
                                    }
                                }
                            }
                        }

                        // A missing source counts as success, since side files need not exist;
                        // otherwise the result of renameTo decides.
                        boolean renameIfExists(String name1, String name2) {
                            File f1 = databaseFile(name1);
                            if (!f1.exists()) {
                                return true;
                            }
                            File f2 = databaseFile(name2);
                            return f1.renameTo(f2);
                        }

                        // Uses the same database folder as the helpers.
                        File databaseFile(String name) {
                            return Globals.getAppContext().getDatabasePath(name);
                        }
                    });
                    // The executor runs the task, and the future completes when the task finishes.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(databaseFuture);
                }
                return databaseFuture;
            }
        }

        /**
         * Exports both child files; the in-memory union has no file of its own.
         */
        @Override
        public void exportToExternalStorage() {
            builtInHelper.exportToExternalStorage();
            liveHelper.exportToExternalStorage();
        }

        /**
         * Closes both children before the union connection, which also drops each cached future.
         */
        @Override
        public void close() {
            builtInHelper.close();
            liveHelper.close();
            super.close();
        }

        /**
         * Rebuilds only the live file; the built-in file and the in-memory union are left alone.
         */
        @Override
        public void recreateDatabase() {
            liveHelper.recreateDatabase();
        }

        @Override
        public void logStatus() {
            builtInHelper.logStatus();
            liveHelper.logStatus();
            super.logStatus();
        }

        @Override
        String getLabel() {
            return "Union";
        }

        /**
         * Nothing to reset: the union has no file, so a retry opens a new in-memory database.
         */
        @Override
        void prepareBeforeOpen() {
        }

        public DatabaseOpenHelper getLiveHelper() {
            return liveHelper;
        }

        /**
         * The path sits between single quotes in the SQL. The alias is the schema name that
         * getLiveTableName and the views use later.
         */
        private static void attachDatabase(final SQLiteDatabase db, final String fileName, final String alias) {
            db.execSQL("ATTACH DATABASE '" + Globals.getAppContext().getDatabasePath(fileName) + "' AS '" + alias + "'");
        }

        /**
         * For table T this gives CREATE TEMP VIEW 'T' AS SELECT * FROM 'Live'.'T' UNION ALL SELECT
         * * FROM 'BuiltIn'.'T'. UNION ALL needs the same column count on both sides.
         */
        private static void createTempView(final SQLiteDatabase db, final String table) {
            db.execSQL("CREATE TEMP VIEW '" + table + "' AS " + selectFrom("Live", table) + " UNION ALL " +
                    selectFrom("BuiltIn", table));
        }

        private static String selectFrom(final String dbAlias, final String table) {
            return "SELECT * FROM '" + dbAlias + "'.'" + table + "'";
        }
    }

    /**
     * Base for this file's exceptions. Each constructor posts the exception itself to the main
     * looper, so its run method executes on the main thread soon after creation, whether or not it
     * is ever thrown.
     */
    private abstract static class DBException extends SQLiteException implements Runnable {
        DBException(final String error) {
            super(error);
            new Handler(Looper.getMainLooper()).post(this);
        }

        DBException(final String error, final Throwable cause) {
            super(error, cause);
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    /**
     * Its run does nothing, so integrity failures show no toast.
     */
    private static class DBNotIntegrityException extends DBException {
        DBNotIntegrityException() {
            super("Database isn't integrity!");
        }

        @Override
        public void run() {
            /** Will not Toast db not integrity */
        }
    }

    /**
     * Shows a toast on the main thread; the text mentions integrity when the cause was an
     * integrity failure.
     */
    private static class DataConstructException extends DBException {
        private final String message;

        DataConstructException(final Throwable cause) {
            super("Database data construct failed!", cause);
            message = cause instanceof DBNotIntegrityException ?
                    "Database data construct failed! Database isn't integrity!" : "Database data construct failed!";
        }

        @Override
        public void run() {
            ToastUtils.show(message);
        }
    }

    /**
     * Shows its toast only when the upgrade-failure test switch is on.
     */
    private static class DBUpgradeException extends DBException {
        DBUpgradeException(Throwable cause) {
            super("Database table upgrade failed!", cause);
        }

        @Override
        public void run() {
            if (TestConfigHelper.getInstance().isTestUpgradeFailed()) {
                ToastUtils.show("Database table upgrade failed!");
            }
        }
    }
}
