package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

/** What the editor's image view is used for: showing and zooming, or fine-tuning by touch. */
public enum EditViewMode {
    DEFAULT,
    FINE_TUNE
}
