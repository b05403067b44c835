package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

/**
 * Hears the foundation shade bubble appear and disappear.
 */
interface BubbleListener {
    void onBubbleShown();

    void onBubbleHidden();
}
