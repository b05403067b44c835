/*
 * Builds the "YMK_Save" event for a saved look. Its params come from the static Source shared
 * through YMKApplyBaseEvent, the Page, the SaveButton and a static change flag. saveButton is
 * static so that the Page enum constants, which have no event instance, can read the most recently
 * constructed button. sendEvent usually logs at once. For a photo-picker save on the saving page,
 * it first works out a bitmask of the look's effects that the user changed, on a background
 * scheduler, and logs once that value is stored as "bit_map". The recordFeature overloads set the
 * event feature only for the duration of one putFeatureParams call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.Map;

public class YMKSaveEvent extends YMKApplyBaseEvent {

    private Page page;
    /**
     * This flag is shared by every instance and set through setChangeEnabled; putChange reads it
     * whenever the constructor or SAVING_PAGE.fillMap writes "change".
     */
    private static boolean changeEnabled = false;

    /**
     * The constructor overwrites this on each call, and LIVE_CAM_PREVIEW.fillMap reads it.
     */
    private static SaveButton saveButton;

    public YMKSaveEvent(Page page, SaveButton saveButton, boolean isUserCreateLook) {
        super("YMK_Save", null);
        this.page = page;
        YMKSaveEvent.saveButton = saveButton;

        // PHOTO_PICKER skips "change" at this point, but if the page is SAVING_PAGE, its fillMap
        // below still writes it.
        switch (YMKApplyBaseEvent.source) {
            case PHOTO_PICKER:
                // do nothing
                break;
            default:
                putChange(params);
        }

        params.put("effect_guid", EventHelper.getEffectName());
        params.put("user_create", yesNo(isUserCreateLook));
        YMKApplyBaseEvent.source.putSourceParams(params);
        // Runs after the source params, so SAVING_PAGE's extra source.fillMap and putChange calls
        // replace any matching keys with the same values.
        page.fillMap(params);
        completeParams();
    }

    @Override
    void getInitialId() {
        prepareParams();
        // Putting "ver" after prepareParams makes "11" win over any version that call may have
        // put.
        params.put("ver", "11");
    }

    static public void recordFeature(YMKFeatures.EventFeature feature, DataEditCenter.ColorSlotBase colorParam, YMKSaveEvent baseEvent) {
        baseEvent.setEventFeature(feature);
        YMKApplyBaseEvent.putFeatureParams(feature, colorParam, baseEvent);
        // Clearing the feature afterwards keeps a later recordFeature call on the same event from
        // seeing a stale feature.
        baseEvent.setEventFeature(null);
    }

    static public void recordFeature(YMKFeatures.EventFeature feature, int level, YMKApplyBaseEvent baseEvent) {
        // FaceReshaper and EyeEnlarger accept negative levels, so only -1000 is skipped for them.
        // Every other feature skips any negative level; for example, -5 is recorded for
        // FaceReshaper but dropped for other features, and 0 is always recorded.
        if (feature == YMKFeatures.EventFeature.FaceReshaper || feature == YMKFeatures.EventFeature.EyeEnlarger) {
            if (level == -1000) {
                return;
            }
        } else {
            if (level <= -1) {
                return;
            }
        }
        baseEvent.setEventFeature(feature);
        YMKApplyBaseEvent.putFeatureParams(feature, level, baseEvent);
        baseEvent.setEventFeature(null);
    }

    static public void recordFeature(YMKFeatures.EventFeature feature, Boolean enabled, YMKApplyBaseEvent baseEvent) {
        baseEvent.setEventFeature(feature);
        YMKApplyBaseEvent.putFeatureParams(feature, enabled, baseEvent);
        baseEvent.setEventFeature(null);
    }


    static public void setChangeEnabled(boolean changeEnabled) {
        YMKSaveEvent.changeEnabled = changeEnabled;
    }

    private static void putChange(Map<String, String> params) {
        params.put("change", yesNo(changeEnabled));
    }

    public enum Page {
        LIVECAM_AUTO("livecam_auto"),
        LIVE_CAM_PREVIEW("livecam_preview") {
            @Override
            void fillMap(Map<String, String> map) {
                super.fillMap(map);
                saveButton.fillMap(map);
            }
        },
        SAVING_PAGE("savingpage") {
            @Override
            void fillMap(Map<String, String> map) {
                super.fillMap(map);
                YMKApplyBaseEvent.source.fillMap(map);
                YMKSaveEvent.putChange(map);
            }
        },
        ;

        private final String name;

        Page(String name) {
            this.name = name;
        }

        void fillMap(Map<String, String> map) {
            map.put("page", name);
        }
    }

    public enum SaveButton {
        SHARE("share"),
        SAVE("save"),
        ELSE(""),;

        private final String name;

        SaveButton(String name) {
            this.name = name;
        }

        void fillMap(Map<String, String> map) {
            map.put("save_btn", name);
        }
    }

    /**
     * Sends the event; on the saving page after the photo picker, the "bit_map" value is computed in the background first.
     */
    public void sendEvent() {

        // On this path prepareParams runs on the calling thread and the count runs on
        // CLFlurryAgentHelper.scheduler, so the event is logged later, by putBitmap. Every other
        // case logs synchronously.
        if (source == YMKApplyBaseEvent.Source.PHOTO_PICKER && page == Page.SAVING_PAGE) {
            prepareParams();
            io.reactivex.Single.fromCallable(YMKSaveEvent::computeChangeCount)
                .subscribeOn(CLFlurryAgentHelper.scheduler)
                .subscribe(com.pf.common.rx.RxObservers.fromConsumer(YMKSaveEvent.this::putBitmap));
        } else {
            buildEvent().log();
        }
    }

    private static String computeChangeCount() throws Exception {
        return countChangedEffects(YMKApplyBaseEvent.getLookGuid());
    }

    /**
     * This runs only when the Single succeeds, so the event is logged from this path only after
     * "bit_map" holds the count.
     */
    private void putBitmap(String change) throws Exception {
        params.put("bit_map", change);
        buildEvent().log();
    }

    // Sums the BinaryCode bits of every effect of the look that differs from the edited data.
    private static String countChangedEffects(String lookId) {
        DataEditCenter dataShown = EditorFacade.getEditData();

        // The look comes from the static GUID in YMKApplyBaseEvent, not from anything passed to
        // this event.
        final YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(lookId);
        {
            // A fresh DataEditCenter with only the look applied is the reference that each effect
            // is compared against in the editor's current data.
            DataEditCenter lookData = new DataEditCenter();
            lookData.applyLook(look, null);

            int changeCount = 0;
            for (YMKPrimitiveData.Effect e : PanelDataCenter.getEffectsOfLook(look)) {
                if (isSameEffect(e, lookData, dataShown)) {
                    // do nothing
                } else {
                    Log.debug("YMKSaveEvent", e.getBeautyMode() + " is not the same");
                    // Changed effects add their bits; for example, if the blush and lipstick
                    // differ from the look, the count is 0x0020 + 0x0001 = 33, and "bit_map"
                    // becomes "33".
                    changeCount += getEffectValue(e, dataShown);
                }
            }

            return String.valueOf(changeCount);
        }
    }

    private static boolean isSameEffect(YMKPrimitiveData.Effect e, DataEditCenter lookData, DataEditCenter dataShown) {
        switch (e.getBeautyMode()) {
            case WIG:
                return lookData.getWig().isSame(dataShown.getWig());
            case FACE_CONTOUR:
                return lookData.getFaceContour().isSame(dataShown.getFaceContour());
            case SKIN_TONER:
                return lookData.getSkinToner().isSame(dataShown.getSkinToner());
            case EYE_SHADOW:
                return lookData.getEyeShadow().isSame(dataShown.getEyeShadow());
            case BLUSH:
                return lookData.getBlush().isSame(dataShown.getBlush());
            case EYE_LINES:
                return lookData.getEyeLines().isSame(dataShown.getEyeLines());
            case EYE_LASHES:
                return lookData.getEyeLashes().isSame(dataShown.getEyeLashes());
            case EYE_BROW:
                return lookData.getEyeBrow().isSame(dataShown.getEyeBrow());
            case LIP_STICK:
                return lookData.getLipStick().isSame(dataShown.getLipStick());
            // Any other mode counts as changed, but getEffectValue maps it to a NONE value of 0
            // unless BinaryCode lists that mode.
            default:
                return false;
        }
    }

    private static int getEffectValue(YMKPrimitiveData.Effect e, DataEditCenter dataShown) {
        switch (e.getBeautyMode()) {
            case EYE_LASHES:
                // The subtype stays "none" when no pattern is shown, and becomes "" when a pattern
                // exists without a SKU. "none" in any case is turned into "" before
                // ItemSubType.fromName.
                String eyeLashesType = "none";
                if (dataShown.getEyeLashes() != null && dataShown.getEyeLashes().getPattern() != null) {
                    eyeLashesType = dataShown.getEyeLashes().getSku() != null ? dataShown.getEyeLashes().getSku().getSubType() : "";
                }
                // find needs an exact subtype for eyelashes: MASCARA gives 0x0008, EYELASHES gives
                // 0x0004, and anything else falls to NONE, 0.
                return BinaryCode.find(e.getBeautyMode(), ItemSubType.fromName(e.getBeautyMode(), "none".equalsIgnoreCase(eyeLashesType) ? "" : eyeLashesType)).getValue();
            default:
                return BinaryCode.find(e.getBeautyMode(), ItemSubType.NONE).getValue();
        }
    }

    /**
     * Each effect has its own bit, from 0x0200 down to 0x0001, so a sum of distinct bits
     * identifies which effects changed. Order matters, because find returns the first entry whose
     * mode matches.
     */
    private enum BinaryCode {
        WIG(BeautyMode.WIG, ItemSubType.NONE, 0x0200),
        FACE_CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.NONE, 0x0100),
        FOUNDATION(BeautyMode.SKIN_TONER, ItemSubType.NONE, 0x0080),
        EYESHADOW(BeautyMode.EYE_SHADOW, ItemSubType.NONE, 0x0040),
        BLUSH(BeautyMode.BLUSH, ItemSubType.NONE, 0x0020),
        EYELINER(BeautyMode.EYE_LINES, ItemSubType.NONE, 0x0010),
        EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.MASCARA, 0x0008),
        FAKE_EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES, 0x0004),
        EYEBROWS(BeautyMode.EYE_BROW, ItemSubType.NONE, 0x0002),
        LIPSTICK(BeautyMode.LIP_STICK, ItemSubType.NONE, 0x0001),
        NONE(BeautyMode.UNDEFINED, ItemSubType.NONE, 0x00)
        ;

        private final BeautyMode beautyMode;
        private final ItemSubType subType;
        private final int value;

        BinaryCode(BeautyMode beautyMode, ItemSubType subType, int value) {
            this.beautyMode = beautyMode;
            this.subType = subType;
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        private static BinaryCode find(BeautyMode beautyMode, ItemSubType subType) {
            for (BinaryCode binaryCode : BinaryCode.values()) {
                // EYE_LASHES appears twice, so for that mode the subtype must also match. Every
                // other mode returns its first entry whatever subtype is passed.
                if (binaryCode.beautyMode == beautyMode) {
                    switch (beautyMode) {
                        case EYE_LASHES:
                            if (subType == binaryCode.subType) {
                                return binaryCode;
                            }
                            break;
                        default:
                            return binaryCode;
                    }
                }
            }
            // NONE, worth 0, is also returned when no entry matches, so an unmatched effect adds
            // nothing to the count.
            return NONE;
        }
    }
}
