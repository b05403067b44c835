// Stand-in for the video call library's outgoing video source.
package com.cyberlink.clrtc;

import org.webrtc.MediaCodecPfVideoEncoder;

public interface StreamingSource {
    MediaCodecPfVideoEncoder getVideoEncoder();

    long getNativeHandle();

    void setEncoderParameters(int videoBitrateKbps, int fps, int numberOfCpuCores);

    void dispose();
}
