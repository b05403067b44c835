/*
 * Process-wide single wrapper around one AthenaEngine. initialize2 builds it from a source image
 * and stores a handle, and release frees it and resets the handle to -1, after which initialize2
 * may run again. Every query and stroke call goes straight to the engine field, so these need a
 * successful initialize2 first.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.AthenaEngine;
import com.cyberlink.youcammakeup.jniproxy.AthenaStrokeType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.nio.ByteBuffer;

public class KernelEngine {

    private long handle = -1;
    private AthenaEngine engine;

    private static class KernelEngineHolder {
        /**
         * Built on the first getInstance call, since the holder class is loaded only then.
         */
        private static final KernelEngine instance = new KernelEngine();
    }

    public static KernelEngine getInstance() {
        return KernelEngineHolder.instance;
    }

    public synchronized void initialize2(long handle, EngineImage src) {
        // A second initialize2 without release throws instead of replacing the engine.
        if (engine != null) {
            throw new IllegalStateException("Could not reinitialize.");
        }

        engine = new AthenaEngine();
        if (!engine.initialize(src.getNativeImage())) {
            throw new IllegalStateException("initialize() failed. Check the log.");
        }
        // The handle is stored only after native initialization succeeds.
        this.handle = handle;
    }

    public synchronized void release() {
        // Does nothing when no engine exists.
        if (engine != null) {
            engine.release();
            engine = null;
            handle = -1;
        }
    }

    public boolean isEngineReady() {
        return engine.isReady();
    }

    public boolean applyStroke(AthenaStrokeType strokeType, int value) {
        return engine.applyStroke(strokeType, value);
    }

    public boolean applyPoint(float x, float y) {
        return engine.applyPoint(x, y);
    }

    public boolean isFaceDetected() {
        return engine.isFaceDetected();
    }

    public boolean isFrameReady() {
        return engine.isFrameReady();
    }

    public ByteBuffer readBuffer(boolean update) {
        return (ByteBuffer) engine.readBuffer(update);
    }

    public boolean isProcessing() {
        return engine.isProcessing();
    }

    public long getHandle() {
        return handle;
    }
}
