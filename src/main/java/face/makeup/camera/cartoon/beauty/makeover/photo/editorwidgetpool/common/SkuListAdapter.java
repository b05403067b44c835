/*
 * Lists SKU variants, each wrapped in a SkuItem, and finds the row for a variant by comparing SKU
 * set ids. Two variants of the same set therefore map to the same first row. The view holder adds
 * nothing to TriggerEvent.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection.SkuVariant;

import java.util.List;

public abstract class SkuListAdapter<ITEM extends SkuListAdapter.SkuItem, VH extends SkuListAdapter.SkuViewHolder> extends ItemListAdapter<ITEM, VH> {
    public SkuListAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createViewHolderFactories) {
        super(activity, createViewHolderFactories);
    }

    /**
     * A linear scan that returns the first item whose id equals the variant's set id, or -1 when
     * none does. Example: items with set ids a, b, b and a variant of set b give 1.
     */
    public int findSkuIndex(SkuVariant sku) {
        for(int i = 0; i < this.items.size(); ++i) {
            if (((SkuItem)this.items.get(i)).getSkuId().equals(sku.getSkuSet().getSkuSetId())) {
                return i;
            }
        }

        return -1;
    }

    public static class SkuViewHolder extends TriggerEvent {
        public SkuViewHolder(View v) {
            super(v);
        }
    }

    public static class SkuItem implements ItemListAdapter.ListItem {
        /**
         * Both EMPTY and the no-arg constructor wrap SkuVariant.EMPTY, so their id is the
         * default variant's id.
         */
        public static final SkuItem EMPTY = new SkuItem();
        /**
         * The wrapped variant, fixed at construction.
         */
        private final SkuVariant sku;

        public SkuItem(SkuVariant sku) {
            this.sku = sku;
        }

        public SkuItem() {
            this.sku = SkuVariant.EMPTY;
        }

        /**
         * The id of the variant's SKU set, which findSkuIndex matches on.
         */
        public String getSkuId() {
            return this.sku.getSkuSet().getSkuSetId();
        }

        public SkuVariant getSku() {
            return this.sku;
        }
    }
}
