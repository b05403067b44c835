// Stand-in for the makeup engine's face detector: it finds the faces of a picture on its pixels.
package com.cyberlink.youcammakeup.jniproxy;

import com.pf.makeupcam.camera.SkinAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * A face is a connected patch of skin-toned pixels (the skin rule of the camera's skin analysis)
 * that covers at least 3% of the picture; its box is the patch's bounding box. The picture is
 * looked at on a grid of at most 160 columns.
 */
public final class FaceDetector {
    private static final int MAX_COLUMNS = 160;

    private FaceDetector() {
    }

    /** The boxes (in image pixels) of the faces on the image, in the order they are met from the top. */
    public static List<FaceRect> detect(ImageBuffer image) {
        List<FaceRect> faces = new ArrayList<>();
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int[] pixels = image.getPixels();
        int step = Math.max(1, (width + MAX_COLUMNS - 1) / MAX_COLUMNS);
        int cols = width / step;
        int rows = height / step;
        boolean[] skin = new boolean[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                skin[y * cols + x] = SkinAnalyzer.isSkin(pixels[y * step * width + x * step]);
            }
        }
        int minSize = Math.max(50, Math.round(cols * rows * 0.03f));
        boolean[] seen = new boolean[cols * rows];
        int[] stack = new int[cols * rows];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // One patch: the skin cells joined to this one (left, right, up, down).
            int size = 0;
            int left = cols;
            int top = rows;
            int right = -1;
            int bottom = -1;
            int n = 0;
            stack[n++] = start;
            seen[start] = true;
            while (n > 0) {
                int i = stack[--n];
                int x = i % cols;
                int y = i / cols;
                size++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? i - 1 : -1, x < cols - 1 ? i + 1 : -1, y > 0 ? i - cols : -1, y < rows - 1 ? i + cols : -1};
                for (int j : next) {
                    if (j >= 0 && skin[j] && !seen[j]) {
                        seen[j] = true;
                        stack[n++] = j;
                    }
                }
            }
            if (size >= minSize) {
                FaceRect face = new FaceRect();
                face.setLeft(left * step);
                face.setTop(top * step);
                face.setRight(Math.min(width, (right + 1) * step));
                face.setBottom(Math.min(height, (bottom + 1) * step));
                faces.add(face);
            }
        }
        return faces;
    }
}
