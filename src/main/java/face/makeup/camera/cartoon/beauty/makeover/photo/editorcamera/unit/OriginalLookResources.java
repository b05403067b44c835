package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.support.annotation.DrawableRes;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Image of the "original" (no makeup) cell of the look list.
 */
public final class OriginalLookResources {
    private OriginalLookResources() {
    }

    @DrawableRes
    public static int getOriginalImageResId() {
        return R.drawable.store_natural_default;
    }
}
