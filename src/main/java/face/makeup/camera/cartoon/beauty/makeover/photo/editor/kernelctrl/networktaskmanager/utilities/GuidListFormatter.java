package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;

import java.util.Collection;

/** Writes ids as one request parameter: comma separated, in the collection's order. */
public final class GuidListFormatter {
    private GuidListFormatter() {
    }

    public static String format(Collection<?> ids) {
        return ids == null ? "" : TextUtils.join(",", ids);
    }
}
