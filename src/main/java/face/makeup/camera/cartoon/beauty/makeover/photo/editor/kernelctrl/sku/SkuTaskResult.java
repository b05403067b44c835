package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.utility.UncheckedExceptions;

/** The outcome of a SKU task: its value, or the error it ended in. */
public final class SkuTaskResult<V> {
    private final V value;
    private final Throwable error;

    public SkuTaskResult(V value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
        this.error = null;
    }

    public SkuTaskResult(Throwable error) {
        if (error == null) {
            throw new NullPointerException("error");
        }
        this.value = null;
        this.error = error;
    }

    public boolean isPresent() {
        return value != null;
    }

    /** The value; a failed task throws its error (unchecked). */
    public V get() {
        if (!isPresent()) {
            throw UncheckedExceptions.wrap(error);
        }
        return value;
    }

    public Throwable getError() {
        if (error == null) {
            throw UncheckedExceptions.wrap(new IllegalStateException("Result doesn't contain an error; check isPresent first"));
        }
        return error;
    }
}
