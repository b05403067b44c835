/*
 * Draws a bitmap held in a GL texture as a quad over the current frame with blending on, using
 * vertex and texture-coordinate buffers fixed at construction. The caller supplies a BlendDrawer
 * that issues the draw; blendWith only brackets it with blend state and GL error checks. Two
 * subclasses fill the texture: a watermark drawn only while enabled, and a label with the current
 * look's name, redrawn on each look change.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.clgpuimage.GpuFrames;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.gl.GLTexture;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * ImageBlender is used to blend an additional image into the input image.
 */
class ImageBlender {

    private final FloatBuffer vertexBuffer, textureBuffer;
    private final GLTexture texture = new GLTexture();

    /**
     * Construct the ImageBlender with specific settings.
     * @param vertexBufferArray position vertices, four (x, y) pairs in clip space
     * @param textureBufferArray texture coordinates, four (s, t) pairs
     */
    public ImageBlender(float[] vertexBufferArray, float[] textureBufferArray) {
        // 4 bytes per float (32 bits / 8) in a direct native-order buffer; the position is reset
        // to 0 after the put so readers start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(vertexBufferArray.length * 32 / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexBufferArray).position(0);
        textureBuffer = ByteBuffer.allocateDirect(textureBufferArray.length * 32 / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(textureBufferArray).position(0);
    }

    /**
     * Construct ImageBlender with the default vertices.
     * @see #ImageBlender(float[], float[])
     */
    public ImageBlender() {
        this(GpuFrames.FULL_QUAD);
    }

    /**
     * Construct ImageBlender with the given vertices and the default texture coordinates.
     * @see #ImageBlender(float[], float[])
     */
    public ImageBlender(float vertexBuffer[]) {
        this(vertexBuffer, com.cyberlink.clgpuimage.a.TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    /**
     * Release the ImageBlender's texture.
     * @see #destroy()
     */
    public void release() {
        com.pf.common.g.GlErrors.checkGlError("GLImageBlender");
        texture.release();
    }

    /**
     * Call low-level blender to blend the loaded data.
     * @param blender low-level blender
     */
    public void blendWith(BlendDrawer blender) {
        com.pf.common.g.GlErrors.checkGlError("GLImageBlender");
        final int textureId = texture.getTextureId();
        // A texture id of -1 is treated as nothing uploaded, so the call returns before any blend
        // state changes.
        if (textureId == -1) {
            return;
        }
        // apply saves the previous blend state so restore can put it back after drawing; if draw2
        // throws, restore is skipped.
        com.pf.common.g.GlBlendState state = com.pf.common.g.GlBlendState.apply(true, 1, 771);
        blender.draw2(textureId, vertexBuffer, textureBuffer);
        com.pf.common.g.GlErrors.checkGlError("GLImageBlender");
        state.restore();
    }

    /**
     * Completely clean-up the texture.
     * @see #release()
     */
    public void destroy() {
        texture.destroy();
    }

    /**
     * Any bitmap data to be blended.
     * @param bitmap an image
     */
    public void setBitmap(Bitmap bitmap) {
        texture.setBitmap(bitmap);
    }

    /**
     * Implemented by the caller that owns the shader program; it receives the texture id plus this
     * blender's vertex and texture buffers.
     */
    public interface BlendDrawer {
        void draw2(int textureId, final FloatBuffer vertex, final FloatBuffer texture);
    }

    public static final class LiveWatermarkBlender extends ImageBlender {

        /**
         * False after construction, so the watermark stays hidden until enable is called.
         */
        private boolean enabled;

        public LiveWatermarkBlender() {
            super(createVertices(), com.cyberlink.clgpuimage.a.TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
            setBitmap(loadWatermark());
        }

        /**
         * Clip-space (x, y) corners ordered top-left, top-right, bottom-left, bottom-right,
         * spanning x 0.352 to 0.9 and y -1.0 to -0.803: a strip at the bottom right.
         */
        private static float[] createVertices() {
            return new float[]{
                    0.35185185f, -0.80333334f,
                    0.9f, -0.80333334f,
                    0.35185185f, -1.0f,
                    0.9f, -1.0f};
        }

        /**
         * Uses the application's resources through Globals, so no Context has to be passed in.
         */
        private static Bitmap loadWatermark() {
            Resources resources = Globals.getInstance().getResources();
            return BitmapFactory.decodeResource(resources, R.drawable.watermark_live_video);
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        @Override
        public void blendWith(BlendDrawer blender) {
            if (!enabled) {
                return;
            }
            super.blendWith(blender);
        }

    }

    public static final class LookNameBlender extends ImageBlender implements LookPanel.LookChangedListener {

        /**
         * Declared before textPaint because createTextPaint reads it, and static fields initialize
         * in textual order.
         */
        private static final Typeface typeface = createTypeface();
        private static final TextPaint textPaint = createTextPaint();
        /**
         * The quad reaches x 1.2 and y -1.06, past the [-1, 1] clip range, so the right and bottom
         * parts of the label area fall off screen.
         */
        private static final float quadVertices[] = createQuadVertices();
        private Bitmap bitmap;

        public LookNameBlender() {
            super(quadVertices);
        }

        @Override
        public void onLookChanged(YMKPrimitiveData.LookKind primitiveKind) {
            // The 480x80 bitmap is created once and reused; erasing it first keeps the previous
            // name from showing through, and a null kind or empty name still uploads the blank
            // bitmap, hiding the old label.
            if (bitmap == null) {
                bitmap = Bitmaps.newBitmap(480, 80, Bitmap.Config.ARGB_8888);
            }
            bitmap.eraseColor(Color.TRANSPARENT);
            String lookName = primitiveKind != null ? PanelDataCenter.getLookName(primitiveKind) : "";
            if (!TextUtils.isEmpty(lookName)) {
                Canvas canvas = new Canvas(bitmap);
                // Layout width equals the bitmap width, so a long name wraps; lines below the 80
                // px height are cut off.
                StaticLayout staticLayout = new StaticLayout(lookName, textPaint, 480, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
                staticLayout.draw(canvas);
            }
            setBitmap(bitmap);
        }

        /**
         * Dropping the reference makes the next onLookChanged allocate a fresh bitmap.
         */
        public void clearBitmap() {
            bitmap = null;
            setBitmap(null);
        }

        /**
         * Falls back to the plain sans-serif face if creating the light variant throws.
         */
        private static Typeface createTypeface() {
            Typeface defaultTypeface;
            try {
                defaultTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            } catch (Exception e) {
                Log.e("GLImageBlender", "createTypeFace", e);
                defaultTypeface = Typeface.SANS_SERIF;
            }
            return defaultTypeface;
        }

        private static TextPaint createTextPaint() {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeJoin(Paint.Join.BEVEL);
            // Sizes are in bitmap pixels: 26 px white text with a black shadow of radius 2 offset
            // by (1, 1).
            textPaint.setTextSize(26);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
            textPaint.setTypeface(typeface);
            return textPaint;
        }

        private static float[] createQuadVertices() {
            return new float[]{-0.8f, -0.8725f, 1.2f, -0.8725f, -0.8f, -1.06f, 1.2f, -1.06f};
        }

    }

}
