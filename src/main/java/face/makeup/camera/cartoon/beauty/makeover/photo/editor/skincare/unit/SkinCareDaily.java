package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The skin diary: one record per skin check (scores, skin age, photos), kept on the device in the
 * working folder ("skincare/skin_records.json") with the photos beside it. Listeners hear when the
 * records of a period change.
 */
public final class SkinCareDaily {
    private static final String TAG = "SkinCareDaily";

    /** The scores of a skin check, in the order of the score views. */
    public enum Score {
        ALL,
        SPOT,
        WRINKLE,
        TEXTURE,
        DARK_CIRCLE,
        ACNE
    }

    /** The span of the diary shown. */
    public enum Period {
        TITLE_1D(1),
        TITLE_1W(7),
        TITLE_3M(90);

        public final int days;

        Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    /** The score views of the skin check page, in {@link Score} order. */
    public static final int[] SCORE_VIEW_IDS = {
            R.id.skin_care_all, R.id.skin_care_spot, R.id.skin_care_wrinkle,
            R.id.skin_care_texture, R.id.skin_care_darkCircle, R.id.skin_care_acne};

    /** The device a check was made on. */
    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One skin check. */
    public static class SkinRecord {
        public String uid;
        public Date date;
        public Date time;
        public int skinAge;
        public int totalScore;
        public int spot;
        public int wrinkle;
        public int texture;
        public int darkCircle;
        public Uri originalUrl;
        public Uri avatarUrl;
        public DeviceInfo deviceInfo;
        public boolean isDeleted;
        /** Not yet sent to the account's diary. */
        public boolean pendingSync = true;
    }

    /** A product recommended for a skin result. */
    public static class Product {
        public String id;
        public String name;
        public String imageUrl;
        public String actionUrl;
        public String brandName;
        public String brandId;
        public String brandImageUrl;
        public String readMoreUrl;
        public String storeUrl;
        public String routineId;

        public String getId() {
            return id;
        }
    }

    /** Told when the records of a period change; implementors override either method. */
    public interface Listener {
        default void onSkinRecordsChanged(Period period, TreeMap<Date, SkinRecord> records) {
            onSkinRecordsUpdated(period, records);
        }

        default void onSkinRecordsUpdated(Period period, TreeMap<Date, SkinRecord> records) {
        }
    }

    /** A score row of the skin check page: score text, bar and a check mark. */
    public abstract static class ScoreItem {
        protected final View view;
        protected final TextView scoreText;
        protected final ProgressBar progressBar;
        protected final View checkView;

        protected ScoreItem(View view) {
            this.view = view;
            this.scoreText = find(view, TextView.class);
            this.progressBar = find(view, ProgressBar.class);
            this.checkView = view;
        }

        public View getView() {
            return view;
        }

        /** Shows the score (a negative one as "-") and whether it is valid. */
        public void setScore(int score, boolean valid) {
            if (scoreText != null) {
                scoreText.setText(valid && score >= 0 ? String.valueOf(score) : "-");
            }
            if (progressBar != null) {
                progressBar.setProgress(valid ? Math.max(0, score) : 0);
            }
        }

        public abstract void setChecked(boolean checked, boolean animate);

        /** An inactive row (a score not measured) is dimmed and takes no taps. */
        public void setActive(boolean active) {
            view.setEnabled(active);
            view.setAlpha(active ? 1f : 0.4f);
        }
    }

    /** A score row of the detail dialog. */
    public abstract static class ScoreViewHolder {
        protected final View view;
        protected final TextView scoreView;
        protected final ProgressBar progressBar;

        protected ScoreViewHolder(View view) {
            this.view = view;
            this.scoreView = find(view, TextView.class);
            this.progressBar = find(view, ProgressBar.class);
        }

        public View getView() {
            return view;
        }

        /** A score that could not be measured is shown dimmed, with no value. */
        public void setScoreAvailable(boolean available) {
            view.setAlpha(available ? 1f : 0.4f);
            if (!available && scoreView != null) {
                scoreView.setText("-");
            }
        }

        public void setScore(int score, boolean animate) {
            if (scoreView != null) {
                scoreView.setText(score >= 0 ? String.valueOf(score) : "-");
            }
            updateBar(score, animate);
        }

        public abstract void updateBar(int value, boolean animation);

        public abstract void updateSelected(boolean selected, boolean allAtFront);
    }

    /** The first view of the type in the tree (the view itself included), or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (view == null) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // ---- storage ----

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final TreeMap<Date, SkinRecord> RECORDS = new TreeMap<>();
    private static boolean loaded;
    private static BaseQueryShoppingCartResponse shoppingCart;

    private SkinCareDaily() {
    }

    static File folder() {
        File dir = new File(Globals.getWorkingDirectory(), "skincare");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File recordFile() {
        return new File(folder(), "skin_records.json");
    }

    /** Gson that stores photo links as their text. */
    private static Gson gson() {
        return new GsonBuilder().registerTypeHierarchyAdapter(Uri.class, new TypeAdapter<Uri>() {
            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                out.value(value == null ? null : value.toString());
            }

            @Override
            public Uri read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.STRING) {
                    return Uri.parse(in.nextString());
                }
                in.skipValue();
                return null;
            }
        }).create();
    }

    /** Reads the stored records once. */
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
            Type type = new TypeToken<List<SkinRecord>>() {
            }.getType();
            List<SkinRecord> list = gson().fromJson(reader, type);
            if (list != null) {
                for (SkinRecord r : list) {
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

    /** Writes the records. */
    public static synchronized void save() {
        if (!loaded) {
            return;
        }
        try (Writer writer = new FileWriter(recordFile())) {
            gson().toJson(new ArrayList<>(RECORDS.values()), writer);
        } catch (Exception e) {
            Log.e(TAG, "write records", e);
        }
    }

    /** The key of the record of a moment ("yyyyMMdd_HHmmss"). */
    public static String getRecordId(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    public static String getOriginalPath(String recordId) {
        return new File(folder(), recordId + "_original.jpg").getPath();
    }

    public static String getAvatarPath(String recordId) {
        return new File(folder(), recordId + "_avatar.jpg").getPath();
    }

    /** A square crop around the face, as the record's avatar. */
    public static Bitmap createAvatar(Bitmap image, Rect face) {
        if (image == null) {
            return null;
        }
        Rect r = face != null ? new Rect(face) : new Rect(0, 0, image.getWidth(), image.getHeight());
        int side = Math.max(r.width(), r.height());
        int cx = r.centerX();
        int cy = r.centerY();
        int left = Math.max(0, cx - side / 2);
        int top = Math.max(0, cy - side / 2);
        side = Math.min(side, Math.min(image.getWidth() - left, image.getHeight() - top));
        if (side <= 0) {
            return null;
        }
        return Bitmap.createBitmap(image, left, top, side, side);
    }

    /** Adds a check to the diary, stores it and tells the listeners. */
    public static void addRecord(SkinRecord record) {
        init();
        synchronized (SkinCareDaily.class) {
            if (record.uid == null) {
                record.uid = getRecordId(record.date);
            }
            RECORDS.put(record.date, record);
        }
        save();
        notifyListeners(Period.TITLE_1W);
    }

    /** Replaces the stored record of the same date. */
    public static void updateRecord(SkinRecord record) {
        addRecord(record);
    }

    /** All records (not deleted), oldest first. */
    public static synchronized TreeMap<Date, SkinRecord> getRecords(Period period) {
        init();
        TreeMap<Date, SkinRecord> result = new TreeMap<>();
        for (Map.Entry<Date, SkinRecord> e : RECORDS.entrySet()) {
            if (!e.getValue().isDeleted) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    public static TreeMap<Date, SkinRecord> getCachedRecords(Period period) {
        return getRecords(period);
    }

    /** Reads the records and tells the listeners (forced: even when nothing changed). */
    public static void load(Period period, boolean force) {
        init();
        notifyListeners(period);
    }

    public static void loadRecords(Period period, boolean force) {
        load(period, force);
    }

    /** The records of the period, read when subscribed to. */
    public static io.reactivex.Single<TreeMap<Date, SkinRecord>> loadRecords(Period period) {
        return io.reactivex.Single.fromCallable(() -> getRecords(period));
    }

    public static void requestRecords(Period period, boolean force) {
        load(period, force);
    }

    /** The records from the start of the period (counted back from now) to now. */
    public static <T> TreeMap<Date, T> filter(Date now, TreeMap<Date, T> records, Period period, boolean includeToday) {
        TreeMap<Date, T> result = new TreeMap<>();
        if (records == null) {
            return result;
        }
        Date start = startOf(now, period);
        for (Map.Entry<Date, T> e : records.entrySet()) {
            if (!e.getKey().before(start) && !e.getKey().after(now)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * The last record of each day of the period that has one, keyed by the day's start; with
     * includeToday, today has an entry too (null without a record), so a chart's axis reaches it.
     */
    public static <T> TreeMap<Date, T> fillPeriod(Date now, TreeMap<Date, T> records, Period period, boolean includeToday) {
        TreeMap<Date, T> result = new TreeMap<>();
        Calendar day = Calendar.getInstance();
        day.setTime(startOf(now, period));
        for (int i = 0; i < period.days; i++) {
            Date from = day.getTime();
            day.add(Calendar.DAY_OF_MONTH, 1);
            Date to = day.getTime();
            T last = null;
            if (records != null) {
                for (Map.Entry<Date, T> e : records.subMap(from, true, to, false).entrySet()) {
                    last = e.getValue();
                }
            }
            if (last != null || includeToday && i == period.days - 1) {
                result.put(from, last);
            }
        }
        // A period without any record is empty (the pages then show "no data").
        return result.values().stream().anyMatch(java.util.Objects::nonNull) ? result : new TreeMap<>();
    }

    private static Date startOf(Date now, Period period) {
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -(period.days - 1));
        return c.getTime();
    }

    public static Period getPeriodFor(SkinRecord first) {
        return getPeriodFor(first == null ? null : first.date);
    }

    /** The shortest period that holds the record (from now). */
    public static Period getPeriodFor(Date first) {
        if (first == null) {
            return Period.TITLE_1W;
        }
        long age = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - first.getTime());
        for (Period p : Period.values()) {
            if (age < p.days) {
                return p;
            }
        }
        return Period.TITLE_3M;
    }

    // ---- sync ----

    /** True while records wait to be sent to the account's diary. */
    public static synchronized boolean hasPendingSync() {
        init();
        for (SkinRecord r : RECORDS.values()) {
            if (r.pendingSync) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tidies the records: deleted ones are dropped from the store (with their photos), and the
     * rest is written back.
     */
    public static void processRecords(boolean checkAccount) {
        init();
        List<Date> gone = new ArrayList<>();
        synchronized (SkinCareDaily.class) {
            for (Map.Entry<Date, SkinRecord> e : RECORDS.entrySet()) {
                if (e.getValue().isDeleted) {
                    gone.add(e.getKey());
                    deletePhotos(e.getValue());
                }
            }
            for (Date d : gone) {
                RECORDS.remove(d);
            }
        }
        save();
        if (!gone.isEmpty()) { // only a drop changes what listeners show (they call back in here)
            notifyListeners(Period.TITLE_1W);
        }
    }

    /** Drops the deleted records from the given records and from the store. */
    public static void processRecords(TreeMap<Date, SkinRecord> records) {
        if (records != null) {
            records.values().removeIf(r -> r != null && r.isDeleted);
        }
        processRecords(false);
    }

    /**
     * Brings the store up to date: deleted records are dropped and the rest written back. There is
     * no diary server here, so records keep waiting to be sent (pendingSync stays).
     */
    public static void sync() {
        processRecords(false);
    }

    /** Checks the record's photos again (it is stored anew). */
    public static void reprocess(SkinRecord record) {
        if (record != null) {
            updateRecord(record);
        }
    }

    private static void deletePhotos(SkinRecord r) {
        for (Uri u : new Uri[]{r.originalUrl, r.avatarUrl}) {
            if (u != null && u.getPath() != null) {
                new File(u.getPath()).delete();
            }
        }
    }

    /** The diary belongs to the signed-in account; account changes reload it. */
    public static void addAccountInfoChangeListener() {
        init();
    }

    // ---- listeners ----

    public static void addListener(Listener listener) {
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

    private static void notifyListeners(final Period period) {
        final TreeMap<Date, SkinRecord> records = getRecords(period);
        Globals.runOnUiThread(() -> {
            for (Listener l : LISTENERS) {
                l.onSkinRecordsChanged(period, records);
            }
        });
    }

    // ---- shopping cart of the diary's product recommendations ----

    /**
     * The cart as the server last reported it (the cart page shows it and takes its count
     * changes); the first call asks the server for it, and null means the server gave none.
     */
    public static synchronized BaseQueryShoppingCartResponse getShoppingCart() {
        if (shoppingCart == null) {
            try {
                shoppingCart = com.cyberlink.beautycircle.model.network.NetworkStore.INSTANCE.queryShoppingCart(null, null).get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e(TAG, "query the shopping cart", e);
            }
        }
        return shoppingCart;
    }

    public static synchronized void setShoppingCart(BaseQueryShoppingCartResponse cart) {
        shoppingCart = cart;
    }

    /** Drops the item from the cached cart (the cart page already removed it on the server). */
    public static synchronized void removeCartItem(String itemId) {
        if (shoppingCart != null && shoppingCart.totalQuantity > 0) {
            shoppingCart.totalQuantity--;
        }
    }
}
