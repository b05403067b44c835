package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The accessory an accessory panel is editing, between the session data and the drawing: the data
 * taken from the session (applyX), which accessories are drawn (setXDrawInfo; each where its
 * drawing controller places it), whether it shows and its light flags, keyed by item guid.
 * getXEditData builds the session entry from the Stylist's current pattern and mask with these.
 */
final class AccessoryEditHelper {
    private static final String STONE_COLOR = "stoneColor";
    private static final String LIGHT_COLOR = "lightColor";
    private static final String LIGHT = "light";
    private static final String POINT_LIGHT = "pointLight";

    private final Map<AccessoryType, DataEditCenter.AccessoryEditData> loaded = new EnumMap<>(AccessoryType.class);
    private final Set<AccessoryType> placed = EnumSet.noneOf(AccessoryType.class);
    private final Set<AccessoryType> hidden = EnumSet.noneOf(AccessoryType.class);
    private final Map<String, Boolean> flags = new HashMap<>();
    private boolean templateMode;
    private boolean settingsChanged;

    // ---- from the session ----

    void applyEyeWear(DataEditCenter session, boolean templateMode) {
        load(AccessoryType.EYE_WEAR, session.getEyeWear(), templateMode);
    }

    void applyHairBand(DataEditCenter session, boolean templateMode) {
        load(AccessoryType.HAIR_BAND, session.getHairBand(), templateMode);
    }

    void applyHat(DataEditCenter session, boolean templateMode) {
        load(AccessoryType.HAT, session.getHat(), templateMode);
    }

    void applyNecklace(DataEditCenter session, boolean templateMode) {
        load(AccessoryType.NECKLACE, session.getNecklace(), templateMode);
    }

    void applyEarrings(DataEditCenter session, boolean templateMode) {
        load(AccessoryType.LEFT_EARRING, session.getEarrings(), templateMode);
        load(AccessoryType.RIGHT_EARRING, session.getEarrings(), templateMode);
    }

    /**
     * A fresh start from the session's entry (null when it has none): the accessory's drawing
     * controller is put where the entry placed it, and flags pushed for an earlier entry no longer
     * count.
     */
    private void load(AccessoryType type, DataEditCenter.AccessoryEditData data, boolean templateMode) {
        if (data != null) {
            loaded.put(type, data);
            final Object model = modelOf(type, data);
            if (model instanceof AccessoryDrawingCtrl.DrawInfo) {
                AccessoryDrawingCtrl.getInstance(type).place((AccessoryDrawingCtrl.DrawInfo) model);
            }
        } else {
            loaded.remove(type);
        }
        this.templateMode = templateMode;
        flags.clear();
        settingsChanged = false;
    }

    // ---- drawing ----

    void prepareEyeWear() {
        prepare(AccessoryType.EYE_WEAR);
    }

    void prepareHairBand() {
        prepare(AccessoryType.HAIR_BAND);
    }

    void prepareHat() {
        prepare(AccessoryType.HAT);
    }

    void prepareNecklace() {
        prepare(AccessoryType.NECKLACE);
    }

    void prepareLeftEarring() {
        prepare(AccessoryType.LEFT_EARRING);
    }

    void prepareRightEarring() {
        prepare(AccessoryType.RIGHT_EARRING);
    }

    /**
     * The accessory shows, where its drawing controller has it (where the session's entry placed
     * it, else where it was).
     */
    private void prepare(AccessoryType type) {
        hidden.remove(type);
        placed.add(type);
    }

    private static Object modelOf(AccessoryType type, DataEditCenter.AccessoryEditData data) {
        if (data == null) {
            return null;
        }
        if (type == AccessoryType.RIGHT_EARRING && data instanceof DataEditCenter.EarringsEditData) {
            return ((DataEditCenter.EarringsEditData) data).getRightModel();
        }
        return data.getModel();
    }

    /**
     * Null when the engine has no model of the accessory loaded; otherwise the accessory is drawn
     * where its drawing controller has it (the given placement, then where the user moves it).
     */
    void setEyeWearDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.EYE_WEAR, drawInfo);
    }

    void setHairBandDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.HAIR_BAND, drawInfo);
    }

    void setHatDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.HAT, drawInfo);
    }

    void setNecklaceDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.NECKLACE, drawInfo);
    }

    void setLeftEarringDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.LEFT_EARRING, drawInfo);
    }

    void setRightEarringDrawInfo(AccessoryDrawingCtrl.DrawInfo drawInfo) {
        setDrawInfo(AccessoryType.RIGHT_EARRING, drawInfo);
    }

    private void setDrawInfo(AccessoryType type, AccessoryDrawingCtrl.DrawInfo drawInfo) {
        if (drawInfo != null) {
            placed.add(type);
        } else {
            placed.remove(type);
        }
    }

    void setEyeWearVisible(boolean visible) {
        setVisible(AccessoryType.EYE_WEAR, visible);
    }

    void setHairBandVisible(boolean visible) {
        setVisible(AccessoryType.HAIR_BAND, visible);
    }

    void setHatVisible(boolean visible) {
        setVisible(AccessoryType.HAT, visible);
    }

    void setNecklaceVisible(boolean visible) {
        setVisible(AccessoryType.NECKLACE, visible);
    }

    void setEarringsVisible(boolean visible) {
        setVisible(AccessoryType.LEFT_EARRING, visible);
        setVisible(AccessoryType.RIGHT_EARRING, visible);
    }

    private void setVisible(AccessoryType type, boolean visible) {
        if (visible) {
            hidden.remove(type);
        } else {
            hidden.add(type);
        }
    }

    /**
     * Where the accessory's drawing controller has it now (a copy); a hidden accessory, or one the
     * engine has no model of, carries no placement.
     */
    private AccessoryDrawingCtrl.DrawInfo placementOf(AccessoryType type) {
        return hidden.contains(type) || !placed.contains(type) ? null : AccessoryDrawingCtrl.getInstance(type).getDrawInfo();
    }

    // ---- light flags ----

    void setEyeWearLightEnabled(String guid, boolean enabled) {
        setFlag(LIGHT, guid, enabled);
    }

    void setHairBandPointLightEnabled(String guid, boolean enabled) {
        setFlag(POINT_LIGHT, guid, enabled);
    }

    void setHatPointLightEnabled(String guid, boolean enabled) {
        setFlag(POINT_LIGHT, guid, enabled);
    }

    /** The necklace's flag holds for any item. */
    void setNecklacePointLightEnabled(boolean enabled) {
        setFlag(POINT_LIGHT, "", enabled);
    }

    void setEarringsStoneColorEnabled(String guid, boolean enabled) {
        setFlag(STONE_COLOR, guid, enabled);
    }

    void setEarringsLightColorEnabled(String guid, boolean enabled) {
        setFlag(LIGHT_COLOR, guid, enabled);
    }

    void setEarringsLightEnabled(String guid, boolean enabled) {
        setFlag(LIGHT, guid, enabled);
    }

    void setEarringsPointLightEnabled(String guid, boolean enabled) {
        setFlag(POINT_LIGHT, guid, enabled);
    }

    /** A pushed flag is a change of the settings. */
    private void setFlag(String name, String guid, boolean enabled) {
        flags.put(name + ':' + Stylist.toFullId(guid), enabled);
        settingsChanged = true;
    }

    /**
     * Once settings changed, a flag pushed for the item (or for any item) counts; otherwise, or
     * when none was pushed, the session entry's flag does.
     */
    private boolean flagOf(String name, String guid, boolean loadedValue) {
        if (settingsChanged) {
            Boolean value = flags.get(name + ':' + Stylist.toFullId(guid));
            if (value == null) {
                value = flags.get(name + ':');
            }
            if (value != null) {
                return value;
            }
        }
        return loadedValue;
    }

    void setSettingsChanged(boolean changed) {
        settingsChanged = changed;
    }

    // ---- to the session ----

    DataEditCenter.EyeWearEditData getEyeWearEditData() {
        final Item item = currentItem(AccessoryType.EYE_WEAR);
        if (item == null) {
            return null;
        }
        final DataEditCenter.EyeWearEditData data = new DataEditCenter.EyeWearEditData(item.sku, item.patternGuid, item.mask,
                flagOf(LIGHT, item.patternGuid, item.loaded != null && item.loaded.isLightEnabled()));
        return finish(data, item, AccessoryType.EYE_WEAR);
    }

    DataEditCenter.HairBandEditData getHairBandEditData() {
        final Item item = currentItem(AccessoryType.HAIR_BAND);
        if (item == null) {
            return null;
        }
        final DataEditCenter.HairBandEditData data = new DataEditCenter.HairBandEditData(item.sku, item.patternGuid, item.mask,
                flagOf(POINT_LIGHT, item.patternGuid, item.loaded != null && item.loaded.isPointLightEnabled()));
        return finish(data, item, AccessoryType.HAIR_BAND);
    }

    DataEditCenter.HatEditData getHatEditData() {
        final Item item = currentItem(AccessoryType.HAT);
        if (item == null) {
            return null;
        }
        final DataEditCenter.HatEditData data = new DataEditCenter.HatEditData(item.sku, item.patternGuid, item.mask,
                flagOf(POINT_LIGHT, item.patternGuid, item.loaded != null && item.loaded.isPointLightEnabled()));
        return finish(data, item, AccessoryType.HAT);
    }

    DataEditCenter.NecklaceEditData getNecklaceEditData() {
        final Item item = currentItem(AccessoryType.NECKLACE);
        if (item == null) {
            return null;
        }
        final DataEditCenter.NecklaceEditData data = new DataEditCenter.NecklaceEditData(item.sku, item.patternGuid, item.mask,
                flagOf(POINT_LIGHT, item.patternGuid, item.loaded != null && item.loaded.isPointLightEnabled()));
        return finish(data, item, AccessoryType.NECKLACE);
    }

    /** One mask colours both earrings; each side has its own placement. */
    DataEditCenter.EarringsEditData getEarringsEditData() {
        final Item item = currentItem(AccessoryType.LEFT_EARRING);
        if (item == null) {
            return null;
        }
        final DataEditCenter.EarringsEditData loadedEarrings = item.loaded instanceof DataEditCenter.EarringsEditData
                ? (DataEditCenter.EarringsEditData) item.loaded : null;
        final DataEditCenter.EarringsEditData data = new DataEditCenter.EarringsEditData(item.sku, item.patternGuid,
                item.mask, item.mask,
                flagOf(STONE_COLOR, item.patternGuid, loadedEarrings != null && loadedEarrings.isStoneColorEnabled()),
                flagOf(LIGHT_COLOR, item.patternGuid, loadedEarrings != null && loadedEarrings.isLightColorEnabled()),
                flagOf(LIGHT, item.patternGuid, loadedEarrings != null && loadedEarrings.isLightEnabled()),
                flagOf(POINT_LIGHT, item.patternGuid, loadedEarrings != null && loadedEarrings.isPointLightEnabled()));
        finish(data, item, AccessoryType.LEFT_EARRING);
        data.setRightModel(placementOf(AccessoryType.RIGHT_EARRING));
        return data;
    }

    /**
     * In template mode the sku item names the pattern (see SkuTemplateUtils.isTemplateMode), so the
     * item guid is the pattern guid; otherwise the session entry's item guid is kept.
     */
    private <T extends DataEditCenter.AccessoryEditData> T finish(T data, Item item, AccessoryType type) {
        data.setModel(placementOf(type));
        if (templateMode) {
            data.setItemGuid(item.patternGuid);
        } else if (item.loaded != null && TextUtils.equals(item.loaded.getPatternGuid(), item.patternGuid)) {
            data.setItemGuid(item.loaded.getItemGuid());
        }
        return data;
    }

    /**
     * The item the Stylist holds: its pattern and the mask chosen for it. The NONE pattern means
     * the accessory was removed (null). Before any pattern is set, the session entry is kept.
     */
    private Item currentItem(AccessoryType type) {
        final DataEditCenter.AccessoryEditData data = loaded.get(type);
        final Object pattern = Stylist.getInstance().getPattern();
        if (pattern == SkuUnit2.Pattern2.NONE) {
            return null;
        }
        if (pattern instanceof SkuUnit2.Pattern2) {
            final SkuUnit2.Pattern2 current = (SkuUnit2.Pattern2) pattern;
            return new Item(current.getSku(), current.getId(), Stylist.getInstance().getMask(current.getId()), data);
        }
        return data != null ? new Item(data.getSku(), data.getPatternGuid(), data.getMaskData(), data) : null;
    }

    private static final class Item {
        final SkuMetadata sku;
        final String patternGuid;
        final Object mask;
        final DataEditCenter.AccessoryEditData loaded;

        Item(SkuMetadata sku, String patternGuid, Object mask, DataEditCenter.AccessoryEditData loaded) {
            this.sku = sku;
            this.patternGuid = patternGuid;
            this.mask = mask;
            this.loaded = loaded;
        }
    }
}
