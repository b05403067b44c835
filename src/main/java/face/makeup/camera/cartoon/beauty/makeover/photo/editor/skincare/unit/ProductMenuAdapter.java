package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The row of recommended skin care products under a skin score. Collapsed, a row shows the
 * product picture only; expanded (browsing), it also shows name, brand, price and a second action
 * (more info on the skin diary, find a store on the acne check).
 */
public class ProductMenuAdapter extends RecyclerView.Adapter<ProductMenuAdapter.ViewHolder> {

    /** A tap on a product. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** A tap on the second action of a product (more info, or find a store). */
    public interface OnMoreClickListener {
        void onMoreClick(int position);
    }

    /** A tap on a product of the acne check. */
    public interface OnProductClickListener extends OnItemClickListener {
        void onProductClick(int position);

        @Override
        default void onItemClick(int position) {
            onProductClick(position);
        }
    }

    /** A tap on the find-store action of the acne check. */
    public interface OnStoreClickListener extends OnMoreClickListener {
        void onStoreClick(int position);

        @Override
        default void onMoreClick(int position) {
            onStoreClick(position);
        }
    }

    /** One row of the menu. */
    public static class Item {
        private final Product product;

        Item(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    private final Activity activity;
    private final List<Item> items = new ArrayList<>();
    private final boolean expanded;
    private final SkinCareDaily.Score score;
    private final OnItemClickListener productListener;
    private final OnMoreClickListener actionListener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    /** The listeners may be null (a menu that only shows the products). */
    public ProductMenuAdapter(Activity activity, List<Product> products, boolean expanded, SkinCareDaily.Score score,
                              OnItemClickListener productListener, OnMoreClickListener actionListener) {
        this.activity = activity;
        this.expanded = expanded;
        this.score = score;
        this.productListener = productListener;
        this.actionListener = actionListener;
        for (Product product : products == null ? Collections.<Product>emptyList() : products) {
            items.add(new Item(product));
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isBrowsing() {
        return expanded;
    }

    public void select(int position) {
        setSelectedPosition(position);
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The selected row, or null when none is selected. */
    public Item getSelectedItem() {
        return getItem(selectedPosition);
    }

    /** The row at the position, or null when there is none. */
    public Item getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public SkinCareDaily.Score getScore() {
        return score;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = items.get(position).getProduct();
        holder.itemView.setSelected(position == selectedPosition);
        if (!TextUtils.isEmpty(product.getImageUrl())) {
            Glide.with(activity).load(product.getImageUrl()).into(holder.image);
        } else {
            Glide.with(activity).clear(holder.image);
            holder.image.setImageDrawable(null);
        }
        holder.name.setText(product.getName());
        holder.brand.setText(product.getBrandName());
        holder.price.setText(product.isPriceDisplayed() ? product.getPrice() : "");
        int detail = expanded ? View.VISIBLE : View.GONE;
        holder.name.setVisibility(detail);
        holder.brand.setVisibility(detail);
        holder.price.setVisibility(expanded && product.isPriceDisplayed() ? View.VISIBLE : View.GONE);
        boolean hasAction = score == SkinCareDaily.Score.ACNE ? !TextUtils.isEmpty(product.getStoreUrl()) : !TextUtils.isEmpty(product.getUrl());
        holder.action.setVisibility(expanded && hasAction ? View.VISIBLE : View.GONE);
        holder.action.setText(score == SkinCareDaily.Score.ACNE ? "Find a store" : "More info");
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (productListener != null && p != RecyclerView.NO_POSITION) {
                productListener.onItemClick(p);
            }
        });
        holder.action.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (actionListener != null && p != RecyclerView.NO_POSITION) {
                actionListener.onMoreClick(p);
            }
        });
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView brand;
        final TextView price;
        final TextView action;

        ViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout layout = (LinearLayout) itemView;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int size = (int) (parent.getResources().getDisplayMetrics().density * 72);
            // A gap of a ninth of the picture (8 dp) on each side keeps the names of two products apart.
            layout.setPadding(size / 9, 0, size / 9, 0);
            image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(image, new LinearLayout.LayoutParams(size, size));
            name = text(layout);
            brand = text(layout);
            price = text(layout);
            action = text(layout);
        }

        private static TextView text(LinearLayout layout) {
            TextView view = new TextView(layout.getContext());
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setMaxLines(2);
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }
    }
}
