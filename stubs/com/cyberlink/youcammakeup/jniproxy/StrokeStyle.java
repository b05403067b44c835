// Stand-in for the makeup engine's stroke style.
package com.cyberlink.youcammakeup.jniproxy;

public class StrokeStyle {
}
