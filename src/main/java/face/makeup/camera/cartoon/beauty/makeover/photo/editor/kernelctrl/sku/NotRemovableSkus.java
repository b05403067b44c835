/*
 * Reads from the database the patterns and palettes flagged as not removable, widens them to
 * patterns that share a palette with a flagged pattern, and gathers the SKU ids that own all of
 * these. load runs the queries in a fixed order because later queries take the ids returned by
 * earlier ones, and it wraps each query in a DebugTrace section for timing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.ListUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.FeatureNameLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao;

final class NotRemovableSkus {

    /**
     * SKU ids owning a flagged or widened pattern or palette.
     */
    Set<String> skuIds = new HashSet<>();

    /**
     * Holds both the flagged pattern ids and the flagged palette ids in one set; the widened
     * patterns found later are not added here.
     */
    Set<String> patternIds = new HashSet<>();

    static NotRemovableSkus load(SQLiteDatabase db) {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("SkuNotRemovableTable", "SkuNotRemovableTable.get");

        NotRemovableSkus skuIds = new NotRemovableSkus();
        // load pattern ids first, so that we can query palette ids later
        DebugTrace.TraceSection t1 = DebugTrace.begin("SkuNotRemovableTable", "PatternInfoDao.getNotRemovablePatternIds");
        List<String> notRemovablePatternId = FeatureNameLoader.getNotRemovablePatternIds(db);
        t1.close();

        DebugTrace.TraceSection t4 = DebugTrace.begin("SkuNotRemovableTable", "PaletteInfoDao.getNotRemovablePaletteIds");
        List<String> notRemovablePaletteId = PaletteInfoDao.getNotRemovablePaletteIds(db);
        t4.close();

        // The HashSet drops ids that appear in both lists.
        skuIds.patternIds.addAll(new HashSet<>(ListUtils.concat(notRemovablePatternId, notRemovablePaletteId)));

        // load pattern ids sharing palettes with the not removable patterns
        DebugTrace.TraceSection t3 = DebugTrace.begin("SkuNotRemovableTable", "PatternPaletteInfoDao.getPatternIds");
        // Two hops: first the palettes used by flagged patterns, then every pattern using one of
        // those palettes, e.g. flagged pattern P1 uses palette C1 and P2 also uses C1, so P2 is
        // returned.
        List<String> notRemovableFeaturePaletteId = LipstickDao.getPatternIds(db, LipstickDao.getPaletteIds(db, notRemovablePatternId));
        t3.close();

        DebugTrace.TraceSection t2 = DebugTrace.begin("SkuNotRemovableTable", "PatternPaletteInfoDao.getPaletteIds");
        List<String> notRemovablePaletteIdOfPattern = LipstickDao.getPaletteIds(db, notRemovableFeaturePaletteId);
        t2.close();

        // Pattern-side SKU ids are queried only when some pattern is flagged directly, and then
        // over the flagged and widened patterns together.
        DebugTrace.TraceSection t5 = DebugTrace.begin("SkuNotRemovableTable", "PatternInfoDao.getSkuIds + PaletteInfoDao.getSkuIds");
        // load sku ids for palettes and patterns
        final List<String> notRemovableFeatureSkuIds = notRemovablePatternId.isEmpty()
                ? Collections.emptyList()
                : FeatureNameLoader
                .getSkuIds(db, ListUtils.concat(notRemovablePatternId, notRemovableFeaturePaletteId));
        // Empty when no palette is flagged directly or reached through patterns.
        final List<String> notRemovablePaletteSkuIds = notRemovablePaletteId.isEmpty() && notRemovablePaletteIdOfPattern.isEmpty()
                ? Collections.emptyList()
                : PaletteInfoDao
                .getSkuIds(db, ListUtils.concat(notRemovablePaletteId, notRemovablePaletteIdOfPattern));
        skuIds.skuIds.addAll(new HashSet<>(ListUtils.concat(notRemovableFeatureSkuIds, notRemovablePaletteSkuIds)));
        t5.close();

        traceSection.close();
        return skuIds;
    }
}
