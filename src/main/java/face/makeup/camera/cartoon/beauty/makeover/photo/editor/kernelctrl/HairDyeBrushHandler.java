package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

/**
 * The hair dye fine-tune brush: whether strokes add to or erase from the hair mask, and how wide
 * they are. While enabled, the brush is handed to the engine; the callback runs once the strokes
 * are applied (see VenusHelper.applyHairDyeBrush).
 */
public final class HairDyeBrushHandler {
    /** The brush widths in pixels, smallest first (one per size button). */
    public static final int[] BRUSH_SIZES = {10, 20, 30, 45, 60};

    public enum BrushMode {
        ADD_BRUSH_STATE,
        DEL_BRUSH_STATE
    }

    private static final class Holder {
        static final HairDyeBrushHandler INSTANCE = new HairDyeBrushHandler();
    }

    private BrushMode brushMode = BrushMode.DEL_BRUSH_STATE;
    private int brushSize = BRUSH_SIZES[2];
    private boolean initialized;
    private boolean enabled;
    private Runnable callback;

    private HairDyeBrushHandler() {
    }

    public static HairDyeBrushHandler getInstance() {
        return Holder.INSTANCE;
    }

    /** Starts from the eraser at the middle size. */
    public synchronized void initialize() {
        brushMode = BrushMode.DEL_BRUSH_STATE;
        brushSize = BRUSH_SIZES[2];
        callback = null;
        initialized = true;
    }

    public synchronized void enable() {
        if (!initialized) {
            initialized = true;
        }
        enabled = true;
        updateEngineBrush();
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized void setBrushMode(BrushMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("no brush mode");
        }
        brushMode = mode;
        updateEngineBrush();
    }

    /** The brush width in pixels; with updateEngine the engine takes the new width at once. */
    public synchronized void setBrushSize(int size, boolean updateEngine) {
        if (size <= 0) {
            throw new IllegalArgumentException("brush size: " + size);
        }
        brushSize = size;
        if (updateEngine) {
            updateEngineBrush();
        }
    }

    /** Run after the brush strokes are applied. */
    public synchronized void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /** Called by VenusHelper when the engine has applied the strokes. */
    void onBrushApplied() {
        Runnable r;
        synchronized (this) {
            r = callback;
        }
        if (r != null) {
            r.run();
        }
    }

    private void updateEngineBrush() {
        if (enabled) {
            VenusHelper.getVenusProxy().setHairDyeBrush(brushMode == BrushMode.ADD_BRUSH_STATE, brushSize);
        }
    }
}
