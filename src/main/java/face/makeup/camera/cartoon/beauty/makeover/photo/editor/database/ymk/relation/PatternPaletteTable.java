package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The pattern-palette links: which palettes a pattern is shown with, and the per-link settings
 * (color index, intensities, radius, hidden intensity, extra effects as JSON; the columns of
 * pattern.MakeupPattern.toContentValues). Source and texture mode are read from the pattern rows.
 */
public final class PatternPaletteTable {
    public static final String TABLE = "PatternPaletteInfo";
    public static final String PATTERN_TABLE = "PatternInfo";
    public static final String PALETTE_TABLE = "PaletteInfo";

    private PatternPaletteTable() {
    }

    /** Creates the pattern, palette and link tables in this database if they are not there yet. */
    public static void prepare(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (PatternGUID TEXT NOT NULL, PaletteGUID TEXT NOT NULL, "
                + "PaletteColorIndex TEXT, Source TEXT, ColorCount INTEGER DEFAULT 0, ColorIntensities TEXT, Radius TEXT, "
                + "HiddenIntensity TEXT, extra TEXT, SkuItemGUID TEXT, PRIMARY KEY (PatternGUID, PaletteGUID))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PATTERN_TABLE + " (GUID TEXT PRIMARY KEY, Type TEXT, Category TEXT, "
                + "Source TEXT, SkuGUID TEXT, SkuItemGUID TEXT, Name TEXT, Thumbnail TEXT, SupportMode TEXT, "
                + "TextureSupportedMode TEXT, IsDeletable INTEGER DEFAULT 1, IsNew INTEGER DEFAULT 0, "
                + "IsPromotion INTEGER DEFAULT 0, LiveSupported INTEGER DEFAULT 1, Ext TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PALETTE_TABLE + " (GUID TEXT PRIMARY KEY, Type TEXT, Source TEXT, "
                + "SkuGUID TEXT, SkuItemGUID TEXT, Name TEXT, ColorNumber TEXT, ColorCount INTEGER DEFAULT 0, Colors TEXT, "
                + "SupportMode TEXT, IsDeletable INTEGER DEFAULT 1, IsNew INTEGER DEFAULT 0, LiveSupported INTEGER DEFAULT 1, "
                + "Ext TEXT)");
    }

    private static SQLiteDatabase db(Context context) {
        SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
        prepare(db);
        return db;
    }

    /** The palettes linked to a pattern, optionally only those of one source. */
    public static List<String> getPaletteIds(Context context, String patternId, YMKPrimitiveData.SourceType source) {
        return getPaletteIds(db(context), patternId, source);
    }

    public static List<String> getPaletteIds(SQLiteDatabase db, String patternId, YMKPrimitiveData.SourceType source) {
        StringBuilder sql = new StringBuilder("SELECT L.PaletteGUID FROM " + TABLE + " L WHERE L.PatternGUID = ?");
        List<String> args = new ArrayList<>();
        args.add(patternId == null ? "" : patternId);
        if (source != null) {
            sql.append(" AND L.Source = ?");
            args.add(source.name());
        }
        sql.append(" ORDER BY L.rowid");
        return queryStrings(db, sql.toString(), args);
    }

    /** The patterns linked to a palette, optionally only those of one source. */
    public static List<String> getPatternIds(Context context, String paletteId, YMKPrimitiveData.SourceType source) {
        return queryPatternIds(db(context), paletteId, "", source, Collections.emptyList(), null);
    }

    /**
     * The patterns linked to a palette: of one sku item when skuItemGuid is not empty, of one
     * source when given, without the excluded ids, and, when modes is given, only patterns whose
     * texture mode is one of them.
     */
    public static List<String> queryPatternIds(Context context, String paletteId, String skuItemGuid,
                                               YMKPrimitiveData.SourceType source, Collection<?> excludedIds,
                                               List<YMKPrimitiveData.TextureSupportedMode> modes) {
        return queryPatternIds(db(context), paletteId, skuItemGuid, source, excludedIds, modes);
    }

    public static List<String> queryPatternIds(SQLiteDatabase db, String paletteId, String skuItemGuid,
                                               YMKPrimitiveData.SourceType source, Collection<?> excludedIds,
                                               List<YMKPrimitiveData.TextureSupportedMode> modes) {
        prepare(db);
        StringBuilder sql = new StringBuilder("SELECT L.PatternGUID FROM " + TABLE + " L LEFT JOIN " + PATTERN_TABLE
                + " P ON P.GUID = L.PatternGUID WHERE L.PaletteGUID = ?");
        List<String> args = new ArrayList<>();
        args.add(paletteId == null ? "" : paletteId);
        if (skuItemGuid != null && !skuItemGuid.isEmpty()) {
            sql.append(" AND L.SkuItemGUID = ?");
            args.add(skuItemGuid);
        }
        if (source != null) {
            sql.append(" AND L.Source = ?");
            args.add(source.name());
        }
        if (excludedIds != null && !excludedIds.isEmpty()) {
            sql.append(" AND L.PatternGUID NOT IN (").append(placeholders(excludedIds.size())).append(")");
            for (Object id : excludedIds) {
                args.add(String.valueOf(id));
            }
        }
        if (modes != null && !modes.isEmpty()) {
            sql.append(" AND IFNULL(P.TextureSupportedMode, 'ALL') IN (").append(placeholders(modes.size())).append(")");
            for (YMKPrimitiveData.TextureSupportedMode mode : modes) {
                args.add(mode.name());
            }
        }
        sql.append(" ORDER BY L.rowid");
        return queryStrings(db, sql.toString(), args);
    }

    /** "?, ?, ?" for count values. */
    /** Updates the row of a pattern or palette table with that guid. */
    public static int updateByGuid(SQLiteDatabase db, String table, String guid, ContentValues values) {
        prepare(db);
        return db.update(table, values, "GUID = ?", new String[]{guid == null ? "" : guid});
    }

    /** Deletes the rows of a pattern or palette table with those guids. */
    public static int deleteByGuids(SQLiteDatabase db, String table, Collection<String> guids) {
        if (guids == null || guids.isEmpty()) {
            return 0;
        }
        prepare(db);
        return db.delete(table, "GUID IN (" + placeholders(guids.size()) + ")", guids.toArray(new String[0]));
    }

    /** The skus of the rows of a pattern or palette table with those guids, each once (rows without a sku are skipped). */
    public static List<String> querySkuIds(SQLiteDatabase db, String table, List<String> guids) {
        if (guids == null || guids.isEmpty()) {
            return new ArrayList<>();
        }
        return queryStrings(db, "SELECT DISTINCT SkuGUID FROM " + table + " WHERE SkuGUID IS NOT NULL AND SkuGUID != '' AND GUID IN ("
                + placeholders(guids.size()) + ")", new ArrayList<>(guids));
    }

    public static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    /** The first column of every row of a query, as strings (null cells are skipped). */
    public static List<String> queryStrings(SQLiteDatabase db, String sql, List<String> args) {
        prepare(db);
        List<String> out = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    out.add(cursor.getString(0));
                }
            }
        }
        return out;
    }
}
