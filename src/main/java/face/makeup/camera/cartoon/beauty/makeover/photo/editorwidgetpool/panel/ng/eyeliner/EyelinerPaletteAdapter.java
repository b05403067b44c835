/*
 * Turns eyeliner palettes into a color strip. Its first row is the adapter's default item,
 * followed by one ColorItem per palette, each built by createItem. describeItem decides each row's
 * view type: flagged rows use the none layout and all others use the color layout. The ViewType
 * ordinal is the view-type id, matching that constant's place in the factory list given to the
 * superclass.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.IterableUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.Collections;

class EyelinerPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, ColorItemAdapter.ColorViewHolder>
{
    /**
     * Each constant is a view-holder factory. NONE inflates the none layout with the supplied
     * inflater, and COLOR inflates the color layout with an inflater taken from the parent's
     * context.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorItemAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
                    {
                        return createHolder(inflater, parent);
                    }

                    @NonNull
                    public ColorItemAdapter.ColorViewHolder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
                    {
                        // Passing false for attachToRoot leaves attaching the row to the
                        // RecyclerView.
                        return new ColorItemAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        COLOR
                {
                    @Override
                    public ColorItemAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
                    {
                        return createHolder(inflater, parent);
                    }

                    @NonNull
                    public ColorItemAdapter.ColorViewHolder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);

                        return new ColorItemAdapter.ColorViewHolder(view);
                    }
                };
    }

    EyelinerPaletteAdapter(@NonNull Activity context, @NonNull Iterable<SkuUnit2.Palette> paletteList)
    {
        // The factory list comes from values(), so list index and ordinal line up.
        super(context, Arrays.asList(ViewType.values()));
        // defaultItem is prepended, so palette n of paletteList lands at position n+1, and an
        // empty list still yields one row.
        this.setItems(IterableUtils.concat(Collections.singletonList(defaultItem), createItems(paletteList)));
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns 0 for rows describeItem flags and 1 for all others, the ordinals of NONE and
        // COLOR.
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @NonNull
    @Override
    public ColorItemAdapter.ColorItem createItem(@NonNull SkuUnit2.Palette paletteItem)
    {
        // Each palette is wrapped one-to-one, in the order the iterable yields them.
        return new ColorItemAdapter.ColorItem(paletteItem);
    }
}
