package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.AccessorySetting;

/** Draws an accessory image onto a photo at the place its transform says. */
final class AccessoryRenderer {
    private AccessoryRenderer() {
    }

    /**
     * Draws the accessory centred on the transform's centre, scaled and rotated by it. Nothing is
     * drawn without a bitmap or a transform.
     */
    static void draw(Bitmap target, Bitmap accessory, AccessorySetting.Item item) {
        if (target == null || accessory == null || accessory.isRecycled() || item == null || item.transform == null) {
            return;
        }
        AccessorySetting.Transform t = item.transform;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-accessory.getWidth() / 2f, -accessory.getHeight() / 2f);
        matrix.postScale(t.getScale(), t.getScale());
        matrix.postRotate(t.getRotation());
        matrix.postTranslate(t.getCenterX(), t.getCenterY());
        new Canvas(target).drawBitmap(accessory, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
