/*
 * Serves the makeup panels with template data kept in the template SQLite database, through static
 * methods only. Almost every method first calls db(), which fetches the writable database and runs
 * the table-creation statements, so callers need no setup step before their first call. Results
 * come back in three ways: directly, inside an already-filled Query, or as RxJava Single,
 * Observable or Completable objects whose database work runs only when subscribed. Pattern and
 * palette rows come through the DAO classes and become YMKPrimitiveData objects, with extra fields
 * parsed from each row's ext JSON, while looks sit in a table created here and are read through
 * LookRow. A process-wide concurrent map holds what the live camera last applied, and two nested
 * classes store and read sku sets in three tables of their own.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.TemplateMetaBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.FavoriteLook;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.FavoriteLookDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data centre of the makeup panels: the patterns (shapes, masks, textures), palettes (color
 * sets) and their links, the looks (saved or downloaded sets of effects) and the makeup
 * collections, all kept in the template database, plus the settings the live camera last applied
 * for each makeup feature.
 */
public final class PanelDataCenter {
    private static final String TAG = "PanelDataCenter";
    /**
     * Table of the looks, created by prepare; its name is pasted into SQL text and passed to the
     * query, update and delete calls throughout the class.
     */
    static final String LOOK_TABLE = "LookInfo";
    /**
     * Collection table; prepare does not create it here, yet the collection methods read and write
     * it, and the look sync methods use it in subqueries.
     */
    static final String COLLECTION_TABLE = "MakeupCollection";
    /**
     * Guid that getLookType answers ORIGINAL for before any table read, so this look needs no
     * stored row.
     */
    private static final String ORIGINAL_LOOK_ID = "default_original_looks";
    /**
     * One shared Gson with default settings; Gson instances are thread-safe, so static methods
     * running on different schedulers can share it.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Runtime generic list types for Gson: the anonymous TypeToken subclass keeps the element type
     * that erasure would drop, so fromJson builds ColorEntry objects instead of maps.
     */
    private static final Type COLOR_LIST = new TypeToken<List<YMKPrimitiveData.ColorEntry>>() {
    }.getType();
    /**
     * Same construction for the mask list that getMasks parses out of a pattern's ext JSON.
     */
    private static final Type MASK_LIST = new TypeToken<List<YMKPrimitiveData.Mask>>() {
    }.getType();
    /**
     * Same for the effect list that putLook writes to the Effects column and getEffectsOfLook
     * reads back.
     */
    private static final Type EFFECT_LIST = new TypeToken<List<YMKPrimitiveData.Effect>>() {
    }.getType();

    /** What the live camera last applied, per makeup feature and kind of setting. */
    private static final Map<String, Object> lastApplied = new ConcurrentHashMap<>();

    /**
     * Private: the class has only static members and is never instantiated.
     */
    private PanelDataCenter() {
    }

    // ---------------------------------------------------------------- types

    /** Where a look comes from, as shown in the look lists. */
    public enum LookType {
        /**
         * Fallback for unknown names, a null source and a missing or deleted row; getLookType
         * derives a type from the row's source when the Type column reads as NONE.
         */
        NONE("none"),
        ORIGINAL("original"),
        BUILT_IN("built_in"),
        DOWNLOADED("downloaded"),
        USERMADE("usermade"),
        MAKEUP_COLLECTION("makeup_collection"),
        PREMIUM("premium"),
        COSTUME("costume"),
        SHOP("shop"),
        DIVIDER("divider"),
        PLACEHOLDER("placeholder");

        /**
         * Lower-case text that putLook and the sync methods write to the Type column; it differs
         * from name(), the constant's identifier, and fromName accepts both forms.
         */
        public final String name;

        LookType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The type of a stored name (either form, any case); NONE for an unknown one. */
        public static LookType fromName(String name) {
            // Null or empty text skips the loop. Example: "usermade" matches USERMADE by its
            // stored form, "USERMADE" matches by name(), and "User" matches nothing and gives
            // NONE.
            if (!TextUtils.isEmpty(name)) {
                for (LookType type : values()) {
                    if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        /**
         * Same lookup as fromName.
         */
        public static LookType parse(String name) {
            return fromName(name);
        }

        /**
         * Used by getLookType when a row's Type column did not parse. DOWNLOAD and SKU both map to
         * DOWNLOADED, and any source not listed falls to NONE.
         */
        static LookType ofSource(YMKPrimitiveData.SourceType source) {
            if (source == null) {
                return NONE;
            }
            switch (source) {
                case DEFAULT:
                    return BUILT_IN;
                case CUSTOM:
                    return USERMADE;
                case DOWNLOAD:
                case SKU:
                    return DOWNLOADED;
                case MAKEUP_COLLECTION:
                    return MAKEUP_COLLECTION;
                case MAKEUP_PREMIUM:
                    return PREMIUM;
                case SHOPCART_CAM:
                    return SHOP;
                default:
                    return NONE;
            }
        }
    }

    /** Where a look or item may be used: in photo editing, in the live camera, or both. */
    public enum SupportMode {
        /**
         * The values are lower-case, while putLook and updateLookSupportMode store name() in upper
         * case; fromValue compares ignoring case, so either form reads back to the same constant.
         */
        ALL("all"),
        EDIT("edit"),
        LIVE("live");

        private final String value;

        SupportMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Null or unknown text gives ALL, the widest mode; equalsIgnoreCase answers false for
         * null, so a null argument never throws here. Example: "LIVE" gives LIVE, while "camera"
         * gives ALL.
         */
        public static SupportMode fromValue(String value) {
            for (SupportMode mode : values()) {
                if (mode.value.equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return ALL;
        }
    }

    /** The images a look file carries. */
    public enum ImageType {
        THUMBNAIL,
        INPLACE
    }

    /** The masks of an accessory pattern, each with its colors, in order. */
    public static final class MaskColorList {
        /**
         * Pattern whose ext JSON the masks and colors were read from; getMaskColors passes it
         * through unchanged, even when no pattern of that id is stored.
         */
        private final String patternId;
        private final List<YMKPrimitiveData.Mask> masks;
        /**
         * One color list per mask, paired with masks by index; the two lists may differ in length,
         * and getColorsAt answers an empty list past the end of this one.
         */
        private final List<List<YMKPrimitiveData.ColorEntry>> colors;

        public MaskColorList(String patternId, List<YMKPrimitiveData.Mask> masks, List<List<YMKPrimitiveData.ColorEntry>> colors) {
            this.patternId = patternId;
            // Shallow copies: later changes to the caller's outer lists cannot shift the
            // mask–color pairing, and a null list becomes an empty one.
            this.masks = masks == null ? new ArrayList<>() : new ArrayList<>(masks);
            this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        }

        public String getPatternId() {
            return patternId;
        }

        public int getMaskCount() {
            return masks.size();
        }

        /**
         * An index outside the list gives null instead of throwing IndexOutOfBoundsException.
         */
        public YMKPrimitiveData.Mask getMaskAt(int index) {
            return index >= 0 && index < masks.size() ? masks.get(index) : null;
        }

        /** The colors of the mask at the index (none when it has no colors). */
        public List<YMKPrimitiveData.ColorEntry> getColorsAt(int index) {
            // The unmodifiable wrapper keeps callers from editing the inner list through the
            // result; it is a view, not a copy, of that inner list.
            return index >= 0 && index < colors.size() ? Collections.unmodifiableList(colors.get(index)) : Collections.emptyList();
        }

        /**
         * Matches by identity first, then by equal paths through TextUtils.equals, which treats
         * two null paths as equal, so a mask read again from the database still finds its slot. A
         * null mask or no match gives -1.
         */
        public int indexOf(YMKPrimitiveData.Mask mask) {
            if (mask == null) {
                return -1;
            }
            for (int i = 0; i < masks.size(); i++) {
                YMKPrimitiveData.Mask m = masks.get(i);
                if (m == mask || (m != null && TextUtils.equals(m.getPath(), mask.getPath()))) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * A localized text as the templates store it: a JSON object of locale code to text (with
     * "default"), or a plain text. localeText is the text for the device locale.
     */
    public static class XmlTemplateWrapper {
        /**
         * Chosen once, at construction, from the device locale of that moment; a later locale
         * change does not update it.
         */
        public final String localeText;
        /**
         * Parsed or built JSON kept for toJsonObject, so callers can read the other locales' texts
         * as well.
         */
        private final JSONObject json;

        public XmlTemplateWrapper() {
            this("");
        }

        /**
         * Text whose trimmed form starts with "{" is tried as JSON, and any parse failure falls
         * back to plain text under "default". Example: "Rose" becomes {"default":"Rose"} with
         * localeText "Rose", while "{bad" fails to parse and becomes {"default":"{bad"}.
         */
        public XmlTemplateWrapper(String text) {
            JSONObject parsed = null;
            if (text != null && text.trim().startsWith("{")) {
                try {
                    parsed = new JSONObject(text);
                } catch (Exception ignored) {
                    parsed = null;
                }
            }
            if (parsed == null) {
                parsed = new JSONObject();
                try {
                    // A put of a string value under a plain key on a fresh object; null text is
                    // stored as "", so the json field always holds at least one entry.
                    parsed.put("default", text == null ? "" : text);
                } catch (Exception ignored) {
                    // a plain put cannot fail
                }
            }
            this.json = parsed;
            this.localeText = pick(parsed);
        }

        /**
         * Tries keys from most to least specific and takes the first non-empty text. Example with
         * locale en_GB and {"en":"Hello","default":"Hi"}: "en_GB" misses twice, then "en" gives
         * "Hello". When none of the keys has text, the text of whichever key names() lists first
         * is used, and an empty object gives "".
         */
        private static String pick(JSONObject json) {
            Locale locale = Locale.getDefault();
            String[] keys = {locale.toString(), locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage(), "default", "en_US", "en"};
            for (String key : keys) {
                String text = json.optString(key, "");
                if (!text.isEmpty()) {
                    return text;
                }
            }
            JSONArray names = json.names();
            return names == null || names.length() == 0 ? "" : json.optString(names.optString(0), "");
        }

        public String getLocaleText() {
            return localeText;
        }

        public JSONObject toJsonObject() {
            return json;
        }

        @Override
        public String toString() {
            return localeText;
        }
    }

    /** A localized name (same form as XmlTemplateWrapper). */
    public static final class LocalizedName extends XmlTemplateWrapper {
        public LocalizedName(String text) {
            super(text);
        }
    }

    /** A value read from the template database. */
    public static final class Query<T> {
        /**
         * The value is fetched before construction, so every method returning a Query runs its
         * database read on the calling thread; the getters differ only in name.
         */
        private final T value;

        Query(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public T getResult() {
            return value;
        }

        public T getValues() {
            return value;
        }

        public T getUnchecked() {
            return value;
        }

        /** The value (already read). */
        public T get() {
            return value;
        }
    }

    /** A sub palette of a pattern and palette: the intensities of its colors. */
    public static final class SubPalette {
        private final String subPaletteId;
        private final List<Integer> intensities;

        SubPalette(String subPaletteId, List<Integer> intensities) {
            this.subPaletteId = subPaletteId;
            // The list is kept as given, not copied, so changes the caller makes to it show
            // through getIntensities.
            this.intensities = intensities;
        }

        public String getSubPaletteId() {
            return subPaletteId;
        }

        public List<Integer> getIntensities() {
            return intensities;
        }
    }

    // ---------------------------------------------------------------- storage

    private static SQLiteDatabase db() {
        // Every database method goes through here, so prepare's CREATE TABLE IF NOT EXISTS
        // statements run on each access; IF NOT EXISTS leaves existing tables and their rows
        // unchanged, at the cost of one extra statement per call.
        SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        prepare(db);
        return db;
    }

    /** Creates the pattern, palette and look tables if they are not there yet; the collection and favourite tables are the template contract's. */
    public static void prepare(SQLiteDatabase db) {
        // The pattern and palette tables are prepared first, then the look table. Column defaults
        // (SupportMode 'ALL', Version 1, LiveSupported 1, IsDeleted 0, IsNew 0) fill in for
        // inserts that omit them, such as putLook, which sets neither Version, Favorite nor
        // LiveSupported.
        PatternPaletteTable.prepare(db);
        // GUID is the primary key, so insertWithOnConflict with REPLACE overwrites a look as a
        // whole row; ExtStr1 holds the text 'true' for VIP looks, which LookRow compares ignoring
        // case.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LOOK_TABLE + " (GUID TEXT PRIMARY KEY, Type TEXT, Source TEXT, "
                + "SupportMode TEXT DEFAULT 'ALL', Name TEXT, Thumbnail TEXT, Path TEXT, Version REAL DEFAULT 1, Effects TEXT, "
                + "Favorite INTEGER DEFAULT 0, LiveSupported INTEGER DEFAULT 1, ExtStr1 TEXT DEFAULT 'false', Category TEXT, "
                + "Note TEXT, FilterGuid TEXT, SessionId TEXT, IsDeleted INTEGER DEFAULT 0, IsNew INTEGER DEFAULT 0, "
                + "CollectionGUID TEXT, SkuGUID TEXT)");
    }

    /**
     * The varargs become the bound values of the SQL's ? marks, in order, so ids are bound rather
     * than pasted into the statement text.
     */
    private static List<String> strings(String sql, String... args) {
        return PatternPaletteTable.queryStrings(db(), sql, Arrays.asList(args));
    }

    /**
     * Turns a null id into "" before it is bound as a query argument, so a null id is looked up as
     * the empty string instead of reaching the bind call as null.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Splits on runs of commas, semicolons and white space, and drops pieces that are not
     * integers. Example: "80, 60;x 40" splits into "80", "60", "x", "40" and gives [80, 60, 40];
     * null or "" gives an empty list, and an empty piece from a leading separator is skipped.
     */
    private static List<Integer> parseInts(String text) {
        List<Integer> out = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return out;
        }
        for (String part : text.split("[,;\\s]+")) {
            if (!part.isEmpty()) {
                try {
                    out.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                    // skip a malformed entry
                }
            }
        }
        return out;
    }

    /**
     * Storage form read back by parseInts: comma-joined with no spaces, a null element written as
     * 0, and a null or empty collection giving "". Example: [80, null, 40] gives "80,0,40".
     */
    private static String joinInts(Collection<Integer> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Integer v : values) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(v == null ? 0 : v);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a row's ext column; null, empty and malformed JSON all give an empty object, so the
     * callers' opt lookups fall back to their defaults instead of throwing.
     */
    private static JSONObject ext(String text) {
        try {
            return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // ---------------------------------------------------------------- palettes

    static YMKPrimitiveData.Palette toPalette(PaletteInfoDao.PaletteInfo info) {
        // Maps a palette row to a Palette: the Type text becomes a BeautyMode (UNDEFINED when
        // unknown) and the Colors JSON is parsed, with an empty list for bad or missing data.
        YMKPrimitiveData.Palette palette = new YMKPrimitiveData.Palette(info.guid, beautyModeOf(info.type),
                YMKPrimitiveData.SourceType.fromName(info.source));
        palette.setName(info.name);
        palette.setColors(parseColors(info.colors));
        return palette;
    }

    /**
     * Compares constant names ignoring case; null, empty or unknown text gives
     * BeautyMode.UNDEFINED. Example: "lip_stick" gives LIP_STICK.
     */
    static BeautyMode beautyModeOf(String type) {
        if (!TextUtils.isEmpty(type)) {
            for (BeautyMode mode : BeautyMode.values()) {
                if (mode.name().equalsIgnoreCase(type)) {
                    return mode;
                }
            }
        }
        return BeautyMode.UNDEFINED;
    }

    /**
     * Gson answers null for the JSON text "null"; that case and any parse error both give a fresh
     * empty list (the error is logged), so callers never receive null.
     */
    static List<YMKPrimitiveData.ColorEntry> parseColors(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<YMKPrimitiveData.ColorEntry> colors = GSON.fromJson(json, COLOR_LIST);
            return colors == null ? new ArrayList<>() : colors;
        } catch (RuntimeException e) {
            Log.e(TAG, "bad color list", e);
            return new ArrayList<>();
        }
    }

    public static boolean hasPalette(String paletteId) {
        // An empty or null id short-circuits before any database access.
        return !TextUtils.isEmpty(paletteId) && PaletteInfoDao.get(db(), paletteId) != null;
    }

    /** The palette, or PaletteData.NONE when it is not stored. */
    @SuppressWarnings("unchecked")
    public static <P extends YMKPrimitiveData.PaletteData> P getPaletteById(String paletteId) {
        // The cast is unchecked: the object returned is always either PaletteData.NONE or a
        // Palette built by toPalette, whatever type P the caller asks for.
        PaletteInfoDao.PaletteInfo info = TextUtils.isEmpty(paletteId) ? null : PaletteInfoDao.get(db(), paletteId);
        return (P) (info == null ? YMKPrimitiveData.PaletteData.NONE : toPalette(info));
    }

    /** The palette, or Palette.NONE when it is not stored. */
    public static YMKPrimitiveData.Palette getPalette(String paletteId) {
        PaletteInfoDao.PaletteInfo info = TextUtils.isEmpty(paletteId) ? null : PaletteInfoDao.get(db(), paletteId);
        return info == null ? YMKPrimitiveData.Palette.NONE : toPalette(info);
    }

    /** The stored colors of the palette (the palette's own when it is not stored). */
    @SuppressWarnings("unchecked")
    public static <E extends YMKPrimitiveData.ColorEntry> List<E> getColorsOfPalette(YMKPrimitiveData.PaletteData palette) {
        // A null palette gives an empty list. A stored palette's Colors column wins over the
        // object's own colors, so edits saved by saveColors are seen; an unstored palette gives a
        // new list of its own entries, so adding to or removing from the result leaves the
        // palette's list alone.
        if (palette == null) {
            return new ArrayList<>();
        }
        PaletteInfoDao.PaletteInfo info = PaletteInfoDao.get(db(), palette.getGuid());
        if (info != null) {
            // The double cast through List<?> lets the parsed list pass as List<E>; its elements
            // are the ColorEntry objects Gson built from the column.
            return (List<E>) (List<?>) parseColors(info.colors);
        }
        List<E> own = palette.getColors();
        return own == null ? new ArrayList<>() : new ArrayList<>(own);
    }

    public static <E extends YMKPrimitiveData.ColorEntry> List<E> getColors(YMKPrimitiveData.PaletteData palette) {
        return getColorsOfPalette(palette);
    }

    public static <E extends YMKPrimitiveData.ColorEntry> Single<List<E>> getColorsAsync(YMKPrimitiveData.PaletteData palette) {
        // Like every Single.fromCallable in this class, the database read happens on subscription,
        // on whichever scheduler the caller subscribes with.
        return Single.fromCallable(() -> PanelDataCenter.<E>getColors(palette));
    }

    public static Single<List<YMKPrimitiveData.ColorEntry>> getPaletteColors(YMKPrimitiveData.PaletteData palette) {
        return Single.fromCallable(() -> getColorsOfPalette(palette));
    }

    /**
     * Gives the stored colors of the given palette, the same as getPaletteColors.
     */
    public static Single<List<YMKPrimitiveData.ColorEntry>> getDefaultColors(YMKPrimitiveData.PaletteData palette) {
        return getPaletteColors(palette);
    }

    /** The colors of the first built-in palette of the feature. */
    public static List<YMKPrimitiveData.ColorEntry> getDefaultColors(BeautyMode mode) {
        // -1 turns off the color-count filter, since paletteIds only filters on a positive count;
        // a feature with no built-in palette gives an empty list.
        String id = getFirstPaletteId(mode, YMKPrimitiveData.SourceType.DEFAULT, -1);
        return id == null ? new ArrayList<>() : getColorsOfPalette(getPaletteById(id));
    }

    public static List<YMKPrimitiveData.ColorEntry> getDefaultPaletteColors(BeautyMode mode) {
        return getDefaultColors(mode);
    }

    /**
     * Builds the WHERE clause piece by piece and adds one bound argument per filter, in the order
     * of its ? mark. A null source drops the source filter, a count of zero or less drops the
     * count filter, and a null mode binds "". Example: (LIP_STICK, DEFAULT, 2) gives "Type = ? AND
     * Source = ? AND ColorCount = ?" with ["LIP_STICK", "DEFAULT", "2"], ordered by rowid, which
     * is insertion order.
     */
    private static List<String> paletteIds(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        StringBuilder sql = new StringBuilder("SELECT GUID FROM " + PatternPaletteTable.PALETTE_TABLE + " WHERE Type = ?");
        List<String> args = new ArrayList<>();
        args.add(mode == null ? "" : mode.name());
        if (source != null) {
            sql.append(" AND Source = ?");
            args.add(source.name());
        }
        if (colorCount > 0) {
            sql.append(" AND ColorCount = ?");
            args.add(String.valueOf(colorCount));
        }
        sql.append(" ORDER BY rowid");
        return PatternPaletteTable.queryStrings(db(), sql.toString(), args);
    }

    /** The built-in palettes of the feature with that many colors (a new, changeable list). */
    public static List<String> getBuiltinPaletteIds(BeautyMode mode, int colorCount) {
        return new ArrayList<>(paletteIds(mode, YMKPrimitiveData.SourceType.DEFAULT, colorCount));
    }

    public static List<String> getPaletteIdsByColorCount(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        return new ArrayList<>(paletteIds(mode, source, colorCount));
    }

    /**
     * One row read per id after the id query; an id deleted in between comes back as Palette.NONE
     * instead of being left out.
     */
    public static List<YMKPrimitiveData.Palette> getPalettesByModeAndType(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        List<YMKPrimitiveData.Palette> out = new ArrayList<>();
        for (String id : paletteIds(mode, source, colorCount)) {
            out.add(getPalette(id));
        }
        return out;
    }

    /**
     * Null, not "", when no palette matches; getDefaultColors relies on this null test.
     */
    public static String getFirstPaletteId(BeautyMode mode, YMKPrimitiveData.SourceType source, int colorCount) {
        List<String> ids = paletteIds(mode, source, colorCount);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static String getDefaultEyeShadowPaletteId() {
        return getFirstPaletteId(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DEFAULT, -1);
    }

    public static boolean hasPaletteOfType(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        return !paletteIds(mode, source, -1).isEmpty();
    }

    /** The palettes of the feature with that many colors, whatever their source. */
    public static List<String> getFeatureSpecifiedPaletteIds(BeautyMode mode, int colorCount) {
        // A null source drops the source filter, so palettes of every source with that count are
        // listed.
        return new ArrayList<>(paletteIds(mode, null, colorCount));
    }

    public static List<String> getFeatureSpecifiedPaletteIDs(BeautyMode mode, int colorCount) {
        return getFeatureSpecifiedPaletteIds(mode, colorCount);
    }

    public static List<YMKPrimitiveData.PaletteData> getFeatureSpecifiedPalettes(BeautyMode mode, int colorCount) {
        return new ArrayList<>(getPalettesByModeAndType(mode, null, colorCount));
    }

    /**
     * Exactly two colors (ColorCount = 2), of any source.
     */
    public static List<String> getAllPersistedTwoColorLipstickPalettes() {
        return getFeatureSpecifiedPaletteIds(BeautyMode.LIP_STICK, 2);
    }

    /**
     * Unlike paletteIds, any count above one qualifies (ColorCount > 1), limited to built-in
     * lipstick palettes.
     */
    public static List<String> getMultiColorLipstickPaletteIds() {
        return new ArrayList<>(strings("SELECT GUID FROM " + PatternPaletteTable.PALETTE_TABLE
                + " WHERE Type = ? AND Source = ? AND ColorCount > 1 ORDER BY rowid", BeautyMode.LIP_STICK.name(),
                YMKPrimitiveData.SourceType.DEFAULT.name()));
    }

    /** The built-in two-color lipstick palettes of one style. */
    public static List<String> getLipstickPaletteIds(YMKPrimitiveData.LipstickStyle.Style style) {
        // Reads each candidate palette row again for its style, so the cost is one query per
        // built-in multi-color lipstick palette; palettes without a recorded style are left out.
        List<String> out = new ArrayList<>();
        for (String id : getMultiColorLipstickPaletteIds()) {
            YMKPrimitiveData.LipstickStyle s = getLipstickStyle(id);
            if (s != null && s.getStyle() == style) {
                out.add(id);
            }
        }
        return out;
    }

    /** The palettes of a sku (all its items). */
    public static List<String> getSkuPaletteIds(String skuId) {
        return new ArrayList<>(strings("SELECT GUID FROM " + PatternPaletteTable.PALETTE_TABLE
                + " WHERE SkuGUID = ? ORDER BY rowid", nullToEmpty(skuId)));
    }

    /** The palettes of a sku whose item sub type is one of the given ones (all for none given, or for NONE, as a sku's sub type check). */
    public static List<String> getSkuPaletteIdsBySubTypes(String skuId, List<ItemSubType> subTypes) {
        // Reads each palette's subType from its ext JSON. A palette is kept when any listed type
        // is NONE or matches that text ignoring case, and the break stops it being added twice;
        // null entries in the list are passed over. Example: a list holding NONE keeps every
        // palette of the sku.
        if (subTypes == null || subTypes.isEmpty()) {
            return getSkuPaletteIds(skuId);
        }
        List<String> out = new ArrayList<>();
        for (PaletteInfoDao.PaletteInfo info : PaletteInfoDao.query(db(), "SkuGUID = ?", new String[]{nullToEmpty(skuId)}, null)) {
            String subType = ext(info.ext).optString("subType", "");
            for (ItemSubType type : subTypes) {
                if (type == ItemSubType.NONE || type != null && type.name().equalsIgnoreCase(subType)) {
                    out.add(info.guid);
                    break;
                }
            }
        }
        return out;
    }

    public static List<String> getPaletteIdsBySubTypeList(String skuId, List<ItemSubType> subTypes) {
        return getSkuPaletteIdsBySubTypes(skuId, subTypes);
    }

    /** The first palette linked to the pattern, or "" when it has none. */
    public static String getPaletteIdForPattern(String patternId) {
        // Returns "" instead of null when the pattern has no linked palette, so callers can pass
        // the result straight back as an id, as getPatternSettings does.
        List<String> ids = LipstickDao.getPaletteIds(db(), Collections.singletonList(nullToEmpty(patternId)));
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** The pattern categories of the feature whose patterns take that many colors. */
    public static List<String> getCategoryIds(BeautyMode mode, int colorCount) {
        // Joins patterns to their palette links and keeps the distinct, non-empty categories of
        // the feature's patterns linked with exactly that color count; the count is bound as text.
        return new ArrayList<>(strings("SELECT DISTINCT P.Category FROM " + PatternPaletteTable.PATTERN_TABLE + " P INNER JOIN "
                + PatternPaletteTable.TABLE + " L ON L.PatternGUID = P.GUID WHERE P.Type = ? AND L.ColorCount = ? "
                + "AND P.Category IS NOT NULL AND P.Category != ''", mode == null ? "" : mode.name(), String.valueOf(colorCount)));
    }

    /** The lipstick style recorded for a palette, or null. */
    public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteId) {
        // Style, finish type and style guid come from the palette row's ext keys lipstickStyle,
        // lipstickType and styleGuid; a row without lipstickStyle gives null, not a default style.
        PaletteInfoDao.PaletteInfo info = TextUtils.isEmpty(paletteId) ? null : PaletteInfoDao.get(db(), paletteId);
        if (info == null) {
            return null;
        }
        JSONObject ext = ext(info.ext);
        String style = ext.optString("lipstickStyle", "");
        if (style.isEmpty()) {
            return null;
        }
        return new YMKPrimitiveData.LipstickStyle(YMKPrimitiveData.LipstickStyle.Style.fromName(style),
                YMKPrimitiveData.LipstickType.fromName(ext.optString("lipstickType", "")), ext.optString("styleGuid", ""));
    }

    public static YMKPrimitiveData.LipstickStyle getLipstickStyleFromDb(String paletteId) {
        return getLipstickStyle(paletteId);
    }

    /**
     * Stored as 1 or 0 in the palette row's LiveSupported column.
     */
    public static void setPaletteLiveSupported(String paletteId, boolean supported) {
        ContentValues cv = new ContentValues();
        cv.put("LiveSupported", supported ? 1 : 0);
        PaletteInfoDao.update(db(), paletteId, cv);
    }

    // ---------------------------------------------------------------- patterns

    static YMKPrimitiveData.Pattern toPattern(PatternInfoDao.PatternInfo info) {
        // The row's feature, UNDEFINED when unknown; it decides below whether a lipstick style is
        // attached to the pattern.
        BeautyMode mode = beautyModeOf(info.type);
        // A lipstick pattern's finish is named by its guid, as the lipstick panels read it (LipstickType.fromGuid).
        YMKPrimitiveData.Pattern pattern = new YMKPrimitiveData.Pattern(info.guid, null, mode, YMKPrimitiveData.SourceType.fromName(info.source), null,
                info.thumbnail, null, null,
                mode != BeautyMode.LIP_STICK ? null : new YMKPrimitiveData.LipstickStyle(null, YMKPrimitiveData.LipstickType.fromGuid(info.guid), null),
                null, null, null, null, null, null, null, null, null, null, -1f, -1f);
        pattern.setName(info.name);
        // A pattern carries colours of its own only as its masks' colours ("maskColors").
        JSONArray perMask = ext(info.ext).optJSONArray("maskColors");
        // Every mask's colours are flattened into one list in mask order, so the pattern's list no
        // longer tells which mask a colour belongs to; getMaskColors keeps that pairing. Example:
        // maskColors [[a, b], [c]] gives [a, b, c], and elements that are not arrays are skipped.
        List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        for (int i = 0; perMask != null && i < perMask.length(); i++) {
            JSONArray list = perMask.optJSONArray(i);
            if (list != null) {
                colors.addAll(parseColors(list.toString()));
            }
        }
        pattern.setColors(colors);
        return pattern;
    }

    public static boolean hasPattern(String patternId) {
        return !TextUtils.isEmpty(patternId) && PatternInfoDao.get(db(), patternId) != null;
    }

    /** The pattern, or null when it is not stored. */
    @SuppressWarnings("unchecked")
    public static <P extends YMKPrimitiveData.PatternData> P getPattern(String patternId) {
        // Unlike palettes, a missing pattern gives null rather than a NONE object; the unchecked
        // cast lets the caller name a PatternData subtype.
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        return info == null ? null : (P) toPattern(info);
    }

    public static YMKPrimitiveData.PatternData getPatternData(String patternId) {
        return getPattern(patternId);
    }

    public static YMKPrimitiveData.PatternData findPattern(String patternId) {
        return getPattern(patternId);
    }

    /** The first pattern linked to a palette. */
    public static Single<YMKPrimitiveData.PatternData> getPatternAsync(String paletteId) {
        // A palette without a linked, stored pattern ends the Single with IllegalStateException,
        // since an RxJava 2 Single cannot emit null.
        return Single.fromCallable(() -> {
            List<String> ids = LipstickDao.getPatternIds(db(), paletteId, null);
            YMKPrimitiveData.PatternData pattern = ids.isEmpty() ? null : getPattern(ids.get(0));
            if (pattern == null) {
                throw new IllegalStateException("no pattern for palette " + paletteId);
            }
            return pattern;
        });
    }

    /**
     * Runs at once on the calling thread and builds a lighter Pattern from guid, feature and
     * source alone, with no name or colors as toPattern sets them; the value is null when the
     * palette has no linked, stored pattern.
     */
    public static Query<YMKPrimitiveData.Pattern> queryPattern(String paletteId) {
        List<String> ids = LipstickDao.getPatternIds(db(), paletteId, null);
        PatternInfoDao.PatternInfo info = ids.isEmpty() ? null : PatternInfoDao.get(db(), ids.get(0));
        return new Query<>(info == null ? null : new YMKPrimitiveData.Pattern(info.guid, beautyModeOf(info.type),
                YMKPrimitiveData.SourceType.fromName(info.source)));
    }

    /**
     * Stored and not flagged "hidden": true in its ext JSON; a missing ext key counts as visible.
     */
    public static boolean isPatternAvailable(String patternId) {
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        return info != null && !ext(info.ext).optBoolean("hidden", false);
    }

    /**
     * Reads the DAO's liveSupported flag; an empty id or a missing pattern counts as not
     * supported.
     */
    public static boolean isPatternSupported(String patternId) {
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        return info != null && info.liveSupported;
    }

    /**
     * Same clause building as paletteIds but with no color-count filter; each call returns a new
     * list, so the public wrappers below hand it out directly.
     */
    private static List<String> patternIds(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        StringBuilder sql = new StringBuilder("SELECT GUID FROM " + PatternPaletteTable.PATTERN_TABLE + " WHERE Type = ?");
        List<String> args = new ArrayList<>();
        args.add(mode == null ? "" : mode.name());
        if (source != null) {
            sql.append(" AND Source = ?");
            args.add(source.name());
        }
        sql.append(" ORDER BY rowid");
        return new ArrayList<>(PatternPaletteTable.queryStrings(db(), sql.toString(), args));
    }

    public static List<String> getPatternIds(BeautyMode mode) {
        return patternIds(mode, null);
    }

    public static List<String> getPatternIdsBySource(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        return patternIds(mode, source);
    }

    public static List<String> getPatternIdsByMode(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        return patternIds(mode, source);
    }

    public static List<String> getPatternIdsForModeAndType(BeautyMode mode, YMKPrimitiveData.SourceType source) {
        return patternIds(mode, source);
    }

    /** The built-in patterns of the feature. */
    public static List<String> getPatternIdsForMode(BeautyMode mode) {
        // Built-in (DEFAULT) patterns only, unlike getPatternIds(mode), which takes every source.
        return patternIds(mode, YMKPrimitiveData.SourceType.DEFAULT);
    }

    /** The patterns linked to a palette, of one source. */
    public static List<String> getPatternIds(String paletteId, YMKPrimitiveData.SourceType source) {
        return new ArrayList<>(LipstickDao.getPatternIds(db(), paletteId, source));
    }

    /** The patterns linked to a palette for one sku item (any item for an empty one). */
    public static List<String> getPatternIds(String paletteId, String skuItemGuid, List<Integer> positions, YMKPrimitiveData.SourceType source) {
        // Asks the link table for the palette's patterns of the sku item with nothing excluded,
        // then keeps those whose stored positions include every requested one.
        return new ArrayList<>(filterByPositions(PatternPaletteTable.queryPatternIds(db(), paletteId, skuItemGuid, source,
                Collections.emptyList(), null), positions));
    }

    public static List<String> getPatternIdsOfLookAndType(String paletteId, YMKPrimitiveData.SourceType source) {
        return getPatternIds(paletteId, source);
    }

    /** The patterns whose mask positions (face contour layers) include all of the given ones. */
    private static List<String> filterByPositions(List<String> patternIds, List<Integer> positions) {
        // No requested positions returns the same list object unchanged. Otherwise each pattern's
        // ext is read again, one query per id. Example: a pattern with positions [1, 2, 3] passes
        // for [1, 3] but not for [1, 4].
        if (positions == null || positions.isEmpty()) {
            return patternIds;
        }
        List<String> out = new ArrayList<>();
        for (String id : patternIds) {
            if (positionsOf(id).containsAll(positions)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * optInt turns a non-number entry into 0; a missing pattern or a missing positions array gives
     * an empty list, which only passes an empty request.
     */
    private static List<Integer> positionsOf(String patternId) {
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        List<Integer> out = new ArrayList<>();
        if (info != null) {
            JSONArray array = ext(info.ext).optJSONArray("positions");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    out.add(array.optInt(i));
                }
            }
        }
        return out;
    }

    /** The patterns of a pattern category that cover the given mask positions. */
    public static Single<List<String>> getIdsByPositions(String categoryId, List<Integer> positions) {
        // Patterns are picked by the Category column of the pattern table, then filtered by
        // position; a null category is queried as "".
        return Single.fromCallable(() -> filterByPositions(new ArrayList<>(strings("SELECT GUID FROM " + PatternPaletteTable.PATTERN_TABLE
                + " WHERE Category = ? ORDER BY rowid", nullToEmpty(categoryId))), positions));
    }

    /** The patterns linked to a palette whose color indexes (as stored on the link) are the given ones. */
    public static Query<List<String>> queryPatternIds(String paletteId, String colorIndices, List<Integer> positions, YMKPrimitiveData.SourceType source) {
        // Compares colorIndices with each link's stored color-index text exactly, so "0,1" matches
        // "0,1" but not "0, 1"; null or empty colorIndices takes every link. Position filtering
        // comes afterwards.
        List<String> out = new ArrayList<>();
        for (MakeupPattern link : LipstickDao.getPatternsOfPalette(db(), paletteId, source)) {
            if (TextUtils.isEmpty(colorIndices) || colorIndices.equals(link.getPaletteColorIndex())) {
                out.add(link.getPatternGuid());
            }
        }
        return new Query<>(filterByPositions(out, positions));
    }

    public static List<String> getPatternGuids(String paletteId, String subPaletteId, List<Integer> positions, YMKPrimitiveData.SourceType source) {
        // subPaletteId is passed on as the color-index text that queryPatternIds matches against
        // each link.
        return queryPatternIds(paletteId, subPaletteId, positions, source).getValue();
    }

    /** The patterns linked to a palette for one sku item, without the excluded ones. */
    public static Query<List<String>> getPatternIdsByIntensityAsync(String paletteId, String skuItemGuid, Collection<?> excludedIds, YMKPrimitiveData.SourceType source) {
        // Reads at once, on the calling thread; a null exclusion collection is replaced by an
        // empty one before the link query.
        return new Query<>(new ArrayList<>(PatternPaletteTable.queryPatternIds(db(), paletteId, skuItemGuid, source,
                excludedIds == null ? Collections.emptyList() : excludedIds, null)));
    }

    /** The color-index groups ("i, j") the palette is linked with, for patterns covering the positions. */
    public static Query<List<String>> getColorGroups(String paletteId, List<Integer> positions) {
        // The LinkedHashSet drops repeated groups while keeping first-seen order. Links with an
        // empty index are skipped, and with positions given each linked pattern's positions must
        // cover them all. Example: links "0,1", "0,1" and "2" give ["0,1", "2"].
        Set<String> groups = new LinkedHashSet<>();
        for (MakeupPattern link : LipstickDao.getPatternsOfPalette(db(), paletteId, null)) {
            if (!TextUtils.isEmpty(link.getPaletteColorIndex())
                    && (positions == null || positions.isEmpty() || positionsOf(link.getPatternGuid()).containsAll(positions))) {
                groups.add(link.getPaletteColorIndex());
            }
        }
        return new Query<>(new ArrayList<>(groups));
    }

    public static Query<List<String>> getHairDyeColorGroups(String paletteId) {
        // No position filter, so every color group of the palette's links is listed.
        return getColorGroups(paletteId, null);
    }

    public static Query<List<String>> queryColorCombinations(String paletteId, List<Integer> positions) {
        return getColorGroups(paletteId, positions);
    }

    public static Query<List<String>> queryHairDyeColors(String paletteId) {
        return getColorGroups(paletteId, null);
    }

    /** The masks of a pattern, in order. */
    public static List<YMKPrimitiveData.Mask> getMasks(String patternId) {
        // Round-trips the ext masks array through its JSON text so Gson can build Mask objects; a
        // missing pattern, a missing array and bad data each give an empty list.
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        if (info == null) {
            return new ArrayList<>();
        }
        JSONArray masks = ext(info.ext).optJSONArray("masks");
        if (masks == null) {
            return new ArrayList<>();
        }
        try {
            List<YMKPrimitiveData.Mask> list = GSON.fromJson(masks.toString(), MASK_LIST);
            return list == null ? new ArrayList<>() : list;
        } catch (RuntimeException e) {
            Log.e(TAG, "bad mask list of " + patternId, e);
            return new ArrayList<>();
        }
    }

    public static Single<List<YMKPrimitiveData.Mask>> queryMasks(String patternId) {
        return Single.fromCallable(() -> getMasks(patternId));
    }

    /** The masks of an accessory pattern with their colors ("maskColors": one color list per mask). */
    public static MaskColorList getMaskColors(String patternId) {
        // One entry per maskColors element, with an empty list for any element that is not an
        // array, so indexes stay aligned with the masks that getMasks reads. A missing pattern
        // leaves both the masks and the colors empty.
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        List<List<YMKPrimitiveData.ColorEntry>> colors = new ArrayList<>();
        JSONArray perMask = info == null ? null : ext(info.ext).optJSONArray("maskColors");
        if (perMask != null) {
            for (int i = 0; i < perMask.length(); i++) {
                JSONArray list = perMask.optJSONArray(i);
                colors.add(list == null ? new ArrayList<>() : parseColors(list.toString()));
            }
        }
        return new MaskColorList(patternId, getMasks(patternId), colors);
    }

    /** The palette a pattern is tagged with, or "". */
    public static String getPatternTag(String patternId) {
        // Reads the ext key tag; no stored pattern or no tag gives "".
        PatternInfoDao.PatternInfo info = TextUtils.isEmpty(patternId) ? null : PatternInfoDao.get(db(), patternId);
        return info == null ? "" : ext(info.ext).optString("tag", "");
    }

    /**
     * The pattern's mask positions, as positionsOf reads them from ext.
     */
    public static List<Integer> getPatternItems(String patternId) {
        return positionsOf(patternId);
    }

    public static List<String> getPatternInfo(String paletteId, YMKPrimitiveData.SourceType source) {
        return getPatternIds(paletteId, source);
    }

    public static Single<List<Integer>> getPatternPositions(String patternId, String paletteId) {
        // Positions come from the pattern's own ext JSON alone, read on subscription.
        return Single.fromCallable(() -> positionsOf(patternId));
    }

    public static Single<List<Integer>> getSubPalettePatternPositions(String patternId, String paletteId, String subPaletteId) {
        return Single.fromCallable(() -> positionsOf(patternId));
    }

    /**
     * The same values go to both the pattern and the palette tables, so the flag lands in
     * whichever of the two holds the guid.
     */
    public static void setNew(String guid, boolean isNew) {
        ContentValues cv = new ContentValues();
        cv.put("IsNew", isNew ? 1 : 0);
        PatternInfoDao.update(db(), guid, cv);
        PaletteInfoDao.update(db(), guid, cv);
    }

    public static void setPatternLiveSupported(String patternId, boolean supported) {
        ContentValues cv = new ContentValues();
        cv.put("LiveSupported", supported ? 1 : 0);
        // Stored as 1 or 0 in the pattern row's LiveSupported column.
        PatternInfoDao.update(db(), patternId, cv);
    }

    /** True when a stored look uses the pattern. */
    public static Single<Boolean> isPatternUsed(String patternId) {
        // A text search: any look not marked deleted whose Effects JSON contains the id as a
        // substring counts, and LIMIT 1 stops at the first hit. A null id gives the pattern "%%",
        // which matches any look whose Effects is not null.
        return Single.fromCallable(() -> !strings("SELECT GUID FROM " + LOOK_TABLE + " WHERE IsDeleted = 0 AND Effects LIKE ? LIMIT 1",
                "%" + nullToEmpty(patternId) + "%").isEmpty());
    }

    /** Deletes a user pattern and its links; built-in ones stay unless forced. */
    public static Single<Boolean> deletePattern(String patternId, boolean force) {
        // Links go first, then the pattern row; the result tells whether that row was deleted. A
        // pattern not stored, or one not deletable while force is false, gives false and changes
        // nothing.
        return Single.fromCallable(() -> {
            PatternInfoDao.PatternInfo info = PatternInfoDao.get(db(), patternId);
            if (info == null || (!info.deletable && !force)) {
                return false;
            }
            LipstickDao.deleteByPatterns(db(), Collections.singletonList(patternId));
            return PatternInfoDao.delete(db(), Collections.singletonList(patternId)) > 0;
        });
    }

    /** The string resource naming a lipstick pattern type (0 when there is none). */
    public static int getLipstickPatternResId(Object lipstickType) {
        // Accepts a LipstickType or anything whose text names one; the resource name is
        // "lipstick_type_" plus the lower-cased constant name, and getIdentifier gives 0 when the
        // app has no such string resource.
        YMKPrimitiveData.LipstickType type = lipstickType instanceof YMKPrimitiveData.LipstickType
                ? (YMKPrimitiveData.LipstickType) lipstickType : YMKPrimitiveData.LipstickType.fromName(String.valueOf(lipstickType));
        String name = "lipstick_type_" + type.name().toLowerCase(Locale.US);
        return face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals.getAppContext().getResources()
                .getIdentifier(name, "string", face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals.getAppContext().getPackageName());
    }

    // ---------------------------------------------------------------- pattern-palette settings

    private static MakeupPattern link(String patternId, String paletteId) {
        // The stored link of one pattern and one palette, or null when they are not linked; the
        // callers below test for that null.
        return LipstickDao.query(db(), patternId, paletteId);
    }

    /**
     * Read-modify-write: the builder starts from the old link's color index, color count,
     * intensities, hidden intensity and stored effects, so only the given parts change before the
     * rebuilt link is inserted. A null intensities or effects argument keeps the stored value;
     * with no old link those fields keep the builder's defaults.
     */
    private static void saveLink(String patternId, String paletteId, String intensities, MakeupPattern.MakeupEffects effects) {
        MakeupPattern old = link(patternId, paletteId);
        MakeupPattern.Builder builder = new MakeupPattern.Builder().setPatternGuid(nullToEmpty(patternId)).setPaletteGuid(nullToEmpty(paletteId));
        if (old != null) {
            builder.setPaletteColorIndex(old.getPaletteColorIndex()).setColorCount(old.getColorCount())
                    .setColorIntensities(old.getColorIntensities()).setHiddenIntensity(old.getHiddenIntensity())
                    .setEffects(LipstickDao.queryEffects(db(), patternId, paletteId));
        }
        if (intensities != null) {
            builder.setColorIntensities(intensities);
        }
        if (effects != null) {
            builder.setEffects(effects);
        }
        LipstickDao.insert(db(), builder.build());
    }

    /** The color intensities stored for a pattern and palette (empty when none). */
    public static List<Integer> getIntensities(String patternId, String paletteId) {
        // Parses the link's intensity text; no link gives an empty list, and "80,60" gives [80,
        // 60].
        MakeupPattern link = link(patternId, paletteId);
        return link == null ? new ArrayList<>() : parseInts(link.getColorIntensities());
    }

    public static Query<List<Integer>> getIntensities(String patternId, String paletteId, String skuItemGuid) {
        return new Query<>(getIntensities(patternId, paletteId));
    }

    public static List<Integer> getPatternPaletteIntensities(String patternId, String paletteId) {
        return getIntensities(patternId, paletteId);
    }

    public static List<Integer> getPatternIntensities(String patternId, String paletteId) {
        return getIntensities(patternId, paletteId);
    }

    public static Single<List<Integer>> getPatternIntensitiesAsync(String paletteId, String patternId) {
        return Single.fromCallable(() -> getIntensities(patternId, paletteId));
    }

    public static Query<List<Integer>> getPatternPaletteIntensitiesAsync(String patternId, String paletteId, Object key) {
        return new Query<>(getIntensities(patternId, paletteId));
    }

    public static Query<List<Integer>> getColorIntensities(String patternId, String paletteId, Object key) {
        return new Query<>(getIntensities(patternId, paletteId));
    }

    /** The first stored intensity of a pattern and palette, or -1. */
    public static int getIntensity(String patternId, String paletteId) {
        // -1 marks that nothing is stored, which keeps it apart from a stored intensity of 0.
        List<Integer> values = getIntensities(patternId, paletteId);
        return values.isEmpty() ? -1 : values.get(0);
    }

    public static int getPatternPaletteIntensity(String patternId, String paletteId) {
        return getIntensity(patternId, paletteId);
    }

    public static int getSkuIntensity(String paletteId, String patternId) {
        return getIntensity(patternId, paletteId);
    }

    /**
     * No link gives -1. Otherwise the stored effects are written to JSON with Gson and read back
     * as a JSONObject, so keys are the field names as Gson writes them; a missing, empty or
     * non-integer value gives -1. Example: {"offset":12} and {"offset":"12"} both give 12 for the
     * key "offset".
     */
    private static int effectValue(String patternId, String paletteId, String key) {
        MakeupPattern link = link(patternId, paletteId);
        if (link == null) {
            return -1;
        }
        JSONObject json = ext(GSON.toJson(LipstickDao.queryEffects(db(), patternId, paletteId)));
        String value = json.optString(key, "");
        try {
            return value.isEmpty() ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getPatternPaletteOffset(String patternId, String paletteId) {
        return effectValue(patternId, paletteId, "offset");
    }

    public static int getSkinIndex(String patternId, String paletteId) {
        return effectValue(patternId, paletteId, "skinIndex");
    }

    public static int getShadowIndex(String patternId, String paletteId) {
        return effectValue(patternId, paletteId, "shadowIndex");
    }

    public static Single<List<Integer>> getSubPaletteIntensities(String patternId, String paletteId, String subPaletteId) {
        // A sub palette is a palette of its own (eye shadow) or a set of the palette's colour indices (contour), linked as the palette.
        return Single.fromCallable(() -> getIntensities(patternId, link(patternId, subPaletteId) != null ? subPaletteId : paletteId));
    }

    public static Single<List<Integer>> getSubPaletteIntensitiesAsync(String patternId, String paletteId, String subPaletteId) {
        return getSubPaletteIntensities(patternId, paletteId, subPaletteId);
    }

    /**
     * Empty subPaletteId reads the palette's own link; otherwise the sub palette id alone is
     * looked up as the palette, with no fallback when that link is missing, unlike
     * getSubPaletteIntensities.
     */
    public static SubPalette querySubPalette(String patternId, String paletteId, String subPaletteId) {
        return new SubPalette(subPaletteId, getIntensities(patternId, TextUtils.isEmpty(subPaletteId) ? paletteId : subPaletteId));
    }

    public static Query<List<Integer>> getXorRatios(String patternId, String paletteId, Object colorSetId) {
        // Parses the shine intensities text of the link's stored effects, by the same rules as
        // parseInts.
        return new Query<>(parseInts(LipstickDao.queryEffects(db(), patternId, paletteId).getShineIntensities()));
    }

    /** The effects stored for a pattern and palette; MakeupPattern.emptyEffects when none. */
    public static MakeupPattern.MakeupEffects getMakeupEffects(String patternId, String paletteId) {
        return LipstickDao.queryEffects(db(), patternId, paletteId);
    }

    public static MakeupPattern.MakeupEffects getPatternEffects(String patternId, String paletteId) {
        return getMakeupEffects(patternId, paletteId);
    }

    public static MakeupPattern.MakeupEffects getSavedEyebrowSettings(String patternId, String paletteId) {
        return getMakeupEffects(patternId, paletteId);
    }

    public static MakeupPattern.MakeupEffects getPatternPaletteData(Object patternKey, String paletteId) {
        // The key's text is used as the pattern id, so a null key becomes the text "null".
        return getMakeupEffects(String.valueOf(patternKey), paletteId);
    }

    /** The effects of the pattern with its first palette. */
    public static MakeupPattern.MakeupEffects getPatternSettings(String patternId) {
        // Uses the first linked palette; with none, the palette id is "" and the lookup is for the
        // pattern with an empty palette id.
        return getMakeupEffects(patternId, getPaletteIdForPattern(patternId));
    }

    public static MakeupPattern getMakeupPattern(String patternId, String paletteId) {
        // Never null: a missing link gives a fresh, unsaved MakeupPattern naming the pattern and
        // palette, so callers can read its defaults without a null check.
        MakeupPattern link = link(patternId, paletteId);
        return link != null ? link : new MakeupPattern.Builder().setPatternGuid(nullToEmpty(patternId)).setPaletteGuid(nullToEmpty(paletteId)).build();
    }

    public static Completable updatePatternAsync(String patternId, String paletteId, MakeupPattern.MakeupEffects effects) {
        // The given effects replace the stored ones while the stored intensities stay (null is
        // passed for them); the write runs on subscription.
        return Completable.fromAction(() -> saveLink(patternId, paletteId, null, effects));
    }

    public static Completable saveCustomEffects(String patternId, String paletteId, MakeupPattern.MakeupEffects effects) {
        return updatePatternAsync(patternId, paletteId, effects);
    }

    public static Completable updatePatternEffects(String patternId, String paletteId, MakeupPattern.MakeupEffects effects) {
        return updatePatternAsync(patternId, paletteId, effects);
    }

    /** Links the palette with another pattern (shape) too, carrying the old link's settings over; the old link stays. */
    public static Completable changePatternAsync(String oldPatternId, String paletteId, String newPatternId) {
        // Copies intensities and effects from the old link onto a link of the new pattern; with no
        // old link both are null, so saveLink keeps whatever a link of the new pattern already
        // holds.
        return Completable.fromAction(() -> {
            MakeupPattern old = link(oldPatternId, paletteId);
            saveLink(newPatternId, paletteId, old == null ? null : old.getColorIntensities(),
                    old == null ? null : LipstickDao.queryEffects(db(), oldPatternId, paletteId));
        });
    }

    public static Completable updatePaletteIntensities(String paletteId, String patternId, List<Integer> intensities) {
        // Palette comes before pattern here, the reverse of saveLink's order. The intensities are
        // stored comma-joined, e.g. [80, 50] as "80,50", and the stored effects stay.
        return Completable.fromAction(() -> saveLink(patternId, paletteId, joinInts(intensities), null));
    }

    public static Completable updatePaletteIntensitiesAsync(String paletteId, String patternId, List<Integer> intensities) {
        return updatePaletteIntensities(paletteId, patternId, intensities);
    }

    // ---------------------------------------------------------------- palette colors

    private static void saveColors(String paletteId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        // Writes the whole list as JSON and its size as ColorCount, so paletteIds' count filter
        // sees the new size. An empty id or a null list writes nothing, while an empty list is
        // still written, with a count of 0.
        if (TextUtils.isEmpty(paletteId) || colors == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("Colors", GSON.toJson(new ArrayList<>(colors), COLOR_LIST));
        cv.put("ColorCount", colors.size());
        PaletteInfoDao.update(db(), paletteId, cv);
    }

    /**
     * One intensity per color, in list order; a null list gives an empty list.
     */
    private static List<Integer> intensitiesOf(List<? extends YMKPrimitiveData.ColorEntry> colors) {
        List<Integer> out = new ArrayList<>();
        if (colors != null) {
            for (YMKPrimitiveData.ColorEntry c : colors) {
                out.add(c.getIntensity());
            }
        }
        return out;
    }

    /** Stores edited colors of a palette and, with a pattern, their intensities on the link. */
    public static Completable updatePaletteColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        // Colors go to the palette row first; then, with a pattern, the same colors' intensities
        // go to the link, so getColorsOfPalette and getIntensities agree afterwards. Without a
        // pattern only the palette row changes.
        return Completable.fromAction(() -> {
            saveColors(paletteId, colors);
            if (!TextUtils.isEmpty(patternId)) {
                saveLink(patternId, paletteId, joinInts(intensitiesOf(colors)), null);
            }
        });
    }

    public static Completable updateColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        return updatePaletteColors(paletteId, patternId, colors);
    }

    public static Completable restoreColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        return updatePaletteColors(paletteId, patternId, colors);
    }

    public static Completable saveColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        return updatePaletteColors(paletteId, patternId, colors);
    }

    public static Completable saveCustomColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        return updatePaletteColors(paletteId, patternId, colors);
    }

    public static Completable applyColors(String paletteId, String patternId, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        return updatePaletteColors(paletteId, patternId, colors);
    }

    /** Stores a palette's colors (as the palette holds them) for the pattern. */
    private static Completable savePalette(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern) {
        // A null palette completes without touching the database. The color list is fetched from
        // the palette when this is called, while the write happens on subscription; a null pattern
        // updates the palette row alone.
        if (palette == null) {
            return Completable.complete();
        }
        List<YMKPrimitiveData.ColorEntry> colors = palette.getColors();
        return updatePaletteColors(palette.getGuid(), pattern == null ? null : pattern.getGuid(), colors);
    }

    public static Completable saveColors(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable saveCustomColors(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable saveCustomPalette(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable saveSelection(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable applyPalette(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable applyPaletteColors(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable applyPaletteData(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable applyEditedPalette(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable updatePalette(YMKPrimitiveData.PaletteData palette, Object... state) {
        return savePalette(palette, null);
    }

    public static Completable updateColor(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable updateColorAndLook(YMKPrimitiveData.PaletteData palette, Object... state) {
        return savePalette(palette, null);
    }

    public static Completable updateColorAsync(YMKPrimitiveData.PaletteData palette, Object... state) {
        return savePalette(palette, null);
    }

    public static Completable updateColorForLookAsync(YMKPrimitiveData.PaletteData palette, YMKPrimitiveData.PatternData pattern, Object... state) {
        return savePalette(palette, pattern);
    }

    public static Completable updateHairDyeData(YMKPrimitiveData.PaletteData palette, Object... state) {
        return savePalette(palette, null);
    }

    /** Stores a palette's colors as a new user palette of the feature; its colors as JSON, or "" on failure. */
    public static String createCustomPalette(YMKPrimitiveData.PaletteData base, YMKPrimitiveData.PatternData pattern,
                                             List<? extends YMKPrimitiveData.ColorEntry> colors) {
        // Each call makes a new guid, so repeated calls create separate palettes. The row copies
        // feature and name from base, is marked CUSTOM with SupportMode ALL and the colors' count,
        // and with a pattern the link receives the colors' intensities. A null base and null or
        // empty colors store nothing and give "".
        if (base == null || colors == null || colors.isEmpty()) {
            return "";
        }
        String guid = TemplateUtils.generateGuid();
        String json = GSON.toJson(new ArrayList<>(colors), COLOR_LIST);
        PaletteInfoDao.insertOrReplace(db(), new PaletteInfoDao.PaletteInfo(guid, base.getBeautyMode().name(),
                YMKPrimitiveData.SourceType.CUSTOM.name(), "", "", base.getName(), "", colors.size(), json,
                SupportMode.ALL.name(), true, true, true, ""));
        if (pattern != null) {
            saveLink(pattern.getGuid(), guid, joinInts(intensitiesOf(colors)), null);
        }
        return json;
    }

    /** Copies of the colors. */
    @SuppressWarnings("unchecked")
    public static List<YMKPrimitiveData.ColorEntry> copyColors(Iterable<?> colors) {
        // Each element becomes a new ColorEntry: ColorEntry elements through the copy constructor,
        // anything else through the Object constructor; a null iterable gives an empty list.
        List<YMKPrimitiveData.ColorEntry> out = new ArrayList<>();
        if (colors != null) {
            for (Object c : colors) {
                out.add(c instanceof YMKPrimitiveData.ColorEntry ? new YMKPrimitiveData.ColorEntry((YMKPrimitiveData.ColorEntry) c)
                        : new YMKPrimitiveData.ColorEntry(c));
            }
        }
        return out;
    }

    public static List<YMKPrimitiveData.ColorEntry> convertColors(Iterable<?> colors) {
        return copyColors(colors);
    }

    public static List<YMKPrimitiveData.ColorEntry> toColorList(Iterable<?> colors) {
        return copyColors(colors);
    }

    public static List<YMKPrimitiveData.ColorEntry> toColorSettings(Iterable<?> colors) {
        return copyColors(colors);
    }

    public static List<YMKPrimitiveData.ColorEntry> toCustomColors(Iterable<?> colors) {
        return copyColors(colors);
    }

    /** The intensities of the colors, in order. */
    public static List<Integer> getColorIndexList(Iterable<?> colors) {
        // Copies first, then takes the intensities in order; colors with intensities 80 and 60
        // give [80, 60].
        return intensitiesOf(copyColors(colors));
    }

    // ---------------------------------------------------------------- live camera settings

    private static void remember(String kind, BeautyMode mode, Object value) {
        // The key joins kind and feature name with ":", e.g. "effect:LIP_STICK", and a null
        // feature gives "effect:". ConcurrentHashMap refuses null values, so null is stored as "",
        // which getLastApplied turns back into null.
        lastApplied.put(kind + ":" + (mode == null ? "" : mode.name()), value == null ? "" : value);
    }

    /** What the live camera last applied for the feature, of one kind ("effect", "spec", ...), or null. */
    public static Object getLastApplied(String kind, BeautyMode mode) {
        // A key never stored also gives null, so callers cannot tell "never applied" from "applied
        // null".
        Object value = lastApplied.get(kind + ":" + (mode == null ? "" : mode.name()));
        return "".equals(value) ? null : value;
    }

    public static void applyEffectPattern(BeautyMode mode, Object effect) {
        // Each remember call overwrites the previous value of the same kind and feature; nothing
        // here keeps a history.
        remember("effect", mode, effect);
    }

    public static void applyEffectWithSku(BeautyMode mode, Object effect, Object sku) {
        // Two entries under the same feature, kinds "effect" and "sku", each replacing its earlier
        // value.
        remember("effect", mode, effect);
        remember("sku", mode, sku);
    }

    public static void applyPatternId(BeautyMode mode, String patternId) {
        remember("pattern", mode, patternId);
    }

    public static void configureEffect(BeautyMode mode, Object builder) {
        // The builder object itself is kept as the feature's last effect.
        remember("effect", mode, builder);
    }

    public static void saveEffect(BeautyMode mode, Object effect) {
        remember("effect", mode, effect);
    }

    public static void saveEffectParam(BeautyMode mode, Object effect) {
        remember("effect", mode, effect);
    }

    public static void saveEffectSetting(BeautyMode mode, Object setting) {
        // Kind "setting", which resolveSetting reads before it falls back to "effect".
        remember("setting", mode, setting);
    }

    public static void saveLastEffect(BeautyMode mode, Object effect) {
        remember("effect", mode, effect);
    }

    public static void setLastEffectItem(BeautyMode mode, Object effect) {
        remember("effect", mode, effect);
    }

    public static void saveSkuSetEffect(BeautyMode mode, Object effect, String skuSetGuid) {
        remember("effect", mode, effect);
        // The sku set guid goes under its own kind, "skuSet", beside the effect.
        remember("skuSet", mode, skuSetGuid);
    }

    public static void saveMakeupSpec(BeautyMode mode, Object spec) {
        // Kind "spec", kept apart from the effect of the same feature.
        remember("spec", mode, spec);
    }

    public static void saveSpec(BeautyMode mode, Object spec) {
        remember("spec", mode, spec);
    }

    public static void updateApplySetting(BeautyMode mode, Object setting) {
        remember("setting", mode, setting);
    }

    /** The effect parameters as the camera takes them (unchanged). */
    public static <T> T createEffectParams(T params) {
        return params;
    }

    public static <T> T getApplyParams(T params) {
        return params;
    }

    public static <T> T createMakeupColor(T params) {
        return params;
    }

    public static Completable applyEffects(String patternId, String paletteId, MakeupPattern.MakeupEffects effects, Object... state) {
        // Writes the effects to the pattern–palette link in the database, unlike the
        // remember-based methods above, which keep values in memory only.
        return updatePatternAsync(patternId, paletteId, effects);
    }

    // ---------------------------------------------------------------- looks

    static final class LookRow {
        final String guid;
        final LookType type;
        final YMKPrimitiveData.SourceType source;
        final SupportMode supportMode;
        final String name;
        final String thumbnail;
        final String path;
        final float version;
        final String effects;
        final boolean favorite;
        final boolean liveSupported;
        /**
         * True only when ExtStr1 holds "true" in any case; the column's default text is 'false'.
         */
        final boolean vip;
        final String category;
        final String filterGuid;
        final boolean isNew;

        /**
         * Reads the cursor's current row, so the cursor must already be on a row; every String
         * field is "" for SQL NULL, and the Type and SupportMode text is parsed into enums with
         * their fallbacks.
         */
        LookRow(Cursor c) {
            guid = readString(c, "GUID");
            type = LookType.fromName(readString(c, "Type"));
            source = YMKPrimitiveData.SourceType.fromName(readString(c, "Source"));
            supportMode = SupportMode.fromValue(readString(c, "SupportMode"));
            name = readString(c, "Name");
            thumbnail = readString(c, "Thumbnail");
            path = readString(c, "Path");
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
            // cursor must hold all columns; lookRow and lookRows pass null as the column list,
            // which selects every column.
            version = c.getFloat(c.getColumnIndexOrThrow("Version"));
            effects = readString(c, "Effects");
            favorite = c.getInt(c.getColumnIndexOrThrow("Favorite")) != 0;
            liveSupported = c.getInt(c.getColumnIndexOrThrow("LiveSupported")) != 0;
            vip = "true".equalsIgnoreCase(readString(c, "ExtStr1"));
            category = readString(c, "Category");
            filterGuid = readString(c, "FilterGuid");
            isNew = c.getInt(c.getColumnIndexOrThrow("IsNew")) != 0;
        }

        /**
         * SQL NULL becomes "", so the String fields of a row are never null.
         */
        private static String readString(Cursor c, String column) {
            int i = c.getColumnIndexOrThrow(column);
            return c.isNull(i) ? "" : c.getString(i);
        }

        /**
         * Name holds either JSON metadata or plain text. Text starting with "{" is handed to
         * TemplateMetaBuilder as is; other text builds from "{}" and then becomes the name.
         * Example: "My look" builds from "{}" and sets the name "My look", and "" also builds from
         * "{}" and sets the name "".
         */
        YMKPrimitiveData.PrimitiveKind toKind() {
            TemplateMetaBuilder meta = new TemplateMetaBuilder(TextUtils.isEmpty(name) ? "{}" : name.trim().startsWith("{") ? name : "{}");
            if (!name.trim().startsWith("{")) {
                meta.setName(name);
            }
            YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(guid, path, thumbnail, version, meta, meta, source, isNew);
            look.setFavorite(favorite);
            look.setLiveSupported(liveSupported);
            return look;
        }
    }

    /**
     * Rows marked deleted are not found here, so hasLook, getLookById and the other readers treat
     * a soft-deleted look as absent; a null or empty guid returns null without a query, and
     * try-with-resources closes the cursor.
     */
    private static LookRow lookRow(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        try (Cursor c = db().query(LOOK_TABLE, null, "GUID = ? AND IsDeleted = 0", new String[]{guid}, null, null, null)) {
            return c.moveToFirst() ? new LookRow(c) : null;
        }
    }

    /**
     * The caller's clause is wrapped in parentheses after IsDeleted = 0, so an OR inside it cannot
     * reach past the deleted filter: "A OR B" becomes "IsDeleted = 0 AND (A OR B)". Rows come in
     * rowid order.
     */
    private static List<LookRow> lookRows(String where, String... args) {
        List<LookRow> out = new ArrayList<>();
        try (Cursor c = db().query(LOOK_TABLE, null, "IsDeleted = 0" + (where == null ? "" : " AND (" + where + ")"), args, null, null, "rowid")) {
            while (c.moveToNext()) {
                out.add(new LookRow(c));
            }
        }
        return out;
    }

    /** Stores a look with its effects. */
    public static void putLook(String guid, LookType type, YMKPrimitiveData.SourceType source, SupportMode supportMode,
                               String name, String thumbnail, String path, List<YMKPrimitiveData.Effect> effects) {
        // Insert-or-replace on GUID: a stored look of that guid, even one marked deleted, is
        // replaced whole, so columns not set here (Favorite, LiveSupported, Version, Category,
        // CollectionGUID and others) return to their defaults or null. Type stores the lower-case
        // form, SupportMode the upper-case constant name, and null effects are stored as "[]".
        ContentValues cv = new ContentValues();
        cv.put("GUID", guid);
        cv.put("Type", type.name);
        cv.put("Source", source == null ? "" : source.name());
        cv.put("SupportMode", (supportMode == null ? SupportMode.ALL : supportMode).name());
        cv.put("Name", name);
        cv.put("Thumbnail", thumbnail);
        cv.put("Path", path);
        cv.put("Effects", effects == null ? "[]" : GSON.toJson(effects, EFFECT_LIST));
        cv.put("IsDeleted", 0);
        db().insertWithOnConflict(LOOK_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static boolean hasLook(String guid) {
        return lookRow(guid) != null;
    }

    public static boolean isOriginalLookId(String guid) {
        return ORIGINAL_LOOK_ID.equals(guid);
    }

    /** The look, or PrimitiveKind.NONE when it is not stored. */
    public static YMKPrimitiveData.PrimitiveKind getLookById(String guid) {
        // Never null: a missing or deleted look gives PrimitiveKind.NONE, which createLookFrom
        // compares by identity.
        LookRow row = lookRow(guid);
        return row == null ? YMKPrimitiveData.PrimitiveKind.NONE : row.toKind();
    }

    public static YMKPrimitiveData.PrimitiveKind getLookByIdLegacy(String guid) {
        return getLookById(guid);
    }

    public static Single<YMKPrimitiveData.PrimitiveKind> getLookAsync(String guid) {
        return Single.fromCallable(() -> getLookById(guid));
    }

    public static Observable<YMKPrimitiveData.PrimitiveKind> getLookObservable(String guid) {
        // An Observable of one value, read on subscription.
        return Observable.fromCallable(() -> getLookById(guid));
    }

    /** The effects of a look, as stored with it. */
    public static List<YMKPrimitiveData.Effect> getEffectsOfLook(YMKPrimitiveData.PrimitiveKind look) {
        // Reads the row again by the look's guid, so the stored effects count, not anything held
        // on the object; a null look, a missing row, empty text or bad JSON give an empty list.
        LookRow row = look == null ? null : lookRow(look.getGuid());
        if (row == null || TextUtils.isEmpty(row.effects)) {
            return new ArrayList<>();
        }
        try {
            List<YMKPrimitiveData.Effect> effects = GSON.fromJson(row.effects, EFFECT_LIST);
            return effects == null ? new ArrayList<>() : effects;
        } catch (RuntimeException e) {
            Log.e(TAG, "bad effects of look " + row.guid, e);
            return new ArrayList<>();
        }
    }

    public static boolean hasHairDyeEffect(YMKPrimitiveData.PrimitiveKind look) {
        // Scans the stored effects; a look without a stored row has none and gives false.
        for (YMKPrimitiveData.Effect e : getEffectsOfLook(look)) {
            if (e.getBeautyMode() == BeautyMode.HAIR_DYE) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the look to apply (its effects are read again from the store when applied). */
    public static YMKPrimitiveData.PrimitiveKind createLookFrom(YMKPrimitiveData.PrimitiveKind look) {
        // Prefers the stored version of the look; an unstored look is handed back as passed, and
        // null gives NONE. When the row exists it is read twice.
        return look == null ? YMKPrimitiveData.PrimitiveKind.NONE : getLookById(look.getGuid()) == YMKPrimitiveData.PrimitiveKind.NONE ? look
                : getLookById(look.getGuid());
    }

    /** Remembers the look the live camera is about to apply. */
    public static void prepareMakeupCamLookData(YMKPrimitiveData.PrimitiveKind look) {
        // Kept under the key "look:" with no feature, so getLastApplied("look", null) reads it
        // back.
        remember("look", null, look);
    }

    /**
     * Order: the original look's guid first, then NONE for a missing or deleted row, then the Type
     * column, and only when that reads as NONE the type derived from the Source column. Example: a
     * row with Type "" whose Source reads as DOWNLOAD gives DOWNLOADED.
     */
    public static LookType getLookType(String guid) {
        if (isOriginalLookId(guid)) {
            return LookType.ORIGINAL;
        }
        LookRow row = lookRow(guid);
        if (row == null) {
            return LookType.NONE;
        }
        return row.type != LookType.NONE ? row.type : LookType.ofSource(row.source);
    }

    /** Hands the look's type to the consumer on the main thread. */
    public static io.reactivex.disposables.Disposable subscribeLookType(String guid, io.reactivex.functions.Consumer<LookType> consumer) {
        // The lookup runs on the io scheduler and the consumer is called on the main thread;
        // errors are logged, not passed to the consumer. Disposing the returned Disposable drops a
        // result still pending.
        return Single.fromCallable(() -> getLookType(guid)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(consumer::accept, e -> Log.e(TAG, "look type of " + guid, e));
    }

    /**
     * The stored Name wins over the object's own name; either one goes through XmlTemplateWrapper,
     * so a JSON name gives its device-locale text. A null look gives "".
     */
    public static String getLookName(YMKPrimitiveData.PrimitiveKind look) {
        if (look == null) {
            return "";
        }
        LookRow row = lookRow(look.getGuid());
        String name = row != null ? row.name : look.getName();
        return new XmlTemplateWrapper(name).localeText;
    }

    public static boolean getCostumeGuid(YMKPrimitiveData.PrimitiveKind look) {
        // Gives a flag, true when the look's stored type is COSTUME; a null look gives false.
        return look != null && getLookType(look.getGuid()) == LookType.COSTUME;
    }

    public static boolean getPremiumGuid(YMKPrimitiveData.PrimitiveKind look) {
        // True when the object itself reports premium or its stored type is PREMIUM.
        return look != null && (look.isPremium() || getLookType(look.getGuid()) == LookType.PREMIUM);
    }

    /** True when the look is not stored, or stored without effects. */
    public static boolean isInvalidLook(String guid) {
        LookRow row = lookRow(guid);
        return row == null || TextUtils.isEmpty(row.effects) || "[]".equals(row.effects);
    }

    public static boolean isLookTemplate(String guid) {
        // Two row reads; the result is true only for a stored look whose Effects is neither empty
        // nor exactly "[]".
        return hasLook(guid) && !isInvalidLook(guid);
    }

    public static Single<Boolean> isLookReady(String guid) {
        return Single.fromCallable(() -> isLookTemplate(guid));
    }

    /** True when the look was made by the user. */
    public static Single<Boolean> isMyLook(Object lookItem) {
        // Items other than PrimitiveKind are read through reflection on a public getId method; an
        // item without one fails the Single with NoSuchMethodException, and a null item fails it
        // with NullPointerException.
        return Single.fromCallable(() -> {
            String guid = lookItem instanceof YMKPrimitiveData.PrimitiveKind ? ((YMKPrimitiveData.PrimitiveKind) lookItem).getGuid()
                    : String.valueOf(lookItem.getClass().getMethod("getId").invoke(lookItem));
            return getLookType(guid) == LookType.USERMADE;
        });
    }

    /**
     * Source is matched on its constant name; a null source binds "", matching the rows putLook
     * stored with a null source.
     */
    public static List<String> getLookIdsBySource(YMKPrimitiveData.SourceType source) {
        List<String> out = new ArrayList<>();
        for (LookRow row : lookRows("Source = ?", source == null ? "" : source.name())) {
            out.add(row.guid);
        }
        return out;
    }

    /**
     * Filters in Java after reading every row not marked deleted; a null collection means no
     * filter on that field, and the SupportMode text was already parsed by fromValue, so unknown
     * text counts as ALL.
     */
    public static List<String> getLookIdsByTypesAndModes(Collection<YMKPrimitiveData.SourceType> sources, Collection<SupportMode> modes) {
        List<String> out = new ArrayList<>();
        for (LookRow row : lookRows(null)) {
            if ((sources == null || sources.contains(row.source)) && (modes == null || modes.contains(row.supportMode))) {
                out.add(row.guid);
            }
        }
        return out;
    }

    /** The looks made only of one feature (e.g. face art), live-supported ones only when asked. */
    public static List<String> getLookIdsForMode(BeautyMode mode, boolean liveOnly) {
        List<String> out = new ArrayList<>();
        for (LookRow row : lookRows(null)) {
            // With liveOnly, rows whose LiveSupported flag is off are skipped before their effects
            // are read.
            if (liveOnly && !row.liveSupported) {
                continue;
            }
            List<YMKPrimitiveData.Effect> effects = getEffectsOfLook(row.toKind());
            // Starts false for an empty effect list, so a look without effects never qualifies;
            // each effect of another feature turns it false. Example: [LIP_STICK, LIP_STICK]
            // qualifies for LIP_STICK, [LIP_STICK, EYE_SHADOW] does not. Each row costs one more
            // read for its effects.
            boolean only = !effects.isEmpty();
            for (YMKPrimitiveData.Effect e : effects) {
                only &= e.getBeautyMode() == mode;
            }
            if (only) {
                out.add(row.guid);
            }
        }
        return out;
    }

    /** The looks usable in the live camera. */
    public static Single<List<String>> getLiveLooksAsync() {
        // Every source, support mode ALL or LIVE, so looks for editing only are left out.
        return Single.fromCallable(() -> getLookIdsByTypesAndModes(null, Arrays.asList(SupportMode.ALL, SupportMode.LIVE)));
    }

    /** The looks of the sources (all sources for none given). */
    public static Single<List<String>> filterLooksAsync(Collection<?> sources) {
        // Elements may be SourceType values or text naming one; text goes through
        // SourceType.fromName, and a null or empty collection lists looks of every source.
        return Single.fromCallable(() -> {
            if (sources == null || sources.isEmpty()) {
                return getLookIdsByTypesAndModes(null, null);
            }
            List<YMKPrimitiveData.SourceType> types = new ArrayList<>();
            for (Object source : sources) {
                types.add(source instanceof YMKPrimitiveData.SourceType ? (YMKPrimitiveData.SourceType) source
                        : YMKPrimitiveData.SourceType.fromName(String.valueOf(source)));
            }
            return getLookIdsByTypesAndModes(types, null);
        });
    }

    /** The stored looks of the ids that are not built in, in the order of the ids. */
    public static Observable<List<YMKPrimitiveData.PrimitiveKind>> getNonDefaultLooksByIds(Collection<String> ids) {
        // Keeps the order of ids, skipping ids that are not stored, deleted or built in; an id
        // given twice appears twice. The read happens on subscription.
        return Observable.fromCallable(() -> {
            List<YMKPrimitiveData.PrimitiveKind> out = new ArrayList<>();
            for (String id : ids) {
                LookRow row = lookRow(id);
                if (row != null && row.source != YMKPrimitiveData.SourceType.DEFAULT) {
                    out.add(row.toKind());
                }
            }
            return out;
        });
    }

    /** The palettes used by the looks of the types in the modes. */
    /** The looks of the types, in the modes and of the source, that have effects. */
    public static List<String> getPaletteIdsWithPatterns(Collection<String> lookTypes, Collection<String> modes, YMKPrimitiveData.SourceType source) {
        // Look types may be given in the lower-case stored form or as constant names, while modes
        // must be SupportMode constant names. Each candidate costs one more row read in
        // isInvalidLook, and the LinkedHashSet keeps first-seen order.
        Set<String> out = new LinkedHashSet<>();
        for (LookRow row : lookRows(null)) {
            if ((lookTypes == null || lookTypes.contains(row.type.name) || lookTypes.contains(row.type.name()))
                    && (modes == null || modes.contains(row.supportMode.name()))
                    && (source == null || source == row.source)
                    && !isInvalidLook(row.guid)) {
                out.add(row.guid);
            }
        }
        return new ArrayList<>(out);
    }

    public static Single<List<String>> getPaletteIdsWithPatternsAsync(Collection<String> lookTypes, Collection<String> modes, YMKPrimitiveData.SourceType source) {
        return Single.fromCallable(() -> getPaletteIdsWithPatterns(lookTypes, modes, source));
    }

    public static Single<Boolean> getLookFlagAsync(String guid) {
        // The favourite flag only; a missing or deleted look counts as not favourite.
        return Single.fromCallable(() -> {
            LookRow row = lookRow(guid);
            return row != null && row.favorite;
        });
    }

    /** The look's favourite and live-support flags. */
    public static Single<Pair<Boolean, Boolean>> getLookFlagsAsync(String guid) {
        return Single.fromCallable(() -> {
            // Both flags are false for a missing or deleted look.
            LookRow row = lookRow(guid);
            return Pair.create(row != null && row.favorite, row != null && row.liveSupported);
        });
    }

    public static Single<FavoriteLook> getLookInfoAsync(String guid) {
        // Builds a FavoriteLook from the guid alone, with no database read.
        return Single.fromCallable(() -> new FavoriteLook.Builder(guid).build());
    }

    public static Single<Boolean> isLiveSupportedAsync(String guid) {
        // Needs both the LiveSupported flag and a support mode other than EDIT; a missing look
        // gives false.
        return Single.fromCallable(() -> {
            LookRow row = lookRow(guid);
            return row != null && row.liveSupported && row.supportMode != SupportMode.EDIT;
        });
    }

    public static Single<Boolean> hasFavoriteLooks() {
        // Asks the favourite table for guids in the ALL or LIVE modes; true when any comes back.
        return Single.fromCallable(() -> !FavoriteLookDao.queryGuids(db(), Arrays.asList(SupportMode.ALL, SupportMode.LIVE)).isEmpty());
    }

    /**
     * Two stores are kept in step: the look row's Favorite column and the favourite table, written
     * in that order; false removes the guid from the favourite table. A null look does nothing.
     */
    public static void setLookFavorite(YMKPrimitiveData.PrimitiveKind look, boolean favorite) {
        if (look == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("Favorite", favorite ? 1 : 0);
        db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{look.getGuid()});
        if (favorite) {
            FavoriteLookDao.addByGuid(db(), look.getGuid());
        } else {
            FavoriteLookDao.delete(db(), look.getGuid());
        }
    }

    /**
     * Changes the LiveSupported flag only; the SupportMode column stays as it was.
     */
    public static void setLookLiveSupport(YMKPrimitiveData.PrimitiveKind look, boolean supported) {
        if (look == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("LiveSupported", supported ? 1 : 0);
        db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{look.getGuid()});
    }

    public static Completable updateLookSupportMode(String guid, String supportMode) {
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            // Text is normalised through fromValue, so "live" stores "LIVE", unknown text stores
            // "ALL" and empty text stores "ALL".
            cv.put("SupportMode", TextUtils.isEmpty(supportMode) ? SupportMode.ALL.name() : SupportMode.fromValue(supportMode).name());
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
        });
    }

    /**
     * Takes a look out of the live camera (live false) or puts it back (live true), by its
     * current support mode: a look for both becomes one for editing only and back, and a live-only
     * look taken out is marked deleted. Gives whether no new look is left in the live camera.
     */
    public static Single<Boolean> updateLookLiveAsync(String guid, SupportMode supportMode, boolean live) {
        return Single.fromCallable(() -> {
            ContentValues cv = new ContentValues();
            // Only a live-only look taken out is marked deleted; every other case rewrites
            // SupportMode, so an ALL look taken out becomes EDIT and any look put back becomes
            // ALL, including one that was LIVE before.
            if (!live && supportMode == SupportMode.LIVE) {
                cv.put("IsDeleted", 1);
            } else {
                cv.put("SupportMode", (live ? SupportMode.ALL : SupportMode.EDIT).name());
            }
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
            // The check runs after the update, so a look just taken out no longer counts.
            return lookRows("IsNew = 1 AND SupportMode != ?", SupportMode.EDIT.name()).isEmpty();
        });
    }

    /** Where a stored look may be used; ALL for a look that is not stored. */
    public static SupportMode getLookSupportMode(String guid) {
        LookRow row = lookRow(guid);
        return row != null ? row.supportMode : SupportMode.ALL;
    }

    /** Records the filter a look applies. */
    public static Completable applyFilter(String guid, String filterGuid) {
        // A null filterGuid clears the column, since ContentValues keeps the null and the update
        // writes it.
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("FilterGuid", filterGuid);
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
        });
    }

    /** Marks a downloaded look as applied once (no longer new). */
    public static Completable updateLookSource(String guid) {
        // Only IsNew is reset to 0; the Source column is left as it was.
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("IsNew", 0);
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
        });
    }

    /**
     * Sets Category to the stored form "downloaded", as LookType.DOWNLOADED writes it.
     */
    public static Completable updateLookCategoryAsync(String guid) {
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("Category", LookType.DOWNLOADED.name);
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
        });
    }

    /** Stores the look's note (name and title metadata). */
    public static void updateLookNote(String guid, String note) {
        // The same text goes to Note and Name, so getLookName then shows the note, localized
        // through XmlTemplateWrapper.
        ContentValues cv = new ContentValues();
        cv.put("Note", note);
        cv.put("Name", note);
        db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)});
    }

    /** Deletes a look; with its patterns, also the user patterns only it used. */
    public static boolean deleteLookWithPatterns(String guid, boolean keepPatterns) {
        // A missing or soft-deleted look gives false. Its effects are read before the row is
        // deleted, since afterwards getEffectsOfLook would find no row, and the favourite entry
        // goes with the look. True once the row is gone, whatever happens to the patterns.
        LookRow row = lookRow(guid);
        if (row == null) {
            return false;
        }
        List<YMKPrimitiveData.Effect> effects = getEffectsOfLook(row.toKind());
        db().delete(LOOK_TABLE, "GUID = ?", new String[]{guid});
        FavoriteLookDao.delete(db(), guid);
        if (!keepPatterns) {
            for (YMKPrimitiveData.Effect e : effects) {
                PatternInfoDao.PatternInfo info = PatternInfoDao.get(db(), e.patternGuid);
                // A pattern is removed only when deletable and no remaining look mentions it; this
                // check runs after the look row is gone, so the deleted look no longer counts.
                // blockingGet runs the Single on the current thread.
                if (info != null && info.deletable && !isPatternUsed(e.patternGuid).blockingGet()) {
                    LipstickDao.deleteByPatterns(db(), Collections.singletonList(e.patternGuid));
                    PatternInfoDao.delete(db(), Collections.singletonList(e.patternGuid));
                }
            }
        }
        return true;
    }

    /** Deletes a look (marking it deleted when asked, so a later download can bring it back). */
    public static Single<Boolean> removeLookAsync(String guid, boolean markOnly) {
        return Single.fromCallable(() -> {
            // markOnly just sets IsDeleted and keeps effects and patterns, giving whether a row
            // was updated; otherwise the full delete of deleteLookWithPatterns runs.
            if (markOnly) {
                ContentValues cv = new ContentValues();
                cv.put("IsDeleted", 1);
                return db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(guid)}) > 0;
            }
            return deleteLookWithPatterns(guid, false);
        });
    }

    public static void removeLooks(Collection<String> guids) {
        // Each guid is deleted on its own; a guid not stored makes deleteLookWithPatterns return
        // false and the loop goes on.
        for (String guid : guids) {
            deleteLookWithPatterns(guid, false);
        }
    }

    public static Completable removeLooksAsync(Collection<String> guids) {
        // The guids are copied when this is called, so later changes to the caller's collection do
        // not reach the deletion that runs on subscription.
        return Completable.fromAction(() -> removeLooks(new ArrayList<>(guids)));
    }

    /** Makes looks, palettes and patterns that were marked deleted visible again. */
    public static Completable unmarkDeletedItemsAsync(Collection<String> looks, Collection<String> palettes, Collection<String> patterns, Object sku) {
        // Each look guid gets IsDeleted 0 in its own update statement, which makes the look
        // visible to lookRow again.
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("IsDeleted", 0);
            for (String guid : looks) {
                db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{guid});
            }
        });
    }

    /** True when the item may be deleted without a warning (it is used by no stored look). */
    public static Observable<Boolean> checkDeleteWarning(String guid) {
        // Runs the pattern-usage text search synchronously inside the Observable; true means no
        // look mentions the guid.
        return Observable.fromCallable(() -> !isPatternUsed(guid).blockingGet());
    }

    public static Observable<Boolean> checkDeleteWarningSimple(String guid) {
        // Answers true at once, with no database read.
        return Observable.just(true);
    }

    /** Deletes a user palette, pattern or look. */
    public static Single<Boolean> deleteItem(boolean allowed, String guid) {
        // Tries the guid as a palette (row, then links), as a pattern and as a look, in that
        // order, and gives true if any step deleted something. With allowed false nothing is
        // touched.
        return Single.fromCallable(() -> {
            if (!allowed) {
                return false;
            }
            boolean deleted = PaletteInfoDao.delete(db(), Collections.singletonList(guid)) > 0;
            LipstickDao.deleteByPalettes(db(), Collections.singletonList(guid));
            deleted |= deletePattern(guid, false).blockingGet();
            deleted |= deleteLookWithPatterns(guid, false);
            return deleted;
        });
    }

    // ---------------------------------------------------------------- collections

    public static Single<Boolean> checkCollectionInstalledAsync(String collectionGuid) {
        // Installed means both a row in the collection table and a look not marked deleted stored
        // under the collection's own guid.
        return Single.fromCallable(() -> !strings("SELECT CollectionGUID FROM " + COLLECTION_TABLE + " WHERE CollectionGUID = ?", nullToEmpty(collectionGuid)).isEmpty()
                && hasLook(collectionGuid));
    }

    public static Single<Boolean> isCollectionSavedAsync(String collectionGuid) {
        return Single.fromCallable(() -> !strings("SELECT CollectionGUID FROM " + COLLECTION_TABLE + " WHERE CollectionGUID = ?", nullToEmpty(collectionGuid)).isEmpty());
    }

    public static Single<Collection<String>> getCollectionGuids() {
        // Collection guids in rowid order, read on subscription.
        return Single.fromCallable(() -> new ArrayList<>(strings("SELECT CollectionGUID FROM " + COLLECTION_TABLE + " ORDER BY rowid")));
    }

    public static Completable deleteCollectionAsync(String collectionGuid) {
        return Completable.fromAction(() -> {
            db().delete(DatabaseAccessor.readString(db(), COLLECTION_TABLE), "CollectionGUID = ?", new String[]{nullToEmpty(collectionGuid)});
            // Hard-deletes the collection's looks and any look stored under the collection guid
            // itself, rather than marking them deleted.
            db().delete(LOOK_TABLE, "CollectionGUID = ? OR GUID = ?", new String[]{nullToEmpty(collectionGuid), nullToEmpty(collectionGuid)});
        });
    }

    /**
     * The whole payload is written as Gson JSON into CollectionMeta; CONFLICT_REPLACE replaces a
     * row that clashes on a unique key.
     */
    private static void saveCollection(String guid, Object payload) {
        ContentValues cv = new ContentValues();
        cv.put("CollectionGUID", guid);
        cv.put("CollectionMeta", GSON.toJson(payload));
        db().insertWithOnConflict(DatabaseAccessor.readString(db(), COLLECTION_TABLE), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads a public field named collectionGUID by reflection, since getField sees public fields
     * only; a payload without it, or a null value, gives "", and a null payload throws
     * NullPointerException from getClass.
     */
    private static String collectionGuidOf(Object payload) {
        try {
            Object guid = payload.getClass().getField("collectionGUID").get(payload);
            return guid == null ? "" : guid.toString();
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public static Completable insertCollectionAsync(Object payload) {
        // The guid is read on subscription, together with the save.
        return Completable.fromAction(() -> saveCollection(collectionGuidOf(payload), payload));
    }

    public static Completable updateCollectionAsync(Object payload) {
        return insertCollectionAsync(payload);
    }

    /** Records a downloaded item (look) as part of a collection. */
    public static Completable insertSubItemAsync(Object payload, String collectionGuid) {
        // The look updated is the one whose GUID equals the payload's collectionGUID field; its
        // CollectionGUID column is set to the collectionGuid argument.
        return Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("CollectionGUID", collectionGuid);
            db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{collectionGuidOf(payload)});
        });
    }

    // ---------------------------------------------------------------- skus and templates

    /** The palettes and patterns of a sku, of the sub types (all for none). */
    public static List<String> getSkuItems(String skuGuid, ItemSubType... subTypes) {
        // Palette ids, filtered by sub type, come first, then every pattern id of the sku; a null
        // or empty sub type array means all palettes.
        List<String> out = new ArrayList<>(getSkuPaletteIdsBySubTypes(skuGuid, subTypes == null ? null : Arrays.asList(subTypes)));
        out.addAll(strings("SELECT GUID FROM " + PatternPaletteTable.PATTERN_TABLE + " WHERE SkuGUID = ?", nullToEmpty(skuGuid)));
        return out;
    }

    /** Deletes the palettes, patterns and links of the skus, except the ids to keep; false on failure. */
    public static boolean deleteSkuTemplates(SQLiteDatabase db, Collection<String> skuIds, Set<String> keepIds) {
        // Per sku, collects palette and pattern ids not in keepIds, removes their links first and
        // then the rows, on the database passed in. A RuntimeException stops the remaining skus
        // and gives false, and nothing here rolls back the skus already done.
        try {
            prepare(db);
            for (String sku : skuIds) {
                List<String> palettes = new ArrayList<>();
                for (PaletteInfoDao.PaletteInfo p : PaletteInfoDao.query(db, "SkuGUID = ?", new String[]{sku}, null)) {
                    if (keepIds == null || !keepIds.contains(p.guid)) {
                        palettes.add(p.guid);
                    }
                }
                List<String> patterns = new ArrayList<>();
                for (PatternInfoDao.PatternInfo p : PatternInfoDao.query(db, "SkuGUID = ?", new String[]{sku}, null)) {
                    if (keepIds == null || !keepIds.contains(p.guid)) {
                        patterns.add(p.guid);
                    }
                }
                LipstickDao.deleteByPalettes(db, palettes);
                LipstickDao.deleteByPatterns(db, patterns);
                PaletteInfoDao.delete(db, palettes);
                PatternInfoDao.delete(db, patterns);
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "deleteSkuTemplates", e);
            return false;
        }
    }

    /** Deletes the built-in palettes, patterns and looks (they are set up again from the app). */
    public static void deleteAllDefaultTemplates(SQLiteDatabase db) {
        // Links first, then palette and pattern rows, then built-in looks, which are removed
        // outright instead of being marked deleted.
        prepare(db);
        String source = YMKPrimitiveData.SourceType.DEFAULT.name();
        List<String> palettes = PatternPaletteTable.queryStrings(db, "SELECT GUID FROM " + PatternPaletteTable.PALETTE_TABLE + " WHERE Source = ?",
                Collections.singletonList(source));
        List<String> patterns = PatternPaletteTable.queryStrings(db, "SELECT GUID FROM " + PatternPaletteTable.PATTERN_TABLE + " WHERE Source = ?",
                Collections.singletonList(source));
        LipstickDao.deleteByPalettes(db, palettes);
        LipstickDao.deleteByPatterns(db, patterns);
        PaletteInfoDao.delete(db, palettes);
        PatternInfoDao.delete(db, patterns);
        db.delete(LOOK_TABLE, "Source = ?", new String[]{source});
    }

    /** Adds again the templates downloaded earlier (each folder holding a makeup_template.xml). */
    public static void restoreDownloadTemplates2(SQLiteDatabase db, String folder) {
        // Only direct subfolders are scanned; listFiles gives null when the folder is missing or
        // unreadable, which ends the call. Each subfolder holding makeup_template.xml is imported
        // as a downloaded template, with a trailing separator added to its path.
        File[] dirs = new File(folder).listFiles(File::isDirectory);
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (new File(dir, "makeup_template.xml").isFile()) {
                insertTemplate(dir.getAbsolutePath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.DOWNLOAD, null);
            }
        }
    }

    /** Imports the template file of a folder (a look or items) into the database. */
    public static TemplateUtils.ProcessResult insertTemplate(String folder, String fileName, YMKPrimitiveData.SourceType source, Object transaction) {
        // Hands the folder, file name and source to TemplateUtils.insertTemplate and returns its
        // result.
        return TemplateUtils.insertTemplate(folder, fileName, source);
    }

    // ---------------------------------------------------------------- other content

    /** The fun sticker of a look (its folder's sticker), or FunStickerTemplate.NONE. */
    public static ListenableFuture<FunStickerTemplate> getFunStickerTemplate(String guid, boolean supported) {
        // Answers with an already-completed future; the sticker is the "sticker" subfolder of the
        // look's Path, and supported false, a missing look or a missing folder give
        // FunStickerTemplate.NONE. The folder check runs on the calling thread.
        LookRow row = supported ? lookRow(guid) : null;
        if (row == null || TextUtils.isEmpty(row.path)) {
            return Futures.immediateFuture(FunStickerTemplate.NONE);
        }
        File sticker = new File(row.path, "sticker");
        return Futures.immediateFuture(sticker.isDirectory() ? new FunStickerTemplate(guid, sticker.getAbsolutePath()) : FunStickerTemplate.NONE);
    }

    // ---------------------------------------------------------------- more lookups

    /** The effects of a look. */
    public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.PrimitiveKind look) {
        return getEffectsOfLook(look);
    }

    /** The setting the live camera last applied for a feature (by BeautyMode or its name), or null. */
    public static Object resolveSetting(Object feature) {
        // The feature may be a BeautyMode or its name's text, with unknown text giving UNDEFINED.
        // A stored "setting" wins; otherwise the feature's last "effect", or null.
        BeautyMode mode = feature instanceof BeautyMode ? (BeautyMode) feature : beautyModeOf(String.valueOf(feature));
        Object setting = getLastApplied("setting", mode);
        return setting != null ? setting : getLastApplied("effect", mode);
    }

    public static Object lookup(Object feature) {
        return resolveSetting(feature);
    }

    public static Single<List<String>> getPatternIdsSingle(String paletteId, YMKPrimitiveData.SourceType source) {
        // The link query for the palette's patterns of one source, run on subscription.
        return Single.fromCallable(() -> getPatternIds(paletteId, source));
    }

    public static Single<List<YMKPrimitiveData.ColorEntry>> getColorsSingle(String paletteId, String patternId) {
        // Starts from the palette's stored colors and overwrites their intensities, position by
        // position, with those on the pattern–palette link; the entries are freshly parsed
        // objects, so the stored palette row is unchanged. Example: colors at [50, 50, 50] and
        // link "80,60" give [80, 60, 50].
        return Single.fromCallable(() -> {
            List<YMKPrimitiveData.ColorEntry> colors = getColorsOfPalette(getPaletteById(paletteId));
            TemplateConstsBridge.applyIntensities(colors, getIntensities(patternId, paletteId));
            return colors;
        });
    }

    /** The color-index groups of the links of patterns of one type (feature). */
    public static Query<List<String>> getPatternValuesAsync(String type, YMKPrimitiveData.SourceType source) {
        // The type text becomes a BeautyMode; for every pattern of that feature (and source, when
        // given) each link's color-index text is collected once, in first-seen order, with one
        // link query per pattern, all on the calling thread.
        Set<String> out = new LinkedHashSet<>();
        for (String patternId : patternIds(beautyModeOf(type), source)) {
            for (MakeupPattern link : LipstickDao.queryByPattern(db(), patternId)) {
                if (!TextUtils.isEmpty(link.getPaletteColorIndex())) {
                    out.add(link.getPaletteColorIndex());
                }
            }
        }
        return new Query<>(new ArrayList<>(out));
    }

    /** The guid of the look the export parameter names (a look guid or a look file's folder). */
    public static ListenableFuture<String> getLookGuidAsync(Object param) {
        // The parameter's text is tried as a look guid first, then as a look's Path; a null
        // parameter is queried as "". The first match by path wins, no match gives "", and the
        // future is already complete.
        String text = param == null ? "" : String.valueOf(param);
        if (hasLook(text)) {
            return Futures.immediateFuture(text);
        }
        List<String> byPath = strings("SELECT GUID FROM " + LOOK_TABLE + " WHERE Path = ? AND IsDeleted = 0", text);
        return Futures.immediateFuture(byPath.isEmpty() ? "" : byPath.get(0));
    }

    /** The downloaded collage templates of an event. */
    public static List<face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource.Template> getCollageTemplates(String eventId) {
        // Guids come from the readable database, not db(); the collage objects are then fetched
        // from the collage template source by those guids.
        List<String> guids = new ArrayList<>(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.EventTemplateDao
                .getTemplateGuids(DatabaseAccessor.getReadableDatabase3(), nullToEmpty(eventId)));
        return new ArrayList<>(face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource
                .getInstance().getCollagesByGuids(guids));
    }

    public static Single<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo> getCollectionAsync(String guid) {
        // A linear scan of all collections; a guid not found fails the Single with
        // IllegalStateException.
        return Single.fromCallable(() -> {
            for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo info : allCollections()) {
                if (info.getCollectionGUID().equals(guid)) {
                    return info;
                }
            }
            throw new IllegalStateException("no collection " + guid);
        });
    }

    public static Single<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo>> getAllCollectionsAsync() {
        return Single.fromCallable(PanelDataCenter::allCollections);
    }

    /**
     * is_read is read only when the table has that column, and a missing column means false; a
     * null CollectionMeta becomes "", and try-with-resources closes the cursor.
     */
    private static Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo> allCollections() {
        List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo> out = new ArrayList<>();
        try (Cursor c = db().query(COLLECTION_TABLE, null, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                out.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo(
                        c.getString(c.getColumnIndexOrThrow("CollectionGUID")),
                        nullToEmpty(c.getString(c.getColumnIndexOrThrow("CollectionMeta"))),
                        c.getColumnIndex("is_read") >= 0 && c.getInt(c.getColumnIndex("is_read")) > 0));
            }
        }
        return out;
    }

    /** The stored sub items (looks, palettes, patterns) of all makeup collections. */
    public static Single<List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionSubItemInfo>> getCollectionItemsAsync() {
        return Single.fromCallable(() -> face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.MakeupCollectionDao2.getAll(db()));
    }

    /** Removes the looks of collections that are no longer stored (when subscribed to). */
    public static io.reactivex.Completable syncIapCollectionDeletes() {
        // Hard-deletes look rows naming a collection guid that the collection table no longer
        // holds; looks with a null or empty CollectionGUID stay. Example: a look with
        // CollectionGUID "c1" goes once the c1 row is gone.
        return io.reactivex.Completable.fromAction(() -> db().delete(LOOK_TABLE, "CollectionGUID IS NOT NULL AND CollectionGUID != '' AND CollectionGUID NOT IN (SELECT CollectionGUID FROM "
                + COLLECTION_TABLE + ")", null));
    }

    /** Marks the looks of stored collections as collection looks (when subscribed to). */
    public static io.reactivex.Completable syncIapCollectionItems() {
        // Sets Type to the stored form "makeup_collection" for every look whose CollectionGUID is
        // in the collection table, rows marked deleted included.
        return io.reactivex.Completable.fromAction(() -> {
            ContentValues cv = new ContentValues();
            cv.put("Type", LookType.MAKEUP_COLLECTION.name);
            db().update(LOOK_TABLE, cv, "CollectionGUID IN (SELECT CollectionGUID FROM " + COLLECTION_TABLE + ")", null);
        });
    }

    /** Saves a look's thumbnail into its folder and records it; the future gives the file. */
    /** Saves the look's thumbnail (a new look is stored as user-made) and gives the look's guid. */
    public static ListenableFuture<String> exportLookThumbnail(String lookGuid, String lookName, android.graphics.Bitmap bitmap,
                                                             SupportMode mode, Object dataCenter, Object orientation, boolean save) {
        // The folder is the stored look's Path when it has one, otherwise look/<guid> under the
        // download folder. With save false or no bitmap nothing is written and the guid still
        // comes back; folder or file failures become a failed future instead of a thrown
        // exception.
        try {
            LookRow row = lookRow(lookGuid);
            File folder = row != null && !TextUtils.isEmpty(row.path) ? new File(row.path)
                    : new File(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper.getDownloadFolder(), "look" + File.separator + lookGuid);
            File file = new File(folder, "thumbnail.jpg");
            if (save && bitmap != null) {
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new java.io.IOException("cannot make " + folder);
                }
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                    // JPEG at quality 90, overwriting any earlier thumbnail.jpg in the folder.
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                }
                ContentValues cv = new ContentValues();
                cv.put("Thumbnail", file.getAbsolutePath());
                if (!TextUtils.isEmpty(lookName)) {
                    cv.put("Name", lookName);
                }
                cv.put("SupportMode", (mode == null ? SupportMode.ALL : mode).name());
                // A new look goes through putLook as USERMADE and CUSTOM, with the folder as its
                // Path and no effects, stored as "[]"; the values built above are used only for an
                // existing look, which gets its Thumbnail, SupportMode and, when given, Name
                // updated.
                if (row == null) {
                    putLook(lookGuid, LookType.USERMADE, YMKPrimitiveData.SourceType.CUSTOM, mode, lookName, file.getAbsolutePath(), folder.getAbsolutePath(), null);
                } else {
                    db().update(LOOK_TABLE, cv, "GUID = ?", new String[]{nullToEmpty(lookGuid)});
                }
            }
            return Futures.immediateFuture(lookGuid);
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** Puts intensities on colors, in order (extra colors keep theirs). */
    private static final class TemplateConstsBridge {
        /**
         * Walks up to the shorter of the two lists, and a null entry leaves its color alone.
         * Example: three colors and intensities [80, null] change only the first color, to 80.
         */
        static void applyIntensities(List<YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities) {
            if (intensities == null) {
                return;
            }
            for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
                if (intensities.get(i) != null) {
                    colors.get(i).setIntensity(intensities.get(i).intValue());
                }
            }
        }
    }

    // ---------------------------------------------------------------- sku sets

    /** Sku sets (sets of skus shown together, with their supported patterns), as stored from the server. */
    public static final class SkuSetSync {
        private SkuSetSync() {
        }

        /**
         * Three tables: sets keyed by SkuSetId, their items with no key (the same item can be
         * inserted twice unless the set's rows are cleared first), and supported patterns keyed by
         * set and pattern together.
         */
        static void prepare(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS SkuSet (SkuSetId TEXT PRIMARY KEY, GUID TEXT, Type TEXT, Name TEXT, Thumbnail TEXT, "
                    + "ShoppingUrl TEXT, LastModified INTEGER DEFAULT 0, Hidden INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS SkuSetItem (SkuSetId TEXT NOT NULL, SkuGUID TEXT, SkuItemGUID TEXT, PaletteGUID TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS SkuSetPattern (SkuSetGUID TEXT NOT NULL, PatternGUID TEXT NOT NULL, Metadata TEXT, "
                    + "PRIMARY KEY (SkuSetGUID, PatternGUID))");
        }

        /**
         * db() plus the sku set tables, so any sku set method may be the first one called.
         */
        static SQLiteDatabase sdb() {
            SQLiteDatabase db = db();
            prepare(db);
            return db;
        }

        /** Stores the sets (replacing stored ones of the same id); when asked, drops the items and patterns stored before. */
        public static Completable addSkuSets(Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2> sets, boolean replace) {
            // Each set row is replaced by id, with its GUID column set to the id too; with
            // replace, the set's old items and patterns are deleted before the new ones go in.
            // Items are plain inserts, so without replace a repeated call adds the same item rows
            // again, while patterns replace on their key.
            return Completable.fromAction(() -> {
                SQLiteDatabase db = sdb();
                for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2 set : sets) {
                    ContentValues cv = new ContentValues();
                    cv.put("SkuSetId", set.skuSetId);
                    cv.put("GUID", set.skuSetId);
                    cv.put("Type", set.type);
                    cv.put("Name", set.name);
                    cv.put("Thumbnail", set.thumbnail);
                    cv.put("ShoppingUrl", set.shoppingUrl);
                    cv.put("LastModified", set.lastModified);
                    db.insertWithOnConflict("SkuSet", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    if (replace) {
                        db.delete("SkuSetItem", "SkuSetId = ?", new String[]{set.skuSetId});
                        db.delete("SkuSetPattern", "SkuSetGUID = ?", new String[]{set.skuSetId});
                    }
                    for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuItemRef item : set.getItems()) {
                        ContentValues iv = new ContentValues();
                        iv.put("SkuSetId", set.skuSetId);
                        iv.put("SkuGUID", item.skuGuid);
                        iv.put("SkuItemGUID", item.itemGuid);
                        // PaletteGUID takes the item guid as well, so SkuSetHelper reads the item
                        // guid back in both columns.
                        iv.put("PaletteGUID", item.itemGuid);
                        db.insert("SkuSetItem", null, iv);
                    }
                    for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SupportedPattern pattern : set.getSupportedPatterns()) {
                        ContentValues pv = new ContentValues();
                        pv.put("SkuSetGUID", set.skuSetId);
                        pv.put("PatternGUID", pattern.patternGuid);
                        // The whole supported-pattern object is stored as Gson JSON in the
                        // Metadata column.
                        pv.put("Metadata", GSON.toJson(pattern));
                        db.insertWithOnConflict("SkuSetPattern", null, pv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            });
        }

        /** The stored sku sets among the guids (a new, changeable set). */
        public static Single<Set<String>> getSkuSetIdsAsync(Collection<String> guids) {
            // sdb is called for its table creation; each guid may match by SkuSetId or by GUID,
            // and the set keeps each id once in first-seen order. Guids not stored add nothing.
            return Single.fromCallable(() -> {
                Set<String> out = new LinkedHashSet<>();
                sdb();
                for (String guid : guids) {
                    out.addAll(strings("SELECT SkuSetId FROM SkuSet WHERE SkuSetId = ? OR GUID = ?", guid, guid));
                }
                return out;
            });
        }

        /** A pattern's metadata with the ombre range, ombre line offset and color references replaced. */
        public static Map<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys, String> buildPatternMetadataWith(
                Object original, String ombreRange, String ombreLineOffset, String colorReferences) {
            // Starts from a copy of the original's metadata only when the original is a
            // SkuSetSupportedPattern, then always sets the three keys; EnumMap accepts null
            // values, so a null argument is stored as a null entry.
            Map<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys, String> out =
                    new java.util.EnumMap<>(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.class);
            if (original instanceof face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern) {
                out.putAll(((face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern) original).getMetadata());
            }
            out.put(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
            out.put(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
            out.put(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
            return out;
        }

        /** Stores a supported pattern of a sku set (replacing the stored one). */
        public static Completable updateSkuSetPatternAsync(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern pattern) {
            // Metadata here is the metadata map alone written as JSON, whereas addSkuSets stores
            // the whole server pattern object.
            return Completable.fromAction(() -> {
                ContentValues pv = new ContentValues();
                pv.put("SkuSetGUID", pattern.getSkuSetGuid());
                pv.put("PatternGUID", pattern.getPatternGuid());
                pv.put("Metadata", GSON.toJson(pattern.getMetadata()));
                sdb().insertWithOnConflict("SkuSetPattern", null, pv, SQLiteDatabase.CONFLICT_REPLACE);
            });
        }
    }

    /** Reads the stored sku sets. */
    public static final class SkuSetHelper {
        private SkuSetHelper() {
        }

        /**
         * Items in insertion order, with null columns read as "".
         */
        public static Single<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem>> getSkuSetItemsAsync(String skuSetId) {
            return Single.fromCallable(() -> {
                List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem> out = new ArrayList<>();
                try (Cursor c = SkuSetSync.sdb().query("SkuSetItem", null, "SkuSetId = ?", new String[]{nullToEmpty(skuSetId)}, null, null, "rowid")) {
                    while (c.moveToNext()) {
                        out.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem(
                                nullToEmpty(c.getString(c.getColumnIndexOrThrow("SkuGUID"))), nullToEmpty(c.getString(c.getColumnIndexOrThrow("SkuItemGUID"))),
                                nullToEmpty(c.getString(c.getColumnIndexOrThrow("PaletteGUID")))));
                    }
                }
                return out;
            });
        }

        /**
         * Each row becomes a supported pattern built from the requested set id, the row's pattern
         * guid and its Metadata column as metadataOf reads it.
         */
        public static Single<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern>> getSkuSetPatternsAsync(String skuSetId) {
            return Single.fromCallable(() -> {
                List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern> out = new ArrayList<>();
                try (Cursor c = SkuSetSync.sdb().query("SkuSetPattern", null, "SkuSetGUID = ?", new String[]{nullToEmpty(skuSetId)}, null, null, "rowid")) {
                    while (c.moveToNext()) {
                        out.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.Builder(nullToEmpty(skuSetId))
                                .setPatternGuid(nullToEmpty(c.getString(c.getColumnIndexOrThrow("PatternGUID"))))
                                .setMetadata(metadataOf(c.getString(c.getColumnIndexOrThrow("Metadata"))))
                                .build());
                    }
                }
                return out;
            });
        }

        /**
         * For each key, tries the constant name and then its lower-case form; when both are
         * present the lower-case one is read last and wins. Keys found in neither are left out,
         * and bad JSON gives an empty map.
         */
        private static Map<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys, String> metadataOf(String json) {
            Map<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys, String> out =
                    new java.util.EnumMap<>(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.class);
            JSONObject o = ext(json);
            for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys key
                    : face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern.MetadataKeys.values()) {
                String[] names = {key.name(), key.name().toLowerCase(Locale.US)};
                for (String name : names) {
                    if (o.has(name)) {
                        out.put(key, o.optString(name));
                    }
                }
            }
            return out;
        }

        /** The stored sku sets of a type, as one list. */
        public static Observable<List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet>> getSkuSetsAsync(String type) {
            // defer reads the table on each subscription and emits all rows as one list; Type
            // matches ignoring case (COLLATE NOCASE), and LastModified is narrowed from long to
            // int.
            return io.reactivex.Observable.defer(() -> {
                List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet> out = new ArrayList<>();
                try (Cursor c = SkuSetSync.sdb().query("SkuSet", null, "Type = ? COLLATE NOCASE", new String[]{nullToEmpty(type)}, null, null, "rowid")) {
                    while (c.moveToNext()) {
                        String id = nullToEmpty(c.getString(c.getColumnIndexOrThrow("SkuSetId")));
                        out.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet(id,
                                nullToEmpty(c.getString(c.getColumnIndexOrThrow("GUID"))), nullToEmpty(type), "",
                                new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet.Info(
                                        nullToEmpty(c.getString(c.getColumnIndexOrThrow("Name"))), nullToEmpty(c.getString(c.getColumnIndexOrThrow("Thumbnail"))),
                                        nullToEmpty(c.getString(c.getColumnIndexOrThrow("ShoppingUrl")))),
                                "", "", (int) c.getLong(c.getColumnIndexOrThrow("LastModified")), 0L,
                                c.getInt(c.getColumnIndexOrThrow("Hidden")) != 0));
                    }
                }
                return io.reactivex.Observable.just(out);
            });
        }

        /** Stores the server's sku sets, dropping stored ones it no longer lists. */
        public static Completable syncSkuSetDBWithServerAsync(Iterable<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2> sets) {
            // The server's sets are copied when this is called. On subscription, stored sets,
            // items and patterns whose ids are not in the list are deleted, and andThen stores the
            // list through addSkuSets with replace only after that deletion completes. An empty
            // list passes a null where clause, which deletes every row of the three tables.
            List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2> list = new ArrayList<>();
            for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2 set : sets) {
                list.add(set);
            }
            return io.reactivex.Completable.fromAction(() -> {
                SQLiteDatabase db = SkuSetSync.sdb();
                List<String> keep = new ArrayList<>();
                for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse.SkuSet2 set : list) {
                    keep.add(set.skuSetId);
                }
                String where = keep.isEmpty() ? null : "SkuSetId NOT IN (" + PatternPaletteTable.placeholders(keep.size()) + ")";
                String[] args = keep.isEmpty() ? null : keep.toArray(new String[0]);
                db.delete("SkuSet", where, args);
                db.delete("SkuSetItem", where, args);
                // The pattern table names its set column SkuSetGUID, so its clause is built
                // separately; the same id arguments bind to it.
                db.delete("SkuSetPattern", keep.isEmpty() ? null : "SkuSetGUID NOT IN (" + PatternPaletteTable.placeholders(keep.size()) + ")", args);
            }).andThen(SkuSetSync.addSkuSets(list, true));
        }
    }
}
