/*
 * Shows eye-colour palettes as swatch rows with a single view type. Every position reports COLOR,
 * whose factory inflates the colour-feature layout into a PaletteViewHolder. createItem wraps each
 * palette in a PaletteItem. Unlike the eyebrow palette, there is no "none" row, so position 0 is
 * an ordinary swatch.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;

final class EyeColorPaletteAdapter extends ColorItemAdapter {
    public EyeColorPaletteAdapter(Activity context) {
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // Constant for every position; COLOR is the enum's only constant, so the id is always 0.
        return ViewType.COLOR.ordinal();
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette colorGroupData) {
        // Routed through createPaletteItem so that callers can get the narrower PaletteItem type
        // directly.
        return createPaletteItem(colorGroupData);
    }

    public PaletteItem createPaletteItem(SkuUnit2.Palette colorGroupData) {
        return new PaletteItem(colorGroupData);
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        COLOR(){
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The supplied inflater is unused; the view is inflated with an inflater built
                // from the parent's context and left unattached for the RecyclerView to add.
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature, parent, false);
                return new PaletteViewHolder(view);
            }
        };
    }

    public static class PaletteItem extends ColorItemAdapter.ColorItem {
        public PaletteItem(SkuUnit2.Palette data) {
            super(data);
        }
    }

    public static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }
    }
}
