package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

/** Work that can be stopped: cancel() asks it to stop, isCancelled() tells whether it was asked. */
public interface Cancellable {
    default void cancel() {
    }

    default boolean isCancelled() {
        return false;
    }
}
