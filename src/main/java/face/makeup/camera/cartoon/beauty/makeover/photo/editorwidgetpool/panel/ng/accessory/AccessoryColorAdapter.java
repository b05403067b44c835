/*
 * Lists the color swatches for accessory masks in a RecyclerView, with one row per mask in the
 * given MaskColorList. There is a single view type, COLOR, whose factory inflates the color item
 * layout into a ColorViewHolder. Binding marks the selected row and passes that mask's color
 * entries to the holder, which paints one to four colors onto a MultiColorView. indexOf maps a
 * mask back to its row through TemplateUtils, so callers can select or scroll to it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.List;

import w.MultiColorView;

final class AccessoryColorAdapter extends RecyclerAdapter<AccessoryColorAdapter.ColorViewHolder> {
    private final PanelDataCenter.MaskColorList maskColorList;

    AccessoryColorAdapter(Activity activity, final PanelDataCenter.MaskColorList maskColorList) {
        // Arrays.asList(values()) keeps declaration order, so each constant's ordinal equals its
        // index in this list, which is the value getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        this.maskColorList = maskColorList;
    }

    @Override
    public void onBindViewHolder(@NonNull final ColorViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Selection is recomputed on every bind, so a recycled view never keeps the selected state
        // of the row it showed before.
        holder.itemView.setSelected(position == getSelectedPosition());
        // Row index and mask index are the same, because getItemCount returns getMaskCount.
        holder.setColors(maskColorList.getColorsAt(position));
    }

    int indexOf(final YMKPrimitiveData.Mask mask) {
        return TemplateUtils.indexOfMask(maskColorList, mask);
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row is a color swatch, so the only view type is COLOR.
        return ViewType.COLOR.ordinal();
    }

    public PanelDataCenter.MaskColorList getTemplates() {
        return maskColorList;
    }

    @Override
    public int getItemCount() {
        return maskColorList.getMaskCount();
    }


    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            @NonNull
            public ColorViewHolder createViewHolder(@NonNull final LayoutInflater inflater,
                                                    @NonNull final ViewGroup parent) {
                return createColorHolder(inflater, parent);
            }

            @NonNull
            public AccessoryColorAdapter.ColorViewHolder createColorHolder(@NonNull final LayoutInflater inflater,
                                                                           @NonNull final ViewGroup parent) {
                // The layout is inflated with attachToRoot false because the RecyclerView attaches
                // item views itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        }
    }

    public static class ColorViewHolder extends RecyclerAdapter.TriggerEvent {
        private final MultiColorView colorView;

        public ColorViewHolder(View view) {
            super(view);
            colorView = (MultiColorView) view.findViewById(R.id.colorItemColor);
            // The hot badge from the shared color item layout is hidden for every accessory color
            // row.
            view.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);
        }

        public final void setColors(@NonNull final List<YMKPrimitiveData.ColorEntry> colors) {
            // The MultiColorView mode is chosen by entry count: two entries give
            // setDualColor(first, second), and three use setTriColor with a 0.8f factor. An empty
            // list, or five or more entries, falls through to a transparent background.
            if (colors.size() == 1) {
                colorView.setBackgroundColor(colors.get(0).getColor());
            } else if (colors.size() == 2) {
                colorView.setDualColor(colors.get(0).getColor(),
                        colors.get(1).getColor());
            } else if (colors.size() == 3) {
                colorView.setTriColor(colors.get(0).getColor(),
                        colors.get(1).getColor(),
                        colors.get(2).getColor(),
                        0.8f);
            } else if (colors.size() == 4) {
                colorView.setQuadColor(colors.get(0).getColor(),
                        colors.get(1).getColor(),
                        colors.get(2).getColor(),
                        colors.get(3).getColor());
            } else {
                colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

}
