/*
 * Draws a circular swatch centred in the view from the colour array that the last setter stored,
 * and the array length alone picks the drawing mode. Each setter replaces the whole array and asks
 * for a redraw, and the alias setters only forward to the four main ones. Only the three-colour
 * setter stores the centre ratio, and only that mode reads it.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of up to four colours: one colour fills it; two split it into left and right
 * halves; three split its ring into halves around a centre disc of the third colour (the disc's
 * size a fraction of the swatch); four fill its quarters clockwise from the top left.
 */
public class MultiColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Empty until a setter runs, so a new view draws nothing.
     */
    private int[] colors = new int[0];
    private float centerRatio;

    public MultiColorView(final Context context) {
        this(context, null);
    }

    public MultiColorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiColorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(final int color) {
        colors = new int[]{color};
        invalidate();
    }

    public void setColors(final int first, final int second) {
        colors = new int[]{first, second};
        invalidate();
    }

    /**
     * centerRatio: the centre disc's diameter as a fraction of the swatch's.
     */
    public void setColors(final int first, final int second, final int center, final float centerRatio) {
        colors = new int[]{first, second, center};
        // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, which keeps the disc inside the
        // swatch.
        this.centerRatio = Math.max(0f, Math.min(1f, centerRatio));
        invalidate();
    }

    public void setColors(final int first, final int second, final int third, final int fourth) {
        colors = new int[]{first, second, third, fourth};
        invalidate();
    }

    public void setTwoColors(final int first, final int second) {
        setColors(first, second);
    }

    public void setDualColor(final int first, final int second) {
        setColors(first, second);
    }

    public void setThreeColors(final int first, final int second, final int center, final float centerRatio) {
        setColors(first, second, center, centerRatio);
    }

    public void setTriColor(final int first, final int second, final int center, final float centerRatio) {
        setColors(first, second, center, centerRatio);
    }

    public void setFourColors(final int first, final int second, final int third, final int fourth) {
        setColors(first, second, third, fourth);
    }

    public void setQuadColor(final int first, final int second, final int third, final int fourth) {
        setColors(first, second, third, fourth);
    }

    /** Wrapped, the swatch is 40 dp square, the size of the swatches in the fixed rows. */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // At density 2.75 this is 110 px; resolveSize still lets an exact spec replace it and an
        // at-most spec cap it.
        final int size = Math.round(40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The swatch is the largest square centred in the view, so a 120 by 80 px view gets an 80
        // px circle starting at x = 20.
        final float size = Math.min(getWidth(), getHeight());
        final float left = (getWidth() - size) / 2f;
        final float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        switch (colors.length) {
            case 0:
                break;
            case 1:
                paint.setColor(colors[0]);
                canvas.drawOval(oval, paint);
                break;
            case 2:
                drawHalves(canvas, colors[0], colors[1]);
                break;
            case 3:
                drawHalves(canvas, colors[0], colors[1]);
                paint.setColor(colors[2]);
                // The disc is drawn over the halves; in a 100 px swatch, a ratio of 0.4 gives a
                // radius of 20 px.
                canvas.drawCircle(oval.centerX(), oval.centerY(), size * centerRatio / 2f, paint);
                break;
            default:
                // Canvas angles run clockwise from three o'clock, so the arcs start at 180, 270, 0
                // and 90 degrees: top left, top right, bottom right, then bottom left.
                for (int i = 0; i < 4; i++) {
                    paint.setColor(colors[i]);
                    // useCenter true makes each arc a pie wedge that reaches the centre.
                    canvas.drawArc(oval, 180f + 90f * i, 90f, true, paint);
                }
                break;
        }
    }

    private void drawHalves(final Canvas canvas, final int leftColor, final int rightColor) {
        paint.setColor(leftColor);
        // From six o'clock clockwise through nine to twelve is the left half; the second arc
        // covers the right.
        canvas.drawArc(oval, 90f, 180f, true, paint);
        paint.setColor(rightColor);
        canvas.drawArc(oval, 270f, 180f, true, paint);
    }
}
