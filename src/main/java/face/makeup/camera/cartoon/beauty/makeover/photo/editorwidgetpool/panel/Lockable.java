package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

public interface Lockable
{
    /**
     * Tells whether this item is currently locked.
     */
    default boolean isLocked()
    {
        return !isLoaded();
    }

    /**
     * Whether the item has finished loading; it is locked until then.
     */
    boolean isLoaded();

    /**
     * Ready for another feature to take over: loaded.
     */
    default boolean isReady()
    {
        return isLoaded();
    }
}
