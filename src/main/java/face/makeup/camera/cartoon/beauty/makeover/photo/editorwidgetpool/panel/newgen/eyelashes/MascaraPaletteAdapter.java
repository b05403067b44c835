/*
 * Lists mascara palettes in a recycler grid, with the inherited default item first and the items
 * built from the given palettes after it. Rows for which describeItem is true use the "none" color
 * layout, and all other rows use the plain color layout. Both layouts are bound by the base
 * ColorViewHolder with no extra binding.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pf.common.utility.ListUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MascaraPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, ColorItemAdapter.ColorViewHolder> {
    MascaraPaletteAdapter(Activity activity, List<SkuUnit2.Palette> colorsList) {
        super(activity, Arrays.asList(ViewType.values()));
        // Putting defaultItem first makes position 0 always the default row.
        setItems(ListUtils.concat(Collections.singletonList(defaultItem), createItems(colorsList)));
    }

    @Override
    public int getItemViewType(int position) {
        // NONE is ordinal 0 and COLOR is ordinal 1. These match the order of the ViewType list
        // given to the superclass, so each ordinal selects the right factory.
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette entry) {
        return new ColorItemAdapter.ColorItem(entry);
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new ColorItemAdapter.ColorViewHolder(layoutInflater.inflate(R.layout.item_color_feature_none, viewGroup, false));
            }
        },
        COLOR {
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new ColorItemAdapter.ColorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_feature, viewGroup, false));
            }
        }
    }
}
