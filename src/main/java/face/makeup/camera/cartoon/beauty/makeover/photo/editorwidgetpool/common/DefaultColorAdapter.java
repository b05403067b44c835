/*
 * Adds to the colour list one shared default item built from the NONE palette; setItems puts it
 * first and setItemsNoDefault leaves it out. Default checks compare by identity with that one
 * instance, so an item built elsewhere from NONE does not count. listSelectedFiles takes the first
 * non-default item's palette and asks the pattern table for matching pattern ids. It falls back to
 * all of the SKU's patterns when none are found.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class DefaultColorAdapter<ITEM extends ColorItemAdapter.ColorItem, VH extends ColorItemAdapter.ColorViewHolder> extends ColorItemAdapter<ITEM, VH> {
    /**
     * One instance per adapter, created while fields are initialised, before the constructor body
     * runs.
     */
    public final ITEM defaultItem = this.createItem(SkuUnit2.Palette.NONE);

    public DefaultColorAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs) {
        this(activity, createVHFs, true);
    }

    public DefaultColorAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs, boolean useFsColoringScriptForCalcLum) {
        super(activity, createVHFs, useFsColoringScriptForCalcLum);
    }

    @Override
    public void setItems(Iterable<SkuUnit2.Palette> palettes) {
        List<ITEM> items = this.createItems(palettes);
        // Inserting at index 0 makes the default the first row, ahead of every palette item.
        items.add(0, this.defaultItem);
        this.replaceItems(items);
    }

    public void setItemsNoDefault(Iterable<SkuUnit2.Palette> palettes) {
        this.replaceItems(this.createItems(palettes));
    }

    public boolean isDefaultItem(ITEM item) {
        return this.defaultItem == item;
    }

    /**
     * True only when the position lies inside the data and holds the default instance; NO_POSITION
     * or a position past the end gives false.
     */
    public boolean describeItem(int position) {
        return position != NO_POSITION && position < this.getDataCount() && this.isDefaultItem(this.getItem2(position));
    }

    /**
     * True when there is a current position and it does not hold the default item.
     */
    public boolean getTrigger() {
        int o = this.getCurrentPosition();
        return o != -1 && !this.describeItem(o);
    }

    /**
     * With setItems the default sits at 0, so this normally returns 1. It returns -1 when the list
     * holds only the default or is empty.
     */
    public int indexOfFirstNonDefault() {
        for(int i = 0; i < this.getDataCount(); ++i) {
            if (!this.describeItem(i)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isAllDefault() {
        return this.indexOfFirstNonDefault() < 0;
    }

    public List<SkuUnit2.Pattern2> listSelectedFiles(SkuUnit2 sku) {
        int firstNonDefault = this.indexOfFirstNonDefault();
        if (firstNonDefault == -1) {
            return Collections.emptyList();
        } else {
            List<SkuUnit2.Pattern2> out = new ArrayList();
            SkuUnit2.Palette selectedPalette = ((ColorItem)this.getItem2(firstNonDefault)).getSkuItem();
            ImmutableList<YMKPrimitiveData.TextureSupportedMode> supportedModes;
            // SKUs with 3D support restrict patterns to the ALL and THREE_D texture modes; for
            // other SKUs null is passed as the mode list.
            if (sku.isThreeDSupported()) {
                supportedModes = ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D);
            } else {
                supportedModes = null;
            }

            List<String> ids = LipstickDao.getPatternGuids(DatabaseAccessor.getReadableDatabase3(), selectedPalette.getId(), selectedPalette.getItemGuid(), null, null, supportedModes);
            if (!CollectionUtils.isEmpty(ids)) {
                Iterator iterator = ids.iterator();

                while(iterator.hasNext()) {
                    String id = (String)iterator.next();
                    out.add(new SkuUnit2.Pattern2(sku.getSku(), id));
                }
            }

            // When the query gives no ids, the SKU's full pattern list is returned instead of an
            // empty one.
            return out.isEmpty() ? sku.getPatterns() : out;
        }
    }
}
