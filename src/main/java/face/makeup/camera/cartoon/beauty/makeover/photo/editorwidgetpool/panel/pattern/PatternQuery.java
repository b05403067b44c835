package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pattern;

import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which patterns a SKU panel lists. With a source palette, the patterns linked to that palette (as
 * a SKU's); otherwise, or when none are linked, the mode's own patterns: the default ones, the
 * downloaded ones newest first, and for premium users the collection and premium ones.
 */
public final class PatternQuery {
    private final BeautyMode beautyMode;
    private final SkuUnit2.Palette source;
    private final SkuMetadata sku;
    private final List<Integer> positions;

    private PatternQuery(BeautyMode beautyMode, SkuUnit2.Palette source, SkuMetadata sku, List<Integer> positions) {
        this.beautyMode = beautyMode;
        this.source = source;
        this.sku = sku;
        this.positions = positions == null ? Collections.<Integer>emptyList() : Collections.unmodifiableList(new ArrayList<>(positions));
    }

    /**
     * @param source    the palette whose linked patterns are wanted, or SkuUnit2.Palette.NONE
     * @param positions the pattern positions (contour, highlight...) the panel shows
     */
    public static PatternQuery create(BeautyMode beautyMode, SkuUnit2.Palette source, SkuMetadata sku, List<Integer> positions) {
        return new PatternQuery(beautyMode, source, sku, positions);
    }

    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }

    public SkuMetadata getSku() {
        return this.sku;
    }

    public List<Integer> getPositions() {
        return this.positions;
    }

    /**
     * True when the patterns come from a real source palette (not NONE).
     */
    public boolean isFromPalette() {
        return this.source != null && this.source != SkuUnit2.Palette.NONE && !TextUtils.isEmpty(this.source.getId());
    }

    /**
     * The pattern ids, falling back to the mode's own patterns when the palette links none.
     */
    public List<String> getIds() {
        return this.getIds(false);
    }

    /**
     * As getIds(); in unit mode (a single SKU shown on its own) only the palette's linked patterns
     * are listed, without the fallback.
     */
    public List<String> getIds(boolean unitMode) {
        List<String> ids = new ArrayList<>();
        if (this.isFromPalette()) {
            ids.addAll(PatternPaletteTable.getPatternIds(Globals.getAppContext(), this.source.getId(), YMKPrimitiveData.SourceType.SKU));
        }
        if (ids.isEmpty() && !unitMode) {
            ids.addAll(PanelDataCenter.getPatternIdsBySource(this.beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
            List<String> downloaded = new ArrayList<>(PanelDataCenter.getPatternIdsBySource(this.beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD));
            Collections.reverse(downloaded);
            ids.addAll(downloaded);
            if (IAPInfo.getInstance().isEntitled()) {
                ids.addAll(PanelDataCenter.getPatternIdsBySource(this.beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
                ids.addAll(PanelDataCenter.getPatternIdsBySource(this.beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
            }
        }
        return ids;
    }
}
