/*
 * Keeps a bitmap together with the GL texture id it is uploaded into, where -1 means no texture.
 * setBitmap does not touch GL: it queues the swap in an atomic slot, so a newer call replaces an
 * older one that has not run yet. The swap and the upload both happen later, on the caller's
 * thread, in refreshTextureId or reloadTexture. release deletes the texture and clears the id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.gl;

import android.graphics.Bitmap;

import com.cyberlink.clgpuimage.GlTextures;
import com.pf.common.gl.GlUtils;
import com.pf.common.utility.Bitmaps;

import java.util.concurrent.atomic.AtomicReference;

import opengl.es.wrapper.calls.Gles;

/**
 * Holds a bitmap and the GL texture it is uploaded to.
 */
public final class GLBitmapHolder {
    private Bitmap bitmap;
    private boolean dirty;
    private int textureId = -1;
    /**
     * Holds at most the latest queued bitmap swap, and getAndSet(null) in loadTexture runs it
     * once.
     */
    private final AtomicReference<Runnable> pendingRunnable = new AtomicReference<>();

    public int getTextureId() {
        return textureId;
    }

    public void setBitmap(final Bitmap bitmap) {
        pendingRunnable.set(new Runnable() {
            @Override
            public void run() {
                GLBitmapHolder.this.bitmap = bitmap;
                dirty = false;
            }
        });
    }

    private void loadTexture() {
        Runnable andSet = pendingRunnable.getAndSet(null);
        if (andSet != null) {
            andSet.run();
        }
        if (!dirty && bitmap != null) {
            // The current id goes in and the returned id replaces it. With a null bitmap, the id
            // stays as it is.
            textureId = GlTextures.loadTexture(bitmap, textureId, false);
            GlUtils.checkGlError("GLBitmapHolder.loadTexture");
        }
    }

    public void reloadTexture() {
        // Clearing the id first means the upload is handed -1 rather than the old texture id.
        resetState();
        loadTexture();
    }

    public int refreshTextureId() {
        loadTexture();
        return getTextureId();
    }

    public void release() {
        // The -1 guard skips glDeleteTextures when nothing was ever uploaded or the texture was
        // already released.
        if (textureId != -1) {
            Gles.glDeleteTextures(1, new int[] {textureId}, 0);
        }
        resetState();
    }

    private void resetState() {
        textureId = -1;
        dirty = false;
    }

    @Override
    public String toString() {
        return "GLBitmapHolder@" + Integer.toHexString(hashCode()) + " [bitmap=" + Bitmaps.describe(bitmap) + ", texture=" + textureId + ']';
    }
}
