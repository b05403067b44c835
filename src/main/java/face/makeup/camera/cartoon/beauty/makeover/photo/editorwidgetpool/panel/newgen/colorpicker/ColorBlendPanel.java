/*
 * Drives a panel that blends several palette colors. bind copies the palette ids, intensities,
 * coverage ratio and strength from the data center's ColorListItem into BlendColorItem rows and
 * restores the two seek bars. The seek bars, each row's intensity and shine pickers, and the row
 * swap button write their edits back into that ColorListItem, then notify the ColorBlendListener
 * on release or settle. The rows, the coverage bar tint and the preview swatches all read the
 * shared colors list, and only its first two entries feed the preview. The seek bar callbacks
 * store nothing until bind has set a data center with a ColorListItem.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget.NumberPickerListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import w.RoundedColorView;

/**
 * 多色混合的顔色選擇
 */
class ColorBlendPanel {

    /**
     * Receives edits made in the panel. EMPTY is the default, so callbacks never need a null
     * check, and setListener rejects null.
     */
    interface ColorBlendListener {
        ColorBlendListener EMPTY = new ColorBlendListener() {
            @Override
            public void onColorChanged(YMKPrimitiveData.ColorEntry colorEntry) {
            }

            @Override
            public void onChangeFinished() {
            }
        };

        /**
         * Called with a row's ColorEntry once its intensity or shine intensity picker settles.
         */
        void onColorChanged(YMKPrimitiveData.ColorEntry colorEntry);

        /**
         * Called when a seek bar drag ends, and after a row swap that stored the new order in a
         * ColorListItem.
         */
        void onChangeFinished();
    }

    /**
     * Kept so updateDataSet's companion, updateBlendPreview, can find the multi-color blender
     * container.
     */
    private final View rootView;

    private final eu.davidea.flexibleadapter.FlexibleAdapter<BlendColorItem> adapter;
    private final View coverageColor1View;
    private final View coverageColor2View;
    private final TextView coverageColor1Text;
    private final TextView coverageColor2Text;
    private final SeekBar coverageRatioSeekBar;
    private final SeekBar strengthSeekBar;
    private final TextView strengthText;
    private DataEditCenter dataCenter;
    /**
     * Shared by the adapter rows, the seek bar callbacks and the preview. bind replaces it with a
     * new list, so the callbacks read the field at call time rather than keeping a list of their
     * own.
     */
    private List<BlendColorItem> colors = new ArrayList<>();
    /**
     * True when the rows show the stored palette ids in reverse order. It is flipped on each swap
     * and written to the ColorListItem when one exists.
     */
    private boolean reversed;

    private ColorBlendListener listener = ColorBlendListener.EMPTY;

    public DataEditCenter getDataCenter() {
        return dataCenter;
    }

    void setListener(ColorBlendListener listener) {
        this.listener = Objects.requireNonNull(listener);
    }

    ColorBlendPanel(View rootView) {
        this.rootView = rootView;

        coverageRatioSeekBar = (SeekBar) rootView.findViewById(R.id.color_blend_coverage_ratio_seek_bar);
        strengthSeekBar = (SeekBar) rootView.findViewById(R.id.color_blend_strength_seek_bar);

        coverageColor1Text = (TextView) rootView.findViewById(R.id.color_blend_coverage_ratio_color1);
        coverageColor2Text = (TextView) rootView.findViewById(R.id.color_blend_coverage_ratio_color2);
        strengthText = (TextView) rootView.findViewById(R.id.color_blend_strength_text);

        RecyclerView colorRecyclerView = (RecyclerView) rootView.findViewById(R.id.color_picker_colors);
        coverageColor1View = rootView.findViewById(R.id.coverage_color1);
        coverageColor2View = rootView.findViewById(R.id.coverage_color2);

        coverageRatioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Before bind has filled the colors there is nothing to label, tint or store.
                if (!CollectionUtils.isEmpty(colors)) {
                    //progress 越小 color1 百分比越大
                    coverageColor1Text.setText(String.format(Locale.getDefault(), "%d%%", coverageRatioSeekBar.getMax() - progress));
                    // The two labels always add up to the bar's max. For example, with max 100,
                    // progress 30 shows 70% and 30%.
                    coverageColor2Text.setText(String.format(Locale.getDefault(), "%d%%", progress));
                    if (colors.size() > 1) {
                    // The thumb tint is a per-channel linear mix of the first two colors weighted
                    // by progress, using integer division. With max 100, progress 25 and reds 200
                    // and 0, red is 200*75/100 + 0*25/100 = 150.
                    SeekBarStyles.applyTint(seekBar, Color.rgb(
                            colors.get(0).colorData.getRed() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax()
                                    + colors.get(1).colorData.getRed() * seekBar.getProgress() / seekBar.getMax(),
                            colors.get(0).colorData.getGreen() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax()
                                    + colors.get(1).colorData.getGreen() * seekBar.getProgress() / seekBar.getMax(),
                            colors.get(0).colorData.getBlue() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax()
                                    + colors.get(1).colorData.getBlue() * seekBar.getProgress() / seekBar.getMax()
                    ), true);
                    }
                    // Without a ColorListItem only the labels and tint change. Otherwise the
                    // stored ratio is (max - progress)/(max/2) - 1: progress 0 gives 1, progress
                    // max gives -1, and with max 100, progress 25 gives 75/50 - 1 = 0.5.
                    if (dataCenter == null || dataCenter.getColorListItem() == null) {
                        return;
                    }

                    // maps the progress onto the range [-1, 1]
                    dataCenter.getColorListItem().setCoverageRatio((seekBar.getMax() - progress) / (seekBar.getMax() / 2f) - 1f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports only when the drag ends, so listeners are not called on every step, even
                // though the stored ratio already follows each step.
                listener.onChangeFinished();
            }
        });

        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strengthText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                if (dataCenter == null || dataCenter.getColorListItem() == null) {
                    return;
                }

                // Strength is stored as progress/max, so 40 of 100 gives 0.4. bind reverses this
                // with strength*max.
                dataCenter.getColorListItem().setStrength((float) progress / seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onChangeFinished();
            }
        });

        // The adapter starts on the empty initial list. bind hands it each new list through
        // updateDataSet.
        adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(colors);

        colorRecyclerView.setAdapter(adapter);
    }

    /**
     * The data center is kept even when it has no ColorListItem. In that case the rows and bars
     * stay as they were.
     */
    void bind(DataEditCenter dataCenter) {
        this.dataCenter = dataCenter;

        DataEditCenter.ColorListItem colorPickerItem = dataCenter.getColorListItem();
        if (colorPickerItem == null) {
            return;
        }

        reversed = colorPickerItem.isReversed();

        // The colors are rebuilt before the bars are restored below, so any progress callback
        // fired by setProgress tints from the new colors and writes the ratio back.
        colors = new ArrayList<>();

        List<String> colorIds = new ArrayList<>(colorPickerItem.getPaletteIds());
        // Only the display order is reversed here. Intensities are still read in stored order
        // below.
        if (reversed) {
            Collections.reverse(colorIds);
        }

        for (int i = 0; i < colorIds.size(); i++) {
            YMKPrimitiveData.PaletteInfo palette = PanelDataCenter.getPaletteById(colorIds.get(i));
            // Each id must resolve to a palette with at least one color, and only that first color
            // becomes the row.
            YMKPrimitiveData.ColorEntry colorEntry = PanelDataCenter.getColorsOfPalette(palette).get(0);
            // Maps a display row back to its stored index. With 3 ids and reversed set, row 0
            // reads stored index 2.
            int dataIndex = reversed ? colorIds.size() - 1 - i : i;
            colorEntry.setIntensity(colorPickerItem.getIntensities().get(dataIndex));
            colorEntry.setShineIntensity(colorPickerItem.getShineIntensities().get(dataIndex));
            // The palette id becomes the row's colorName, which the pickers later look up in
            // getPaletteIds. Labels follow display position.
            colors.add(new BlendColorItem(palette.getPaletteId(), "Color " + (i + 1), colorEntry));
        }

        // Restore the coverage ratio and strength bars from the stored values.
        coverageRatioSeekBar.setProgress((int) ((1f - colorPickerItem.getCoverageRatio()) / 2f * coverageRatioSeekBar.getMax()));
        // Coverage above is restored as (1 - ratio)/2*max, the inverse of the callback's formula.
        // The int cast truncates: ratio 0.33 with max 100 gives progress 33, which the callback
        // stores back as 67/50 - 1 = 0.34.
        strengthSeekBar.setProgress((int) (colorPickerItem.getStrength() * strengthSeekBar.getMax()));
        // Sets the swatches and gradient, which the seek bar callback never touches.
        updateBlendPreview();

        adapter.updateDataSet(colors);
    }

    private void updateBlendPreview() {

        // With fewer than two colors nothing here runs, and the blender's visibility is left as it
        // was.
        if (colors.size() > 1) {
            rootView.findViewById(R.id.color_picker_multi_color_blender).setVisibility(View.VISIBLE);

            ((RoundedColorView) coverageColor1View.findViewById(R.id.colorView)).setColor(colors.get(0).colorData.getColor());
            ((RoundedColorView) coverageColor2View.findViewById(R.id.colorView)).setColor(colors.get(1).colorData.getColor());

            // The gradient runs from the first color to the second, the same direction in which
            // low progress favors the first color.
            int[] colorGradient = {colors.get(0).colorData.getColor(), colors.get(1).colorData.getColor()};
            SeekBarStyles.applyGradient(coverageRatioSeekBar, colorGradient, true);
            // Same mix as in the coverage callback, so the thumb matches the current progress
            // right after bind or a swap.
            SeekBarStyles.applyTint(coverageRatioSeekBar, Color.rgb(
                    colors.get(0).colorData.getRed() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax()
                            + colors.get(1).colorData.getRed() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax(),
                    colors.get(0).colorData.getGreen() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax()
                            + colors.get(1).colorData.getGreen() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax(),
                    colors.get(0).colorData.getBlue() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax()
                            + colors.get(1).colorData.getBlue() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax()
            ), true);
        }
    }

    /**
     * Looks up the row's child views once per inflated item layout.
     */
    private static final class BlendColorViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final TextView nameText;
        private final View colorView;
        private final TextView colorText;
        private final ScrollableNumberPicker intensityPicker;
        private final ScrollableNumberPicker shineIntensityPicker;
        /**
         * Swap button that moves its row down one place.
         */
        private final View switchView;

        BlendColorViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);

            nameText = (TextView) view.findViewById(R.id.color_name);
            colorView = view.findViewById(R.id.color_view);
            colorText = (TextView) view.findViewById(R.id.color_text);
            intensityPicker = (ScrollableNumberPicker) view.findViewById(R.id.color_intensity_number);
            shineIntensityPicker = (ScrollableNumberPicker) view.findViewById(R.id.shine_intensity_number);
            switchView = view.findViewById(R.id.picker_switch);
        }
    }

    /**
     * Non-static, so rows read and change the panel's colors, reversed, dataCenter and listener.
     * hashCode uses the palette id, but equals is identity, so two items are equal only when they
     * are the same object.
     */
    private final class BlendColorItem extends AbstractFlexibleItem {

        private final String colorName;
        private final YMKPrimitiveData.ColorEntry colorData;
        private final String label;

        BlendColorItem(String colorName, String label, YMKPrimitiveData.ColorEntry colorData) {
            this.colorName = colorName;
            this.label = label;
            this.colorData = colorData;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_color_picker_hair_dye_color_with_switch;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(colorName);
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public BlendColorViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        public BlendColorViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter) {
            return new BlendColorViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
            bindColor(adapter, (BlendColorViewHolder) holder, position, list);
        }

        public void bindColor(eu.davidea.flexibleadapter.FlexibleAdapter<IFlexible> adapter, BlendColorViewHolder holder, int position, List<Object> payloads) {

            // Both branches set the top margin because recycled row views keep the params from
            // their last position. The first row gets 0 and every other row gets t_10dp.
            if (position != 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, ResourceUtils.getDimensionPixelSize(R.dimen.t_10dp), layoutParams.rightMargin, layoutParams.bottomMargin);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
                holder.itemView.setLayoutParams(layoutParams);
            }

            // The last row has no next row to swap with, so its switch is hidden.
            if (position == colors.size() - 1) {
                holder.switchView.setVisibility(View.GONE);
            } else {
                holder.switchView.setVisibility(View.VISIBLE);
            }

            // The click handler captures the position as of this bind.
            holder.switchView.setOnClickListener((View v) -> onSwitchClick(position, v));

            holder.intensityPicker.setValue(colorData.getIntensity(), false);
            holder.intensityPicker.setListener(new NumberPickerListener() {
                @Override
                public void onValueChanged(int index, boolean isFromUser) {

                    // Only changes flagged as coming from the user are applied.
                    if (isFromUser) {

                        // The row's own ColorEntry is updated even when no ColorListItem is
                        // available.
                        colorData.setIntensity(index);

                        if (dataCenter == null || dataCenter.getColorListItem() == null) {
                            return;
                        }

                        // The stored slot is found by palette id, so display order does not
                        // matter. The id must be present, because indexOf returns -1 and get(-1)
                        // throws.
                        final int colorIndex = dataCenter.getColorListItem().getPaletteIds().indexOf(colorName);
                        dataCenter.getColorListItem().getColors().get(colorIndex).setIntensity(index);
                        // Both the ColorListItem's color object and its intensity list are updated
                        // so they stay in step.
                        dataCenter.getColorListItem().getIntensities().set(colorIndex, index);
                    }
                }

                @Override
                public void onValueSettled() {
                    // The listener is told once per settle, not once per value step.
                    listener.onColorChanged(colorData);
                }
            });
            holder.shineIntensityPicker.setValue(colorData.getShineIntensity(), false);
            holder.shineIntensityPicker.setListener(new NumberPickerListener() {
                @Override
                public void onValueChanged(int index, boolean isFromUser) {

                    if (isFromUser) {

                        colorData.setShineIntensity(index);

                        if (dataCenter == null || dataCenter.getColorListItem() == null) {
                            return;
                        }

                        // Same lookup and paired writes as the intensity picker, here for shine
                        // intensity.
                        final int colorIndex = dataCenter.getColorListItem().getPaletteIds().indexOf(colorName);
                        dataCenter.getColorListItem().getColors().get(colorIndex).setShineIntensity(index);
                        dataCenter.getColorListItem().getShineIntensities().set(colorIndex, index);
                    }
                }

                @Override
                public void onValueSettled() {
                    listener.onColorChanged(colorData);
                }
            });

            // Fills the row from its ColorEntry. The pickers are set again here, after their
            // listeners are attached.
            holder.colorView.setBackgroundColor(colorData.getColor());
            holder.colorText.setText(colorData.getColorString());
            holder.nameText.setText(label);
            holder.intensityPicker.setValue(colorData.getIntensity(), false);
            holder.shineIntensityPicker.setValue(colorData.getShineIntensity(), false);
        }

        private void onSwitchClick(int position, View v) {
            // Repeats the guard for the last row, whose switch is hidden.
            if (position != colors.size() - 1) {
                // The flag flips and the rows swap either way, but the flag is stored and the
                // listener told only when a ColorListItem exists.
                reversed = !reversed;

                if (dataCenter != null && dataCenter.getColorListItem() != null) {
                    dataCenter.getColorListItem().setReversed(reversed);
                    listener.onChangeFinished();
                }

                // Moves the row one place down. [A, B] at position 0 becomes [B] after the remove,
                // then [B, A] after the add, and each row keeps its label.
                BlendColorItem swappedItem = colors.get(position);
                colors.remove(swappedItem);
                colors.add(position + 1, swappedItem);
                // The preview and the coverage tint follow the new first two colors.
                updateBlendPreview();
                adapter.updateDataSet(colors);

            }
        }
    }
}
