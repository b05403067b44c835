/*
 * Shows the products of the selected SKU set variant as a list in an editing panel. The unit finds
 * the list view and gives it an adapter; show makes the list visible and rebuilds its items. The
 * adapter builds one ProductItem per palette reference parsed from the variant's first pattern
 * metadata, caching the list on the variant when it is not empty. Each item's vendor label is
 * resolved on its first bind and stored on the item. Binding fills the brand, product and item
 * names and a cropped product image, then freezes the list's layout until the next refresh.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VendorLabelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class SkuSetProductItemInfoUnit
{
    private SkuSetProductItemInfoAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * With a null layout, or a layout without the list, both fields stay null and show and hide do
     * nothing; the adapter exists exactly when the list does.
     */
    public SkuSetProductItemInfoUnit(Activity activity, BeautyMode mode, View parentLayout, SkuSelection skuSetHolder, boolean isTech)
    {
        if (parentLayout == null)
        {
            return;
        }
        this.recyclerView = (RecyclerView) parentLayout.findViewById(R.id.skuSetItemsInfo);
        if (this.recyclerView != null)
        {
            adapter = new SkuSetProductItemInfoAdapter(activity, recyclerView, mode, skuSetHolder, isTech);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Identity comparison. A unit whose layout has no list (so no adapter) counts as different.
     */
    public boolean isDifferentSource(SkuSelection selection)
    {
        return adapter == null || adapter.skuSetHolder != selection;
    }

    public void show()
    {
        if (recyclerView != null)
        {
            recyclerView.setVisibility(View.VISIBLE);
            // Rebuilding after showing picks up the holder's current variant, which may have
            // changed while hidden.
            adapter.refreshItems();
        }
    }

    public void hide()
    {
        if (recyclerView != null)
        {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public static final class SkuSetProductItemInfoAdapter extends ItemListAdapter<SkuSetProductItemInfoAdapter.ProductItem, SkuSetProductItemInfoAdapter.ItemViewHolder>
    {
        /**
         * Kept by reference; isDifferentSource compares against it by identity.
         */
        private final SkuSelection skuSetHolder;
        private final BeautyMode mode;
        /**
         * Comes from isTech; brand names are shown only when this is true.
         */
        private final boolean showTitle;
        private final RecyclerView listView;

        SkuSetProductItemInfoAdapter(Activity activity, RecyclerView listView, BeautyMode mode, SkuSelection skuSetHolder, boolean isTech)
        {
            super(activity, Arrays.asList(ViewType.values()));
            this.skuSetHolder = skuSetHolder;
            this.mode = mode;
            this.showTitle = isTech;
            this.listView = listView;
            refreshItems();
        }

        void refreshItems()
        {
            // Unfreezing comes first because binding froze the layout, and a frozen list would not
            // lay out the replaced items.
            listView.setLayoutFrozen(false);
            loadItems(mode, skuSetHolder);
        }

        @Override
        public final void onBindViewHolder(ItemViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);
            bindItem(holder, getItem2(position));
        }

        public void bindItem(ItemViewHolder holder, ProductItem product)
        {
            VendorLabelUtils.VendorLabel productInfo = product.getInfo();
            // DEFAULT means not yet resolved. The first bind looks the label up and stores it on
            // the item, so rebinding the same item skips the lookup.
            if (productInfo == VendorLabelUtils.VendorLabel.DEFAULT)
            {
                productInfo = VendorLabelUtils.getVendorLabel(product.getSource().mode, product.getSource().paletteGuid);
                // Getting the perfect-SKU metadata back means the palette guid was not among the
                // ready SKUs; this is logged, but the label is still used and stored.
                if (productInfo.getMetadata() == SkuManager3.perfectMetadata)
                {
                    Log.error("SkuSetProductItemInfoUnit", "The sku id " + product.getSource().paletteGuid + " not in ready Sku.", new IllegalArgumentException());
                }
                product.setInfo(productInfo);
            }

            // Holders are recycled, so the item view is made visible again on every bind.
            holder.itemView.setVisibility(View.VISIBLE);
            this.bindItemInfo(holder, product, productInfo);
            // setLayoutFrozen(true) stops layout and scroll updates. Posting runs it after the
            // current binding pass. refreshItems unfreezes the list before reloading items.
            AppContext.runOnUiThread(() -> this.freezeLayout());
        }

        private void freezeLayout()
        {
            this.listView.setLayoutFrozen(true);
        }

        private void bindItemInfo(ItemViewHolder holder, ProductItem product, VendorLabelUtils.VendorLabel productInfo)
        {
            // Each text view is hidden when its text is empty, so the row collapses to the fields
            // that exist.
            if (showTitle && !TextUtils.isEmpty(productInfo.getBrandName()))
            {
                holder.brandNameText.setText(productInfo.getBrandName());
                holder.brandNameText.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.brandNameText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(productInfo.getProductName()))
            {
                holder.productNameText.setText(productInfo.getProductName());
                holder.productNameText.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.productNameText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(productInfo.getItemName()))
            {
                holder.itemNameText.setText(productInfo.getItemName());
                holder.itemNameText.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.itemNameText.setVisibility(View.GONE);
            }

            // A perfect SKU gets the template path for the mode, and other SKUs get the brand
            // image URL.
            String imagePath = getPaletteImagePath(productInfo.getMetadata(), product.getSource().mode);
            if (holder.productImage != null && !TextUtils.isEmpty(imagePath))
            {
                // Loads the bitmap during binding; a missing drawable or bitmap hides the image
                // view.
                BitmapDrawable drawable = BitmapLoader.with(this.getActivity()).load(imagePath);
                if (drawable == null || drawable.getBitmap() == null)
                {
                    holder.productImage.setVisibility(View.GONE);
                }
                else
                {
                    Bitmap bm = drawable.getBitmap();
                    // Keeps the top three quarters of the bitmap, truncating. For example, a
                    // 200x160 bitmap becomes 200x120, and a height of 201 gives 150 rows.
                    Bitmap image = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), (int) (bm.getHeight() * 0.75));
                    holder.productImage.setImageBitmap(image);
                    holder.productImage.setVisibility(View.VISIBLE);
                }
            }
            else if (holder.productImage != null)
            {
                holder.productImage.setVisibility(View.GONE);
            }
        }

        public static String getPaletteImagePath(SkuMetadata metadata, BeautyMode mode)
        {
            if (SkuManager3.isPerfectSku(metadata))
            {
                return SkuTemplateUtils.getTemplatePath(getFeatureMode(mode));
            }
            // The second argument tells getBrandImageUrl whether SkuUnit2 whitelists this guid.
            return SkuManager3.getInstance().getBrandImageUrl(metadata.getGuid(), SkuUnit2.isWhiteListed(metadata.getGuid()));
        }

        static SkuBeautyMode.FeatureMode getFeatureMode(BeautyMode mode)
        {
            // Always uses subtype NONE, so every mode maps to the feature mode of its feature type
            // alone.
            return SkuTemplateUtils.toFeatureMode(mode.getFeatureType().toString(), ItemSubType.NONE.getName());
        }

        @Override
        public int getItemViewType(int position)
        {
            // There is only one row type, so every position uses the SKU_SET_ITEM factory.
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * Reuses items already cached on the variant. Otherwise it parses the COLOR_REFERENCES
         * JSON of the variant's first pattern with Gson into palette references and makes one item
         * per reference, with the given mode.
         */
        private void loadItems(BeautyMode mode, SkuSelection skuSetHolder)
        {
            SkuSelection.SkuVariant variant = skuSetHolder.getCurrentVariant();
            List<ProductItem> items = variant.getProductItems();
            if (CollectionUtils.isEmpty((Collection<?>) items))
            {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem> productItems = new ArrayList<>();
                SkuSetSupportedPattern pattern = variant.getFirstPattern();
                if (pattern != null && pattern.getMetadataMap() != null)
                {
                    String value = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    java.lang.reflect.Type listType = (new TypeToken<ArrayList<SkuSetSupportedPattern.PaletteReference>>()
                    {
                    }).getType();
                    List<SkuSetSupportedPattern.PaletteReference> colorReferences = (List<SkuSetSupportedPattern.PaletteReference>) ApiResponse.GSON.fromJson(value, listType);
                    if (CollectionUtils.isEmpty((Collection<?>) colorReferences))
                    {
                        Log.d("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + variant.getSkuSet().getName(), new NotAnError());
                        // An empty list is shown but not cached on the variant, so the next
                        // refresh parses the metadata again.
                        replaceItems(productItems);
                    }
                    else
                    {
                        for (SkuSetSupportedPattern.PaletteReference reference : colorReferences)
                        {
                            productItems.add(new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem(new SkuSetProductItemInfoUnit.ColorReference(mode, reference.paletteGuid)));
                        }

                        replaceItems(productItems);
                        // Caching on the variant lets later refreshes skip the parse and keep
                        // labels already resolved on the items.
                        variant.setProductItems(productItems);
                    }
                }
                else
                {
                    Log.d("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + variant.getSkuSet().getName(), new NotAnError());
                    replaceItems(productItems);
                }
            }
            else
            {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info already exist");
                replaceItems(items);
            }
        }

        /**
         * Field initializers run after the base constructor, so each view is looked up once per
         * holder; productImage may be null, and binding checks for that.
         */
        static final class ItemViewHolder extends RecyclerAdapter.BaseViewHolder
        {
            final ImageView productImage = (ImageView) this.findView(R.id.imgSeriesProduct);
            final TextView brandNameText = (TextView) this.findView(R.id.productBrandName);
            final TextView productNameText = (TextView) this.findView(R.id.productName);
            final TextView itemNameText = (TextView) this.findView(R.id.productItemName);

            ItemViewHolder(View itemView)
            {
                super(itemView, false);
            }
        }

        public static final class ProductItem implements ItemListAdapter.ListItem
        {
            /**
             * Placeholder item whose source is ColorReference.EMPTY.
             */
            public static final ProductItem EMPTY = new ProductItem();
            private final ColorReference source;

            /**
             * Starts as DEFAULT, which bindItem treats as unresolved and replaces on the first
             * bind.
             */
            private VendorLabelUtils.VendorLabel info;

            ProductItem()
            {
                this.info = VendorLabelUtils.VendorLabel.DEFAULT;
                this.source = ColorReference.EMPTY;
            }

            public ProductItem(ColorReference source)
            {
                this.info = VendorLabelUtils.VendorLabel.DEFAULT;
                this.source = source;
            }

            public ColorReference getSource()
            {
                return this.source;
            }

            public VendorLabelUtils.VendorLabel getInfo()
            {
                return this.info;
            }

            public void setInfo(VendorLabelUtils.VendorLabel info)
            {
                this.info = info;
            }
        }

        /**
         * Single-entry factory list passed to the base adapter; getItemViewType returns this
         * entry's ordinal for every row.
         */
        public static enum ViewType implements RecyclerAdapter.Factory<ItemViewHolder>
        {
            SKU_SET_ITEM
                    {
                        @Override
                        public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return this.createItemHolder(inflater, parent);
                        }

                        public ItemViewHolder createItemHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            // Inflates with an inflater taken from the parent's context and does
                            // not attach, since RecyclerView adds the row itself.
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_sku_set_product_item_info, parent, false);
                            return new ItemViewHolder(view);
                        }
                    }
        }
    }

    /**
     * Pairs a beauty mode with a palette guid; bindItem uses both to look up the vendor label for
     * a row.
     */
    public static final class ColorReference
    {
        public static final ColorReference EMPTY;
        public final BeautyMode mode;
        public final String paletteGuid;

        public ColorReference(BeautyMode mode, String paletteGuid)
        {
            this.mode = mode;
            this.paletteGuid = paletteGuid;
        }

        static
        {
            // Placeholder used by ProductItem.EMPTY, with mode UNDEFINED.
            EMPTY = new ColorReference(BeautyMode.UNDEFINED, "");
        }
    }
}
