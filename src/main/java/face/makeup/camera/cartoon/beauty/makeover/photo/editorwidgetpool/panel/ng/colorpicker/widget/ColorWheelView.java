/*
 * Draws a hue/saturation disc and keeps the current colour as an HSV triple that drawing and touch
 * both read and write. onSizeChanged builds the two gradient shaders from the view's size. onDraw
 * layers them, darkens the disc by the brightness and places the marker from hue and saturation.
 * onTouchEvent turns a finger position back into hue and saturation using the same angle
 * convention. setColor changes the triple silently, while touches report it to the listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue/saturation wheel: hue runs around the circle and saturation grows from the white centre to
 * the rim, at the brightness of the colour last set. Touching the wheel picks the colour under the
 * finger; a ring marks the current colour.
 */
public class ColorWheelView extends View {
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees from 0 to 360, saturation and value from 0 to 1, starting as white. Touches
     * change only hue and saturation, so the brightness set by setColor is kept.
     */
    private final float[] hsv = {0.0F, 0.0F, 1.0F};
    private Listener listener;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.markerPaint.setStyle(Paint.Style.STROKE);
        // This is 3dp in pixels; onDraw also derives the marker's radius from this width.
        this.markerPaint.setStrokeWidth(3.0F * context.getResources().getDisplayMetrics().density);
        this.markerPaint.setColor(Color.WHITE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows this colour (its alpha is ignored) without telling the listener.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, this.hsv);
        this.invalidate();
    }

    public int getColor() {
        // HSVToColor with a three-element array gives an opaque colour, so the alpha dropped by
        // setColor does not come back.
        return Color.HSVToColor(this.hsv);
    }

    private float radius() {
        // Half the smaller side, so the disc fits a non-square view; it is zero before layout.
        return Math.min(this.getWidth(), this.getHeight()) / 2.0F;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2.0F;
        float cy = h / 2.0F;
        // Thirteen stops 30 degrees apart: i=0 gives hue 0 and i=12 gives (360-360)%360 = 0 again,
        // which closes the ring without a seam. Hues fall as the sweep goes clockwise on screen,
        // so they rise counterclockwise, matching the angle maths in onDraw and onTouchEvent.
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; ++i) {
            hues[i] = Color.HSVToColor(new float[]{(360.0F - i * 30.0F) % 360.0F, 1.0F, 1.0F});
        }
        this.huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        // RadialGradient rejects a radius that is not positive, so a zero-sized view gets no
        // saturation shader. The gradient runs from white at the centre to transparent at the rim,
        // giving saturation 0 in the middle.
        if (this.radius() > 0) {
            this.saturationPaint.setShader(new RadialGradient(cx, cy, this.radius(), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = this.getWidth() / 2.0F;
        float cy = this.getHeight() / 2.0F;
        float r = this.radius();
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, r, this.huePaint);
        canvas.drawCircle(cx, cy, r, this.saturationPaint);
        // Darken by the brightness of the current colour.
        int shade = Math.round((1.0F - this.hsv[2]) * 255);
        // For value 0.5 the shade is round(127.5) = 128, a half-opaque black layer; at full
        // brightness it is 0 and no layer is drawn.
        if (shade > 0) {
            Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
            dark.setColor(Color.argb(shade, 0, 0, 0));
            canvas.drawCircle(cx, cy, r, dark);
        }
        // The hue is negated because screen y grows downward: hue 90 gives sin(-90°) = -1, so the
        // marker sits saturation times r above the centre, where the sweep shows hue 90.
        double angle = Math.toRadians(-this.hsv[0]);
        float mx = cx + (float) (Math.cos(angle) * this.hsv[1] * r);
        float my = cy + (float) (Math.sin(angle) * this.hsv[1] * r);
        // The marker's radius is three stroke widths, 9dp.
        canvas.drawCircle(mx, my, this.markerPaint.getStrokeWidth() * 3, this.markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the gesture, so its later events are not delivered here.
        if (!this.isEnabled() || this.radius() <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float dx = event.getX() - this.getWidth() / 2.0F;
            float dy = event.getY() - this.getHeight() / 2.0F;
            // y is flipped to match onDraw: a touch straight above the centre (dx 0, dy -r) gives
            // atan2(r, 0) = 90 degrees. Negative results from the lower half are moved into 0 to
            // 360.
            float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
            this.hsv[0] = hue < 0 ? hue + 360.0F : hue;
            // Distance over radius, capped at 1, so a touch at or beyond the rim gives full
            // saturation.
            this.hsv[1] = Math.min(1.0F, (float) Math.hypot(dx, dy) / this.radius());
            this.invalidate();
            if (this.listener != null) {
                // stop is true only on ACTION_UP, which lets the listener tell a finished pick
                // from an ongoing drag.
                this.listener.onColorChanged(this.getColor(), true, action == MotionEvent.ACTION_UP);
            }
            if (action == MotionEvent.ACTION_DOWN && this.getParent() != null) {
                // Once the down event is accepted, this stops a scrolling parent from taking the
                // move events away mid-drag.
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // A cancel is consumed without a colour update or listener call; other actions go
        // unhandled.
        return action == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Hears colours picked on the wheel: the colour, whether the user picked it, and whether the
     * finger was lifted.
     */
    public interface Listener {
        void onColorChanged(int rgb, boolean fromUser, boolean stop);
    }
}
