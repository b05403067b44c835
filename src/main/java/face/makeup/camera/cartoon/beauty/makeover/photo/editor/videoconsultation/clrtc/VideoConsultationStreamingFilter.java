package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.clgpuimage.ImageFilter;

import org.webrtc.MediaCodecPfVideoEncoder;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The preview filter of the consultation camera that also takes the camera's frames: while the
 * stream runs (started or resumed) each frame goes on to the frame listener, sized to the
 * stream's resolution. Each instance has its own handle, under which the video capturer keeps the
 * capture formats it offers.
 */
public class VideoConsultationStreamingFilter extends ImageFilter
        implements FramePipeline.Sink<FramePipeline.Frame>, FramePipeline.Listener<FramePipeline.Frame> {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1L);

    /** Takes each frame while the stream runs. */
    public interface FrameListener {
        void onFrame(FramePipeline.Frame frame, int width, int height);
    }

    /** Is told each time the stream's state changes. */
    public interface StateListener {
        void onStateChanged(State state);
    }

    public enum State {
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        DISPOSED
    }

    private final long nativeHandle = NEXT_HANDLE.getAndIncrement();
    private final MediaCodecPfVideoEncoder videoEncoder = new MediaCodecPfVideoEncoder();
    private volatile State state = State.IDLE;
    private volatile FrameListener frameListener;
    private volatile StateListener stateListener;
    private volatile int width = 640;
    private volatile int height = 368;

    public void prepare() {
        setState(State.PREPARED);
    }

    public void start() {
        setState(State.STARTED);
    }

    public void pause() {
        setState(State.PAUSED);
    }

    public void resume() {
        setState(State.STARTED);
    }

    public void dispose() {
        setState(State.DISPOSED);
    }

    public State getState() {
        return state;
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        final StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /** A camera frame: passed on only while the stream runs. */
    @Override
    public void onFrame(FramePipeline.Frame frame) {
        final FrameListener listener = frameListener;
        if (state == State.STARTED && listener != null && frame != null) {
            listener.onFrame(frame, width, height);
        }
    }
}
