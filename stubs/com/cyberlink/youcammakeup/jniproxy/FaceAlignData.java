// Stand-in for the makeup engine's alignment data of one face, as skin analysis takes it.
package com.cyberlink.youcammakeup.jniproxy;

public class FaceAlignData {
    private final FaceAlignment alignment;

    public FaceAlignData(FaceAlignment alignment) {
        this.alignment = alignment;
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }
}
