/*
 * Wig pattern adapter whose list starts with the default item, shown in the NONE layout, followed
 * by one PatternItem per pattern. The four onBindViewHolder overloads inherited from the base
 * types all cast the holder and route to the typed overload. That overload runs the base bind and
 * then bindItem, which only NameViewHolder (the PATTERN rows) fills with a trigger and name.
 * findFirstNonColoredPattern and bindInplaceDownload scan rows in order and return Pattern2.NONE
 * when nothing matches.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class WigPatternAdapter extends DefaultTextureAdapter
{
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<WigPatternAdapter.PatternViewHolder>
    {
        NONE
                {
                    @NonNull
                    @Override
                    public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                    {
                        return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },

        PATTERN
                {
                    @NonNull
                    @Override
                    public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                    {
                        return new PatternViewHolder.NameViewHolder(inflater.inflate(R.layout.item_pattern_wig, parent, false));
                    }
                }
    }

    @NonNull
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(@NonNull final SkuUnit2.Pattern2 pattern)
    {
        // The default entry is built the same way as any other pattern item.
        return createItem(pattern);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        // Each overload casts to this adapter's holder type, which both ViewType factories
        // produce; a holder of any other type would throw ClassCastException.
        onBindViewHolder((WigPatternAdapter.PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final BasePatternAdapter.PatternViewHolder holder, final int position)
    {
        onBindViewHolder((WigPatternAdapter.PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseItemAdapter.BaseViewHolder holder, final int position)
    {
        onBindViewHolder((WigPatternAdapter.PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerAdapter.TriggerEvent holder, final int position)
    {
        onBindViewHolder((WigPatternAdapter.PatternViewHolder) holder, position);
    }

    WigPatternAdapter(@NonNull final Fragment fragment, @NonNull final RecyclerView recyclerView)
    {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @NonNull
    public final List<WigPatternAdapter.PatternItem> buildItems(@NonNull final List<SkuUnit2.Pattern2> patterns)
    {
        // The raw list skips element type checks at compile time. The default item is at index 0
        // and the patterns follow in input order; for example, two patterns give three items.
        List result = new ArrayList<>();
        result.add(this.defaultItem);
        for (final SkuUnit2.Pattern2 pattern : patterns)
        {
            result.add(this.createItem(pattern));
        }
        return result;
    }

    @NonNull
    protected WigPatternAdapter.PatternItem createItem(@NonNull final SkuUnit2.Pattern2 pattern)
    {
        return new WigPatternAdapter.PatternItem(pattern);
    }

    public void onBindViewHolder(@NonNull final WigPatternAdapter.PatternViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // The cast assumes every item came from createItem or buildItems.
        holder.bindItem(this, (WigPatternAdapter.PatternItem) this.getItem(position));
    }

    @Override
    protected int getPatternLayout()
    {
        return WigPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Only the default row maps to NONE, and all other rows map to PATTERN.
        return this.isDefaultAt(position) ? WigPatternAdapter.ViewType.NONE.ordinal() : WigPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @NonNull
    SkuUnit2.Pattern2 findFirstNonColoredPattern()
    {
        for (int index = 0; index < this.getItemCount(); ++index)
        {
            // Skips the default row by view type, then any pattern whose wig model mode is
            // COLORED. For example, with default, colored and uncolored rows, index 2 is returned.
            if (this.getItemViewType(index) == this.getPatternLayout() && ((YMKPrimitiveData.PatternData) ((WigPatternAdapter.PatternItem) this.getItem(index)).getData().getData()).getWigModelMode() != YMKPrimitiveData.WigModelMode.COLORED)
            {
                return ((WigPatternAdapter.PatternItem) this.getItem(index)).getData();
            }
        }

        return SkuUnit2.Pattern2.NONE;
    }

    /**
     * The pattern of the first pattern row, where an in-place download lands, or Pattern2.NONE
     * when the list holds no pattern.
     */
    @NonNull
    SkuUnit2.Pattern2 bindInplaceDownload()
    {
        for (int index = 0; index < this.getItemCount(); ++index)
        {
            // Only the view type is checked here, so the first PATTERN row is returned whatever
            // its mode.
            if (this.getItemViewType(index) == WigPatternAdapter.ViewType.PATTERN.ordinal())
            {
                return ((WigPatternAdapter.PatternItem) this.getItem(index)).getData();
            }
        }

        return SkuUnit2.Pattern2.NONE;
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder
    {

        PatternViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        /**
         * No-op by default, so rows in the NONE layout get no per-item binding.
         */
        void bindItem(@NonNull WigPatternAdapter adapter, @NonNull WigPatternAdapter.PatternItem item)
        {
        }

        private static class NameViewHolder extends WigPatternAdapter.PatternViewHolder
        {
            private final TextView nameView;

            NameViewHolder(@NonNull View itemView)
            {
                super(itemView);
                // The name view is looked up once per holder and reused on every bind.
                this.nameView = (TextView) findView(R.id.panel_beautify_template_item_name);
            }

            @Override
            void bindItem(@NonNull WigPatternAdapter adapter, @NonNull WigPatternAdapter.PatternItem item)
            {
                setTrigger(item.getTrigger());
                String patternName = getDisplayName(item);
                this.nameView.setText(patternName);
                // The name is shown only when it is
                // non-empty and either the row is not activated or the pattern is not locked,
                // downloaded or hidden.
                int visibility = !TextUtils.isEmpty(patternName) && (!this.itemView.isActivated() || !item.getData().isLocked() && !item.getData().isDownloaded() && !item.getData().isHidden()) ? View.VISIBLE : View.GONE;
                this.nameView.setVisibility(visibility);
            }

            @NonNull
            static String getDisplayName(@NonNull WigPatternAdapter.PatternItem item)
            {
                try
                {
                    // The catalog title is used for catalogued GUIDs and the item's own name
                    // otherwise. A null catalog lookup becomes an exception through
                    // requireNonNull, and any exception gives an empty name, which bindItem hides.
                    return ItemCatalog.containsItem(item.getGuid()) ? Objects.requireNonNull(ItemCatalog.findItem(item.getGuid(), BeautyMode.WIG)).getTitle() : item.getName();
                }
                catch (Exception e)
                {
                    return "";
                }
            }
        }
    }

    static class PatternItem extends BasePatternAdapter.PatternItem
    {
        /**
         * The private constructor allows creation only inside WigPatternAdapter, through
         * createItem.
         */
        private PatternItem(@NonNull SkuUnit2.Pattern2 pattern)
        {
            super(pattern);
        }
    }
}
