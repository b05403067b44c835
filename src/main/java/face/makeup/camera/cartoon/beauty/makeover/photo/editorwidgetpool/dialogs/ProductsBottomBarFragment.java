/*
 * Fragment for a bottom-bar list of purchasable products, built from its arguments. The arguments
 * hold either a look as JSON or a SKU list as JSON with a look name. onActivityCreated fills one
 * FlexibleAdapter with an optional single-row look section and a products section. Each row can
 * add its product to a shopping-cart widget and can open the product's URL. A
 * ProductVisibilityTracker finds how far down rows have been shown, and sendProductShowEvents
 * reports each newly shown product to the consultation once. The cart widget and consultation must
 * be set before onActivityCreated, because each row copies them when it is created.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.base.Objects;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultBaseUI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import ycl.livecore.w.decoration.ListDividerDecoration;

public class ProductsBottomBarFragment extends Fragment {
    private final FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<>(new ArrayList<>());
    private QueryProductByLookResponse look;
    private List<QueryProductBySkuResponse> skuProducts;
    private String lookName = "";
    private boolean isBeautyAdvisor;
    private VideoConsultBaseUI consultation;
    private ShoppingCartWidget shoppingCartWidget;
    private boolean showLookSection;
    /**
     * Highest adapter position whose product has been reported; -1 means none yet. Each pass
     * starts one past it, so a position that has been reported is never sent again by this
     * instance.
     */
    private int lastShownPosition = -1;
    /**
     * Stays null until onActivityCreated has built the list, so pause, hide or scroll reports
     * before then do nothing.
     */
    private ProductVisibilityTracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unit_products_bottom_bar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (consultation != null) {
            consultation.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sendProductShowEvents();
    }

    /** The panel slides out: the rows shown so far are reported, as on pause. */
    public void onHide() {
        sendProductShowEvents();
    }

    /**
     * Rows capture this widget when they are built, so a widget set after onActivityCreated does
     * not reach rows that already exist.
     */
    public void setShoppingCartWidget(@Nullable ShoppingCartWidget shoppingCartWidget) {
        this.shoppingCartWidget = shoppingCartWidget;
    }

    /**
     * The consultation must be non-null, since its widget is read at once and replaces any widget
     * set earlier.
     */
    public void setConsultation(VideoConsultBaseUI consultation) {
        this.consultation = consultation;
        setShoppingCartWidget(consultation.getShoppingCartWidget());
    }

    /**
     * Adding to the cart is always allowed outside beauty-advisor mode; in that mode it needs a
     * consultation whose camera is ready. The value is checked once per row at creation and is not
     * refreshed later.
     */
    private boolean canAddToCart() {
        return (consultation != null && consultation.isCameraReady()) || !isBeautyAdvisor;
    }

    private void setLook(@NonNull QueryProductByLookResponse look) {
        this.look = look;
        setLookNameAndSkus(look.productName, look.productRefs);
    }

    /**
     * A null or empty name is stored as "" so the section title and the bold-span arithmetic
     * always have a string to work with.
     */
    private void setLookNameAndSkus(@Nullable String lookName, @Nullable List<QueryProductBySkuResponse> skus) {
        this.lookName = TextUtils.isEmpty(lookName) ? "" : lookName;
        skuProducts = skus;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view or a recycler view nothing is built and the tracker stays null.
        if (getView() == null) {
            return;
        }
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        if (recyclerView == null) {
            return;
        }
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // A look argument takes priority over a SKU list. Only when there is no look does the
            // SKU JSON, with its separate look name, get parsed.
            if (getArguments().containsKey("KEY_LOOK_INFO")) {
                QueryProductByLookResponse look = Model.parse(QueryProductByLookResponse.class, getArguments().getString("KEY_LOOK_INFO"));
                if (look != null) {
                    setLook(look);
                }
            } else if (getArguments().containsKey("KEY_SKU_PRODUCT_INFO_LIST")) {
                String skusJson = getArguments().getString("KEY_SKU_PRODUCT_INFO_LIST");
                List<QueryProductBySkuResponse> skus = Model.parseList(QueryProductBySkuResponse.class, skusJson);
                setLookNameAndSkus(getArguments().getString("KEY_LOOK_NAME"), skus);
            } else {
                // With neither key present the method returns before building the list, so no
                // adapter is attached and no show events can be sent.
                Log.e(ProductsBottomBarFragment.class.getSimpleName(), "", new IllegalArgumentException("need put KEY_LOOK_PRODUCT_INFO or KEY_SKU_PRODUCT_INFO_LIST to bundle as parameter"));
                return;
            }
            // A parse failure is only logged. The list is still built, but it has no product rows.
            if (look == null && skuProducts == null) {
                Log.e(ProductsBottomBarFragment.class.getSimpleName(), "", new IllegalArgumentException("wrong parameter format"));
            }
            // These flags are read only when arguments exist; otherwise both stay false, which
            // makes canAddToCart true.
            isBeautyAdvisor = getArguments().getBoolean("KEY_IS_BA");
            showLookSection = getArguments().getBoolean("KEY_SHOW_LOOK_SECTION", false);
        }
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(ViewHelper.getContext(getActivity())));
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.drawable.divider_shopping_list_item));

        adapter.setAnimationOnForwardScrolling(true)
                .setAnimationOnReverseScrolling(true);

        // The bold span covers the last lookName.length() characters, which are exactly the
        // appended name. With the name "Rose" it runs from length-4 to length; an empty name gives
        // a zero-length span.
        String productInLookTitle = getString(R.string.products_in_this_look) + ": " + lookName;
        SpannableStringBuilder productsSectionTitle = new SpannableStringBuilder(productInLookTitle);
        productsSectionTitle.setSpan(new StyleSpan(Typeface.BOLD),
                productInLookTitle.length() - lookName.length(), productInLookTitle.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The look section appears only when the caller asked for it and a look was parsed. The
        // look itself is shown as a single row.
        if (showLookSection && look != null) {
            HeaderItem lookSectionTitle = new HeaderItem(getString(R.string.shop_the_look), R.color.recycler_view_decorator);
            adapter.addSection(lookSectionTitle);

            ISectionable lookItem = new ProductItem(look, false, canAddToCart(), shoppingCartWidget);
            lookItem.setHeader(lookSectionTitle);
            adapter.addItemToSection(lookItem, lookSectionTitle, 0);
        }

        if (!CollectionUtils.isEmpty(skuProducts)) {
            HeaderItem productsSectionHeader = new HeaderItem(productsSectionTitle.toString(), R.color.white);
            adapter.addSection(productsSectionHeader);
            // The index i places each row at that offset inside its section, so rows keep the
            // order of skuProducts.
            for (int i = 0; i < skuProducts.size(); i++) {
                ISectionable lookItem = new ProductItem(skuProducts.get(i), false, canAddToCart(), shoppingCartWidget);
                lookItem.setHeader(productsSectionHeader);
                adapter.addItemToSection(lookItem, productsSectionHeader, i);
            }
        }
        recyclerView.setAdapter(adapter);

        // Each scroll state change (dragging, settling, idle) runs a reporting pass.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                ProductsBottomBarFragment.this.sendProductShowEvents();
            }
        });

        tracker = new ProductVisibilityTracker(recyclerView);
    }

    /**
     * Reports to the consultation each product row that has come into view since the last report,
     * using the tracker's furthest shown position.
     */
    public void sendProductShowEvents() {
        if (tracker == null) {
            return;
        }
        tracker.updateVisiblePosition();
        // Example: header at 0, products at 1 to 3, rows 0 to 2 shown. Position 0 holds no
        // ProductItem, so the cast throws and the catch moves past it. Positions 1 and 2 are sent,
        // and lastShownPosition becomes 2, so the next pass starts at 3.
        for (int i = lastShownPosition + 1; i <= tracker.getVisiblePosition(); ++i) {
            try {
                ProductItem productHolder = (ProductItem) adapter.getItem(i);
                String productId = productHolder != null ? productHolder.getProduct().productId : null;
                // A row without a product id is skipped without advancing lastShownPosition; it is
                // looked at again only if no later row is sent in the same pass.
                if (TextUtils.isEmpty(productId)) {
                    continue;
                }
                Log.logDebug(ProductsBottomBarFragment.class.getSimpleName(), "Send ProductShowEvent, Position = " + i + " ProductId = " + productId);
                // If no consultation is set, this call throws inside the try, so the position is
                // not recorded and is tried again on the next pass.
                consultation.onLookCheckout(productId);
                lastShownPosition = i;
            } catch (Throwable e) {/*Suppress*/}
        }
    }

    /**
     * Section header row with fixed text and a background resource, bound into the consultation
     * product-list header layout.
     */
    static class HeaderItem extends AbstractFlexibleItem implements IHeader {

        private final String text;
        private final int backgroundRes;

        HeaderItem(String text, int backgroundRes) {
            this.text = text;
            this.backgroundRes = backgroundRes;
        }

        @Override
        public boolean equals(Object o) {
            // Reference check.
            return this == o;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(text, backgroundRes);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.consultation_product_list_header;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List list) {
            bindHeader(adapter, (HeaderViewHolder) holder, position, list);
        }

        public HeaderViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new HeaderViewHolder(view, adapter);
        }

        public void bindHeader(FlexibleAdapter<IFlexible> adapter, HeaderViewHolder holder, int position, List<Object> payloads) {
            holder.headerText.setText(text);
            holder.headerBackground.setBackgroundResource(backgroundRes);
        }

        static class HeaderViewHolder extends FlexibleViewHolder {
            private final TextView headerText;
            private final ConstraintLayout headerBackground;

            HeaderViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                super(view, adapter, true);
                headerText = view.findViewById(R.id.header);
                headerBackground = view.findViewById(R.id.background);
            }
        }
    }


    /**
     * Non-static, because its listeners read the fragment's consultation, look, arguments and
     * activity. Each row holds one product plus display flags fixed at construction.
     */
    class ProductItem extends AbstractFlexibleItem implements ISectionable {
        private final QueryProductBySkuResponse product;
        private final boolean showAddToCartButton;
        private final boolean isShopMode;
        // communicate with AddToCartButton
        @Nullable
        private final ShoppingCartWidget shoppingCartWidget;
        /**
         * The product comes from the clicked view's tag, set in bindProduct, so a recycled view
         * always acts on the product it currently shows.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shoppingCartWidget != null) {
                    QueryProductBySkuResponse skuResponse = (QueryProductBySkuResponse) view.getTag();
                    // Sold-out, non-buyable or non-addable products are ignored silently; the add
                    // is logged only once all three checks pass.
                    if (!skuResponse.isSoldOut &&
                            skuResponse.isBuyable &&
                            skuResponse.isAbleToAddToCart) {
                        logAddToCart(skuResponse);
                        // The cart is updated only for a non-empty id, but the consultation is
                        // told about the selection either way.
                        if (!StringUtils.isEmpty(skuResponse.productId)) {
                            shoppingCartWidget.addProduct(skuResponse.productId);
                            shoppingCartWidget.notifyProductAdded(skuResponse.productId);
                        }
                        if (consultation != null) {
                            consultation.onLookSelected(skuResponse.productId);
                        }
                    }
                } else {
                    Log.e(ProductsBottomBarFragment.class.getSimpleName(), "onAddToCartButtonClickListener shoppingCartWidget is null");
                }
            }

            // An add-to-cart event is sent only in shop-look-cam mode with an event mode argument
            // and a parsed look. The look guid is set on EventHelper before the event is built.
            private void logAddToCart(final QueryProductBySkuResponse skuResponse) {
                Bundle arguments = getArguments();
                if (arguments != null) {
                    boolean isShopLookCam = arguments.getBoolean("KEY_IS_SHOP_LOOK_CAM");
                    YMKLiveCamEvent.Mode shopLookCamEventMode = (YMKLiveCamEvent.Mode) arguments.getSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE");
                    if (isShopLookCam && shopLookCamEventMode != null && look != null) {
                        EventHelper.setLookGuid(look.lookGuid);
                        new YMKLiveCamEvent(
                                YMKLiveCamEvent.Operation.ADD_TO_CART,
                                shopLookCamEventMode,
                                LiveCategoryCtrl.TabCategory.NONE
                        ).setSkuInfo(
                                BeautyMode.valueOfDeepLinkType(skuResponse.skuType).getEventFeature(),
                                skuResponse.skuGuid,
                                skuResponse.skuItemGuid
                        ).prepare().send();
                    }
                }
            }
        };
        @Getter
        @Setter
        private HeaderItem header;

        ProductItem(@NonNull QueryProductBySkuResponse product, boolean isShopMode, boolean showAddToCartButton, @Nullable ShoppingCartWidget shoppingCartWidget) {
            this.product = product;
            this.isShopMode = isShopMode;
            this.showAddToCartButton = showAddToCartButton;
            this.shoppingCartWidget = shoppingCartWidget;
        }

        QueryProductBySkuResponse getProduct() {
            return product;
        }

        @Override
        public IHeader getHeader() {
            return header;
        }

        /**
         * Replaces the Lombok accessors so the row fits ISectionable. Only HeaderItem headers are
         * accepted; any other IHeader fails the cast.
         */
        @Override
        public void setHeader(IHeader header) {
            this.header = (HeaderItem) header;
        }

        @Override
        public boolean equals(Object o) {
            // Reference check.
            return this == o;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(product, isShopMode, showAddToCartButton, shoppingCartWidget);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.products_list_item;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, RecyclerView.ViewHolder holder, final int position, List list) {
            bindProduct(adapter, (ProductViewHolder) holder, position, list);
        }

        public ProductViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new ProductViewHolder(view, adapter);
        }

        /**
         * Binds one product into a possibly recycled holder, so every view state that can change
         * is set on each call, including visibility, enabled state and tags.
         */
        public void bindProduct(FlexibleAdapter<IFlexible> adapter, ProductViewHolder holder, int position, List<Object> payloads) {
            QueryProductBySkuResponse skuResponse = product;
            if (skuResponse == null) {
                return;
            }

            holder.thumbnail.setImageURI(Uri.parse(skuResponse.imageUrl));
            holder.brandName.setText(skuResponse.brandName);
            holder.productTitle.setText(skuResponse.productName);

            // Both rows built in this fragment pass isShopMode false, so here the price branch is
            // the one taken.
            if (isShopMode) {
                holder.strikethroughPrice.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
                holder.cartText.setText(R.string.shop);
            } else {
                if (skuResponse.hasDiscount()) {   // show original and sale price
                    holder.strikethroughPrice.setVisibility(View.VISIBLE);
                    holder.strikethroughPrice.setText(skuResponse.formattedOriginalPrice);
                } else {
                    holder.strikethroughPrice.setVisibility(View.GONE);
                }

                holder.priceText.setVisibility(View.VISIBLE);
                holder.priceText.setText(skuResponse.formattedSellingPrice);
                holder.cartText.setText(R.string.livecore_shopping_list_add_to_cart);
            }

            // INVISIBLE rather than GONE keeps the cart area's space, so rows keep the same layout
            // whether adding is allowed or not.
            holder.cartContainer.setVisibility(showAddToCartButton ? View.VISIBLE : View.INVISIBLE);
            holder.cartContainer.setOnClickListener(addToCartListener);
            holder.cartContainer.setTag(skuResponse);

            // This runs after the cart label is set so that a sold-out label overrides it.
            holder.bindSoldOutState(skuResponse);

            // open the product page when the list item is clicked
            holder.itemView.setTag(skuResponse);
            holder.itemView.setOnClickListener(itemClickListener);
        }

        private final View.OnClickListener itemClickListener = this::openYcsUrl;

        /**
         * Opens the product's URL, adding hideTryItBtn=true and passing the URL's own sourceType
         * query value. Nothing opens when the URL is empty or the activity fails ActivityGuard.
         */
        private void openYcsUrl(View v) {
            final QueryProductBySkuResponse skuResponse = (QueryProductBySkuResponse) v.getTag();
            if (!TextUtils.isEmpty(skuResponse.ycsUrl) && ActivityGuard.of(getActivity()).pass()) {
                String sourceType = Uri.parse(skuResponse.ycsUrl).getQueryParameter("sourceType");
                if (skuResponse.ycsUrl != null) {
                    Intents.openActionUrl(getActivity(), ActionUrlHelper.appendQuery(skuResponse.ycsUrl, "hideTryItBtn=true"), sourceType);
                }
            }
        }

        class ProductViewHolder extends FlexibleViewHolder {
            private final ImageView thumbnail;
            private final TextView brandName;
            private final TextView productTitle;
            private final TextView strikethroughPrice;
            private final TextView priceText;
            private final View cartContainer;
            private final TextView cartText;

            ProductViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                super(view, adapter);
                thumbnail = view.findViewById(R.id.shopping_thumb);
                // The brand name goes into the title view and the product name into the
                // description view.
                brandName = view.findViewById(R.id.shopping_title);
                productTitle = view.findViewById(R.id.shopping_description);
                strikethroughPrice = view.findViewById(R.id.shopping_price_strikethrough);
                priceText = view.findViewById(R.id.shopping_price);
                cartContainer = view.findViewById(R.id.shopping_cart_container);
                cartText = view.findViewById(R.id.shopping_cart_text);
            }

            /**
             * The label is re-enabled for products that are not sold out, because a recycled
             * holder may still be disabled from an earlier sold-out row.
             */
            void bindSoldOutState(QueryProductBySkuResponse skuResponse) {
                if (skuResponse.isSoldOut) {
                    showSoldOut();
                } else {
                    cartText.setEnabled(true);
                }
            }

            private void showSoldOut() {
                cartText.setText(R.string.ycs_sold_out);
                cartText.setEnabled(false);
            }
        }
    }

    /**
     * Tracks how far down the list rows have been shown. The position only ever moves forward.
     */
    private static class ProductVisibilityTracker {
        private final RecyclerView recyclerView;
        private int lastVisiblePosition = -1;

        ProductVisibilityTracker(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Scans forward from the last known position and stops at the first row not shown.
         * Example: 5 rows, with 0 to 2 shown, gives 2; after a scroll shows 3 and 4 it becomes 4,
         * and scrolling back up never lowers it.
         */
        final void updateVisiblePosition() {
            if (recyclerView.getAdapter() == null) {
                return;
            }
            int itemCount = recyclerView.getAdapter().getItemCount();
            for (int i = lastVisiblePosition + 1; i < itemCount; ++i) {
                if (!RecyclerViewUtils.isItemShown(recyclerView, i)) {
                    return;
                }
                lastVisiblePosition = i;
            }
        }

        int getVisiblePosition() {
            return lastVisiblePosition;
        }
    }

}
