/*
 * Builds the rows of a RecyclerView list that describes a saved makeup look, split into a product
 * section and a look-detail section, each headed by a section row. The constructor reads the edit
 * state and turns each active beauty mode into one or two per-feature DetailData objects. It then
 * files them as product rows, as detail rows, or as both. The ViewType enum maps every row kind to
 * a layout and a holder class, and getItemViewType returns the enum ordinal to select that
 * factory. At bind time the holders read all they show from the row's DetailData: bitmaps, colors,
 * intensities, and the SKU flags that decide whether purchase or more-info buttons appear.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDetailPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.GenericItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VendorLabelUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.DualBitmapDrawable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import w.MultiColorView;
import w.RoundedColorView;
import w.TintableImageView;
import w.TwoColorGradientView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

public class DetailAdapter extends ItemListAdapter<DetailAdapter.DetailItem, DetailAdapter.DetailViewHolder>
{
    /**
     * Feature row types only; the two section headers and the PRODUCT and PRODUCTS row types are
     * not in this list.
     */
    public static final List<ViewType> SUPPORTED_VIEW_TYPES = ImmutableList.of(
            ViewType.GENERAL_FEATURE,
            ViewType.EYE_SHADOW,
            ViewType.EYE_BROW,
            ViewType.EYE_CONTACT,
            ViewType.EYE_LINES,
            ViewType.EYE_LASHES,
            ViewType.FOUNDATION,
            ViewType.HAIR_DYE,
            ViewType.WIG,
            ViewType.FACE_ART,
            ViewType.FACE_CONTOUR_PATTERN,
            ViewType.ACCESSORY,
            ViewType.BLUSH,
            ViewType.DOUBLE_EYELID,
            ViewType.LIPSTICK
    );

    /**
     * Rows of the product section, with its header at index 0 whenever the list is non-empty.
     * isLastItem and setShowProductInfo look rows up here by object identity, because DetailItem
     * does not override equals.
     */
    private final List<DetailItem> productItems = new ArrayList<>();
    /**
     * Rows of the look-detail section, with its header at index 0 whenever the list is non-empty.
     * The list is filled even when productsOnly keeps these rows off screen.
     */
    private final List<DetailItem> detailItems = new ArrayList<>();

    /**
     * onBindViewHolder applies this to every row except PRODUCT rows, which set their own enabled
     * state from their buttons.
     */
    private boolean itemEnabled = true;

    /**
     * Walks the beauty modes of the look and builds one DetailData per feature, or two for face
     * contour plus highlight. Each feature with a real SKU gets a product row, and most features
     * also get a detail row. With productsOnly set, only the product section is handed to the
     * list.
     */
    public DetailAdapter(final Activity activity, final DataEditCenter dataEditCenter, final boolean productsOnly)
    {
        // Registers every ViewType in ordinal order, so the factory at index n belongs to the
        // constant whose ordinal getItemViewType returns as n.
        super(activity, Arrays.asList(ViewType.values()));
        // In brand mode the brand-mode copy is used, otherwise the regular copy. A null argument
        // falls back to a new DataEditCenter, and all DetailData objects built below read from
        // this one dc.
        DataEditCenter dc = dataEditCenter != null ? (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode() ? dataEditCenter.getBrandModeCopy() : dataEditCenter.getCopy()) : new DataEditCenter();

        // The same brand-mode test picks which beauty-mode list is walked, so it matches the copy
        // chosen above.
        final List<BeautyMode> beautyModes = QuickLaunchPreferenceHelper.BrandPreference.isBrandMode() ? dc.getBrandModeBeautyModes() : dc.getBeautyModes();

        // Outside brand mode, when the caller's object has hair dye, its hair dye data is set on
        // the working copy before any HairDyeDetailData reads it.
        if (!QuickLaunchPreferenceHelper.BrandPreference.isBrandMode() && dataEditCenter != null && dataEditCenter.hasBeautyMode(BeautyMode.HAIR_DYE)) {
            dc.setHairDyeData(dataEditCenter.getHairDyeData());
        }

        // detailItemList collects the rows made for one mode. It usually holds one row, holds two
        // when both contour and highlight exist, and holds none when FACE_CONTOUR has neither.
        for (final BeautyMode mode : beautyModes) {
            final Collection<DetailItem> detailItemList = new ArrayList<>();

            // Holds the last DetailData built for this mode. The product loop does not use it, but
            // the section choice below does, and it must be non-null by then.
            @Nullable DetailData detailData;
            switch (mode) {
                case EYE_SHADOW:
                    detailData = new EyeShadowDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_SHADOW, this));
                    break;

                case EYE_BROW:
                    detailData = new EyeBrowDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_BROW, this));
                    break;

                case EYE_CONTACT:
                    detailData = new EyeContactDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_CONTACT, this));
                    break;

                case EYE_LINES:
                    detailData = new EyeLinesDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_LINES, this));
                    break;

                case EYE_LASHES:
                    detailData = new EyeLashesDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_LASHES, this));
                    break;

                case HAIR_DYE:
                    detailData = new HairDyeDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.HAIR_DYE, this));
                    break;

                case WIG:
                    detailData = new WigDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.WIG, this));
                    break;

                case FACE_ART:
                    detailData = new FaceArtDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_ART, this));
                    break;

                // Skin toner is shown with the FOUNDATION row type, so FoundationHolder binds it.
                case SKIN_TONER:
                    detailData = new SkinTonerDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FOUNDATION, this));
                    break;

                case BLUSH:
                    detailData = new BlushDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.BLUSH, this));
                    break;

                case LIP_STICK:
                    detailData = new LipstickDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.LIPSTICK, this));
                    break;

                case DOUBLE_EYELID:
                    detailData = new DoubleEyelidDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.DOUBLE_EYELID, this));
                    break;

                // Mustache has no dedicated row type and uses the generic GENERAL_FEATURE
                // parameter row.
                case MUSTACHE:
                    detailData = new MustacheDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.GENERAL_FEATURE, this));
                    break;

                // Face contour and face highlight share the FACE_CONTOUR beauty mode and the same
                // row type. Each gets its own row only if its slot exists on the copy.
                case FACE_CONTOUR:
                    {
                        // -- face contour
                        final DataEditCenter.ColorSlotBase slot = dc.getContourItem();
                        // When the contour slot is missing, detailData is reset to null, so only a
                        // present highlight can make it non-null again.
                        if (slot != null) {
                            detailData = new FaceContourDetailData(dc);
                            detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                        } else {
                            detailData = null;
                        }
                    }
                    {
                        // -- face highlight
                        final DataEditCenter.ColorSlotBase slot = dc.getHighlightItem();
                        // A present highlight overwrites detailData. For example, with both slots
                        // present the section test below uses the highlight's data for both rows.
                        // With only the contour present, it uses the contour data.
                        if (slot != null) {
                            detailData = new FaceHighlightDetailData(dc);
                            detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                        }
                    }

                    break;

                // All five accessory modes share the ACCESSORY row type and differ only in their
                // DetailData subclass.
                case EYE_WEAR:
                    detailData = new EyewearDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case HAIR_BAND:
                    detailData = new HairBandDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case NECKLACE:
                    detailData = new NecklaceDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case EARRINGS:
                    detailData = new EarringsDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case HAT:
                    detailData = new HatDetailData(dc);
                    detailItemList.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                // Any beauty mode not listed above aborts construction with
                // IllegalArgumentException, so a look that contains such a mode cannot be shown by
                // this adapter.
                default:
                    throw new IllegalArgumentException();
            }

            // Every row whose data has a real SKU also gets a product row. The product row shares
            // the same DetailData object as the detail row, so both read the same state.
            for (final DetailItem item : detailItemList) {
                if (item.data.isNoSku()) continue;

                switch (item.data.getBeautyMode()) {
                    case HAIR_DYE:
                        // Hair dye with two or more colors gets a PRODUCTS row, which lists one
                        // product per hair dye guid. A single color gets a plain PRODUCT row. For
                        // example, a two-tone dye gives a PRODUCTS row.
                        if (item.data.getColors().size() > 1) {
                            this.productItems.add(new DetailItem(item.title, item.data, ViewType.PRODUCTS, this));
                        } else {
                            this.productItems.add(new DetailItem(item.title, item.data, ViewType.PRODUCT, this));
                        }
                        break;

                    default:
                        this.productItems.add(new DetailItem(item.title, item.data, ViewType.PRODUCT, this));
                }
            }

            // Only FACE_CONTOUR with neither a contour nor a highlight slot reaches this point
            // with null. In that case detailItemList is empty and no product row was added.
            if (detailData == null) {
                throw new IllegalArgumentException();
            }

            // The section decision is made once per mode from detailData, and then applies to
            // every row in detailItemList.
            switch (detailData.getBeautyMode()) {
                case FACE_ART:
                    // list face art only when it has patterns
                    if(!detailData.getPatternBitmaps().isEmpty()) {
                        this.detailItems.addAll(detailItemList);
                    }
                    break;

                default:
                    // accessories with a SKU are listed only as products
                    if (detailData.isNoSku() || !detailData.getBeautyMode().isAccessory())
                        this.detailItems.addAll(detailItemList);
            }

        }

        // The header row carries null data, so only SectionHolder, which reads just the title, may
        // bind it.
        if (!this.productItems.isEmpty()) {
            this.productItems.add(0, new DetailItem(Globals.getInstance().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, this));
        }

        if (!this.detailItems.isEmpty()) {
            // The detail header text depends on whether video consultation is enabled.
            final String lookDetailTitle = VideoConsultationUtility.isEnabled() ? AppContext.get().getString(R.string.shop_the_look)
                                                                                          : AppContext.get().getString(R.string.look_details);
            this.detailItems.add(0, new DetailItem(lookDetailTitle, null, ViewType.SECTION_DETAIL, this));
        }

        // In products-only mode the detail rows are built but never shown. isLastItem still
        // compares against them, which does no harm because none of them is on screen.
        if (productsOnly) {
            replaceItems(ListUtils.concat(productItems));
        } else {
            replaceItems(ListUtils.concat(productItems, detailItems));
        }
    }

    /**
     * Shows both the product and the detail section.
     */
    public DetailAdapter(final Activity activity, final DataEditCenter dataEditCenter)
    {
        this(activity, dataEditCenter, false);
    }

    /**
     * The ordinal doubles as the factory index registered in the constructor, so the row's
     * ViewType decides which holder is created.
     */
    @Override
    public int getItemViewType(final int position)
    {
        return getItem2(position).viewType.ordinal();
    }

    /**
     * Binds the row, then hides the divider on the last row of each section, so no divider runs
     * into the next section header or the list end.
     */
    @Override
    public void onBindViewHolder(@NonNull final DetailViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem2(position));
        holder.setDividerVisible(!isLastItem(position));
        // ProductHolder.bind enables a PRODUCT row only when a purchase or more-info button is
        // visible, and overriding that here would undo it. PRODUCTS rows are not excluded and
        // follow itemEnabled.
        if (getItem2(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(itemEnabled);
        }
    }

    /**
     * Stores the flag and refreshes the rows, so onBindViewHolder applies the new value to each
     * shown row.
     */
    public void setItemEnabled(final boolean enable)
    {
        itemEnabled = enable;
        notifyItemsChanged();
    }

    /**
     * With product info off, the product rows (and their header) are dropped from the shown list;
     * turning it on again leaves the list as it is.
     */
    public void setShowProductInfo(final boolean show)
    {
        // Rebuilds the shown list from every current row that is not in productItems. This drops
        // the product header too, because the header sits at index 0 of productItems. contains
        // compares by identity here.
        if (!show) {
            final List<DetailItem> shown = new ArrayList<>();
            for (int i = 0; i < getDataCount(); i++) {
                if (!productItems.contains(getItem2(i))) {
                    shown.add(getItem2(i));
                }
            }
            replaceItems(shown);
        }
    }

    /**
     * Scans only the rows currently shown, so it returns false after setShowProductInfo(false) or
     * when the look had no SKU products.
     */
    public boolean hasProductSection()
    {
        for (int i = 0; i < getDataCount(); i++) {
            if (getItem2(i).viewType == ViewType.SECTION_PRODUCT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only the rows currently shown, so it returns false in products-only mode or when no
     * feature qualified for the detail section.
     */
    public boolean hasDetailSection()
    {
        for (int i = 0; i < getDataCount(); i++) {
            if (getItem2(i).viewType == ViewType.SECTION_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the row by identity with the last element of each section list. This still works
     * after filtering, because filtered lists reuse the same DetailItem objects.
     */
    private boolean isLastItem(final int position)
    {
        final DetailItem detailItem = getItem2(position);
        // For example, with productItems [header, lipstick, blush], the blush row reports true and
        // its divider is hidden.
        if (!productItems.isEmpty() && detailItem == productItems.get(productItems.size() - 1)) return true;
        if (!detailItems.isEmpty() && detailItem == detailItems.get(detailItems.size() - 1)) return true;
        return false;
    }

    /**
     * Foundation row data. Its SKU item is the slot's palette, its intensity comes from the color
     * slot, and its product image is cropped to the top 75% because shouldCropBitmap returns true.
     */
    private final static class SkinTonerDetailData extends BaseDetailData
    {
        SkinTonerDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            // The slot intensity is cast to int, which drops any fractional part. The same cast
            // pattern is used by every getIntensity override below.
            return (int) getColorSlot().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Hat row data. The pattern image is the hat mask when one exists, otherwise the inherited
     * pattern thumbnail, and the product image is that same pattern image.
     */
    private final static class HatDetailData extends AccessoryDetailData
    {
        HatDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getPatternBitmap()
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of each dimension. For example, an 800x600 mask
            // becomes 200x150, which is one sixteenth of the pixels.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The hat data itself is dereferenced without a check; only its mask may be absent.
            YMKPrimitiveData.Mask mask = dataEditCenter.getHatData().getMask();
            if (mask != null) {
                return BitmapLoader.decodeBitmap(Globals.getInstance(), mask.getPath(), options);
            } else {
                return super.getPatternBitmap();
            }
        }

        @Override
        public Bitmap getProductBitmap() {
            return getPatternBitmap();
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }
    }

    /**
     * Earrings row data. Everything except title and mode comes from AccessoryDetailData: pattern
     * SKU item, pattern thumbnail as product image, and pattern name as display name.
     */
    private final static class EarringsDetailData extends AccessoryDetailData
    {
        EarringsDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Necklace row data, relying entirely on the accessory defaults.
     */
    private final static class NecklaceDetailData extends AccessoryDetailData
    {
        NecklaceDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.NECKLACE;
        }
    }

    /**
     * Hair band row data. Like the hat, it prefers the mask image decoded at quarter size and
     * falls back to the pattern thumbnail.
     */
    private final static class HairBandDetailData extends AccessoryDetailData
    {
        HairBandDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAIR_BAND;
        }

        @Override
        public Bitmap getPatternBitmap()
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            YMKPrimitiveData.Mask mask = dataEditCenter.getHairBandData().getMask();
            if (mask != null) {
                return BitmapLoader.decodeBitmap(Globals.getInstance(), mask.getPath(), options);
            } else {
                return super.getPatternBitmap();
            }
        }

        @Override
        public Bitmap getProductBitmap() {
            return getPatternBitmap();
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }
    }

    /**
     * Eyewear row data, relying entirely on the accessory defaults.
     */
    private final static class EyewearDetailData extends AccessoryDetailData
    {
        EyewearDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_WEAR;
        }
    }


    /**
     * Shared base for the five accessory modes. Accessories are identified by pattern guid rather
     * than palette guid, so the SKU item, image path and display name all go through the slot's
     * pattern.
     */
    private static abstract class AccessoryDetailData extends BaseDetailData
    {
        AccessoryDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            // Builds a new Pattern2 on every call from the slot's SKU metadata and pattern guid.
            // getDisplayName and getSkuEntry call this again each time they need the id.
            return new SkuUnit2.Pattern2(getSkuMetadata(), getColorSlot().getPatternGuid());
        }

        @Override
        public Bitmap getProductBitmap() {
            return getPatternBitmap();
        }

        /**
         * The full 0..1 range matches the uncropped product image that accessories use.
         */
        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }

        @Override
        public String getImagePath() {
            // Uses the pattern thumbnail path, which is the empty string when the pattern cannot
            // be found.
            return getPatternPath();
        }

        @Override
        public String getDisplayName() {
            // Empty string when the pattern or its info cannot be found.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getSkuItem().getId());
            return patternData != null && patternData.getInfo() != null ? patternData.getInfo().getName() : "";
        }
    }

    /**
     * Hair dye row data. The SKU item is a palette, the image falls back to the selection menu
     * icon, and the pattern image is always that menu icon cropped to its top 75%.
     */
    private final static class HairDyeDetailData extends BaseDetailData
    {
        HairDyeDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getImagePath()
        {
            // Uses the SKU image path when it is non-empty; super.getImagePath is evaluated twice
            // to do so.
            if (!TextUtils.isEmpty(super.getImagePath())) return super.getImagePath();
            return SkuSelection.MENU_ICON_PATH;
        }

        @Override
        public Bitmap getPatternBitmap()
        {
            final Bitmap bitmap = AssetUtils.loadBitmap(SkuSelection.MENU_ICON_PATH);
            // Takes the full width and 75% of the height. For example, a 200x160 icon becomes
            // 200x120. A null load passes through as null.
            return shouldCropBitmap() && bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.75)) : bitmap;
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Face contour row data. Contour and highlight share the FACE_CONTOUR mode, so this class
     * reads the contour slot explicitly and shows only the selected color.
     */
    private final static class FaceContourDetailData extends BaseDetailData
    {
        FaceContourDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public Bitmap getProductBitmap()
        {
            // Keeps the top 70% of the item image. For example, a 300x200 image gives 300x140,
            // matching the 0.7 gradient end below. A null load returns null.
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getImagePath()
        {
            // Item-level image for this palette inside the SKU, rather than the SKU-level image
            // that BaseDetailData uses.
            return SkuManager3.getInstance().getItemImagePath(getSkuMetadata().getGuid(), getSkuItem().getId(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getDisplayName() {
            // Prefers the palette's long name and falls back to the SKU item's name when that is
            // empty. It returns the empty string when the palette guid is unknown.
            final YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPalette(getColorSlot().getPaletteGuid());
            if (paletteData == null) return "";
            final String longName = SkuManager3.getInstance().getItemLongName(paletteData.getSkuGuid(),
                                                       paletteData.getGuid(),
                                                       SkuUnit2.isWhiteListed(paletteData.getSkuGuid()));
            return TextUtils.isEmpty(longName) ? SkuManager3.getInstance().getItemName(getSkuMetadata().getGuid(),
                                                                                getSkuItem().getId(),
                                                                                SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())) : longName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.CONTOUR;
        }

        /**
         * The base getColorSlot looks up by beauty mode and would return the same slot for contour
         * and highlight. This override sends every base-class read here to the contour item,
         * including getSkuMetadata, isNoSku and getColorEntries.
         */
        @Override
        public DataEditCenter.ColorSlotBase getColorSlot() {
            return dataEditCenter.getContourItem();
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            // Returns only the selected color. For example, 3 colors with selected index 1 give
            // [colors[1]], while index -1 or an index of 3 or more gives an empty list.
            // getColorEntries still returns all slot colors.
            final DataEditCenter.ColorItem colorItem = dataEditCenter.getContourItem();
            List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
            if(!CollectionUtils.isEmpty(colorItem.getColors()) && colorItem.getSelectedIndex() > -1 && colorItem.getColors().size() > colorItem.getSelectedIndex())
                colors.add(colorItem.getColors().get(colorItem.getSelectedIndex()));
            return colors;
        }
    }

    /**
     * Face highlight row data. It mirrors FaceContourDetailData but reads the highlight item and
     * reports the HIGHLIGHT subtype.
     */
    private final static class FaceHighlightDetailData extends BaseDetailData
    {
        FaceHighlightDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        /**
         * Keeps the top 70% of the item image, matching the 0.7 gradient end set below.
         */
        @Override
        public Bitmap getProductBitmap()
        {
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getImagePath()
        {
            // Item-level image for the highlight palette, built the same way as for the contour.
            return SkuManager3.getInstance().getItemImagePath(getSkuMetadata().getGuid(), getSkuItem().getId(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getDisplayName() {
            // Prefers the palette's long name and falls back to the SKU item's name when that is
            // empty. It returns the empty string when the palette guid is unknown.
            final YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPalette(getColorSlot().getPaletteGuid());
            if (paletteData == null) return "";
            final String longName = SkuManager3.getInstance().getItemLongName(paletteData.getSkuGuid(),
                    paletteData.getGuid(),
                    SkuUnit2.isWhiteListed(paletteData.getSkuGuid()));
            return TextUtils.isEmpty(longName) ? SkuManager3.getInstance().getItemName(getSkuMetadata().getGuid(),
                    getSkuItem().getId(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())) : longName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public DataEditCenter.ColorSlotBase getColorSlot() {
            // Routes every base-class read through the highlight slot, because the FACE_CONTOUR
            // mode alone cannot tell it apart from the contour.
            return dataEditCenter.getHighlightItem();
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            // Returns only the selected highlight color, under the same bounds checks as the
            // contour: an out-of-range or negative index gives an empty list.
            final DataEditCenter.ColorItem colorItem = dataEditCenter.getHighlightItem();
            List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
            if(!CollectionUtils.isEmpty(colorItem.getColors()) && colorItem.getSelectedIndex() > -1 && colorItem.getColors().size() > colorItem.getSelectedIndex())
                colors.add(colorItem.getColors().get(colorItem.getSelectedIndex()));
            return colors;
        }
    }

    /**
     * Mustache row data. It has no SKU item, so the generic parameter row shows only its pattern,
     * its colors and the first color's intensity.
     */
    private final static class MustacheDetailData extends BaseDetailData
    {
        MustacheDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.MUSTACHE;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return null;
        }
    }

    /**
     * Face art row data. It can carry several patterns, and getPatternBitmaps returns one
     * thumbnail per listed guid that resolves to a pattern not hidden in the room.
     */
    private final static class FaceArtDetailData extends BaseDetailData
    {
        FaceArtDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_ART;
        }

        @Override
        public List<Bitmap> getPatternBitmaps()
        {
            final List<Bitmap> bitmapList = new ArrayList<>();
            // Guids that do not resolve to pattern data are skipped as well, so the list can be
            // shorter than the guid collection.
            final Collection<String> patternGuids = dataEditCenter.getFaceArtData().getGuids();
            for (final String patternGuid : patternGuids) {
                final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternGuid);
                // skip patterns hidden in the room
                if (patternData != null && patternData.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES) {
                    bitmapList.add(AssetUtils.loadBitmap(patternData.getThumbnailPath()));
                }
            }

            return bitmapList;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return null;
        }
    }

    /**
     * Double eyelid row data, with its intensity taken from the color slot and no SKU item.
     */
    private final static class DoubleEyelidDetailData extends BaseDetailData
    {
        DoubleEyelidDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity()
        {
            return (int) getColorSlot().getIntensity();
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return null;
        }
    }

    /**
     * Blush row data. getColors comes from the SKU palette's own color entries, while
     * getColorEntries, which the intensity text reads, still returns the slot colors.
     */
    private final static class BlushDetailData extends BaseDetailData
    {
        BlushDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.BLUSH;
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            // Builds a new Palette from the slot's metadata and palette guid on every call.
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid()).getColorEntries();
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return (int) getColorSlot().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Lipstick row data. Colors come from the palette, intensity from the slot, and the style from
     * the lipstick-style table keyed by the palette guid.
     */
    private final static class LipstickDetailData extends BaseDetailData
    {
        LipstickDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return (int) getColorSlot().getIntensity();
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid()).getColorEntries();
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            // When no style is stored for the palette, an empty name is passed to fromName.
            final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(getColorSlot().getPaletteGuid());
            return YMKPrimitiveData.LipstickStyle.Style.fromName(lipstickStyle != null ? lipstickStyle.getStyleName() : "");
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Eyelash row data, using a palette SKU, the slot intensity and the cropped product image.
     */
    private final static class EyeLashesDetailData extends BaseDetailData
    {
        EyeLashesDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return (int) getColorSlot().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Eyeliner row data, using a palette SKU, the slot intensity and the cropped product image.
     */
    private final static class EyeLinesDetailData extends BaseDetailData
    {
        EyeLinesDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return (int) getColorSlot().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Contact lens row data. The SKU item is a pattern, and both intensities come from the eye
     * contact data rather than the color slot.
     */
    private final static class EyeContactDetailData extends BaseDetailData
    {
        EyeContactDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Pattern2(getSkuMetadata(), getColorSlot().getPatternGuid());
        }

        @Override
        public int getShapeIntensity()
        {
            return (int) dataEditCenter.getEyeContactData().getShapeIntensity();
        }

        @Override
        public int getIntensity()
        {
            return (int) dataEditCenter.getEyeContactData().getIntensity();
        }

        @Override
        public String getDisplayName()
        {
            // Looks up by pattern guid, unlike the palette-based default. It prefers the pattern's
            // long name, falls back to the SKU item name, and returns the empty string for an
            // unknown pattern.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getColorSlot().getPatternGuid());

            if (patternData == null) return "";

            final String longName = SkuManager3.getInstance().getItemLongName(patternData.getSkuGuid(),
                                                       patternData.getGuid(),
                                                       SkuUnit2.isWhiteListed(patternData.getSkuGuid()));
            return TextUtils.isEmpty(longName) ? SkuManager3.getInstance().getItemName(getSkuMetadata().getGuid(),
                                                                                getSkuItem().getId(),
                                                                                SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())) : longName;
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Eyebrow row data. Besides the usual palette SKU and intensity, it exposes the eyebrow-only
     * values that EyebrowHolder reads after casting to this class.
     */
    private final static class EyeBrowDetailData extends BaseDetailData
    {
        EyeBrowDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public boolean isGeneralEyebrow()
        {
            // Compares against the literal, so a null pattern guid yields false instead of
            // throwing.
            return "Eyebrow_general".equals(getColorSlot().getPatternGuid());
        }

        /**
         * This method is not part of DetailData, so callers must hold an EyeBrowDetailData to use
         * it.
         */
        @Override
        public int getEyebrowIntensity()
        {
            return (int) dataEditCenter.getEyebrowData().getEyebrowIntensity();
        }

        @Override
        public int getIntensity()
        {
            return (int) dataEditCenter.getEyebrowData().getIntensity();
        }

        /**
         * EyebrowHolder uses this to show either the arch, shape and thickness texts or the shape
         * image and intensity.
         */
        public boolean isPresetShape() {
            return dataEditCenter.getEyebrowData().isPresetShape();
        }

        public int getShapeValue() {
            return (int) dataEditCenter.getEyebrowData().getShapeValue();
        }

        public int getArchValue() {
            return (int) dataEditCenter.getEyebrowData().getArchValue();
        }

        public int getThicknessValue() {
            return (int) dataEditCenter.getEyebrowData().getThicknessValue();
        }

        @Override
        protected boolean shouldCropBitmap()
        {
            return true;
        }
    }

    /**
     * Eye shadow row data. The product image is the item-level image cropped to its top 70%, and
     * the display name prefers the palette's long name.
     */
    private final static class EyeShadowDetailData extends BaseDetailData
    {
        EyeShadowDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Palette(getSkuMetadata(), getColorSlot().getPaletteGuid());
        }

        @Override
        public Bitmap getProductBitmap()
        {
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            // Keeps the full width and 70% of the height, matching the gradient end below. A null
            // load returns null.
            return bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getImagePath()
        {
            return SkuManager3.getInstance().getItemImagePath(getSkuMetadata().getGuid(), getSkuItem().getId(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getDisplayName()
        {
            // Returns the empty string when the palette guid is unknown, and otherwise falls back
            // from the long name to the SKU item name.
            final YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPalette(getColorSlot().getPaletteGuid());
            if (paletteData == null) return "";
            final String longName = SkuManager3.getInstance().getItemLongName(paletteData.getSkuGuid(), paletteData.getGuid(), SkuUnit2.isWhiteListed(paletteData.getSkuGuid()));
            return TextUtils.isEmpty(longName) ? SkuManager3.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuItem().getId(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())) : longName;
        }
    }


    /**
     * Wig row data. The SKU item is a pattern, the intensity comes from the wig data, the product
     * image is the whole SKU image, and the display name is the pattern's info name.
     */
    private final static class WigDetailData extends BaseDetailData
    {
        WigDetailData(final DataEditCenter dc)
        {
            super(dc);
        }

        @Override
        public String getTitle()
        {
            return getString(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.WIG;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem()
        {
            return new SkuUnit2.Pattern2(getSkuMetadata(), getColorSlot().getPatternGuid());
        }

        @Override
        public int getIntensity()
        {
            return (int) dataEditCenter.getWigData().getIntensity();
        }

        @Override
        public Bitmap getProductBitmap()
        {
            // No crop is applied here, which is why the gradient below spans the full 0..1 range.
            return AssetUtils.loadBitmap(SkuManager3.getInstance().getSkuImagePath(getSkuMetadata().getGuid(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())));
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }

        @Override
        public String getDisplayName()
        {
            // Returns the empty string when the pattern or its info is missing.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getSkuItem().getId());
            return patternData != null && patternData.getInfo() != null ? patternData.getInfo().getName() : "";
        }
    }

    /**
     * Default behaviour for every feature. Nearly every read goes through getColorSlot, which
     * looks the slot up by getBeautyMode. The shape, eyebrow, intensity, general-eyebrow and
     * lipstick-style accessors throw UnsupportedOperationException unless a subclass overrides
     * them, so holders may call them only for modes that do.
     */
    private static abstract class BaseDetailData implements DetailData
    {
        /**
         * The edit-state object passed in by the adapter constructor. All DetailData objects of
         * one adapter read this same instance.
         */
        @NonNull DataEditCenter dataEditCenter;

        BaseDetailData(final DataEditCenter dc)
        {
            dataEditCenter = dc;
        }

        @Override
        public Bitmap getPatternBitmap()
        {
            // Returns the first pattern bitmap, or null when there is none. For face art that is
            // the first visible pattern.
            final List<Bitmap> bitmapList = getPatternBitmaps();
            return !bitmapList.isEmpty() ? bitmapList.get(0) : null;
        }

        /**
         * Returns the empty string when the slot's pattern guid does not resolve.
         */
        public String getPatternPath()
        {
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getColorSlot().getPatternGuid());
            return patternData != null ? patternData.getThumbnailPath() : "";
        }

        @Override
        public List<Bitmap> getPatternBitmaps()
        {
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getColorSlot().getPatternGuid());
            // Returns one freshly loaded thumbnail, or an empty list when the pattern guid does
            // not resolve. Each call loads the bitmap again.
            return patternData != null ? Collections.singletonList(AssetUtils.loadBitmap(patternData.getThumbnailPath())) : Collections.emptyList();
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColorEntries()
        {
            // All colors stored in the slot. ParameterHolder reads the first entry's intensity
            // from here even when a subclass narrows getColors.
            return getColorSlot().getColors();
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            // Defaults to the slot colors. The contour, highlight, blush and lipstick classes
            // replace this, but getColorEntries stays unchanged for them.
            return getColorEntries();
        }

        @Override
        public SkuMetadata getSkuMetadata()
        {
            return getColorSlot().getSkuMetadata();
        }

        @Override
        public String getBrandName() {
            return getSkuMetadata().getBrandName();
        }

        @Override
        public String getProductName() {
            // Uses the SKU's long name when it is non-empty, otherwise its short name.
            return !TextUtils.isEmpty(getSkuMetadata().getLongName()) ? getSkuMetadata().getLongName() : getSkuMetadata().getName();
        }

        @Override
        public Bitmap getProductBitmap()
        {
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            // Crops only when the subclass opts in. For example, a 400x400 image becomes 400x300,
            // which matches the 0.75 gradient end below.
            return shouldCropBitmap() && bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.75)) : bitmap;
        }

        @Override
        public Pair<PointF,PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.75f));
        }

        @Override
        public String getImagePath()
        {
            // SKU-level image path. The whitelisted flag is taken from the same SKU guid.
            return SkuManager3.getInstance().getSkuImagePath(getSkuMetadata().getGuid(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public int getShapeIntensity()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * This is not in DetailData; only EyeBrowDetailData provides a real value.
         */
        public int getEyebrowIntensity()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIntensity()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isNoSku()
        {
            // Decides both whether the constructor adds a product row and, in
            // ColorIntensityHolder, whether eye shadow and hair dye show intensity labels.
            return SkuManager3.isNoSku(getSkuMetadata());
        }

        /**
         * This is not in DetailData; only EyeBrowDetailData provides a real value.
         */
        public boolean isGeneralEyebrow()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDisplayName()
        {
            // Prefers the SKU long name of the palette and falls back to the palette's own name.
            // It returns the empty string when the palette guid is unknown.
            YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPalette(getColorSlot().getPaletteGuid());
            if (paletteData == null) return "";
            String longName = SkuManager3.getInstance().getItemLongName(paletteData.getSkuGuid(), paletteData.getGuid(), SkuUnit2.isWhiteListed(paletteData.getSkuGuid()));
            return TextUtils.isEmpty(longName) ? paletteData.getName() : longName;
        }

        @Override
        public SkuMetadata.SkuMetadataEntry getSkuEntry()
        {
            // Looks the item up by SKU guid and item id, then casts the result. It needs a
            // non-null getSkuItem, which the mustache, face art and double eyelid classes do not
            // provide.
            return (SkuMetadata.SkuMetadataEntry) SkuManager3.getInstance().getItem(getSkuMetadata().getGuid(), getSkuItem().getId(), SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        protected String getString(final int id)
        {
            return Globals.getInstance().getString(id);
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle()
        {
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public ItemSubType getSubType() {
            // Only the contour and highlight classes report a subtype other than NONE.
            return ItemSubType.NONE;
        }

        @Override
        public DataEditCenter getDataEditCenter()
        {
            return dataEditCenter;
        }

        @Override
        public DataEditCenter.ColorSlotBase getColorSlot()
        {
            // Looks up the slot for this object's beauty mode in the shared edit state.
            return dataEditCenter.getColorSlot(getBeautyMode());
        }

        protected boolean shouldCropBitmap()
        {
            return false;
        }
    }

    /**
     * One row of the list. data is null for section headers, and adapter gives holders access to
     * the activity. Without an equals override, list lookups match by identity.
     */
    public static class DetailItem implements ItemListAdapter.ListItem
    {
        private final String title;

        public final DetailData data;

        public final ViewType viewType;

        private final DetailAdapter adapter;

        /**
         * Only DetailAdapter creates rows, so every row's adapter is the one that holds it.
         */
        private DetailItem(String title, DetailData data, ViewType viewType, DetailAdapter adapter)
        {
            this.title = title;
            this.data = data;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Each constant inflates its layout and wraps it in the matching holder. Several constants
     * share view_item_detail_parameter and differ only in the holder class, which decides which
     * fields get filled.
     */
    public enum ViewType implements RecyclerAdapter.ViewTypeFactory<DetailViewHolder>
    {
        /**
         * Both section headers use the same layout and SectionHolder; only the title text differs.
         */
        SECTION_PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.SectionHolder(
                        inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        SECTION_DETAIL {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.SectionHolder(
                        inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * Row for a single SKU product, with brand image, names, color swatches and purchase or
         * more-info buttons.
         */
        PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.ProductHolder(
                        inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        /**
         * Row that embeds a nested list of products; it is built only for multi-color hair dye.
         */
        PRODUCTS {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.ProductsHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Generic parameter row, used for mustache.
         */
        GENERAL_FEATURE {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.ParameterHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.EyeShadowHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.EyebrowHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },
        /**
         * Contact lenses use the shape layout, because EyeContactHolder fills the shape image and
         * shape intensity views.
         */
        EYE_CONTACT {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.EyeContactHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        EYE_LINES {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.EyeLinesHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.EyeLashesHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        /**
         * Skin toner rows use this constant.
         */
        FOUNDATION {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.FoundationHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.WigHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.FaceArtHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        /**
         * Used by both face contour and face highlight rows.
         */
        FACE_CONTOUR_PATTERN {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.FaceContourHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.HairDyeHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent, false));
            }
        },
        ACCESSORY {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.AccessoryHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.BlushHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.DoubleEyelidHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return newHolder(inflater, parent);
            }

            @NonNull
            public DetailViewHolder newHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new DetailViewHolder.LipstickHolder(
                        inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        }
    }

    /**
     * Base holder whose bind and setDividerVisible do nothing, so section headers ignore the
     * divider call from onBindViewHolder.
     */
    public static class DetailViewHolder extends RecyclerAdapter.TriggerEvent
    {
        public DetailViewHolder(final View itemView)
        {
            super(itemView);
        }

        void bind(final DetailItem item)
        {
        }

        void setDividerVisible(final boolean visible)
        {
        }

        static class SectionHolder extends DetailViewHolder
        {
            final TextView titleView;

            public SectionHolder(final View view)
            {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.details_section_title);
            }

            @Override
            void bind(final DetailItem item)
            {
                // Headers only read the title, because their DetailItem carries null data.
                this.titleView.setText(item.title);
            }
        }

        /**
         * Adds the title and divider shared by all non-header rows. Field initializers run after
         * the superclass constructor, so findView already has the item view.
         */
        static class ItemBaseHolder extends DetailViewHolder
        {
            final View divider = findView(R.id.details_divider);
            final TextView titleView = (TextView) findView(R.id.details_feature_name);

            public ItemBaseHolder(final View view)
            {
                super(view);
            }

            @Override
            void setDividerVisible(final boolean visible)
            {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Nested product list for multi-color hair dye. The inner adapter and product list are
         * built on the first bind and reused on later binds. Taps on a product's purchase or
         * more-info button send an event and open the matching action.
         */
        static class ProductsHolder extends ItemBaseHolder
        {
            final RecyclerView productsRecyclerView = (RecyclerView) findView(R.id.details_products_recycler_view);
            /**
             * Backs the inner adapter; bindPosition reads it by position.
             */
            List<ProductListItem> products;
            ItemListAdapter<ProductListItem, ProductViewHolder> adapter;

            /**
             * Handles taps in the nested list by checking which button is visible in the tapped
             * row. It returns false when neither is visible, and true once an action has been
             * chosen.
             */
            private final RecyclerAdapter.TriggerListener triggerListener = new RecyclerAdapter.TriggerListener()
            {
                @Override
                public boolean onTrigger(@NonNull RecyclerAdapter.TriggerEvent event)
                {
                    final YMKDetailPageEvent.Builder ymkEvent;
                    if (isViewVisible(event, R.id.details_purchase)) {
                        ymkEvent = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
                    } else if (isViewVisible(event, R.id.details_more_info)) {
                        ymkEvent = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
                    } else {
                        return false;
                    }

                    // The tapped product is found through the inner adapter by the event's item
                    // index.
                    final ProductListItem item = adapter.getItem2(event.getItemIndex());
                    final SkuUnit2.Palette palette = new SkuUnit2.Palette(item.productItem.getInfo().getMetadata(), item.productItem.getSource().paletteGuid);

                    // The event is sent before any action opens, tagged with the palette id.
                    ymkEvent.setSkuGuid(palette.getId()).send();
                    final ItemAction itemAction = new GenericItemAction();
                    // Free sample takes priority over shopping, then more info, then the product
                    // page. If none applies, the tap is still consumed without opening anything.
                    if (palette.isFreeSampleEnabled()) {
                        itemAction.openFreeSample(adapter.getActivity(), palette);
                    } else if (palette.isShoppingEnabled()) {
                        itemAction.openShoppingCart(adapter.getActivity(), palette);
                    } else if (palette.isMoreInfoEnabled()) {
                        itemAction.openMoreInfo(adapter.getActivity(), palette);
                    } else if (palette.hasProductPage()) {
                        itemAction.openInBeautyCircle(adapter.getActivity(), palette);
                    }
                    return true;
                }

                boolean isViewVisible(@NonNull final RecyclerAdapter.TriggerEvent event, final int viewId)
                {
                    // The button is searched inside the tapped row, not in the outer holder.
                    final View view = event.itemView.findViewById(viewId);
                    return view != null && view.getVisibility() == View.VISIBLE;
                }
            };

            public ProductsHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item) {
                this.titleView.setText(item.title);

                if(adapter == null)
                {
                    // There is a single view-type factory, and getItemViewType returns 0, so every
                    // product uses index 0.
                    adapter = new ItemListAdapter<ProductListItem, ProductViewHolder>(
                            item.adapter.getActivity(),
                            Lists.<RecyclerAdapter.ViewTypeFactory<ProductViewHolder>>newArrayList(
                                    (inflater, parent) ->
                                    createProductViewHolder(inflater, parent)
                            )
                    )
                    {
                        @Override
                        public void onBindViewHolder(@NonNull ProductViewHolder viewHolder, final int position)
                        {
                            super.onBindViewHolder(viewHolder, position);
                            // bindPosition runs after the base bind and reads the enclosing
                            // holder's products list.
                            viewHolder.bindPosition(position);
                        }

                        @Override
                        public int getItemViewType(final int position)
                        {
                            return 0;
                        }
                    };
                    adapter.setTriggerListener(triggerListener);
                    products = new ArrayList<>();
                    // Only hair dye fills the list; any other mode gets an empty product list.
                    switch (item.data.getBeautyMode()){
                        case HAIR_DYE:
                            // One product per hair dye guid, each wrapped as a color reference of
                            // the mode and that guid.
                            final List<String> skuIds = item.data.getDataEditCenter().getHairDyeData().getGuids();
                            if(!CollectionUtils.isEmpty(skuIds))
                            {
                                for(String skuId : skuIds)
                                {
                                    products.add(new ProductListItem(item.data, new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem((new SkuSetProductItemInfoUnit.ColorReference(item.data.getBeautyMode(), skuId)))));
                                }
                            }
                            break;
                    }
                    // Runs only on the first bind, inside the null check on adapter.
                    adapter.replaceItems(products);
                }
                // Runs on every bind, so the recycler view always points at this holder's inner
                // adapter.
                productsRecyclerView.setAdapter(adapter);
            }

            private ProductViewHolder createProductViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                return new ProductViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
            }

            /**
             * An inner, non-static class, so it can read the enclosing holder's products list.
             */
            class ProductViewHolder extends RecyclerAdapter.TriggerEvent
            {
                final ImageView brandImage;
                final TextView brandName;
                final TextView productLongName;
                final TextView shadeNameTop;
                final TextView shadeName;
                final View purchaseView;
                final View moreInfoView;
                final View divider;

                ProductViewHolder(final View view) {
                    super(view);
                    this.brandImage = (ImageView) findView(R.id.details_brand_image);
                    this.brandName = (TextView) findView(R.id.details_brand_name);
                    this.productLongName = (TextView) findView(R.id.details_product_long_name);
                    this.shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                    this.shadeName = (TextView) findView(R.id.details_shade_long_name);
                    this.purchaseView = findView(R.id.details_purchase);
                    this.moreInfoView = findView(R.id.details_more_info);
                    this.divider = findView(R.id.details_product_divider);

                    view.setBackgroundResource(R.drawable.image_selector_detail_item);
                }

                void bindPosition(int position)
                {
                    // The last product in the nested list has no divider. For example, with 3
                    // products, position 2 hides it.
                    divider.setVisibility(position != products.size() - 1 ? View.VISIBLE : View.GONE);

                    final ProductListItem productItem =  products.get(position);
                    VendorLabelUtils.VendorLabel entryEng = productItem.productItem.getInfo();

                    // Look up the product info when it has not been loaded yet.
                    if (entryEng == VendorLabelUtils.VendorLabel.DEFAULT) {
                        // If the metadata is still the placeholder after the lookup, an error is
                        // logged, but the label is stored anyway.
                        entryEng = VendorLabelUtils.getVendorLabel(productItem.productItem.getSource().mode,  productItem.productItem.getSource().paletteGuid);
                        if (entryEng.getMetadata() == SkuManager3.perfectMetadata) { // still can not retrieve the product info.
                            Log.error("DetailAdapter", "The sku id " + productItem.productItem.getSource().paletteGuid + " not in ready Sku.", new IllegalArgumentException());
                        }
                        // Storing the label lets later binds skip the lookup once the stored info
                        // is no longer DEFAULT.
                        productItem.productItem.setInfo(entryEng);
                    }
                    final String path = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.getPaletteImagePath(entryEng.getMetadata(), productItem.productItem.getSource().mode);

                    // With an empty path, the brand image's visibility is left as it was.
                    if (brandImage != null && !TextUtils.isEmpty(path)) {
                        final Bitmap bitmap = AssetUtils.loadBitmap(path);
                        if (bitmap != null) {
                            // Shows the full width and the top 75% of the palette image.
                            brandImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (bitmap.getHeight() * 0.75)));
                            brandImage.setVisibility(View.VISIBLE);
                        } else {
                            brandImage.setVisibility(View.GONE);
                        }
                    }

                    // Each text view is hidden when its value is empty, instead of showing blank
                    // space.
                    if (!TextUtils.isEmpty(entryEng.getBrandName())) {
                        brandName.setText(entryEng.getBrandName());
                        brandName.setVisibility(View.VISIBLE);
                    } else {
                        brandName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(entryEng.getProductName())) {
                        productLongName.setText(entryEng.getProductName());
                        productLongName.setVisibility(View.VISIBLE);
                    } else {
                        productLongName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(entryEng.getItemName())) {
                        shadeNameTop.setText(entryEng.getItemName());
                        shadeName.setText(entryEng.getItemName());
                    } else {
                        shadeNameTop.setText("");
                        shadeName.setText("");
                    }

                    final SkuUnit2.Palette palette = new SkuUnit2.Palette(productItem.productItem.getInfo().getMetadata(), productItem.productItem.getSource().paletteGuid);
                    // Purchase shows only when shopping is enabled and there is no free sample.
                    // More info shows otherwise when any of more info, product page or free sample
                    // applies. For example, shopping plus free sample shows more info only.
                    boolean showPurchase = palette.isShoppingEnabled() && !palette.isFreeSampleEnabled();
                    boolean showMoreInfo = !showPurchase && (palette.isMoreInfoEnabled() || palette.hasProductPage() || palette.isFreeSampleEnabled());
                    // In brand mode both buttons additionally require the consultation unit to
                    // allow shopping.
                    if (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()) {
                        final boolean shoppingEnabled = ConsultationModeUnit.getInstance().isShoppingEnabled();
                        showPurchase &= shoppingEnabled;
                        showMoreInfo &= shoppingEnabled;
                    }
                    purchaseView.setVisibility(showPurchase ? View.VISIBLE : View.GONE);
                    moreInfoView.setVisibility(showMoreInfo ? View.VISIBLE : View.GONE);
                    // The product row is tappable only when one of its buttons is visible.
                    itemView.setEnabled(purchaseView.getVisibility() == View.VISIBLE || moreInfoView.getVisibility() == View.VISIBLE);

                    // Pairs the product at this position with the color at the same index of the
                    // hair dye data, and shows it in the first swatch slot. Positions past the
                    // color count leave the swatch unchanged.
                    if (position < productItem.data.getColors().size()) {
                        final YMKPrimitiveData.ColorEntry entry = productItem.data.getColors().get(position);
                        final View colorView = findView(ColorChooser.CHOOSER_IDS.get(0));
                        if(colorView != null) {
                            colorView.setVisibility(View.VISIBLE);
                            ((RoundedColorView)colorView.findViewById(R.id.colorView)).setColor(entry.getColor());
                        }
                    }

                    // The nested list always uses the lower shade label.
                    shadeNameTop.setVisibility(View.GONE);
                    shadeName.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Pairs a product entry with the hair dye data it came from, so bindPosition can read
             * the matching color.
             */
            public final class ProductListItem implements ItemListAdapter.ListItem
            {
                private final DetailData data;
                private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem productItem;

                public ProductListItem(final DetailData data, final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItem productItem)
                {
                    this.data = data;
                    this.productItem = productItem;
                }
            }
        }

        /**
         * Single product row. Everything it shows comes from the row's DetailData, and it exists
         * only for data whose isNoSku is false.
         */
        static class ProductHolder extends ItemBaseHolder
        {
            final ImageView brandImage = (ImageView) findView(R.id.details_brand_image);
            final TextView brandName = (TextView) findView(R.id.details_brand_name);
            final TextView productLongName = (TextView) findView(R.id.details_product_long_name);
            final TextView shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
            final TextView shadeName = (TextView) findView(R.id.details_shade_long_name);
            final View purchaseView = findView(R.id.details_purchase);
            final View moreInfoView = findView(R.id.details_more_info);

            ProductHolder(View view) {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                titleView.setText(item.title);
                brandImage.setImageBitmap(item.data.getProductBitmap());
                brandName.setText(item.data.getBrandName());
                productLongName.setText(item.data.getProductName());
                shadeNameTop.setText(item.data.getDisplayName());
                shadeName.setText(item.data.getDisplayName());

                // Product rows are made only when isNoSku is false, so a SKU item is expected
                // here.
                final SkuUnit2.SkuItem<?> skuItem = item.data.getSkuItem();
                // Same visibility rules as the nested list: purchase only without a free sample,
                // more info otherwise, and both gated on consultation shopping in brand mode.
                boolean showPurchase = skuItem.isShoppingEnabled() && !skuItem.isFreeSampleEnabled();
                boolean showMoreInfo = !showPurchase && (skuItem.isMoreInfoEnabled() || skuItem.hasProductPage() || skuItem.isFreeSampleEnabled());
                if (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()) {
                    final boolean shoppingEnabled = ConsultationModeUnit.getInstance().isShoppingEnabled();
                    showPurchase &= shoppingEnabled;
                    showMoreInfo &= shoppingEnabled;
                }
                purchaseView.setVisibility(showPurchase ? View.VISIBLE : View.GONE);
                moreInfoView.setVisibility(showMoreInfo ? View.VISIBLE : View.GONE);
                // The row is enabled only when a button shows. onBindViewHolder skips PRODUCT
                // rows, so this value stays.
                itemView.setEnabled(purchaseView.getVisibility() == View.VISIBLE || moreInfoView.getVisibility() == View.VISIBLE);

                // With no colors, the swatches and shade-label visibility stay as they were.
                final List<YMKPrimitiveData.ColorEntry> colors = item.data.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    // Fills swatches in order and hides the rest. For example, with 2 colors,
                    // slots 0 and 1 show those colors and any further slot is hidden.
                    for (int i = 0; i < ColorChooser.CHOOSER_IDS.size(); i++) {
                        View colorView = findView(ColorChooser.CHOOSER_IDS.get(i));
                        if(colorView != null) {
                            if (i < colors.size()) {
                                colorView.setVisibility(View.VISIBLE);
                                ((RoundedColorView)colorView.findViewById(R.id.colorView)).setColor(colors.get(i).getColor());
                            } else {
                                colorView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // With several colors the shade name moves to the top label, otherwise the
                    // bottom label is used.
                    if(colors.size() > 1) {
                        shadeNameTop.setVisibility(View.VISIBLE);
                        shadeName.setVisibility(View.GONE);
                    }
                    else
                    {
                        shadeNameTop.setVisibility(View.GONE);
                        shadeName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Generic feature row showing title, pattern image, up to four colors in a MultiColorView,
         * and the first color's intensity. Subclasses reuse bind and override parts of it.
         */
        static class ParameterHolder extends ItemBaseHolder
        {
            final TextView intensityText   = (TextView) findView(R.id.details_intensity);
            final ImageView patternImage   = (ImageView) findView(R.id.details_pattern_image);
            final MultiColorView multiColorView = (MultiColorView) findView(R.id.details_colors);
            final TwoColorGradientView gradientView = (TwoColorGradientView) findView(R.id.details_gradient_colors);
            /**
             * The list from the last bindColors call; colorAt reads it.
             */
            List<YMKPrimitiveData.ColorEntry> colors;

            public ParameterHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                final DetailData data = item.data;
                titleView.setText(item.title);
                patternImage.setImageBitmap(data.getPatternBitmap());
                bindColors(data.getColors());
                intensityText.setText(getIntensityText(data));
            }

            String getIntensityText(final DetailData data)
            {
                // Uses getColorEntries, the slot colors, not getColors. For example, a first entry
                // with intensity 40 gives "40%", and no entries gives "0%".
                return (data.getColorEntries().isEmpty() ? 0 : data.getColorEntries().get(0).getIntensity()) + "%";
            }

            int colorAt(final int position)
            {
                return colors.get(position).getColor();
            }

            void bindColors(final List<YMKPrimitiveData.ColorEntry> colors)
            {
                this.colors = colors;
                // Handles one to four colors. Any other count, including zero, reports an error
                // and leaves the view as it was.
                switch (colors.size()) {
                    case 1:
                        multiColorView.setBackgroundColor(colorAt(0));
                        break;
                    case 2:
                        multiColorView.setColors(colorAt(0), colorAt(1));
                        break;
                    case 3:
                        multiColorView.setColors(colorAt(0), colorAt(1), colorAt(2), 0.7f);
                        break;
                    case 4:
                        multiColorView.setColors(colorAt(0), colorAt(1), colorAt(2), colorAt(3));
                        break;
                    default:
                        Log.reportError("DetailAdapter", "colors is empty", new IllegalArgumentException());
                        break;
                }
            }

            void setGradientColors(final int color1, final int color2){
                gradientView.setColors(color1,color2);
            }

            void setGradientVisible(final boolean show){
                gradientView.setVisibility(show ? View.VISIBLE:View.INVISIBLE);
            }

            /**
             * Shows a two-color gradient from the first two colors unless there are fewer than two
             * or the lipstick style is single-color. In those cases the gradient is made invisible
             * while keeping its space.
             */
            void bindGradient(final List<YMKPrimitiveData.ColorEntry> colors, YMKPrimitiveData.LipstickStyle.Style style){
                if(colors.size() < 2) {
                    setGradientVisible(false);
                } else {
                    if(!style.isSingleColor()) {
                        setGradientColors(colors.get(0).getColor(), colors.get(1).getColor());
                        setGradientVisible(true);
                    }
                    else {
                        setGradientVisible(false);
                    }
                }
            }
        }

        /**
         * Parameter row with an extra shape image and shape intensity. Its intensity text comes
         * from getIntensity, so the data must override that method.
         */
        static class ShapeHolder extends ParameterHolder
        {
            final ImageView shapeImage = (ImageView) findView(R.id.details_shape_image);
            final TextView shapeIntensity = (TextView) findView(R.id.details_shape_intensity);

            public ShapeHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                titleView.setText(item.title);
                patternImage.setImageBitmap(item.data.getPatternBitmap());
                bindColors(item.data.getColors());
                intensityText.setText(getIntensityText(item.data));
            }

            @Override
            String getIntensityText(final DetailData data)
            {
                // Throws UnsupportedOperationException for data that does not override
                // getIntensity.
                return data.getIntensity() + "%";
            }
        }

        static class DoubleEyelidHolder extends ParameterHolder
        {
            public DoubleEyelidHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                // Replaces the first-color intensity set by super.bind with the slot intensity.
                intensityText.setText(item.data.getIntensity() + "%");
            }
        }

        /**
         * Hair dye row. Colors are shown as a thumbnail background instead of swatches, the color
         * container is hidden, and the intensity is hidden for multi-color dye.
         */
        static class HairDyeHolder extends ParameterHolder
        {
            private final View twoColorView = findView(R.id.twoColorView);
            private final View colorsContainer = findView(R.id.details_colors_container);

            public HairDyeHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item) {
                // super.bind calls the bindColors override below, not the MultiColorView version.
                super.bind(item);
                colorsContainer.setVisibility(View.GONE);
                final List<YMKPrimitiveData.ColorEntry> colors = item.data.getColors();
                // The intensity text is hidden only for two or more colors; this bind never makes
                // it visible again.
                if(!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                    intensityText.setVisibility(View.GONE);
                }
            }

            @Override
            void bindColors(final List<YMKPrimitiveData.ColorEntry> colors) {
                // With no colors the background is left as it was.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                // Draws at once when every thumbnail is cached. Otherwise the thumbnails are
                // prepared asynchronously and drawn on completion. Failures are only logged, and
                // the old background stays.
                if (hasAllThumbnails(colors) ) {
                    bindBackground(colors);
                } else {
                    // observeOn moves completion to the main thread, so bindThumbnails can touch
                    // views.
                    VenusHelper.getInstance().prepareHairDyeThumbnails(colors)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(e -> Log.e("DetailAdapter", "initHairDyeColorThumbnails failed: ", e))
                            .doOnComplete(() -> bindThumbnails(colors))
                            .subscribe(RxObservers.of(b -> Log.debug("DetailAdapter", "initHairDyeColorThumbnails success: " + b)));
                }
            }

            /**
             * Returns true only when each entry has a non-empty cached thumbnail path. An empty
             * iterable also returns true.
             */
            static boolean hasAllThumbnails(@NonNull final Iterable<YMKPrimitiveData.ColorEntry> colorEntries)
            {
                for (final YMKPrimitiveData.ColorEntry colorEntry : colorEntries) {
                    if (TextUtils.isEmpty(HairDyeCache.getThumbnailPath(colorEntry.getColorCode(), colorEntry.getColorVariant()))) {
                        return false;
                    }
                }
                return true;
            }

            private void bindThumbnails(final List<YMKPrimitiveData.ColorEntry> colorEntries) {
                bindBackground(colorEntries);
            }

            /**
             * One color paints both halves with the same bitmap, and two colors get one bitmap
             * each. Any other count, or a failed decode, leaves the background unchanged.
             */
            void bindBackground(final List<YMKPrimitiveData.ColorEntry> colors) {
                Bitmap bmp1, bmp2;
                switch (colors.size()) {
                    case 1:
                        bmp1 = BitmapFactory.decodeFile(HairDyeCache.getThumbnailPath(colors.get(0).getColorCode(), colors.get(0).getColorVariant()));
                        if (bmp1 != null) {
                            twoColorView.setBackground(new DualBitmapDrawable(bmp1, bmp1));
                        }
                        break;
                    case 2:
                        bmp1 = BitmapFactory.decodeFile(HairDyeCache.getThumbnailPath(colors.get(0).getColorCode(), colors.get(0).getColorVariant()));
                        bmp2 = BitmapFactory.decodeFile(HairDyeCache.getThumbnailPath(colors.get(1).getColorCode(), colors.get(1).getColorVariant()));
                        if (bmp1 != null && bmp2 != null) {
                            twoColorView.setBackground(new DualBitmapDrawable(bmp1, bmp2));
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Row with a ColorChooser and up to five per-color intensity labels. Subclasses supply the
         * chooser's builder.
         */
        static abstract class ColorIntensityHolder extends ParameterHolder
        {
            /**
             * Five label ids, so colors past the fifth get no intensity label.
             */
            static final List<Integer> INTENSITY_IDS = ImmutableList.of(R.id.colorIntensity1, R.id.colorIntensity2, R.id.colorIntensity3, R.id.colorIntensity4, R.id.colorIntensity5);
            final List<TextView> intensityTexts;
            final View          intensityContainer = findView(R.id.intensity_text_container);
            /**
             * Field initializers run after the superclass constructor, so createBuilder can use
             * itemView. Subclass fields are not yet set at this point, and the builders shown use
             * only itemView.
             */
            final ColorChooser colorChooser        = createBuilder().build();

            public ColorIntensityHolder(final View view)
            {
                super(view);
                intensityTexts = new ArrayList<>();
                for (final int id : INTENSITY_IDS) {
                    intensityTexts.add((TextView) findView(id));
                }
            }

            @Override
            void bind(final DetailItem item)
            {
                final DetailData data = item.data;
                titleView.setText(item.title);
                patternImage.setImageBitmap(data.getPatternBitmap());
                // Eye shadow and hair dye with a real SKU show colors in the chooser and hide the
                // intensity labels. Every other case binds chooser and labels together, and this
                // bind does not set intensityText.
                switch (data.getBeautyMode()){
                    case EYE_SHADOW:
                    case HAIR_DYE:
                        if(item.data.isNoSku())
                        {
                            bindColors(item.data.getColors());
                            intensityContainer.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            colorChooser.setColors(item.data.getColors());
                            intensityContainer.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        bindColors(item.data.getColors());
                        intensityContainer.setVisibility(View.VISIBLE);
                        break;
                }

            }

            abstract ColorChooser.Builder createBuilder();

            @Override
            void bindColors(final List<YMKPrimitiveData.ColorEntry> colors)
            {
                colorChooser.setColors(colors);
                for (int i = 0; i < intensityTexts.size(); i++) {
                    // For example, 3 colors at 30, 50 and 70 show "30%", "50%" and "70%" in labels
                    // 1 to 3. Labels 4 and 5 are hidden and set to "0%".
                    intensityTexts.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                    intensityTexts.get(i).setText((i < colors.size() ? colors.get(i).getIntensity() : 0)+ "%");
                }
            }
        }

        static class EyeShadowHolder extends ColorIntensityHolder
        {
            public EyeShadowHolder(final View view)
            {
                super(view);
            }

            @Override
            ColorChooser.Builder createBuilder()
            {
                // Both masks come from the item view's resources.
                final Drawable shineMask = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable colorMask = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);

                // Multi-color chooser starting with no colors until bind supplies them.
                return new ColorChooser.Builder(itemView).multiColorMode().colorMask(colorMask).shineMask(shineMask).colors(Collections.emptyList());
            }
        }

        static class FaceContourHolder extends ColorIntensityHolder
        {
            FaceContourHolder(final View view)
            {
                super(view);
            }

            @Override
            ColorChooser.Builder createBuilder()
            {
                final Drawable shineMask = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

                // Only a shine mask and no multi-color mode, unlike the eye shadow chooser.
                return new ColorChooser.Builder(itemView).shineMask(shineMask).colors(Collections.emptyList());
            }
        }

        /**
         * Face art row showing each pattern bitmap in its own image slot, using three fixed slots.
         */
        static class FaceArtHolder extends ParameterHolder
        {
            final ImageView patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
            final ImageView patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
            final ImageView patternImage3 = (ImageView) findView(R.id.details_pattern_image3);

            final List<ImageView> patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);

            public FaceArtHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item) {
                final List<Bitmap> bitmaps = item.data.getPatternBitmaps();
                titleView.setText(item.title);
                // Bitmap i goes to slot i. Slots are only made visible here and never hidden, and
                // colors and intensity are not bound.
                for (int i = 0; i < bitmaps.size(); i++) {
                    setPatternBitmap(i, bitmaps.get(i));
                }
            }

            void setPatternBitmap(final int index, final Bitmap bitmap)
            {
                patternImages.get(index).setVisibility(View.VISIBLE);
                patternImages.get(index).setImageBitmap(bitmap);
            }
        }

        /**
         * Wig row. The intensity text shows 100 minus the wig intensity, and colored wigs hide the
         * color container in favour of a placeholder.
         */
        static class WigHolder extends ParameterHolder
        {
            private View colorsContainer = findView(R.id.details_colors_container);
            private View intensityPlaceholder = findView(R.id.details_intensity_place_holder);

            public WigHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                intensityText.setText(getIntensityText(item.data));

                bindColorVisibility(item);
            }

            @Override
            String getIntensityText(final DetailData data)
            {
                // For example, a wig intensity of 30 shows "70%".
                return (100 - data.getIntensity()) + "%";
            }

            private void bindColorVisibility(final @NonNull DetailItem item) {
                // If the cast fails, the error is reported and Pattern2.NONE supplies the wig
                // model mode.
                SkuUnit2.Pattern2 skuItem = SkuUnit2.Pattern2.NONE;
                try {
                    skuItem = (SkuUnit2.Pattern2) item.data.getSkuItem();
                }catch (Exception e) {
                    Log.reportError("DetailAdapter", "Wig data item should be a pattern!!!", e);
                }
                YMKPrimitiveData.WigModelMode wigModelMode = skuItem.getData().getWigModelMode();
                // A COLORED wig hides the color swatches and shows the intensity placeholder; any
                // other mode does the reverse.
                final boolean colored = wigModelMode == YMKPrimitiveData.WigModelMode.COLORED;
                colorsContainer.setVisibility(colored ? View.GONE : View.VISIBLE );
                intensityPlaceholder.setVisibility(colored? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Lipstick row. It adds a color gradient from the palette and a lip mask image, tinted
         * with a shimmer color for gloss patterns.
         */
        static class LipstickHolder extends ParameterHolder
        {
            private final TintableImageView maskImage = (TintableImageView) findView(R.id.colorItemMask);
            private final View glossMask = findView(R.id.colorGlossMask);

            public LipstickHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                final DetailData data = item.data;
                patternImage.setImageBitmap(data.getPatternBitmap());
                intensityText.setText(item.data.getIntensity() + "%");
                bindGradient(item.data.getColors(), item.data.getLipstickStyle());
                // The LIPSTICK row type is only built with LipstickDetailData, so this cast holds
                // for rows made by the adapter constructor.
                final LipstickDetailData lipstickData = (LipstickDetailData)data;
                bindLipstick(lipstickData.getColorSlot().getPaletteGuid(), lipstickData.getColorSlot().getPatternGuid(),item);
            }

            void bindLipstick(String paletteGuid, String patternGuid, DetailItem item){
                Activity activity = item.adapter.getActivity();
                // With either guid empty, the mask and gloss views keep their previous state.
                if(TextUtils.isEmpty(paletteGuid) || TextUtils.isEmpty(patternGuid)) {
                    return;
                }

                // The mask path comes from the lipstick type of the pattern guid. It is loaded
                // with the kernelctrl BitmapLoader, which is a different class from the imported
                // utility BitmapLoader.
                final String maskPath = YMKPrimitiveData.LipstickType.fromGuid(patternGuid).getMaskPath();
                BitmapDrawable bg = face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader.getInstance(activity).load(maskPath);

                final boolean hasGloss = YMKPrimitiveData.hasGloss(patternGuid);
                // Gloss patterns tint the mask and show a gloss layer, but only if the mask
                // loaded.
                if(hasGloss && bg != null) {
                    MakeupPattern.MakeupEffects makeupEffects = PanelDataCenter.getMakeupEffects(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteGuid);
                    int shimmer;
                    // emptyEffects is compared by identity as the not-found result, and in that
                    // case the default shimmer color is used.
                    if(makeupEffects == MakeupPattern.emptyEffects)
                        shimmer = YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;
                    else
                        shimmer = makeupEffects.getShimmerColorValue();

                    setMaskColor(bg.getBitmap(), shimmer);

                    bg = face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader.getInstance(activity).load(YMKPrimitiveData.getGlossMaskPath());
                    setGlossBitmap(bg != null?bg.getBitmap():null);
                }
                else {
                    // Without gloss, or when the mask failed to load, the gloss layer is hidden
                    // and the mask is shown with a null bitmap if loading failed.
                    hideGloss();
                    setMaskBitmap(bg != null?bg.getBitmap():null);
                }
            }

            /**
             * Shows the bitmap tinted with one color for every state; it does nothing when the
             * layout lacks the mask view.
             */
            void setMaskColor(Bitmap bitmap, int color) {
                if(maskImage != null) {
                    maskImage.setImageBitmap(bitmap);
                    maskImage.setColorFilter(ColorStateList.valueOf(color));
                }
            }

            /**
             * Wraps the bitmap in a drawable with the view's resources and calls resetTint after
             * it.
             */
            void setMaskBitmap(Bitmap bitmap) {
                if(maskImage != null) {
                    maskImage.setImageDrawable(new BitmapDrawable(maskImage.getContext().getResources(), bitmap));
                    maskImage.resetTint();
                }
            }

            /**
             * Sets the gloss as a background and makes the layer visible. A null bitmap still
             * gives an empty BitmapDrawable.
             */
            void setGlossBitmap(Bitmap bitmap) {
                if(glossMask!=null) {
                    glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(),bitmap));
                    glossMask.setVisibility(View.VISIBLE);
                }
            }

            void hideGloss() {
                if(glossMask != null) {
                    glossMask.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Eyebrow row. A preset shape shows arch, shape and thickness percentages; otherwise it
         * shows the shape image and eyebrow intensity.
         */
        static class EyebrowHolder extends ShapeHolder
        {
            final TextView patternText  = (TextView) findView(R.id.details_pattern_text);
            final TextView  archText      = (TextView)findView(R.id.arch_intensity);
            final TextView  shapeText    = (TextView)findView(R.id.shape_intensity);
            final TextView  thickText   = (TextView)findView(R.id.thick_intensity);

            public EyebrowHolder(final View view)
            {
                super(view);
            }

            @SuppressLint("SetTextI18n")
            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                // The EYE_BROW row type is only built with EyeBrowDetailData, so this cast holds
                // for rows from the adapter constructor.
                final EyeBrowDetailData data = (EyeBrowDetailData) item.data;
                // The general eyebrow shows no pattern image and the "original" text instead. Any
                // other eyebrow clears the text.
                patternImage.setImageBitmap(data.isGeneralEyebrow() ? null : item.data.getPatternBitmap());
                patternText.setText(data.isGeneralEyebrow() ? AppContext.get().getString(R.string.common_original) : "");
                shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyebrowahape.png"));
                shapeIntensity.setText(data.getEyebrowIntensity() + "%");

                archText.setText(AppContext.get().getString(R.string.eyebrow_arch) + " " + data.getArchValue() + "%");
                shapeText.setText(AppContext.get().getString(R.string.beautifier_shape) + " " + data.getShapeValue() + "%");
                thickText.setText(AppContext.get().getString(R.string.eyebrow_thickness) + " " + data.getThicknessValue() + "%");

                // The two groups of views are shown or hidden as opposites, both driven by
                // isPresetShape.
                shapeImage.setVisibility(data.isPresetShape() ? View.GONE : View.VISIBLE);
                shapeIntensity.setVisibility(data.isPresetShape() ? View.GONE : View.VISIBLE);

                archText.setVisibility(data.isPresetShape() ? View.VISIBLE : View.GONE);
                shapeText.setVisibility(data.isPresetShape() ? View.VISIBLE : View.GONE);
                thickText.setVisibility(data.isPresetShape() ? View.VISIBLE : View.GONE);
            }
        }

        static class EyeLinesHolder extends ParameterHolder
        {
            public EyeLinesHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                // Replaces the first-color intensity with the slot intensity.
                intensityText.setText(item.data.getIntensity() + "%");
            }
        }

        static class EyeLashesHolder extends ParameterHolder
        {
            public EyeLashesHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                // Replaces the first-color intensity with the slot intensity.
                intensityText.setText(item.data.getIntensity() + "%");
            }
        }

        /**
         * Contact lens row, showing a fixed shape icon with the shape intensity next to the main
         * intensity, both from the eye contact data.
         */
        static class EyeContactHolder extends ShapeHolder
        {
            public EyeContactHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                final DetailData data = item.data;
                shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyecontact.png"));
                shapeIntensity.setText(data.getShapeIntensity() + "%");
                intensityText.setText(data.getIntensity() + "%");
            }
        }

        static class BlushHolder extends ParameterHolder
        {
            public BlushHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                super.bind(item);
                // Replaces the first-color intensity with the slot intensity.
                intensityText.setText(item.data.getIntensity() + "%");
            }
        }

        /**
         * Accessory row showing only title and pattern image; no colors or intensity are bound.
         */
        static class AccessoryHolder extends ParameterHolder
        {
            public AccessoryHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(final DetailItem item)
            {
                final DetailData data = item.data;
                titleView.setText(item.title);
                patternImage.setImageBitmap(data.getPatternBitmap());
            }
        }

        /**
         * Foundation row. A fixed foundation image replaces the pattern image from super.bind, and
         * the slot intensity replaces the first-color intensity.
         */
        static class FoundationHolder extends ParameterHolder
        {
            public FoundationHolder(final View view)
            {
                super(view);
            }

            @Override
            void bind(DetailItem item)
            {
                super.bind(item);
                patternImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/skintoner/pattern_foundation.png"));
                intensityText.setText(item.data.getIntensity() + "%");
            }
        }
    }

    /**
     * Everything a row reads about one feature. It is implemented here by BaseDetailData and its
     * subclasses. Several methods throw UnsupportedOperationException unless the feature's class
     * overrides them, so each holder calls only what its feature provides.
     */
    public interface DetailData
    {
        SkuUnit2.SkuItem<?> getSkuItem();

        Bitmap getProductBitmap();

        Pair<PointF,PointF> getGradientPoints();

        String getImagePath();

        String getDisplayName();

        Bitmap getPatternBitmap();

        List<Bitmap> getPatternBitmaps();

        List<YMKPrimitiveData.ColorEntry> getColorEntries();

        List<YMKPrimitiveData.ColorEntry> getColors();

        SkuMetadata getSkuMetadata();

        String getBrandName();

        String getProductName();

        int getShapeIntensity();

        int getIntensity();

        boolean isNoSku();

        String getTitle();

        SkuMetadata.SkuMetadataEntry getSkuEntry();

        DataEditCenter.ColorSlotBase getColorSlot();

        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();

        ItemSubType getSubType();

        DataEditCenter getDataEditCenter();

        BeautyMode getBeautyMode();
    }
}
