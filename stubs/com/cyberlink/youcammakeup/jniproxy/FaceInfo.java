// Stand-in for the makeup engine's info on one detected face.
package com.cyberlink.youcammakeup.jniproxy;

public class FaceInfo {
    private final FaceRect rect;
    private final FaceAlignment alignment;

    public FaceInfo(FaceRect rect, FaceAlignment alignment) {
        this.rect = rect;
        this.alignment = alignment;
    }

    public FaceRect getRect() {
        return rect;
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }
}
