// Stand-in for the makeup engine's palette info (one intensity per palette colour).
package com.cyberlink.youcammakeup.jniproxy;

public class PaletteInfo {
    private final IntVector intensities = new IntVector();

    public IntVector getIntensities() {
        return intensities;
    }
}
