package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.AccessorySetting;

/**
 * Draws an accessory image onto a photo bitmap where its transform places it: centred on the
 * transform's centre (fractions of the photo's width and height), scaled by its scale and turned by
 * its rotation (degrees, clockwise).
 */
public final class AccessoryRenderer {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private AccessoryRenderer() {
    }

    /**
     * Draws into target, which must be mutable. Nothing is drawn for a missing or recycled bitmap
     * or an item without a transform.
     */
    public static void draw(Bitmap target, Bitmap accessory, AccessorySetting.Item item) {
        if (target == null || accessory == null || item == null || item.transform == null
                || target.isRecycled() || accessory.isRecycled() || !target.isMutable()) {
            return;
        }
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(accessory, toMatrix(accessory, item.transform, target.getWidth(), target.getHeight()), PAINT);
    }

    /** Maps the accessory's own pixels onto the photo: centre, then scale and rotate about it. */
    static Matrix toMatrix(Bitmap accessory, AccessorySetting.Transform transform, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-accessory.getWidth() / 2f, -accessory.getHeight() / 2f);
        matrix.postScale(transform.getScale(), transform.getScale());
        matrix.postRotate(transform.getRotation());
        matrix.postTranslate(transform.getCenterX() * width, transform.getCenterY() * height);
        return matrix;
    }
}
