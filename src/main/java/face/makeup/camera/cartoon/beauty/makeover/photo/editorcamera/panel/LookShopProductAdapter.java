/*
 * Shows shop products as a single-type list: SKU query responses become ShopProduct rows holding a
 * brand name, an image URL and a product-page URL. Each row binds the brand label and image and
 * opens the product page on click. The page opens only when the product has a URL and the activity
 * passes its guard, with hideTryItBtn=true appended and the sourceType query value forwarded.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class LookShopProductAdapter
        extends ItemListAdapter<LookShopProductAdapter.ShopProduct, LookShopProductAdapter.ProductViewHolder> {

    /**
     * The only view type. getItemViewType returns its ordinal, which matches its index in the list
     * given to the base adapter.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container) {
                return new ProductViewHolder(inflater.inflate(
                        R.layout.shop_look_cam_product_item, container, /*attachToRoot=*/false));
            }
        },
    }

    static class ProductViewHolder extends RecyclerAdapter.BaseViewHolder {
        private final ImageView image;
        private final TextView brandLabel;

        private ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.shop_product_item_image);
            brandLabel = itemView.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(@NonNull ShopProduct product, @NonNull View.OnClickListener clickListener) {
            brandLabel.setText(product.brandName);
            image.setImageURI(Uri.parse(product.imageUrl));
            itemView.setOnClickListener(clickListener);
        }
    }

    static class ShopProduct implements ItemListAdapter.ListItem {
        private final String brandName;
        private final String imageUrl;
        private final String ycsUrl;

        private ShopProduct(String brandName, String imageUrl, String ycsUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.ycsUrl = ycsUrl;
        }
    }

    LookShopProductAdapter(
            @NonNull Activity activity, @Nullable Collection<QueryProductBySkuResponse> products) {
        super(activity, Arrays.asList(ViewType.values()));
        // A null or empty response collection yields an empty list rather than failing.
        replaceItems(toProducts(products));
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(LookShopProductAdapter.ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ShopProduct product = getItem2(position);
        // The listener captures this row's product, so each click opens the product that was bound
        // most recently.
        holder.bind(product, v -> openProduct(product, v));
    }

    private void openProduct(@NonNull ShopProduct product, @SuppressWarnings("unused") View view) {
        // Rows without a product-page URL do nothing on click, as does any click while the
        // activity fails its guard.
        if (TextUtils.isEmpty(product.ycsUrl)) {
            return;
        }
        if (!ActivityGuard.of(getActivity()).pass()) {
            return;
        }
        // sourceType is read from the URL before the extra parameter is appended; Uri returns null
        // when the query has no such key.
        final String sourceType = Uri.parse(product.ycsUrl).getQueryParameter("sourceType");
        Intents.openProductPage(
                getActivity(), ActionUrlHelper.appendParameter(product.ycsUrl, "hideTryItBtn=true"), sourceType);
    }

    private static List<ShopProduct> toProducts(
            @Nullable Collection<QueryProductBySkuResponse> responses) {
        final List<ShopProduct> products = new ArrayList<>();
        if (!CollectionUtils.isEmpty(responses)) {
            // Responses are copied in iteration order, one row each, with no filtering of empty
            // fields.
            for (QueryProductBySkuResponse response : responses) {
                final ShopProduct product =
                        new ShopProduct(response.brandName, response.imageUrl, response.ycsUrl);
                products.add(product);
            }
        }
        return products;
    }
}
