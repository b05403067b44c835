/*
 * Maps rows of the pattern table to PatternInfo objects and back. Reads go through fromCursor,
 * which turns text columns into strings (null as "") and the 0/1 integer flags into booleans.
 * Writes use PatternInfo.toContentValues and replace any row with the same GUID. Update, delete
 * and the sku lookup are handed to PatternPaletteTable helpers keyed on GUID, and each path that
 * touches the database first makes sure the tables exist.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The pattern rows: one per pattern (a shape, mask set or texture of a makeup feature). */
public final class PatternInfoDao {
    /**
     * The table's schema is created by PatternPaletteTable.prepare, so the column names used below
     * must match it.
     */
    private static final String TABLE = PatternPaletteTable.PATTERN_TABLE;

    private PatternInfoDao() {
    }

    /** One pattern row. */
    public static final class PatternInfo {
        public final String guid;
        /** The feature (makeup type) the pattern belongs to. */
        public final String type;
        public final String category;
        public final String source;
        public final String skuGuid;
        public final String skuItemGuid;
        /** The name as stored (a localized-name XML/JSON text or a plain name). */
        public final String name;
        /**
         * Always the same text as name. toContentValues does not write it, so it lives only in
         * memory.
         */
        public final String displayName;
        public final String thumbnail;
        public final String supportMode;
        public final String textureSupportedMode;
        /**
         * Stored as IsDeletable 0/1. Rows with 0 are the ones getNotRemovableIds returns.
         */
        public final boolean deletable;
        public final boolean isNew;
        /**
         * Stored as IsPromotion. FeatureNameLoader passes it into TemplateInfo together with the
         * guid and name.
         */
        public final boolean promotion;
        public final boolean liveSupported;
        public final String ext;

        public PatternInfo(String guid, String type, String category, String source, String skuGuid, String skuItemGuid,
                           String name, String thumbnail, String supportMode, String textureSupportedMode,
                           boolean deletable, boolean isNew, boolean promotion, boolean liveSupported, String ext) {
            this.guid = guid;
            this.type = type;
            this.category = category;
            this.source = source;
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.name = name;
            this.displayName = name;
            this.thumbnail = thumbnail;
            this.supportMode = supportMode;
            this.textureSupportedMode = textureSupportedMode;
            this.deletable = deletable;
            this.isNew = isNew;
            this.promotion = promotion;
            this.liveSupported = liveSupported;
            this.ext = ext;
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        /**
         * Puts all fifteen stored columns, so insertOrReplace overwrites every column of an
         * existing row. A null text field is stored as SQL NULL and reads back as "".
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("GUID", guid);
            cv.put("Type", type);
            cv.put("Category", category);
            cv.put("Source", source);
            cv.put("SkuGUID", skuGuid);
            cv.put("SkuItemGUID", skuItemGuid);
            cv.put("Name", name);
            cv.put("Thumbnail", thumbnail);
            cv.put("SupportMode", supportMode);
            cv.put("TextureSupportedMode", textureSupportedMode);
            cv.put("IsDeletable", deletable ? 1 : 0);
            cv.put("IsNew", isNew ? 1 : 0);
            cv.put("IsPromotion", promotion ? 1 : 0);
            cv.put("LiveSupported", liveSupported ? 1 : 0);
            cv.put("Ext", ext);
            return cv;
        }
    }

    public static PatternInfo get(SQLiteDatabase db, String guid) {
        PatternPaletteTable.prepare(db);
        // A null guid is bound as "", so it finds a row only if one has an empty GUID. GUID is the
        // primary key, so at most one row matches.
        try (Cursor cursor = db.query(TABLE, null, "GUID = ?", new String[]{guid == null ? "" : guid}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    public static PatternInfo getPatternInfo(SQLiteDatabase db, String guid) {
        return get(db, guid);
    }

    public static boolean exists(SQLiteDatabase db, String guid) {
        return get(db, guid) != null;
    }

    /** The rows matching a where clause whose values are given as arguments. */
    public static List<PatternInfo> query(SQLiteDatabase db, String where, String[] args, String orderBy) {
        PatternPaletteTable.prepare(db);
        List<PatternInfo> out = new ArrayList<>();
        // The where clause and args go to SQLiteDatabase.query unchanged, so a null where returns
        // every row. With no orderBy, rows come in rowid order.
        try (Cursor cursor = db.query(TABLE, null, where, args, null, null, orderBy == null ? "rowid" : orderBy)) {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        }
        return out;
    }

    public static long insertOrReplace(SQLiteDatabase db, PatternInfo info) {
        PatternPaletteTable.prepare(db);
        // A row with the same GUID is deleted and the new one inserted. The call returns the new
        // row id, or -1 on error.
        return db.insertWithOnConflict(TABLE, null, info.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int update(SQLiteDatabase db, String guid, ContentValues values) {
        // Only the keys present in values change. Returns the number of rows updated, which is 0
        // when no row has that guid.
        return PatternPaletteTable.updateByGuid(db, TABLE, guid, values);
    }

    public static int delete(SQLiteDatabase db, Collection<String> guids) {
        // Returns 0 without touching the database for a null or empty collection; otherwise it
        // returns the number of rows deleted.
        return PatternPaletteTable.deleteByGuids(db, TABLE, guids);
    }

    /** The patterns that may not be removed (built-in ones). */
    public static List<String> getNotRemovableIds(SQLiteDatabase db) {
        return PatternPaletteTable.queryStrings(db, "SELECT GUID FROM " + TABLE + " WHERE IsDeletable = 0", new ArrayList<>());
    }

    /** The skus of the patterns, each once (patterns without a sku are skipped). */
    public static List<String> getSkuIds(SQLiteDatabase db, List<String> guids) {
        return PatternPaletteTable.querySkuIds(db, TABLE, guids);
    }

    /**
     * Reads columns by name, so the cursor must hold every pattern column (query passes null to
     * select all), or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    static PatternInfo fromCursor(Cursor c) {
        return new PatternInfo(readString(c, "GUID"), readString(c, "Type"), readString(c, "Category"), readString(c, "Source"), readString(c, "SkuGUID"),
                readString(c, "SkuItemGUID"), readString(c, "Name"), readString(c, "Thumbnail"), readString(c, "SupportMode"), readString(c, "TextureSupportedMode"),
                readInt(c, "IsDeletable") != 0, readInt(c, "IsNew") != 0, readInt(c, "IsPromotion") != 0, readInt(c, "LiveSupported") != 0, readString(c, "Ext"));
    }

    private static String readString(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // A stored NULL and an empty string both read back as "".
        return c.isNull(index) ? "" : c.getString(index);
    }

    private static int readInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
