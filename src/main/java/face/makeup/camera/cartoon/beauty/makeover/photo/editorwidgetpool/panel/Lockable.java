package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

public interface Lockable
{
    /**
     * Tells whether this item is currently locked.
     */
    boolean isLocked();
}
