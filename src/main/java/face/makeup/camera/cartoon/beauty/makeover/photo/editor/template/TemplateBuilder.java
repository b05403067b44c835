/*
 * Turns the editor's current makeup state, held by a DataEditCenter, into a flat list of effects
 * and then into template entries and records that can be stored as a look. Data flows from
 * toEffects, which walks each feature and uses buildColorSlotEffect and buildEditStateEffect for
 * the simpler ones, into buildBatch, which gives every effect fresh ids and a sort position and
 * fills a TemplateBatch. The remaining static methods manage the share look folder under the app
 * files directory: they clear or create it, build record, temp and thumbnail paths inside it, and
 * pick a numbered name for a newly saved custom look. Nothing is kept in fields; the only state is
 * that folder on disk and a save counter in preferences.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.perfectcorp.utility.DirectoryUtil;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateEntry;
import com.pf.ymk.template.TemplateMetaBuilder;
import com.pf.ymk.template.TemplateRecord;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TemplateBuilder {


    /**
     * Output of buildBatch: entries keeps the effects' order, and every entry id also keys a
     * record list, even when that list stays empty.
     */
    static class TemplateBatch {
        List<TemplateEntry> entries = new ArrayList<>();

        /**
         * entry id -> list of records
         */
        Map<String, List<TemplateRecord>> recordsById = new HashMap<>();

    }


    /**
     * Checks each feature in a fixed order and skips any whose getter returns null, so the list's
     * order is the feature order here; buildBatch turns that order into each entry's sortIndex.
     * Several branches call setIntensity on the color entries the getters return before wrapping
     * them in an effect.
     */
    public static List<YMKPrimitiveData.Effect> toEffects(DataEditCenter dataEditCenter) {

        List<YMKPrimitiveData.Effect> effects = new ArrayList<YMKPrimitiveData.Effect>();

        if (dataEditCenter.getFaceArt() != null) {

            DataEditCenter.TextureItem textureItem = dataEditCenter.getFaceArt();
            // Adds one effect per zone, each holding only the color entry for that zone, so a face
            // art with three zones yields three effects.
            for (String zone : textureItem.getZones()) {
                List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
                colorEntries.add(textureItem.getColorEntryOf(zone));

                YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                        BeautyMode.FACE_ART,
                        zone,
                        colorEntries,
                        new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                        null,
                        new TemplateEntry.ItemDetail.ItemDetailBuilder().build()
                );
                effects.add(effect);
            }

        }


        if (dataEditCenter.getMustache() != null) {
            DataEditCenter.TextureItem textureItem = dataEditCenter.getMustache();
            for (String zone : textureItem.getZones()) {
                List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
                colorEntries.add(textureItem.getColorEntryOf(zone));

                YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                        BeautyMode.MUSTACHE,
                        zone,
                        colorEntries,
                        new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                        null,
                        new TemplateEntry.ItemDetail.ItemDetailBuilder().build()
                );
                effects.add(effect);
            }
        }

        if (dataEditCenter.getWig() != null) {
            DataEditCenter.WigItem wigItem = dataEditCenter.getWig();
            String zone = wigItem.getPatternId();
            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            YMKPrimitiveData.ColorEntry colorEntry = wigItem.getColorEntry();
            // The wig intensity is stored inverted: 30 becomes 70, and 29.6 becomes 70.4, which
            // the int cast truncates to 70.
            colorEntry.setIntensity((int) (100 - wigItem.getIntensity()));
            colorEntries.add(colorEntry);

            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.WIG,
                    zone,
                    colorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                    null,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder().paletteId(wigItem.getPaletteId()).build()
            );
            effects.add(effect);
        }

        if (dataEditCenter.getEyeShadow() != null) {
            DataEditCenter.PatternItem patternItem = dataEditCenter.getEyeShadow();

            // All effects built in the loop below share this one list, so every pattern entry
            // carries the same colors.
            List<YMKPrimitiveData.ColorEntry> colorEntries = patternItem.getColorEntries();

            for (DataEditCenter.PatternItem.PatternEntry patternEntry : patternItem.getEntries()) {

                String zone = patternEntry.getPatternId();
                String item;

                // The palette id comes from the pattern entry when PanelDataCenter knows that
                // palette. Otherwise it is looked up in the database by pattern id and color
                // count, and if that yields null, the lookup is repeated with no pattern id.
                if (PanelDataCenter.hasPalette(patternEntry.getPaletteId())) {
                    item = patternEntry.getPaletteId();
                }
                else {
                    item = LipstickDao.queryPaletteId(DatabaseAccessor.getReadableDatabase3(), zone, colorEntries.size());
                }
                if(item == null){
                    item = LipstickDao.queryPaletteId(DatabaseAccessor.getReadableDatabase3(), null, colorEntries.size());
                }

                YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                        BeautyMode.EYE_SHADOW,
                        zone,
                        colorEntries,
                        new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                        null,
                        new TemplateEntry.ItemDetail.ItemDetailBuilder()
                                .shapeIndex(patternEntry.getShapeIndex())
                                .colorIndex(patternEntry.getColorIndex())
                                .paletteId(item)
                                .build()
                );
                effects.add(effect);
            }
        }

        if (dataEditCenter.getEyebrow() != null) {
            DataEditCenter.EditPatternInfo browItem = dataEditCenter.getEyebrow();
            String zone = browItem.getPatternId();
            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            YMKPrimitiveData.ColorEntry colorEntry = browItem.getColorEntry();
            // The eyebrow intensity is truncated to an int, so 45.9 becomes 45.
            colorEntry.setIntensity((int) browItem.getIntensity());
            colorEntries.add(colorEntry);

            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.EYE_BROW,
                    zone,
                    colorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder()
                            .level(browItem.getLevel())
                            .eyebrowShape(
                                    browItem.getThickness(),
                                    browItem.getCurvature(),
                                    browItem.getDefinition(),
                                    browItem.getHeadPosition(),
                                    browItem.getTailPosition(),
                                    browItem.getArchPosition(),
                                    browItem.getLength()
                            )
                            .build(),
                    browItem.getItemGuid(),
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .paletteId(browItem.getPaletteId())
                            .build()
            );
            effects.add(effect);
        }

        if (dataEditCenter.getEyeContact() != null) {
            DataEditCenter.EyeContactItem eyeContactItem = dataEditCenter.getEyeContact();
            String zone = eyeContactItem.getPatternId();
            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            List<YMKPrimitiveData.ColorEntry> entries = eyeContactItem.getColorEntries();
            // Every color of the lens gets the same intensity, and the size is truncated to an int
            // for the style below.
            for (YMKPrimitiveData.ColorEntry colorEntry : entries) {
                colorEntry.setIntensity((int) eyeContactItem.getIntensity());
                colorEntries.add(colorEntry);
            }

            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.EYE_CONTACT,
                    zone,
                    colorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder()
                            .size((int) eyeContactItem.getSize())
                            .build(),
                    null,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .paletteId(eyeContactItem.getPaletteId())
                            .build()
            );
            effects.add(effect);
        }


        // Eyeliner, eyelashes, lipstick and blush all go through buildColorSlotEffect, which sets
        // each color's intensity to the slot's intensity and keeps the slot's item guid.
        if (dataEditCenter.getEyeLiner() != null) {
            YMKPrimitiveData.Effect effect = buildColorSlotEffect(BeautyMode.EYE_LINES, dataEditCenter.getEyeLiner());
            effects.add(effect);
        }

        if (dataEditCenter.getEyelashes() != null) {
            YMKPrimitiveData.Effect effect = buildColorSlotEffect(BeautyMode.EYE_LASHES, dataEditCenter.getEyelashes());
            effects.add(effect);
        }

        if (dataEditCenter.getLipstick() != null) {
            YMKPrimitiveData.Effect effect = buildColorSlotEffect(BeautyMode.LIP_STICK, dataEditCenter.getLipstick());
            effects.add(effect);
        }

        if (dataEditCenter.getBlush() != null) {
            YMKPrimitiveData.Effect effect = buildColorSlotEffect(BeautyMode.BLUSH, dataEditCenter.getBlush());
            effects.add(effect);
        }

        if (dataEditCenter.getSkinToner() != null) {
            DataEditCenter.DataEditState editState = dataEditCenter.getSkinToner();
            String zone = editState.getPatternId();
            String itemUuid = editState.getItemGuid();

            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            List<YMKPrimitiveData.ColorEntry> entries = editState.getColorEntries();
            for (YMKPrimitiveData.ColorEntry colorEntry : entries) {

                // Same rule as buildColorSlotEffect, but this effect also records the edit state's
                // mode through its xmlValue in the item detail.
                colorEntry.setIntensity((int) editState.getIntensity());
                colorEntries.add(colorEntry);
            }
            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.SKIN_TONER,
                    zone,
                    colorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                    itemUuid,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .paletteId(editState.getPaletteId())
                            .mode(editState.getMode().xmlValue)
                            .build()
            );
            effects.add(effect);
        }

        if (dataEditCenter.getHairDye() != null) {
            DataEditCenter.ColorListItem colorListItem = dataEditCenter.getHairDye();

            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            List<YMKPrimitiveData.ColorEntry> entries = colorListItem.getColorEntries();
            if (!CollectionUtils.isEmpty(entries)) {
                boolean isReverse = colorListItem.isReverse();
                List<Integer> selectedColorIndexes = colorListItem.getIntensities();
                List<Integer> selectedColorRgbIndexes = colorListItem.getShineIntensities();
                // Entries are added in walk order, so a reversed item stores its colors back to
                // front.
                for (int i = 0; i < entries.size(); ++i) {
                    int adjustedIndex = i;

                    // walk the colors back to front when the item is reversed
                    if (isReverse) {
                        // adjustedIndex also picks the intensity and shine values, so each color
                        // keeps its own settings; with 3 colors, i = 0 maps to color 2.
                        adjustedIndex = entries.size() - 1 - i;
                    }
                    YMKPrimitiveData.ColorEntry colorEntry = entries.get(adjustedIndex);

                    // An intensity is applied only when the list reaches this index; otherwise the
                    // color keeps the intensity it already had.
                    if (!CollectionUtils.isEmpty(selectedColorIndexes) && selectedColorIndexes.size() > adjustedIndex) {
                        colorEntry.setIntensity(selectedColorIndexes.get(adjustedIndex));
                    }

                    if (!CollectionUtils.isEmpty(selectedColorRgbIndexes) && selectedColorRgbIndexes.size() > adjustedIndex) {
                        colorEntry.setShineIntensity(selectedColorRgbIndexes.get(adjustedIndex));
                    }

                    colorEntries.add(colorEntry);

                }
            }

            // One hair dye effect is made per palette id, and all of them share the colorEntries
            // list built above. When there are no palette ids, the single palette id is used
            // instead.
            List<String> items = colorListItem.getPaletteIds();
            if (CollectionUtils.isEmpty(items)) {
                items = Collections.singletonList(colorListItem.getPaletteId());
            }

            for (String item : items) {
                TemplateEntry.ItemDetail.ItemDetailBuilder itemDetailBuilder = new TemplateEntry.ItemDetail.ItemDetailBuilder()
                        .paletteId(item);

                String createdBy = colorListItem.getCreatedBy();
                if (!TextUtils.isEmpty(createdBy)) {
                    itemDetailBuilder.createdBy(createdBy);
                }

                float srcRatio = colorListItem.getRatio();
                // Ratio -1 or lower leaves the ratio unset: -1 is skipped, while 0 is written.
                if (srcRatio > -1) {
                    itemDetailBuilder.ratio(srcRatio);
                }

                // Only modes listed in TemplateConsts.HAIR_DYE_MODES are written; any other mode
                // is left out of the detail.
                if (TemplateConsts.HAIR_DYE_MODES.contains(colorListItem.getMode())) {
                    itemDetailBuilder.mode(colorListItem.getMode());
                }

                // colorIndex is always 0 here, while shapeIndex is set to 0 only when a pattern id
                // exists. Without a pattern, the zone stays the empty string.
                itemDetailBuilder.colorIndex(0);

                String zone = "";
                if (!TextUtils.isEmpty(colorListItem.getPatternId())) {
                    zone = colorListItem.getPatternId();
                    itemDetailBuilder.shapeIndex(0);
                }

                YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                        BeautyMode.HAIR_DYE,
                        zone,
                        colorEntries,
                        new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder()
                                .level((int) colorListItem.getLevel())
                                .build(),
                        "",
                        itemDetailBuilder.build()
                );
                effects.add(effect);
            }
        }

        if (dataEditCenter.getDoubleEyelid() != null) {

            DataEditCenter.EditData editData = dataEditCenter.getDoubleEyelid();

            String zone = editData.getPatternId();
            List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
            colorEntries.add(editData.getColorEntry());


            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.DOUBLE_EYELID,
                    zone,
                    colorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                    null,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .build()
            );
            effects.add(effect);

        }

        // These accessories go through buildEditStateEffect; they carry no colors, only a palette
        // id, a position index and a position.
        if (dataEditCenter.getEyeWear() != null) {
            YMKPrimitiveData.Effect effect = buildEditStateEffect(BeautyMode.EYE_WEAR, dataEditCenter.getEyeWear());
            effects.add(effect);
        }

        if (dataEditCenter.getHairBand() != null) {
            YMKPrimitiveData.Effect effect = buildEditStateEffect(BeautyMode.HAIR_BAND, dataEditCenter.getHairBand());
            effects.add(effect);
        }

        if (dataEditCenter.getNecklace() != null) {
            YMKPrimitiveData.Effect effect = buildEditStateEffect(BeautyMode.NECKLACE, dataEditCenter.getNecklace());
            effects.add(effect);
        }

        if (dataEditCenter.getEarrings() != null) {
            YMKPrimitiveData.Effect effect = buildEditStateEffect(BeautyMode.EARRINGS, dataEditCenter.getEarrings());
            effects.add(effect);
        }

        if (dataEditCenter.getHat() != null) {
            YMKPrimitiveData.Effect effect = buildEditStateEffect(BeautyMode.HAT, dataEditCenter.getHat());
            effects.add(effect);
        }

        // both contour effects share the selected color of each contour item
        List<YMKPrimitiveData.ColorEntry> contourColorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();

        // Only a color index inside the bounds of the color list contributes: index 2 with two
        // colors is skipped, and so is -1. The primary contour's color is added first.
        if (dataEditCenter.getPrimaryContour() != null) {
            int leftColorIndex = dataEditCenter.getPrimaryContour().getColorIndex();
            if (leftColorIndex >= 0 && leftColorIndex < dataEditCenter.getPrimaryContour().getColorEntries().size()) {
                contourColorEntries.add(dataEditCenter.getPrimaryContour().getColorEntries().get(leftColorIndex));
            }
        }

        if (dataEditCenter.getSecondaryContour() != null) {
            int rightColorIndex = dataEditCenter.getSecondaryContour().getColorIndex();
            if (rightColorIndex >= 0 && rightColorIndex < dataEditCenter.getSecondaryContour().getColorEntries().size()) {
                contourColorEntries.add(dataEditCenter.getSecondaryContour().getColorEntries().get(rightColorIndex));
            }
        }

        // Both contour effects reference the same combined list, so with both contours present
        // each effect holds two colors, primary first, each keeping its own shape, color index and
        // contour type.
        if (dataEditCenter.getPrimaryContour() != null) {
            DataEditCenter.ColorItem colorItem = dataEditCenter.getPrimaryContour();

            String zone = colorItem.getPatternId();

            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.FACE_CONTOUR,
                    zone,
                    contourColorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                    null,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .shapeIndex(colorItem.getShapeIndex())
                            .colorIndex(colorItem.getColorIndex())
                            .paletteId(colorItem.getPaletteId())
                            .contourType(colorItem.getContourType())
                            .build()
            );
            effects.add(effect);
        }

        if (dataEditCenter.getSecondaryContour() != null) {
            DataEditCenter.ColorItem colorItem = dataEditCenter.getSecondaryContour();

            String zone = colorItem.getPatternId();

            YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                    BeautyMode.FACE_CONTOUR,
                    zone,
                    contourColorEntries,
                    new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                    null,
                    new TemplateEntry.ItemDetail.ItemDetailBuilder()
                            .shapeIndex(colorItem.getShapeIndex())
                            .colorIndex(colorItem.getColorIndex())
                            .paletteId(colorItem.getPaletteId())
                            .contourType(colorItem.getContourType())
                            .build()
            );
            effects.add(effect);
        }


        return effects;
    }


    /**
     * Each effect gets two new guids. entryId identifies the entry and keys its records, while
     * recordItem is shared by all of that effect's records and linked to the entry through item().
     * sortIndex counts 0, 1, 2… in iteration order. An effect with no colors, such as an
     * accessory, still gets an entry, but its record list stays empty.
     */
    static TemplateBatch buildBatch(String lookId, Iterable<YMKPrimitiveData.Effect> effects, YMKPrimitiveData.SourceType sourceType) {

        TemplateBatch templateBatch = new TemplateBatch();

        int sortIndex = 0;
        for (YMKPrimitiveData.Effect effect : effects) {


            String entryId = TemplateUtils.generateGuid();

            String recordItem = TemplateUtils.generateGuid();

            String beautyMode = TemplateConsts.toFeatureType(effect.getBeautyMode());
            // The list is put into the map before the color loop, so the get below finds it for
            // every color.
            templateBatch.recordsById.put(entryId, new ArrayList<TemplateRecord>());

            for (YMKPrimitiveData.ColorEntry colorEntry : effect.getColorEntries()) {
                // The color extras (gloss, shimmer, texture, transparency) go into one JSON string
                // per record, while color and intensity become separate string fields.
                JSONObject jsonObject = YMKPrimitiveData.ColorEntry.Json.create(
                        colorEntry.getGloss(),
                        colorEntry.getShimmerColor(),
                        colorEntry.getShimmerIntensity(),
                        colorEntry.getShimmerDensity(),
                        YMKPrimitiveData.ColorEntry.Json.fromTexture(colorEntry.getTexture()),
                        colorEntry.getTransparency(),
                        ""
                );

                List<TemplateRecord> records = templateBatch.recordsById.get(entryId);
                if (records != null) {
                    records.add(
                            new TemplateRecord(
                                    recordItem,
                                    beautyMode,
                                    TemplateUtils.formatColor(colorEntry.getColor()),
                                    String.valueOf(colorEntry.getIntensity()),
                                    sourceType.name(),
                                    jsonObject.toString(),
                                    "",
                                    ""
                            )
                    );
                }
            }

            // The entry stores the effect's style and detail as JSON strings, plus the pattern id
            // as its zone and the feature type from TemplateConsts.toFeatureType.
            TemplateEntry templateEntry = new TemplateEntry.TemplateEntryBuilder(entryId, lookId, effect.getPatternId(), beautyMode)
                    .item(recordItem, effect.getItemGuid())
                    .style(effect.getStyle().toJson().toString())
                    .sortIndex(String.valueOf(sortIndex))
                    .detail(effect.getDetail().toJson().toString())
                    .customInfo(effect.getCustomInfo())
                    .build();
            templateBatch.entries.add(templateEntry);

            sortIndex++;
        }

        return templateBatch;
    }


    /**
     * Convenience form: it converts the editor state with toEffects, then builds the batch, so the
     * sort order follows toEffects' feature order.
     */
    static TemplateBatch buildBatch(String lookId, DataEditCenter dataEditCenter, YMKPrimitiveData.SourceType sourceType) {
        List<YMKPrimitiveData.Effect> effects = toEffects(dataEditCenter);
        return buildBatch(lookId, effects, sourceType);
    }


    /**
     * Every color of the slot gets the slot's intensity truncated to an int, so 62.7 becomes 62,
     * and the slot's item guid goes into the effect.
     */
    private static YMKPrimitiveData.Effect buildColorSlotEffect(BeautyMode beautyMode, DataEditCenter.ColorSlotBase colorSlotBase) {
        String zone = colorSlotBase.getPatternId();
        String item = colorSlotBase.getItemGuid();

        List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>();
        List<YMKPrimitiveData.ColorEntry> entries = colorSlotBase.getColorEntries();
        for (YMKPrimitiveData.ColorEntry colorEntry : entries) {

            colorEntry.setIntensity((int) colorSlotBase.getIntensity());
            colorEntries.add(colorEntry);
        }
        YMKPrimitiveData.Effect effect = new YMKPrimitiveData.Effect(
                beautyMode,
                zone,
                colorEntries,
                new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder().build(),
                item,
                new TemplateEntry.ItemDetail.ItemDetailBuilder()
                        .paletteId(colorSlotBase.getPaletteId())
                        .build()
        );

        return effect;
    }

    /**
     * The position index is where the selected item sits among PanelDataCenter's pattern items for
     * this pattern id; with no selected item it stays 0. The position is written by its enum name.
     */
    private static YMKPrimitiveData.Effect buildEditStateEffect(BeautyMode beautyMode, DataEditCenter.EditState editState) {
        int samplingZonePositionIndex = 0;

        if (editState.getSelectedItem() != null) {
            samplingZonePositionIndex = TemplateUtils.indexOf(
                    PanelDataCenter.getPatternItems(editState.getPatternId()),
                    editState.getSelectedItem()
            );
        }

        YMKPrimitiveData.Effect.Position position = editState.getPosition();

        return new YMKPrimitiveData.Effect(
                beautyMode,
                editState.getPatternId(),
                Collections.<YMKPrimitiveData.ColorEntry>emptyList(),
                new TemplateEntry.PrimitiveStyle.PrimitiveStyleBuilder()
                        .build(),
                null,
                new TemplateEntry.ItemDetail.ItemDetailBuilder()
                        .paletteId(editState.getPaletteId())
                        .positionIndex(samplingZonePositionIndex)
                        .position(position.name())
                        .build()
        );
    }

    /** Removes a user-made look (with the user patterns only it used) whose guid a download brought. */
    public static void cleanUserMadeLook(String guid) {
        // Passes false as the second argument to deleteLookWithPatterns.
        PanelDataCenter.deleteLookWithPatterns(guid, false);
    }

    /**
     * Leaves an empty share look folder: old exported files and temp folders are deleted, then the
     * folder is created again.
     */
    public static void clearShareLook() {
        File folder = new File(getShareLookDir());
        if (folder.exists()) {
            FileUtil.deleteRecursively(folder);
        }
        DirectoryUtil.makeDirectory(folder.getAbsolutePath());
    }

    /** Makes sure the share look folder (where exported look files go) exists. */
    public static void prepareOutputFolder() {
        DirectoryUtil.makeDirectory(new File(getShareLookDir()).getAbsolutePath());
    }

    public static String getShareLookDir() {
        // Every path below is built under this folder, which ends with a slash.
        return Globals.getInstance().getFilesDir() + "/shareLook/";
    }

    static String getRecordPath(String shareLookId) {
        String dir = getShareLookDir();
        // For example, id "abc" gives <files>/shareLook/abc.mklk.
        return new File(dir, shareLookId + ".mklk").getPath();
    }

    public static String getTempDir(String shareId) {
        // Gives <files>/shareLook/temp/<shareId>/, ending with a separator so callers can append
        // file names.
        return getShareLookDir() + "temp" + File.separator + shareId + File.separator;
    }

    /**
     * Writes the bitmap as "<lookId>_thumbnail.jpg" into the share look folder and then recycles
     * it, so the caller must not use the bitmap afterwards. The folder must already exist, for
     * example through prepareOutputFolder or clearShareLook.
     */
    public static String saveThumbnail(String lookId, Bitmap screenShot) {

        String dir = getShareLookDir();

        File thumbnailFile = new File(new File(dir), lookId + "_" + "thumbnail.jpg");
        Bitmaps.Encoder.JPEG.save(screenShot, thumbnailFile);
        screenShot.recycle();

        return thumbnailFile.getAbsolutePath();
    }

    public static void saveLookAsNew(String lookId) {

        // The counter starts at 1 when no value is stored. Each candidate name is compared with
        // the ids returned for CUSTOM looks, and taken names are skipped.
        int saveCount = PreferenceHelper.getInt("KEY_SAVE_COUNT", 1);
        List<String> defaultNames = PanelDataCenter.getLookIdsBySource(YMKPrimitiveData.SourceType.CUSTOM);

        while (true){
            String name;
            // Counts below 10 are padded to two digits, so 7 gives "07" and 12 gives "12".
            if (saveCount < 10) {
                name = "0" + String.valueOf(saveCount);
            }
            else {
                name = String.valueOf(saveCount);
            }

            // The counter moves past the candidate before the check, so the stored count is always
            // one past the name used. For example, with count 1 and "01" taken, "02" is chosen and
            // 3 is stored.
            saveCount++;

            // The loop ends only once a name is not in the list; only then are the look's note and
            // the counter saved.
            if (!defaultNames.contains(name)) {

                TemplateMetaBuilder templateMetaBuilder = new TemplateMetaBuilder();
                templateMetaBuilder.setName(name);
                PanelDataCenter.updateLookNote(lookId, templateMetaBuilder.build());

                PreferenceHelper.setInt("KEY_SAVE_COUNT", saveCount);
                break;
            }

        }

    }
}
