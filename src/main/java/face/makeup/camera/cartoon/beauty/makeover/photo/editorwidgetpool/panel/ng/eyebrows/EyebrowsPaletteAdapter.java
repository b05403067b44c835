/*
 * Lists eyebrow palettes as colour swatches, choosing between two row layouts. The constructor
 * hands the palettes to setItems, and createItem wraps each palette in a ColorItem.
 * getItemViewType picks NONE for positions that describeItem reports and COLOR for all others. The
 * returned ordinal matches the enum's index in the factory list given to the base, so that list
 * resolves the id back to the right layout.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.List;

class EyebrowsPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, ColorItemAdapter.ColorViewHolder> {
    EyebrowsPaletteAdapter(Activity context, List<SkuUnit2.Palette> palettes) {
        super(context, Arrays.asList(ViewType.values()));
        this.setItems(palettes);
    }

    @Override
    public int getItemViewType(int position) {
        // describeItem alone decides which row gets the no-colour layout; no item is read here.
        final ViewType viewType = describeItem(position) ? ViewType.NONE : ViewType.COLOR;
        return viewType.ordinal();
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette colorGroupData) {
        return new ColorItemAdapter.ColorItem(colorGroupData);
    }

    /**
     * Declaration order matters: the ordinals (NONE 0, COLOR 1) are the view-type ids and also
     * index the factory list, so reordering the constants would swap the layouts.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
        NONE() {
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorItemAdapter.ColorViewHolder(v);
            }
        },
        COLOR(){
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Unlike NONE, this factory ignores the supplied inflater and builds one from the
                // parent's context.
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature, parent, false);
                return new ColorItemAdapter.ColorViewHolder(v);
            }
        };
    }
}
