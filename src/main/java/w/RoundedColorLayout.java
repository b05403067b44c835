package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout drawn as a pill in one colour (its background colour), with its children on top: a
 * rounded button that holds an icon and a label.
 */
public class RoundedColorLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundedColorLayout(final Context context) {
        this(context, null);
    }

    public RoundedColorLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF4506E);
    }

    /**
     * The pill's colour; the rectangular background is not drawn.
     */
    @Override
    public void setBackgroundColor(final int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        final float radius = Math.min(rect.width(), rect.height()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        super.onDraw(canvas);
    }
}
