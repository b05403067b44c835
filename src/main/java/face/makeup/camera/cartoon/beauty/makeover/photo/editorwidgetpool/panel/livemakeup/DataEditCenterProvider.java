/*
 * Builds a DataEditCenter snapshot of the live camera's makeup by reading
 * MakeupSpecManager.getCurrent() one beauty mode at a time. buildEditData walks every BeautyMode
 * and, for each enabled mode that qualifies, calls a per-mode getter; most of those getters start
 * from getColorSlot, which gathers ids, copied colors, intensity and cached SKU metadata. SKU
 * metadata lives in a static three-level map keyed by manager instance, then mode, then sub type.
 * setSkuMetadata and getSkuMetadata both resolve through getCurrentModeMap, so they only see
 * entries for whichever manager is current at call time. keepCurrentSpec trims that map to the
 * primary manager before the other managers are released, and clearCache empties the current
 * manager's entry and resets it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pf.common.util.ViewHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EyeShadowSpec;
import com.pf.makeupcam.camera.HairDyeSpec;
import com.pf.makeupcam.camera.MakeupColor;
import com.pf.makeupcam.camera.MakeupSpec;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.ColorSlotBase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.EditPatternInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.LipstickEditData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.ShimmerData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Builds DataEditCenter snapshots from the current live makeup state and keeps SKU metadata per makeup instance.
public class DataEditCenterProvider {
    /**
     * Shared by every method here: manager, then beauty mode, then sub type, then metadata.
     * Entries are added lazily by getCurrentModeMap, even on reads, and outer keys are removed
     * only by keepCurrentSpec.
     */
    private static final Map<MakeupSpecManager, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> cache = new HashMap<>();

    /**
     * getCurrentModeMap creates the entry if it is missing, so the current manager keeps its key
     * with an empty map, and later setSkuMetadata calls reuse that map.
     */
    public static void clearCache() {
        getCurrentModeMap().clear();
        MakeupSpecManager.getCurrent().reset();
    }

    public static void keepCurrentSpec() {
        // The primary manager's map must be read before the clear below, because the clear drops
        // every entry, the primary's included.
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> modeMap = cache.get(MakeupSpecManager.getPrimary());

        cache.clear();

        // When the primary never had metadata, the cache stays empty rather than holding a null
        // value.
        if (modeMap != null) {
            cache.put(MakeupSpecManager.getPrimary(), modeMap);
        }

        // Runs after the trim, so the cache ends up holding at most the primary manager's entry.
        MakeupSpecManager.releaseOthers();
    }

    /**
     * Returns null when the manager has no eye shadow colors, or when its eye shadow spec is not
     * an EyeShadowSpec.
     */
    public static DataEditCenter.PatternItem getEyeShadowItem() {
        if (MakeupSpecManager.getCurrent().getColors(BeautyMode.EYE_SHADOW) == null) {
            return null;
        }

        if (!(MakeupSpecManager.getCurrent().getSpec(BeautyMode.EYE_SHADOW) instanceof EyeShadowSpec)) {
            return null;
        }

        // Lists.transform returns a lazy view, so toPatternEntry runs each time an element is
        // read, against the spec's colour list as it is at that moment.
        List<PatternItem.PatternEntry> ret = Lists.transform(
                ((EyeShadowSpec) MakeupSpecManager.getCurrent().getSpec(BeautyMode.EYE_SHADOW)).getColors(),
                new Function<EyeShadowSpec.PaletteColor, PatternItem.PatternEntry>() {
                    @Override
                    public PatternItem.PatternEntry apply(EyeShadowSpec.PaletteColor input) {
                        return toPatternEntry(input);
                    }
                });

        return new PatternItem(getSkuMetadata(BeautyMode.EYE_SHADOW), ret);
    }

    /**
     * Copies colour, intensity and the three shimmer values of one palette colour into a pattern
     * entry.
     */
    private static PatternItem.PatternEntry toPatternEntry(EyeShadowSpec.PaletteColor input) {
        ViewHelper.checkNotNull(input);
        return new PatternItem.PatternEntry(
                input.getColor(),
                input.getIntensity(),
                input.getShimmerColor(),
                input.getShimmerIntensity(),
                input.getShimmerGranularity());
    }

    /** The key of a mode's palette feature: the mode's name, followed by the sub type's unless it is NONE. */
    public static String getFeatureKey(BeautyMode mode, ItemSubType subType) {
        // Examples: (EYE_SHADOW, NONE) gives "EYE_SHADOW" and (FACE_CONTOUR, HIGHLIGHT) gives
        // "FACE_CONTOUR_HIGHLIGHT". A null sub type is treated like NONE.
        return subType == null || subType == ItemSubType.NONE ? mode.name() : mode.name() + "_" + subType.name();
    }

    /**
     * The live eye shadow's palette colours as a palette feature; null when the eye shadow's state
     * is not a MakeupColor.
     */
    public static DataEditCenter.PaletteFeature getEyeShadowFeature() {
        Object state = MakeupSpecManager.getCurrent().getMakeupState(BeautyMode.EYE_SHADOW);
        if (!(state instanceof MakeupColor)) {
            return null;
        }
        List<DataEditCenter.PaletteFeature.ColorEntry> entries = new ArrayList<>();
        // One entry per palette colour, in the state's order. Each entry keeps the colour's
        // pattern id, palette id, colour index, position index and colour list.
        for (MakeupColor.PaletteColor color : ((MakeupColor) state).getPaletteColors()) {
            entries.add(new DataEditCenter.PaletteFeature.ColorEntry(color.getPatternId(), color.getPaletteId(),
                    color.getColorIndex(), color.getIndex(), color.getColors()));
        }
        return new DataEditCenter.PaletteFeature(getFeatureKey(BeautyMode.EYE_SHADOW, ItemSubType.NONE), entries);
    }

    /**
     * Eye lines, eye lashes and blush need nothing beyond the shared colour slot.
     */
    public static ColorSlotBase getEyeLines() {
        return getColorSlot(BeautyMode.EYE_LINES);
    }

    public static ColorSlotBase getEyeLashes() {
        return getColorSlot(BeautyMode.EYE_LASHES);
    }

    public static ColorSlotBase getBlush() {
        return getColorSlot(BeautyMode.BLUSH);
    }

    /**
     * Follows the same steps as getColorSlot, then adds gloss and shimmer values that LipstickDao
     * looks up by the selected pattern id and palette id.
     */
    public static DataEditCenter.LipstickEditData getLipstick() {
        List<ColorEntry> list = new ArrayList<>();
        List<ColorEntry> colorEntries = MakeupSpecManager.getCurrent().getColors(BeautyMode.LIP_STICK);

        if (colorEntries != null) {
            list.addAll(colorEntries);
        }

        int defaultColor;

        // Intensity comes from the first colour entry; for example, entries with intensities 60
        // and 40 give 60. A null or empty list falls back to the mode default, and so does a first
        // intensity of -1, through the ternary below.
        if (!CollectionUtils.isEmpty((Collection<?>) colorEntries)) {
            defaultColor = colorEntries.get(0).getIntensity();
        } else {
            defaultColor = MakeupSpecManager.getDefaultIntensity(BeautyMode.LIP_STICK);
        }

        String selectedId = MakeupSpecManager.getCurrent().getPatternId(BeautyMode.LIP_STICK);
        // The palette id does two jobs: it is the sub id for the effects query, and it is the key
        // for the lipstick style lookup.
        String subId = MakeupSpecManager.getCurrent().getPaletteId(BeautyMode.LIP_STICK);
        MakeupPattern.MakeupEffects makeupEffects = LipstickDao.queryEffects(DatabaseAccessor.getReadableDatabase3(), selectedId, subId);

        return new LipstickEditData(
                getSkuMetadata(BeautyMode.LIP_STICK),
                selectedId,
                subId,
                getLipstickStyleId(BeautyMode.LIP_STICK, MakeupSpecManager.getCurrent().getPaletteId(BeautyMode.LIP_STICK)),
                list,
                defaultColor == -1 ? MakeupSpecManager.getDefaultIntensity(BeautyMode.LIP_STICK) : defaultColor,
                makeupEffects.getGlossValue(),
                new ShimmerData
                        (makeupEffects.getShimmerColorValue(),
                         makeupEffects.getShimmerIntensityValue(),
                         makeupEffects.getShimmerGranularityValue(),
                         makeupEffects.getShimmerDensityValue()));
    }

    /**
     * Gathers the common slot data for one mode. Colours are copied into a fresh list, so later
     * edits to the result do not change the manager's list. Intensity resolves as follows: a null
     * or empty list, or a first entry whose intensity is -1, gives getDefaultIntensity(mode);
     * otherwise the first entry's intensity is used. The style id is non-null only for LIP_STICK.
     */
    private static ColorSlotBase getColorSlot(BeautyMode mode) {
        List<ColorEntry> list = new ArrayList<>();
        List<ColorEntry> l = MakeupSpecManager.getCurrent().getColors(mode);

        if (l != null) {
            list.addAll(l);
        }

        int defaultColor;

        if (!CollectionUtils.isEmpty((Collection<?>) l)) {
            defaultColor = l.get(0).getIntensity();
        } else {
            defaultColor = MakeupSpecManager.getDefaultIntensity(mode);
        }

        return new ColorSlotBase(
                getSkuMetadata(mode),
                MakeupSpecManager.getCurrent().getPatternId(mode),
                MakeupSpecManager.getCurrent().getPaletteId(mode),
                MakeupSpecManager.getCurrent().getSubPaletteId(mode),
                getLipstickStyleId(mode, MakeupSpecManager.getCurrent().getPaletteId(mode)),
                list,
                defaultColor == -1 ? MakeupSpecManager.getDefaultIntensity(mode) : defaultColor);
    }

    /**
     * Every mode other than LIP_STICK gets a null style id. For lipstick, the palette id is looked
     * up, and the result is null when no style is stored for it.
     */
    private static String getLipstickStyleId(BeautyMode mode, String subId) {
        if (mode != BeautyMode.LIP_STICK) {
            return null;
        }

        LipstickStyle lipstickStyleFromDb = PanelDataCenter.getLipstickStyleFromDb(subId);

        return lipstickStyleFromDb != null ? lipstickStyleFromDb.getStyleGuid() : null;
    }

    /**
     * Reuses the colour slot but drops the sub-palette id and style id, and adds the manager's
     * eyebrow parameters.
     */
    public static EditPatternInfo getEyeBrow() {
        ColorSlotBase ret = getColorSlot(BeautyMode.EYE_BROW);
        return new EditPatternInfo(ret.getSkuMetadata(), ret.getPatternId(), ret.getPaletteId(), ret.getColors(), ret.getIntensity(), MakeupSpecManager.getCurrent().getEyebrowParams());
    }

    /**
     * Builds its own copy of the eye contact colours, or an empty list when the manager has none,
     * and adds the eye contact parameters.
     */
    public static DataEditCenter.EyeContactEditData getEyeContact() {
        ColorSlotBase ret = getColorSlot(BeautyMode.EYE_CONTACT);
        List<ColorEntry> colors = MakeupSpecManager.getCurrent().getColors(BeautyMode.EYE_CONTACT);
        return new DataEditCenter.EyeContactEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(),
                ret.getPaletteId(),
                colors == null ? new ArrayList<ColorEntry>() : new ArrayList<ColorEntry>(colors),
                ret.getIntensity(),
                MakeupSpecManager.getCurrent().getEyeContactParams());
    }

    /**
     * Carries the palette id but no pattern id. The foundation intensity mode is always NORMAL
     * here.
     */
    public static DataEditCenter.DataEditState getSkinToner() {
        ColorSlotBase ret = getColorSlot(BeautyMode.SKIN_TONER);
        return new DataEditCenter.DataEditState(
                ret.getSkuMetadata(),
                ret.getPaletteId(),
                ret.getColors(),
                ret.getIntensity(), YMKPrimitiveData.FoundationIntensityMode.NORMAL
        );
    }

    /**
     * Collects the pattern id of each given mode, in iteration order. From buildEditData that
     * order is BeautyMode declaration order, and every mode passed in has a non-null pattern id.
     */
    private static DataEditCenter.TextureItem buildColorItems(Iterable<BeautyMode> modeCandidates) {
        DataEditCenter.TextureItem item = new DataEditCenter.TextureItem();
        for (BeautyMode beautyMode : modeCandidates) {
            item.addPatternId(MakeupSpecManager.getCurrent().getPatternId(beautyMode));
        }
        return item;
    }

    /**
     * Like the other accessory getters below, keeps only the SKU metadata and pattern id from the
     * colour slot; the remaining constructor arguments are fixed.
     */
    private static DataEditCenter.EyeWearEditData getEyeWear() {
        ColorSlotBase ret = getColorSlot(BeautyMode.EYE_WEAR);
        return new DataEditCenter.EyeWearEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(),
                null, false);
    }

    private static DataEditCenter.HairBandEditData getHairBand() {
        ColorSlotBase ret = getColorSlot(BeautyMode.HAIR_BAND);
        return new DataEditCenter.HairBandEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(),
                null, false);
    }

    private static DataEditCenter.NecklaceEditData getNecklace() {
        ColorSlotBase ret = getColorSlot(BeautyMode.NECKLACE);
        return new DataEditCenter.NecklaceEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(),
                null, false);
    }

    /**
     * Earrings pass two nulls, two falses and two trues as fixed arguments after the pattern id.
     */
    private static DataEditCenter.EarringsEditData getEarrings() {
        ColorSlotBase ret = getColorSlot(BeautyMode.EARRINGS);
        return new DataEditCenter.EarringsEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(), null, null, false, false, true, true);
    }

    private static DataEditCenter.HatEditData getHat() {
        ColorSlotBase ret = getColorSlot(BeautyMode.HAT);
        return new DataEditCenter.HatEditData(
                ret.getSkuMetadata(),
                ret.getPatternId(), null, false);
    }

    /**
     * The colour slot is built before the spec check. A spec that is not a HairDyeSpec gives null,
     * and buildEditData then stores a null hair dye.
     */
    public static DataEditCenter.ColorListItem getHairDye() {
        ColorSlotBase colorSlotBase = getColorSlot(BeautyMode.HAIR_DYE);
        Object o = MakeupSpecManager.getCurrent().getSpec(BeautyMode.HAIR_DYE);

        if (!(o instanceof HairDyeSpec)) {
            return null;
        }

        HairDyeSpec spec = (HairDyeSpec) o;

        return new DataEditCenter.ColorListItem(colorSlotBase, spec);
    }

    /**
     * HIGHLIGHT selects the highlight target; every other sub type, CONTOUR included, selects the
     * contour target. Returns null when the spec is not a MakeupSpec or the chosen target is
     * missing. Example: a contour target with three colours and an unset primary index gets
     * primary 1; with one colour it gets 0; a highlight target gets 0.
     */
    public static DataEditCenter.ColorItem getFaceContour(ItemSubType subType) {
        ColorSlotBase colorSlotBase = getColorSlot(BeautyMode.FACE_CONTOUR);
        Object o = MakeupSpecManager.getCurrent().getSpec(BeautyMode.FACE_CONTOUR);

        if (!(o instanceof MakeupSpec)) {
            return null;
        }

        MakeupSpec spec = (MakeupSpec) o;
        MakeupSpec.ColorTarget colorTarget;

        if (subType == ItemSubType.HIGHLIGHT) {
            colorTarget = spec.getHighlight();
        } else {
            colorTarget = spec.getContour();
        }

        if (colorTarget == null) {
            return null;
        }

        // Unset indices (-1) default to 0 for highlight or single-color targets, otherwise 1.
        return new DataEditCenter.ColorItem(
                getSkuMetadata(BeautyMode.FACE_CONTOUR, subType) == null ? SkuManager3.perfectMetadata : getSkuMetadata(BeautyMode.FACE_CONTOUR, subType),
                colorTarget.getPatternId(),
                colorTarget.getPaletteId(),
                colorTarget.getColors(),
                colorSlotBase.getIntensity(),
                spec.getStyle(),
                colorTarget.getPrimaryColorIndex() == -1 ? (subType == ItemSubType.HIGHLIGHT || colorTarget.getColors().size() == 1) ? 0 : 1 : colorTarget.getPrimaryColorIndex(),
                colorTarget.getSecondaryColorIndex() == -1 ? (subType == ItemSubType.HIGHLIGHT || colorTarget.getColors().size() == 1) ? 0 : 1 : colorTarget.getSecondaryColorIndex());
    }

    /**
     * These modes are written even when they have no pattern id, because their data comes from
     * intensity or spec rather than from a selected pattern.
     */
    private static boolean isAlwaysIncluded(BeautyMode beautyMode) {
        switch (beautyMode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;
            default:
                return false;
        }
    }

    /** The edit data of what the live camera now shows (see buildEditData). */
    public static DataEditCenter getDataEditCenter() {
        return buildEditData();
    }

    public static DataEditCenter buildEditData() {
        DataEditCenter dataEditCenter = new DataEditCenter();

        // Preferred strength is set before the bypass check, so even a bypassed snapshot carries
        // it.
        if (PreferenceHelper.hasPreferredStrength()) {
            dataEditCenter.setPreferredStrength((float) PreferenceHelper.getPreferredStrength());
        }

        // When the current manager is bypassed, the result holds nothing but the optional
        // preferred strength.
        if (MakeupSpecManager.getCurrent().bypassed) {
            return dataEditCenter;
        }

        if (!TextUtils.isEmpty(MakeupSpecManager.getCurrent().getMakeupId())) {
            dataEditCenter.setMakeupId(MakeupSpecManager.getCurrent().getMakeupId());
        }

        dataEditCenter.setGuid(MakeupSpecManager.getCurrent().getGuid());
        dataEditCenter.setVersion(MakeupSpecManager.getCurrent().getVersion());
        // Any primitive kind other than NONE marks the snapshot as coming from a primitive.
        dataEditCenter.setFromPrimitive(MakeupSpecManager.getCurrent().getPrimitiveKind() != YMKPrimitiveData.PrimitiveKind.NONE);

        dataEditCenter.setSettings(MakeupSpecManager.getCurrent().getSettings());

        Collection<BeautyMode> faceArtCandidateItems = new ArrayList<>();
        BeautyMode[] modes = BeautyMode.values();

        for (BeautyMode mode : modes) {
            // A mode is handled only if it is enabled and is always-included, has a pattern id, or
            // is FACE_CONTOUR. FACE_CONTOUR passes regardless of pattern id, and getFaceContour
            // then yields null for a missing target.
            if (MakeupSpecManager.getCurrent().isEnabled(mode) && (isAlwaysIncluded(mode) || MakeupSpecManager.getCurrent().getPatternId(mode) != null || mode == BeautyMode.FACE_CONTOUR)) {
                switch (mode) {
                    case FACE_RESHAPER:
                        dataEditCenter.setFaceReshaperIntensity(MakeupSpecManager.getCurrent().getIntensity(BeautyMode.FACE_RESHAPER));
                        break;

                    case EYE_ENLARGER:
                        dataEditCenter.setEyeEnlargerIntensity(MakeupSpecManager.getCurrent().getIntensity(BeautyMode.EYE_ENLARGER));
                        break;

                    case SKIN_TONER:
                        dataEditCenter.setSkinToner(getSkinToner());
                        break;

                    case HAIR_DYE:
                        dataEditCenter.setHairDye(getHairDye());
                        break;

                    case EYE_SHADOW:
                        dataEditCenter.setEyeShadow(getEyeShadowItem());
                        break;

                    case EYE_LINES:
                        dataEditCenter.setEyeLines(getEyeLines());
                        break;

                    case EYE_LASHES:
                        dataEditCenter.setEyeLashes(getEyeLashes());
                        break;

                    case BLUSH:
                        dataEditCenter.setBlush(getBlush());
                        break;

                    case LIP_STICK:
                        dataEditCenter.setLipstick(getLipstick());
                        break;

                    case EYE_BROW:
                        dataEditCenter.setEyeBrow(getEyeBrow());
                        break;

                    case EYE_CONTACT:
                        dataEditCenter.setEyeContact(getEyeContact());
                        break;

                    // The two face-art layers are not written one at a time; they are gathered
                    // here and merged into a single TextureItem after the loop.
                    case FACE_ART:
                    case FACE_ART_LAYER_2:
                        faceArtCandidateItems.add(mode);
                        break;

                    case EYE_WEAR:
                        dataEditCenter.setEyeWear(getEyeWear());
                        break;

                    case HAIR_BAND:
                        dataEditCenter.setHairBand(getHairBand());
                        break;

                    case NECKLACE:
                        dataEditCenter.setNecklace(getNecklace());
                        break;

                    case EARRINGS:
                        dataEditCenter.setEarrings(getEarrings());
                        break;

                    case HAT:
                        dataEditCenter.setHat(getHat());
                        break;

                    case FACE_CONTOUR:
                        dataEditCenter.setHighlight(getFaceContour(ItemSubType.HIGHLIGHT));
                        dataEditCenter.setContour(getFaceContour(ItemSubType.CONTOUR));
                        break;

                    // Other enabled modes with a pattern id contribute nothing to the snapshot.
                    default:
                        break;
                }
            }
        }

        // Face art stays unset unless at least one face-art layer qualified.
        if (!faceArtCandidateItems.isEmpty()) {
            dataEditCenter.setFaceArt(buildColorItems(faceArtCandidateItems));
        }

        return dataEditCenter;
    }

    /**
     * Creates and stores an empty EnumMap for the current manager on first access. As a result,
     * even a read such as getSkuMetadata adds a cache entry.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getCurrentModeMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> prodCodeMap = cache.get(MakeupSpecManager.getCurrent());

        if (prodCodeMap == null) {
            prodCodeMap = new EnumMap<>(BeautyMode.class);
            cache.put(MakeupSpecManager.getCurrent(), prodCodeMap);
        }

        return prodCodeMap;
    }

    /**
     * NONE is the sub type that getSkuMetadata(mode), and therefore every getter here except
     * getFaceContour, reads back.
     */
    public static void setSkuMetadata(BeautyMode mode, SkuMetadata metadata) {
        setSkuMetadata(mode, metadata, ItemSubType.NONE);
    }

    /**
     * The sub-type map is created when it is missing and stored back under the mode. Storing the
     * same sub type again overwrites the earlier metadata.
     */
    public static void setSkuMetadata(BeautyMode mode, SkuMetadata metadata, ItemSubType subType) {
        Map<ItemSubType, SkuMetadata> metadataMap = getCurrentModeMap().get(mode);

        if (metadataMap == null) {
            metadataMap = new EnumMap<>(ItemSubType.class);
        }

        metadataMap.put(subType, metadata);

        getCurrentModeMap().put(mode, metadataMap);
    }

    public static SkuMetadata getSkuMetadata(BeautyMode mode) {
        return getSkuMetadata(mode, ItemSubType.NONE);
    }

    /**
     * Returns null when the mode or the sub type was never set for the current manager. Only
     * getFaceContour substitutes a fallback; the other getters pass the null on.
     */
    public static SkuMetadata getSkuMetadata(BeautyMode mode, ItemSubType subType) {
        Map<ItemSubType, SkuMetadata> metadataMap = getCurrentModeMap().get(mode);

        if (metadataMap == null) {
            return null;
        }

        return metadataMap.get(subType);
    }
}
