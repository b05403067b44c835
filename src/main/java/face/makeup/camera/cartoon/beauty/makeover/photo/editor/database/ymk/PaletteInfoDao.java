/*
 * Reads and writes palette rows, mapping each row to an immutable PaletteInfo and back. get, query
 * and insertOrReplace call PatternPaletteTable.prepare on the database before they touch the
 * table. update, delete, the sku query and the non-removable query pass the table name to
 * PatternPaletteTable helpers instead. PaletteInfo.toContentValues and fromCursor use the same
 * column names, so a stored palette reads back with the same values, except that null text comes
 * back as an empty string.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The palette rows: one per palette (a set of colors of a makeup feature). */
public final class PaletteInfoDao {
    /**
     * Palette rows live in the table whose name PatternPaletteTable holds, so this class and the
     * PatternPaletteTable helpers it calls work on one table.
     */
    private static final String TABLE = PatternPaletteTable.PALETTE_TABLE;

    private PaletteInfoDao() {
    }

    /** One palette row; colors is the palette's color entries as stored (JSON). */
    public static final class PaletteInfo {
        public final String guid;
        public final String type;
        public final String source;
        public final String skuGuid;
        public final String skuItemGuid;
        public final String name;
        /** The shade number shown with the palette. */
        public final String colorNumber;
        public final int colorCount;
        public final String colors;
        public final String supportMode;
        /**
         * A palette stored with deletable false gets IsDeletable 0 and is listed by
         * getNotRemovablePaletteIds.
         */
        public final boolean deletable;
        public final boolean isNew;
        public final boolean liveSupported;
        public final String ext;

        public PaletteInfo(String guid, String type, String source, String skuGuid, String skuItemGuid, String name,
                           String colorNumber, int colorCount, String colors, String supportMode, boolean deletable,
                           boolean isNew, boolean liveSupported, String ext) {
            this.guid = guid;
            this.type = type;
            this.source = source;
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.name = name;
            this.colorNumber = colorNumber;
            this.colorCount = colorCount;
            this.colors = colors;
            this.supportMode = supportMode;
            this.deletable = deletable;
            this.isNew = isNew;
            this.liveSupported = liveSupported;
            this.ext = ext;
        }

        public String getGuid() {
            return guid;
        }

        public String getColorNumber() {
            return colorNumber;
        }

        /**
         * Builds the row insertOrReplace writes; the keys are the column names fromCursor reads
         * back.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("GUID", guid);
            cv.put("Type", type);
            cv.put("Source", source);
            cv.put("SkuGUID", skuGuid);
            cv.put("SkuItemGUID", skuItemGuid);
            cv.put("Name", name);
            cv.put("ColorNumber", colorNumber);
            cv.put("ColorCount", colorCount);
            cv.put("Colors", colors);
            cv.put("SupportMode", supportMode);
            // Booleans are stored as 1 or 0, and fromCursor turns any nonzero value back into
            // true.
            cv.put("IsDeletable", deletable ? 1 : 0);
            cv.put("IsNew", isNew ? 1 : 0);
            cv.put("LiveSupported", liveSupported ? 1 : 0);
            cv.put("Ext", ext);
            return cv;
        }
    }

    public static PaletteInfo get(SQLiteDatabase db, String guid) {
        PatternPaletteTable.prepare(db);
        // A null guid is bound as an empty string instead of a null argument. Only the first
        // matching row is used, and no match gives null.
        try (Cursor cursor = db.query(TABLE, null, "GUID = ?", new String[]{guid == null ? "" : guid}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    public static PaletteInfo getPaletteInfo(SQLiteDatabase db, String guid) {
        return get(db, guid);
    }

    /** The rows matching a where clause whose values are given as arguments. */
    public static List<PaletteInfo> query(SQLiteDatabase db, String where, String[] args, String orderBy) {
        PatternPaletteTable.prepare(db);
        List<PaletteInfo> out = new ArrayList<>();
        // Without an orderBy the rows come back in rowid order.
        try (Cursor cursor = db.query(TABLE, null, where, args, null, null, orderBy == null ? "rowid" : orderBy)) {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        }
        return out;
    }

    public static long insertOrReplace(SQLiteDatabase db, PaletteInfo info) {
        PatternPaletteTable.prepare(db);
        // With CONFLICT_REPLACE, a row that clashes with an existing row on a unique constraint
        // replaces that row, so saving a palette again overwrites it. The result is the new row
        // id, or -1 when the insert fails.
        return db.insertWithOnConflict(TABLE, null, info.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int update(SQLiteDatabase db, String guid, ContentValues values) {
        return PatternPaletteTable.updateByGuid(db, TABLE, guid, values);
    }

    public static int delete(SQLiteDatabase db, Collection<String> guids) {
        return PatternPaletteTable.deleteByGuids(db, TABLE, guids);
    }

    /** The palettes that may not be removed (built-in ones). */
    public static List<String> getNotRemovablePaletteIds(SQLiteDatabase db) {
        return PatternPaletteTable.queryStrings(db, "SELECT GUID FROM " + TABLE + " WHERE IsDeletable = 0", new ArrayList<>());
    }

    /** The skus of the palettes, each once (palettes without a sku are skipped). */
    public static List<String> getSkuIds(SQLiteDatabase db, List<String> guids) {
        return PatternPaletteTable.querySkuIds(db, TABLE, guids);
    }

    /**
     * Reads the row the cursor is on, so the cursor must already be positioned, as get does with
     * moveToFirst and query with moveToNext. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    static PaletteInfo fromCursor(Cursor c) {
        return new PaletteInfo(readString(c, "GUID"), readString(c, "Type"), readString(c, "Source"), readString(c, "SkuGUID"), readString(c, "SkuItemGUID"),
                readString(c, "Name"), readString(c, "ColorNumber"), c.getInt(c.getColumnIndexOrThrow("ColorCount")), readString(c, "Colors"),
                readString(c, "SupportMode"), readInt(c, "IsDeletable") != 0, readInt(c, "IsNew") != 0, readInt(c, "LiveSupported") != 0, readString(c, "Ext"));
    }

    private static String readString(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Null text becomes an empty string, so text fields read from the database are never null.
        // For example, a palette saved with a null ext reads back with ext equal to "".
        return c.isNull(index) ? "" : c.getString(index);
    }

    private static int readInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
