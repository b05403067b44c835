// Stand-in for the live camera's video recording filter: it tracks the recording state and hands the frames it receives to its listener while recording; it encodes no video.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

import com.cyberlink.clgpuimage.GpuFrames;

/**
 * Forwards received GPU frames to the frame listener only while the state is RECORDING. Every
 * state change goes through setState, so the state listener hears each one.
 */
public final class LiveRecordingFilter implements GpuFrames.Receiver<GpuFrames.Frame> {

    public enum State {
        IDLE,
        RECORDING,
        PAUSED,
        STOPPED
    }

    /** The output size and file of one recording. */
    public static final class Config {
        private final int width;
        private final int height;
        private final String outputPath;

        public Config(int width, int height, String outputPath) {
            this.width = width;
            this.height = height;
            // A null path becomes the empty string, so getOutputPath never returns null.
            this.outputPath = outputPath != null ? outputPath : "";
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getOutputPath() {
            return outputPath;
        }
    }

    public interface OnFrameAvailableListener {
        void onFrameAvailable(GpuFrames.Frame frame);
    }

    public interface OnStateListener {
        void onStateChanged(State state);
    }

    /**
     * These two fields are volatile, so reads from other threads, such as in onFrame, see the
     * latest write. The config and listener fields are not volatile.
     */
    private volatile boolean prepared;
    private volatile State state = State.IDLE;
    private Config config;
    private OnFrameAvailableListener frameListener;
    private OnStateListener stateListener;

    public void prepare() {
        // Only isReady reads this flag; start does not check it.
        prepared = true;
    }

    public boolean isReady() {
        return prepared;
    }

    public void start(Config config) {
        // Switches to RECORDING from any state, including STOPPED or RECORDING, and notifies the
        // listener again each time.
        this.config = config;
        setState(State.RECORDING);
    }

    public void pause() {
        if (state == State.RECORDING) {
            setState(State.PAUSED);
        }
    }

    public void resume() {
        if (state == State.PAUSED) {
            setState(State.RECORDING);
        }
    }

    public void stop() {
        // Stopping from IDLE or STOPPED does nothing, so repeated stop calls notify only once.
        if (state != State.IDLE && state != State.STOPPED) {
            setState(State.STOPPED);
        }
    }

    public Config getConfig() {
        return config;
    }

    public State getState() {
        return state;
    }

    public void release() {
        // Stopping first means a RECORDING or PAUSED filter reports STOPPED before it becomes
        // unprepared.
        stop();
        prepared = false;
    }

    public void destroy() {
        release();
        // The listeners are cleared only after release, so the STOPPED notification from release
        // still reaches the state listener.
        frameListener = null;
        stateListener = null;
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        this.frameListener = listener;
    }

    public void setOnStateListener(OnStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void onFrame(GpuFrames.Frame frame) {
        // The listener is read once into a local, so clearing it concurrently between the check
        // and the call cannot cause a null dereference.
        final OnFrameAvailableListener listener = frameListener;
        if (state == State.RECORDING && listener != null) {
            listener.onFrameAvailable(frame);
        }
    }

    private void setState(State state) {
        // The state is assigned before the listener runs, so a listener that calls getState sees
        // the new value.
        this.state = state;
        final OnStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
