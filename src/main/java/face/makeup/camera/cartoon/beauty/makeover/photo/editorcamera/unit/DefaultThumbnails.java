package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.support.annotation.DrawableRes;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Thumbnail used by the look list until a look's own thumbnail is loaded.
 */
public final class DefaultThumbnails {
    private DefaultThumbnails() {
    }

    @DrawableRes
    public static int getDefaultResId() {
        return R.drawable.photo_default;
    }
}
