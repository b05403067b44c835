/*
 * Builds the fixed list of eye-shadow palette categories shown as a row of tiles. The constructor
 * assembles the list once: a favorite entry comes first only when a custom eye-shadow palette
 * exists, followed by the five color-count categories from COLOR_5 down to COLOR_1, and the list
 * goes to replaceItems. Every row uses the single CATEGORY view type, and CategoryHolder.bind
 * fills it from the category's image path and text resource. indexOfCategory and isFavorite map
 * between positions and categories for the caller; because the favorite entry may be absent, every
 * other category's position depends on that check.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EyeShadowPaletteCategoryAdapter extends ItemListAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryHolder>
{
    EyeShadowPaletteCategoryAdapter(Activity activity)
    {
        // One view type serves every row, so each holder created is a CategoryHolder.
        super(activity, Collections.singletonList(ViewType.CATEGORY));
        List<CategoryItem> items = new ArrayList();

        // The custom-palette check runs only here, so the list reflects whether such a palette
        // existed when this adapter was built.
        if (PanelDataCenter.hasPaletteOfType(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM)) {
            items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.FAVORITE));
        }

        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_5));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_4));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_3));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_2));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_1));

        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(CategoryHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // The base binding runs first, and then the holder fills in this row's category image and
        // label.
        holder.bind(getItem2(position));
    }

    /**
     * Linear scan comparing categories by identity; returns -1 when the category is not listed,
     * for example FAVORITE when no custom palette existed. With the favorite row present COLOR_5
     * is at 1 and COLOR_1 at 5; without it they are at 0 and 4.
     */
    int indexOfCategory(EyeShadowPanel.PaletteCategory category)
    {
        for (int i = 0, count = getItemCount(); i < count; ++i) {
            CategoryItem item = getItem2(i);
            if (item.category == category) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The position must be in range; position 0 answers true only when the favorite row was added.
     */
    boolean isFavorite(int position)
    {
        return getItem2(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
    }

    static class CategoryItem implements ItemListAdapter.ListItem
    {
        final EyeShadowPanel.PaletteCategory category;

        private CategoryItem(EyeShadowPanel.PaletteCategory category)
        {
            this.category = category;
        }
    }

    static class CategoryHolder extends RecyclerAdapter.TriggerEvent
    {
        /**
         * Field initializers run after super(itemView) returns, so findView can already look
         * inside the row view.
         */
        private final ImageView image = (ImageView) findView(R.id.sku_series_image);
        private final ImageView thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
        private final TextView textView = (TextView) findView(R.id.sku_series_text);

        CategoryHolder(View itemView)
        {
            super(itemView);
        }

        void bind(CategoryItem item)
        {
            BitmapLoader.load(image, item.category.imagePath);
            textView.setText(item.category.textRes);

            // INVISIBLE hides the thumbnail but keeps its layout space, so the image and text keep
            // their positions.
            thumbnailImage.setVisibility(View.INVISIBLE);
        }
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<CategoryHolder>
    {
        CATEGORY
                {
                    @Override
                    public CategoryHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // The inflater argument is ignored and one is taken from the parent's
                        // context; attachToRoot is false because RecyclerView attaches the row
                        // itself.
                        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
                        return new CategoryHolder(itemView);
                    }
                };
    }
}
