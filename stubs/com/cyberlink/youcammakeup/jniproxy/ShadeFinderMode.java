// Stand-in for the makeup engine's shade finder modes.
package com.cyberlink.youcammakeup.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_WITHOUT_CALIBRATION_V4
}
