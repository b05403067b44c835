/*
 * Holds the makeup edit of one photo as one setting object per beauty mode in an enum map, with
 * hair dye, face contour and highlight in their own fields; getColorSlot and setColorSlot send
 * each mode to its place, and typed getters narrow a slot to the class its panel reads. Each
 * per-feature setting class extends ColorSlotBase, which carries SKU, pattern, palette, colours
 * and strength. applyLook rebuilds the settings from a look's effects on top of a current edit.
 * copySlot and copyAccessory copy a slot and keep its class. Look ids, beautifier values and flags
 * sit beside the settings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The makeup edit of one photo: for each feature (beauty mode) the chosen SKU, pattern, palette,
 * colours and strengths, plus the applied look and the editing flags. The photo editor's panels
 * read and write it; the beautifier turns it into the engine's settings. A copy made with the copy
 * constructor is independent of the source.
 */
public class DataEditCenter extends face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.EditData {

    /** Modes whose edits the photo editor keeps in this model. */
    public static final Set<BeautyMode> EDITABLE_MODES = Collections.unmodifiableSet(EnumSet.of(
            BeautyMode.SKIN_TONER, BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES,
            BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.LIP_STICK, BeautyMode.BLUSH,
            BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE, BeautyMode.FACE_ART, BeautyMode.MUSTACHE,
            BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE,
            BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.DOUBLE_EYELID));

    /** Item ids that mark a restricted (paid or locked) item. */
    private static final Set<String> RESTRICTED_PREFIXES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("premium_", "locked_")));

    // ------------------------------------------------------------------------------------------
    // Slots
    // ------------------------------------------------------------------------------------------

    /**
     * A feature's colour setting: SKU, pattern, palette, colours and strength. The other settings
     * of this model extend it.
     */
    public static class ColorSlotBase implements face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.EditData.Setting {
        /**
         * The SKU is held as given, not copied. getSkuGuid reads its guid and gives "" while it is
         * null, which is how isSameAs compares two slots that have no SKU.
         */
        SkuMetadata sku;
        /**
         * The string fields start as "" and most setters turn null into "", so their getters can
         * be used without a null check. The style setter stores its argument as given.
         */
        String skuSetGuid = "";
        String patternGuid = "";
        String paletteGuid = "";
        String subPaletteGuid = "";
        String styleGuid = "";
        String itemGuid = "";
        String infoKey = "";
        /**
         * The field starts empty, and setColors and setColor replace it with a new list instead of
         * storing the caller's list. A later change to the caller's list therefore does not reach
         * the slot.
         */
        List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        /**
         * The strength of the colour; applyLook takes it from the first colour entry of an effect.
         */
        float intensity;
        /**
         * Stays -1 until a panel sets it.
         */
        int selectedIndex = -1;

        /**
         * Starts with no SKU, empty strings, no colours, strength 0 and selected index -1.
         */
        public ColorSlotBase() {
        }

        /**
         * A null source leaves every field at its default instead of failing.
         */
        public ColorSlotBase(ColorSlotBase other) {
            if (other != null) {
                copyFrom(other);
            }
        }

        /**
         * Only the SKU is set; every other field keeps its default.
         */
        public ColorSlotBase(SkuMetadata sku) {
            this.sku = sku;
        }

        /**
         * Pattern and palette are turned from null into "", and the colour list is copied through
         * setColors. The SKU and the strength are stored as given.
         */
        public ColorSlotBase(SkuMetadata sku, String patternGuid, String paletteGuid,
                             List<YMKPrimitiveData.ColorEntry> colors, float intensity) {
            this.sku = sku;
            this.patternGuid = nullToEmpty(patternGuid);
            this.paletteGuid = nullToEmpty(paletteGuid);
            setColors(colors);
            this.intensity = intensity;
        }

        /** sku, pattern, palette, sub palette, style, colours, strength. */
        public ColorSlotBase(SkuMetadata sku, String patternGuid, String paletteGuid, String subPaletteGuid,
                             String styleGuid, List<YMKPrimitiveData.ColorEntry> colors, float intensity) {
            // Builds on the five-argument constructor, then fills the sub palette and the style,
            // each with null turned into "".
            this(sku, patternGuid, paletteGuid, colors, intensity);
            this.subPaletteGuid = nullToEmpty(subPaletteGuid);
            this.styleGuid = nullToEmpty(styleGuid);
        }

        /** sku, pattern, palette, style, colours, strength. */
        public ColorSlotBase(SkuMetadata sku, String patternGuid, String paletteGuid, String styleGuid,
                             List<YMKPrimitiveData.ColorEntry> colors, float intensity) {
            // Works like the constructor above but takes no sub palette, which stays "".
            this(sku, patternGuid, paletteGuid, colors, intensity);
            this.styleGuid = nullToEmpty(styleGuid);
        }

        /**
         * Copies every base field. The colour list becomes a new list that holds the same entries,
         * while the SKU and the entries themselves are shared with the source. copyAccessory calls
         * this after it builds an accessory, so that the base values match the source exactly.
         */
        void copyFrom(ColorSlotBase other) {
            sku = other.sku;
            skuSetGuid = other.skuSetGuid;
            patternGuid = other.patternGuid;
            paletteGuid = other.paletteGuid;
            subPaletteGuid = other.subPaletteGuid;
            styleGuid = other.styleGuid;
            itemGuid = other.itemGuid;
            infoKey = other.infoKey;
            colors = new ArrayList<>(other.colors);
            intensity = other.intensity;
            selectedIndex = other.selectedIndex;
        }

        /**
         * Gives the same value as getSkuMetadata.
         */
        public SkuMetadata getSku() {
            return sku;
        }

        public SkuMetadata getSkuMetadata() {
            return sku;
        }

        public void setSku(SkuMetadata sku) {
            this.sku = sku;
        }

        public String getSkuGuid() {
            // A slot without a SKU gives "", and getSkuIds then skips it.
            return sku != null ? sku.getGuid() : "";
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        /**
         * Gives the same value as getSkuSetGuid; several getters of this class are second names
         * for one field.
         */
        public String getSkuSetId() {
            return skuSetGuid;
        }

        public void setSkuSetGuid(String skuSetGuid) {
            // Null becomes "", as with the other string setters.
            this.skuSetGuid = nullToEmpty(skuSetGuid);
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = nullToEmpty(patternGuid);
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPaletteId() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = nullToEmpty(paletteGuid);
        }

        public String getSubPaletteGuid() {
            return subPaletteGuid;
        }

        /**
         * Can be null only if setStyleGuid was given null, because the constructors turn null into
         * "".
         */
        public String getStyleGuid() {
            return styleGuid;
        }

        public void setStyleGuid(String styleGuid) {
            this.styleGuid = styleGuid;
        }

        /**
         * Reads the palette guid; the slot keeps no separate colour guid.
         */
        public String getColorGuid() {
            return paletteGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public void setItemGuid(String itemGuid) {
            this.itemGuid = nullToEmpty(itemGuid);
        }

        /**
         * Reads the pattern guid, the same value that getPattern and getPatternId give.
         */
        public String getGuid() {
            return patternGuid;
        }

        /**
         * Starts as "" and has no setter; copyFrom carries it from one slot to another.
         */
        public String getInfoKey() {
            return infoKey;
        }

        /** The pattern guid (the item shown for the setting). */
        public String getPattern() {
            return patternGuid;
        }

        public List<YMKPrimitiveData.ColorEntry> getColors() {
            // Gives the live list, so adding to it changes the slot, unlike setColors, which
            // copies.
            return colors;
        }

        /**
         * Gives the same live list as getColors.
         */
        public List<YMKPrimitiveData.ColorEntry> getColorEntries() {
            return colors;
        }

        /** The first colour, or null without colours. */
        public YMKPrimitiveData.ColorEntry getColorEntry() {
            // For colours [a, b] this gives a; an empty list gives null instead of throwing.
            return colors.isEmpty() ? null : colors.get(0);
        }

        public void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
            // Null becomes an empty list, so the colours field is never null, and sameColors
            // relies on that.
            this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        }

        /** Makes this the slot's one colour; null leaves it without colours. */
        public void setColor(YMKPrimitiveData.ColorEntry color) {
            // Always starts a new list, so the slot ends with exactly one colour, or with none for
            // null.
            this.colors = new ArrayList<>();
            if (color != null) {
                this.colors.add(color);
            }
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            // Any float is kept; no range is enforced here.
            this.intensity = intensity;
        }

        public float getColorIntensity() {
            // Reads the same field as getIntensity; both names read and write one strength.
            return intensity;
        }

        public void setColorIntensity(float intensity) {
            this.intensity = intensity;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            // Stored as given; nothing here checks it against the colour list.
            this.selectedIndex = selectedIndex;
        }

        /** True if a pattern or a palette is set. */
        public boolean isValid() {
            // Subclasses widen this test: ColorListItem also counts colours or palette guids, and
            // TextureItem counts texture patterns. hasEffect still accepts a slot that fails this
            // test but has a SKU.
            return !TextUtils.isEmpty(patternGuid) || !TextUtils.isEmpty(paletteGuid);
        }

        /** Same SKU, pattern, palette, colours and strength. */
        public boolean isSameAs(ColorSlotBase other) {
            if (other == null) {
                return false;
            }
            // The SKU is compared by guid, so two different SKU objects with one guid match.
            // Colours go through sameColors. The strength goes through Float.compare, which treats
            // NaN as equal to NaN but 0.0 and -0.0 as different.
            return Objects.equals(getSkuGuid(), other.getSkuGuid())
                    && Objects.equals(patternGuid, other.patternGuid)
                    && Objects.equals(paletteGuid, other.paletteGuid)
                    && sameColors(colors, other.colors)
                    && Float.compare(intensity, other.intensity) == 0;
        }

        public boolean isSame(ColorSlotBase other) {
            // Gives the same answer as isSameAs, with a shortcut when both references are one
            // object.
            return other == this || isSameAs(other);
        }

        @Override
        public String toString() {
            // Lists only the number of colours, not the colours themselves, for example
            // LipstickSlot{sku=, pattern=p1, palette=q1, colors=2, intensity=50.0} for a slot
            // without a SKU.
            return getClass().getSimpleName() + "{sku=" + getSkuGuid() + ", pattern=" + patternGuid
                    + ", palette=" + paletteGuid + ", colors=" + colors.size() + ", intensity=" + intensity + "}";
        }
    }

    /** A colour setting the camera keeps per feature. */
    public static class ColorSlot extends ColorSlotBase {
        /**
         * An empty colour slot with the base defaults.
         */
        public ColorSlot() {
        }

        /**
         * Copies only the base fields of the source, whatever subclass the source is.
         */
        public ColorSlot(ColorSlotBase other) {
            super(other);
        }
    }

    /** A setting tied to a SKU only. */
    public static class SkuSlot extends ColorSlotBase {
        public SkuSlot() {
        }

        /**
         * Holds only the SKU, with patterns and colours left empty, so hasEffect counts it through
         * the SKU alone.
         */
        public SkuSlot(SkuMetadata sku) {
            super(sku);
        }
    }

    /** A palette colour of a multi-colour item (face contour / highlight). */
    public static class ColorItem extends ColorSlotBase {
        /**
         * These fields start as "" or -1, and their string setters turn null into "".
         */
        String contourType = "";
        int colorIndex = -1;
        int shapeIndex = -1;
        int linkedIndex = -1;
        String description = "";
        String finish = "";
        String texture = "";

        public ColorItem() {
        }

        /**
         * Copies the base fields through super, then the contour fields; a null source keeps every
         * default.
         */
        public ColorItem(ColorItem other) {
            super(other);
            if (other != null) {
                contourType = other.contourType;
                colorIndex = other.colorIndex;
                shapeIndex = other.shapeIndex;
                linkedIndex = other.linkedIndex;
                description = other.description;
                finish = other.finish;
                texture = other.texture;
            }
        }

        /** sku, pattern, palette, colours, strength, style, primary and secondary colour index. */
        public ColorItem(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.ColorEntry> colors,
                         float intensity, String styleGuid, int colorIndex, int shapeIndex) {
            // The style goes through the base constructor that takes a style; colorIndex and
            // shapeIndex are stored as given.
            super(sku, patternGuid, paletteGuid, styleGuid, colors, intensity);
            this.colorIndex = colorIndex;
            this.shapeIndex = shapeIndex;
        }

        /** sku, pattern, palette, colours, texture, finish, primary and secondary colour index. */
        public ColorItem(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.ColorEntry> colors,
                         String texture, String finish, int colorIndex, int shapeIndex) {
            // This form carries no strength: the base strength is set to 0, and texture and finish
            // are turned from null into "".
            super(sku, patternGuid, paletteGuid, colors, 0);
            this.texture = nullToEmpty(texture);
            this.finish = nullToEmpty(finish);
            this.colorIndex = colorIndex;
            this.shapeIndex = shapeIndex;
        }

        public int getColorCount() {
            // Counts the entries of the base colour list, for example 3 for a three-colour
            // contour.
            return colors.size();
        }

        public String getContourType() {
            return contourType;
        }

        public void setContourType(String contourType) {
            // Null becomes "".
            this.contourType = nullToEmpty(contourType);
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public void setColorIndex(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        public int getShapeIndex() {
            return shapeIndex;
        }

        public void setShapeIndex(int shapeIndex) {
            this.shapeIndex = shapeIndex;
        }

        public int getLinkedIndex() {
            return linkedIndex;
        }

        public void setLinkedIndex(int linkedIndex) {
            this.linkedIndex = linkedIndex;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = nullToEmpty(description);
        }

        public String getFinish() {
            return finish;
        }

        public void setFinish(String finish) {
            this.finish = nullToEmpty(finish);
        }

        public String getTexture() {
            return texture;
        }

        public void setTexture(String texture) {
            this.texture = nullToEmpty(texture);
        }
    }

    /**
     * A list of colours, each with its own palette and strengths (hair dye, blends). Per colour it
     * keeps the palette guid, colour and shine strength.
     */
    public static class ColorListItem extends ColorSlotBase {
        /**
         * Each list is set on its own, so their lengths are not tied together; check the size of
         * each list before indexing into it.
         */
        List<String> paletteGuids = new ArrayList<>();
        List<Integer> colorIntensities = new ArrayList<>();
        List<Integer> shineIntensities = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> skuItemIds = new ArrayList<>();
        String mode = "";
        String createdBy = "";
        String indexOverride = "";
        /**
         * Held as given and shared by copies.
         */
        Object makeupSpec;
        float ombreRange;
        float ombreLineOffset;
        float coverageRatio;
        float strength;
        float ratio;
        float level;
        boolean reversed;
        /**
         * False by default, so a new item reports its strengths as modified until
         * setApplyDefaultIntensity(true) is called.
         */
        boolean applyDefaultIntensity;

        public ColorListItem() {
        }

        /**
         * Every list becomes a new list, so changes to the copy's lists do not reach the source;
         * the makeup spec is shared.
         */
        public ColorListItem(ColorListItem other) {
            super(other);
            if (other != null) {
                paletteGuids = new ArrayList<>(other.paletteGuids);
                colorIntensities = new ArrayList<>(other.colorIntensities);
                shineIntensities = new ArrayList<>(other.shineIntensities);
                indexes = new ArrayList<>(other.indexes);
                skuItemIds = new ArrayList<>(other.skuItemIds);
                mode = other.mode;
                createdBy = other.createdBy;
                indexOverride = other.indexOverride;
                makeupSpec = other.makeupSpec;
                ombreRange = other.ombreRange;
                ombreLineOffset = other.ombreLineOffset;
                coverageRatio = other.coverageRatio;
                strength = other.strength;
                ratio = other.ratio;
                level = other.level;
                reversed = other.reversed;
                applyDefaultIntensity = other.applyDefaultIntensity;
            }
        }

        /** Whether the item's strengths are the palette's defaults (the user hasn't changed them). */
        public void setApplyDefaultIntensity(boolean applyDefaultIntensity) {
            this.applyDefaultIntensity = applyDefaultIntensity;
        }

        public boolean isApplyDefaultIntensity() {
            return applyDefaultIntensity;
        }

        /** True when the strengths were set by the user rather than taken from the palette's defaults. */
        public boolean isIntensityModified() {
            // A fresh item has applyDefaultIntensity false, so this gives true.
            return !applyDefaultIntensity;
        }

        /** A list item from a colour slot and the spec (the live camera's makeup spec) it came from. */
        public ColorListItem(ColorSlotBase slot, Object makeupSpec) {
            // The base fields come from the slot. A non-empty palette of the slot also becomes the
            // only entry of paletteGuids, so a slot with palette "p" gives ["p"]. A null slot
            // gives an empty item that holds only the spec.
            super(slot);
            this.makeupSpec = makeupSpec;
            if (slot != null && !TextUtils.isEmpty(slot.paletteGuid)) {
                paletteGuids.add(slot.paletteGuid);
            }
        }

        public List<String> getPaletteGuids() {
            return paletteGuids;
        }

        public List<String> getPaletteIds() {
            return paletteGuids;
        }

        /**
         * A third name for paletteGuids, giving the same live list.
         */
        public List<String> getGuids() {
            return paletteGuids;
        }

        public void setPaletteGuids(List<String> paletteGuids) {
            // Null becomes an empty list and any other list is copied; the other list setters of
            // this class follow the same rule.
            this.paletteGuids = paletteGuids == null ? new ArrayList<>() : new ArrayList<>(paletteGuids);
        }

        public List<Integer> getColorIntensities() {
            return colorIntensities;
        }

        public List<Integer> getIntensities() {
            return colorIntensities;
        }

        public void setColorIntensities(List<Integer> values) {
            this.colorIntensities = values == null ? new ArrayList<>() : new ArrayList<>(values);
        }

        public List<Integer> getShineIntensities() {
            return shineIntensities;
        }

        public void setShineIntensities(List<Integer> values) {
            this.shineIntensities = values == null ? new ArrayList<>() : new ArrayList<>(values);
        }

        public List<Integer> getIndexes() {
            return indexes;
        }

        public void setIndexes(List<Integer> indexes) {
            this.indexes = indexes == null ? new ArrayList<>() : new ArrayList<>(indexes);
        }

        public List<String> getSkuItemIds() {
            return skuItemIds;
        }

        public void setSkuItemIds(List<String> skuItemIds) {
            this.skuItemIds = skuItemIds == null ? new ArrayList<>() : new ArrayList<>(skuItemIds);
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = nullToEmpty(mode);
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = nullToEmpty(createdBy);
        }

        public String getIndexOverride() {
            return indexOverride;
        }

        public void setIndexOverride(String indexOverride) {
            this.indexOverride = nullToEmpty(indexOverride);
        }

        /**
         * Shared, not copied.
         */
        public Object getMakeupSpec() {
            return makeupSpec;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public void setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public void setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
        }

        public float getCoverageRatio() {
            return coverageRatio;
        }

        public void setCoverageRatio(float coverageRatio) {
            this.coverageRatio = coverageRatio;
        }

        public float getStrength() {
            return strength;
        }

        public void setStrength(float strength) {
            this.strength = strength;
        }

        public float getRatio() {
            return ratio;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public float getLevel() {
            return level;
        }

        public void setLevel(float level) {
            this.level = level;
        }

        public boolean isReversed() {
            return reversed;
        }

        public boolean isReverse() {
            // Reads the same field as isReversed.
            return reversed;
        }

        public void setReversed(boolean reversed) {
            this.reversed = reversed;
        }

        public void setIntensity(int intensity) {
            // Overloads the base float setter for int arguments. A call with an int picks this
            // one, and the stored strength is the same as through setIntensity(float).
            this.intensity = intensity;
        }

        @Override
        public boolean isValid() {
            // The item counts as set if it has colours, palette guids, or a pattern or palette in
            // the base fields; paletteGuids ["p"] alone is enough.
            return !colors.isEmpty() || !paletteGuids.isEmpty() || super.isValid();
        }
    }

    /** Lipstick gloss and shimmer parameters. */
    public static class EffectParams {
        /**
         * The four values are final, so LipstickSlot.setShimmer builds a new EffectParams instead
         * of changing an existing one.
         */
        final int gloss;
        final int shimmer;
        final int shimmerDensity;
        final int shimmerSize;

        /**
         * Stored in the order gloss, shimmer, density, size, which is the order getEffects reads
         * them in.
         */
        public EffectParams(int gloss, int shimmer, int shimmerDensity, int shimmerSize) {
            this.gloss = gloss;
            this.shimmer = shimmer;
            this.shimmerDensity = shimmerDensity;
            this.shimmerSize = shimmerSize;
        }

        public int getGloss() {
            return gloss;
        }

        public int getShimmer() {
            return shimmer;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }

        public int getShimmerSize() {
            return shimmerSize;
        }
    }

    /** Shimmer colour and strengths of a live lipstick. */
    public static class ShimmerSettings {
        /**
         * Final values; the constructor takes them as colour, intensity, density, granularity.
         */
        final int color;
        final int intensity;
        final int density;
        final int granularity;

        public ShimmerSettings(int color, int intensity, int density, int granularity) {
            this.color = color;
            this.intensity = intensity;
            this.density = density;
            this.granularity = granularity;
        }

        public int getColor() {
            return color;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getDensity() {
            return density;
        }

        public int getGranularity() {
            return granularity;
        }
    }

    /** Shimmer data of a lipstick slot. */
    public static class ShimmerData {
        /**
         * A final list: the constructors only add to it, and getSettings gives the live list.
         */
        final List<ShimmerSettings> settings = new ArrayList<>();

        public ShimmerData() {
        }

        /** One shimmer setting: colour, intensity, granularity and density. */
        public ShimmerData(int color, int intensity, int granularity, int density) {
            // The parameters arrive as colour, intensity, granularity, density and are passed to
            // ShimmerSettings in that class's order: colour, intensity, density, granularity.
            this.settings.add(new ShimmerSettings(color, intensity, density, granularity));
        }

        public ShimmerData(List<ShimmerSettings> settings) {
            if (settings != null) {
                // The settings are added one by one, so later changes to the caller's list do not
                // reach this one; the settings objects themselves are shared.
                this.settings.addAll(settings);
            }
        }

        public List<ShimmerSettings> getSettings() {
            return settings;
        }
    }

    /** The lipstick setting: colour slot plus strength and gloss / shimmer effect. */
    public static class LipstickSlot extends ColorSlotBase {
        /**
         * The effect strength. When no effect params are set, setShimmer and getEffects round it
         * and use it as the gloss.
         */
        float strength;
        /**
         * May be null; getEffects and setShimmer then fall back to the strength.
         */
        EffectParams effectParams;
        /** Which texture (finish) of the lipstick pattern the colours are drawn with. */
        int textureIndex;

        public LipstickSlot() {
        }

        public LipstickSlot(LipstickSlot other) {
            // The effect params object is shared with the source; its values are final.
            super(other);
            if (other != null) {
                strength = other.strength;
                effectParams = other.effectParams;
                // The texture index starts at 0 in the other constructors.
                textureIndex = other.textureIndex;
            }
        }

        /** sku, pattern, palette, style, colours, strength (slider), effect strength, effect. */
        public LipstickSlot(SkuMetadata sku, String patternGuid, String paletteGuid, String styleGuid,
                            List<YMKPrimitiveData.ColorEntry> colors, float intensity, float strength,
                            EffectParams effectParams) {
            // Colours and strings follow the base rules; the strength and the effect are stored as
            // given, and the effect may be null.
            super(sku, patternGuid, paletteGuid, styleGuid, colors, intensity);
            this.strength = strength;
            this.effectParams = effectParams;
        }

        public float getStrength() {
            return strength;
        }

        public EffectParams getEffectParams() {
            return effectParams;
        }

        public void setEffectStrength(float strength) {
            this.strength = strength;
        }

        public void setEffectParams(EffectParams effectParams) {
            this.effectParams = effectParams;
        }

        /** Takes the shimmer strengths into the effect; the gloss stays (the effect strength without an effect). */
        public void setShimmer(ShimmerSettings shimmer) {
            // With no effect and a strength of 42.6, the gloss becomes 43; with an effect, its
            // gloss is kept. The shimmer argument must not be null, because its getters are called
            // directly.
            final int gloss = effectParams != null ? effectParams.getGloss() : Math.round(strength);
            // A new effect replaces the old one, taking shimmer intensity, density and granularity
            // in that order to match the fields of EffectParams.
            this.effectParams = new EffectParams(gloss, shimmer.getIntensity(), shimmer.getDensity(), shimmer.getGranularity());
        }

        public int getTextureIndex() {
            return textureIndex;
        }

        public void setTextureIndex(int textureIndex) {
            // Any int is stored; nothing checks it against the pattern's textures.
            this.textureIndex = textureIndex;
        }

        /**
         * The slot's effect as the picker's adjuster shows it: the gloss and the shimmer
         * intensity, density and size. The slot keeps no shimmer colour, so it is left empty.
         * Without effect params only the gloss, taken from the effect strength, is set.
         */
        public face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects getEffects() {
            // With no effect and a strength of 42.6, this gives gloss "43" and "" for shimmer,
            // density and size. An effect of (40, 60, 30, 20) gives "40", "60", "30" and "20".
            final String gloss = String.valueOf(effectParams != null ? effectParams.getGloss() : Math.round(strength));
            final String shimmer = effectParams != null ? String.valueOf(effectParams.getShimmer()) : "";
            final String density = effectParams != null ? String.valueOf(effectParams.getShimmerDensity()) : "";
            final String size = effectParams != null ? String.valueOf(effectParams.getShimmerSize()) : "";
            // The second argument, the shimmer colour, and the last nine values are left as "".
            return new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects(
                    gloss, "", shimmer, density, size, "", "", "", "", "", "", "", "", "");
        }

        /**
         * An effect from the picker's shimmer values, in the order the adjuster reports them:
         * gloss, shimmer intensity, granularity and density, then the shimmer colour's red, green
         * and blue. The colour is stored as hex without '#'.
         */
        public static face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects createEffects(
                int gloss, int intensity, int granularity, int density, int red, int green, int blue) {
            // Each channel is masked to 0..255 and written as two upper-case hex digits: red 255,
            // green 128, blue 0 give "FF8000", and a red of 300 gives "2C". Locale.US keeps the
            // digits ASCII.
            final String color = String.format(java.util.Locale.US, "%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF);
            // The values are passed on as gloss, colour, intensity, density, granularity, so
            // density comes before granularity here even though the parameters list granularity
            // first.
            return new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects(
                    String.valueOf(gloss), color, String.valueOf(intensity), String.valueOf(density), String.valueOf(granularity),
                    "", "", "", "", "", "", "", "", "");
        }
    }

    /** Lipstick edit data of the live camera: slot, shimmer and gloss. */
    public static class LipstickEditData extends LipstickSlot {
        /**
         * May be null. The slot's effect holds only the values of the first setting, while this
         * field keeps the whole list.
         */
        ShimmerData shimmerData;

        /**
         * An empty lipstick with no shimmer data.
         */
        public LipstickEditData() {
        }

        /**
         * sku, pattern, palette, style, colours, intensity, gloss and shimmer; the gloss is the
         * effect strength, and the effect carries the gloss and the first shimmer setting.
         */
        public LipstickEditData(SkuMetadata sku, String patternGuid, String paletteGuid, String styleGuid,
                                List<YMKPrimitiveData.ColorEntry> colors, float intensity, int gloss,
                                ShimmerData shimmerData) {
            // A gloss of 40 and a first shimmer setting of intensity 60, density 30 and
            // granularity 20 give strength 40 and effect (40, 60, 30, 20). With null or empty
            // shimmer data the effect is null, and only the strength carries the gloss.
            super(sku, patternGuid, paletteGuid, styleGuid, colors, intensity, gloss,
                    shimmerData == null || shimmerData.getSettings().isEmpty() ? null : new EffectParams(gloss,
                            shimmerData.getSettings().get(0).getIntensity(), shimmerData.getSettings().get(0).getDensity(),
                            shimmerData.getSettings().get(0).getGranularity()));
            this.shimmerData = shimmerData;
        }

        public LipstickEditData(LipstickSlot slot, ShimmerData shimmerData) {
            // Copies the lipstick fields of the slot and stores the shimmer data as given, not
            // copied; copySlot passes a fresh ShimmerData when it copies.
            super(slot);
            this.shimmerData = shimmerData;
        }

        public ShimmerData getShimmerData() {
            return shimmerData;
        }
    }

    /** Eye colour (contact lens) state: pattern size as well as colour. */
    public static class EditState extends ColorSlotBase {
        /**
         * The pattern size; getRadius reads the same value.
         */
        float patternSize;
        YMKPrimitiveData.Effect.Position position;
        /**
         * Held as given and shared by copies.
         */
        Object selectedItem;

        public EditState() {
        }

        public EditState(SkuMetadata sku) {
            // Sets only the SKU; the pattern size is 0 and the position null.
            super(sku);
        }

        public EditState(EditState other) {
            // The position and the selected item are shared with the source, not copied.
            super(other);
            if (other != null) {
                patternSize = other.patternSize;
                position = other.position;
                selectedItem = other.selectedItem;
            }
        }

        public EditState(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<YMKPrimitiveData.ColorEntry> colors, float colorIntensity, float patternSize) {
            // The colour strength goes into the base strength, which getShapeIntensity also reads.
            super(sku, patternGuid, paletteGuid, colors, colorIntensity);
            // Stored as given.
            this.patternSize = patternSize;
        }

        public float getPatternSize() {
            return patternSize;
        }

        public void setPatternSize(float patternSize) {
            this.patternSize = patternSize;
        }

        public void setColorIntensity(int intensity) {
            // An int overload of the base setter; both write the same strength field.
            this.intensity = intensity;
        }

        public YMKPrimitiveData.Effect.Position getPosition() {
            return position;
        }

        public void setPosition(YMKPrimitiveData.Effect.Position position) {
            // Stored as given and shared.
            this.position = position;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        /**
         * The pattern size under another name.
         */
        public float getRadius() {
            return patternSize;
        }

        /**
         * Gives the base strength, the same value as getColorIntensity.
         */
        public float getShapeIntensity() {
            return intensity;
        }

        public void setSelectedItem(Object selectedItem) {
            this.selectedItem = selectedItem;
        }
    }

    /** Eye contact lens data of the live camera. */
    public static class EyeContactEditData extends EditState {
        Object params;

        public EyeContactEditData(SkuMetadata sku, String patternGuid, String paletteGuid,
                                  List<YMKPrimitiveData.ColorEntry> colors, float intensity, Object params) {
            // Built with a pattern size of 0; the extra params object is stored as given.
            super(sku, patternGuid, paletteGuid, colors, intensity, 0f);
            this.params = params;
        }

        public Object getParams() {
            return params;
        }

    }

    /** Eye contact lens item of a saved look. */
    public static class EyeContactItem extends EditState {
        public EyeContactItem() {
        }

        public EyeContactItem(EditState state) {
            // Copies the colour and EditState fields of the state; getEyeContact uses this to turn
            // a plain EditState into this class.
            super(state);
        }

        public float getSize() {
            // Gives the same value as getRadius and getPatternSize.
            return patternSize;
        }
    }

    /**
     * Eyebrow setting: the pattern and colour plus the shape values (arch, thickness, position,
     * 3D shape) of the brow editor.
     */
    public static class EditPatternInfo extends ColorSlotBase {
        /**
         * The 3D values; is3d looks only at arch, thickness and leftRight.
         */
        float arch;
        float thickness;
        float leftRight;
        float topBottom;
        float shapeIntensity;
        float shape3d;
        float adjust3d;
        /**
         * The 2D offsets of the brow; isCustomized checks them in addition to the 3D values.
         */
        float positionX;
        float positionY;
        boolean mask;
        boolean overlay;
        float curvature;
        float definition;
        float headPosition;
        float tailPosition;
        float archPosition;
        float length;
        /**
         * The value constructors leave this at 0; only the copy constructor carries it over.
         */
        int level;

        public EditPatternInfo() {
        }

        public EditPatternInfo(EditPatternInfo other) {
            super(other);
            // Every shape value is copied; all of them are primitives.
            if (other != null) {
                arch = other.arch;
                thickness = other.thickness;
                leftRight = other.leftRight;
                topBottom = other.topBottom;
                shapeIntensity = other.shapeIntensity;
                shape3d = other.shape3d;
                adjust3d = other.adjust3d;
                positionX = other.positionX;
                positionY = other.positionY;
                mask = other.mask;
                overlay = other.overlay;
                curvature = other.curvature;
                definition = other.definition;
                headPosition = other.headPosition;
                tailPosition = other.tailPosition;
                archPosition = other.archPosition;
                length = other.length;
                level = other.level;
            }
        }

        public EditPatternInfo(SkuMetadata sku, String patternGuid, String paletteGuid,
                               List<YMKPrimitiveData.ColorEntry> colors, float colorIntensity, float shapeIntensity) {
            // The shape strength is kept apart from the colour strength, which goes into the base
            // strength.
            super(sku, patternGuid, paletteGuid, colors, colorIntensity);
            this.shapeIntensity = shapeIntensity;
        }

        /**
         * Pattern and colour, the 2D position values (arch, thickness, left-right, top-bottom),
         * the shape strength, the 3D values (arch, thickness, left-right) and the mask and overlay
         * flags.
         */
        public EditPatternInfo(SkuMetadata sku, String patternGuid, String paletteGuid,
                               List<YMKPrimitiveData.ColorEntry> colors, float colorIntensity,
                               float positionArch, float positionThickness, float positionX, float positionY,
                               float shapeIntensity, float arch, float thickness, float leftRight,
                               boolean mask, boolean overlay) {
            // Several parameters fill two fields each: positionThickness goes to both shape3d and
            // adjust3d, and positionY to both positionY and topBottom. positionArch fills
            // archPosition, not arch. Curvature, definition, head, tail and length stay 0.
            this(sku, patternGuid, paletteGuid, colors, colorIntensity, shapeIntensity);
            this.archPosition = positionArch;
            this.shape3d = positionThickness;
            this.positionX = positionX;
            this.positionY = positionY;
            this.arch = arch;
            this.thickness = thickness;
            this.leftRight = leftRight;
            this.topBottom = positionY;
            this.adjust3d = positionThickness;
            this.mask = mask;
            this.overlay = overlay;
        }

        public int getArch() {
            // The int getters cut the fraction toward zero, so 12.7 gives 12 and -3.9 gives -3.
            return (int) arch;
        }

        public int getThickness() {
            return (int) thickness;
        }

        public int getLeftRight() {
            return (int) leftRight;
        }

        public int getTopBottom() {
            return (int) topBottom;
        }

        /**
         * Cut toward zero, like the other int getters.
         */
        public int getShapeIntensity() {
            return (int) shapeIntensity;
        }

        public int get3dShape() {
            return (int) shape3d;
        }

        public int get3dAdjust() {
            return (int) adjust3d;
        }

        public int getPositionX() {
            return (int) positionX;
        }

        public int getPositionY() {
            return (int) positionY;
        }

        public boolean hasMask() {
            return mask;
        }

        public boolean hasOverlay() {
            return overlay;
        }

        public float getCurvature() {
            return curvature;
        }

        public float getDefinition() {
            return definition;
        }

        public float getHeadPosition() {
            return headPosition;
        }

        public float getTailPosition() {
            return tailPosition;
        }

        public float getArchPosition() {
            return archPosition;
        }

        public float getLength() {
            return length;
        }

        public int getLevel() {
            return level;
        }

        public float getEyebrowIntensity() {
            // Gives shapeIntensity as a float, unlike getShapeIntensity, which cuts it to an int.
            return shapeIntensity;
        }

        public void setArch(float arch) {
            this.arch = arch;
        }

        public void setThickness(float thickness) {
            this.thickness = thickness;
        }

        public void set3dShape(float shape3d) {
            this.shape3d = shape3d;
        }

        public void setPositionX(float positionX) {
            this.positionX = positionX;
        }

        public void setPositionY(float positionY) {
            this.positionY = positionY;
        }

        public float getShapeValue() {
            // Gives the same float as getEyebrowIntensity.
            return shapeIntensity;
        }

        public float getArchValue() {
            return arch;
        }

        public float getThicknessValue() {
            return thickness;
        }

        /** A brow whose colour is hidden (no-brow state) has a negative colour strength. */
        public float getHiddenIntensity() {
            // Negative strengths read as 0, so -1 gives 0 and 35 stays 35; getIntensity still
            // gives the raw value.
            return intensity < 0 ? 0 : intensity;
        }

        /** True if the brow was reshaped with the 3D sliders. */
        public boolean is3d() {
            // Any non-zero value among the three counts, so a brow with arch 0, thickness 0 and
            // leftRight 5 is 3D.
            return arch != 0 || thickness != 0 || leftRight != 0;
        }

        /** True if the brow's shape differs from its preset shape. */
        public boolean isCustomized() {
            // A brow with every 3D value at 0 but a positionY of 2 counts as customized; topBottom
            // is not checked.
            return is3d() || positionX != 0 || positionY != 0;
        }

        public boolean isPresetShape() {
            // True only when all five of the 3D and 2D values are 0.
            return !isCustomized();
        }

        // The camera eyebrow panel's names for the same 3D values, in the order its effects are
        // stored (MakeupEffects): x = arch (curvature), y = thickness, 3D shape = definition,
        // strength = top-bottom, angle = 3D adjust (oversized ratio), dx = head, dy = tail.

        public int getX() {
            // Like the other camera names below, a second name for a getter above, cut to an int
            // the same way.
            return getArch();
        }

        public void setX(float x) {
            // Stores the float as given; only the getter cuts it.
            setArch(x);
        }

        public int getY() {
            return getThickness();
        }

        public void setY(float y) {
            setThickness(y);
        }

        public int getThreeDShape() {
            return get3dShape();
        }

        public void setThreeDShape(float shape) {
            set3dShape(shape);
        }

        /** The shape slider sets the 3D shape. */
        public void setShape(float shape) {
            // Does the same as setThreeDShape; both write shape3d.
            set3dShape(shape);
        }

        public int getStrength() {
            // The camera's strength is topBottom here, not the base colour strength.
            return getTopBottom();
        }

        public int getAngle() {
            // Gives adjust3d, cut to an int.
            return get3dAdjust();
        }

        public int getDx() {
            return getPositionX();
        }

        public void setDx(float dx) {
            // Writes positionX, which isCustomized reads.
            setPositionX(dx);
        }

        public int getDy() {
            return getPositionY();
        }

        public void setDy(float dy) {
            setPositionY(dy);
        }
    }

    /** A pattern of several colour groups (eye shadow): one entry per colour group. */
    public static class PatternItem extends ColorSlotBase {
        /** One colour group of the pattern. */
        public static class PatternEntry extends ColorSlotBase {
            /**
             * Both start at -1. The colour-group constructor sets colorIndex and selectedIndex,
             * and shapeIndex stays -1 there.
             */
            int colorIndex = -1;
            int shapeIndex = -1;

            public PatternEntry() {
            }

            public PatternEntry(PatternEntry other) {
                super(other);
                if (other != null) {
                    colorIndex = other.colorIndex;
                    shapeIndex = other.shapeIndex;
                }
            }

            public PatternEntry(String patternGuid, String paletteGuid, int colorIndex, int selectedIndex,
                                List<YMKPrimitiveData.ColorEntry> colors) {
                // In this form an entry has no SKU and a strength of 0; the colour list is copied
                // through the base constructor.
                super(null, patternGuid, paletteGuid, colors, 0f);
                this.colorIndex = colorIndex;
                // selectedIndex is the base field, set after the base constructor has run.
                this.selectedIndex = selectedIndex;
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getShapeIndex() {
                return shapeIndex;
            }

            /** One colour of the group (eye shadow) with its intensity and shimmer; granularity is the shimmer density. */
            public PatternEntry(int color, int intensity, int shimmerColor, int shimmerIntensity, int shimmerGranularity) {
                // The boolean argument is true only when shimmerIntensity is above zero, and the
                // colour intensity also becomes the slot's strength. This constructor leaves the
                // SKU null and both indexes at -1.
                YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(color, intensity, null, 0, 0,
                        shimmerIntensity > 0, shimmerGranularity, null, 0, null);
                entry.setShimmerColor(shimmerColor);
                entry.setShimmerIntensity(shimmerIntensity);
                // Added to the list the field initializer made, so the entry holds exactly this
                // one colour.
                colors.add(entry);
                this.intensity = intensity;
            }
        }

        String category = "";
        boolean custom;
        /**
         * A final list: setEntries and addEntry change its contents but never replace the list
         * object, so a list obtained from getEntries stays current.
         */
        final List<PatternEntry> entries = new ArrayList<>();

        public PatternItem() {
        }

        public PatternItem(PatternItem other) {
            super(other);
            if (other != null) {
                category = other.category;
                custom = other.custom;
                // Each entry is copied through its own copy constructor, so changes to the copy's
                // entries do not reach the source.
                for (PatternEntry e : other.entries) {
                    entries.add(new PatternEntry(e));
                }
            }
        }

        public PatternItem(SkuMetadata sku, ColorSlotBase slot) {
            // Takes the base fields from the slot, then replaces the slot's SKU with the given
            // one, which may be null.
            super(slot);
            this.sku = sku;
        }

        /** The pattern of the sku with one entry per colour group. */
        public PatternItem(SkuMetadata sku, List<PatternEntry> entries) {
            this.sku = sku;
            // The given list must not be null. Its entries are added as they are, not copied, and
            // the base pattern, palette and colours stay empty.
            this.entries.addAll(entries);
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            // Null becomes "".
            this.category = nullToEmpty(category);
        }

        public boolean isCustom() {
            return custom;
        }

        public void setCustom(boolean custom) {
            this.custom = custom;
        }

        public List<PatternEntry> getEntries() {
            return entries;
        }

        /** Replaces the colour groups with the given ones. */
        public void setEntries(List<PatternEntry> entries) {
            // The argument must be a different list from the one getEntries gives, because the
            // clear would empty it before it is added; a null argument throws.
            this.entries.clear();
            this.entries.addAll(entries);
        }

        public void addEntry(PatternEntry entry) {
            // Appends without checking for duplicates.
            entries.add(entry);
        }
    }

    /** A palette shown as a feature of the camera (eye shadow): its key and colour entries. */
    public static class PaletteFeature {
        /** One colour of the palette feature. */
        public static class ColorEntry {
            final String patternGuid;
            final String paletteGuid;
            final int colorIndex;
            final int index;
            final List<YMKPrimitiveData.ColorEntry> colors;

            public ColorEntry(String patternGuid, String paletteGuid, int colorIndex, int index,
                              List<YMKPrimitiveData.ColorEntry> colors) {
                this.patternGuid = nullToEmpty(patternGuid);
                this.paletteGuid = nullToEmpty(paletteGuid);
                this.colorIndex = colorIndex;
                this.index = index;
                // The colours are copied into a new list, and null gives an empty list; pattern
                // and palette turn null into "".
                this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
            }

            public String getPatternGuid() {
                return patternGuid;
            }

            public String getPaletteGuid() {
                return paletteGuid;
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getIndex() {
                return index;
            }

            public List<YMKPrimitiveData.ColorEntry> getColors() {
                return colors;
            }

            /** True if a colour of the entry has shine (gloss or shimmer). */
            public boolean hasShine() {
                for (YMKPrimitiveData.ColorEntry c : colors) {
                    // Null entries are skipped. One colour with a gloss of 10 is enough to give
                    // true, and an entry without colours gives false.
                    if (c != null && (c.getShineIntensity() > 0 || c.getGloss() > 0 || c.isShimmer())) {
                        return true;
                    }
                }
                return false;
            }
        }

        final String key;
        final List<ColorEntry> colors;

        public PaletteFeature(String key, List<ColorEntry> colors) {
            // A null key becomes "".
            this.key = nullToEmpty(key);
            // The list is copied, so the caller's later changes do not reach the feature; the
            // entries themselves are shared.
            this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        }

        public String getKey() {
            return key;
        }

        public List<ColorEntry> getColors() {
            return colors;
        }

        /** Replaces the colour entries of the feature. */
        public void setColorEntries(List<ColorEntry> entries) {
            // A null argument leaves the feature without entries.
            colors.clear();
            if (entries != null) {
                colors.addAll(entries);
            }
        }

        /** The palette guid of the feature: that of its first colour entry, or "" without entries. */
        public String getPaletteId() {
            // Entries with palettes "p1" and "p2" give "p1".
            return colors.isEmpty() ? "" : colors.get(0).getPaletteGuid();
        }

        /** The pattern guid of the feature: that of its first colour entry, or "" without entries. */
        public String getPatternId() {
            // Follows the same rule as getPaletteId, using the first entry's pattern.
            return colors.isEmpty() ? "" : colors.get(0).getPatternGuid();
        }
    }

    /** A feature of the live camera: its mode and the slot applied to it. */
    public static class Feature {
        /**
         * Both are held as given; the slot is not copied.
         */
        final BeautyMode beautyMode;
        final ColorSlotBase slot;

        public Feature(BeautyMode beautyMode, ColorSlotBase slot) {
            this.beautyMode = beautyMode;
            this.slot = slot;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public ColorSlotBase getSlot() {
            return slot;
        }
    }

    /** Face-paint (texture) setting: the texture patterns and the colour of each zone. */
    public static class TextureItem extends ColorSlotBase {
        final List<String> patternGuids = new ArrayList<>();
        /**
         * A LinkedHashMap, so getZones lists zones in the order they were first set. Setting a
         * zone again replaces its colour and keeps its place.
         */
        final Map<String, YMKPrimitiveData.ColorEntry> zoneColors = new java.util.LinkedHashMap<>();

        public TextureItem() {
        }

        public TextureItem(TextureItem other) {
            super(other);
            if (other != null) {
                // The list and the map are copied, and the colour entries in them are shared.
                patternGuids.addAll(other.patternGuids);
                zoneColors.putAll(other.zoneColors);
            }
        }

        public void addPatternId(String patternGuid) {
            // Skips null, empty and already present guids, so adding "a", "b", "a" gives ["a",
            // "b"].
            if (!TextUtils.isEmpty(patternGuid) && !patternGuids.contains(patternGuid)) {
                patternGuids.add(patternGuid);
            }
        }

        /**
         * Gives the live list; adding to it directly skips the checks of addPatternId.
         */
        public List<String> getPatternGuids() {
            return patternGuids;
        }

        /** Replaces the texture patterns with these, in their order. */
        public void setPatterns(List<String> patterns) {
            // Unlike addPatternId, this keeps duplicates and empty guids as given; a null list
            // throws.
            patternGuids.clear();
            patternGuids.addAll(patterns);
        }

        public List<String> getTextures() {
            return patternGuids;
        }

        /**
         * Gives the same live list as getPatternGuids and getTextures.
         */
        public Collection<String> getGuids() {
            return patternGuids;
        }

        public void setZoneColor(String zone, YMKPrimitiveData.ColorEntry color) {
            // A null zone is accepted as a key, and the colour is stored as given.
            zoneColors.put(zone, color);
        }

        public Collection<String> getZones() {
            return zoneColors.keySet();
        }

        public YMKPrimitiveData.ColorEntry getColorEntryOf(String zone) {
            // Gives null for a zone that was never set.
            return zoneColors.get(zone);
        }

        @Override
        public boolean isValid() {
            // Texture patterns alone count, for example patternGuids ["t1"] with no pattern or
            // palette.
            return !patternGuids.isEmpty() || super.isValid();
        }
    }

    /** The wig setting: colour, the wig's own edit data (size, position), customized and show-hair flags. */
    public static class WigSetting extends ColorSlotBase {
        /**
         * Held as given and shared by copies.
         */
        Object editData;
        boolean customized;
        boolean showHair;
        /**
         * Starts true; the value constructor leaves it true, and the copy constructor carries over
         * the source's value.
         */
        boolean enabled = true;

        public WigSetting() {
        }

        public WigSetting(WigSetting other) {
            super(other);
            if (other != null) {
                editData = other.editData;
                customized = other.customized;
                showHair = other.showHair;
                enabled = other.enabled;
            }
        }

        /** sku, pattern, palette, colours, strength, style, wig edit data, customized, show own hair. */
        public WigSetting(SkuMetadata sku, String patternGuid, String paletteGuid, List<YMKPrimitiveData.ColorEntry> colors,
                          float intensity, String styleGuid, Object editData, boolean customized, boolean showHair) {
            // The style goes through the base constructor that takes one; the edit data is stored
            // as given.
            super(sku, patternGuid, paletteGuid, styleGuid, colors, intensity);
            this.editData = editData;
            this.customized = customized;
            this.showHair = showHair;
        }

        public Object getEditData() {
            // Shared, not copied.
            return editData;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** The wig's own edit data (size and position). */
        public Object getPatternData() {
            return editData;
        }

        /** Guids of the wig's colours. */
        public List<String> getColorGuids() {
            // Builds a new list on each call, skipping null colours and empty ids, so ids "c1",
            // "", "c2" give ["c1", "c2"].
            List<String> ids = new ArrayList<>();
            for (YMKPrimitiveData.ColorEntry c : colors) {
                if (c != null && !TextUtils.isEmpty(c.getColorId())) {
                    ids.add(c.getColorId());
                }
            }
            return ids;
        }

        /** A wig the user has moved or resized. */
        public boolean isCustomized() {
            // Set only by a constructor; this class has no setter for it.
            return customized;
        }

        /** Whether the own hair shows under the wig. */
        public boolean isShowHair() {
            return showHair;
        }

        public void setSelectedPattern(String patternGuid) {
            // Null becomes "", as in setPatternGuid, which writes the same field.
            this.patternGuid = nullToEmpty(patternGuid);
        }
    }

    /** The wig of a saved look. */
    public static class WigItem extends WigSetting {
        public WigItem() {
        }

        public WigItem(WigSetting setting) {
            // Copies through the WigSetting copy constructor; getWig uses this to give a WigItem
            // for a plain WigSetting.
            super(setting);
        }
    }

    /** An accessory (eye wear, hair band, necklace, hat, earrings): pattern, mask data and flags. */
    public static class AccessoryEditData extends EditState {
        Object maskData;
        /**
         * Stored from the constructor's flag; isLightEnabled and isPointLightEnabled both read it.
         */
        boolean flipped;
        /**
         * Left null by every constructor here, including the copy constructor; copyAccessory sets
         * it on copies.
         */
        Object model;

        public AccessoryEditData() {
        }

        public AccessoryEditData(AccessoryEditData other) {
            // Copies the colour, EditState, mask and flag fields; the model is not copied here,
            // and copyAccessory sets it afterwards.
            super(other);
            if (other != null) {
                maskData = other.maskData;
                flipped = other.flipped;
            }
        }

        public AccessoryEditData(SkuMetadata sku, String patternGuid, Object maskData, boolean flipped) {
            super(sku);
            // Only the SKU, pattern, mask and flag are set; the colours stay empty and the
            // strength stays 0.
            this.patternGuid = nullToEmpty(patternGuid);
            this.maskData = maskData;
            this.flipped = flipped;
        }

        public Object getMaskData() {
            return maskData;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public YMKPrimitiveData.Mask getMask() {
            // Gives null when the mask data is not a YMKPrimitiveData.Mask, including when it is
            // null.
            return maskData instanceof YMKPrimitiveData.Mask ? (YMKPrimitiveData.Mask) maskData : null;
        }

        /** The one light flag of a single-item accessory (the constructor's flag). */
        public boolean isLightEnabled() {
            return flipped;
        }

        public boolean isPointLightEnabled() {
            // Reads the same flag as isLightEnabled in this class; earrings override both.
            return flipped;
        }

        /** Where the engine placed the accessory on the face. */
        public Object getModel() {
            return model;
        }

        public void setModel(Object model) {
            this.model = model;
        }
    }

    /**
     * Only the class tells this accessory apart from the other single-item accessories;
     * copyAccessory and the typed getters go by it.
     */
    public static class EyeWearEditData extends AccessoryEditData {
        public EyeWearEditData(SkuMetadata sku, String patternGuid, Object maskData, boolean flipped) {
            super(sku, patternGuid, maskData, flipped);
        }
    }

    public static class HairBandEditData extends AccessoryEditData {
        public HairBandEditData(SkuMetadata sku, String patternGuid, Object maskData, boolean flipped) {
            super(sku, patternGuid, maskData, flipped);
        }
    }

    public static class NecklaceEditData extends AccessoryEditData {
        public NecklaceEditData(SkuMetadata sku, String patternGuid, Object maskData, boolean flipped) {
            super(sku, patternGuid, maskData, flipped);
        }
    }

    public static class HatEditData extends AccessoryEditData {
        public HatEditData(SkuMetadata sku, String patternGuid, Object maskData, boolean flipped) {
            super(sku, patternGuid, maskData, flipped);
        }
    }

    /** Earrings: left and right mask data, flip flags and which ear is shown. */
    public static class EarringsEditData extends AccessoryEditData {
        /**
         * The left ear uses the base fields maskData, flipped and model; the right ear uses these.
         */
        Object rightMaskData;
        Object rightModel;
        boolean rightFlipped;
        boolean leftVisible;
        boolean rightVisible;

        public EarringsEditData(SkuMetadata sku, String patternGuid, Object leftMaskData, Object rightMaskData,
                                boolean leftFlipped, boolean rightFlipped, boolean leftVisible, boolean rightVisible) {
            // The left mask and left flag go to the base fields, so getMaskData and isFlipped read
            // the left ear.
            super(sku, patternGuid, leftMaskData, leftFlipped);
            // The right-ear values are stored as given, and the right model starts null.
            this.rightMaskData = rightMaskData;
            this.rightFlipped = rightFlipped;
            this.leftVisible = leftVisible;
            this.rightVisible = rightVisible;
        }

        public Object getRightMaskData() {
            return rightMaskData;
        }

        public boolean isRightFlipped() {
            return rightFlipped;
        }

        public boolean isLeftVisible() {
            return leftVisible;
        }

        public boolean isRightVisible() {
            return rightVisible;
        }

        // The editor's earrings keep their four light and colour flags, in constructor order, in
        // these fields (stone colour, light colour, light, point light).
        public boolean isStoneColorEnabled() {
            // Reads flipped, which holds the first boolean of the constructor.
            return flipped;
        }

        public boolean isLightColorEnabled() {
            // Reads rightFlipped, which holds the second boolean.
            return rightFlipped;
        }

        @Override
        public boolean isLightEnabled() {
            // Overrides the base flag with the third boolean of the constructor;
            // isPointLightEnabled below uses the fourth.
            return leftVisible;
        }

        @Override
        public boolean isPointLightEnabled() {
            return rightVisible;
        }

        public Object getLeftModel() {
            // The left model is the base model field, so getModel gives the same value.
            return model;
        }

        public void setLeftModel(Object model) {
            this.model = model;
        }

        public Object getRightModel() {
            // Null until setRightModel is called, which copyAccessory does for copies.
            return rightModel;
        }

        public void setRightModel(Object model) {
            this.rightModel = model;
        }
    }

    /** Foundation (skin toner) setting: colour, strength and the foundation's strength mode. */
    public static class DataEditState extends ColorSlotBase {
        /**
         * Starts at NORMAL. The value constructor turns null into NORMAL, while setMode stores
         * whatever it is given.
         */
        YMKPrimitiveData.FoundationIntensityMode mode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;

        public DataEditState(SkuMetadata sku) {
            super(sku);
        }

        public DataEditState(DataEditState other) {
            // Copies the base fields and the mode.
            super(other);
            if (other != null) {
                mode = other.mode;
            }
        }

        public DataEditState(SkuMetadata sku, String paletteGuid, List<YMKPrimitiveData.ColorEntry> colors, float intensity,
                             YMKPrimitiveData.FoundationIntensityMode mode) {
            // The pattern is always "" in this form; the foundation is chosen by palette.
            super(sku, "", paletteGuid, colors, intensity);
            this.mode = mode != null ? mode : YMKPrimitiveData.FoundationIntensityMode.NORMAL;
        }

        public YMKPrimitiveData.FoundationIntensityMode getMode() {
            return mode;
        }

        public void setMode(YMKPrimitiveData.FoundationIntensityMode mode) {
            this.mode = mode;
        }
    }

    /** Double-eyelid setting: the pattern (zone), its strength and colour. */
    public static class EditData extends ColorSlotBase {
        public EditData(String patternGuid, float intensity, YMKPrimitiveData.ColorEntry color) {
            // A null colour gives no colours, and any other gives that one colour; the palette is
            // "" and the SKU null. setColors copies the list, so the singleton list is not the one
            // that is kept.
            super(null, patternGuid, "", color == null ? Collections.<YMKPrimitiveData.ColorEntry>emptyList()
                    : Collections.singletonList(color), intensity);
        }

        public EditData(EditData other) {
            // Copies the base fields only; this class adds none.
            super(other);
        }
    }

    // ------------------------------------------------------------------------------------------
    // The model
    // ------------------------------------------------------------------------------------------

    private final Map<BeautyMode, ColorSlotBase> slots = new EnumMap<>(BeautyMode.class);
    /**
     * The state of the panel that keeps its own edit model. setState also stores it as the
     * EYE_CONTACT or SKIN_TONER slot, so both names point to one object.
     */
    private ColorSlotBase state;
    /**
     * The face contour lives in these two fields, not in the map; getColorSlot answers
     * FACE_CONTOUR with the contour, or with the highlight when there is no contour.
     */
    private ColorItem contour;
    private ColorItem highlight;
    /**
     * Hair dye also lives outside the map; getColorSlot and setColorSlot route HAIR_DYE to this
     * field.
     */
    private ColorListItem hairDye;
    /**
     * The identifier strings start as "" and their setters turn null into "", so isGhostLook can
     * call isEmpty on lookGuid directly.
     */
    private String lookGuid = "";
    private String guid = "";
    private String makeupId = "";
    private String version = "";
    /**
     * level, strength, preferredStrength and faceIndex stay -1 until they are set.
     */
    private int level = -1;
    private int strength = -1;
    private float preferredStrength = -1f;
    private int faceIndex = -1;
    /**
     * These two start at 0 rather than -1.
     */
    private int eyeEnlargerIntensity;
    private int faceReshaperIntensity;
    // Beautifier features: a negative intensity or a null switch means the feature was not set.
    private int skinSmoothIntensity = -1;
    private int teethWhitenIntensity = -1;
    private int shineRemovalIntensity = -1;
    private int eyeSparkleIntensity = -1;
    private int noseEnhanceIntensity = -1;
    /**
     * A float, unlike the other beautifier strengths; it stays -1 until set.
     */
    private float eyeBagRemovalIntensity = -1f;
    /**
     * Boxed, so that null can mean never set, which is kept apart from false.
     */
    private Boolean redEyeRemoval;
    private Boolean blemishRemoval;
    /**
     * Plain flags; isEditable and isLivePreview read temporary.
     */
    private boolean modified;
    private boolean dirty;
    private boolean temporary;
    /**
     * hasLiveLook, isLiveCamera and isLivePreview read this flag.
     */
    private boolean fromPrimitive;
    private boolean saveToLook;
    /**
     * Held as given and shared by copies.
     */
    private Object lookSource;
    private com.pf.makeupcam.camera.EffectSettings settings;
    /**
     * Null until set; the copy constructor copies the list and shares its items.
     */
    private List<Object> edits;
    /** The palette colours of the eye shadow being edited in the colour picker, if any. */
    private PaletteFeature feature;
    /** The tryout of the live camera's look, kept with the edit data instead of being sent. */
    private face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent tryoutEvent;

    public DataEditCenter() {
    }

    /** An independent copy of the source (an empty model for null). */
    public DataEditCenter(DataEditCenter other) {
        // A null source gives an empty model with every field at its default.
        if (other == null) {
            return;
        }
        for (Map.Entry<BeautyMode, ColorSlotBase> e : other.slots.entrySet()) {
            // Each slot goes through copySlot, so the copy keeps the slot's concrete class.
            slots.put(e.getKey(), copySlot(e.getValue()));
        }
        state = copySlot(other.state);
        // Contour and highlight are copied as ColorItem and hair dye as ColorListItem, so their
        // classes are kept.
        contour = other.contour == null ? null : new ColorItem(other.contour);
        highlight = other.highlight == null ? null : new ColorItem(other.highlight);
        hairDye = other.hairDye == null ? null : new ColorListItem(other.hairDye);
        saveToLook = other.saveToLook;
        lookSource = other.lookSource;
        lookGuid = other.lookGuid;
        guid = other.guid;
        makeupId = other.makeupId;
        version = other.version;
        level = other.level;
        strength = other.strength;
        preferredStrength = other.preferredStrength;
        faceIndex = other.faceIndex;
        eyeEnlargerIntensity = other.eyeEnlargerIntensity;
        faceReshaperIntensity = other.faceReshaperIntensity;
        skinSmoothIntensity = other.skinSmoothIntensity;
        teethWhitenIntensity = other.teethWhitenIntensity;
        shineRemovalIntensity = other.shineRemovalIntensity;
        eyeSparkleIntensity = other.eyeSparkleIntensity;
        noseEnhanceIntensity = other.noseEnhanceIntensity;
        eyeBagRemovalIntensity = other.eyeBagRemovalIntensity;
        redEyeRemoval = other.redEyeRemoval;
        blemishRemoval = other.blemishRemoval;
        modified = other.modified;
        dirty = other.dirty;
        temporary = other.temporary;
        fromPrimitive = other.fromPrimitive;
        // The effect settings and the look source are shared with the source, not copied. The save
        // and tryout events are not carried over, so the copy has none.
        settings = other.settings;
        edits = other.edits == null ? null : new ArrayList<>(other.edits);
        // The feature gets a new PaletteFeature with the same key and its own copy of the entry
        // list, whose entries are shared.
        feature = other.feature == null ? null : new PaletteFeature(other.feature.getKey(), other.feature.getColors());
    }

    /** Copies a slot keeping its concrete type. */
    static ColorSlotBase copySlot(ColorSlotBase s) {
        // The checks go from subclass to superclass, and a class must be tested before any class
        // it extends: LipstickEditData before LipstickSlot, EyeContactItem and AccessoryEditData
        // before EditState, WigItem before WigSetting. A slot is copied as the first class in this
        // list that it belongs to.
        if (s == null) {
            return null;
        }
        if (s instanceof PatternItem) return new PatternItem((PatternItem) s);
        if (s instanceof EditPatternInfo) return new EditPatternInfo((EditPatternInfo) s);
        // Lipstick edit data is rebuilt from its slot fields, with a new ShimmerData holding the
        // same settings objects.
        if (s instanceof LipstickEditData) return new LipstickEditData((LipstickSlot) s, ((LipstickEditData) s).shimmerData == null
                ? null : new ShimmerData(((LipstickEditData) s).shimmerData.getSettings()));
        if (s instanceof LipstickSlot) return new LipstickSlot((LipstickSlot) s);
        if (s instanceof ColorListItem) return new ColorListItem((ColorListItem) s);
        if (s instanceof ColorItem) return new ColorItem((ColorItem) s);
        if (s instanceof AccessoryEditData) return copyAccessory((AccessoryEditData) s);
        if (s instanceof EyeContactItem) return new EyeContactItem((EditState) s);
        if (s instanceof EditState) return new EditState((EditState) s);
        if (s instanceof TextureItem) return new TextureItem((TextureItem) s);
        if (s instanceof WigItem) return new WigItem((WigSetting) s);
        if (s instanceof WigSetting) return new WigSetting((WigSetting) s);
        if (s instanceof EditData) return new EditData((EditData) s);
        if (s instanceof DataEditState) return new DataEditState((DataEditState) s);
        // Any other class, including ColorSlot and SkuSlot, comes back as a plain ColorSlotBase
        // with the base fields.
        return new ColorSlotBase(s);
    }

    /** Copies an accessory keeping its concrete type. */
    private static AccessoryEditData copyAccessory(AccessoryEditData a) {
        AccessoryEditData c;
        // Earrings are rebuilt from all eight constructor values, then given the right model,
        // which that constructor does not take.
        if (a instanceof EarringsEditData) {
            EarringsEditData e = (EarringsEditData) a;
            EarringsEditData ce = new EarringsEditData(e.sku, e.patternGuid, e.maskData, e.rightMaskData,
                    e.flipped, e.rightFlipped, e.leftVisible, e.rightVisible);
            ce.rightModel = e.rightModel;
            c = ce;
        } else if (a instanceof EyeWearEditData) {
            c = new EyeWearEditData(a.sku, a.patternGuid, a.maskData, a.flipped);
        } else if (a instanceof HairBandEditData) {
            c = new HairBandEditData(a.sku, a.patternGuid, a.maskData, a.flipped);
        } else if (a instanceof NecklaceEditData) {
            c = new NecklaceEditData(a.sku, a.patternGuid, a.maskData, a.flipped);
        } else if (a instanceof HatEditData) {
            c = new HatEditData(a.sku, a.patternGuid, a.maskData, a.flipped);
        } else {
            // Any other accessory class goes through the copy constructor, which already copies
            // the mask and the flag.
            c = new AccessoryEditData(a);
        }
        // The constructors above set only the SKU, pattern, mask and flags; copyFrom then
        // overwrites every base field from the source, including colours and strength.
        c.copyFrom(a);
        c.patternSize = a.patternSize;
        c.position = a.position;
        c.selectedItem = a.selectedItem;
        // No constructor copies the model, so it is set here for every branch; for earrings this
        // is the left model.
        c.model = a.model;
        return c;
    }

    // ---- static helpers ----

    /** True for an item id of a restricted item. */
    public static boolean isRestrictedItem(String itemId) {
        // Null or empty ids are never restricted; any other id is checked against each prefix in
        // turn, so an id starting with "locked_" gives true.
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        // The set keeps its insertion order, so the prefixes are tried in the order they are
        // listed.
        for (String prefix : RESTRICTED_PREFIXES) {
            if (itemId.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean supportsMode(BeautyMode mode) {
        // Null gives false.
        return mode != null && EDITABLE_MODES.contains(mode);
    }

    public static boolean isSupportedMode(BeautyMode mode) {
        // Does the same as supportsMode.
        return supportsMode(mode);
    }

    // ---- generic slot access ----

    @Override
    public Setting getSetting(BeautyMode mode) {
        // Goes through getColorSlot, so FACE_CONTOUR gives the contour or highlight and HAIR_DYE
        // gives the hair dye field.
        return getColorSlot(mode);
    }

    @Override
    public String getGroupId() {
        // The look guid serves as the group id.
        return lookGuid;
    }

    public ColorSlotBase getColorSlot(BeautyMode mode) {
        // The contour wins over the highlight: with both set this gives the contour, and with only
        // a highlight it gives the highlight.
        if (mode == BeautyMode.FACE_CONTOUR) {
            return contour != null ? contour : highlight;
        }
        if (mode == BeautyMode.HAIR_DYE) {
            return hairDye;
        }
        // Gives null when the mode has no entry.
        return slots.get(mode);
    }

    public void setColorSlot(BeautyMode mode, ColorSlotBase slot) {
        // For HAIR_DYE, a ColorListItem or null goes to the hairDye field. Every other mode, and
        // any other slot type, goes into the map, where null removes the mode's entry.
        if (mode == BeautyMode.HAIR_DYE && (slot == null || slot instanceof ColorListItem)) {
            hairDye = (ColorListItem) slot;
            return;
        }
        if (slot == null) {
            slots.remove(mode);
        } else {
            // Replaces any earlier slot of the mode.
            slots.put(mode, slot);
        }
    }

    /** True if the mode has a setting. */
    public boolean hasEffect(BeautyMode mode) {
        ColorSlotBase slot = getColorSlot(mode);
        // A slot counts when it has a pattern or palette (or whatever its class adds to isValid),
        // or when it has a SKU; an empty slot left in the map does not count.
        return slot != null && (slot.isValid() || slot.getSku() != null);
    }

    public boolean hasBeautyMode(BeautyMode mode) {
        // Does the same as hasEffect.
        return hasEffect(mode);
    }

    /** Modes that have a setting, in the order of {@link BeautyMode}. */
    public List<BeautyMode> getBeautyModes() {
        // Walks every BeautyMode value, not only EDITABLE_MODES, so any mode that has a setting is
        // listed.
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            if (hasEffect(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /** Guids of the SKUs of all settings. */
    public List<String> getSkuIds() {
        // A LinkedHashSet drops repeats and keeps the order in which guids are first seen, so a
        // lipstick and a blush of one SKU give its guid once.
        Set<String> ids = new LinkedHashSet<>();
        for (BeautyMode mode : getBeautyModes()) {
            // getColorSlot cannot give null here, because getBeautyModes lists only modes whose
            // slot passed hasEffect.
            String id = getColorSlot(mode).getSkuGuid();
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        // Builds a new list on each call.
        return new ArrayList<>(ids);
    }

    /** Guids of the patterns and palettes of all settings. */
    public List<String> getItemGuids() {
        Set<String> ids = new LinkedHashSet<>();
        for (BeautyMode mode : getBeautyModes()) {
            ColorSlotBase slot = getColorSlot(mode);
            // Takes the pattern before the palette for each mode, skips both when they are empty,
            // and drops repeats.
            if (!TextUtils.isEmpty(slot.getPatternGuid())) ids.add(slot.getPatternGuid());
            if (!TextUtils.isEmpty(slot.getPaletteGuid())) ids.add(slot.getPaletteGuid());
        }
        return new ArrayList<>(ids);
    }

    /** The guids as event params, one each, keyed by their 1-based position and the suffix ("1_item_guid"). */
    public static Map<String, String> buildGuidParams(List<String> guids, String suffix) {
        Map<String, String> params = new LinkedHashMap<>();
        // A null list gives an empty map; ["a", "b"] with suffix "_item_guid" gives 1_item_guid=a
        // and 2_item_guid=b, in that order.
        for (int i = 0; guids != null && i < guids.size(); i++) {
            params.put((i + 1) + suffix, guids.get(i));
        }
        return params;
    }

    /** A copy with only the settings that a brand (consultation) look keeps: the makeup ones. */
    public DataEditCenter getBrandModeCopy() {
        // Works on a full copy, so this edit is not changed.
        DataEditCenter copy = new DataEditCenter(this);
        for (BeautyMode mode : EnumSet.of(BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.FACE_ART, BeautyMode.MUSTACHE)) {
            // Only map entries are removed; hair dye, contour and highlight stay in the copy.
            copy.slots.remove(mode);
        }
        return copy;
    }

    public List<BeautyMode> getBrandModeBeautyModes() {
        // Builds a whole copy on each call.
        return getBrandModeCopy().getBeautyModes();
    }

    public DataEditCenter getCopy() {
        // Does the same as the copy constructor.
        return new DataEditCenter(this);
    }

    /**
     * Copies the source's settings that a look may lack into this one: with the flags its skin
     * smoothing and its double eyelid. The makeup settings stay this edit's own.
     */
    public void copySpecificSetting(DataEditCenter source, boolean withSkinSmoother, boolean withDoubleEyelid) {
        // A null source changes nothing.
        if (source == null) {
            return;
        }
        // Only the skin smoothing strength moves, so a source value of 40 makes this 40; the other
        // beautifier values stay as they are.
        if (withSkinSmoother) {
            skinSmoothIntensity = source.skinSmoothIntensity;
        }
        if (withDoubleEyelid) {
            // The source's double eyelid is copied with its class; when the source has none, this
            // edit's own double eyelid is removed.
            setColorSlot(BeautyMode.DOUBLE_EYELID, copySlot(source.slots.get(BeautyMode.DOUBLE_EYELID)));
        }
    }

    public boolean canCompare() {
        // Runs the same test as isEnabled: true when any mode has a setting.
        return !getBeautyModes().isEmpty();
    }

    public List<Object> getEdits() {
        // Gives the live list, or null.
        return edits;
    }

    public void setEdits(List<Object> edits) {
        this.edits = edits;
    }

    // ---- typed settings ----

    private <T extends ColorSlotBase> T typed(BeautyMode mode, Class<T> type) {
        ColorSlotBase s = slots.get(mode);
        // Gives null both when the mode has no slot and when its slot is of another class. Only
        // the map is read, so hair dye and contour never come through here.
        return type.isInstance(s) ? type.cast(s) : null;
    }

    public DataEditState getSkinToner() {
        // Gives null unless the skin toner slot is a DataEditState, the class that applyLook and
        // setState store.
        return typed(BeautyMode.SKIN_TONER, DataEditState.class);
    }

    public DataEditState getFoundationState() {
        // Does the same as getSkinToner.
        return getSkinToner();
    }

    public void setSkinToner(ColorSlotBase slot) {
        // Any slot class is stored; getSkinToner returns it only when it is a DataEditState.
        setColorSlot(BeautyMode.SKIN_TONER, slot);
    }

    public PatternItem getEyeShadow() {
        // Gives null unless the slot is a PatternItem.
        return typed(BeautyMode.EYE_SHADOW, PatternItem.class);
    }

    public void setEyeShadow(PatternItem item) {
        setColorSlot(BeautyMode.EYE_SHADOW, item);
    }

    public void setEyeLines(ColorSlotBase slot) {
        setColorSlot(BeautyMode.EYE_LINES, slot);
    }

    public void setEyeLashes(ColorSlotBase slot) {
        setColorSlot(BeautyMode.EYE_LASHES, slot);
    }

    public void setEyeBrow(EditPatternInfo info) {
        setColorSlot(BeautyMode.EYE_BROW, info);
    }

    public void setHairDye(ColorListItem item) {
        // Writes the same field as setHairDyeItem, setHairDyeSetting and setHairDyeData.
        this.hairDye = item;
    }

    public void setFaceArt(TextureItem item) {
        setColorSlot(BeautyMode.FACE_ART, item);
    }

    public void setEyeWear(EyeWearEditData data) {
        setColorSlot(BeautyMode.EYE_WEAR, data);
    }

    public void setHairBand(HairBandEditData data) {
        setColorSlot(BeautyMode.HAIR_BAND, data);
    }

    public void setNecklace(NecklaceEditData data) {
        setColorSlot(BeautyMode.NECKLACE, data);
    }

    public void setEarrings(EarringsEditData data) {
        setColorSlot(BeautyMode.EARRINGS, data);
    }

    public void setHat(HatEditData data) {
        setColorSlot(BeautyMode.HAT, data);
    }

    public ColorSlotBase getEyeLiner() {
        // Read straight from the map with no class check.
        return slots.get(BeautyMode.EYE_LINES);
    }

    public ColorSlotBase getEyeLine() {
        return getEyeLiner();
    }

    public ColorSlotBase getEyeLines() {
        return getEyeLiner();
    }

    public ColorSlotBase getEyelashes() {
        return slots.get(BeautyMode.EYE_LASHES);
    }

    public ColorSlotBase getEyeLashes() {
        return getEyelashes();
    }

    public ColorSlotBase getEyeLash() {
        return getEyelashes();
    }

    public EditPatternInfo getEditPatternInfo() {
        // Gives null unless the eyebrow slot is an EditPatternInfo.
        return typed(BeautyMode.EYE_BROW, EditPatternInfo.class);
    }

    public void setEditPatternInfo(EditPatternInfo info) {
        setColorSlot(BeautyMode.EYE_BROW, info);
    }

    public EditPatternInfo getEyebrow() {
        return getEditPatternInfo();
    }

    public EditPatternInfo getEyeBrow() {
        return getEditPatternInfo();
    }

    public EditPatternInfo getEyebrowData() {
        return getEditPatternInfo();
    }

    public EditPatternInfo getPatternInfo() {
        return getEditPatternInfo();
    }

    /**
     * The state of the one feature that a panel's own edit model holds (eye colour, foundation);
     * the caller's type says which.
     */
    @SuppressWarnings("unchecked")
    public <T extends ColorSlotBase> T getState() {
        // The cast is unchecked, so if the caller expects another class, the ClassCastException is
        // thrown at the caller's assignment, not here.
        return (T) state;
    }

    public void setState(ColorSlotBase state) {
        // For an EditState the same object also becomes the EYE_CONTACT slot, and for a
        // DataEditState the SKIN_TONER slot, so edits made through either name reach both; any
        // other class only sets the state.
        this.state = state;
        if (state instanceof EditState) {
            setColorSlot(BeautyMode.EYE_CONTACT, state);
        } else if (state instanceof DataEditState) {
            setColorSlot(BeautyMode.SKIN_TONER, state);
        }
    }

    public EyeContactItem getEyeContact() {
        EditState s = typed(BeautyMode.EYE_CONTACT, EditState.class);
        // A stored plain EditState is wrapped in a new EyeContactItem copy on each call, and
        // changes to that copy do not reach the model; a stored EyeContactItem is returned itself.
        return s == null || s instanceof EyeContactItem ? (EyeContactItem) s : new EyeContactItem(s);
    }

    public EditState getEyeContactData() {
        return getEyeContact();
    }

    public PaletteFeature getFeature() {
        return feature;
    }

    public void setFeature(PaletteFeature feature) {
        this.feature = feature;
    }

    public void setEyeContact(EditState data) {
        // Stores the object itself, although getEyeContact may hand back a copy.
        setColorSlot(BeautyMode.EYE_CONTACT, data);
    }

    public LipstickSlot getLipstick() {
        // Also matches LipstickEditData, which extends LipstickSlot.
        return typed(BeautyMode.LIP_STICK, LipstickSlot.class);
    }

    public LipstickSlot getLipStick() {
        return getLipstick();
    }

    public void setLipstick(LipstickSlot slot) {
        setColorSlot(BeautyMode.LIP_STICK, slot);
    }

    public ColorSlotBase getBlush() {
        // Read straight from the map with no class check.
        return slots.get(BeautyMode.BLUSH);
    }

    public void setBlush(ColorSlotBase slot) {
        setColorSlot(BeautyMode.BLUSH, slot);
    }

    public ColorItem getContour() {
        return contour;
    }

    public void setContour(ColorItem contour) {
        // Setting the contour here does not touch the map; getColorSlot picks it up for
        // FACE_CONTOUR.
        this.contour = contour;
    }

    public ColorItem getHighlight() {
        return highlight;
    }

    public void setHighlight(ColorItem highlight) {
        this.highlight = highlight;
    }

    public ColorItem getPrimaryContour() {
        // Reads the same field as getContour, as do the other contour and highlight getters below.
        return contour;
    }

    public ColorItem getSecondaryContour() {
        return highlight;
    }

    public ColorItem getContourItem() {
        return contour;
    }

    public ColorItem getHighlightItem() {
        return highlight;
    }

    public ColorItem getFaceContour() {
        return contour;
    }

    public ColorItem getFaceHighlight() {
        return highlight;
    }

    public ColorListItem getHairDyeItem() {
        // All the hair dye getters and setters below read or write this one field.
        return hairDye;
    }

    public void setHairDyeItem(ColorListItem item) {
        this.hairDye = item;
    }

    public ColorListItem getHairDye() {
        return hairDye;
    }

    public ColorListItem getHairDyeSetting() {
        return hairDye;
    }

    public void setHairDyeSetting(ColorListItem item) {
        this.hairDye = item;
    }

    public ColorListItem getHairDyeData() {
        return hairDye;
    }

    public void setHairDyeData(ColorListItem item) {
        this.hairDye = item;
    }

    public ColorListItem getColorListItem() {
        return hairDye;
    }

    public TextureItem getTextureItem() {
        // Gives null when the face art slot is not a TextureItem.
        return typed(BeautyMode.FACE_ART, TextureItem.class);
    }

    public void setTextureItem(TextureItem item) {
        setColorSlot(BeautyMode.FACE_ART, item);
    }

    public TextureItem getFaceArt() {
        return getTextureItem();
    }

    public TextureItem getFaceArtData() {
        return getTextureItem();
    }

    public TextureItem getMustache() {
        // Reads the MUSTACHE slot, where applyLook also stores a TextureItem.
        return typed(BeautyMode.MUSTACHE, TextureItem.class);
    }

    public EditData getDoubleEyelid() {
        // Gives null unless the slot is the nested EditData class.
        return typed(BeautyMode.DOUBLE_EYELID, EditData.class);
    }

    public EditData getDoubleEyelidData() {
        return getDoubleEyelid();
    }

    public void setDoubleEyelidData(EditData data) {
        setColorSlot(BeautyMode.DOUBLE_EYELID, data);
    }

    public WigSetting getWigSetting() {
        // Also matches WigItem.
        return typed(BeautyMode.WIG, WigSetting.class);
    }

    public void setWigSetting(WigSetting setting) {
        setColorSlot(BeautyMode.WIG, setting);
    }

    public WigItem getWig() {
        WigSetting s = getWigSetting();
        // Works like getEyeContact: a plain WigSetting is wrapped in a new WigItem copy, so
        // changes to the result do not reach the stored setting.
        return s == null || s instanceof WigItem ? (WigItem) s : new WigItem(s);
    }

    public WigSetting getWigData() {
        return getWigSetting();
    }

    public EyeWearEditData getEyeWear() {
        // A slot of another accessory class under EYE_WEAR gives null.
        return typed(BeautyMode.EYE_WEAR, EyeWearEditData.class);
    }

    public EyeWearEditData getEyewearSetting() {
        return getEyeWear();
    }

    public void setEyeWearData(EyeWearEditData data) {
        setColorSlot(BeautyMode.EYE_WEAR, data);
    }

    public EyeWearEditData getEyeWearData() {
        return getEyeWear();
    }

    public HairBandEditData getHairBand() {
        return typed(BeautyMode.HAIR_BAND, HairBandEditData.class);
    }

    public HairBandEditData getHairbandSetting() {
        return getHairBand();
    }

    public HairBandEditData getHairBandData() {
        return getHairBand();
    }

    public void setHairBandData(HairBandEditData data) {
        setColorSlot(BeautyMode.HAIR_BAND, data);
    }

    public NecklaceEditData getNecklace() {
        return typed(BeautyMode.NECKLACE, NecklaceEditData.class);
    }

    public NecklaceEditData getNecklaceSetting() {
        return getNecklace();
    }

    public void setNecklaceData(NecklaceEditData data) {
        setColorSlot(BeautyMode.NECKLACE, data);
    }

    public NecklaceEditData getNecklaceData() {
        return getNecklace();
    }

    public EarringsEditData getEarrings() {
        // Gives null unless the slot is EarringsEditData.
        return typed(BeautyMode.EARRINGS, EarringsEditData.class);
    }

    public EarringsEditData getEarringsSetting() {
        return getEarrings();
    }

    public void setEarringsData(EarringsEditData data) {
        setColorSlot(BeautyMode.EARRINGS, data);
    }

    public EarringsEditData getEarringsData() {
        return getEarrings();
    }

    public HatEditData getHat() {
        return typed(BeautyMode.HAT, HatEditData.class);
    }

    public HatEditData getHatSetting() {
        return getHat();
    }

    public HatEditData getHatData() {
        return getHat();
    }

    public void setHatData(HatEditData data) {
        setColorSlot(BeautyMode.HAT, data);
    }

    // ---- item ids by body part (the restricted-item check of the detail dialog) ----

    private String patternOf(BeautyMode mode) {
        ColorSlotBase slot = getColorSlot(mode);
        // Gives "" when the mode has no slot.
        return slot == null ? "" : slot.getPatternGuid();
    }

    public String getEyeId() {
        return patternOf(BeautyMode.EYE_SHADOW);
    }

    public String getFaceId() {
        // Goes through getColorSlot, so it gives the contour's pattern, or the highlight's when
        // there is no contour.
        return patternOf(BeautyMode.FACE_CONTOUR);
    }

    public String getNoseId() {
        // CONTOUR_NOSE is not in EDITABLE_MODES, so this gives "" unless a slot was stored for it
        // through setColorSlot.
        return patternOf(BeautyMode.CONTOUR_NOSE);
    }

    public String getHairId() {
        // Reads the hair dye field through getColorSlot.
        return patternOf(BeautyMode.HAIR_DYE);
    }

    public String getBodyId() {
        return patternOf(BeautyMode.NECKLACE);
    }

    public String getSkinId() {
        return patternOf(BeautyMode.SKIN_TONER);
    }

    public String getNailId() {
        return patternOf(BeautyMode.FACE_ART_LAYER_2);
    }

    public String getCostumeId() {
        return patternOf(BeautyMode.HAT);
    }

    public String getLipId() {
        return patternOf(BeautyMode.LIP_STICK);
    }

    public String getAccessoryId() {
        return patternOf(BeautyMode.EYE_WEAR);
    }

    public String getBrowId() {
        return patternOf(BeautyMode.EYE_BROW);
    }

    public String getSlotA() {
        return patternOf(BeautyMode.EYE_LINES);
    }

    public String getSlotB() {
        return patternOf(BeautyMode.EYE_LASHES);
    }

    public String getSlotC() {
        return patternOf(BeautyMode.EYE_CONTACT);
    }

    public String getSlotD() {
        return patternOf(BeautyMode.BLUSH);
    }

    public String getSlotE() {
        return patternOf(BeautyMode.WIG);
    }

    public String getSlotF() {
        return patternOf(BeautyMode.EARRINGS);
    }

    public String getSlotG() {
        return patternOf(BeautyMode.HAIR_BAND);
    }

    public String getMakeupId() {
        // Stays "" until set.
        return makeupId;
    }

    public void setMakeupId(String makeupId) {
        // A non-empty makeup id makes isSpecial true.
        this.makeupId = nullToEmpty(makeupId);
    }

    // ---- look and flags ----

    /**
     * Puts the look's effects into this edit, one setting per effect mode (pattern, palette and
     * colours of the effect, its strength that of its colours), each in the form its room reads:
     * eye colour as the state, a face contour's first effect as the contour and its second as the
     * highlight, a face art's effects as the patterns of one texture; a product's shade with its
     * product. Modes the look has no effect for keep the setting of current (when given) or are
     * cleared.
     */
    public DataEditCenter applyLook(YMKPrimitiveData.PrimitiveKind look, DataEditCenter current) {
        // Everything is cleared first, so none of this model's earlier settings survive; only
        // current and the look feed the result.
        slots.clear();
        hairDye = null;
        // current's state, contour and highlight are copied, so changes to the result do not reach
        // current.
        state = current == null ? null : copySlot(current.state);
        contour = current == null || current.contour == null ? null : new ColorItem(current.contour);
        highlight = current == null || current.highlight == null ? null : new ColorItem(current.highlight);
        if (current != null) {
            for (BeautyMode mode : current.getBeautyModes()) {
                ColorSlotBase s = current.getColorSlot(mode);
                // A slot that is current's state is replaced by the state copied above, which
                // keeps the state and its slot one object, as setState does. For FACE_CONTOUR,
                // getColorSlot gives the contour or highlight, which is then put into the map
                // under that mode.
                setColorSlot(mode, s == current.state ? state : copySlot(s));
            }
        }
        if (look == null) {
            // With no look, the result is a copy of current's settings, or an empty edit when
            // there is no current; the look id is left as it was.
            return this;
        }
        ColorItem lookContour = null;
        // One TextureItem per texture mode, so several face art effects join into one setting.
        Map<BeautyMode, TextureItem> textures = new EnumMap<>(BeautyMode.class);
        // Effects are handled in the order the look gives them; that order decides which contour
        // effect becomes the contour and which texture effect creates the setting.
        for (YMKPrimitiveData.Effect effect : face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.getEffectsOfLook(look)) {
            BeautyMode mode = effect.getBeautyMode();
            // newSetting picks the class that the mode's getters look for, for example a
            // PatternItem for eye shadow and a ColorItem for face contour.
            ColorSlotBase slot = newSetting(mode);
            // Pattern and palette come from the effect, with null turned into "".
            slot.patternGuid = nullToEmpty(effect.patternGuid);
            slot.paletteGuid = nullToEmpty(effect.getItemGuid());
            // These are direct field writes; the colours come from the effect as a new list.
            slot.colors = new ArrayList<>(effect.getColorEntries());
            // The product of a product's shade, by which its room picks the product.
            String skuGuid = face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils.getSkuGuid(slot.paletteGuid);
            if (!TextUtils.isEmpty(skuGuid)) {
                // The SKU stays null when the palette gives no SKU guid.
                slot.sku = SkuManager3.getInstance().getSku(skuGuid, false);
            }
            // A wig's strength is written inverted (see TemplateBuilder.toEffects).
            int intensity = slot.colors.isEmpty() ? 0 : slot.colors.get(0).getIntensity();
            // A wig colour with intensity 30 gives a strength of 70, while any other mode keeps
            // 30. Without colours the intensity is 0, so a wig then gets 100.
            slot.intensity = mode == BeautyMode.WIG ? 100 - intensity : intensity;
            if (mode == BeautyMode.EYE_CONTACT) {
                // The eye colour item becomes both the state and the EYE_CONTACT slot in one step.
                setState(slot);
            } else if (mode == BeautyMode.FACE_CONTOUR && lookContour == null) {
                // The look's first contour effect replaces current's contour. newSetting gives a
                // ColorItem for this mode, which is what makes the cast hold.
                contour = lookContour = (ColorItem) slot;
            } else if (mode == BeautyMode.FACE_CONTOUR) {
                // The second contour effect replaces the highlight, and any later one overwrites
                // it again; a look with only one contour effect keeps current's highlight.
                highlight = (ColorItem) slot;
            } else if (slot instanceof TextureItem) {
                // The first effect of a texture mode becomes that mode's setting. Later effects
                // add only their pattern guid to it, so their palette and colours are dropped.
                TextureItem art = textures.containsKey(mode) ? textures.get(mode) : (TextureItem) slot;
                textures.put(mode, art);
                art.addPatternId(slot.patternGuid);
                // Stores the same object again for later effects of the mode.
                setColorSlot(mode, art);
            } else {
                // For any other mode, the look's setting replaces the one copied from current.
                setColorSlot(mode, slot);
            }
        }
        // The look id is set only when a look was given, after all its effects have been handled.
        setLookId(look.getGuid());
        return this;
    }

    /** An empty setting of the type the mode's room reads. */
    private static ColorSlotBase newSetting(BeautyMode mode) {
        // A face contour, and any mode not listed here, gets a ColorItem.
        switch (mode) {
            case HAIR_DYE: return new ColorListItem();
            case LIP_STICK: return new LipstickSlot();
            case EYE_SHADOW: return new PatternItem();
            case EYE_BROW: return new EditPatternInfo();
            // The cast picks the DataEditState(SkuMetadata) constructor over the copy constructor,
            // since both would accept null.
            case SKIN_TONER: return new DataEditState((SkuMetadata) null);
            case EYE_CONTACT: return new EyeContactItem();
            case FACE_ART: case MUSTACHE: return new TextureItem();
            case WIG: return new WigItem();
            // An empty double eyelid: no pattern, strength 0 and no colour.
            case DOUBLE_EYELID: return new EditData(null, 0, null);
            case EYE_WEAR: return new EyeWearEditData(null, null, null, false);
            case HAIR_BAND: return new HairBandEditData(null, null, null, false);
            case NECKLACE: return new NecklaceEditData(null, null, null, false);
            case HAT: return new HatEditData(null, null, null, false);
            case EARRINGS: return new EarringsEditData(null, null, null, null, false, false, false, false);
            default: return new ColorItem();
        }
    }

    /** The edit a look gives on top of current (null: on an empty edit). */
    public static DataEditCenter getLook(YMKPrimitiveData.PrimitiveKind look, DataEditCenter current) {
        // Always starts from a new, empty model, so current itself is not changed.
        return new DataEditCenter().applyLook(look, current);
    }

    /** The edit of the look with the guid (an empty edit for an unknown look). */
    public static DataEditCenter forLook(String lookGuid, DataEditCenter current) {
        // The look is found by guid and passed on as it comes back.
        return getLook(face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.getLookById(lookGuid), current);
    }

    /** The settings of every mode that has one. */
    public Map<BeautyMode, ColorSlotBase> getMakeupSettings() {
        Map<BeautyMode, ColorSlotBase> settings = new EnumMap<>(BeautyMode.class);
        for (BeautyMode mode : getBeautyModes()) {
            // FACE_CONTOUR maps to the contour or the highlight, and HAIR_DYE to the hair dye
            // field, just as getColorSlot gives them.
            settings.put(mode, getColorSlot(mode));
        }
        return settings;
    }

    /** The eyebrow's pattern edit, which goes with the eyebrow palette when it is saved. */
    public EditPatternInfo getExtraSetting() {
        return getEditPatternInfo();
    }

    public String getLookId() {
        return lookGuid;
    }

    public void setLookId(String lookGuid) {
        // Null becomes "".
        this.lookGuid = nullToEmpty(lookGuid);
    }

    public void setLookId(int lookId) {
        // For example, 12 is stored as "12".
        this.lookGuid = String.valueOf(lookId);
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /**
     * True when the edit carries a look while the consultation ghost mode is on: such a result is
     * shown made up only, without the before photo.
     */
    public boolean isGhostLook() {
        // Reads the ghost mode on each call, so the answer follows any change to it; an edit
        // without a look is never a ghost look.
        return !lookGuid.isEmpty() && face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit.isGhostMode();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        // Null becomes "".
        this.guid = nullToEmpty(guid);
    }

    public void setTryoutEvent(face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent event) {
        // Kept as given; the copy constructor does not carry it over.
        this.tryoutEvent = event;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Null becomes "".
        this.version = nullToEmpty(version);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Any int is stored, including the default of -1.
        this.level = level;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public float getPreferredStrength() {
        return preferredStrength;
    }

    public void setPreferredStrength(float preferredStrength) {
        this.preferredStrength = preferredStrength;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    /** The face the edit is for: its index on the photo. */
    public Integer getFaceData() {
        // faceIndex is autoboxed, so this never gives null; it stays -1 until a face is set.
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public int getEyeEnlargerIntensity() {
        return eyeEnlargerIntensity;
    }

    public void setEyeEnlargerIntensity(int value) {
        this.eyeEnlargerIntensity = value;
    }

    public int getFaceReshaperIntensity() {
        return faceReshaperIntensity;
    }

    public void setFaceReshaperIntensity(int value) {
        this.faceReshaperIntensity = value;
    }

    public int getSkinSmoothIntensity() {
        return skinSmoothIntensity;
    }

    public void setSkinSmoothIntensity(int value) {
        this.skinSmoothIntensity = value;
    }

    public int getTeethWhitenIntensity() {
        return teethWhitenIntensity;
    }

    public void setTeethWhitenIntensity(int value) {
        this.teethWhitenIntensity = value;
    }

    public int getShineRemovalIntensity() {
        return shineRemovalIntensity;
    }

    public void setShineRemovalIntensity(int value) {
        this.shineRemovalIntensity = value;
    }

    public int getEyeSparkleIntensity() {
        return eyeSparkleIntensity;
    }

    public void setEyeSparkleIntensity(int value) {
        this.eyeSparkleIntensity = value;
    }

    public int getNoseEnhanceIntensity() {
        return noseEnhanceIntensity;
    }

    public void setNoseEnhanceIntensity(int value) {
        this.noseEnhanceIntensity = value;
    }

    public float getEyeBagRemovalIntensity() {
        return eyeBagRemovalIntensity;
    }

    public void setEyeBagRemovalIntensity(float value) {
        this.eyeBagRemovalIntensity = value;
    }

    /** Whether red-eye removal is on; null when it was never set. */
    public Boolean getRedEyeRemoval() {
        return redEyeRemoval;
    }

    public void setRedEyeRemoval(Boolean on) {
        this.redEyeRemoval = on;
    }

    /** Whether blemish removal is on; null when it was never set. */
    public Boolean getBlemishRemoval() {
        return blemishRemoval;
    }

    public void setBlemishRemoval(Boolean on) {
        this.blemishRemoval = on;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isFromPrimitive() {
        return fromPrimitive;
    }

    public void setFromPrimitive(boolean fromPrimitive) {
        this.fromPrimitive = fromPrimitive;
    }

    public com.pf.makeupcam.camera.EffectSettings getSettings() {
        return settings;
    }

    public void setSettings(com.pf.makeupcam.camera.EffectSettings settings) {
        this.settings = settings;
    }

    /** True if the edit is to be saved as a look. */
    public boolean isSaveToLook() {
        return saveToLook;
    }

    public void setSaveToLook(boolean saveToLook) {
        this.saveToLook = saveToLook;
    }

    /** The save event of the export this edit is being saved by (its features are recorded into it). */
    private face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSaveEvent saveEvent;

    public void setSaveEvent(face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSaveEvent saveEvent) {
        // Kept as given; copies start without it.
        this.saveEvent = saveEvent;
    }

    /** Settings that can still be edited in the photo editor (not a temporary preview). */
    public boolean isEditable() {
        // The opposite of temporary.
        return !temporary;
    }

    public boolean isEnabled() {
        // True when at least one mode has a setting; it walks all modes on each call.
        return !getBeautyModes().isEmpty();
    }

    /** The edit as it is now (this model). */
    public DataEditCenter getCurrentState() {
        // Gives this model itself, not a copy.
        return this;
    }

    /** Where the applied look came from (the looks panel's source), or null. */
    public Object getLookSource() {
        return lookSource;
    }

    public void setLookSource(Object lookSource) {
        this.lookSource = lookSource;
    }

    /** The look's template key of a look applied in the live camera, or "". */
    public String getTemplate() {
        // Gives the same value as getLookId.
        return lookGuid;
    }

    /** A look applied in the live camera (it came from the camera's makeup spec). */
    public boolean hasLiveLook() {
        // Needs both the primitive flag and a non-empty look guid.
        return fromPrimitive && !TextUtils.isEmpty(lookGuid);
    }

    public boolean isLiveCamera() {
        // Gives the same value as isFromPrimitive.
        return fromPrimitive;
    }

    public boolean isLivePreview() {
        // True only while both fromPrimitive and temporary are set.
        return fromPrimitive && temporary;
    }

    /** An edit of the special (event) look. */
    public boolean isSpecial() {
        // A makeup id of "" gives false.
        return !TextUtils.isEmpty(makeupId);
    }

    /** The free-trial popup of the look: the look guid of a restricted look, else "". */
    public String getFreeTrialPopupId() {
        // Uses the same prefix check as isRestrictedItem, so an unrestricted or empty look guid
        // gives "".
        return isRestrictedItem(lookGuid) ? lookGuid : "";
    }

    private static String nullToEmpty(String s) {
        // Every string setter here uses this, so null and "" read the same afterwards.
        return s == null ? "" : s;
    }

    static boolean sameColors(List<YMKPrimitiveData.ColorEntry> a, List<YMKPrimitiveData.ColorEntry> b) {
        // Both lists must be non-null; the constructors and setColors keep slot colour lists that
        // way. Lists of different sizes never match.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            YMKPrimitiveData.ColorEntry x = a.get(i);
            YMKPrimitiveData.ColorEntry y = b.get(i);
            // The same entry object, or two nulls, matches without checking any fields.
            if (x == y) {
                continue;
            }
            // Entries match by colour and intensity only, so one colour at intensity 50 differs
            // from the same colour at 60; other fields of the entries are not compared.
            if (x == null || y == null || x.getColor() != y.getColor() || x.getIntensity() != y.getIntensity()) {
                return false;
            }
        }
        return true;
    }
}
