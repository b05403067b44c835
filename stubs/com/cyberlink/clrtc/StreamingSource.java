// Stand-in for StreamingSource.
package com.cyberlink.clrtc;

public class StreamingSource {
}
