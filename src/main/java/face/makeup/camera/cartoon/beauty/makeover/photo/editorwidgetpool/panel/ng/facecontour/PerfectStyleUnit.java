/*
 * Drives the face-contour "perfect style" strip, which is a horizontally scrolling set of palette
 * rows plus a color panel whose RecyclerView lists the default face-contour colors. setPalettes
 * builds the rows: row 0 is a plain view, and rows 1..n each wrap a two-slot ColorChooser over one
 * palette. activeIndex records which row is active and currentRow() resolves it for the other
 * methods. Tapping a slot opens the color panel and moves the adapter to that slot's color;
 * tapping an adapter color rewrites the slot's entry and sets its intensity from intensityMap.
 * intensityMap holds recommended intensities per adapter position for highlight and contour,
 * filled by loadFromPattern or setIntensityMap, so it has to be loaded before intensities can be
 * applied. Changes reach the host through the listener interfaces registered by the setters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.cyberlink.youcammakeup.jniproxy.PaletteInfo;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.base.ViewHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to one subType, which decides whether single-color palettes and single
 * masks are treated as highlight or contour.
 */
final class PerfectStyleUnit {

    /**
     * Enum ordinals double as list positions: entry 0 and mask 0 are highlight, entry 1 and mask 1
     * are contour.
     */
    private final static int HIGHLIGHT_INDEX = ContourColorType.HIGHLIGHT.ordinal();
    private final static int CONTOUR_INDEX = ContourColorType.CONTOUR.ordinal();

    private final View widgets;
    private HorizontalScrollView chooserScroll;
    private ViewGroup chooserContainer;
    private View colorPanel;

    private final Drawable shineDrawable;
    private final Drawable normalDrawable;

    private RecyclerView colorRecycler;
    private FaceContourColorAdapter colorAdapter;
    private final EditViewActivity.Host host;
    /**
     * For each type, a list of recommended intensities indexed by color adapter position; e.g.
     * HIGHLIGHT [30, 45, 60] gives 45 to the color at adapter position 1. It stays empty until
     * loadFromPattern or setIntensityMap fills it.
     */
    private final Map<ContourColorType, List<Integer>> intensityMap = new EnumMap<>(ContourColorType.class);
    private final ItemSubType subType;
    private PanelListener panelListener;
    private SelectionListener selectionListener;
    private ColorIndexListener colorIndexListener;
    private VisibilityListener visibilityListener;
    private SelectionCallback selectionCallback;
    private ResetListener resetListener;
    /**
     * After setPalettes, row 0 is the PlainRow and row i (i ≥ 1) holds palettes.get(i - 1).
     */
    private final List<PaletteRow> rows = new ArrayList<>();
    /**
     * -1 means nothing is selected, 0 the plain row, and 1 or more a palette row.
     */
    private int activeIndex = -1;
    /**
     * Set by ColorSelectListener and exposed by getActiveSubType only while the color panel is
     * visible.
     */
    private ItemSubType activeSubType;

    private final View.OnClickListener defaultClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the plain row when it is already active does nothing, so the reset and
            // selection events fire only on a real change.
            if (activeIndex != 0) {
                selectIndex(0);
                setColorPanelVisibility(View.INVISIBLE);
                resetListener.onReset();
                notifySelection(true);
            }
        }
    };

    /**
     * Order matters here: initChooserContainer reads the chooserScroll set by initViews, and
     * initColorRecycler attaches the colorAdapter built by initColorAdapter. subType is assigned
     * last, which works because the init steps only read it later from inside listeners.
     */
    public PerfectStyleUnit(EditViewActivity.Host host, View container, ItemSubType subType) {
        this.host = host;
        this.widgets = container.findViewById(R.id.perfectStyleWidgets);
        final Resources resources = container.getResources();
        shineDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        normalDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        initViews();
        initChooserContainer();
        initColorAdapter();
        initColorRecycler();
        this.subType = subType;
    }

    private View getWidgets() {
        return widgets;
    }

    private void initViews() {
        chooserScroll = (HorizontalScrollView) getWidgets().findViewById(R.id.chooserWidgets);
        colorPanel = getWidgets().findViewById(R.id.colorWidgets);
        getWidgets().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-running selectIndex on the current row re-activates its cover and recenters
                // it; when activeIndex is -1 it only deactivates every row.
                selectIndex(activeIndex);
                setColorPanelVisibility(View.INVISIBLE);
            }
        });


    }

    private void initChooserContainer() {
        chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
    }

    /**
     * Each chooser exposes only the first two slot ids, one per contour layer, with no slot
     * disabled and a single slot selectable at a time. rowIndex lets the listener find its own row
     * in rows.
     */
    private ColorChooser createChooser(View view, int rowIndex) {
        return new ColorChooser.Builder(view)
                .listener(new ColorSelectListener(rowIndex))
                .slots(ColorChooser.CHOOSER_IDS.subList(0, 2))
                .disabledSlots(Collections.<Integer>emptyList())
                .singleChoice()
                .normalBackground(normalDrawable)
                .shineBackground(shineDrawable)
                .build();
    }

    /**
     * Overwrites the intensity of each entry in the active row with the recommended value for its
     * color. getEntries returns copies, so setIntensity on them only sticks because of the
     * setEntries write-back at the end. A single entry is treated as the subType's layer; two or
     * more use positions 0 and 1.
     */
    public void refreshColors() {
        final List<YMKPrimitiveData.ColorEntry> colorEntries = currentRow().getPalette().getEntries();
        if (CollectionUtils.isEmpty(colorEntries)) {
            return;
        }

        if (colorEntries.size() < 2) {
            applyOneColorIntensity(colorEntries);
        } else {
            applyTwoColorIntensities(colorEntries);
        }

        currentRow().getPalette().setEntries(colorEntries);
    }

    private void applyTwoColorIntensities(List<YMKPrimitiveData.ColorEntry> colorEntries) {
        // describeItem turns a color into its adapter position; when either color yields -1, both
        // intensities are left as they were.
        final int highColorIndex = colorAdapter.describeItem(colorEntries.get(HIGHLIGHT_INDEX).getColor());
        final int contourColorIndex = colorAdapter.describeItem(colorEntries.get(CONTOUR_INDEX).getColor());
        if (highColorIndex == -1 || contourColorIndex == -1) {
            return;
        }

        // Missing intensity data is reported with a throwable but does not stop the update, and
        // the value then falls back to 0. Example: a highlight color at position 3 with HIGHLIGHT
        // [40, 50, 60, 70] gets 70, while a list of only 3 values is reported and gives 0.
        if (!hasIntensity(ContourColorType.HIGHLIGHT, highColorIndex)
                || !hasIntensity(ContourColorType.CONTOUR, contourColorIndex)) {
            final String msg = "all palettes: " + rows.size()
                    + "activate index:" + activeIndex
                    + ", activate paletteId: " + rows.get(activeIndex)
                    + "makeup colors:" + colorEntries.size() + ", colorAdapter size: " + colorAdapter.getItemCount();
            Log.report("FaceContourPerfectStyleUnit", msg, new Throwable("contour recommended intensity invalid!"));
        }

        final int highValue = hasIntensity(ContourColorType.HIGHLIGHT, highColorIndex) ?
                ViewHelper.notNull(intensityMap.get(ContourColorType.HIGHLIGHT)).get(highColorIndex) : 0;
        final int contourValue = hasIntensity(ContourColorType.CONTOUR, contourColorIndex) ?
                ViewHelper.notNull(intensityMap.get(ContourColorType.CONTOUR)).get(contourColorIndex) : 0;

        colorEntries.get(HIGHLIGHT_INDEX).setIntensity(highValue);
        colorEntries.get(CONTOUR_INDEX).setIntensity(contourValue);
    }

    /**
     * With a single entry the layer comes from subType: HIGHLIGHT uses the highlight list and any
     * other subType the contour list. Unlike the two-color path, a color missing from the adapter
     * is reported and set to 0 rather than skipped.
     */
    private void applyOneColorIntensity(List<YMKPrimitiveData.ColorEntry> colorEntries) {
        ContourColorType contourColorType = (subType == ItemSubType.HIGHLIGHT) ?
                ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
        final int colorIndex = colorAdapter.describeItem(colorEntries.get(0).getColor());

        if (!hasIntensity(contourColorType, colorIndex)) {
            final String msg = "all palettes: " + rows.size()
                    + "activate index:" + activeIndex
                    + ", activate paletteId: " + rows.get(activeIndex)
                    + "makeup colors:" + colorEntries.size() + ", colorAdapter size: " + colorAdapter.getItemCount();
            Log.report("FaceContourPerfectStyleUnit", msg, new Throwable("contour recommended intensity invalid!"));
        }

        final int highValue = hasIntensity(contourColorType, colorIndex) ?
                ViewHelper.notNull(intensityMap.get(contourColorType)).get(colorIndex) : 0;

        colorEntries.get(0).setIntensity(highValue);
    }

    /**
     * True only when the map has data, the position was found, the type's list exists and the list
     * is long enough; position 2 needs a list of at least 3 values.
     */
    private boolean hasIntensity(ContourColorType type, int colorIndex) {
        return !intensityMap.isEmpty()
                && (colorIndex != -1)
                && (intensityMap.get(type) != null)
                && (ViewHelper.notNull(intensityMap.get(type)).size() > colorIndex);
    }

    /**
     * Recenters the active row in the scroller, and does nothing when no row is selected.
     */
    void refreshActive() {
        if (activeIndex > -1) {
            scrollToIndex(activeIndex);
        }
    }

    /**
     * Every row is deactivated first, so at most one row stays active. activeIndex is stored even
     * when rows are empty or the index is -1, which is how passing -1 clears a selection.
     */
    private void selectIndex(int index) {
        deselectAll();
        activeIndex = index;
        if (rows.isEmpty() || index <= -1) {
            return;
        }
        rows.get(index).setActivated(true);

        scrollToIndex(index);
    }

    /**
     * Example for the scroll target: a row at left 300 with width 100 inside a 400-wide scroller
     * gives 300 + 50 - 200 = 150.
     */
    private void scrollToIndex(int index) {
        final View child = chooserContainer.getChildAt(index);
        // center the chosen row in the scroll view
        int targetScrollX = (int) (child.getLeft() + child.getWidth() * 0.5 - chooserScroll.getWidth() * 0.5);
        chooserScroll.smoothScrollTo(targetScrollX, 0);
    }

    private void deselectAll() {
        for (PaletteRow row : rows) {
            row.setActivated(false);
        }
    }

    /**
     * The adapter starts with the default face-contour colors, and its color-tap handler is the
     * path by which a picked color reaches the active palette slot.
     */
    private void initColorAdapter() {
        colorAdapter = new FaceContourColorAdapter(host.getActivity(), normalDrawable, shineDrawable);
        colorAdapter.setTriggerListener(FaceContourColorAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                final int colorIndex = event.getPosition();
                // A tap on the color that is already selected is consumed without any change.
                if (colorIndex == colorAdapter.getSelectedPosition()) {
                    return true;
                }
                colorAdapter.setSelectedPosition(colorIndex);
                FaceContourColorAdapter.ColorItem clickedItem = colorAdapter.getItem(colorIndex);
                int selectedColor = clickedItem.getColorId();
                // updateActiveEntry replaces only the entry at the palette's active slot index
                // with the chosen color id.
                currentRow().getPalette().updateActiveEntry(selectedColor);

                final List<Integer> intensities;

                // For a single-color item the list comes from subType; otherwise the palette's
                // active slot index picks the type through values(), so slot 0 reads HIGHLIGHT and
                // slot 1 reads CONTOUR. The adapter position then indexes that list: position 4
                // with CONTOUR [10, 20, 30, 40, 50] gives 50, and a missing or empty list gives 0.
                if (clickedItem.getColors().size() < 2) {
                    intensities = intensityMap.get((subType == ItemSubType.HIGHLIGHT) ?
                            ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR);
                } else {
                    intensities = intensityMap.get(ContourColorType.values()[rows.get(activeIndex).getPalette().getIndex()]);
                }
                int value = CollectionUtils.isEmpty(intensities) ? 0 : intensities.get(colorIndex);

                // The intensity lands on the active entry, the entries are pushed to the chooser,
                // and listeners get shouldPersist false, unlike row taps, which pass true.
                currentRow().getPalette().setActiveValue(value);
                pushCurrentIntensities();
                notifySelection(false);
                return true;
            }
        });
        colorAdapter.setColors(Lists.transform(defaultColors(), YMKPrimitiveData.MakeupColor::new));
    }

    private void initColorRecycler() {
        colorRecycler = (RecyclerView) getWidgets().findViewById(R.id.colorRecyclerView);
        colorRecycler.setAdapter(colorAdapter);
    }

    public void setPanelListener(PanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setColorIndexListener(ColorIndexListener colorIndexListener) {
        this.colorIndexListener = colorIndexListener;
    }

    void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    void setSelectionCallback(SelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    /**
     * Index 1 is the first palette row after the plain row.
     */
    void selectSecondRow() {
        selectIndex(1);
    }

    void selectFirstRow() {
        selectIndex(0);
    }

    void clearSelection() {
        selectIndex(-1);
    }

    boolean isFirstRowSelected() {
        return activeIndex == 0;
    }

    boolean hasSelection() {
        return activeIndex != -1;
    }

    /**
     * Listeners receive a copy of the active row's palette state, not the row's own object.
     */
    private void notifySelection(boolean selected) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(new PaletteState(currentRow().getPalette()), selected);
        }
    }

    /**
     * The plain row has no chooser, so only a palette row has its slot selection cleared; the
     * color panel is hidden in every case.
     */
    public void showChooser() {
        setWidgetsVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);
        if (activeIndex > -1 && activeIndex != 0) {
            final PaletteRow paletteRow = rows.get(activeIndex);
            paletteRow.getChooser().clearSelection();
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    public void hideAll() {
        setWidgetsVisibility(View.INVISIBLE);
        setColorPanelVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        return getWidgets().getVisibility() == View.VISIBLE;
    }

    /**
     * PATTERN fades the chooser out and any other category fades it in. The color panel shows only
     * when the plain row is not active, the category is not PATTERN and a slot is selected.
     * isFirstRowSelected is checked first because the plain row's getChooser() returns null.
     */
    public void animateCategory(FaceContourPanel.Category category) {
        boolean patternMode = category == FaceContourPanel.Category.PATTERN;
        Animation animation = patternMode ? ViewAnimationUtils.fadeOut() : ViewAnimationUtils.fadeIn();

        setChooserVisibility(patternMode ? View.INVISIBLE : View.VISIBLE);
        chooserScroll.startAnimation(animation);

        final int visibility = (isFirstRowSelected() || patternMode || currentRow().getChooser().getSelectedIndex() < 0) ?
                View.INVISIBLE : View.VISIBLE;
        setColorPanelVisibility(visibility);
    }

    /**
     * Applies the same visibility rules as animateCategory, without animation.
     */
    public void updateForCategory(FaceContourPanel.Category category) {
        boolean patternMode = category == FaceContourPanel.Category.PATTERN;
        setChooserVisibility(patternMode ? View.INVISIBLE : View.VISIBLE);
        final int visibility = (isFirstRowSelected() || patternMode || currentRow().getChooser().getSelectedIndex() < 0) ?
                View.INVISIBLE : View.VISIBLE;
        setColorPanelVisibility(visibility);
    }

    /**
     * Rebuilds every row from palettes. The first child of the chooser container is kept and
     * wrapped as the plain row, every other child is removed, and one inflated row is added per
     * palette. activeIndex is not touched, so it keeps pointing at the same position in the
     * rebuilt list.
     */
    public void setPalettes(List<SkuUnit2.Palette> palettes) {
        rows.clear();
        final int count = palettes.size();

        PlainRow plainRow = new PlainRow(chooserContainer.getChildAt(0));
        plainRow.view.setOnClickListener(defaultClick);
        rows.add(0, plainRow);

        final LayoutInflater inflater =
                (LayoutInflater) AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If no inflater is available, only the plain row is registered and the old chooser views
        // stay in the container.
        if (inflater == null) {
            return;
        }

        final ViewGroup container = chooserContainer;
        final int childCount = container.getChildCount();
        // keep the first colorChooser_perfectStyle and remove all the rest.
        container.removeViews(1, childCount - 1);
        for (int i = 1; i < count + 1; i++) {
            final View row = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, chooserContainer,
                    false);
            chooserContainer.addView(row);
            final ColorChooser colorChooser = createChooser(row, i);
            final ChooserRow chooserRow = new ChooserRow(colorChooser);
            chooserRow.cover.setOnClickListener(new RowClickListener(i));
            rows.add(chooserRow);
        }

        // Row i receives palettes.get(i - 1): its palette, no active slot and copies of its
        // colors. refreshRow then clears the chooser's slot and shows those colors. For example,
        // two palettes give rows 0 (plain), 1 and 2.
        for (int i = 1; i < count + 1; i++) {
            final PaletteState paletteState = rows.get(i).getPalette();
            paletteState.setPalette(palettes.get(i - 1));
            paletteState.setIndex(-1);
            paletteState.setEntries(palettes.get(i - 1).getColors());
            refreshRow(i);
        }
    }

    /**
     * Lets the kernel choose the row to activate, then applies the recommended intensities to that
     * row's colors.
     */
    public void refreshSelection() {
        selectIndex(computeSelectedIndex());
        refreshColors();
    }

    public void selectAndRefresh(int row) {
        selectIndex(row);
        refreshColors();
    }

    /**
     * Matches by palette id among the palette rows only. When no row matches, selected = true
     * falls back to row 1 and selected = false clears the selection, leaving activeIndex at -1.
     */
    public void selectPalette(SkuUnit2.Palette palette, boolean selected) {
        final String desiredId = palette.getId();
        final int defaultIndex = selected ? 1 : -1;
        int index = defaultIndex;
        for (int i = 1; i < rows.size(); i++) {
            if (desiredId.equals(rows.get(i).getPalette().getPalette().getId())) {
                index = i;
                break;
            }
        }
        selectIndex(index);
    }

    /**
     * Does nothing until both the highlight and the contour intensity lists are loaded. The
     * intensities go to the active row's stored entries, then resetIntensity clears that row's
     * slot, pushes the entries to the chooser and hides the color panel.
     */
    public void setIntensitiesFromPattern(SkuUnit2.Pattern2 pattern, List<Integer> intensities) {
        if (intensities == null ||
                intensityMap.get(ContourColorType.HIGHLIGHT) == null ||
                intensityMap.get(ContourColorType.CONTOUR) == null) {
            return;
        }

        currentRow().getPalette().applyIntensities(intensities);
        resetIntensity();
    }

    public void setColorEntries(Iterable<YMKPrimitiveData.ColorEntry> colorEntries) {
        currentRow().getPalette().setEntries(colorEntries);
        pushCurrentIntensities();
    }

    /**
     * The selected adapter item's swatch is replaced by the entry at the active slot index, so the
     * active row needs a valid slot index whenever the adapter has a selection.
     */
    public void setColorEntriesAndRefresh(Iterable<YMKPrimitiveData.ColorEntry> colorEntries) {
        setColorEntries(colorEntries);
        if (colorAdapter.getSelectedPosition() >= 0) {
            List<YMKPrimitiveData.ColorEntry> copy = Lists.newArrayList(colorEntries);
            FaceContourColorAdapter.ColorItem activeColorItem = colorAdapter.getSelectedItem();
            activeColorItem.setColor(new YMKPrimitiveData.MakeupColor(copy.get(currentRow().getPalette().getIndex())));
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The argument is stored as the palette's active slot index; the adapter selection then moves
     * to the position that describeItem reports for that slot's color.
     */
    public void setSelectedIndex(int colorId) {
        currentRow().getPalette().setIndex(colorId);
        final int index = colorAdapter.describeItem(currentRow().getPalette().getActiveValue());
        colorAdapter.setSelectedPosition(index);
    }

    /**
     * Two or more masks fill both type lists, one mask fills only the subType's list, and no masks
     * leave the map as it was. The map is pushed to the current image's contour state in every
     * case.
     */
    void loadFromPattern(SkuUnit2.Pattern2 pattern2) {
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern2.getId());
        final List<YMKPrimitiveData.ColorEntry> colors = defaultColors();
        if (masks.size() > 1) {
            loadTwoMasks(masks, colors);
        } else if (!masks.isEmpty()) {
            loadOneMask(masks, colors);
        }
        pushIntensityMap(intensityMap);
    }

    /**
     * Lists that are already filled for both types are reused, so the kernel is asked only when
     * one of them is missing. Mask 0 yields the highlight intensities and mask 1 the contour ones,
     * each evaluated against the same default colors the adapter lists.
     */
    private void loadTwoMasks(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.ColorEntry> colors) {
        if (!CollectionUtils.isEmpty(intensityMap.get(ContourColorType.HIGHLIGHT)) &&
                !CollectionUtils.isEmpty(intensityMap.get(ContourColorType.CONTOUR))) {
            return;
        }

        PaletteInfo highlightPaletteInfo = new PaletteInfo(),
                contourPaletteInfo = new PaletteInfo();

        if (masks.size() > HIGHLIGHT_INDEX) {
            highlightPaletteInfo = VenusHelper.getInstance().getPaletteInfo(masks.get(HIGHLIGHT_INDEX), colors);
        }

        if (masks.size() > CONTOUR_INDEX) {
            contourPaletteInfo = VenusHelper.getInstance().getPaletteInfo(masks.get(CONTOUR_INDEX), colors);
        }

        // Both results are copied into new lists before they replace the map entries.
        final List<Integer> highlightIntensity = new ArrayList<>();
        for (int i = 0; i < highlightPaletteInfo.getIntensities().size(); i++) {
            highlightIntensity.add(highlightPaletteInfo.getIntensities().get(i));
        }

        final List<Integer> contourIntensity = new ArrayList<>();
        for (int i = 0; i < contourPaletteInfo.getIntensities().size(); i++) {
            contourIntensity.add(contourPaletteInfo.getIntensities().get(i));
        }

        intensityMap.put(ContourColorType.HIGHLIGHT, highlightIntensity);
        intensityMap.put(ContourColorType.CONTOUR, contourIntensity);
    }


    /**
     * Only the subType's list is filled, and only when it is missing or empty; new values are
     * appended to the existing empty list or to a new one.
     */
    private void loadOneMask(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.ColorEntry> colors) {
        ContourColorType contourColorType =
                (subType == ItemSubType.HIGHLIGHT) ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;

        if (!CollectionUtils.isEmpty(intensityMap.get(contourColorType))) {
            return;
        }

        PaletteInfo paletteInfo = VenusHelper.getInstance().getPaletteInfo(masks.get(0), colors);

        List<Integer> intensity = intensityMap.get(contourColorType);
        if (intensity == null) {
            intensity = new ArrayList<>();
        }

        for (int i = 0; i < paletteInfo.getIntensities().size(); i++) {
            intensity.add(paletteInfo.getIntensities().get(i));
        }

        intensityMap.put(contourColorType, intensity);
    }

    /**
     * Replaces the whole map with ContourState.copyOf of the argument; a null argument fails the
     * check before anything is cleared.
     */
    public void setIntensityMap(Map<ContourColorType, List<Integer>> colorTypeListMap) {
        ViewHelper.checkNotNull(colorTypeListMap, "Intensity map can not be null!!!");
        intensityMap.clear();
        intensityMap.putAll(FaceContourPanel.ContourState.copyOf(colorTypeListMap));
    }

    private void pushIntensityMap(Map<ContourColorType, List<Integer>> colorTypeListMap) {
        // The current image's contour state is initialized before the map is handed to it.
        StatusManager.getInstance().getCurrentImageState().initContourState();
        StatusManager.getInstance().getCurrentImageState().getContourState().setValues(colorTypeListMap);
    }

    /**
     * The plain row has no chooser to clear, so for it only the color panel is hidden.
     */
    private void resetIntensity() {
        if (activeIndex != 0) {
            currentRow().getChooser().clearSelection();
            pushCurrentIntensities();
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    private void refreshRow(int rowIndex) {
        if (rowIndex != 0) {
            rows.get(rowIndex).getChooser().clearSelection();
            pushRowIntensities(rowIndex);
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    /**
     * PlainRow returns a null chooser, so nothing is pushed while the plain row is active.
     */
    private void pushCurrentIntensities() {
        if (currentRow().getChooser() == null) {
            return;
        }

        currentRow().getChooser().setColors(currentRow().getPalette().getEntries());
    }

    private void pushRowIntensities(int rowIndex) {
        if (rows.get(rowIndex).getChooser() == null) {
            return;
        }

        rows.get(rowIndex).getChooser().setColors(rows.get(rowIndex).getPalette().getEntries());
    }

    private void setWidgetsVisibility(int visibility) {
        getWidgets().setVisibility(visibility);
    }

    private void setChooserVisibility(int visibility) {
        chooserScroll.setVisibility(visibility);
    }

    /**
     * The listener is told on every call, even when the visibility does not change.
     */
    private void setColorPanelVisibility(int visibility) {
        colorPanel.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    public PaletteState getPaletteState() {
        return new PaletteState(currentRow().getPalette());
    }

    /**
     * types holds a single layer chosen by subType, so collectRowColors keeps only palette rows
     * with exactly one color. The kernel returns positions into innerRows, and the first one is
     * mapped back to its index in rows. If the kernel call throws IllegalArgumentException, row 0,
     * the plain row, is chosen.
     */
    private int computeSelectedIndex() {
        final List<Integer> types = new ArrayList<>();
        if (subType == ItemSubType.CONTOUR) {
            types.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
        } else {
            types.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
        }
        final List<PaletteRow> innerRows = new ArrayList<>();
        final List<YMKPrimitiveData.ColorEntry> facePartPaletteMakeupColors = (List<YMKPrimitiveData.ColorEntry>) collectColors(innerRows, types);
        final List<Integer> posNeedRecolored;
        try {
            // call the kernel command
            posNeedRecolored = VenusHelper.getInstance().findRecolorPositions(innerRows.size(), types.size(), facePartPaletteMakeupColors, types);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        final PaletteRow foundRow = innerRows.get(posNeedRecolored.get(0));

        return rows.indexOf(foundRow);
    }

    Collection<YMKPrimitiveData.ColorEntry> collectColors(Collection<PaletteRow> innerRows, List<Integer> types) {
        return collectRowColors(innerRows, rows, types);
    }

    /**
     * With no selection, each call builds a fresh ChooserRow over a detached inflated view with an
     * empty palette, so reads work but anything written to that row is lost.
     */
    private PaletteRow currentRow() {
        if (activeIndex == -1) {
            final View noColors = LayoutInflater.from(getWidgets().getContext()).inflate(R.layout.item_palette_color_chooser_face_contour,
                    null);
            final ColorChooser colorChooser = createChooser(noColors, activeIndex);
            return new ChooserRow(colorChooser);
        }
        return rows.get(activeIndex);
    }

    /**
     * Walks the palette rows from index 1, skipping the plain row, and appends to innerRows and to
     * the color list in step. A palette without colors throws. With one type, only one-color
     * palettes are taken; with two or more types, palettes holding at least that many colors
     * contribute entries 0 and 1; other rows are skipped. Example: rows [plain, A with 1 color, B
     * with 2 colors] and one type give innerRows [A] and colors [A's color].
     */
    private static Collection<YMKPrimitiveData.ColorEntry> collectRowColors(Collection<PaletteRow> innerRows,
                                                                     List<PaletteRow> palettes, List<Integer> types) {
        ViewHelper.checkNotNull(palettes, "contour palettes is null");
        final Collection<YMKPrimitiveData.ColorEntry> resultColors = new ArrayList<>();

        // pick the leading makeup colors from each palette that fits the requested layers
        for (int i = 1; i < palettes.size(); i++) {
            final PaletteState paletteState = palettes.get(i).getPalette();
            final List<YMKPrimitiveData.ColorEntry> makeupColors = paletteState.getEntries();
            if (makeupColors.isEmpty()) {
                throw new IllegalArgumentException("palette makeup color is empty");
            } else if ((makeupColors.size() == 1 && types.size() == 1)) {
                resultColors.add(new YMKPrimitiveData.ColorEntry(makeupColors.get(0)));
                innerRows.add(palettes.get(i));
            } else if ((types.size() <= makeupColors.size()) && (types.size() > 1)) {
                resultColors.add(new YMKPrimitiveData.ColorEntry(makeupColors.get(ContourColorType.HIGHLIGHT.ordinal())));
                resultColors.add(new YMKPrimitiveData.ColorEntry(makeupColors.get(ContourColorType.CONTOUR.ordinal())));
                innerRows.add(palettes.get(i));
            }
        }
        return resultColors;
    }

    private static List<YMKPrimitiveData.ColorEntry> defaultColors() {
        return PanelDataCenter.getDefaultPaletteColors(BeautyMode.FACE_CONTOUR);
    }

    /**
     * True for any palette row, not only index 1.
     */
    boolean isSecondRowSelected() {
        return activeIndex > 0;
    }

    /**
     * Returns null whenever the color panel is hidden.
     */
    ItemSubType getActiveSubType() {
        return (colorPanel.getVisibility() == View.VISIBLE) ? activeSubType : null;
    }

    interface PanelListener {
    }

    interface SelectionListener {
        /**
         * shouldPersist is true for palette-row and plain-row taps and false for adapter color
         * taps.
         */
        void onSelectionChanged(PaletteState paletteState, boolean shouldPersist);
    }

    interface ColorIndexListener {
        void onColorIndexChanged(int activeColorIndex);
    }

    interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * RowClickListener calls onSelect when isSelected is false, and onEmptySelect when isSelected
     * is true but no intensities are loaded.
     */
    interface SelectionCallback {
        boolean isSelected();

        void onSelect();

        void onEmptySelect();
    }

    interface ResetListener {
        void onReset();
    }

    static final class ChooserRow extends PaletteRow {

        /**
         * Starts as a copy of EMPTY, so setPalette and setEntries on this row never touch the
         * shared constant.
         */
        private final PaletteState palette = new PaletteState(PaletteState.EMPTY);
        private final ColorChooser chooser;
        private final View cover;

        ChooserRow(ColorChooser chooser) {
            this.chooser = chooser;
            this.cover = chooser.getView().findViewById(R.id.colorChooserCover);
        }

        @Override
        PaletteState getPalette() {
            return palette;
        }

        @Override
        ColorChooser getChooser() {
            return chooser;
        }

        /**
         * While a row is active its cover takes no clicks, so tapping that row again does not
         * rerun RowClickListener; refresh lets the chooser redraw for the new state.
         */
        @Override
        void setActivated(boolean activated) {
            cover.setActivated(activated);
            cover.setClickable(!activated);
            chooser.refresh();
        }
    }

    /**
     * The plain row is a bare view with no chooser, and it reports the shared PaletteState.EMPTY
     * as its palette.
     */
    static final class PlainRow extends PaletteRow {

        private final View view;

        PlainRow(View view) {
            this.view = view;
        }

        @Override
        PaletteState getPalette() {
            return PaletteState.EMPTY;
        }

        @Override
        void setActivated(boolean activated) {
            view.setActivated(activated);
        }

        @Override
        ColorChooser getChooser() {
            return null;
        }
    }

    abstract static class PaletteRow {
        /**
         * empty if not a chooser row
         */
        abstract PaletteState getPalette();

        abstract void setActivated(boolean activated);

        /**
         * @return null if not a chooser row
         */
        abstract ColorChooser getChooser();
    }

    /**
     * Holds one palette, copies of its color entries and the active slot index, where -1 means no
     * slot is active. Entries are copied on the way in through setEntries and on the way out
     * through getEntries.
     */
    static final class PaletteState {

        public static final PaletteState EMPTY = new PaletteState(SkuUnit2.Palette.NONE);

        private int index = -1;
        private SkuUnit2.Palette palette;
        private final List<YMKPrimitiveData.ColorEntry> entries = new ArrayList<>();

        private PaletteState(SkuUnit2.Palette palette) {
            this.palette = palette;
            this.index = -1;
            this.setEntries(palette.getColors());
        }

        private PaletteState(SkuUnit2.Palette palette, PaletteState src) {
            this.palette = palette;
            this.index = src.getIndex();
            this.setEntries(src.getEntries());
        }

        private void setPalette(SkuUnit2.Palette palette) {
            this.palette = palette;
        }

        /**
         * Copy constructor: keeps the same palette and index and copies each entry.
         */
        private PaletteState(PaletteState paletteState) {
            this(paletteState.getPalette(), paletteState);
        }

        private void setEntries(Iterable<? extends YMKPrimitiveData.ColorEntry> entries) {
            this.entries.clear();
            for (YMKPrimitiveData.ColorEntry s : entries) {
                this.entries.add(new YMKPrimitiveData.ColorEntry(s));
            }
        }

        public SkuUnit2.Palette getPalette() {
            return palette;
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private int getIndex() {
            return index;
        }

        public List<YMKPrimitiveData.ColorEntry> getEntries() {
            final List<YMKPrimitiveData.ColorEntry> deepCopy = new ArrayList<>();
            for (YMKPrimitiveData.ColorEntry entry : entries) {
                deepCopy.add(new YMKPrimitiveData.ColorEntry(entry));
            }
            return deepCopy;
        }

        private boolean hasActiveEntry() {
            return getActiveEntry().hasShine();
        }

        /**
         * Rebuilds the entries with the one at the active index swapped for a copy carrying
         * newColorId; with index -1 every entry stays as it was.
         */
        private void updateActiveEntry(int newColorId) {
            Collection<YMKPrimitiveData.ColorEntry> newEntries = new ArrayList<>();
            for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                YMKPrimitiveData.ColorEntry colorEntry = entries.get(entryIndex);
                if (index == entryIndex) {
                    colorEntry = new YMKPrimitiveData.ColorEntry(colorEntry, newColorId);
                }
                newEntries.add(new YMKPrimitiveData.ColorEntry(colorEntry));
            }
            setEntries(newEntries);
        }

        private int getActiveValue() {
            return getActiveEntry().getColor();
        }

        /**
         * index must point at an entry before hasActiveEntry, getActiveValue or setActiveValue are
         * used; with -1 the list lookup throws IndexOutOfBoundsException.
         */
        private YMKPrimitiveData.ColorEntry getActiveEntry() {
            return entries.get(index);
        }

        private void setActiveValue(int activeValue) {
            getActiveEntry().setIntensity(activeValue);
        }

        /**
         * Passes the stored list itself, not a copy, to FaceContourPanel.buildColorListsByValues.
         */
        private void applyIntensities(List<Integer> intensities) {
            FaceContourPanel.buildColorListsByValues(entries, intensities);
        }

        /**
         * Returns intensities in entry order, so a two-entry palette yields highlight first and
         * contour second.
         */
        public List<Integer> getIntensities() {
            final List<Integer> result = new ArrayList<>();
            for (YMKPrimitiveData.ColorEntry entry : entries) {
                result.add(entry.getIntensity());
            }
            return result;
        }

    }

    /**
     * Ordinals matter: they serve as positions in entry and mask lists, and values() maps a slot
     * index back to a type.
     */
    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR
    }

    /**
     * Handles a tap on a palette row's cover: it selects the row, hides the color panel, consults
     * selectionCallback, then notifies listeners with shouldPersist true.
     */
    private final class RowClickListener implements View.OnClickListener {
        private final int rowIndex;

        RowClickListener(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        @Override
        public void onClick(View v) {
            selectIndex(rowIndex);
            setColorPanelVisibility(View.INVISIBLE);
            if (selectionCallback != null) {
                if (!selectionCallback.isSelected()) {
                    selectionCallback.onSelect();
                } else if (intensityMap.isEmpty()) {
                    selectionCallback.onEmptySelect();
                }
            }
            notifySelection(true);
        }
    }

    private final class ColorSelectListener implements ColorChooser.OnColorSelectedListener {
        private final int rowIndex;

        ColorSelectListener(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        @Override
        public void onColorSelected(int activeColorIndex, boolean isLocked) {
            final boolean visible = !isLocked;
            if (visible) {
                rows.get(rowIndex).getChooser().selectColor(activeColorIndex);
            }
            setColorPanelVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            PaletteState palette = rows.get(rowIndex).getPalette();
            palette.setIndex(activeColorIndex);
            colorAdapter.setShine(palette.hasActiveEntry());
            final int index = colorAdapter.describeItem(rows.get(rowIndex).getPalette().getActiveValue());
            colorAdapter.setSelectedPosition(index);
            if (index >= 0) {
                // The scroll is posted so it runs after the current selection update has been
                // handled.
                colorRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        colorRecycler.scrollToPosition(index);
                    }
                });
            }
            // Multi-entry palettes derive the layer from the slot, with 0 as highlight and any
            // other slot as contour; single-entry palettes use subType.
            if (currentRow().getPalette().getEntries().size() > 1) {
                activeSubType = (activeColorIndex == 0) ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
            } else {
                activeSubType = subType;
            }
            // colorIndexListener is called on every slot tap, so it has to be set before any
            // chooser row can be tapped.
            colorIndexListener.onColorIndexChanged(activeColorIndex);
        }
    }

}
