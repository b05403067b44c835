package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

/**
 * Hears the foundation shade bubble appear and disappear. A bubble that has finished showing is
 * "idle": by default the hidden event is reported as onBubbleIdle.
 */
interface BubbleListener {
    default void onBubbleShown() {
    }

    default void onBubbleHidden() {
        onBubbleIdle();
    }

    void onBubbleIdle();
}
