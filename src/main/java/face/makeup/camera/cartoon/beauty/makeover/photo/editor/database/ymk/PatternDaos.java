package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao;

import java.util.List;

/** Pattern lookups by palette and by sku. */
public final class PatternDaos {
    private PatternDaos() {
    }

    /** The patterns linked to a palette, optionally of one source. */
    public static List<String> getPatternGuids(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType source) {
        return LipstickDao.getPatternIds(db, paletteId, source);
    }

    /** The patterns of one sku. */
    public static List<PatternInfoDao.PatternInfo> queryBySkuGuid(SQLiteDatabase db, String skuGuid) {
        return PatternInfoDao.query(db, "SkuGUID = ?", new String[]{skuGuid == null ? "" : skuGuid}, null);
    }
}
