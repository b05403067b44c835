/*
 * Lists blush palettes as color swatches. The item list is the base class's defaultItem followed
 * by one ColorItem per palette. describeItem decides whether each position uses view type NONE or
 * COLOR, and the ordinal returned matches that type's place in the list given to the base class.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.IterableUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter.ViewTypeFactory;

import java.util.Arrays;
import java.util.Collections;

class BlushPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder> {

    /**
     * Declaration order matters, because getItemViewType returns ordinals that line up with the
     * Arrays.asList(ViewType.values()) list passed to super.
     */
    enum ViewType implements ViewTypeFactory<ColorViewHolder> {
        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater factory, ViewGroup parent) {
                return createHolder(factory, parent);
            }

            // Inflates the none layout with the given inflater, without attaching it to the
            // parent.
            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder(
                        inflater.inflate(R.layout.item_color_feature_none_ex, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater factory, ViewGroup parent) {
                return createHolder(factory, parent);
            }

            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Builds its inflater from the parent's context rather than using the one passed
                // in.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                return new ColorViewHolder(view);
            }
        }
    }

    BlushPaletteAdapter(Activity activity, Iterable<SkuUnit2.Palette> palette) {
        super(activity, Arrays.asList(ViewType.values()));

        // The default item always comes first, so palette i sits at position i + 1.
        setItems(IterableUtils.concat(Collections.singletonList(this.defaultItem), createItems(palette)));
    }

    @Override
    public int getItemViewType(int position) {
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorItem createItem(final SkuUnit2.Palette palette) {
        return new ColorItem(palette);
    }
}
