/*
 * Collects string key/value parameters for a makeup-apply analytics event in the params map
 * inherited from BaseEvent. Static state (source, default look GUID, favorite use and a
 * user-triggered flag) is shared by every instance and read when an event is built, so callers set
 * it before constructing. The feature constructor stamps version, look_guid and source. The static
 * applyFeature overloads then pick a helper by feature; it reads palette and pattern data from
 * PanelDataCenter and writes keys through setters prefixed by the event's feature. finish() adds
 * the common parameters and returns the same event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.pf.common.lang.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All static fields are class-wide, so every event built afterwards sees a change to source, look
 * GUID or favorite use until reset() or a setter changes it again.
 */
public class YMKApplyBaseEvent extends BaseEvent {
    /**
     * Value written under "favorite_use" by putFavoriteUse; reset() and its aliases return it to
     * NO.
     */
    public enum FavoriteUse {
        NO("no"),
        PF_LOOK("pf_look"),
        MY_LOOK("my_look");

        private final String eventValue;

        FavoriteUse(String eventValue) {
            this.eventValue = eventValue;
        }

        public final String getEventValue() {
            return eventValue;
        }
    }

    /**
     * Where the apply happened; the static current source is written under "source" into each
     * event built through the feature constructor.
     */
    public enum Source {
        LIVE_CAM("livecam"),
        RESULT_PAGE("resultpage"),
        PHOTO_PICKER("photo_picker"),
        BARCODE_SCAN("barcode_scan"),
        AI_TRANSFER("ai_transfer"),
        CM_GENERIC("cm_generic"),
        SHADE_FINDER_CAM("shadefinder_cam"),
        ;

        /**
         * This field holds the event value, which is separate from the enum constant's own name()
         * method.
         */
        private final String name;

        Source(String name) {
            this.name = name;
        }

        /**
         * Overwrites any earlier "source" value, so only the latest apply call counts.
         */
        void apply(Map<String, String> params) {
            params.put("source", name);
        }

        /**
         * Removes the key, so the event then carries no source at all.
         */
        void clear(Map<String, String> params) {
            params.remove("source");
        }

        // The subclasses name apply() differently.
        void putSource(Map<String, String> params) { apply(params); }
        void putSourceExtras(Map<String, String> params) { apply(params); }
        void putSourceParams(Map<String, String> params) { apply(params); }
        void putParams(Map<String, String> params) { apply(params); }
        void fillMap(Map<String, String> params) { apply(params); }
    }

    /**
     * Written into look_guid only when an event is constructed, so changing it later does not
     * alter events already built.
     */
    private static String defaultLookGuid = "original";
    /**
     * Package-visible so same-package code can read it directly; applyColorItem also reads it when
     * deciding the shade-finder keys for Foundation.
     */
    static Source source = Source.PHOTO_PICKER;
    /**
     * Picks the key prefix for every feature-specific parameter; it stays null under the
     * eventId-only constructor until setFeature is called.
     */
    private YMKFeatures.EventFeature feature;
    private static FavoriteUse favoriteUse = FavoriteUse.NO;

    /**
     * Only events constructed after this call pick up the new source.
     */
    public static void setSource(Source source) {
        YMKApplyBaseEvent.source = source;

        //若直接更改source，须将YMKSaveEvent的changed初始化
        YMKSaveEvent.setChangeEnabled(false);
    }

    /**
     * volatile makes a write from one thread visible to a later read on another.
     */
    private static volatile boolean userTriggered;

    /** The next apply comes from the user's own action. */
    public static void setUserTriggered() {
        userTriggered = true;
    }

    /** Whether the apply came from the user; reading clears the flag. */
    public static boolean takeUserTriggered() {
        // Read then cleared, so in sequential use one setUserTriggered is reported once: set, take
        // gives true, the next take gives false.
        final boolean triggered = userTriggered;
        userTriggered = false;
        return triggered;
    }

    public static Source getSource() {
        return source;
    }

    /**
     * Adds no version, look_guid or source, and leaves feature unset, so setFeature must run
     * before any feature setter.
     */
    public YMKApplyBaseEvent(String eventId) {
        super(eventId);
    }

    protected YMKApplyBaseEvent(String eventId, YMKFeatures.EventFeature feature) {
        super(eventId);

        this.feature = feature;
        // Goes first because it calls ensureParams, which creates the map if the base left it
        // null, before the puts below.
        this.putVersion();
        params.put("look_guid", defaultLookGuid);
        source.apply(params);
        // The shade_finder flag is added here from the current source; applyColorItem adds it
        // again for Foundation, overwriting the same key.
        if (source == Source.SHADE_FINDER_CAM) {
            putShadeFinder();
        }
    }

    /**
     * Null arguments are skipped and the separator goes only between kept values; join(",", "a",
     * null, "b") gives "a,b", while join(",", "a", "", "b") gives "a,,b".
     */
    public static String join(String separator, String... args) {
        String result = "";

        for (String s : args) {
            if (s != null) {
                if (!result.isEmpty()) {
                    result += separator;
                }

                result += s;
            }
        }

        return result;
    }

    /**
     * Despite its name, this also truncates each value to its last six characters.
     */
    public static String joinWithComma(String... args) {
        return joinTruncated(",", args);
    }

    // Keeps only the last 6 characters of each non-empty value
    public static String joinTruncated(String separator, String... args) {
        // A null array gives an empty string; null and empty elements are dropped before joining,
        // and "abcdefgh" becomes "cdefgh".
        if (args == null) {
            return "";
        }

        ArrayList<String> list = new ArrayList<>();
        for (String s : args) {
            if (!TextUtils.isEmpty(s)) {
                if (s.length() > 6) {
                    s = s.substring(s.length() - 6);
                }

                list.add(s);
            }
        }

        // The list holds no nulls by now, so join's null skipping changes nothing here.
        return join(separator, list.toArray(new String[list.size()]));
    }

    public static void setFavoriteUse(FavoriteUse favoriteUse) {
        YMKApplyBaseEvent.favoriteUse = favoriteUse;
    }

    /**
     * A null argument is ignored and keeps the previous GUID, and "default_original_looks" is
     * stored as "original".
     */
    public static void setDefaultLookGuid(String lookGuid) {
        if (lookGuid != null) {
            if ("default_original_looks".equals(lookGuid)) {
                defaultLookGuid = "original";
            } else {
                defaultLookGuid = lookGuid;
            }
        }
    }

    /**
     * Restores the look GUID and favorite use only; source and the user-triggered flag keep their
     * values.
     */
    public static void reset() {
        defaultLookGuid = "original";

        resetFavoriteUse();
    }

    private static void resetFavoriteUse() {
        favoriteUse = FavoriteUse.NO;
    }

    // Callers name resetFavoriteUse differently: a user's own edit means the look is no longer
    // an unchanged favorite.
    public static void clearApplySource() { resetFavoriteUse(); }
    public static void resetSource() { resetFavoriteUse(); }
    public static void clearCachedState() { resetFavoriteUse(); }
    public static void recordUserApply() { resetFavoriteUse(); }
    public static void markEdited() { resetFavoriteUse(); }

    public static String getDefaultLookGuid() {
        return defaultLookGuid;
    }

    /**
     * Returns the same value as getDefaultLookGuid but with package visibility.
     */
    static String getLookGuid() {
        return defaultLookGuid;
    }

    /**
     * Goes through the same null check and "default_original_looks" mapping as setDefaultLookGuid.
     */
    public static void setLookGuid(String lookGuid) {
        setDefaultLookGuid(lookGuid);
    }

    // The subclasses name applyFeature and setFeature differently.
    static void putFeatureParams(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) { applyFeature(feature, data, event); }
    static void putFeatureParams(YMKFeatures.EventFeature feature, int value, YMKApplyBaseEvent event) { applyFeature(feature, value, event); }
    static void putFeatureParams(YMKFeatures.EventFeature feature, Boolean value, YMKApplyBaseEvent event) { applyFeature(feature, value, event); }
    static void fillFeatureParams(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) { applyFeature(feature, data, event); }

    /**
     * Delegates to setFeature, so the two names have the same effect.
     */
    void setEventFeature(YMKFeatures.EventFeature feature) {
        setFeature(feature);
    }

    /**
     * Wraps one slot as a one-element list so the list overload does all validation and dispatch.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        applyFeature(feature, Collections.singletonList(data), event);
    }

    /**
     * The first switch validates input and the second dispatches it. The highlight and contour
     * group passes the whole list on, while every other feature uses only the first element.
     * Features not listed in the second switch write nothing.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, List<DataEditCenter.ColorSlotBase> dataList, YMKApplyBaseEvent event) {
        if (CollectionUtils.isEmpty(dataList) || event == null) {
            return;
        }

        DataEditCenter.ColorSlotBase data = null;
        // For the highlight and contour group, data stays null and the method returns only when
        // both of the first two entries are null. Every other feature returns when the first entry
        // is null.
        switch (feature) {
            case FaceContourPattern:
            case FaceHighlight:
            case HighlightContour:
                if (CollectionUtils.isEmpty(dataList) || (dataList.get(0) == null && dataList.get(1) == null)) {
                    return;
                }
                break;
            default:
                data = dataList.get(0);
                if (data == null) {
                    return;
                }
                break;
        }

        // Each helper writes keys under the event's current feature prefix, so the event's feature
        // must already match the feature passed here.
        switch (feature) {
            case FaceHighlight:
            case FaceContourPattern:
            case HighlightContour:
                applyHighlightContour(feature, dataList, event);
                break;
            case EyeColor:
            case Wig:
                applyEyeColorOrWig(feature, data, event);
                break;
            case LipColor:
                applyLipColor(feature, data, event);
                break;
            case HairDye:
                applyHairDye(feature, data, event);
                break;
            case EyeShadow:
                applyEyeShadow(feature, data, event);
                break;
            case Eyebrows:
            case Eyelashes:
            case Foundation:
            case Blush:
            case EyeLiner:
                applyColorItem(feature, data, event);
                break;
            case DoubleEyelid:
                applyDoubleEyelid(feature, data, event);
                break;
            case FaceArt:
                applyFaceArt(data, event);
                break;
            default:
                break;
        }
    }

    /**
     * A null value or event is ignored, and only BlemishRemoval and RedEyeRemoval write the yes/no
     * key; every other feature leaves the event unchanged.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, Boolean value, YMKApplyBaseEvent event) {
        if (event == null || value == null) {
            return;
        }

        switch (feature) {
            case BlemishRemoval:
            case RedEyeRemoval:
                event.setYesNo(value);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the value as a string, so 25 gives "25"; for FaceReshaper and EyeEnlarger a value of
     * -1000 is written as "0" instead.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, int value, YMKApplyBaseEvent event) {
        if (event == null) {
            return;
        }

        switch (feature) {
            case EyeSparkle:
            case EyeBagRemoval:
            case SkinSmoothener:
            case ShineRemoval:
            case FaceContour:
            case TeethWhitener:
            case NoseEnhance:
                event.setIntensity(String.valueOf(value));
                break;
            case FaceReshaper:
            case EyeEnlarger:
                event.setIntensity(value == -1000 ? "0" : String.valueOf(value));
                break;
            default:
                break;
        }
    }

    /**
     * The Eyelashes subtype goes in first and does not depend on the palette. A NONE palette then
     * returns with only that parameter written. Otherwise palette colors, pattern, intensity and
     * color count are written, and Foundation under SHADE_FINDER_CAM also gets shade-finder keys.
     */
    private static void applyColorItem(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        if (feature == YMKFeatures.EventFeature.Eyelashes) {
            // A slot without a SKU gives an empty subtype code, which ItemSubType.of resolves for
            // EYE_LASHES; nothing is added when the result is NONE.
            String eyeLashSkuCode = data.getSku() != null ? data.getSku().getSubType() : "";
            ItemSubType subType = ItemSubType.of(BeautyMode.EYE_LASHES, eyeLashSkuCode);
            if (subType != ItemSubType.NONE) {
                event.operationParams(subType.getName());
            }
        }

        String paletteGuid = data.getPaletteId();
        YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPaletteById(paletteGuid);
        // Compared by identity with the NONE sentinel that the lookup returns for an unknown
        // palette.
        if (paletteData == YMKPrimitiveData.PaletteData.NONE) {
            return;
        }

        List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorsOfPalette(paletteData);
        String[] colorCodes = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorCodes[i] = colors.get(i).getColorCode();
        }

        // Reports every color in the palette, not just the selected one, each cut to its last six
        // characters and comma-joined.
        String colorCode = joinWithComma(colorCodes);

        String patternGuid = data.getPatternId();
        float intensity = data.getIntensity();
        // SKU and item GUIDs are written only when the palette carries a SKU GUID; otherwise both
        // keys stay absent.
        if (paletteData.getSkuGuid() != null) {
            String skuGuid = paletteData.getSkuGuid();
            String itemGuid = paletteData.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }

        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorCode);
        event.setPatternGuid(patternGuid);
        // The float is written through String.valueOf, so an intensity of 50 appears as "50.0".
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(colors.size()));

        // Each non-NONE category overwrites "color_matched", so the last one in the returned
        // collection is what the event keeps.
        if (source == Source.SHADE_FINDER_CAM && feature == YMKFeatures.EventFeature.Foundation) {
            event.putShadeFinder();

            for (ShadeFinderUtils.ShadeFinderCategory category : ShadeFinderUtils.getSkuItemCategories(data.getSku().getSkuGuid(), paletteGuid)) {
                event.putColorMatched(category);
            }
        }
    }

    /**
     * Colors come from the slot itself rather than the palette. The method returns before writing
     * anything if there are no color entries or the pattern is unknown. SKU and item GUIDs come
     * from the pattern.
     */
    private static void applyEyeColorOrWig(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        String paletteGuid = data.getPaletteId();
        List<YMKPrimitiveData.ColorEntry> colors = data.getColorEntries();
        if (colors == null) {
            return;
        }

        String[] colorCodes = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorCodes[i] = colors.get(i).getColorCode();
        }

        String colorCode = joinWithComma(colorCodes);

        String patternGuid = data.getPatternId();
        YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternGuid);
        if (patternData == null) {
            return;
        }

        // Wig intensity is written inverted against 100, so a slot intensity of 30 is reported as
        // 70.0.
        float intensity = feature == YMKFeatures.EventFeature.Wig ? 100 - data.getIntensity() : data.getIntensity();
        if (patternData.getSkuGuid() != null) {
            String skuGuid = patternData.getSkuGuid();
            String itemGuid = patternData.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }

        event.setPatternGuid(patternGuid);
        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorCode);
        event.setIntensity(String.valueOf(intensity));
        event.setColorCount(String.valueOf(colors.size()));
    }

    /**
     * The slot must be a ColorListItem. The method builds parallel caret-separated lists, one
     * position per color, of pattern, index, color, intensity, palette, SKU and item values.
     */
    private static void applyHairDye(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        DataEditCenter.ColorListItem listItem = (DataEditCenter.ColorListItem) data;
        List<String> paletteGuidList = listItem.getPaletteIds();
        List<YMKPrimitiveData.PaletteData> palettes = new ArrayList<>();
        for (String paletteGuid : paletteGuidList) {
            palettes.add(PanelDataCenter.getPaletteById(paletteGuid));
        }
        List<Integer> intensityList = listItem.getIndexes();

        List<YMKPrimitiveData.ColorEntry> colorList = listItem.getColorEntries();
        boolean isReversed = listItem.isReversed();

        int count = colorList.size();
        Collection<String> colorCodes = new ArrayList<>();

        String paletteGuidListString = "";
        String patternGuidListString = "";
        String skuGuidListString = "";
        String itemGuidListString = "";
        String intensityListString = "";
        String typeListString = "";

        // A non-empty index override is written as the SKU set GUID and also forces every palette
        // index to 0.
        String skuSetGuid = listItem.getIndexOverride();

        for (int i = 0; i < count; i++) {
            YMKPrimitiveData.ColorEntry color = colorList.get(i);

            // The pattern GUID is listed once per color only when there are several colors; with a
            // single color the list stays empty, and putFeatureParam then drops it.
            if (count > 1) {
                patternGuidListString += (TextUtils.isEmpty(patternGuidListString) ? listItem.getPatternId() : ("^" + listItem.getPatternId()));
            }

            // Without an override the index is the color's position, counted from the end when
            // reversed; three reversed colors give "2^1^0".
            int index = 0;
            if (TextUtils.isEmpty(skuSetGuid)) {
                index = isReversed ? (count - 1 - i) : i;
            }
            typeListString += TextUtils.isEmpty(typeListString) ? index : ("^" + index);

            colorCodes.add(color.getColorCode());

            // Intensities come from getIndexes by position, and a position past the end of that
            // list is written as 0.
            String intensity = String.valueOf(i < intensityList.size() ? intensityList.get(i) : 0);
            intensityListString += TextUtils.isEmpty(intensityListString) ? intensity : ("^" + intensity);

            int paletteIndex = -1;     //colorList 与 paletteGuidList 可以是1对1，1对多, 多对多的关系。需要确定一个color属于哪个paletteGuid.
            // One palette serves every color, while with several palettes color i uses palette i;
            // with no palettes the SKU, item and palette lists get nothing for that color, but the
            // other lists still do.
            if (palettes.size() > 1) {
                paletteIndex = i;
            } else if (palettes.size() == 1) {
                paletteIndex = 0;
            }

            if (paletteIndex == -1) {
                continue;
            }

            YMKPrimitiveData.PaletteData paletteData = palettes.get(paletteIndex);
            // SKU and item values are added only for palettes that carry a SKU GUID, so these
            // lists can be shorter than the color list.
            if (paletteData.getSkuGuid() != null) {
                skuGuidListString += TextUtils.isEmpty(skuGuidListString) ? paletteData.getSkuGuid() : ("^" + paletteData.getSkuGuid());
                itemGuidListString += TextUtils.isEmpty(itemGuidListString) ? paletteData.getItemGuid() : ("^" + paletteData.getItemGuid());
            }
            String paletteGuid = paletteGuidList.get(paletteIndex);
            paletteGuidListString += TextUtils.isEmpty(paletteGuidListString) ? paletteGuid : ("^" + paletteGuid);
        }

        String[] codes = new String[colorCodes.size()];
        colorCodes.toArray(codes);

        // Sets the feature first so every key below gets this feature's prefix.
        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidListString);
        event.setPatternGuidList(patternGuidListString);
        event.setPaletteIndexList(typeListString);
        // Colors are caret-joined, each cut to its last six characters.
        event.setPaletteColorList(joinTruncated("^", codes));
        event.setItemGuidList(itemGuidListString);
        event.setSkuGuidList(skuGuidListString);
        event.setIntensityList(intensityListString);
        event.setColorCount(String.valueOf(count));
        if (!TextUtils.isEmpty(skuSetGuid)) {
            event.setSkuSetGuid(skuSetGuid);
        }
    }

    /**
     * The slot must be a PatternItem whose entries all share one palette. Each entry contributes
     * its pattern, selected index, color, shimmer and intensity, and an out-of-range selected
     * index yields empty color and intensity values.
     */
    private static void applyEyeShadow(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        DataEditCenter.PatternItem patternItem = (DataEditCenter.PatternItem) data;
        String paletteGuidListString = "";
        String patternGuidListString = "";
        String skuGuidListString = "";
        String itemGuidListString = "";
        String intensityListString = "";
        String shimmerIntensityListString = "";
        String paletteIndexList = "";

        String paletteGuid = patternItem.getPaletteId();
        YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPaletteById(paletteGuid);

        List<DataEditCenter.PatternItem.PatternEntry> entries = patternItem.getEntries();
        Collection<String> colorCodes = new ArrayList<>();
        for (int j = 0; j < entries.size(); j++) {
            DataEditCenter.PatternItem.PatternEntry patternEntry = entries.get(j);
            List<YMKPrimitiveData.ColorEntry> colorEntries = patternEntry.getColorEntries();

            patternGuidListString += TextUtils.isEmpty(patternGuidListString) ? patternEntry.getPatternId() : ("^" + patternEntry.getPatternId());
            int selectedIndex = patternEntry.getSelectedIndex();
            paletteIndexList += TextUtils.isEmpty(paletteIndexList) ? selectedIndex : ("^" + selectedIndex);
            colorCodes.add(selectedIndex >= 0 && selectedIndex < colorEntries.size() ? colorEntries.get(selectedIndex).getColorCode() : "");

            String shimmerIntensity = (selectedIndex >= 0 && selectedIndex < colorEntries.size()) ? String.valueOf(colorEntries.get(selectedIndex).getShimmerIntensity()) : "";
            shimmerIntensityListString += TextUtils.isEmpty(shimmerIntensityListString) ? shimmerIntensity : ("^" + shimmerIntensity);

            String intensity = (selectedIndex >= 0 && selectedIndex < colorEntries.size()) ? String.valueOf(colorEntries.get(selectedIndex).getIntensity()) : "";
            intensityListString += TextUtils.isEmpty(intensityListString) ? intensity : ("^" + intensity);

            // Custom items and custom palettes still report pattern, index, color and intensity,
            // but contribute nothing to the SKU, item and palette lists.
            if (patternItem.isCustom() || paletteData.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                continue;
            }

            if (paletteData.getSkuGuid() != null) {
                skuGuidListString += TextUtils.isEmpty(skuGuidListString) ? paletteData.getSkuGuid() : ("^" + paletteData.getSkuGuid());
                itemGuidListString += TextUtils.isEmpty(itemGuidListString) ? paletteData.getItemGuid() : ("^" + paletteData.getItemGuid());
            }

            // The same palette GUID is repeated once for each non-custom entry.
            paletteGuidListString += TextUtils.isEmpty(paletteGuidListString) ? paletteGuid : ("^" + paletteGuid);
        }

        String[] codes = new String[colorCodes.size()];
        colorCodes.toArray(codes);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidListString);
        event.setPatternGuidList(patternGuidListString);
        event.setPaletteIndexList(paletteIndexList);
        event.setPaletteColorList(joinTruncated("^", codes));
        event.setItemGuidList(itemGuidListString);
        event.setSkuGuidList(skuGuidListString);
        event.setIntensityList(intensityListString);
        event.setShimmerIntensityList(shimmerIntensityListString);
        // The count is the number of entries, including those with an out-of-range selection, not
        // the number of distinct colors.
        event.setColorCount(String.valueOf(entries.size()));
    }

    /**
     * When the first two slots have different palettes, FaceHighlight keeps only the first and
     * FaceContourPattern only the second; HighlightContour keeps both. Null slots and slots
     * without a palette or pattern are skipped and not counted.
     */
    private static void applyHighlightContour(YMKFeatures.EventFeature feature, List<DataEditCenter.ColorSlotBase> dataList, YMKApplyBaseEvent event) {
        if (dataList.size() > 1 && dataList.get(0) != null && dataList.get(1) != null &&
                !ObjectUtils.isEqual(dataList.get(0).getPaletteId(), dataList.get(1).getPaletteId())) {
            if (feature == YMKFeatures.EventFeature.FaceHighlight) {      //needs to filter the item...and use index as flag
                dataList = Collections.singletonList(dataList.get(0));
            } else if (feature == YMKFeatures.EventFeature.FaceContourPattern) {
                dataList = Collections.singletonList(dataList.get(1));
            }
        }

        String paletteGuidListString = "";
        String patternGuidListString = "";
        String skuGuidListString = "";
        String itemGuidListString = "";
        String intensityListString = "";
        String typeListString = "";

        int count = 0;
        Collection<String> colorCodes = new ArrayList<>();

        for (int i = 0; i < dataList.size(); i++) {
            DataEditCenter.ColorItem colorItem = (DataEditCenter.ColorItem) dataList.get(i);
            if (colorItem == null || TextUtils.isEmpty(colorItem.getPaletteId()) || TextUtils.isEmpty(colorItem.getPatternId())) {
                continue;
            }

            YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPaletteById(colorItem.getPaletteId());
            paletteGuidListString += TextUtils.isEmpty(paletteGuidListString) ? colorItem.getPaletteId() : ("^" + colorItem.getPaletteId());
            patternGuidListString += TextUtils.isEmpty(patternGuidListString) ? colorItem.getPatternId() : ("^" + colorItem.getPatternId());
            typeListString += TextUtils.isEmpty(typeListString) ? colorItem.getSelectedIndex() : ("^" + colorItem.getSelectedIndex());
            colorCodes.add((colorItem.getSelectedIndex() < colorItem.getColorEntries().size() && colorItem.getSelectedIndex() >= 0) ? colorItem.getColorEntries().get(colorItem.getSelectedIndex()).getColorCode() : "");

            // Palettes without a SKU contribute the placeholder "Perfect", which is stripped
            // below. With one SKU palette and one without, "s1^Perfect" becomes "s1^"; with
            // neither, "Perfect^Perfect" becomes "^", which is not written.
            String itemGuid = TextUtils.isEmpty(paletteData.getSkuGuid()) ? "Perfect" : (paletteData.getItemGuid());
            itemGuidListString += TextUtils.isEmpty(itemGuidListString) || (itemGuid.contains("^")) ? itemGuid : ("^" + itemGuid);
            String skuGuid = TextUtils.isEmpty(paletteData.getSkuGuid()) ? "Perfect" : (paletteData.getSkuGuid());
            skuGuidListString += TextUtils.isEmpty(skuGuidListString) || (skuGuidListString.contains("^")) ? skuGuid : ("^" + skuGuid);
            String intensity = (colorItem.getSelectedIndex() < colorItem.getColorEntries().size() && colorItem.getSelectedIndex() >= 0) ? String.valueOf(colorItem.getColorEntries().get(colorItem.getSelectedIndex()).getIntensity()) : "";
            intensityListString += TextUtils.isEmpty(intensityListString) ? intensity : ("^" + intensity);

            // Counts only the slots that were actually written, so the color count matches the
            // written lists.
            ++count;
        }

        String[] codes = new String[colorCodes.size()];
        colorCodes.toArray(codes);

        event.setFeature(feature);
        event.setPaletteGuidList(paletteGuidListString);
        event.setPatternGuidList(patternGuidListString);
        event.setPaletteIndexList(typeListString);
        event.setPaletteColorList(joinTruncated("^", codes));
        // Each list is written only if something besides placeholders and a lone caret remains.
        if (!TextUtils.isEmpty(itemGuidListString)) {
            String itemGuidWithoutDefault = itemGuidListString.replace("Perfect", "");
            if (!TextUtils.isEmpty(itemGuidWithoutDefault) && !ObjectUtils.isEqual(itemGuidWithoutDefault, "^")) {
                event.setItemGuidList(itemGuidWithoutDefault);
            }
        }
        if (!TextUtils.isEmpty(skuGuidListString)) {
            String skuGuidWithoutDefault = skuGuidListString.replace("Perfect", "");
            if (!TextUtils.isEmpty(skuGuidWithoutDefault) && !ObjectUtils.isEqual(skuGuidWithoutDefault, "^")) {
                event.setSkuGuidList(skuGuidWithoutDefault);
            }
        }
        event.setIntensityList(intensityListString);
        event.setColorCount(String.valueOf(count));
    }

    /**
     * Returns before writing anything when the palette is NONE or the pattern is unknown.
     * Otherwise it writes every palette color, the texture type name when the pattern has one, and
     * the lipstick style looked up from the database for two-color palettes, but only when that
     * style has a non-empty name.
     */
    private static void applyLipColor(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        String paletteGuid = data.getPaletteId();
        YMKPrimitiveData.PaletteData paletteData = PanelDataCenter.getPaletteById(paletteGuid);
        if (paletteData == YMKPrimitiveData.PaletteData.NONE) {
            return;
        }
        List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorsOfPalette(paletteData);
        String[] colorCodes = new String[colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            colorCodes[i] = colors.get(i).getColorCode();
        }

        String colorCode = joinWithComma(colorCodes);

        String patternGuid = data.getPatternId();
        YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternGuid);
        if (patternData == null) {
            return;
        }

        float intensity = data.getIntensity();
        // Left null when the pattern has no texture, and putFeatureParam then drops the key.
        String texture = null;
        if (patternData.getTexture() != null) {
            texture = patternData.getTexture().getType().getName();
        }
        if (paletteData.getSkuGuid() != null) {
            String skuGuid = paletteData.getSkuGuid();
            String itemGuid = paletteData.getItemGuid();
            event.setSkuGuid(skuGuid);
            event.setItemGuid(itemGuid);
        }

        event.setPaletteGuid(paletteGuid);
        event.setColorCode(colorCode);
        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
        event.setTexture(texture);

        if (colors.size() == 2) {
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyleFromDb(paletteGuid);
            if (lipstickStyle != null && !TextUtils.isEmpty(lipstickStyle.getName())) {
                event.setStyle(lipstickStyle.getName());
            }
        }

        event.setColorCount(String.valueOf(colors.size()));
    }

    /**
     * Writes only the pattern GUID and intensity, and only once the pattern is known; the feature
     * argument is not read.
     */
    private static void applyDoubleEyelid(final YMKFeatures.EventFeature feature, final DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        String patternGuid = data.getPatternId();
        YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternGuid);
        if (patternData == null) {
            return;
        }

        float intensity = data.getIntensity();

        event.setPatternGuid(patternGuid);
        event.setIntensity(String.valueOf(intensity));
    }

    /**
     * The slot must be a TextureItem; its texture GUIDs are comma-joined with nulls skipped and no
     * truncation, and written as the pattern GUID.
     */
    private static void applyFaceArt(DataEditCenter.ColorSlotBase data, YMKApplyBaseEvent event) {
        DataEditCenter.TextureItem textureItem = (DataEditCenter.TextureItem) data;
        List<String> guidList = textureItem.getTextures();
        event.setPatternGuid(join(",", guidList.toArray(new String[guidList.size()])));
    }

    /**
     * Changing the feature after some setters have run sends later keys under the new prefix while
     * earlier keys keep the old one.
     */
    public void setFeature(YMKFeatures.EventFeature feature) {
        this.feature = feature;
    }

    /**
     * Creates the map lazily so that puts made before the base has filled params do not fail.
     */
    void ensureParams() {
        if (params == null) {
            params = new HashMap<>();
        }
    }

    /**
     * Null or empty values are dropped, so an absent key rather than an empty one marks missing
     * data; the key is the feature prefix followed by a suffix such as "_intensity".
     */
    private void putFeatureParam(String key, String value) {
        ensureParams();
        if (!(value == null || value.isEmpty())) {
            params.put(feature.getKeyPrefix() + key, value);
        }
    }

    void putVersion() {
        ensureParams();

        // Writing again replaces the same key, so repeated calls leave a single version entry.
        params.put("ver", "7");
    }

    /**
     * Reads the static favorite use at call time; it is not called from the constructor here, and
     * unlike the setters it does not call ensureParams first.
     */
    void putFavoriteUse() {
        params.put("favorite_use", favoriteUse.getEventValue());
    }

    /**
     * Returns this so construction, setters and finish can be chained.
     */
    public YMKApplyBaseEvent finish() {
        addCommonParams(params);
        return this;
    }

    public void setProductId(String value) {
        putFeatureParam("_product_id", value);
    }

    public void setSkuSetGuid(String value) {
        putFeatureParam("_sku_set_guid", value);
    }

    public void setSkuGuid(String value) {
        putFeatureParam("_sku_guid", value);
    }

    public void setColorCount(String value) {
        putFeatureParam("_color_count", value);
    }

    public void setSkuGuidList(String value) {
        putFeatureParam("_sku_guid_list", value);
    }

    public void setItemGuid(String value) {
        putFeatureParam("_item_guid", value);
    }

    public void setItemGuidList(String value) {
        putFeatureParam("_item_guid_list", value);
    }

    public void setColorCode(String value) {
        putFeatureParam("_color_code", value);
    }

    public void setPaletteColorList(String value) {
        putFeatureParam("_palette_color_list", value);
    }

    public void setPaletteGuid(String value) {
        putFeatureParam("_palette_guid", value);
    }

    public void setPaletteGuidList(String value) {
        putFeatureParam("_palette_guid_list", value);
    }

    public void setPaletteIndexList(String value) {
        putFeatureParam("_palette_index_list", value);
    }

    public void setPatternGuid(String value) {
        putFeatureParam("_pattern_guid", value);
    }

    public void setPatternGuidList(String value) {
        putFeatureParam("_pattern_guid_list", value);
    }

    public void setIntensity(String value) {
        putFeatureParam("_intensity", value);
    }

    public void setIntensityList(String value) {
        putFeatureParam("_intensity_list", value);
    }

    public void setShimmerIntensityList(String value) {
        putFeatureParam("_shimmer_intensity_list", value);
    }

    public void setTexture(String value) {
        putFeatureParam("_texture", value);
    }

    /**
     * Always writes "1" or "0", never an empty value, so the key is present once a feature is set.
     */
    public void setYesNo(boolean value) {
        putFeatureParam("_yn", value ? "1" : "0");
    }

    protected void setStyle(String value) {
        putFeatureParam("_style", value);
    }

    private void putShadeFinder() {
        // The same key as in the constructor, so writing it twice leaves one entry.
        params.put("shade_finder", yesNo(true));
    }

    private void putColorMatched(ShadeFinderUtils.ShadeFinderCategory category) {
        // The NONE category writes nothing and leaves any earlier color_matched value in place.
        if (category == ShadeFinderUtils.ShadeFinderCategory.NONE) {
            return;
        }

        params.put("color_matched", category.getEventName());
    }

    /**
     * Resets saving-page state, marks tryout options as user-selected and turns save-change
     * tracking on; setSource turns that tracking back off.
     */
    public static void startEditing() {
        YMKSavingPageEvent.reset();
        YMKTryoutEvent.setUserSelectedOptions(true, false);
        YMKSaveEvent.setChangeEnabled(true);
    }

    /**
     * Clears only the tryout options; save-change tracking stays as startEditing left it.
     */
    public static void stopEditing() {
        YMKTryoutEvent.setUserSelectedOptions(false, false);
    }
}
