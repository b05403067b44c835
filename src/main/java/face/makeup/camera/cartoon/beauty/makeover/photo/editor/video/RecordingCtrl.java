/*
 * Tracks a live recording's state and drives a LiveRecordingFilter to match: toggleRecording moves
 * STOP to START, START or RESUME to PAUSE, and PAUSE to RESUME. It begins in UNKNOWN, where
 * toggling does nothing; only finishRecording leaves it in STOP, while reset stops the filter and
 * returns to UNKNOWN. The listener hears only start and finish.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

import com.cyberlink.clgpuimage.GpuFrames;

public final class RecordingCtrl {

    public enum Status {
        START,
        PAUSE,
        RESUME,
        STOP,
        UNKNOWN;

        public boolean isRunning() {
            return this == START || this == RESUME;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    private final LiveRecordingFilter filter = new LiveRecordingFilter();
    private LiveRecordingFilter.Config config;

    private Status status;
    private RecordingListener listener;

    public RecordingCtrl() {
        resetStatus();
    }

    public void setConfig(LiveRecordingFilter.Config config) {
        this.config = config;
    }

    /**
     * -1 width or height, and an empty path below, mean no config has been set.
     */
    public int getVideoWidth() {
        return config == null ? -1 : config.getWidth();
    }

    public int getVideoHeight() {
        return config == null ? -1 : config.getHeight();
    }

    public String getOutputPath() {
        return config == null ? "" : config.getOutputPath();
    }

    public void resetStatus() {
        status = Status.UNKNOWN;
    }

    /**
     * UNKNOWN matches no branch, so the call is ignored until finishRecording sets STOP.
     */
    public void toggleRecording() {
        if (status == Status.STOP) {
            startRecording();
        } else if (status == Status.START || status == Status.RESUME) {
            pauseRecording();
        } else if (status == Status.PAUSE) {
            resumeRecording();
        }
    }

    /**
     * The filter is stopped before onFinished runs, and the listener is notified even if recording
     * was already stopped.
     */
    public void finishRecording() {
        stopRecording();
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void reset() {
        stopRecording();
        resetStatus();
    }

    private void startRecording() {
        status = Status.START;
        // Passes whatever config setConfig last stored; the status is already START when the
        // filter starts.
        filter.start(config);
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void pauseRecording() {
        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeRecording() {
        status = Status.RESUME;
        filter.resume();
    }

    private void stopRecording() {
        status = Status.STOP;
        filter.stop();
    }

    public Status getStatus() {
        return status;
    }

    public void prepare() {
        filter.prepare();
    }

    public boolean isFilterReady() {
        return filter.isReady();
    }

    public LiveRecordingFilter getFilter() {
        return filter;
    }

    public void release() {
        filter.release();
    }

    public void destroy() {
        filter.destroy();
    }

    /**
     * The filter itself receives frames, so frames sent to this sink feed the recording.
     */
    public GpuFrames.Receiver<? super GpuFrames.Frame> getSink() {
        return filter;
    }

    public void setOnFrameAvailable(LiveRecordingFilter.OnFrameAvailableListener listener) {
        filter.setOnFrameAvailableListener(listener);
    }

    public void setOnStateListener(LiveRecordingFilter.OnStateListener listener) {
        filter.setOnStateListener(listener);
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public interface RecordingListener {
        void onStarted();
        void onFinished();
    }

}
