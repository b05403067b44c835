/*
 * Shows shop products as cells with a brand name and an image, and opens a product's page when its
 * cell is tapped. The constructor turns each query response into a ListItem through buildItems and
 * hands the list to the base adapter. Every position uses the single PRODUCT view type, whose
 * factory inflates the cell layout. On bind, the holder fills its views and gets a click listener
 * that routes back to onProductClick with that position's item, which needs a product URL and a
 * passing activity guard before it opens the page.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import android.app.Activity;
import android.net.Uri;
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

final class LookShopProductAdapter extends ItemListAdapter<LookShopProductAdapter.ListItem, LookShopProductAdapter.ProductViewHolder> {

    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products) {
        // Every ViewType constant is registered so that the base adapter can create a holder for
        // whatever ordinal getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        final List<ListItem> items = buildItems(products);
        replaceItems(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Only one cell kind exists, so every position reports PRODUCT's ordinal, which matches
        // the factory registered in the constructor.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ListItem item = getItem2(position);
        // The listener is replaced on every bind, so a recycled cell never keeps the click target
        // of the item it showed before.
        holder.bind(item, view -> onProductClick(item, view));
    }

    private void onProductClick(ListItem item, View view) {
        // A product with a null or empty URL is inert, and tapping it does nothing.
        if (TextUtils.isEmpty(item.ycsUrl)) {
            return;
        }

        final ActivityGuard guard = ActivityGuard.of(getActivity());
        if (!guard.pass()) {
            return;
        }

        // The source type is read from the product URL's own query string and is null when that
        // parameter is absent.
        final String sourceType = Uri.parse(item.ycsUrl).getQueryParameter("sourceType");

        // Open the product page without the "try it" button.
        Intents.openProductUrl(getActivity(), ActionUrlHelper.appendQuery(item.ycsUrl, "hideTryItBtn=true"), sourceType);
    }

    private static List<ListItem> buildItems(Collection<QueryProductBySkuResponse> products) {
        final List<ListItem> items = new ArrayList<>();

        // A null or empty collection yields an empty list, so the adapter starts with no cells;
        // otherwise there is one item per product, in the collection's iteration order.
        if (!CollectionUtils.isEmpty(products)) {
            for (QueryProductBySkuResponse p : products) {
                items.add(new ListItem(p.brandName, p.imageUrl, p.ycsUrl));
            }
        }

        return items;
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }
        }
    }

    /**
     * Holds only the three response fields a cell needs; the fields are final, so an item never
     * changes after buildItems creates it.
     */
    static class ListItem implements ItemListAdapter.ListItem {
        private final String brandName;
        private final String imageUrl;
        private final String ycsUrl;

        private ListItem(String brandName, String imageUrl, String ycsUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.ycsUrl = ycsUrl;
        }
    }

    static class ProductViewHolder extends RecyclerAdapter.TriggerEvent {
        private final ImageView imageView;
        private final TextView brandNameView;

        private ProductViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.shop_product_item_image);
            brandNameView = itemView.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(ListItem item, View.OnClickListener onClickListener) {
            brandNameView.setText(item.brandName);
            imageView.setImageURI(Uri.parse(item.imageUrl));
            itemView.setOnClickListener(onClickListener);
        }
    }
}
