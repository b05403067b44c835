/*
 * Turns eyeliner SKU patterns into a list with a single layout. The constructor wraps each
 * Pattern2 in a PatternItem in input order. Every position reports the PATTERN view type, which
 * the enum factory inflates from the pattern layout. On each bind, the base class fills the row
 * first, and then the holder also receives the item's trigger.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EyelinerPatternAdapter extends BasePatternAdapter<EyelinerPatternAdapter.PatternItem, EyelinerPatternAdapter.PatternViewHolder>
{
    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        // The item's trigger is attached after the base binding has filled the holder.
        super.onBindViewHolder(holder, position);
        holder.setTrigger(getItem(position).getTrigger());
    }

    @Override
    protected int getPatternLayout()
    {
        // Returns the PATTERN ordinal, 0, which is also the value getItemViewType gives for every
        // position.
        return ViewType.PATTERN.ordinal();
    }

    /**
     * Adds nothing to the base holder; it only gives the adapter's generic parameter a concrete
     * type.
     */
    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder
    {
        PatternViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Adds nothing to the base item; it only gives the adapter's generic parameter a concrete
     * type.
     */
    static class PatternItem extends BasePatternAdapter.PatternItem
    {
        PatternItem(SkuUnit2.Pattern2 patternData)
        {
            super(patternData);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * With a single constant, every row shares one holder type and one layout.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<EyelinerPatternAdapter.PatternViewHolder>
    {
        PATTERN
        {
            @Override
            public EyelinerPatternAdapter.PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            @NonNull
            public EyelinerPatternAdapter.PatternViewHolder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup root)
            {
                final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.item_pattern_feature, root, false);

                return new EyelinerPatternAdapter.PatternViewHolder(view);
            }
        }
    }

    EyelinerPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView, @NonNull List<SkuUnit2.Pattern2> patterns)
    {
        // The factory list comes from values(), so PATTERN's ordinal 0 indexes its own factory.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        final List<PatternItem> items2 = new ArrayList<>();
        // An empty pattern list leaves the adapter with no items.
        for (final SkuUnit2.Pattern2 sku : patterns)
        {
            items2.add(new PatternItem(sku));
        }
        this.setItems(items2);
    }
}
