// Stand-in for MediaCodecPfVideoEncoder.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
