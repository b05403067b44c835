package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Palette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Pattern2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State of the eye shadow panel's "perfect style" palettes: the palette row (a
 * PerfectStylePaletteAdapter), the palette chosen in it with the colors the user edited
 * (ShadowPalette), the selected color and its intensity slider, and whether the row is open over
 * the category tabs. Changes go to the panel through the select, apply, favourite and visibility
 * listeners.
 */
final class ShadowPaletteStore {

    /** Told when the palette row opens (VISIBLE) or closes, so the panel can swap its tabs. */
    interface TabVisibilityListener {
        void onVisibility(int visibility);
    }

    /** Told when the user picks another palette in the row. */
    interface SelectListener {
        void onSelectChange(ShadowPalette palette);
    }

    /** Told when the colors of the selected palette change; refresh asks the panel to save them. */
    interface ApplyListener {
        void onApplyChange(ShadowPalette palette, boolean refresh, boolean applyBeauty);
    }

    /** Told when the favourite button of a palette row is toggled (the view holds the new state). */
    interface FavoriteListener {
        void onFavorite(View view, PerfectStylePaletteAdapter.PaletteItem item);
    }

    /** The panel's colour-picker side: edited colours are handed over to be applied. */
    interface PanelActions {
        void applyColors(List<ColorEntry> colors);
    }

    /**
     * A palette as the user shapes it: the palette it came from (original), the palette in use,
     * the committed colors, the colors being edited and those it started with, and the selected
     * color (alpha index, -1 for none).
     */
    static final class ShadowPalette {
        static final ShadowPalette DEFAULT = new ShadowPalette(Palette.NONE, Palette.NONE);

        private final Palette originalPalette;
        private final Palette palette;
        private final List<ColorEntry> initialColors;
        private List<ColorEntry> colors;
        private List<ColorEntry> editedColors;
        private int alphaIndex = -1;

        ShadowPalette(ShadowPalette other) {
            this.originalPalette = other.originalPalette;
            this.palette = other.palette;
            this.initialColors = copy(other.initialColors);
            this.colors = copy(other.colors);
            this.editedColors = copy(other.editedColors);
            this.alphaIndex = other.alphaIndex;
        }

        ShadowPalette(Palette originalPalette, Palette palette) {
            this.originalPalette = originalPalette == null ? Palette.NONE : originalPalette;
            this.palette = palette == null ? this.originalPalette : palette;
            this.initialColors = colorsOf(this.palette);
            this.colors = copy(initialColors);
            this.editedColors = copy(initialColors);
        }

        /** A new palette chosen for an item; the previous selection index is kept if it still fits. */
        ShadowPalette(Palette originalPalette, Palette chosen, ShadowPalette previous) {
            this(originalPalette, chosen);
            if (previous != null && previous.alphaIndex < colors.size()) {
                this.alphaIndex = previous.alphaIndex;
            }
        }

        /** Commits the edited colors. */
        void apply() {
            colors = copy(editedColors);
        }

        int alphaIndex() {
            return alphaIndex;
        }

        void setAlphaIndex(int index) {
            alphaIndex = index;
        }

        void setEditedColors(List<ColorEntry> entries) {
            editedColors = copy(entries);
        }

        public List<ColorEntry> getColors() {
            return Collections.unmodifiableList(colors);
        }

        public List<ColorEntry> getEditedColors() {
            return Collections.unmodifiableList(editedColors);
        }

        public List<ColorEntry> getInitialColors() {
            return Collections.unmodifiableList(initialColors);
        }

        public Palette getPalette() {
            return palette;
        }

        public Palette getOriginalPalette() {
            return originalPalette;
        }

        private static List<ColorEntry> colorsOf(Palette palette) {
            if (palette == null || palette == Palette.NONE) {
                return new ArrayList<>();
            }
            return copy(palette.getColors());
        }

        private static List<ColorEntry> copy(List<? extends ColorEntry> entries) {
            List<ColorEntry> result = new ArrayList<>();
            if (entries != null) {
                for (ColorEntry entry : entries) {
                    result.add(new ColorEntry(entry));
                }
            }
            return result;
        }
    }

    private final EyeShadowPanel panel;
    private final View rootView;
    private final SeekBarUnit seekBarUnit;

    /** The colors of the selected palette, as shown in each row's color chooser. */
    final List<ColorEntry> colors = new ArrayList<>();
    /** One intensity per color of the selected palette. */
    final List<Integer> alphaSteps = new ArrayList<>();

    private PerfectStylePaletteAdapter adapter;
    private ShadowPalette selectedPalette = ShadowPalette.DEFAULT;
    private PerfectStylePaletteAdapter.PaletteItem selectedItem;
    private Pattern2 pattern = Pattern2.NONE;
    private int selectedIndex = -1;
    private boolean enabled = true;
    private boolean subPaletteOpen;
    private boolean saving;

    private TabVisibilityListener visibilityListener;
    private SelectListener selectListener;
    private ApplyListener applyListener;
    private FavoriteListener favoriteListener;
    private PanelActions callback;

    ShadowPaletteStore(EyeShadowPanel panel, View rootView) {
        this.panel = panel;
        this.rootView = rootView;
        this.seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(rootView) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean touchEnd) {
                if (fromUser) {
                    setIntensity(value, touchEnd);
                }
            }
        };
    }

    SeekBarUnit getSeekBarUnit() {
        return seekBarUnit;
    }

    void setVisibilityListener(TabVisibilityListener listener) {
        visibilityListener = listener;
    }

    void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    void setApplyListener(ApplyListener listener) {
        applyListener = listener;
    }

    void setFavoriteListener(FavoriteListener listener) {
        favoriteListener = listener;
    }

    void setCallback(PanelActions callback) {
        this.callback = callback;
    }

    /** The palette row for a category; it takes over the state of the row it replaces. */
    PerfectStylePaletteAdapter createAdapter(Activity activity, EyeShadowPanel.PaletteCategory category) {
        adapter = new PerfectStylePaletteAdapter(activity, this, adapter);
        return adapter;
    }

    boolean isSubPaletteOpen() {
        return subPaletteOpen;
    }

    /** Opens (true) or closes the palette row over the category tabs. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setSubPaletteOpen(enabled && subPaletteOpen);
    }

    private void setSubPaletteOpen(boolean open) {
        if (subPaletteOpen == open) {
            return;
        }
        subPaletteOpen = open;
        if (visibilityListener != null) {
            visibilityListener.onVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    ShadowPalette getSelectedPalette() {
        return selectedPalette;
    }

    /** Drops the color selection (the slider goes back to no color). */
    void clearSelection() {
        selectedIndex = -1;
        selectedPalette.setAlphaIndex(-1);
        seekBarUnit.setEnabled(false);
        notifyAdapter();
    }

    void clearColors() {
        colors.clear();
        alphaSteps.clear();
        notifyAdapter();
    }

    /** Uses the palette as the selected one, with its own colors. */
    void setPalette(Palette palette) {
        selectedPalette = new ShadowPalette(palette, palette);
        loadColors(selectedPalette.getColors());
    }

    /** Uses the palette with the given (saved) colors. */
    void setPaletteColors(Palette palette, List<ColorEntry> entries) {
        selectedPalette = new ShadowPalette(palette, palette);
        if (entries != null && !entries.isEmpty()) {
            selectedPalette.setEditedColors(entries);
            selectedPalette.apply();
        }
        loadColors(selectedPalette.getColors());
    }

    /**
     * The pattern the colors go on. Initial colors (from a saved edit) replace the palette's own;
     * the row opens for a real pattern.
     */
    void applyPattern(Pattern2 pattern, List<ColorEntry> initColors) {
        this.pattern = pattern == null ? Pattern2.NONE : pattern;
        if (initColors != null && !initColors.isEmpty()) {
            if (selectedPalette == ShadowPalette.DEFAULT) {
                selectedPalette = new ShadowPalette(ShadowPalette.DEFAULT);
            }
            selectedPalette.setEditedColors(initColors);
            selectedPalette.apply();
            loadColors(selectedPalette.getColors());
        }
        setSubPaletteOpen(enabled && this.pattern != Pattern2.NONE && !colors.isEmpty());
        notifyAdapter();
    }

    /** A palette chosen in the browser: it becomes the selected one and the row is redrawn. */
    void applyPalette(Palette palette) {
        setPalette(palette);
        notifyAdapter();
    }

    /** Forgets the selection before the panel re-initialises. */
    void resetState() {
        selectedItem = null;
        selectedIndex = -1;
        saving = false;
        pattern = Pattern2.NONE;
    }

    /** Makes the slider ready for the selected palette. */
    void prepare() {
        seekBarUnit.setEnabled(selectedIndex >= 0);
        if (selectedIndex >= 0 && selectedIndex < alphaSteps.size()) {
            seekBarUnit.setProgress(alphaSteps.get(selectedIndex));
        }
    }

    /** Applies every row's palette and redraws the row. */
    void refreshPalette() {
        if (adapter != null) {
            adapter.releaseAll();
        }
    }

    /** Shows or hides the palette row's widgets; the second line only when asked. */
    void updateVisibility(int visibility, boolean secondLine) {
        View widgets = rootView.findViewById(R.id.colorWidgets);
        if (widgets != null) {
            widgets.setVisibility(visibility);
        }
        if (selectedItem != null) {
            selectedItem.setSize(secondLine ? View.VISIBLE : View.GONE);
        }
        notifyAdapter();
    }

    /** A save of the edited palette failed: the favourite mark goes off again. */
    void clearSaveState() {
        saving = false;
        if (selectedItem != null) {
            selectedItem.setFavorite(false);
        }
        notifyAdapter();
    }

    /** Selects the palette for the row item; the item takes a palette built from it. */
    void selectPalette(Palette palette, PerfectStylePaletteAdapter.PaletteItem item) {
        selectedItem = item;
        if (item != null) {
            item.createItem(palette);
            selectedPalette = item.copyPalette();
        } else {
            selectedPalette = new ShadowPalette(palette, palette);
        }
        loadColors(selectedPalette.getColors());
        notifyAdapter();
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
        selectedPalette.setAlphaIndex(index);
        prepare();
    }

    /** Takes the picker's colors as the selected palette's edit and commits them. */
    void setColors(List<ColorEntry> entries) {
        selectedPalette.setEditedColors(entries);
        selectedPalette.apply();
        if (selectedItem != null) {
            selectedItem.setPalette(selectedPalette);
        }
        loadColors(selectedPalette.getColors());
        notifyAdapter();
    }

    // ---- Called by the palette row (PerfectStylePaletteAdapter)

    /** A row was chosen: its palette becomes the selected one and the panel is told. */
    void commit() {
        if (adapter == null) {
            return;
        }
        int position = adapter.selectedPosition();
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        selectedItem = adapter.getItem(position);
        selectedItem.commitPalette();
        selectedPalette = selectedItem.copyPalette();
        loadColors(selectedPalette.getColors());
        if (selectListener != null) {
            selectListener.onSelectChange(selectedPalette);
        }
    }

    void toggleFavorite(View button, PerfectStylePaletteAdapter.PaletteItem item) {
        saving = button.isActivated();
        if (favoriteListener != null) {
            favoriteListener.onFavorite(button, item);
        }
    }

    /** A color of the selected row was tapped: the slider follows it. */
    void notifyColorPicked(int index, boolean newlySelected) {
        setSelectedIndex(index);
        if (newlySelected && applyListener != null) {
            applyListener.onApplyChange(selectedPalette, false, false);
        }
    }

    // ---- Internals

    private void setIntensity(int value, boolean touchEnd) {
        if (selectedIndex < 0 || selectedIndex >= colors.size()) {
            return;
        }
        alphaSteps.set(selectedIndex, value);
        List<ColorEntry> edited = new ArrayList<>(selectedPalette.getEditedColors());
        if (selectedIndex < edited.size()) {
            ColorEntry entry = new ColorEntry(edited.get(selectedIndex));
            entry.setIntensity(value);
            edited.set(selectedIndex, entry);
        }
        selectedPalette.setEditedColors(edited);
        if (touchEnd) {
            selectedPalette.apply();
            if (callback != null) {
                callback.applyColors(selectedPalette.getColors());
            }
        }
        if (applyListener != null) {
            applyListener.onApplyChange(selectedPalette, touchEnd, !touchEnd);
        }
    }

    private void loadColors(List<ColorEntry> entries) {
        colors.clear();
        alphaSteps.clear();
        for (ColorEntry entry : entries) {
            colors.add(entry);
            alphaSteps.add(entry.getIntensity());
        }
        if (selectedIndex >= colors.size()) {
            selectedIndex = -1;
        }
    }

    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
