// Stand-in for the camera library's GPU camera preview view; it shows the frames it is given.
package com.pf.makeupcam.camera;

import android.content.Context;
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

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        if (filter != null) {
            filter.onOutputSizeChanged(w, h);
        }
    }

    // No renderer is set, so GLSurfaceView has no GL thread: events run at once and the
    // surface callbacks it registers for itself do nothing.
    @Override
    public void queueEvent(Runnable r) {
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
        finishDrawing.run();
    }
}
