/*
 * Combines up to three bitmaps into one image off the main thread. The Builder gathers a main
 * bitmap, two optional extras, an orientation, an output size and padding. The combiner's build()
 * returns an RxJava Single that runs on the io scheduler, calls the orientation's combine and then
 * adds white padding. Portrait stacks every non-null image at the output width. Landscape stacks
 * the main bitmap and the builder's second bitmap in a left column, and fits the builder's first
 * bitmap on the right. Bitmaps that go through scaleAndStackVertically are recycled, so callers
 * must not reuse them afterwards.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A utility class to combine Bitmap as one Bitmap.
 */
public final class BitmapCombiner {

    /**
     * Layout rectangles in the default 1920x1080 landscape space; buildLandscape scales them to
     * the actual output size.
     */
    private static final RectF LEFT_RECT = new RectF(50, 36, 740, 1044);
    private static final RectF RIGHT_RECT = new RectF(790, 36, 1870, 1044);
    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Bitmap firstBitmap;
    private final Bitmap secondBitmap;
    private final Bitmap thirdBitmap;

    private final Rect padding;
    private final Orientation orientation;
    private final int outputWidth;
    private final int outputHeight;

    /**
     * The fields shift the builder's names: the builder's main, first and second bitmaps become
     * firstBitmap, secondBitmap and thirdBitmap. A width or height of zero or less falls back to
     * the orientation's default.
     */
    private BitmapCombiner(final Builder builder) {
        this.firstBitmap = builder.mainBitmap;
        this.secondBitmap = builder.firstBitmap;
        this.thirdBitmap = builder.secondBitmap;

        this.padding = builder.padding;
        this.orientation = builder.orientation;
        this.outputWidth = builder.width > 0 ? builder.width : orientation.getDefaultWidth();
        this.outputHeight = builder.height > 0 ? builder.height : orientation.getDefaultHeight();
    }

    /**
     * Nothing is drawn until the Single is subscribed; any throwable is logged and delivered
     * through onError instead of escaping.
     */
    public Single<Bitmap> build() {
        return Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> e) throws Exception {
                try {
                    final Bitmap result = orientation.combine(BitmapCombiner.this);
                    // addPadding recycles the combined bitmap, so only the padded copy reaches the
                    // subscriber.
                    e.onSuccess(addPadding(result));
                } catch (final Throwable ex) {
                    Log.e("BitmapCombiner", "build bitmap error", ex);
                    e.onError(ex);
                }
            }

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private Bitmap buildPortrait() {
        return scaleAndStackVertically(nonNullBitmaps(firstBitmap, secondBitmap, thirdBitmap), outputWidth);
    }

    private Bitmap buildLandscape() {
        // Example: a 960x540 output gives xScale = yScale = 0.5, a left column width of (int)(690
        // * 0.5) = 345 and a target rect of (25, 18, 370, 522).
        final float xScale = outputWidth / (float) Orientation.LANDSCAPE.getDefaultWidth();
        final float yScale = outputHeight / (float) Orientation.LANDSCAPE.getDefaultHeight();
        final Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // Draw the first and third bitmaps stacked vertically on the left.
        final int leftWidth = (int) (LEFT_RECT.width() * xScale);
        final Bitmap left = scaleAndStackVertically(nonNullBitmaps(firstBitmap, thirdBitmap), leftWidth);
        final RectF leftBitmapRect = new RectF(0, 0, left.getWidth(), left.getHeight());
        // CENTER keeps the aspect ratio and centres the column inside the scaled rect; any
        // leftover area stays transparent.
        final Matrix leftMatrix = createMatrix(leftBitmapRect, scaleRect(LEFT_RECT, xScale, yScale), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(left, leftMatrix, PAINT);
        // The stacked column is a temporary copy, recycled once drawn onto the output.
        left.recycle();

        if (secondBitmap != null) {
            final int rightWidth = (int) (RIGHT_RECT.width() * xScale);
            final int rightHeight = (int) (RIGHT_RECT.height() * yScale);
            // The right image is first fitted into a bitmap of exactly the right rect's size, then
            // placed by a second matrix.
            final Bitmap right = drawSecondaryScaled(rightWidth, rightHeight);
            final RectF rightBitmapRect = new RectF(0, 0, right.getWidth(), right.getHeight());
            final Matrix rightMatrix = createMatrix(rightBitmapRect, scaleRect(RIGHT_RECT, xScale, yScale), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(right, rightMatrix, PAINT);
            right.recycle();
        }
        return output;

    }

    /**
     * Requires secondBitmap to be non-null; buildLandscape checks this before calling. The source
     * bitmap itself is not recycled here.
     */
    private Bitmap drawSecondaryScaled(final int rightWidth, final int rightHeight) {
        final Bitmap right = Bitmap.createBitmap(rightWidth, rightHeight, Bitmap.Config.ARGB_8888);
        final Canvas rightCanvas = new Canvas(right);
        final RectF secondaryBitmapRect = new RectF(0, 0, secondBitmap.getWidth(), secondBitmap.getHeight());
        final RectF secondaryRect = new RectF(0, 0, rightWidth, rightHeight);
        final Matrix rightMatrix = createMatrix(secondaryBitmapRect, secondaryRect, Matrix.ScaleToFit.CENTER);
        rightCanvas.drawBitmap(secondBitmap, rightMatrix, PAINT);
        return right;
    }

    private static Iterable<Bitmap> nonNullBitmaps(final Bitmap... bitmaps) {
        final Collection<Bitmap> bitmapList = new ArrayList<>();
        for (final Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmapList.add(bitmap);
            }
        }
        return bitmapList;
    }

    private static RectF scaleRect(final RectF src, final float xScale, final float yScale) {
        return new RectF(src.left * xScale, src.top * yScale, src.right * xScale, src.bottom * yScale);
    }

    private static Bitmap scaleAndStackVertically(final Iterable<Bitmap> srcBitmaps, final int maxWidth) {
        final Collection<Bitmap> bitmapList = new ArrayList<>();
        for (final Bitmap bitmap : srcBitmaps) {
            if (bitmap != null) {
                // Example: a 540-wide bitmap with maxWidth 1080 gets scale 2, so its height
                // doubles too.
                final float scale = maxWidth / (float) bitmap.getWidth();
                final RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF targetRect = new RectF(0, 0, maxWidth, bitmap.getHeight() * scale);
                final Matrix scaleMatrix = createMatrix(srcRect, targetRect, Matrix.ScaleToFit.CENTER);
                final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
                bitmapList.add(result);
                // Bitmap.createBitmap with a matrix may hand back the same instance, so the source
                // is recycled only when a new bitmap was made; the second loop recycles every
                // entry anyway.
                if (result != bitmap) {
                    bitmap.recycle();
                }
            }
        }
        // The output height is the sum of the scaled heights. No non-null input gives a height of
        // 0, which Bitmap.createBitmap rejects, and that surfaces through the Single's onError.
        final Bitmap output = Bitmap.createBitmap(maxWidth, totalHeight(bitmapList), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        int top = 0;
        for (final Bitmap bitmap : bitmapList) {
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Rect dst = new Rect(0, top, bitmap.getWidth(), top + bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, dst, PAINT);
            bitmap.recycle();
            top = dst.bottom;
        }
        return output;
    }

    private static int totalHeight(final Iterable<Bitmap> bitmapSet) {
        int totalHeight = 0;
        for (final Bitmap bitmap : bitmapSet) {
            totalHeight += bitmap.getHeight();
        }
        return totalHeight;
    }

    private static Matrix createMatrix(final RectF src, final RectF dst, final Matrix.ScaleToFit scaleToFit) {
        final Matrix matrix = new Matrix();
        matrix.setRectToRect(src, dst, scaleToFit);
        return matrix;
    }

    private Bitmap addPadding(final Bitmap src) {
        // Landscape already produced exactly outputWidth x outputHeight, while the portrait stack
        // height depends on its inputs. Example: padding 10 on every side around a 1080x3000 stack
        // gives 1100x3020.
        final int paddedWidth = padding.left + (orientation == Orientation.LANDSCAPE ? outputWidth : src.getWidth()) + padding.right;
        final int paddedHeight = padding.top + (orientation == Orientation.LANDSCAPE ? outputHeight : src.getHeight()) + padding.bottom;
        final Bitmap result = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        final RectF srcRect = new RectF(0, 0, src.getWidth(), src.getHeight());
        final RectF targetRect = new RectF(padding.left, padding.top,
                padding.left + (orientation == Orientation.LANDSCAPE ? outputWidth : src.getWidth()),
                padding.top + (orientation == Orientation.LANDSCAPE ? outputHeight : src.getHeight()));
        // The target matches the source size in both cases, so FILL and CENTER here just offset
        // the image by the padding.
        final Matrix matrix = createMatrix(srcRect, targetRect, orientation == Orientation.LANDSCAPE ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(src, matrix, PAINT);
        src.recycle();
        return result;
    }

    /**
     * Each constant carries its default canvas size and picks the layout routine used by combine.
     */
    public enum Orientation {
        PORTRAIT(1080, 1920) {
            @Override
            Bitmap combine(final BitmapCombiner combiner) {
                return combiner.buildPortrait();
            }
        },
        LANDSCAPE(1920, 1080) {
            @Override
            Bitmap combine(final BitmapCombiner combiner) {
                return combiner.buildLandscape();
            }
        };

        private final int defaultWidth;
        private final int defaultHeight;

        Orientation(final int defaultWidth, final int defaultHeight) {
            this.defaultWidth = defaultWidth;
            this.defaultHeight = defaultHeight;
        }

        int getDefaultWidth() {
            return defaultWidth;
        }

        int getDefaultHeight() {
            return defaultHeight;
        }

        abstract Bitmap combine(final BitmapCombiner combiner);
    }

    public static class Builder {
        private final Bitmap mainBitmap;
        private Bitmap firstBitmap;
        private Bitmap secondBitmap;
        private Orientation orientation = Orientation.PORTRAIT;
        /**
         * Defaults to an empty Rect, meaning zero padding on every side.
         */
        private Rect padding = new Rect();

        /**
         * Left at 0 by the one-argument constructor, which makes the combiner use the
         * orientation's default size.
         */
        private int width;
        private int height;

        public Builder(final Bitmap main) {
            mainBitmap = main;
        }

        public Builder(final Bitmap main, final int width, final int height) {
            this.mainBitmap = main;
            this.width = width;
            this.height = height;
        }

        public Builder setFirstBitmap(final Bitmap first) {
            this.firstBitmap = first;
            return this;
        }

        public Builder setSecondBitmap(final Bitmap second) {
            this.secondBitmap = second;
            return this;
        }

        public Builder setOrientation(final Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setPadding(final Rect padding) {
            this.padding = padding;
            return this;
        }

        public BitmapCombiner build() {
            return new BitmapCombiner(this);
        }
    }
}
