// Stand-in for the camera library's GPU camera preview view; it shows the frames the camera serves.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.ImageFilter;

public class GPUImageCameraView extends GLSurfaceView {
    private final GPUImage gpuImage = new GPUImage(new GPUImageRenderer());
    private ImageFilter filter;
    private GPUImageRenderer.FrameRateListener frameRateListener;
    // Made by GLSurfaceView's constructor (getHolder), so it takes no initializer.
    private Holder holder;

    public GPUImageCameraView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Draws the picture the camera serves (the still image device's frame), filling the view. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = com.pf.cameraview.StillImageDevice.frame(com.pf.cameraview.StillImageDevice.defaultFile(getContext()));
        float scale = Math.max(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        float left = (getWidth() - frame.getWidth() * scale) / 2;
        float top = (getHeight() - frame.getHeight() * scale) / 2;
        canvas.drawBitmap(frame, null, new RectF(left, top, getWidth() - left, getHeight() - top), null);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public ImageFilter getFilter() {
        return filter;
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
        if (filter != null) {
            filter.init();
            GPUImageRenderer renderer = gpuImage.getRenderer();
            filter.onOutputSizeChanged(renderer.getOutputWidth(), renderer.getOutputHeight());
        }
    }

    public void setRenderFrameRateListener(GPUImageRenderer.FrameRateListener listener) {
        this.frameRateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gpuImage.getRenderer().setOutputSize(w, h);
        // Frames are drawn to the whole surface: the frame size is the surface's too.
        gpuImage.getRenderer().setFrameSize(w, h);
        if (filter != null) {
            filter.onOutputSizeChanged(w, h);
        }
    }

    // The surface is there while the view is attached and visible (the host reports no window
    // visibility): holder callbacks hear of it when it comes and goes, as on a device.
    @Override
    public SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder(super.getHolder());
        }
        return holder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reportSurface();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        reportSurface();
    }

    private void reportSurface() {
        boolean visible = isAttachedToWindow() && getVisibility() == VISIBLE;
        if (holder == null || visible == holder.created) {
            return;
        }
        holder.created = visible;
        for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.callbacks)) {
            if (visible) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, getWidth(), getHeight());
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The view's holder, keeping its callbacks to tell them of the surface. */
    private static final class Holder implements SurfaceHolder {
        private final SurfaceHolder base;
        private final java.util.Set<Callback> callbacks = new java.util.LinkedHashSet<>();
        private boolean created;

        Holder(SurfaceHolder base) {
            this.base = base;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false here, while SurfaceView's own holder answers true while it is calling
            // surfaceCreated on its callbacks.
            return false;
        }

        @Override
        public void setType(int type) {
            base.setType(type);
        }

        @Override
        public void setFixedSize(int width, int height) {
            base.setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
            base.setSizeFromLayout();
        }

        @Override
        public void setFormat(int format) {
            base.setFormat(format);
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            base.setKeepScreenOn(screenOn);
        }

        @Override
        public android.graphics.Canvas lockCanvas() {
            return base.lockCanvas();
        }

        @Override
        public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) {
            return base.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(android.graphics.Canvas canvas) {
            base.unlockCanvasAndPost(canvas);
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return base.getSurfaceFrame();
        }

        @Override
        public android.view.Surface getSurface() {
            return base.getSurface();
        }
    }

    // No renderer is set, so GLSurfaceView has no GL thread: events run at once and the
    // surface callbacks it registers for itself do nothing.
    @Override
    public void queueEvent(Runnable r) {
        // The runnable runs on the calling thread before this returns, unlike GLSurfaceView, which
        // queues it to run later on its GL thread.
        r.run();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        // This calls finishDrawing at once without drawing a frame, whereas GLSurfaceView calls it
        // only after its GL thread has rendered one.
        finishDrawing.run();
    }
}
