/*
 * Wraps a makeup choice taken from one of five sources behind SettingItem, so callers read
 * pattern, palette, colour, SKU, feature mode and sub type the same way whatever produced the
 * choice. The sources are a download-use template, a SKU try-it URL and colour-picker parameters
 * (all parsed from an Activity), an edit session's DataEditCenter, and a live camera
 * MakeupSpecManager. The static factories pick the subclass. BaseSetting keeps the source and
 * derives the sub type from the SKU through SkuManager3. The session and live variants read
 * current values on each call and accept a selected colour only when PanelDataCenter lists that
 * combination for the palette.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.camera.MakeupSpec;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit.PickerParams;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class MakeupSetting implements SettingItem {
    /**
     * Probes the activity in a fixed order and the first source found wins: a download-use
     * template beats a try-it URL, which beats picker parameters. Returns null when none of the
     * three parses.
     */
    public static MakeupSetting fromActivity(Activity activity) {
        {
            DownloadUseUtils.UseTemplate obj = DownloadUseUtils.getUseTemplate(activity);
            if (obj != null) {
                return new DownloadUseSetting(obj);
            }
        }

        {
            SkuTemplateUtils.SkuTryItUrl obj = SkuTemplateUtils.getSkuTryItUrl(activity);
            if (obj != null) {
                return new SkuTryItSetting(obj);
            }
        }


        {
            PickerParams obj = ColorPickerUnit.parseParams(activity);
            if (obj != null) {
                return new ColorPickerSetting(obj);
            }
        }

        return null;
    }

    public static MakeupSetting fromSkuTryIt(SkuTemplateUtils.SkuTryItUrl tryItUrl) {
        return new SkuTryItSetting(tryItUrl);
    }

    /**
     * Only FACE_CONTOUR keeps the given sub type, because it decides between the highlight and
     * contour slots. Other modes go through fromSessionMode, where subType stays NONE and
     * getSubType falls back to the SKU lookup.
     */
    public static MakeupSetting fromSession(SessionState session,
                                            BeautyMode beautyMode, ItemSubType type) {
        if (beautyMode == BeautyMode.FACE_CONTOUR)
            return new SessionSetting(session, beautyMode, type);
        return fromSessionMode(session, beautyMode);
    }

    /** Like fromSession, but the sub type is kept for every mode (eyebrow types too). */
    public static MakeupSetting fromSessionWithSubType(SessionState session, BeautyMode beautyMode, ItemSubType type) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return new SessionSetting(session, beautyMode, type);
        }
        SessionSetting setting = new SessionSetting(session, beautyMode);
        // A null type is stored as NONE, so getSubType then derives the sub type from the SKU
        // instead of returning null.
        setting.subType = type != null ? type : ItemSubType.NONE;
        return setting;
    }

    public static MakeupSetting fromSessionMode(SessionState session,
                                                BeautyMode beautyMode) {
        return new SessionSetting(session, beautyMode);
    }

    public static MakeupSetting fromLive(MakeupSpecManager makeupSpecManager, BeautyMode beautyMode, ItemSubType type) {
        return new LiveSetting(makeupSpecManager, beautyMode, type);
    }

    /**
     * The private constructor means only the nested classes below can extend MakeupSetting, so the
     * factories return one of these five kinds.
     */
    private MakeupSetting() {
    }


    /** The SKU set the choice belongs to, or "" when none. */
    public String getSkuSetId() {
        return "";
    }

    /** The palette colour indexes the choice uses (comma separated), or "" for the palette's own. */
    public String getColorIndices() {
        return "";
    }

    /** The SKU feature type name of the setting's feature, e.g. "hair_dye" ("undefined" when none). */
    public String getSkuType() {
        return getBeautyMode().getFeatureType().getName();
    }

    /** True when the pattern is to be picked before the palette. */
    public boolean isPatternFirst() {
        return false;
    }

    /**
     * True when the choice carries a setting to apply (its mode is known) that is not already on
     * the photo: a session's own choice is its current step, which a room shows as it stands.
     */
    public boolean shouldApply() {
        return getBeautyMode() != BeautyMode.UNDEFINED && !(getSource() instanceof SessionState);
    }

    /**
     * True only when a pattern id is set but the palette id is null or empty; for example, pattern
     * "p" with palette null gives true, and an empty pattern always gives false.
     */
    public boolean hasPatternWithoutPalette() {
        return !TextUtils.isEmpty(getPatternId()) && TextUtils.isEmpty(getPaletteId());
    }

    /**
     * Shared base that stores the source object; T narrows getSource's return type for each
     * subclass.
     */
    private abstract static class BaseSetting<T> extends MakeupSetting {
        final T source;

        BaseSetting(T source) {
            this.source = source;
        }

        @Override
        public T getSource() {
            return source;
        }

        @Override
        public String toString() {
            return "PatternId=" + getPatternId() + ", PaletteId=" + getPaletteId() + ", SkuId=" +
                    getSkuId() + ", BeautyMode=" + getBeautyMode() + ", ItemSubType=" + getSubType();
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public ItemSubType getSubType() {
            // Resolves the sub type by looking up the SKU for getSkuId, passing its whitelist
            // status, and mapping that SKU's type together with the current mode. Subclasses that
            // return a fixed string from getSkuId get that string looked up as-is.
            return ItemSubType.from(getBeautyMode(),
                    SkuManager3.getInstance().getSku(getSkuId(), SkuUnit2.isWhiteListed(getSkuId())).getType());
        }
    }

    /**
     * Reads a choice from an edit session. The colour slot reference is fetched once in the
     * constructor, and each getter reads through it, so a null slot makes the pattern, palette and
     * colour getters return null and the mode UNDEFINED.
     */
    private static class SessionSetting extends BaseSetting<SessionState> {
        final BeautyMode mode;
        final DataEditCenter editCenter;
        final DataEditCenter.ColorSlotBase generalColor;
        /**
         * NONE means "not given": getSubType then derives the value from the SKU.
         */
        ItemSubType subType = ItemSubType.NONE;

        SessionSetting(SessionState source, BeautyMode mode) {
            super(source);
            this.mode = mode;
            this.editCenter = source.getDataEdit();
            // For non-contour modes the slot comes from getColorSlot(mode); a null result is what
            // later turns the mode into UNDEFINED.
            this.generalColor = source.getDataEdit().getColorSlot(mode);
        }

        SessionSetting(SessionState source, BeautyMode mode, ItemSubType subType) {
            super(source);
            this.mode = mode;
            this.editCenter = source.getDataEdit();
            // Any sub type other than HIGHLIGHT, including NONE, selects the contour slot.
            this.generalColor = subType != ItemSubType.HIGHLIGHT ? source.getDataEdit().getContour() : source.getDataEdit().getHighlight();
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            return generalColor != null ? generalColor.getPatternGuid() : null;
        }

        @Override
        public String getPaletteId() {
            return generalColor != null ? generalColor.getPaletteGuid() : null;
        }

        @Override
        public String getColorId() {
            return generalColor != null ? generalColor.getColorGuid() : null;
        }

        @Override
        public String getSkuId() {
            // Falls back to the fixed string "NO_SKU_ID" when there is no slot or the slot has no
            // SKU.
            return generalColor != null && generalColor.getSku() != null ? generalColor.getSku().getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public String getSkuSetId() {
            return generalColor != null && generalColor.getSkuSetGuid() != null ? generalColor.getSkuSetGuid() : "";
        }

        @Override
        public ItemSubType getSubType() {
            return subType != ItemSubType.NONE ? subType : super.getSubType();
        }

        @Override
        public BeautyMode getBeautyMode() {
            // Reporting UNDEFINED when no slot exists also makes shouldApply return false for this
            // setting.
            return generalColor != null ? mode : BeautyMode.UNDEFINED;
        }

        // Returns the selected color combination only when the palette offers it.
        @Override
        public String getSelectedColor() {
            String color = null;
            // Modes other than the three listed leave color null.
            switch (mode) {
                case FACE_CONTOUR:
                    if (editCenter != null) {
                        // Pair case: when highlight and contour share a non-empty palette and the
                        // highlight has at least two colours, the pair is written as "highlight,
                        // contour". For example, indexes 1 and 3 give "1, 3", which is kept only
                        // if the palette's combined contour-plus-highlight combinations contain
                        // it.
                        if (hasColorPair()) {
                            String pID1 = editCenter.getHighlight().getPaletteGuid();
                            String pID2 = editCenter.getContour().getPaletteGuid();
                            if (!TextUtils.isEmpty(pID1) && !TextUtils.isEmpty(pID2) && pID1.equals(pID2)
                                    && editCenter.getHighlight().getColors().size() >= 2) {
                                List<String> colors = PanelDataCenter.queryColorCombinations(pID1,
                                        Collections.singletonList(TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT))).getResult();
                                if (!CollectionUtils.isEmpty(colors) && colors.contains(editCenter.getHighlight().getColorIndex() + ", " + editCenter.getContour().getColorIndex()))
                                    color = editCenter.getHighlight().getColorIndex() + ", " + editCenter.getContour().getColorIndex();
                            }
                        }
                        // Fallback when no pair matched: checks only the slot of the current sub
                        // type against that position's combinations; for example, index 2 gives
                        // "2".
                        if (TextUtils.isEmpty(color)) {
                            // NONE and CONTOUR both read the contour slot here.
                            DataEditCenter.ColorItem item = subType == ItemSubType.HIGHLIGHT ? editCenter.getHighlight() : editCenter.getContour();
                            if (item != null && item.getColors().size() >= 2) {
                                int position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                                List<String> colors = PanelDataCenter.queryColorCombinations(item.getPaletteGuid(),
                                        Collections.singletonList(position)).getResult();
                                if (!CollectionUtils.isEmpty(colors) && colors.contains(String.valueOf(item.getColorIndex())))
                                    color = String.valueOf(item.getColorIndex());
                            }
                        }
                    }
                    break;
                case EYE_SHADOW: {
                    if (editCenter != null) {
                        DataEditCenter.PatternItem item = editCenter.getEyeShadow();
                        if (item != null && item.isValid()) {
                            // Joins the entries' colour indexes with ", "; for example, 0, 2 and 5
                            // become "0, 2, 5", which must equal one of the palette's combination
                            // strings exactly.
                            String currColors = Joiner.on(", ").join(Lists.transform(item.getEntries(), DataEditCenter.PatternItem.PatternEntry::getColorIndex));
                            List<String> colorList = PanelDataCenter.queryColorCombinations(item.getPaletteGuid(), (List<Integer>) null).getResult();
                            // The loop only ever assigns a string equal to currColors, so the
                            // result is either currColors or null.
                            for (String s : colorList) {
                                if (currColors.equals(s)) {
                                    color = s;
                                }
                            }
                        }
                    }
                }
                break;
                case HAIR_DYE:
                    if (editCenter != null) {
                        DataEditCenter.ColorListItem listItem = editCenter.getHairDye();
                        // Requires exactly two colours. The result is then the palette's first
                        // hair-dye colour entry, which is not compared with the current colours.
                        if (listItem != null && listItem.isValid() && !CollectionUtils.isEmpty((Collection) listItem.getColors()) && listItem.getColors().size() == 2) {
                            List<String> colorList = PanelDataCenter.queryHairDyeColors(listItem.getPaletteGuid()).getResult();
                            if (!CollectionUtils.isEmpty(colorList)) {
                                color = colorList.get(0);
                            }
                        }
                    }
                    break;
            }
            return color;
        }

        @Override
        public String toString() {
            return "Session [mMode=" + mode + ", mGeneralColor=" + generalColor + ", super={" + super.toString() + "}]";
        }

        /**
         * Called only after editCenter is checked for null; both slots must exist and carry
         * non-empty palette ids.
         */
        private boolean hasColorPair() {
            return editCenter.getHighlight() != null && editCenter.getContour() != null &&
                    !TextUtils.isEmpty(editCenter.getHighlight().getPaletteGuid()) && !TextUtils.isEmpty(editCenter.getContour().getPaletteGuid());
        }
    }

    /**
     * Reads a choice from the live camera's MakeupSpecManager. Each getter returns null, or
     * "NO_SKU_ID" for the SKU, unless the manager reports the mode as applied.
     */
    private static class LiveSetting extends BaseSetting<MakeupSpecManager> {
        final BeautyMode mode;
        ItemSubType subType = ItemSubType.NONE;

        LiveSetting(MakeupSpecManager source, BeautyMode mode, ItemSubType subType) {
            super(source);
            this.mode = mode;
            this.subType = subType;
        }

        @Override
        public String getPatternId() {
            if (isAvailable()) {
                if (mode == BeautyMode.FACE_CONTOUR) {
                    // The contour spec holds both a highlight and a contour target, so patternOf
                    // decides which one's pattern to report.
                    return patternOf(getSource().getSpec(mode));
                }
                return getSource().getPatternId(mode);
            }
            return null;
        }

        // A pattern shared by highlight and contour wins; otherwise the one of the current sub type.
        private String patternOf(Object spec) {
            if (spec != null) {
                MakeupSpec makeupSpec = (MakeupSpec) spec;
                String pID1 = makeupSpec.getHighlight() != null ? makeupSpec.getHighlight().getPatternGuid() : null;
                String pID2 = makeupSpec.getContour() != null ? makeupSpec.getContour().getPatternGuid() : null;
                // When either id is empty, only the sub type's own non-empty id is returned. For
                // example, highlight "A" with an empty contour and sub type CONTOUR gives null.
                if (StringUtils.isEmpty(pID1) || TextUtils.isEmpty(pID2)) {
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(pID1)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(pID2)) {
                        return pID2;
                    }
                } else {
                    // When both ids are set, a shared id wins whatever the sub type. Otherwise the
                    // sub type chooses, and NONE gives null.
                    if (pID1.equals(pID2)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(pID1)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(pID2)) {
                        return pID2;
                    } else {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public String getPaletteId() {
            if (isAvailable()) {
                if (mode == BeautyMode.FACE_CONTOUR) {
                    return paletteOf(getSource().getSpec(mode));
                }
                return getSource().getPaletteId(mode);
            }
            return null;
        }

        @Override
        public String getColorId() {
            if (isAvailable()) {
                return getSource().getColorId(mode);
            }
            return null;
        }

        // A palette shared by highlight and contour wins; otherwise the one of the current sub type.
        private String paletteOf(Object spec) {
            // Applies the same decision rules as patternOf, but to palette ids.
            if (spec != null) {
                MakeupSpec makeupSpec = (MakeupSpec) spec;
                String pID1 = makeupSpec.getHighlight() != null ? makeupSpec.getHighlight().getPaletteGuid() : null;
                String pID2 = makeupSpec.getContour() != null ? makeupSpec.getContour().getPaletteGuid() : null;
                if (StringUtils.isEmpty(pID1) || TextUtils.isEmpty(pID2)) {
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(pID1)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(pID2)) {
                        return pID2;
                    }
                } else {
                    if (pID1.equals(pID2)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(pID1)) {
                        return pID1;
                    }
                    if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(pID2)) {
                        return pID2;
                    } else {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public String getSkuId() {
            SkuMetadata sku;
            // The SKU comes from DataEditCenterProvider rather than from the spec manager; contour
            // also passes the sub type to tell highlight from contour.
            if (mode == BeautyMode.FACE_CONTOUR)
                sku = DataEditCenterProvider.getSkuMetadata(mode, subType);
            else
                sku = DataEditCenterProvider.getSkuMetadata(mode);
            // The SKU lookup runs before the availability check. An unapplied mode or a missing
            // SKU gives "NO_SKU_ID".
            return isAvailable() && sku != null ? sku.getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // Unlike the session variant, the mode is returned even when it is not applied, so
            // shouldApply is true for any known mode here.
            return this.mode;
        }

        // Returns the selected color combination only when the palette offers it.
        @Override
        public String getSelectedColor() {
            String color = null;
            // Follows the session variant's contour and eye-shadow rules, but reads from the live
            // spec; there is no hair-dye case, so HAIR_DYE gives null.
            switch (mode) {
                case FACE_CONTOUR: {
                    MakeupSpec spec = (MakeupSpec) getSource().getSpec(mode);
                    if (spec != null) {
                        if (spec.getHighlight() != null && spec.getContour() != null) {
                            String pID1 = spec.getHighlight().getPaletteGuid();
                            String pID2 = spec.getContour().getPaletteGuid();

                            if (!TextUtils.isEmpty(pID1) && !TextUtils.isEmpty(pID2) && pID1.equals(pID2)
                                    && spec.getHighlight().getColors().size() >= 2) {
                                List<String> colors = PanelDataCenter.queryColorCombinations(pID1,
                                        Collections.singletonList(TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
                                                TemplateConsts.PatternPosition.HIGHLIGHT))).getResult();
                                if (!CollectionUtils.isEmpty(colors)
                                        && colors.contains(spec.getHighlight().getColorIndex() + ", " + spec.getContour().getColorIndex()))
                                    color = spec.getHighlight().getColorIndex() + ", " + spec.getContour().getColorIndex();
                            }
                        }

                        if (TextUtils.isEmpty(color)) {
                            MakeupSpec.ColorTarget item = subType == ItemSubType.HIGHLIGHT ? spec.getHighlight() :
                                    spec.getContour();
                            if (item != null && item.getColors().size() >= 2) {
                                int position = subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
                                List<String> colors = PanelDataCenter.queryColorCombinations(item.getPaletteGuid(),
                                        Collections.singletonList(position)).getResult();
                                if (!CollectionUtils.isEmpty(colors) && colors.contains(String.valueOf(item.getColorIndex())))
                                    color = String.valueOf(item.getColorIndex());
                            }
                        }
                    }
                }
                break;
                case EYE_SHADOW: {
                    // The palette for the combination query is taken from the first colour in the
                    // list, which the isEmpty check guarantees exists.
                    com.pf.makeupcam.camera.EyeShadowSpec eyeShadow = (com.pf.makeupcam.camera.EyeShadowSpec) getSource().getSpec(mode);
                    if (eyeShadow != null) {
                        List<com.pf.makeupcam.camera.EyeShadowSpec.PaletteColor> item = eyeShadow.getColors();
                        if (!CollectionUtils.isEmpty(item)) {
                            String currColors = Joiner.on(", ").join(Lists.transform(item,
                                    com.pf.makeupcam.camera.EyeShadowSpec.PaletteColor::getColorIndex));
                            List<String> colorList = PanelDataCenter.queryColorCombinations(item.get(0).getPaletteGuid(), (List<Integer>) null).getResult();
                            for (String s : colorList) {
                                if (currColors.equals(s)) {
                                    color = s;
                                }
                            }
                        }
                    }
                }
                break;
            }
            return color;
        }


        @Override
        public String toString() {
            return "LiveSetting [mMode=" + mode + ", super={" + super.toString() + "}]";
        }

        private boolean isAvailable() {
            return getSource().isApplied(mode);
        }
    }

    /**
     * Passes the try-it URL's fields straight through; the mode is converted from the URL's type
     * string.
     */
    private static class SkuTryItSetting extends BaseSetting<SkuTemplateUtils.SkuTryItUrl> {
        SkuTryItSetting(SkuTemplateUtils.SkuTryItUrl source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            return getSource().getColorId();
        }

        @Override
        public String getSkuId() {
            return getSource().skuGuid;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return SkuTemplateUtils.toBeautyMode(getSource().type);
        }

        @Override
        public String getSelectedColor() {
            // Joins the trimmed colour indexes with ", "; for example, [" 1", "3 "] gives "1, 3".
            // An empty or null list gives null. An index that trims to empty adds nothing, and the
            // next index then starts without a separator.
            String result = "";
            if (CollectionUtils.isEmpty(getSource().getColorIndexes())) {
                return null;
            }
            for (String s : getSource().getColorIndexes()) {
                result += TextUtils.isEmpty(result) ? s.trim() : ", " + s.trim();
            }
            return result;
        }

        @Override
        public String toString() {
            return "SkuTryIt [" + super.toString() + "]";
        }
    }

    /**
     * Takes pattern, palette and mode from the download-use template. It has no colour id and no
     * selected colour.
     */
    private static class DownloadUseSetting extends BaseSetting<DownloadUseUtils.UseTemplate> {
        DownloadUseSetting(DownloadUseUtils.UseTemplate source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            return null;
        }

        @Override
        public String getSkuId() {
            // Returns a fixed literal instead of a looked-up id, and getSubType then resolves the
            // sub type from that literal.
            return "Perfect";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return getSource().beautyMode;
        }

        @Override
        public String getSelectedColor() {
            return null;
        }

        @Override
        public String toString() {
            return "DownloadUse [" + super.toString() + "]";
        }
    }

    /**
     * Maps colour-picker parameters onto the setting. This is the only kind whose isFixed returns
     * true.
     */
    private static class ColorPickerSetting extends BaseSetting<PickerParams> {
        ColorPickerSetting(PickerParams source) {
            super(source);
        }

        @Override
        public String getPatternId() {
            return getSource().getPatternId();
        }

        @Override
        public String getPaletteId() {
            return getSource().getPaletteId();
        }

        @Override
        public String getColorId() {
            // The colour id reported here is the parameters' SKU set id.
            return getSource().getSkuSetId();
        }

        @Override
        public String getSkuId() {
            return getSource().getSkuId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return getSource().getMode();
        }

        @Override
        public String getSelectedColor() {
            // The selected colour is the parameters' sub-palette index string, returned unchanged.
            return getSource().getSubPaletteIndex();
        }

        @Override
        public boolean isFixed() {
            return true;
        }


        @Override
        public String toString() {
            return "ColorPickerItem [" + super.toString() + "]";
        }
    }
}
