// Stand-in for the makeup engine's stroke point.
package com.cyberlink.youcammakeup.jniproxy;

public class StrokePoint {
}
