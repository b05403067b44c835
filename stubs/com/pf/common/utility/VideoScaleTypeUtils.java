// Stand-in for the maker's common library: scales a TextureView's content to fit or fill it.
package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

public final class VideoScaleTypeUtils {
    public enum ScaleType {
        FIT_CENTER,
        CENTER_CROP
    }

    private VideoScaleTypeUtils() {
    }

    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType type) {
        float viewW = view.getWidth();
        float viewH = view.getHeight();
        if (viewW <= 0 || viewH <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float sx = viewW / videoWidth;
        float sy = viewH / videoHeight;
        float s = type == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix m = new Matrix();
        // The texture is stretched to the view; undo that and apply the chosen scale.
        m.setScale(videoWidth * s / viewW, videoHeight * s / viewH, viewW / 2f, viewH / 2f);
        view.setTransform(m);
    }
}
