package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview;

/** The load state a library item's view is in. */
public final class ItemViewTag {
    public enum ItemState {
        /** Bound, nothing loaded yet. */
        Init,
        /** The thumbnail is being loaded. */
        Loading,
        /** The thumbnail is shown. */
        Loaded,
        /** The thumbnail could not be loaded. */
        Failed
    }

    private ItemViewTag() {
    }
}
