package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.support.annotation.DrawableRes;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Thumbnail of a look grid cell whose image is not loaded yet.
 */
public final class DefaultThumbnail {
    private DefaultThumbnail() {
    }

    @DrawableRes
    public static int getResourceId() {
        return R.drawable.photo_default;
    }
}
