// Stand-in for the makeup engine's overlay info.
package com.cyberlink.youcammakeup.jniproxy;

public class OverlayInfo {
}
