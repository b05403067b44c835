package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview;

import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.NativeFeatureData;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The placement of one accessory on the photo (one per AccessoryType; earrings have a left and a
 * right one), as the user moves, scales and turns it on the AccessoryView. The placement goes to
 * the engine as DrawInfo, and to the saved look as the feature data (its size).
 */
public final class AccessoryDrawingCtrl {
    private static final Map<AccessoryType, AccessoryDrawingCtrl> INSTANCES = new EnumMap<>(AccessoryType.class);
    private static final Map<AccessoryType, NativeFeatureData> SAVED = new EnumMap<>(AccessoryType.class);
    private static final Set<AccessoryType> SHOWN = new LinkedHashSet<>();
    private static AccessoryView accessoryView;

    private final AccessoryType type;
    private final DrawInfo drawInfo = new DrawInfo();
    private boolean modified;
    private boolean tracking;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
        this.drawInfo.reset(type);
    }

    // ---- the accessories -------------------------------------------------------------------------

    public static synchronized AccessoryDrawingCtrl getInstance(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = INSTANCES.get(type);
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl(type);
            INSTANCES.put(type, ctrl);
        }
        return ctrl;
    }

    /**
     * The accessory of this type, which the overlay then shows where the engine placed it.
     */
    public static synchronized AccessoryDrawingCtrl forAccessoryType(AccessoryType type) {
        SHOWN.add(type);
        AccessoryDrawingCtrl ctrl = getInstance(type);
        DrawInfo model = VenusHelper.getInstance().getAccessoryModel(type);
        if (model != null) {
            ctrl.place(model);
        }
        return ctrl;
    }

    /**
     * The (first) accessory of this beauty mode, which the overlay then shows alone.
     */
    public static synchronized AccessoryDrawingCtrl forBeautyMode(BeautyMode mode) {
        List<AccessoryType> types = getAccessoryTypes(mode);
        SHOWN.clear();
        for (AccessoryType type : types) {
            forAccessoryType(type);
        }
        return getInstance(types.isEmpty() ? AccessoryType.EYE_WEAR : types.get(0));
    }

    /**
     * The accessory types of a beauty mode (none for a mode that is not an accessory).
     */
    public static List<AccessoryType> getAccessoryTypes(BeautyMode mode) {
        if (mode == null) {
            return Collections.emptyList();
        }
        switch (mode) {
            case EYE_WEAR:
                return Collections.singletonList(AccessoryType.EYE_WEAR);
            case HAT:
                return Collections.singletonList(AccessoryType.HAT);
            case HAIR_BAND:
                return Collections.singletonList(AccessoryType.HAIR_BAND);
            case NECKLACE:
                return Collections.singletonList(AccessoryType.NECKLACE);
            case EARRINGS:
                return Arrays.asList(AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING);
            default:
                return Collections.emptyList();
        }
    }

    static synchronized Set<AccessoryType> getShownTypes() {
        return new LinkedHashSet<>(SHOWN);
    }

    /**
     * The overlay the user moves accessories on; null when the panel closed.
     */
    public static synchronized void setAccessoryView(AccessoryView view) {
        accessoryView = view;
    }

    static synchronized AccessoryView getAccessoryView() {
        return accessoryView;
    }

    /**
     * An accessory was put on: the overlay is shown.
     */
    public static void onAccessorySelected() {
        AccessoryView view = getAccessoryView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.invalidate();
        }
    }

    /**
     * The accessory was taken off: the overlay is hidden.
     */
    public static void onAccessoryRemoved() {
        AccessoryView view = getAccessoryView();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every accessory goes back to its default placement; saved data is dropped.
     */
    public static synchronized void resetAll() {
        for (AccessoryDrawingCtrl ctrl : INSTANCES.values()) {
            ctrl.drawInfo.reset(ctrl.type);
            ctrl.modified = false;
            ctrl.tracking = false;
        }
        SAVED.clear();
        SHOWN.clear();
        if (accessoryView != null) {
            accessoryView.invalidate();
        }
    }

    /**
     * Keeps the feature data the placement was saved with.
     */
    public static synchronized void saveFeatureData(AccessoryType type, NativeFeatureData data) {
        if (data == null) {
            SAVED.remove(type);
        } else {
            NativeFeatureData copy = new NativeFeatureData();
            copy.setSize(data.getSize());
            SAVED.put(type, copy);
        }
    }

    public static synchronized NativeFeatureData getSavedFeatureData(AccessoryType type) {
        return SAVED.get(type);
    }

    // ---- one accessory ---------------------------------------------------------------------------

    public AccessoryType getType() {
        return this.type;
    }

    /**
     * The placement to draw the accessory with (a copy).
     */
    public DrawInfo getDrawInfo() {
        return new DrawInfo(this.drawInfo);
    }

    /**
     * Puts the accessory at the placement (a copy is kept).
     */
    public void place(DrawInfo placement) {
        this.drawInfo.centerX = placement.centerX;
        this.drawInfo.centerY = placement.centerY;
        this.drawInfo.scale = placement.scale;
        this.drawInfo.rotation = placement.rotation;
    }

    DrawInfo editDrawInfo() {
        this.modified = true;
        return this.drawInfo;
    }

    /**
     * The placement as feature data: its size is the scale.
     */
    public NativeFeatureData getFeatureData() {
        NativeFeatureData data = new NativeFeatureData();
        data.setSize(this.drawInfo.scale);
        return data;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return this.tracking;
    }

    /**
     * Redraws the overlay.
     */
    public void invalidate() {
        AccessoryView view = getAccessoryView();
        if (view != null) {
            view.postInvalidate();
        }
    }

    /**
     * Ends a move in progress.
     */
    public void stop() {
        this.tracking = false;
    }

    public enum AccessoryType {
        EYE_WEAR, HAT, HAIR_BAND, NECKLACE, LEFT_EARRING, RIGHT_EARRING
    }

    /**
     * Where an accessory is drawn: its centre as a fraction of the photo (0..1), its scale and its
     * rotation in degrees.
     */
    public static final class DrawInfo {
        public float centerX;
        public float centerY;
        public float scale;
        public float rotation;

        public DrawInfo() {
            this.scale = 1.0F;
        }

        public DrawInfo(DrawInfo other) {
            this.centerX = other.centerX;
            this.centerY = other.centerY;
            this.scale = other.scale;
            this.rotation = other.rotation;
        }

        /**
         * The type's place on a face that fills the photo (so also its place in a face box).
         */
        public void reset(AccessoryType type) {
            this.scale = 1.0F;
            this.rotation = 0;
            this.centerX = type == AccessoryType.LEFT_EARRING ? 0.3F : type == AccessoryType.RIGHT_EARRING ? 0.7F : 0.5F;
            switch (type) {
                case HAT:
                case HAIR_BAND:
                    this.centerY = 0.2F;
                    break;
                case NECKLACE:
                    this.centerY = 0.85F;
                    break;
                case LEFT_EARRING:
                case RIGHT_EARRING:
                    this.centerY = 0.6F;
                    break;
                default:
                    this.centerY = 0.45F;
                    break;
            }
        }
    }
}
