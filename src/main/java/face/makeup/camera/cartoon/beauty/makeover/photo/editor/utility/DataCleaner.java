/*
 * Wipes app state at several depths, sharing the SkuManager3 singleton's monitor and the
 * DatabaseAccessor connection. clearAllData resets preference helpers, SKU caches, the download
 * folder and the database connection, then hands the async preference-store clear and cache
 * refresh to FutureHelper. clearAllCaches holds the SkuManager3 monitor while it cancels tasks,
 * empties database tables and many caches, and removes per-category preference keys, with each
 * step timed in its own DebugTrace section. clearAllCachesAsync waits until network tasks are idle
 * and then deletes shared-preference files and several cache folders. clearApplicationUserData2
 * hands the whole wipe to the system.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty.BeautyFilmMetadataDAO;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty.CategoryMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty.CategoryMetadataDAO;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemDAO;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.CacheProviders;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.TutorialHelper;

import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public final class DataCleaner {

    /**
     * The synchronous preference clears and the SKU, folder and database clears finish before the
     * two async operations are started; those are only handed to FutureHelper.consume, so this
     * method can return before they complete.
     */
    public static void clearAllData() {
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        clearCachesAndSkus();
        FutureHelper.consume(PreferenceStore.clearAsync());
        FutureHelper.consume(CacheProviders.refreshAllCachesAsync());
    }

    public static void clearCachesAndSkus() {
        // The returned instance is discarded; this call runs before the static clearSkuCaches.
        SkuManager3.getInstance();
        SkuManager3.clearSkuCaches();
        // The download folder is deleted while the database is still open; the connection is
        // closed afterwards.
        deleteDownloadFolder();
        DatabaseAccessor.closeDatabase();
    }

    private static void deleteDownloadFolder() {
        File downloadFolder = new File(DownloadFolderHelper.getDownloadFolderPath());
        // A plain file at the download path, or a missing path, is left untouched.
        if (downloadFolder.exists() && downloadFolder.isDirectory()) {
            FileUtil.deleteRecursively(downloadFolder);
        }
    }

    /**
     * Package-private and called from clearAllCaches, which already holds the same SkuManager3
     * monitor. Java monitors are reentrant, so the nested lock does not block. The order is fixed:
     * network tasks are cancelled before makeup item rows are deleted, and SKU downloads are
     * cancelled before the SKU manager is cleared. Each section is closed only after its step
     * returns, so an exception skips the close and every later step.
     */
    static void cancelTasksAndClearDatabase() {
        synchronized(SkuManager3.getInstance()) {
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
                NetworkTaskManagerProvider.getNetworkTaskManager().cancelAllTasks();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "MakeupItemDAO.deleteAll");
                MakeupItemDAO.deleteAll(DatabaseAccessor.getWritableDatabase3());
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
                SkuManager3.getInstance().cancelAllDownloads();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().clearAll");
                SkuManager3.getInstance().clearAll();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "clearVideoConsultationProducts");
                VideoConsultationUtility.clearVideoConsultationProducts();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "NetworkCache.clearAll");
                NetworkCache.clearAll();
                section.close();
            }
        }
    }

    /**
     * Kill this process.
     */
    public static void clearApplicationUserData2() {
        // Below KITKAT the call does nothing; requireNonNull throws if the activity service is
        // unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) Objects.requireNonNull(Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
        }
    }

    /**
     * Clears SKUs, network caches, periodic caches, category metadata and related preferences.
     */
    public static void clearAllCaches() {
        // Holding the SkuManager3 monitor keeps this whole sequence, including the nested
        // cancelTasksAndClearDatabase, from interleaving with other code that locks the same
        // instance. The outer section x wraps every step and is closed at the end, only if no step
        // throws.
        synchronized(SkuManager3.getInstance()) {
            DebugTrace.TraceSection x = DebugTrace.begin("CleanHelper", "cleanSkuAndAllCaches");
            // Tasks, makeup items and SKUs are cleared first, before the tree, banner and
            // collection caches below.
            cancelTasksAndClearDatabase();
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "MakeupItemTreeManager.INSTANCE.cleanCache");
                MakeupItemTreeManager.INSTANCE.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
                BannerAdUnitCache.AD_UNIT_LIST.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
                BannerAdUnitCache.AD_UNIT_CONTENT.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
                BannerAdUnitCache.NATIVE_AD.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
                BannerAdUnitCache.YCS_TILE.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
                BannerAdUnitCache.YMK_LAUNCHER_LIVE_BANNER.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
                BannerAdUnitCache.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
                BannerAdUnitCache.INPLACE_MAKEUP_COLLECTION.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
                BannerAdUnitCache.INPLACE_MAKEUP_COLLECTION_METADATA.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
                BannerAdUnitCache.TOP_N_MAKEUP_COLLECTION.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
                BannerAdUnitCache.TOP_N_MAKEUP_COLLECTION_METADATA.clearCache();
                section.close();
            }

            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
                CollageTemplateRequest.deleteDownloadContent();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
                BannerAdUnitCache.BC_POST.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "TutorialHelper.clearMap");
                TutorialHelper.clearCache();
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
                MakeupStoreShoppingHelper.clearLinks();
                section.close();
            }
            {
                // Category rows are read before they are deleted because their ids key the
                // preferences and film rows removed in the loop. If the table were emptied first,
                // getAll would return nothing and those entries would be left behind. With an
                // empty list the loop is skipped, and only the all-categories key and the table
                // are cleared.
                Collection<CategoryMetadata> list;
                {
                    DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.getAll");
                    list = CategoryMetadataDAO.getAll(DatabaseAccessor.getReadableDatabase3());
                    section.close();
                }
                for(CategoryMetadata metadata : list) {
                    {
                        // This section is opened and closed at once; it only records the
                        // category's debug string in the trace.
                        DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "CategoryMetadata=" + metadata.toDebugString(-1L));
                        section.close();
                    }
                    {
                        DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                        // The last-modified key uses the id as a string, while the film total
                        // count and film rows use the raw id; for id 7 the first key is "7".
                        PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(metadata.getCategoryId()));
                        section.close();
                    }
                    {
                        DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                        PreferenceHelper.removeBeautyFilmTotalCount(metadata.getCategoryId());
                        section.close();
                    }
                    {
                        DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                        BeautyFilmMetadataDAO.deleteAll(DatabaseAccessor.getWritableDatabase3(), metadata.getCategoryId());
                        section.close();
                    }
                }
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                // This removes the aggregate last-modified entry, which the per-category loop
                // above does not cover.
                PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
                section.close();
            }
            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.deleteAll");
                CategoryMetadataDAO.deleteAll(DatabaseAccessor.getWritableDatabase3());
                section.close();
            }

            // This runs after the category tables are emptied. Unlike in clearAllData, its
            // returned value is not kept or consumed.
            CacheProviders.refreshAllCachesAsync();

            {
                DebugTrace.TraceSection section = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
                PreferenceHelper.removeIbonHtmlPackUrl();
                section.close();
            }
            
            x.close();
        }
    }

    /**
     * The returned Completable is lazy, so nothing runs until it is subscribed. The clear task
     * starts only after awaitIdle completes; if awaitIdle errors, andThen skips the clear task and
     * passes the error on.
     */
    public static io.reactivex.Completable clearAllCachesAsync() {
        return NetworkTaskManagerProvider.getNetworkTaskManager().awaitIdle().andThen(createClearTask());
    }

    private static CompletableSource createClearTask() {
        // The runnable runs on the thread that completes awaitIdle or subscribes. Glide's
        // clearDiskCache throws on the main thread, so this task must run off it.
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Preference files are deleted before the database is closed, then the download
                // folder and the Glide, cache, temp, thumbnail and snapshot folders are deleted in
                // that order.
                deleteSharedPrefs();
                DatabaseAccessor.closeDatabase();
                deleteDownloadFolder();
                com.bumptech.glide.Glide.get(Globals.getAppContext()).clearDiskCache();
                FileUtil.deleteRecursively(new File(Globals.getCacheFolderPath()));
                FileUtil.deleteRecursively(new File(Globals.getTempFolderPath()));

                FileUtil.deleteRecursively(new File(Globals.getThumbnailFolderPath()));

                FileUtil.deleteRecursively(new File(Globals.getSnapshotFolderPath()));
            }
        });
    }

    private static void deleteSharedPrefs() {
        File sharedPrefsDir = getSharedPrefsDir(Globals.getAppContext());
        // A null result means the package lookup failed; in that case nothing is deleted.
        if (sharedPrefsDir != null && sharedPrefsDir.exists()) {
            FileUtil.deleteRecursively(sharedPrefsDir);
        }
    }

    /**
     * Builds the path from the package's data directory; for example, a dataDir of "<dataDir>"
     * gives "<dataDir>/shared_prefs". The directory's existence is not checked here.
     */
    private static File getSharedPrefsDir(Context context) {
        PackageManager manager = context.getPackageManager();
        String dataDir;
        try {
            dataDir = manager.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and null is returned instead of throwing, so the caller skips
            // the deletion.
            Log.e(e);
            return null;
        }
        return new File(dataDir + "/shared_prefs");
    }
}
