// Stand-in for the GPU image library's left-right flip filter (mirrors frames in one orientation).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLeftRightFlipFilter extends ImageFilter {
    public enum FLIP_MODE {
        FOR_PORTRAIT_ORIENTATION, FOR_LANDSCAPE_ORIENTATION
    }

    private FLIP_MODE flipMode;

    public void setFlipMode(FLIP_MODE flipMode) {
        this.flipMode = flipMode;
    }

    public FLIP_MODE getFlipMode() {
        return flipMode;
    }
}
