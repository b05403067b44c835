/*
 * Wraps each ImageRenderer draw in a profiler section so the time of every frame is recorded under
 * one fixed label. FACTORY lets code that builds renderers through ImageRenderer.Factory receive
 * this timed renderer instead of the plain one.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.gl;

import com.cyberlink.clgpuimage.ImageFilter;
import com.cyberlink.clgpuimage.ImageRenderer;
import com.pf.common.debug.Profiler;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that times each drawn frame.
 */
public class ProfiledGpuFilter extends ImageRenderer {
    public static final ImageRenderer.Factory FACTORY = new ImageRenderer.Factory() {
        @Override
        public ImageRenderer create(ImageFilter input) {
            return new ProfiledGpuFilter(input);
        }
    };
    /**
     * Each renderer builds its profiler once, from the live-FPS debug test setting read at
     * construction.
     */
    private final Profiler frameTimer = Profiler.create(TestConfigHelper.getInstance().isDebugLiveFps(), "YmkGPU.DrawFrame");

    public ProfiledGpuFilter(ImageFilter input) {
        super(input);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Profiler.Section section = frameTimer.start();
        try {
            super.onDrawFrame(gl);
        } finally {
            section.end();
        }
    }
}
