/*
 * Lipstick pattern list adapter: it wraps each Pattern2 in a PatternItem and passes the list to
 * BasePatternAdapter along with the caller's view types. The abstract base only builds the items.
 * Generic supplies a single row layout and, after the base bind, labels each row with a string
 * resource chosen from the lipstick type in the pattern's data.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Pattern2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class LipstickPatternAdapter extends BasePatternAdapter<LipstickPatternAdapter.PatternItem, LipstickPatternAdapter.PatternViewHolder>
{
    LipstickPatternAdapter(@NonNull final Fragment fragment,
                           @NonNull final RecyclerView recyclerView,
                           @NonNull final List<? extends RecyclerAdapter.ViewTypeFactory<PatternViewHolder>> viewTypeFactories,
                           @NonNull final Iterable<Pattern2> data)
    {
        super(fragment, recyclerView, viewTypeFactories);
        // Items keep the iteration order of data, and an empty iterable gives an empty list.
        final List<PatternItem> items = new ArrayList<>();
        for (Pattern2 pattern : data)
        {
            items.add(new PatternItem(pattern));
        }
        setItems(items);
    }

    static class Generic extends LipstickPatternAdapter
    {
        Generic(@NonNull final Fragment fragment,
                @NonNull final RecyclerView recyclerView,
                @NonNull final Iterable<Pattern2> data)
        {
            // Generic registers its single PATTERN type, so ordinal 0 is the only view-type id.
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), data);
        }

        @Override
        protected int getPatternLayout()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int particularItemPos)
        {
            // Every row shares one layout, so the position is ignored.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(@NonNull final PatternViewHolder holder, final int position)
        {
            // The base bind runs first and the label is set on top of it.
            super.onBindViewHolder(holder, position);
            final PatternItem item = getItem(position);
            final TextView nameText = (TextView) holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The cast assumes each pattern's data is PatternData. The lipstick type maps to a
            // string resource id, which is resolved through the global context.
            nameText.setText(Globals.getInstance().getString(PanelDataCenter.getLipstickPatternResId(((YMKPrimitiveData.PatternData) item.getData().getData()).getLipstickSpec().getType())));
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @NonNull
                        @Override
                        public PatternViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                        {
                            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_lipstick, parent, false);
                            return new PatternViewHolder(view);
                        }
                    }
        }
    }

    /**
     * Thin typed wrapper that ties the base item to this adapter's generic parameter.
     */
    public static final class PatternItem extends BasePatternAdapter.PatternItem
    {
        PatternItem(@NonNull final Pattern2 pattern)
        {
            super(pattern);
        }
    }

    /**
     * Typed holder that adds nothing to the base holder but lets ViewType factories return this
     * adapter's holder type.
     */
    public static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder
    {
        PatternViewHolder(@NonNull final View itemView)
        {
            super(itemView);
        }
    }
}
