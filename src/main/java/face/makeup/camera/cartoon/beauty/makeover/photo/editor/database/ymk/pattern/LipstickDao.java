/*
 * Reads and writes the pattern-palette link table through static calls on one SQLiteDatabase. Each
 * method makes sure the pattern, palette and link tables exist before querying, either by calling
 * PatternPaletteTable.prepare itself or through PatternPaletteTable.queryStrings, which also
 * prepares them, so callers need no setup step. Whole rows come back as MakeupPattern objects
 * built by fromCursor, and id lookups come back as plain strings. Null ids are bound as the empty
 * string. Methods that take id collections return an empty result or 0, without a query, when the
 * collection is null or empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The pattern-palette link rows (MakeupPattern): which palettes a pattern is used with and the
 * settings of each pair.
 */
public final class LipstickDao {
    /**
     * Uses the same table name as PatternPaletteTable, so both classes work on the same rows.
     */
    private static final String TABLE = PatternPaletteTable.TABLE;

    private LipstickDao() {
    }

    /** Every link row, in insertion order. */
    public static List<MakeupPattern> queryAll(SQLiteDatabase db) {
        PatternPaletteTable.prepare(db);
        List<MakeupPattern> out = new ArrayList<>();
        // Ordering by rowid gives insertion order. A replacing insert deletes the old row and adds
        // a new one, so a replaced link's place in this order can change.
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        }
        return out;
    }

    /** Inserts or replaces the link of the pattern's pattern and palette; the row id, or -1. */
    public static long insert(SQLiteDatabase db, MakeupPattern pattern) {
        PatternPaletteTable.prepare(db);
        // The conflict is on the (PatternGUID, PaletteGUID) primary key, so a second insert for
        // the same pair overwrites every column of the first. insertWithOnConflict returns -1 on
        // error.
        return db.insertWithOnConflict(TABLE, null, pattern.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The link of one pattern and palette, or null. */
    public static MakeupPattern query(SQLiteDatabase db, String patternId, String paletteId) {
        PatternPaletteTable.prepare(db);
        // A null id is bound as "", so it matches only rows whose id is the empty string, not
        // every row. The primary key allows at most one row per pair.
        try (Cursor cursor = db.query(TABLE, null, "PatternGUID = ? AND PaletteGUID = ?",
                new String[]{nonNull(patternId), nonNull(paletteId)}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    /** The links of one pattern. */
    public static List<MakeupPattern> queryByPattern(SQLiteDatabase db, String patternId) {
        PatternPaletteTable.prepare(db);
        List<MakeupPattern> out = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, null, "PatternGUID = ?", new String[]{nonNull(patternId)}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        }
        return out;
    }

    /** The links of one palette, optionally of one source. */
    public static List<MakeupPattern> getPatternsOfPalette(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        PatternPaletteTable.prepare(db);
        List<MakeupPattern> out = new ArrayList<>();
        // The source is compared by its enum name() against the link row's own Source column. A
        // null source drops that condition, so links of every source are returned.
        String where = source == null ? "PaletteGUID = ?" : "PaletteGUID = ? AND Source = ?";
        String[] args = source == null ? new String[]{nonNull(paletteId)} : new String[]{nonNull(paletteId), source.name()};
        try (Cursor cursor = db.query(TABLE, null, where, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        }
        return out;
    }

    /** The effects stored for a pattern and palette; emptyEffects when there is no such link. */
    public static MakeupPattern.MakeupEffects queryEffects(SQLiteDatabase db, String patternId, String paletteId) {
        // queryStrings skips null cells, so a link whose extra column is null gives an empty list
        // and thus emptyEffects, the same result as having no link at all.
        List<String> extra = PatternPaletteTable.queryStrings(db, "SELECT extra FROM " + TABLE
                + " WHERE PatternGUID = ? AND PaletteGUID = ?", java.util.Arrays.asList(nonNull(patternId), nonNull(paletteId)));
        return extra.isEmpty() ? MakeupPattern.emptyEffects : MakeupPattern.fromJson(extra.get(0));
    }

    /**
     * Same result as queryEffects under another name.
     */
    public static MakeupPattern.MakeupEffects getMakeupEffects(SQLiteDatabase db, String patternId, String paletteId) {
        return queryEffects(db, patternId, paletteId);
    }

    /** The palettes linked to any of the patterns, each once. */
    public static List<String> getPaletteIds(SQLiteDatabase db, List<String> patternIds) {
        // Returns the shared empty list without touching the database.
        if (patternIds == null || patternIds.isEmpty()) {
            return Collections.emptyList();
        }
        // For example, ids [a, b] give "PatternGUID IN (?, ?)" with a and b bound in that order.
        // DISTINCT drops repeats, and with no ORDER BY the result order is whatever SQLite yields.
        return PatternPaletteTable.queryStrings(db, "SELECT DISTINCT PaletteGUID FROM " + TABLE + " WHERE PatternGUID IN ("
                + PatternPaletteTable.placeholders(patternIds.size()) + ")", new ArrayList<>(patternIds));
    }

    /** The patterns linked to any of the palettes, each once. */
    public static List<String> getPatternIds(SQLiteDatabase db, List<String> paletteIds) {
        // Mirrors getPaletteIds: palette ids in, distinct pattern ids out, and empty when no ids
        // are given.
        if (paletteIds == null || paletteIds.isEmpty()) {
            return Collections.emptyList();
        }
        return PatternPaletteTable.queryStrings(db, "SELECT DISTINCT PatternGUID FROM " + TABLE + " WHERE PaletteGUID IN ("
                + PatternPaletteTable.placeholders(paletteIds.size()) + ")", new ArrayList<>(paletteIds));
    }

    /** The patterns linked to a palette, optionally of one source. */
    public static List<String> getPatternIds(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        // Passes an empty sku item, no exclusions and null modes, so only the palette and the
        // optional source narrow the result, which comes in rowid order.
        return PatternPaletteTable.queryPatternIds(db, paletteId, "", source, Collections.emptyList(), null);
    }

    /**
     * getPatternGuids, queryPatternGuids and findGuids with these three arguments all return
     * getPatternIds unchanged.
     */
    public static List<String> getPatternGuids(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        return getPatternIds(db, paletteId, source);
    }

    public static List<String> queryPatternGuids(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        return getPatternIds(db, paletteId, source);
    }

    public static List<String> findGuids(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        return getPatternIds(db, paletteId, source);
    }

    /** The patterns linked to a palette, narrowed as PatternPaletteTable.queryPatternIds does. */
    public static List<String> getPatternGuids(SQLiteDatabase db, String paletteId, String skuItemGuid,
                                               YMKPrimitiveData.SourceType source, Collection<?> excludedIds,
                                               List<YMKPrimitiveData.TextureSupportedMode> modes) {
        return PatternPaletteTable.queryPatternIds(db, paletteId, skuItemGuid, source, excludedIds, modes);
    }

    /** The palettes linked to patterns of one category, optionally of one source, each once; none for no category. */
    public static List<String> getPaletteGuids(SQLiteDatabase db, String category, YMKPrimitiveData.SourceType source) {
        // The inner join keeps only links whose pattern has a row in the pattern table. P.Category
        // != '' means a null or empty category, which is bound as "", matches nothing.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT L.PaletteGUID FROM " + TABLE + " L INNER JOIN "
                + PatternPaletteTable.PATTERN_TABLE + " P ON P.GUID = L.PatternGUID WHERE P.Category = ? AND P.Category != ''");
        List<String> args = new ArrayList<>();
        args.add(nonNull(category));
        if (source != null) {
            // The source is tested on the link row, not on the pattern row.
            sql.append(" AND L.Source = ?");
            args.add(source.name());
        }
        return PatternPaletteTable.queryStrings(db, sql.toString(), args);
    }

    /**
     * A palette of colorCount colors linked to the pattern, or, for a null pattern, any palette
     * of that many colors; null when there is none.
     */
    public static String queryPaletteId(SQLiteDatabase db, String patternId, int colorCount) {
        List<String> ids;
        // With no pattern, the palette table is searched directly; otherwise the ColorCount stored
        // on the link row decides the match. The count is bound as text, so 3 becomes "3", and
        // SQLite applies the column's numeric affinity before comparing. ORDER BY rowid LIMIT 1
        // picks the earliest-inserted match.
        if (patternId == null) {
            ids = PatternPaletteTable.queryStrings(db, "SELECT GUID FROM " + PatternPaletteTable.PALETTE_TABLE
                    + " WHERE ColorCount = ? ORDER BY rowid LIMIT 1", Collections.singletonList(String.valueOf(colorCount)));
        } else {
            List<String> args = new ArrayList<>();
            args.add(patternId);
            args.add(String.valueOf(colorCount));
            ids = PatternPaletteTable.queryStrings(db, "SELECT PaletteGUID FROM " + TABLE
                    + " WHERE PatternGUID = ? AND ColorCount = ? ORDER BY rowid LIMIT 1", args);
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** Deletes the links of the patterns. */
    public static int deleteByPatterns(SQLiteDatabase db, Collection<String> patternIds) {
        // Otherwise the method returns the number of rows deleted. The placeholder count equals
        // the collection size, so every id gets a bound value.
        if (patternIds == null || patternIds.isEmpty()) {
            return 0;
        }
        PatternPaletteTable.prepare(db);
        return db.delete(TABLE, "PatternGUID IN (" + PatternPaletteTable.placeholders(patternIds.size()) + ")",
                patternIds.toArray(new String[0]));
    }

    /** Deletes the links of the palettes. */
    public static int deleteByPalettes(SQLiteDatabase db, Collection<String> paletteIds) {
        // Follows the same rules as deleteByPatterns, keyed on PaletteGUID.
        if (paletteIds == null || paletteIds.isEmpty()) {
            return 0;
        }
        PatternPaletteTable.prepare(db);
        return db.delete(TABLE, "PaletteGUID IN (" + PatternPaletteTable.placeholders(paletteIds.size()) + ")",
                paletteIds.toArray(new String[0]));
    }

    /**
     * Package-private, so other code in this package can map link rows. It reads columns by name,
     * so the cursor must hold every link column (the queries here pass null columns);
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
     */
    static MakeupPattern fromCursor(Cursor cursor) {
        return new MakeupPattern(
                string(cursor, "PatternGUID"),
                string(cursor, "PaletteGUID"),
                string(cursor, "PaletteColorIndex"),
                string(cursor, "Source"),
                cursor.getInt(cursor.getColumnIndexOrThrow("ColorCount")),
                string(cursor, "ColorIntensities"),
                string(cursor, "Radius"),
                string(cursor, "HiddenIntensity"),
                MakeupPattern.fromJson(string(cursor, "extra")));
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Null cells read back as "", so callers never get null from these text columns and cannot
        // tell null from empty.
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    /**
     * Android rejects null bind arguments, so null ids are bound as "" instead.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
