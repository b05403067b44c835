// Stand-in for the video call library's hardware video encoder.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
