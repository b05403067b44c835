/*
 * Tracks a streaming lifecycle over a VideoConsultationStreamingFilter, which handles the frames
 * and supplies the encoder and native handle this class reports as a StreamingSource. The
 * constructor sets status to UNKNOWN and registers one 640x368, 30 fps NV21 capture format against
 * the filter's native handle. startOrResume advances one step per call (UNKNOWN to PREPARING,
 * PREPARING to START, PAUSE to RESUME), so two calls are needed before streaming starts. pause and
 * dispose move the other way, and each transition forwards to the matching filter method.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.graphics.ImageFormat;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.clrtc.PFRTCVideoCapturer;
import com.cyberlink.clrtc.StreamingSource;

import org.webrtc.MediaCodecPfVideoEncoder;

public final class VideoConsultationStreamingCtrl implements StreamingSource {
    private final VideoConsultationStreamingFilter filter;
    private Status status;

    public VideoConsultationStreamingCtrl() {
        filter = new VideoConsultationStreamingFilter();
        reset();
        // Must run after filter is assigned, because getNativeHandle reads from it.
        registerCaptureFormats();
    }

    private void registerCaptureFormats() {
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(getNativeHandle(), 640, 368, 30, ImageFormat.NV21);
    }

    /**
     * Changes status only and leaves the filter alone, so the next startOrResume calls
     * filter.prepare again, even after DISPOSE.
     */
    public void reset() {
        status = Status.UNKNOWN;
    }

    private void startStreaming() {
        if (status != Status.PREPARING) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "startStreaming");
        status = Status.START;
        filter.start();
    }

    private void prepareStreaming() {
        if (status != Status.UNKNOWN) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "prepareStreaming");
        status = Status.PREPARING;
        filter.prepare();
    }

    /**
     * No state check here; pause calls it only from START or RESUME.
     */
    private void pauseStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "pauseStreaming");
        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "resumeStreaming");
        status = Status.RESUME;
        filter.resume();
    }

    /**
     * Runs from any status, including repeated calls, and each call forwards to filter.dispose.
     */
    private void disposeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "disposeStreaming");
        status = Status.DISPOSE;
        filter.dispose();
    }

    public VideoConsultationStreamingFilter getFilter() {
        return filter;
    }

    public FramePipeline.Sink<? super FramePipeline.Frame> getSink() {
        return filter;
    }

    public void setFrameListener(VideoConsultationStreamingFilter.FrameListener frameListener) {
        filter.setFrameListener(frameListener);
    }

    public void setStateListener(VideoConsultationStreamingFilter.StateListener stateListener) {
        filter.setStateListener(stateListener);
    }

    @Override
    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return filter.getVideoEncoder();
    }

    @Override
    public long getNativeHandle() {
        return filter.getNativeHandle();
    }

    @Override
    public void setEncoderParameters(int videoBitrateKbps, int fps, int numberOfCpuCores) {
    }

    @Override
    public void dispose() {
        disposeStreaming();
    }

    public enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING
    }

    public void setResolution(int width, int height) {
        filter.setResolution(width, height);
    }

    /**
     * Prepares streaming when not yet prepared, starts it once prepared,
     * and resumes it when paused.
     */
    public void startOrResume() {
        // Example: on a fresh instance the first call prepares and the second starts; after pause,
        // a third call resumes.
        if (status == VideoConsultationStreamingCtrl.Status.UNKNOWN) {
            prepareStreaming();
        } else if (status == VideoConsultationStreamingCtrl.Status.PREPARING) {
            startStreaming();
        } else if (status == VideoConsultationStreamingCtrl.Status.PAUSE) {
            resumeStreaming();
        } else {
            if (status == VideoConsultationStreamingCtrl.Status.START
                    || status == VideoConsultationStreamingCtrl.Status.RESUME) {
                // already streaming, nothing to do
            } else if (status == VideoConsultationStreamingCtrl.Status.DISPOSE) {
                // disposed streaming is not restarted here
            } else {
                throw new IllegalStateException("status:" + status + " is illegal");
            }
        }
    }

    /**
     * Calls in any other state, including PREPARING and PAUSE, are ignored.
     */
    public void pause() {
        if (status == Status.RESUME || status == Status.START) {
            pauseStreaming();
        }
    }
}
