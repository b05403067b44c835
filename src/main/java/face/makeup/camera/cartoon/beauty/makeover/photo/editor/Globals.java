/*
 * Acts as the app's Application and keeps state that every screen shares. onCreate stores the
 * singleton, registers the heartbeat works and installs lifecycle callbacks. Those callbacks track
 * the activity resumed last, one open activity per recognized page type, and the set of paused
 * activities. The static helpers reach the app context, the executor and the instance fields
 * through the stored instance, so they only work after onCreate has run. Page and top references
 * are weak and guarded by the Globals class lock. Finish tasks have their own lock and are copied
 * before they run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.facebook.FacebookSdk;
import com.pf.heartbeat.PfWorkManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.CnNotificationWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.FlushWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.LiveWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.NotificationWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.OneOnOneRemindWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.YMKTorterraProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Application: the app context, the main thread, the working folders and the state that the
 * activities share (which activity is paused, the tasks that finish them all).
 */
public class Globals extends Application {
    public enum ActivityType {
        EditView, Notice, BeautyTipCategory, BeautyTipFilm, BeautyTipOneFilm, WebViewer, SINGLE_TOP_WEB_VIEWER;

        /** The page type of an activity, by the name of its class or a superclass; null for other pages. */
        static ActivityType of(Activity activity) {
            // Walks from the concrete class up through its superclasses and stops before Activity
            // itself, so a subclass of a recognized page maps to that page's type. Each level is
            // checked before moving up, so the nearest match wins. For example, a class X
            // extending EditViewActivity misses at X and matches EditView one level up.
            for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
                switch (c.getSimpleName()) {
                    case "EditViewActivity": return EditView;
                    case "SingleTopWebViewerExActivity": return SINGLE_TOP_WEB_VIEWER;
                    case "WebViewerExActivity": return WebViewer;
                    case "BeautyTipCategoryActivity": return BeautyTipCategory;
                    case "NoticeActivity": return Notice;
                    default: break;
                }
            }
            return null;
        }
    }

    public static volatile boolean switchEnabled;
    public static volatile int featureFlags;

    private static Globals instance;
    /**
     * Bound to the main looper when the class loads, so anything posted through it runs on the UI
     * thread whatever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Runnable> FINISH_TASKS = new ArrayList<>();
    /**
     * Backed by a WeakHashMap, so an activity that is collected without a destroy callback drops
     * out of the set on its own.
     */
    private static final Set<Activity> PAUSED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds at most one activity per page type; a later created or resumed activity of the same
     * type replaces the earlier entry.
     */
    private static final Map<ActivityType, WeakReference<Activity>> PAGES = new EnumMap<>(ActivityType.class);
    private static WeakReference<Activity> top = new WeakReference<>(null);
    private static final Registry REGISTRY = new Registry();
    private static final LeakWatcher LEAK_WATCHER = new LeakWatcher();
    private static volatile boolean errorMarked;

    /**
     * Core and maximum sizes are equal, so the pool has a fixed size, for example 9 threads on 8
     * cores. The unbounded queue makes extra tasks wait rather than be rejected, and the 30-second
     * keep-alive never trims core threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(getCpuCoreCount() + 1, getCpuCoreCount() + 1,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private volatile String currentPage;
    private volatile String imagePath;
    /**
     * The value -1 means no id has been recorded yet; the same holds for the two ids below.
     */
    private volatile long savedFileId = -1;
    private volatile long lastSharedFileId = -1;
    private volatile long savedImageId = -1;
    /**
     * Starts at EMPTY rather than null, so the getter returns a usable value before any purchase.
     */
    private volatile MakeupItemMetadata makeupItemMetadata = MakeupItemMetadata.EMPTY;
    private WeakReference<Activity> launcherActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the steps below and any code they trigger may call
        // getAppContext, which dereferences this field.
        instance = this;
        // The Facebook share (ShareActionProvider's FACEBOOK) needs its library started.
        FacebookSdk.sdkInitialize(this);
        registerWorks();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { remember(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            // The activity leaves the paused set and is remembered again on every resume, so top
            // follows the activity shown last and not only the one created last.
            @Override public void onActivityResumed(Activity activity) { PAUSED.remove(activity); remember(activity); }
            @Override public void onActivityPaused(Activity activity) { PAUSED.add(activity); }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            // Removal from the paused set and from the page map happens together, so a destroyed
            // activity is not reported as paused or as an open page.
            @Override public void onActivityDestroyed(Activity activity) { PAUSED.remove(activity); forget(activity); }
        });
    }

    /** The periodic works of the heartbeat manager; the China store's notification heartbeat only there. */
    private static void registerWorks() {
        PfWorkManager manager = PfWorkManager.getInstance();
        manager.register(new FlushWorkProvider());
        manager.register(new NotificationWorkProvider());
        manager.register(new LiveWorkProvider());
        manager.register(new YMKTorterraProvider());
        manager.register(new OneOnOneRemindWorkProvider());
        // The China notification work is registered only when the current store reports China; the
        // other five works are registered in every store.
        if (StoreProvider.CURRENT.isChina()) {
            manager.register(new CnNotificationWorkProvider());
        }
    }

    private static synchronized void remember(Activity activity) {
        // Replaced on every create and resume, so an activity that has been created but not yet
        // resumed already counts as top.
        top = new WeakReference<>(activity);
        ActivityType type = ActivityType.of(activity);
        if (type != null) {
            PAGES.put(type, new WeakReference<>(activity));
        }
    }

    private static synchronized void forget(Activity activity) {
        ActivityType type = ActivityType.of(activity);
        // Removes the entry only while it still points at this activity. If WebViewer A opens,
        // then WebViewer B replaces it in the map, destroying A leaves B's entry in place.
        if (type != null && PAGES.containsKey(type) && PAGES.get(type).get() == activity) {
            PAGES.remove(type);
        }
    }

    public static Globals getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // The instance is null until onCreate, so a call before that throws NullPointerException.
        return instance.getApplicationContext();
    }

    /** Throws if the Application has not been created yet. */
    public static void ensureInitialized() {
        if (instance == null) {
            throw new IllegalStateException("Globals is not initialized");
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, ahead of anything already queued; from
        // another thread it is queued on the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public static void execute(Runnable runnable) {
        // Goes through the instance's executor, so it fails before onCreate and is rejected after
        // prepareExit has shut the pool down.
        instance.executor.execute(runnable);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public static String getWorkingDirectory() {
        return folder("working");
    }

    public static String getCacheFolderPath() {
        return folder("cache");
    }

    public static String getTempFolderPath() {
        return folder("temp");
    }

    public static String getThumbnailFolderPath() {
        return folder("thumbnail");
    }

    public static String getSnapshotFolderPath() {
        return folder("snapshot");
    }

    private static String folder(String name) {
        // The folder sits under the app's private files directory. mkdirs does nothing when the
        // folder already exists, so callers can ask for the path repeatedly with no setup step.
        File dir = new File(getAppContext().getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getVersionName() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the package can't be found.
            return "";
        }
    }

    /** Total memory in kB from /proc/meminfo, or null where it can't be read. */
    public static Integer getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit character, so "MemTotal:  3882712 kB" gives 3882712.
                    // A missing file or a bad number ends in the catch block and returns null.
                    return Integer.valueOf(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** What a feedback report names: the product, its version and build. */
    public static NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        return new NetworkFeedback.FeedbackConfig(getAppContext().getString(R.string.app_name), getVersionName(),
            getAppContext().getString(R.string.BUILD_NUMBER), getAppContext().getString(R.string.SR_NUMBER));
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void onActivityCreated(Activity activity) {
        PAUSED.remove(activity);
    }

    public static void onActivityDestroyed(Activity activity) {
        PAUSED.remove(activity);
    }

    public static boolean isActivityPaused(Activity activity) {
        return PAUSED.contains(activity);
    }

    public static void addFinishTask(Runnable task) {
        synchronized (FINISH_TASKS) {
            FINISH_TASKS.add(task);
        }
    }

    public static void removeFinishTask(Runnable task) {
        synchronized (FINISH_TASKS) {
            FINISH_TASKS.remove(task);
        }
    }

    /** Runs every finish task that the open activities registered. */
    public static void finishAllActivities() {
        List<Runnable> tasks;
        synchronized (FINISH_TASKS) {
            // The list is copied under the lock and run outside it. A task can therefore add or
            // remove finish tasks while running without a concurrent modification, and other
            // threads are not blocked while tasks run.
            tasks = new ArrayList<>(FINISH_TASKS);
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** True when the launcher is not open under the given activity. */
    public static boolean shouldOpenLauncher(Activity activity) {
        return instance.launcherActivity.get() == null;
    }

    public void setLauncherActivity(Activity activity) {
        launcherActivity = new WeakReference<>(activity);
    }

    /** The open activity of that page type, or null. */
    public Activity getActivity(ActivityType type) {
        // Uses the Globals class lock, the same lock the static synchronized remember and forget
        // hold, so reads never see the map halfway through an update.
        synchronized (Globals.class) {
            WeakReference<Activity> ref = PAGES.get(type);
            return ref != null ? ref.get() : null;
        }
    }

    /** The activity resumed last. */
    public Activity getTopActivity() {
        synchronized (Globals.class) {
            return top.get();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T getEditViewActivity() {
        // The cast is unchecked, so a caller that names the wrong activity type gets a
        // ClassCastException only where the result is assigned.
        return (T) getActivity(ActivityType.EditView);
    }

    public void setEditViewActivity(Activity activity) {
        synchronized (Globals.class) {
            // Writes the same map and lock that the lifecycle callbacks use, so the next create or
            // resume of an EditView activity overwrites this entry.
            PAGES.put(ActivityType.EditView, new WeakReference<>(activity));
        }
    }

    /** Clears the shared state of the last edit; the next photo opens on no feature yet. */
    public static void resetState() {
        // Resets the error flag, drops the image path and sets both StatusManager modes to
        // UNDEFINED. The saved and shared file ids are left as they are.
        errorMarked = false;
        instance.imagePath = null;
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
    }

    public static void onReturnHome() {
        resetState();
    }

    public static void markError() {
        errorMarked = true;
    }

    /** Runs before the process ends: the executor stops taking work. */
    public static void prepareExit() {
        // shutdown lets tasks already queued finish but refuses new ones. A later execute call
        // therefore throws RejectedExecutionException under the default rejection policy.
        instance.executor.shutdown();
    }

    /** The saver of edited photos. */
    public Exporter getExporter() {
        return Exporter.getInstance();
    }

    public static Registry getRegistry() {
        return REGISTRY;
    }

    public static LeakWatcher getLeakWatcher() {
        return LEAK_WATCHER;
    }

    /** Names the page that was paused last, or null while a page is showing (pages clear it on resume). */
    public void setCurrentPage(String page) {
        currentPage = page;
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    public void setSavedFileId(long id) {
        savedFileId = id;
    }

    public long getSavedFileId() {
        return savedFileId;
    }

    public void setLastSharedFileId(long id) {
        lastSharedFileId = id;
    }

    public void onImageSaved(long imageId) {
        savedImageId = imageId;
    }

    /** The metadata of the looks that the last purchase unlocked. */
    public MakeupItemMetadata getMakeupItemMetadata() {
        return makeupItemMetadata;
    }

    /** Objects that live as long as a screen; they leave it when the screen is destroyed. */
    public static final class Registry {
        /**
         * A weak set, so an item that is no longer referenced elsewhere leaves the registry when
         * it is collected, even if unregister is never called.
         */
        private final Set<Object> items = Collections.newSetFromMap(new WeakHashMap<>());

        public void unregister(Object item) {
            items.remove(item);
        }
    }

    /** Keeps weak references to destroyed objects, so a leak shows as one still reachable. */
    public static final class LeakWatcher {
        private final List<WeakReference<Object>> watched = new ArrayList<>();

        public synchronized void watch(Object destroyed) {
            // Each object is held only through a weak reference, so watching it never keeps it
            // alive.
            watched.add(new WeakReference<>(destroyed));
        }
    }
}
