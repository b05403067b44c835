package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.gl;

import android.graphics.Bitmap;

/**
 * A GL texture of a bitmap. The bitmap set last is uploaded (on the GL thread) when the texture id
 * is asked for; -1 means there is no texture.
 */
public final class GLTexture {
    private final GLBitmapHolder holder = new GLBitmapHolder();

    /** The texture of the current bitmap, uploading it first when it changed. Call on the GL thread. */
    public int getTextureId() {
        return holder.refreshTextureId();
    }

    public void setBitmap(Bitmap bitmap) {
        holder.setBitmap(bitmap);
    }

    /** Deletes the GL texture; the bitmap is kept and uploaded again when the id is next asked for. */
    public void release() {
        holder.release();
    }

    /** Deletes the GL texture and drops the bitmap. */
    public void destroy() {
        holder.release();
        holder.setBitmap(null);
    }
}
