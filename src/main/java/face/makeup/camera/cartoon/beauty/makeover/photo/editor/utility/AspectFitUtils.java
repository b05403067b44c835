/*
 * Finds the largest size inside a source that has a destination's aspect ratio, and the rectangle
 * of that size centred in the source. centerFitRect gets the size from fitSize and then centres
 * it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class AspectFitUtils {
    //only suits fit in center
    public static RectF centerFitRect(int srcWidth,
                                      int srcHeight,
                                      int dstWidth,
                                      int dstHeight) {
        Point fitSize = fitSize(srcWidth, srcHeight, dstWidth, dstHeight);
        // Example: a 1000x500 source and a 100x100 destination fit as 500x500, so left is 250 and
        // top is 0, giving the rectangle (250, 0, 750, 500).
        float fitLeft = Math.round((srcWidth - fitSize.x) / 2.0f);
        float fitTop = Math.round((srcHeight - fitSize.y) / 2.0f);
        float fitRight = fitLeft + fitSize.x;
        float fitBottom = fitTop + fitSize.y;
        return new RectF(fitLeft, fitTop, fitRight, fitBottom);
    }

    public static Point fitSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float xScale = 1.0f;
        float yScale = 1.0f;

        // The destination sizes are divisors and need to be positive for the ratios to be
        // meaningful.
        float widthRatio = srcWidth / (float) dstWidth;
        float heightRatio = srcHeight / (float) dstHeight;

        // Only the side that is too long for the target ratio is shrunk. With equal ratios both
        // scales stay 1.0 and the source size is returned.
        if (widthRatio < heightRatio) {
            yScale = widthRatio / heightRatio;
        } else if (widthRatio > heightRatio) {
            xScale = heightRatio / widthRatio;
        }

        return new Point(Math.round(srcWidth * xScale), Math.round(srcHeight * yScale));
    }
}
