package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import java.util.Collection;

/** Writes collections of ids as one request parameter. */
public final class CollectionParams {
    private CollectionParams() {
    }

    /** Comma separated, in the collection's order; null gives "". */
    public static String join(Collection<?> values) {
        return values == null ? "" : TextUtils.join(",", values);
    }

    public static String joinSecretIds(Collection<String> secretIds) {
        return join(secretIds);
    }

    public static String toParamValue(Collection<String> values) {
        return join(values);
    }
}
