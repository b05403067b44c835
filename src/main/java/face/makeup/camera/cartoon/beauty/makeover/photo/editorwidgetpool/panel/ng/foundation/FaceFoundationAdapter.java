/*
 * Supplies the foundation colour list: each row holds a ColorItem built from a SkuUnit2.Palette,
 * uses one of two layouts chosen per position, and is marked activated when it is the selected
 * row. setSelection records a position whose highlight is suppressed, and reset clears the colours
 * set on every item and refreshes all rows.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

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

class FaceFoundationAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, FaceFoundationAdapter.ColorViewHolder> {

    /**
     * Row holder for both layouts; it differs from the base holder only in its default serial
     * colour, taken from the foundation colour-number resource.
     */
    public static class ColorViewHolder extends ColorItemAdapter.ColorViewHolder {
        public ColorViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getDefaultSerialColor() {
            return itemView.getContext().getResources().getColor(R.color.text_color_foundation_color_number);
        }
    }

    /**
     * Position whose activated highlight is suppressed; -1 means none, and setSelection with ui
     * false always returns it to -1.
     */
    private int selectedPosition = -1;

    /**
     * Ordinals must match the order of values() passed to the base constructor, because
     * getItemViewType returns the ordinal as the view type id.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {

        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        },
    }

    FaceFoundationAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // Positions for which describeItem is true get the NONE layout; all others get the COLOR
        // layout.
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
        return new ColorItemAdapter.ColorItem(palette);
    }

    /**
     * Example: with getSelectedPosition() at 3 and selectedPosition at -1, row 3 is activated;
     * after setSelection(3, true) the same row is drawn inactive.
     */
    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Not activated while the selected position is also the one marked through setSelection
        holder.itemView.setActivated(position == getSelectedPosition() && position != selectedPosition);
    }

    /**
     * Drops the colours set on the rows, so each shows its palette's own colours again.
     */
    void reset() {
        for (int i = 0; i < getDataCount(); i++) {
            getItem(i).setColors(null);
        }
        notifyItemsChanged();
    }

    /**
     * With ui true, stores position so its row is not drawn activated; with ui false, clears it.
     * Only the field changes, so affected rows show the new state at their next bind.
     */
    final void setSelection(int position, boolean ui) {
        selectedPosition = (!ui) ? -1 : position;
    }
}
