/*
 * Keeps acne check records in a static map keyed by check date, read lazily from one JSON file
 * with Gson and rewritten in full after each change. init() must run first, and every public entry
 * point that touches the records calls it. Changes go through saveRecord or deleteRecord, then
 * store(), then notifyListeners, which hands a snapshot of the non-deleted records to listeners on
 * the UI thread. Deletion by uid only flags a record, and sync() later drops flagged records and
 * their photo files. Photo paths come from a date key. Period and filtering logic is delegated to
 * SkinCareDaily.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The acne diary: one record per acne check (counts of pimples, blackheads and pigmented marks on
 * the front, left and right of the face, the overall grade, and the photos), kept on the device
 * beside the skin diary ("skincare/acne_records.json"). Deleted records stay marked until they
 * are tidied away.
 */
public final class AcneDaily {
    private static final String TAG = "AcneDaily";

    /** The scores of an acne check, in the order of the score views. */
    public enum Score {
        GEA,
        PIMPLE,
        BLACKHEAD,
        PIGMENTEDMARK
    }

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One acne check. */
    public static class AcneRecord {
        public String uid;
        public Date date;
        public Date time;
        public int geaGrade;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceResultImg;
        public String frontFaceThumbnail;
        public String leftFaceOriImg;
        public String leftFaceResultImg;
        public String leftFaceThumbnail;
        public String rightFaceOriImg;
        public String rightFaceResultImg;
        public String rightFaceThumbnail;
        public String originalUrl;
        public boolean doctor;
        public boolean tight;
        public DeviceInfo deviceInfo;
        public boolean isDeleted;

        public int getGeaGrade() {
            return geaGrade;
        }

        public int getPimpleCount() {
            return frontFacePimple + leftFacePimple + rightFacePimple;
        }

        public int getBlackheadCount() {
            return frontFaceBlackhead + leftFaceBlackhead + rightFaceBlackhead;
        }

        public int getPigmentedMarkCount() {
            return frontFacePigmentedMark + leftFacePigmentedMark + rightFacePigmentedMark;
        }
    }

    /** Told when the records of a period change; implementors override either method. */
    public interface Listener {
        /**
         * notifyListeners calls onAcneRecordsChanged. Its default forwards to
         * onAcneRecordsUpdated, so a listener overriding either one is reached. One that overrides
         * Changed without calling super never gets Updated.
         */
        default void onAcneRecordsChanged(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records) {
            onAcneRecordsUpdated(period, records);
        }

        default void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records) {
        }
    }

    /** A score of the acne check page: its number, the first (grade) one styled apart. */
    public static class ScoreView {
        /**
         * The text view is looked up once. If none is found, setScore and setTextSize do nothing.
         */
        private final View view;
        private final TextView text;
        private final boolean grade;

        public ScoreView(View view, boolean grade) {
            this.view = view;
            this.text = SkinCareDaily.find(view, TextView.class);
            this.grade = grade;
        }

        public View getView() {
            return view;
        }

        public void setScore(int score) {
            if (text != null) {
                // A negative score such as -1 shows "-" to mean no value, and zero shows "0".
                text.setText(score >= 0 ? String.valueOf(score) : "-");
            }
        }

        public void setTextSize(float px) {
            if (text != null) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            }
        }

        public boolean isGrade() {
            return grade;
        }
    }

    /**
     * Copy-on-write lets the UI-thread loop in notifyListeners iterate while listeners are added
     * or removed from other threads.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The key is the check date, so a second record with an equal date replaces the first.
     * Iteration runs in date order.
     */
    private static final TreeMap<Date, AcneRecord> RECORDS = new TreeMap<>();
    /**
     * The flag also guards store(): nothing is written until a read has been done or there was no
     * file to read.
     */
    private static boolean loaded;

    private AcneDaily() {
    }

    /** Acne checks are offered (the engine's acne models are part of the app). */
    public static boolean isSupported() {
        return true;
    }

    public static boolean isEnabled() {
        return isSupported();
    }

    private static File recordFile() {
        return new File(SkinCareDaily.folder(), "acne_records.json");
    }

    /**
     * loaded is set before the read so that later calls return at once. Records with a null date
     * are skipped, because a TreeMap with natural ordering cannot hold a null key. If the file
     * cannot be parsed, the map is emptied and the file is renamed to ".bad". If the rename fails,
     * loaded goes back to false, so store() will not overwrite the unread file with an empty list
     * and the next init() tries again.
     */
    public static synchronized void init() {
        if (loaded) {
            return;
        }
        loaded = true;
        File file = recordFile();
        if (!file.isFile()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<List<AcneRecord>>() {
            }.getType();
            List<AcneRecord> list = new Gson().fromJson(reader, type);
            if (list != null) {
                for (AcneRecord r : list) {
                    if (r != null && r.date != null) {
                        RECORDS.put(r.date, r);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "read records", e);
            RECORDS.clear();
            if (!file.renameTo(new File(file.getPath() + ".bad"))) {
                loaded = false;
            }
        }
    }

    /**
     * The whole map is written as one JSON list, replacing the file. A write failure is only
     * logged, and the in-memory map is kept.
     */
    private static synchronized void store() {
        if (!loaded) {
            return;
        }
        try (Writer writer = new FileWriter(recordFile())) {
            new Gson().toJson(new ArrayList<>(RECORDS.values()), writer);
        } catch (Exception e) {
            Log.e(TAG, "write records", e);
        }
    }

    /** Forgets the records read, so the next use reads them again. */
    public static synchronized void clearCache() {
        RECORDS.clear();
        loaded = false;
    }

    public static void release() {
        clearCache();
    }

    // ---- photos ----

    /** The key of a check's files ("yyyyMMdd_HHmmss"). */
    public static String getDateKey(Date date) {
        // The key has one-second resolution, so two checks in the same second share a key and file
        // names. A new SimpleDateFormat is built each call because that class is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    private static String path(String dateKey, String name) {
        // For key K and name "front_ori" the result is "acne_K_front_ori.jpg" in the skin care
        // folder.
        return new File(SkinCareDaily.folder(), "acne_" + dateKey + "_" + name + ".jpg").getPath();
    }

    public static String getFrontFaceOriPath(String key) {
        return path(key, "front_ori");
    }

    public static String getFrontFaceThumbnailPath(String key) {
        return path(key, "front_thumb");
    }

    public static String getFrontFaceResultPath(String key) {
        return path(key, "front_result");
    }

    public static String getLeftFaceOriPath(String key) {
        return path(key, "left_ori");
    }

    public static String getLeftFaceThumbnailPath(String key) {
        return path(key, "left_thumb");
    }

    public static String getLeftFaceResultPath(String key) {
        return path(key, "left_result");
    }

    public static String getRightFaceOriPath(String key) {
        return path(key, "right_ori");
    }

    public static String getRightFaceThumbnailPath(String key) {
        return path(key, "right_thumb");
    }

    public static String getRightFaceResultPath(String key) {
        return path(key, "right_result");
    }

    /** A square crop around the face, as the check's thumbnail. */
    public static Bitmap createThumbnail(Bitmap image, FaceInfo face) {
        // The rect stays null when there is no face or no face rectangle, and createAvatar gets
        // null in that case.
        Rect rect = null;
        if (face != null && face.getRect() != null) {
            FaceRect r = face.getRect();
            rect = new Rect(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        }
        return SkinCareDaily.createAvatar(image, rect);
    }

    // ---- records ----

    /** Adds a check, stores it and tells the listeners. */
    public static void saveRecord(AcneRecord record) {
        init();
        synchronized (AcneDaily.class) {
            if (record.uid == null) {
                record.uid = getDateKey(record.date);
            }
            RECORDS.put(record.date, record);
        }
        store();
        notifyListeners(SkinCareDaily.Period.TITLE_1W);
    }

    /** Removes the record (by its date) from the store. */
    public static void deleteRecord(AcneRecord record) {
        init();
        synchronized (AcneDaily.class) {
            if (record != null && record.date != null) {
                RECORDS.remove(record.date);
            }
        }
        store();
        notifyListeners(SkinCareDaily.Period.TITLE_1W);
    }

    /** Marks the record deleted; it is dropped with its photos on the next sync. */
    public static void deleteRecord(String uid) {
        init();
        synchronized (AcneDaily.class) {
            for (AcneRecord r : RECORDS.values()) {
                if (uid != null && uid.equals(r.uid)) {
                    r.isDeleted = true;
                }
            }
        }
        store();
        notifyListeners(SkinCareDaily.Period.TITLE_1W);
    }

    /** The records marked deleted. */
    public static synchronized TreeMap<Date, AcneRecord> getDeletedRecords() {
        // The result is a new map holding the same record objects, so changing a record changes
        // the stored one.
        init();
        TreeMap<Date, AcneRecord> result = new TreeMap<>();
        for (Map.Entry<Date, AcneRecord> e : RECORDS.entrySet()) {
            if (e.getValue().isDeleted) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * The result includes every non-deleted record, whatever the period. Callers narrow it with
     * filter() or fillPeriod(). The map is new, but the records are shared.
     */
    public static synchronized TreeMap<Date, AcneRecord> getRecords(SkinCareDaily.Period period) {
        init();
        TreeMap<Date, AcneRecord> result = new TreeMap<>();
        for (Map.Entry<Date, AcneRecord> e : RECORDS.entrySet()) {
            if (!e.getValue().isDeleted) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    public static TreeMap<Date, AcneRecord> getCachedRecords(SkinCareDaily.Period period) {
        return getRecords(period);
    }

    /**
     * init() reads the file at most once, then listeners get the current records for the period.
     */
    public static void load(SkinCareDaily.Period period, boolean force) {
        init();
        notifyListeners(period);
    }

    public static void loadRecords(SkinCareDaily.Period period, boolean force) {
        load(period, force);
    }

    public static void requestRecords(SkinCareDaily.Period period, boolean force) {
        load(period, force);
    }

    public static TreeMap<Date, AcneRecord> filter(Date now, TreeMap<Date, AcneRecord> records, SkinCareDaily.Period period, boolean includeToday) {
        return SkinCareDaily.filter(now, records, period, includeToday);
    }

    public static TreeMap<Date, AcneRecord> fillPeriod(Date now, TreeMap<Date, AcneRecord> records, SkinCareDaily.Period period, boolean includeToday) {
        return SkinCareDaily.fillPeriod(now, records, period, includeToday);
    }

    public static SkinCareDaily.Period getPeriodFor(AcneRecord first) {
        return getPeriodFor(first == null ? null : first.date);
    }

    /** The records of the period, read when subscribed to. */
    public static io.reactivex.Single<TreeMap<Date, AcneRecord>> loadRecords(SkinCareDaily.Period period) {
        return io.reactivex.Single.fromCallable(() -> getRecords(period));
    }

    public static SkinCareDaily.Period getPeriodFor(Date first) {
        return SkinCareDaily.getPeriodFor(first);
    }

    /** Drops the deleted records and their photos, and stores the rest. */
    public static void sync() {
        init();
        synchronized (AcneDaily.class) {
            List<Date> gone = new ArrayList<>();
            for (Map.Entry<Date, AcneRecord> e : RECORDS.entrySet()) {
                AcneRecord r = e.getValue();
                if (r.isDeleted) {
                    gone.add(e.getKey());
                    for (String p : new String[]{r.frontFaceOriImg, r.frontFaceResultImg, r.frontFaceThumbnail,
                            r.leftFaceOriImg, r.leftFaceResultImg, r.leftFaceThumbnail,
                            r.rightFaceOriImg, r.rightFaceResultImg, r.rightFaceThumbnail}) {
                        if (p != null) {
                            new File(p).delete();
                        }
                    }
                }
            }
            for (Date d : gone) {
                RECORDS.remove(d);
            }
        }
        store();
    }

    // ---- summaries for the product query ----

    /** The acne types found, most first, joined by ',' (e.g. "pimple,blackhead"). */
    public static String getTypeSummary(AcneRecord r) {
        List<String> types = new ArrayList<>();
        if (r.getPimpleCount() > 0) {
            types.add("pimple");
        }
        if (r.getBlackheadCount() > 0) {
            types.add("blackhead");
        }
        if (r.getPigmentedMarkCount() > 0) {
            types.add("pigmented_mark");
        }
        return android.text.TextUtils.join(",", types);
    }

    /** The face areas with acne, joined by ',' (e.g. "front,left"). */
    public static String getAreaSummary(AcneRecord r) {
        List<String> areas = new ArrayList<>();
        if (r.frontFacePimple + r.frontFaceBlackhead + r.frontFacePigmentedMark > 0) {
            areas.add("front");
        }
        if (r.leftFacePimple + r.leftFaceBlackhead + r.leftFacePigmentedMark > 0) {
            areas.add("left");
        }
        if (r.rightFacePimple + r.rightFaceBlackhead + r.rightFacePigmentedMark > 0) {
            areas.add("right");
        }
        return android.text.TextUtils.join(",", areas);
    }

    // ---- listeners ----

    public static void addListener(Listener listener) {
        // Null and already registered listeners are ignored, so each listener is called once per
        // change.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void registerListener(Listener listener) {
        addListener(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void unregisterListener(Listener listener) {
        removeListener(listener);
    }

    private static void notifyListeners(final SkinCareDaily.Period period) {
        // The snapshot is taken on the calling thread before posting, so every listener gets the
        // same map.
        final TreeMap<Date, AcneRecord> records = getRecords(period);
        Globals.runOnUiThread(() -> {
            for (Listener l : LISTENERS) {
                l.onAcneRecordsChanged(period, records);
            }
        });
    }
}
