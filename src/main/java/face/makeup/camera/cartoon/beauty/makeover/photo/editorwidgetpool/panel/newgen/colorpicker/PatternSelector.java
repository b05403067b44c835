package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour picker's row of swatches (the children of R.id.color_picker_block). Each swatch shows
 * one colour of the palette being edited; tapping a swatch selects it, and tapping the selected one
 * again reports it as activated (the picker then asks for a hex value).
 */
public final class PatternSelector {
    public static final int NO_SELECTION = -1;

    private final List<View> swatches;
    private final SelectListener listener;
    private int selectedIndex = NO_SELECTION;

    private PatternSelector(Builder builder) {
        this.swatches = builder.swatches;
        this.listener = builder.listener;
        for (int i = 0; i < this.swatches.size(); ++i) {
            final int index = i;
            this.swatches.get(i).setOnClickListener(v -> this.onSwatchClick(index));
        }
    }

    private void onSwatchClick(int index) {
        boolean activated = index == this.selectedIndex;
        if (this.listener != null) {
            this.listener.onSelect(index, activated);
        } else {
            this.select(index);
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Selects the swatch and tells the listener, as a tap would (not activated).
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < this.visibleCount() && this.listener != null) {
            this.listener.onSelect(index, false);
        } else {
            this.select(index);
        }
    }

    /**
     * Shows the swatch as selected without telling the listener. An index outside the shown
     * swatches clears the selection.
     */
    public void select(int index) {
        this.selectedIndex = index >= 0 && index < this.visibleCount() ? index : NO_SELECTION;
        for (int i = 0; i < this.swatches.size(); ++i) {
            this.swatches.get(i).setSelected(i == this.selectedIndex);
        }
    }

    /**
     * Shows one swatch per colour (the rest are hidden). A selection beyond the new colours is
     * cleared.
     */
    public void setColors(@NonNull List<YMKPrimitiveData.ColorEntry> colors) {
        for (int i = 0; i < this.swatches.size(); ++i) {
            View swatch = this.swatches.get(i);
            if (i < colors.size()) {
                swatch.setBackgroundColor(0xFF000000 | colors.get(i).getColor());
                swatch.setVisibility(View.VISIBLE);
            } else {
                swatch.setVisibility(View.GONE);
            }
        }
        if (this.selectedIndex >= colors.size()) {
            this.select(NO_SELECTION);
        }
    }

    /**
     * Labels each shown swatch with its colour's hex value, for accessibility and tests.
     */
    public void markColors(@NonNull List<YMKPrimitiveData.ColorEntry> colors) {
        for (int i = 0; i < this.swatches.size() && i < colors.size(); ++i) {
            this.swatches.get(i).setContentDescription(String.format("#%06X", 0xFFFFFF & colors.get(i).getColor()));
        }
    }

    private int visibleCount() {
        int count = 0;
        for (View swatch : this.swatches) {
            if (swatch.getVisibility() == View.VISIBLE) {
                ++count;
            }
        }
        return count;
    }

    public interface SelectListener {
        void onSelect(int index, boolean activated);
    }

    public static final class Builder {
        private final View pickerView;
        private final List<View> swatches = new ArrayList<>();
        private SelectListener listener;

        public Builder(View pickerView) {
            this.pickerView = pickerView;
        }

        public Builder setListener(SelectListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Collects the swatches from the picker view.
         */
        public Builder prepare() {
            this.swatches.clear();
            View colors = this.pickerView == null ? null : this.pickerView.findViewById(R.id.color_picker_block);
            if (colors instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) colors;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    this.swatches.add(group.getChildAt(i));
                }
            }
            return this;
        }

        public PatternSelector build() {
            return new PatternSelector(this);
        }
    }
}
