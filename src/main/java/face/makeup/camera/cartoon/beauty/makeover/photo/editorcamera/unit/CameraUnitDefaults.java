package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.support.annotation.DrawableRes;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Placeholder shown in a look cell until its thumbnail is loaded.
 */
public final class CameraUnitDefaults {
    private CameraUnitDefaults() {
    }

    @DrawableRes
    public static int placeholderResId() {
        return R.drawable.photo_default;
    }
}
