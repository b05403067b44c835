/*
 * Shows eye-shadow palettes as rows: one default row first, then a header row for each distinct
 * palette id, with its sub-palette rows after it. setItems builds the rows, and createPaletteItem
 * picks each sub-palette row's view type from its color count (one to five). Every
 * onBindViewHolder overload casts the holder and funnels into the ItemViewHolder overload. That
 * overload sets the title, the name and the selection, and for sub-palette rows also binds
 * swatches, edit markers, the gap and an accessibility description. Selection covers the selected
 * position plus any rows given to setSelectedIndexes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import w.RoundedColorView;

public class EyeShadowPaletteAdapter extends DefaultColorAdapter {
    /**
     * Holds the views of one swatch slot: a color view and two texture overlays, looked up inside
     * that slot's container.
     */
    public static class ColorSwatchHolder {
        public final RoundedColorView colorView;
        public final RoundedImageView textureView;
        public final RoundedImageView shimmerView;

        public ColorSwatchHolder(View itemView) {
            this.colorView = (RoundedColorView)itemView.findViewById(R.id.colorView);
            this.textureView = (RoundedImageView)itemView.findViewById(R.id.textureGeneralImageView);
            this.shimmerView = (RoundedImageView)itemView.findViewById(R.id.textureShimmerImageView);
        }
    }

    /**
     * The base row holder; bindColors, bindColorSlot, setGapVisible and updateChildren do nothing
     * here, so rows created as NONE or PALETTE ignore those calls. Only SubPaletteViewHolder
     * overrides them.
     */
    public static class ItemViewHolder extends ColorItemAdapter.ColorViewHolder {
        private final TextView nameView;

        public ItemViewHolder(View itemView)
        {
            this(itemView, true);
        }

        public ItemViewHolder(View itemView, boolean isGapVisible) {
            super(itemView, isGapVisible);
            this.nameView = (TextView)findView(R.id.itemName);
        }

        public void setName(CharSequence name) {
            // An empty or null name hides the label with INVISIBLE, so it still takes up space;
            // setNameVisibility can then override this.
            if (TextUtils.isEmpty(name)) {
                this.nameView.setVisibility(View.INVISIBLE);
            }
            else {
                this.nameView.setVisibility(View.VISIBLE);
                this.nameView.setText(name);
            }
        }

        public void setNameVisibility(int visibility)
        {
            // Layouts without an itemName view leave nameView null, so the check avoids a
            // NullPointerException.
            if (this.nameView != null) {
                this.nameView.setVisibility(visibility);
            }
        }

        /**
         * The palette's name is shown in the serial number label, when the layout has one.
         */
        void setTitle(String title) {
            TextView titleView = (TextView) findView(R.id.colorItemSerialNumber);
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        void bindColors(List<YMKPrimitiveData.ColorEntry> colors) {
        }

        void bindColorSlot(int index, EyeShadowPaletteAdapter.PaletteItem item, int subIndex) {
        }

        void setGapVisible(boolean hasNext) {
        }

        /**
         * Shows the row as selected or not.
         */
        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }

        @Override
        public void updateChildren(List<YMKPrimitiveData.ColorInfo> colors) {
        }
    }

    /**
     * getItemViewType returns these ordinals as view type ids, in the same order as
     * ViewType.values(), which the constructor passes to the base class. The five
     * SUB_PALETTE_COLOR types differ only in layout, one per swatch count.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ItemViewHolder> {
        NONE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PALETTE
            {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                return new ItemViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_1
                {
                    @Override
                    public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                        return new EyeShadowPaletteAdapter.SubPaletteViewHolder(view);
                    }
                },
        SUB_PALETTE_COLOR_2
                {
                    @Override
                    public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                        return new EyeShadowPaletteAdapter.SubPaletteViewHolder(view);
                    }
                },
        SUB_PALETTE_COLOR_3
                {
                    @Override
                    public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                        return new EyeShadowPaletteAdapter.SubPaletteViewHolder(view);
                    }
                },
        SUB_PALETTE_COLOR_4
                {
                    @Override
                    public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                        return new EyeShadowPaletteAdapter.SubPaletteViewHolder(view);
                    }
                },
        SUB_PALETTE_COLOR_5
                {
                    @Override
                    public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                        return new EyeShadowPaletteAdapter.SubPaletteViewHolder(view);
                    }
                }
    }

    public static final class PaletteItem extends ColorItemAdapter.ColorItem {
        /**
         * Set once at construction and read by getItemViewType and onBindViewHolder to tell
         * default, header and sub-palette rows apart.
         */
        private final EyeShadowPaletteAdapter.ViewType viewType;

        public PaletteItem(SkuUnit2.Palette palette, EyeShadowPaletteAdapter.ViewType viewType) {
            super(palette);
            this.viewType = viewType;
        }
    }

    @Override
    protected ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
        // Routes base-class item creation through createPaletteItem, so those items get a view
        // type based on their color count.
        return createPaletteItem(palette);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Each of these overrides casts to ItemViewHolder and calls the single real binding method
        // below. That method assumes every holder was created by one of this ViewType's factories.
        onBindViewHolder((ItemViewHolder)viewHolder, position);
    }

    @Override
    public void onBindViewHolder(ColorItemAdapter.ColorViewHolder holder, int position) {
        onBindViewHolder((ItemViewHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(BaseItemAdapter.BaseViewHolder h,  int position) {
        onBindViewHolder((ItemViewHolder)h, position);
    }

    @Override
    public void onBindViewHolder(PanelItemAdapter.ItemViewHolder h,  int position) {
        onBindViewHolder((ItemViewHolder)h, position);
    }

    @Override
    public void onBindViewHolder(RecyclerAdapter.TriggerEvent h,  int position) {
        onBindViewHolder((ItemViewHolder)h, position);
    }

    EyeShadowPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public EyeShadowPaletteAdapter(Activity activity, List supportedViewTypes) {
        // The false flag is passed to DefaultColorAdapter unchanged.
        super(activity, supportedViewTypes, false);
    }

    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        boolean isSelected = isPositionSelected(position);
        // Selected rows use the activated state, which covers both the selected position and the
        // extra indexes.
        viewHolder.itemView.setActivated(isSelected);

        final PaletteItem item = (PaletteItem)getItem(position);

        // Marks a row as premium when its palette is premium, hot or new. In consultation mode,
        // the result also requires ConsultationModeUnit to be active.
        boolean isPremiumOrNew =
            item.getPalette().isPremium()     ||
            item.getPalette().getData().isNew()         ||
            item.getPalette().isHot()    ;

        if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()) {
            isPremiumOrNew &= ConsultationModeUnit.getInstance().isActive();
        }

        viewHolder.setTitle(getPaletteName(item));
        viewHolder.setName(getPaletteDescription(item));
        // Hides the description with GONE when it is empty, or when the row is selected and
        // premium or new; otherwise the label is shown.
        viewHolder.setNameVisibility(TextUtils.isEmpty(getPaletteDescription(item)) || (isSelected && isPremiumOrNew) ? View.GONE : View.VISIBLE);

        // Default and header rows stop here and get no swatches, markers, gap or description.
        if (item.viewType == EyeShadowPaletteAdapter.ViewType.NONE || item.viewType == EyeShadowPaletteAdapter.ViewType.PALETTE) {
            return;
        }

        List<Integer> selectedIndex = item.getPalette().getSubPaletteIndices();
        List<YMKPrimitiveData.ColorEntry> colors;
        // With no sub-palette indices, every color entry is shown, and slot i maps to entry i.
        if (CollectionUtils.isEmpty((Collection)selectedIndex)) {
            colors = item.getColorEntries();
            for(int i = 0; i < colors.size(); i++) {
                viewHolder.bindColorSlot(i, item, i);
            }
        } else {
            colors = new ArrayList<>();

            // Keeps only indices within the entry list, packing them into consecutive slots while
            // bindColorSlot still receives the original index. For example, indices [0, 2, 7] with
            // 4 entries fill slot 0 from entry 0 and slot 1 from entry 2, and 7 is skipped.
            for (int i = 0; i < selectedIndex.size(); i++) {
                int index = selectedIndex.get(i);
                if (index < item.getColorEntries().size()) {
                    colors.add(item.getColorEntries().get(index));
                    viewHolder.bindColorSlot(colors.size() - 1, item, index);
                }
            }
        }

        viewHolder.bindColors(colors);

        // The gap appears only when the next row is a PALETTE header, which means this row is the
        // last one under its header. The last row in the list gets no gap.
        boolean isSubPalette =
            position + 1 < itemCount() &&
            ((PaletteItem)getItem(position + 1)).viewType == ViewType.PALETTE;

        viewHolder.setGapVisible(isSubPalette);

        // The first row with this id is the header that setItems added ahead of the sub-palette
        // rows, so the offset below counts sub-palette rows from 1.
        int paletteBeginPosition = indexOfPalette(item.getPalette().getId());

        SkuUnit2.Palette palette = item.getPalette();
        String title = SkuManager3.getInstance().getItemName(palette.getSkuId(), palette.getId(), SkuUnit2.isWhiteListed(palette.getSkuId()));

        // Falls back to the long name when the short name is empty.
        if (TextUtils.isEmpty(title)) {
            title =
                    SkuManager3.getInstance().getItemLongName(
                            palette.getSkuId(), palette.getId(), SkuUnit2.isWhiteListed(palette.getSkuId()));
        }

        // Combines the swatch count, the sub-palette label and the row's offset from its header;
        // for a 3-color row just below its header, this gives 3, then the label, then 1.
        String subPalette =
                Integer.toString(colors.size()) + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - paletteBeginPosition);

        viewHolder.setContentDescription(title + " " + subPalette + Globals.getInstance().getString(R.string.accessibility_button));
    }

    @Override
    public void setItems(Iterable palettes) {
        // trim duplicate palette id

        List<Object> items = new ArrayList<>();
        Collection<String> hasIds = new ArrayList<>();
        // The default item always takes position 0, ahead of every palette.
        items.add(defaultItem);

        for (SkuUnit2.Palette palette: (Iterable<SkuUnit2.Palette>) palettes) {
            // hasIds is a list, so each contains check scans it, and only the first palette with a
            // given id gets a header row. For example, palettes A, A, B give the rows default, A
            // header, A row, A row, B header, B row.
            if (!hasIds.contains(palette.getId())) {
                items.add(new PaletteItem(palette, ViewType.PALETTE));
                hasIds.add(palette.getId());
            }

            // Every palette, duplicate id or not, still adds its own sub-palette row.
            items.add(createPaletteItem(palette));
        }

        replaceItems(items);
    }

    @Override
    public int getItemViewType(int position) {
        // When describeItem reports true for the position, the row uses the NONE layout; otherwise
        // the item's own view type decides.
        if (describeItem(position)) {
            return EyeShadowPaletteAdapter.ViewType.NONE.ordinal();
        }
        else {
            EyeShadowPaletteAdapter.PaletteItem item = (EyeShadowPaletteAdapter.PaletteItem)getItem(position);
            return item.viewType.ordinal();
        }
    }

    protected PaletteItem createPaletteItem(SkuUnit2.Palette palette) {
        int numOfColors;
        // A palette with a sub GUID shows at most its sub-palette index count, capped by the
        // palette's color count. For example, 3 indices on a 4-color palette give
        // SUB_PALETTE_COLOR_3.
        if (!TextUtils.isEmpty(palette.getSubGuid())) {
            numOfColors = Math.min(palette.getSubPaletteIndices().size(), ((YMKPrimitiveData.PaletteData)palette.getData()).getColorCount());
        } else {
            numOfColors = ((YMKPrimitiveData.PaletteData)palette.getData()).getColorCount();
        }

        EyeShadowPaletteAdapter.ViewType viewType;
        switch (numOfColors) {
            case 1: viewType = EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1;
                break;
            case 2: viewType = EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2;
                break;
            case 3: viewType = EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3;
                break;
            case 4: viewType = EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4;
                break;
            case 5: viewType = EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5;
                break;
            // A count of 0 or more than 5 falls back to NONE, so the row is bound like the default
            // row.
            default: viewType = EyeShadowPaletteAdapter.ViewType.NONE;
                break;
        }

        return new PaletteItem(palette, viewType);
    }

    public static class SubPaletteViewHolder extends EyeShadowPaletteAdapter.ItemViewHolder {
        /**
         * Edit markers, one per swatch slot; bindColorSlot picks a marker by slot index, so the
         * index must be 0 to 4.
         */
        private static final List<Integer> markerIds = ImmutableList.of(R.id.colorPickerAdjustMarker1,
                R.id.colorPickerAdjustMarker2,
                R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4,
                R.id.colorPickerAdjustMarker5);

        private final List<EyeShadowPaletteAdapter.ColorSwatchHolder> swatches;
        private final View gapView;

        public SubPaletteViewHolder(View itemView) {
            super(itemView);

            // The five swatch containers are looked up in slot order, and bindColors fills them
            // from index 0.
            this.swatches = ImmutableList.of(new EyeShadowPaletteAdapter.ColorSwatchHolder(itemView.findViewById(R.id.color1)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(itemView.findViewById(R.id.color2)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(itemView.findViewById(R.id.color3)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(itemView.findViewById(R.id.color4)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(itemView.findViewById(R.id.color5)));
            this.gapView = this.findView(R.id.color_gap);
        }

        @Override
        void bindColorSlot(int index, EyeShadowPaletteAdapter.PaletteItem item, int subIndex) {
            SkuUnit2.Palette palette = item.getPalette();
            // The marker is visible when ColorPickerCache holds a color for this SKU, palette and
            // original entry index. INVISIBLE keeps the marker's space reserved.
            ViewGroupHelper.find(this.itemView, markerIds.get(index))
                    .setVisibility(ColorPickerCache.getInstance().hasColor(palette.getSkuId(), palette.getId(), subIndex) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void bindColors(List<YMKPrimitiveData.ColorEntry> colors) {
            // A null or empty list leaves every swatch untouched.
            if (CollectionUtils.isEmpty((Collection)colors)) {
                return;
            }

            for(int index = 0; index < this.swatches.size(); ++index) {
                // Slots beyond the list are skipped, so a 2-color list fills only the first two
                // slots.
                if (index < colors.size()) {
                    YMKPrimitiveData.ColorEntry color = colors.get(index);
                    EyeShadowPaletteAdapter.ColorSwatchHolder colorView = this.swatches.get(index);
                    colorView.colorView.setColor(color.getColor());
                    // The texture overlay and the shimmer overlay are mutually exclusive: a
                    // shimmer color shows only the shimmer overlay.
                    colorView.textureView.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                    colorView.shimmerView.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        void setGapVisible(boolean visible) {
            // GONE removes the gap's space entirely when the row is not the last under its header.
            this.gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static String getPaletteName(ColorItemAdapter.ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getKey();
        // Looks up the short name by the palette's SKU id and the item key, passing the SKU's
        // whitelist flag.
        return SkuManager3.getInstance().getItemName(skuId, paletteId, SkuUnit2.isWhiteListed(skuId));
    }

    public static String getPaletteDescription(ColorItemAdapter.ColorItem item) {
        String skuId = item.getPalette().getSkuId();
        String paletteId = item.getKey();
        // Looks up the long name with the same key and flag that getPaletteName uses.
        return SkuManager3.getInstance().getItemLongName(skuId, paletteId, SkuUnit2.isWhiteListed(skuId));
    }

    /**
     * Rows highlighted together with the selection (see setSelectedIndexes); empty until set.
     */
    private List<Integer> selectedIndexes = new ArrayList<>();

    /**
     * Highlights the given rows besides the selected one and rebinds all rows.
     */
    public void setSelectedIndexes(List<Integer> indexes) {
        // Stores a copy, so later changes to the caller's list do not affect the highlighting;
        // null clears the extra rows.
        selectedIndexes = indexes == null ? new ArrayList<Integer>() : new ArrayList<>(indexes);
        notifyItemsChanged();
    }

    /**
     * True for the selected row and for rows given to setSelectedIndexes.
     */
    protected boolean isPositionSelected(int position) {
        return position == getSelectedPosition() || selectedIndexes.contains(position);
    }

    public int indexOfPalette(String paletteId) {
        // Returns the position of the first item whose palette id equals paletteId, or -1 when
        // there is none.
        for (Object element : items) {
            PaletteItem item = (PaletteItem) element;
            if (item.getPalette().getId().equals(paletteId)) {
                return items.indexOf(item);
            }
        }

        return -1;
    }

    /**
     * paletteId must be non-null, because equals is called on it.
     */
    void updateSubPaletteColors(List<YMKPrimitiveData.ColorEntry> colors, String paletteId) {
        for (int position = 0; position < this.itemCount(); position++) {
            EyeShadowPaletteAdapter.PaletteItem item = (PaletteItem)this.getItem(position);
            if (paletteId.equals(item.getPalette().getId())) {
                // Only sub-palette rows take the new colors; the header and any NONE row with the
                // same id keep theirs.
                if (item.viewType == ViewType.SUB_PALETTE_COLOR_1 ||
                    item.viewType == ViewType.SUB_PALETTE_COLOR_2 ||
                    item.viewType == ViewType.SUB_PALETTE_COLOR_3 ||
                    item.viewType == ViewType.SUB_PALETTE_COLOR_4 ||
                    item.viewType == ViewType.SUB_PALETTE_COLOR_5) {

                    item.setColors(colors);
                }
            }
        }

        // Rebinds every row once after all matching items have been updated.
        notifyItemsChanged();
    }
}
