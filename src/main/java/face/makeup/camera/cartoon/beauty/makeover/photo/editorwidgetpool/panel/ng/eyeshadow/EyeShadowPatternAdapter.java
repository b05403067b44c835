/*
 * Eye-shadow pattern list built on the shared pattern adapter, with its own item, holder and
 * single view type. Rows are inflated from the pattern-edit layout; on bind the base class runs
 * first, then the holder loads the pattern's thumbnail into the row image when that view exists.
 * toString lists the items by name and, when a selection exists, prefixes the current item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Joiner;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;

final class EyeShadowPatternAdapter extends BasePatternAdapter<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternHolder>
{
    EyeShadowPatternAdapter(Fragment fragment, RecyclerView recyclerView)
    {
        // Every ViewType constant is registered, and PATTERN is the only one.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(PatternHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position).getPattern());
    }

    @Override
    protected int getPatternLayout()
    {
        // The value is the PATTERN ordinal, 0, a view-type index rather than a layout resource id.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public String toString()
    {
        // Joiner calls each item's toString, which is its name, so two patterns named A and B
        // print as "{ mItems=A, B }", with "activated=..." first when an item is selected.
        return hasSelection() ? "{ activated=" + getCurrentItem() + ", mItems=" + Joiner.on(", ").join(items) + " }" : "{ mItems=" + Joiner.on(", ").join(items) + " }";
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem
    {
        PatternItem(SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }

        /**
         * No eye-shadow pattern shows a badge.
         */
        public boolean hasBadge()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return getName();
        }
    }

    static class PatternHolder extends BasePatternAdapter.PatternViewHolder
    {
        PatternHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * Shows the pattern's thumbnail, when the row layout has a template image.
         */
        void bind(SkuUnit2.Pattern2 pattern)
        {
            // The view is looked up on every bind; the data is cast to PatternData, so a pattern
            // carrying another data type fails here with a ClassCastException.
            ImageView image = (ImageView) itemView.findViewById(R.id.panel_beautify_template_button_image);
            if (image != null) {
                BitmapLoader.load(image, ((YMKPrimitiveData.PatternData) pattern.getData()).getThumbnail());
            }
        }
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternHolder>
    {
        PATTERN
                {
                    @Override
                    public PatternHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // As in the other adapters, the inflater comes from the parent's context
                        // and the RecyclerView attaches the row.
                        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
                        return new PatternHolder(itemView);
                    }
                };
    }

}
