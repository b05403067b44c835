/*
 * Supplies eye-shadow palettes to a list widget. The list begins with the EMPTY none item,
 * followed by palettes grouped by color count from five down to one. Within each group come custom
 * palettes, then downloaded ones, then default ones, with the last two in reversed order. The
 * palette currently set in the makeup spec is appended to its group if it is not already listed.
 * Each item's selected flag drives its new icon, and for downloaded palettes it also drives the
 * live-supported flag in PanelDataCenter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.camera.PaletteSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class LiveMakeupAdapter extends BaseAdapter {

    public LiveMakeupAdapter(Context context) {
        this.context = context;
        // The list is built only here. Field initializers run before this body, so items already
        // exists.
        buildItems();
    }

    private final List<Item> items = new ArrayList<>();
    private final Context context;

    /**
     * Group i+1 of items2D holds i+1-color palettes, and the groups are appended in reverse. For
     * example, palettes with 1, 3 and 5 colors end up ordered EMPTY, 5-color, 3-color, 1-color.
     */
    private void buildItems() {
        List<List<Item>> items2D = new ArrayList<>();

        items.add(Item.EMPTY);

        for (int i = 0; i < 5; i++) {
            List<Item> items1D = new ArrayList<>();
            items2D.add(items1D);
            items1D.addAll(loadItemsForGroup(i + 1));
        }

        // This runs before the groups are flattened, so the current palette lands at the end of
        // its group.
        addCurrentItem(items2D);

        for (int i = 5; i > 0; i--) {
            items.addAll(items2D.get(i - 1));
        }
    }

    /**
     * Returns early when the spec's eye-shadow palette id is unknown to PanelDataCenter or is
     * already listed in its group. The added item uses the spec's colors rather than the palette's
     * own colors.
     */
    private static void addCurrentItem(List<List<Item>> items) {
        String currentPaletteId = MakeupSpecManager.getInstance().getPaletteId(BeautyMode.EYE_SHADOW);
        if (!PanelDataCenter.hasPalette(currentPaletteId)) {
            return;
        }

        YMKPrimitiveData.Palette palette = PanelDataCenter.getPaletteById(currentPaletteId);
        List<YMKPrimitiveData.ColorEntry> colors = MakeupSpecManager.getInstance().getColors(BeautyMode.EYE_SHADOW);

        // A spec with n colors maps to group n-1; for example, 3 colors maps to items.get(2).
        List<Item> items1D = items.get(colors.size() - 1);
        for (int i = 0; i < items1D.size(); i++) {
            if (items1D.get(i).key.equals(currentPaletteId)) {
                return;
            }
        }

        final String colorPatternValue;

        PaletteSetting colorSet = MakeupSpecManager.getInstance().getSetting(BeautyMode.EYE_SHADOW);
        if (colorSet != null) {
            List<PaletteSetting.PaletteColor> paletteColors = colorSet.getColors();
            if (!CollectionUtils.isEmpty(paletteColors)) {
                // The spec's color values are joined with ", ", so two values A and B become "A,
                // B". The result is compared with the stored pattern values for the first color's
                // type.
                String values = Joiner.on(", ").join(Lists.transform(paletteColors, PaletteSetting.PaletteColor::getColorValue));
                List<String> patternValuesByType = PanelDataCenter
                        .getPatternValuesAsync(paletteColors.get(0).getType(), null)
                        .getResult();

                String temp = null;
                // The label is the matching pattern value, or null if none matches.
                for (String patternValue : patternValuesByType) {
                    if (values.equals(patternValue)) {
                        temp = patternValue;
                    }
                }
                colorPatternValue = temp;
            } else {
                colorPatternValue = null;
            }
        } else {
            colorPatternValue = null;
        }

        Item item = new Item(palette.getId(), colors, colorPatternValue, palette.isNew());
        items.get(item.colors.size() - 1).add(item);
    }

    /**
     * Collects eye-shadow palettes for the given count in source order: custom, then downloaded
     * reversed, then default reversed. Each becomes an item with no label and a selected flag
     * taken from isNew().
     */
    private static Collection<LiveMakeupAdapter.Item> loadItemsForGroup(int count) {
        Collection<YMKPrimitiveData.Palette> palettes = new ArrayList<>();
        palettes.addAll(PanelDataCenter.getPalettesByModeAndType(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM,   count));

        List<YMKPrimitiveData.Palette> palettesDownload = PanelDataCenter.getPalettesByModeAndType(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DOWNLOAD, count);
        Collections.reverse(palettesDownload);
        palettes.addAll(palettesDownload);

        List<YMKPrimitiveData.Palette> palettesDefault  = PanelDataCenter.getPalettesByModeAndType(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DEFAULT,  count);
        Collections.reverse(palettesDefault);
        palettes.addAll(palettesDefault);

        Collection<Item> items = new ArrayList<>();
        for (YMKPrimitiveData.Palette palette : palettes) {
            List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorsOfPalette(palette);
            Item item = new Item(palette.getId(), colors, null, palette.isNew());
            items.add(item);
        }
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Item getItemAt(int position) {
        // Guava throws IndexOutOfBoundsException for a position below 0 or at or above the count.
        Preconditions.checkElementIndex(position, getCount());
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 gets a none view and every other position gets a palette view; a convertView
        // passed in is reused.
        if (position == 0) {
            if (convertView == null) {
                convertView = new NoneColorItemView(context);
            }
        } else {
            if (convertView == null) {
                convertView = new ColorPaletteItemView(context);
            }
        }

        ((BaseColorItemView) convertView).setColors(getItemAt(position).colors);
        ((BaseColorItemView) convertView).setNewIconVisible(isItemChecked(position));
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // View type 0 is the none item; types 1 to 5 are palettes by color count.
        return 1 /* None item */ + 5;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // The view type equals the palette's color count.
        return getItemAt(position).colors.size();
    }

    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Values outside 1..count-1 fall back to 0, the none item. For example, with 8 items, 8 or -1
     * becomes 0 and 3 stays 3.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex > 0 && selectedIndex < getCount()) {
            this.selectedIndex = selectedIndex;
        } else {
            this.selectedIndex = 0;
        }
    }

    private boolean isItemChecked(int position) {
        return getItemAt(position).selected;
    }

    /**
     * Sets the item's flag. For downloaded palettes only, the same value is also stored as live
     * support in PanelDataCenter.
     */
    public void setItemChecked(int position, boolean checked) {
        getItemAt(position).selected = checked;
        YMKPrimitiveData.Palette palette = PanelDataCenter.getPaletteById(getItemAt(position).key);
        if (palette.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
            PanelDataCenter.setPaletteLiveSupported(palette.getId(), checked);
        }
    }

    /**
     * key is the palette id, and label is the matched pattern value, set only by addCurrentItem.
     * selected starts from the constructor's last argument, which the adapter fills from each
     * palette's isNew().
     */
    public final static class Item {
        public static final Item EMPTY = new Item("", Collections.emptyList(), null, false);

        public final String key;
        public final List<YMKPrimitiveData.ColorEntry> colors;
        public final String label;
        public boolean selected;

        public Item(String key, List<YMKPrimitiveData.ColorEntry> colors, String label, boolean selected) {
            this.key = key;
            this.colors = colors;
            this.label = label;
            this.selected = selected;
        }

        public String getLabel() {
            // A null or empty label reads as "".
            return TextUtils.isEmpty(label) ? "" : label;
        }
    }
}
