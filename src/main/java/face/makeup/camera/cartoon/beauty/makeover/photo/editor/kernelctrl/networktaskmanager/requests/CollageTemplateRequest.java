package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FilterListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Collage templates from the content server: which templates a brand, event or sku has, and their
 * download into the collage folder (recorded as template files with the collage id in Ext_3 and
 * the event id in Ext_2).
 */
public final class CollageTemplateRequest {
    private static final String TAG = "CollageTemplateRequest";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CollageTemplateRequest() {
    }

    /** Whether a download ended well. */
    public static final class DownloadStatus {
        private final boolean success;
        private final Throwable error;

        DownloadStatus(boolean success, Throwable error) {
            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public Throwable getError() {
            return error;
        }
    }

    /** Told when the templates of one collage id have been downloaded (or failed). */
    public interface DownloadListener {
        void onDownloadResult(long guid, String title, DownloadStatus result);
    }

    /** The templates a request found and downloaded. */
    public static final class Response {
        private final List<TemplateFileInfo> templates;
        private final Throwable error;

        Response(List<TemplateFileInfo> templates, Throwable error) {
            this.templates = templates;
            this.error = error;
        }

        public List<TemplateFileInfo> getTemplates() {
            return templates;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public Throwable getError() {
            return error;
        }
    }

    /** Told on the main thread when a request ends. */
    public interface Callback {
        void onResult(long id, String idKey, Response response);
    }

    /** When a brand's (or event's) collages were last fetched: a per brand and event time kept on the device. */
    public static final class CollageLastModifiedDateHelper {
        private CollageLastModifiedDateHelper() {
        }

        private static SharedPreferences prefs() {
            return Globals.getAppContext().getSharedPreferences("CollageTemplateRequest", Context.MODE_PRIVATE);
        }

        private static String key(String eventId, String brandId) {
            return "lastModified_" + (eventId == null ? "" : eventId) + "_" + (brandId == null ? "" : brandId);
        }

        public static long getLastModified(long defaultTimestamp, String eventId, String brandId) {
            return prefs().getLong(key(eventId, brandId), defaultTimestamp);
        }

        public static void setLastModified(long timestamp, String eventId, String brandId) {
            prefs().edit().putLong(key(eventId, brandId), timestamp).apply();
        }
    }

    /** The collage templates of the guids. */
    public static final class GuidsRequest {
        private final List<String> guids;
        private final String brandId;

        public GuidsRequest(Collection<String> guids, String brandId) {
            this.guids = new ArrayList<>(guids);
            this.brandId = brandId;
        }

        public Single<Collection<TemplateInfo>> send() {
            return new NetworkCache.TemplateInfoTask(guids).build().map(list -> (Collection<TemplateInfo>) new ArrayList<>(list));
        }
    }

    /** The collage templates of a brand (and event) changed since a time, from an offset. */
    public static final class BrandRequest {
        private final int offset;
        private final long since;
        private final String eventId;
        private final String brandId;

        public BrandRequest(int offset, long since, String eventId, String brandId) {
            this.offset = offset;
            this.since = since;
            this.eventId = eventId == null ? "" : eventId;
            this.brandId = brandId == null ? "" : brandId;
        }

        public Single<Collection<TemplateInfo>> send() {
            return builder().submit(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                    .map(response -> (Collection<TemplateInfo>) new ArrayList<>(response.getTemplates()));
        }

        com.pf.common.network.RequestTask.Builder<FilterListResponse> builder() {
            return NetworkCache.fetch(() -> {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplatesUrl());
                builder.addParameter("type", CategoryType.COLLAGES.name());
                builder.addParameter("brandId", brandId);
                builder.addParameter("eventId", eventId);
                builder.addParameter("since", String.valueOf(since));
                builder.addParameter("offset", String.valueOf(offset));
                builder.addParameter("lang", Value.getLocaleCode());
                return builder;
            }, FilterListResponse::new);
        }
    }

    /** The collage folder. */
    public static File getCollageFolder() {
        return new File(DownloadFolderHelper.getDownloadFolder(), "collage");
    }

    /** Downloads the templates into the collage folder and records them; the ones stored. */
    static List<TemplateFileInfo> download(Collection<TemplateInfo> templates, long collageId, String eventId) throws Exception {
        SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        NetworkTaskManager manager = NetworkTaskManagerProvider.getNetworkTaskManager();
        List<TemplateFileInfo> stored = new ArrayList<>();
        for (TemplateInfo template : templates) {
            if (template.getDownloadUri() == null) {
                continue;
            }
            File folder = new File(getCollageFolder(), template.getGuid());
            // A template stored since its last change is not fetched again: its frame may be in use.
            TemplateFileInfo known = TemplateFileInfoDao.findByTid(db, template.getTid());
            if (known == null || !folder.isDirectory() || known.getStamp() < template.getJson().optLong("lastModified")) {
                FileDownloadTask.create(template.getDownloadUri(), null, folder, null, NetworkTaskManager.TaskPriority.NORMAL, null, manager)
                        .toSingle().blockingGet();
            }
            org.json.JSONObject json = new org.json.JSONObject(template.getJson().toString());
            json.put("ext3", collageId);
            json.put("ext2", eventId == null ? "" : eventId);
            if (!json.has("type")) {
                json.put("type", CategoryType.COLLAGES.name());
            }
            stored.add(TemplateFileInfoDao.saveFromFile(db, folder, new TemplateInfo(json)));
        }
        return stored;
    }

    /**
     * Fetches the collage templates of the guids (or, with none, of the brand and event), downloads
     * them into the collage folder under the customer id and emits their folders. The template
     * list request takes no content version, so every listed template is fetched.
     */
    public static Single<List<File>> downloadTemplates(long customerId, String eventId, String brandId, Collection<String> guids, String contentVer) {
        Single<Collection<TemplateInfo>> query = guids == null || guids.isEmpty()
                ? new BrandRequest(0, 0L, eventId, brandId).send()
                : new GuidsRequest(guids, brandId).send();
        return query.map(templates -> {
            download(templates, customerId, eventId);
            List<File> folders = new ArrayList<>();
            for (TemplateInfo template : templates) {
                if (template.getDownloadUri() != null) {
                    folders.add(new File(getCollageFolder(), template.getGuid()));
                }
            }
            return folders;
        });
    }

    /** Fetches and downloads a brand's (and event's) collages changed since its last fetch; tells the listener. */
    public static void downloadCollages(long defaultTimestamp, String eventId, String brandId, DownloadListener listener) {
        executor.execute(() -> {
            long since = CollageLastModifiedDateHelper.getLastModified(defaultTimestamp, eventId, brandId);
            try {
                Collection<TemplateInfo> templates = new BrandRequest(0, since, eventId, brandId).send().blockingGet();
                download(templates, defaultTimestamp, eventId);
                CollageLastModifiedDateHelper.setLastModified(System.currentTimeMillis(), eventId, brandId);
                listener.onDownloadResult(defaultTimestamp, brandId, new DownloadStatus(true, null));
            } catch (Throwable t) {
                Log.e(TAG, "downloadCollages", t);
                listener.onDownloadResult(defaultTimestamp, brandId, new DownloadStatus(false, t));
            }
        });
    }

    private static String key(long id, String eventId, String sku) {
        return id + "|" + (eventId == null ? "" : eventId) + "|" + (sku == null ? "" : sku);
    }

    /**
     * True while the templates of the collage id, event and sku are being fetched: their callback
     * brings them, and the stored ones are not read meanwhile.
     */
    public static boolean isRequested(long id, String eventId, String sku) {
        return requested.contains(key(id, eventId, sku));
    }

    /**
     * Fetches and downloads the collage templates of a collage id (the sku's, or the classic ones),
     * event and sku; the callback (if any) gets the stored templates on the main thread.
     */
    public static void request(long id, String eventId, String sku, Callback callback, ConsultationModeUnit.RequestConfig config) {
        final String idKey = key(id, eventId, sku);
        requested.add(idKey);
        executor.execute(() -> {
            Response response;
            try {
                Collection<TemplateInfo> templates = new BrandRequest(0, 0L, eventId, sku).send().blockingGet();
                download(templates, id, eventId);
                response = new Response(TemplateFileInfoDao.listByExtra(DatabaseAccessor.getReadableDatabase3(), id, eventId), null);
            } catch (Throwable t) {
                Log.e(TAG, "request " + idKey, t);
                response = new Response(new ArrayList<>(), t);
            }
            requested.remove(idKey);
            if (callback != null) {
                final Response result = response;
                mainHandler.post(() -> callback.onResult(id, idKey, result));
            }
        });
    }

    /** Deletes the downloaded collage templates and their records. */
    public static void deleteDownloadContent() {
        SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        for (Long tid : TemplateFileInfoDao.listTids(db)) {
            TemplateFileInfo info = TemplateFileInfoDao.findByTid(db, tid);
            if (info != null && info.getType() == CategoryType.COLLAGES) {
                TemplateFileInfoDao.deleteByTid(db, tid);
            }
        }
        deleteRecursively(getCollageFolder());
        requested.clear();
        Globals.getAppContext().getSharedPreferences("CollageTemplateRequest", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }
}
