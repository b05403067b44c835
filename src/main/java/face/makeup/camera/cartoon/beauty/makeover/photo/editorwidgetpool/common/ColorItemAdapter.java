/*
 * Binds palette-backed colour items to swatch rows in a list. Each row can show a swatch of one to
 * four colours, a serial number, a hot icon, gloss and mask overlays, and a gradient strip. It
 * also shows a marker when the colour picker cache holds an adjusted entry for that item.
 * onBindViewHolder uses an item's cached children when it has them. Inside a BaseFragmentActivity
 * it otherwise loads them on the database scheduler, stores them on the item and redraws on the
 * main thread; any other host gets the SKU's colours straight away. Subclasses supply items
 * through createItem, which createItems calls once per palette.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pf.common.rx.ErrorHandlers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import w.MultiColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

public abstract class ColorItemAdapter<ITEM extends ColorItemAdapter.ColorItem, VH extends ColorItemAdapter.ColorViewHolder> extends PanelItemAdapter<ITEM, VH> {
    public ColorItemAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs) {
        this(activity, createVHFs, true);
    }

    /**
     * useFsColoringScriptForCalcLum is passed to the parent unchanged; the shorter constructor
     * sets it to true.
     */
    public ColorItemAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs, boolean useFsColoringScriptForCalcLum) {
        super(activity, createVHFs, useFsColoringScriptForCalcLum);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        super.onBindViewHolder(h, position);
        ITEM item = this.getItem2(position);
        // Only a BaseFragmentActivity host can own the asynchronous load, because the subscription
        // is registered with it through addDisposable.
        if (this.getActivity() instanceof BaseFragmentActivity) {
            if (!CollectionUtils.isEmpty(item.getChildren())) {
                // A fresh ArrayList copy is handed over, so the holder never shares the item's own
                // children list.
                h.updateChildren(new ArrayList<>(item.getChildren()));
            } else {
                ((BaseFragmentActivity)this.getActivity()).addDisposable(item.loadPanelItems().subscribeOn(DatabaseAccessor.queryScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe((list) -> {
                    // Ignore the result if the holder has been rebound to another position meanwhile.
                    if (h.getPosition() == position && !this.getItem2(position).getKey().equals(YMKPrimitiveData.Entry.NONE.getKey())) {
                        ((ITEM)((ColorItem)this.getItem2(position))).setChildren(list);
                        // The loaded list is stored on the item first, so the next bind of this
                        // position takes the synchronous branch instead of querying again. Results
                        // for the NONE entry are dropped, so that entry never gets children this
                        // way.
                        h.updateChildren(new ArrayList<>(list));
                    }

                }, ErrorHandlers.DEFAULT));
            }
        } else {
            // With no BaseFragmentActivity to own a subscription, the colours come synchronously
            // from getColors, which reads the SKU item's own list.
            h.updateChildren(new ArrayList<>(this.getColors(item)));
        }

        // The serial text comes from the item's title.
        h.refreshById(item.getTitle());
        // The serial number shows only in brand mode with serial numbers enabled, and never on the
        // item that describeItem reports.
        h.setSerialVisibility(this.isConsultationHintVisible(position) ? View.VISIBLE : View.GONE);
        h.setHotIconVisible(item.getSkuItem().isHot());
        // The marker shows when the colour picker cache has an entry for this item's SKU id and
        // key pair.
        h.setAdjustMarkerVisible(ColorPickerCache.getInstance().hasEntry(((ColorItem)this.getItem2(position)).getSkuItem().getSkuId(), ((ColorItem)this.getItem2(position)).getKey()));
    }

    @Deprecated
    protected List<? extends YMKPrimitiveData.ColorInfo> getColors(ITEM item) {
        return item.getSkuItem().getColors();
    }

    /**
     * True only for the current position, and only when its SKU has a description, shopping or
     * more-info. In brand mode the consultation selection hint must also be enabled. Example:
     * brand mode on, hint disabled, selected item with a description gives false, so its serial
     * number may still show.
     */
    private boolean describeItem(int position) {
        int selectedIdx = this.getCurrentPosition();
        boolean selected = position == selectedIdx;
        SkuUnit2.SkuItem<?> sku = ((ColorItem)this.getItem2(position)).getSku();
        return QuickLaunchPreferenceHelper.BrandPreference.isEnabled()?selected && ConsultationModeUnit.getInstance().isSelectionHintEnabled() && (sku.hasDescription() || sku.isShoppingEnabled() || sku.isMoreInfoEnabled()):selected && (sku.hasDescription() || sku.isShoppingEnabled() || sku.isMoreInfoEnabled());
    }

    private boolean isConsultationHintVisible(int position) {
        boolean selected = this.describeItem(position);
        return QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && ConsultationModeUnit.getInstance().isSerialNumberEnabled() && !selected;
    }

    public final int getEntryCount() {
        return this.getItemCount();
    }

    public final boolean hasSelections() {
        return this.hasSelection();
    }

    /**
     * The selected positions: the one selected item, or none.
     */
    public final java.util.Set<Integer> getSelectedPositions() {
        return this.hasSelection() ? java.util.Collections.singleton(this.getSelectedPosition()) : java.util.Collections.<Integer>emptySet();
    }

    /**
     * Out-of-range positions give false before any item is read, so callers may pass any index.
     */
    public boolean isSelectable(int position) {
        return this.isValidPosition(position) && this.getItem(position).isSelectable();
    }

    @Deprecated
    public void setItems(Iterable<SkuUnit2.Palette> palettes) {
        this.replaceItems(this.createItems(palettes));
    }

    /**
     * Items come out in the palettes' iteration order. An empty iterable gives an empty ArrayList,
     * which callers may still insert into, as DefaultColorAdapter does with its default item.
     */
    protected final List<ITEM> createItems(Iterable<SkuUnit2.Palette> palettes) {
        List<ITEM> items = new ArrayList();
        Iterator iterator = palettes.iterator();

        while(iterator.hasNext()) {
            SkuUnit2.Palette palette = (SkuUnit2.Palette)iterator.next();
            items.add(this.createItem(palette));
        }

        return items;
    }

    protected abstract ITEM createItem(SkuUnit2.Palette palette);

    /**
     * Holds the views of one colour row and draws swatch, overlays and serial number into them.
     */
    public static class ColorViewHolder extends ItemViewHolder {
        protected final MultiColorView colorView;
        private final TintableImageView maskView;
        private final View hotIcon;
        private final TextView serialView;
        private final TwoColorGradientView gradientView;
        private final TintableImageView noneButton;
        private final View glossView;
        private final View adjustMarker;

        public ColorViewHolder(View itemView) {
            this(itemView, true);
        }

        public ColorViewHolder(View itemView, boolean useFsColoringScriptForCalcLum) {
            super(itemView, useFsColoringScriptForCalcLum);
            // Rotate the item to follow the display rotation.
            if (1 == BaseItemAdapter.getDisplayRotation()) {
                // Rotation value 1 maps to 90 degrees, 3 to 270, and any other value to 0.
                itemView.setRotation(90.0F);
            } else if (3 == BaseItemAdapter.getDisplayRotation()) {
                itemView.setRotation(270.0F);
            } else {
                itemView.setRotation(0.0F);
            }

            // The setters below skip any of these views that is null. The exceptions are
            // setGradientColors and setGradientVisible, which require the gradient view to be
            // present.
            this.colorView = (MultiColorView)this.findView(R.id.colorItemColor);
            this.maskView = (TintableImageView)this.findView(R.id.colorItemMask);
            this.hotIcon = this.findView(R.id.colorItemHotIcon);
            this.serialView = (TextView)this.findView(R.id.colorItemSerialNumber);
            this.gradientView = (TwoColorGradientView)this.findView(R.id.colorItemGradientColor);
            this.noneButton = (TintableImageView)this.findView(R.id.btn_livecam_none);
            this.glossView = this.findView(R.id.colorGlossMask);
            this.adjustMarker = this.findView(R.id.colorPickerAdjustMarker);
        }

        /**
         * Wraps the bitmap with the mask view's resources, so the drawable is scaled for that
         * screen's density. It then delegates to setMaskDrawable, which re-applies the view's
         * tint.
         */
        public final void setMaskBitmap(Bitmap bmp) {
            if (null != this.maskView) {
                this.setMaskDrawable(new BitmapDrawable(this.maskView.getContext().getResources(), bmp));
            }

        }

        public final void setMaskDrawable(Drawable drawable) {
            if (null != this.maskView) {
                this.maskView.setImageDrawable(drawable);
                this.maskView.applyTint();
            }

        }

        /**
         * Unlike setMaskDrawable, this tints with the given colour through a colour filter for
         * every state rather than the view's own tint.
         */
        public final void setMaskBitmapTinted(Bitmap bmp, int color) {
            if (null != this.maskView) {
                this.maskView.setImageBitmap(bmp);
                this.maskView.setColorFilter(ColorStateList.valueOf(color));
            }

        }

        /**
         * The gloss goes in as the view's background. hideGloss changes only the visibility and
         * leaves that background in place.
         */
        public final void setGlossBitmap(Bitmap gloss) {
            if (null != this.glossView) {
                this.glossView.setBackground(new BitmapDrawable(this.glossView.getContext().getResources(), gloss));
                this.glossView.setVisibility(View.VISIBLE);
            }

        }

        public final void hideGloss() {
            if (null != this.glossView) {
                this.glossView.setVisibility(View.GONE);
            }

        }

        /**
         * Picks the drawing from the list size. One colour fills the background and is the only
         * case that also sets the serial colour. Two to four colours go to the matching
         * MultiColorView setter in list order. An empty list or five and more colours leave a
         * transparent background. A null colour view ignores the call.
         */
        public void updateChildren(List<YMKPrimitiveData.ColorInfo> colors) {
            if (null == this.colorView) {
                return;
            }

            switch(colors.size()) {
                case 0:
                case 5:
                default:
                    this.colorView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case 1:
                    YMKPrimitiveData.ColorInfo color = colors.get(0);
                    this.updateSerialColor(color);
                    this.colorView.setBackgroundColor(color.getColor());
                    break;
                case 2:
                    YMKPrimitiveData.ColorInfo color1 = colors.get(0);
                    YMKPrimitiveData.ColorInfo color2 = colors.get(1);
                    this.colorView.setTwoColors(color1.getColor(), color2.getColor());
                    break;
                case 3:
                    YMKPrimitiveData.ColorInfo color3 = colors.get(0);
                    YMKPrimitiveData.ColorInfo color4 = colors.get(1);
                    YMKPrimitiveData.ColorInfo color5 = colors.get(2);
                    this.colorView.setThreeColors(color3.getColor(), color4.getColor(), color5.getColor(), 0.8F);
                    break;
                case 4:
                    YMKPrimitiveData.ColorInfo color6 = colors.get(0);
                    YMKPrimitiveData.ColorInfo color7 = colors.get(1);
                    YMKPrimitiveData.ColorInfo color8 = colors.get(2);
                    YMKPrimitiveData.ColorInfo color9 = colors.get(3);
                    this.colorView.setFourColors(color6.getColor(), color7.getColor(), color8.getColor(), color9.getColor());
            }

        }

        /**
         * A null colour falls to the default tint. Example: RGB 240, 235, 250 gives gray 138, 138,
         * 138, while RGB 240, 229, 250 fails the green test and uses getDefaultSerialColor.
         */
        protected void updateSerialColor(YMKPrimitiveData.ColorInfo color) {
            if (null != this.serialView) {
                int colorTint;
                // Near-white colors get a gray serial number so it stays readable.
                if (null != color && color.getRed() >= 230 && color.getGreen() >= 230 && color.getBlue() >= 230) {
                    colorTint = Color.rgb(138, 138, 138);
                } else {
                    colorTint = this.getDefaultSerialColor();
                }

                this.serialView.setTextColor(colorTint);
            }

        }

        /**
         * -1 as an ARGB int is opaque white. Subclasses override this to change the serial colour
         * used for swatches that are not near-white.
         */
        protected int getDefaultSerialColor() {
            return -1;
        }

        protected final void setHotIconVisible(boolean show) {
            if (null != this.hotIcon) {
                this.hotIcon.setVisibility(show ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * A title equal to "null" in any letter case leaves the previous text unchanged, so a
         * reused row may keep an earlier serial number.
         */
        final void refreshById(String id) {
            if (null != this.serialView && !"null".equalsIgnoreCase(id)) {
                this.serialView.setText(id);
            }

        }

        public final void setSerialVisibility(int visibility) {
            if (null != this.serialView) {
                this.serialView.setVisibility(visibility);
            }

        }

        public final void setSerialTextSize(int size) {
            if (null != this.serialView) {
                // The size is taken in raw pixels, not scaled units.
                this.serialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)size);
            }

        }

        public final void setSerialTypeface(Typeface typeface) {
            if (null != this.serialView) {
                this.serialView.setTypeface(typeface);
            }

        }

        void setGradientColors(int color0, int color1) {
            this.gradientView.setColors(color0, color1);
        }

        void setGradientVisible(boolean visible) {
            // INVISIBLE rather than GONE, so the strip keeps its space in the layout when hidden.
            this.gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The strip shows only for a palette with at least two colours whose lipstick style exists
         * in the database and is not the default type. It then blends the palette's first two
         * colours. Example: a two-colour palette with no stored style hides the strip.
         */
        public void bindPalette(SkuUnit2.Palette palette) {
            if (palette.getColors().size() < 2) {
                this.setGradientVisible(false);
            } else {
                YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyleFromDb(palette.getId());
                if (style != null && !style.getType().isDefault()) {
                    this.setGradientColors(((YMKPrimitiveData.ColorInfo)palette.getColors().get(0)).getColor(), ((YMKPrimitiveData.ColorInfo)palette.getColors().get(1)).getColor());
                    this.setGradientVisible(true);
                } else {
                    this.setGradientVisible(false);
                }
            }

        }

        public void setNoneTint(int color) {
            if (null != this.noneButton) {
                // One colour covers every state of the none button.
                ColorStateList tintList = ColorStateList.valueOf(color);
                this.noneButton.setColorFilter(tintList);
            }

        }

        void setAdjustMarkerVisible(boolean visible) {
            if (null != this.adjustMarker) {
                this.adjustMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * An item that shows one palette (every colour item is one).
     */
    public static class PaletteItem extends PanelItemAdapter.PanelItem implements PaletteData.PaletteItem {
        public PaletteItem(SkuUnit2.Palette palette) {
            super(palette);
        }

        @Override
        public SkuInfo.PaletteInfo getPaletteInfo() {
            // The SKU palette item itself serves as the palette info.
            return getSkuItem();
        }

        /** Keeps the colours the colour picker left on the palette. */
        @Override
        @SuppressWarnings("unchecked")
        public void setColorState(Object colorState) {
            // The state is expected to be a list of colour entries; the element type is not
            // checked by this cast.
            setColors((List<YMKPrimitiveData.ColorEntry>) colorState);
        }
    }

    public static class ColorItem extends PaletteItem {
        public ColorItem(SkuUnit2.Palette palette) {
            super(palette);
        }

        /**
         * Whether a tap may select this item; every colour can be selected unless a kind of item
         * says otherwise.
         */
        public boolean isSelectable() {
            return true;
        }

        /**
         * The colours this item shows: those set on it, else its palette's own entries.
         */
        public List<YMKPrimitiveData.ColorEntry> getColorEntries() {
            List<YMKPrimitiveData.ColorEntry> colors = this.getColors();
            // Only null triggers the fallback; an empty list set on the item is returned as it is.
            return colors != null ? colors : this.getSkuItem().getColorEntries();
        }

        /**
         * The palette's stored colours, read when subscribed, each as a copy that the live camera
         * may stamp (shimmer, intensity) without touching the stored palette.
         */
        public io.reactivex.Single<List<YMKPrimitiveData.Color>> loadColors() {
            // The palette data is captured when loadColors is called. The query runs on each
            // subscription, on whatever scheduler the subscriber chooses.
            final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) this.getSkuItem().getData();
            return io.reactivex.Single.fromCallable(() -> {
                List<YMKPrimitiveData.Color> colors = new ArrayList<>();
                for (YMKPrimitiveData.ColorEntry entry : PanelDataCenter.<YMKPrimitiveData.ColorEntry>getColorsOfPalette(palette)) {
                    colors.add(new YMKPrimitiveData.Color(entry));
                }
                return colors;
            });
        }
    }
}
