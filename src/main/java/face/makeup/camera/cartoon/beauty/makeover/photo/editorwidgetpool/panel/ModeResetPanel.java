package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

/**
 * Marks an editing panel whose beauty mode is reset (to UNDEFINED) on every image state change,
 * not only when the change asks for it.
 */
public interface ModeResetPanel {
}
