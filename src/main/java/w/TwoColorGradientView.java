/*
 * Fills a circle, as wide as the view's shorter side, with a vertical linear gradient between two
 * colours. The shader is built lazily in onDraw from the current height; setColors and a size
 * change both drop it, so the next draw rebuilds it with the new colours or height.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of a two-colour gradient, from the first colour at the top to the second at the
 * bottom.
 */
public class TwoColorGradientView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colours start at 0, fully transparent, until setColors is called.
     */
    private int startColor;
    private int endColor;

    public TwoColorGradientView(final Context context) {
        this(context, null);
    }

    public TwoColorGradientView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoColorGradientView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(final int startColor, final int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        paint.setShader(null);
        invalidate();
    }

    /** Wrapped, the swatch is 40 dp square, the size of the swatches in the fixed rows. */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // At density 2.75 this is Math.round(110.0) = 110 px; resolveSize still honours an exact
        // or at-most size from the parent.
        final int size = Math.round(40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old shader's end point was the old height.
        paint.setShader(null);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (paint.getShader() == null) {
            // Spans y 0 to the full height, so in a tall view the colours at the circle's edges
            // are mixes: an 80 by 120 view has its circle from y 20 to 100, a sixth of the way
            // into the gradient at each end.
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.CLAMP));
        }
        final float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
