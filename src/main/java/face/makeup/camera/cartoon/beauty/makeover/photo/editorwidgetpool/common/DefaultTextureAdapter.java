/*
 * Does for pattern lists what the default colour adapter does for colours. It keeps one default
 * item built from the NONE pattern, recognised by identity, and reports its position and whether
 * the current selection is something else. listCustomItems finds the first row laid out as a
 * pattern and reads that pattern's category. It returns the palettes stored under that category
 * for the SKU, or all of the SKU's palettes when the table gives none.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class DefaultTextureAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.PatternViewHolder> extends BasePatternAdapter<ITEM, VH> {
    public final ITEM defaultItem;

    public DefaultTextureAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs) {
        super(fragment, recyclerView, createVHFs);
        // Built after the parent constructor has run. The cast to ITEM is unchecked, so
        // createDefaultItem must return the adapter's own item type.
        this.defaultItem = (ITEM) this.createDefaultItem(SkuUnit2.Pattern2.NONE);
    }

    protected abstract BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern);

    public boolean isDefaultItem(ITEM item) {
        return this.defaultItem == item;
    }

    public boolean isDefaultAt(int position) {
        return position != NO_POSITION && position < this.getDataCount() && this.isDefaultItem(this.getItem2(position));
    }

    /**
     * Position of the default item, or -1 when the list does not hold it.
     */
    public int getDefaultPosition() {
        // Scans from the front, so the first default occurrence wins.
        for (int i = 0; i < this.getDataCount(); ++i) {
            if (this.isDefaultAt(i)) {
                return i;
            }
        }
        return -1;
    }

    public boolean getTrigger() {
        int o = this.getCurrentPosition();
        return o != -1 && !this.isDefaultAt(o);
    }

    /**
     * Index of the first row whose view type is the pattern layout, or -1 when there is none.
     */
    private int bindInplaceDownload() {
        for(int i = 0; i < this.getDataCount(); ++i) {
            if (this.getItemViewType(i) == this.getPatternLayout()) {
                return i;
            }
        }

        return -1;
    }

    public List<SkuUnit2.Palette> listCustomItems(SkuUnit2 sku) {
        int inplaceDownload = this.bindInplaceDownload();
        // Without a pattern row there is no category to query, so the result is empty rather than
        // the SKU's palettes.
        if (inplaceDownload == -1) {
            return Collections.emptyList();
        } else {
            List<SkuUnit2.Palette> out = new ArrayList();
            final String cate = ((YMKPrimitiveData.PatternData)((BasePatternAdapter.PatternItem)this.getItem2(inplaceDownload)).getData().getData()).getCategory();
            List<String> ids = LipstickDao.getPaletteGuids(DatabaseAccessor.getReadableDatabase3(), cate, null);
            if (!CollectionUtils.isEmpty(ids)) {
                Iterator iterator = ids.iterator();

                while(iterator.hasNext()) {
                    String id = (String)iterator.next();
                    out.add(new SkuUnit2.Palette(sku.getSku(), id));
                }
            }

            // An empty query result falls back to every palette of the SKU.
            return out.isEmpty() ? sku.getAllPalettes() : out;
        }
    }
}
