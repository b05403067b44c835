package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.support.annotation.DrawableRes;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Placeholder of a saved look whose thumbnail is missing.
 */
public final class PlaceholderUnit {
    private PlaceholderUnit() {
    }

    @DrawableRes
    public static int getPlaceholderResId() {
        return R.drawable.photo_default;
    }
}
