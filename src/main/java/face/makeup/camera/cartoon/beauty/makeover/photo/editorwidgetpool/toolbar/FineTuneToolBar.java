package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

/**
 * The fine-tune tool bar's tabs; a saved image state records the tab it was made in (NONE when it
 * was not made in a fine-tune tab).
 */
public final class FineTuneToolBar {
    private FineTuneToolBar() {
    }

    public enum FineTuneTabType {
        NONE
    }
}
