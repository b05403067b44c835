/*
 * Holds either a non-null value or a non-null error, each checked for null in its constructor. get
 * rethrows the stored error, wrapped, when no value is present.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.base.ViewHelper;
import com.pf.common.utility.UncheckedExceptions;

public final class TaskResult<V> {

    /**
     * hasValue holds the value and value holds the error; exactly one of them is non-null.
     */
    private final V hasValue;
    private final Throwable value;

    TaskResult(V v) {
        this.hasValue = ViewHelper.checkNotNull(v);
        this.value = null;
    }

    TaskResult(Throwable t) {
        this.value = ViewHelper.checkNotNull(t);
        this.hasValue = null;
    }

    public boolean isPresent() {
        return this.hasValue != null;
    }

    public V get() {
        if (!isPresent()) {
            throw UncheckedExceptions.wrap(value);
        }
        return this.hasValue;
    }

    /**
     * Throws when no error is stored; call it only after isPresent returns false.
     */
    public Throwable getError() {
        if (this.value == null) {
            throw UncheckedExceptions.wrap(new IllegalStateException("Result doesn't contains error! Check isPresent first!"));
        }
        return this.value;
    }

}
