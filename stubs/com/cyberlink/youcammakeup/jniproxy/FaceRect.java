// Stand-in for the makeup engine's face box (left, top, right, bottom in image pixels).
package com.cyberlink.youcammakeup.jniproxy;

public class FaceRect {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public FaceRect() {
    }

    public FaceRect(FaceRect other) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
    }

    /** The face box a plain stand-in detector reports: the centre half of the image. */
    public static FaceRect centreOf(int width, int height) {
        FaceRect rect = new FaceRect();
        rect.left = width / 4;
        rect.top = height / 4;
        rect.right = width - width / 4;
        rect.bottom = height - height / 4;
        return rect;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
