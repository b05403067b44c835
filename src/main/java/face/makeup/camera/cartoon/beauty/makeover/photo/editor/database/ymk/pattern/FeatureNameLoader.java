package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.template.TemplateInfo;

import java.util.List;

/** Reads the feature (pattern) entries: their names and promotion flags, and which may not be removed. */
public final class FeatureNameLoader {
    private FeatureNameLoader() {
    }

    /** The pattern's name entry, or null when the pattern is not stored. */
    public static TemplateInfo getByGuid(SQLiteDatabase db, String guid) {
        PatternInfoDao.PatternInfo info = PatternInfoDao.get(db, guid);
        return info == null ? null : new TemplateInfo(info.guid, info.name, info.promotion);
    }

    public static List<String> getNotRemovablePatternIds(SQLiteDatabase db) {
        return PatternInfoDao.getNotRemovableIds(db);
    }

    public static List<String> getSkuIds(SQLiteDatabase db, List<String> patternIds) {
        return PatternInfoDao.getSkuIds(db, patternIds);
    }
}
