/*
 * Builds a 56 dp clickable tile with a centred white plus sign on a translucent black circle. A 10
 * dp red dot sits in the top end corner, hidden until setRedDotVisible shows it. The camera
 * controller passed in is only stored and handed back by getCamera.
 */
package w;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;

/**
 * The "more" button at the end of the camera's look list, which opens the look store. A red dot
 * marks new content.
 */
public class MoreButton extends FrameLayout {
    private final BaseCameraController camera;
    private final TextView label;
    private final View redDot;

    public MoreButton(final Context context, final BaseCameraController camera) {
        super(context);
        this.camera = camera;
        final int size = dp(56);
        // The button sets its own LayoutParams, so a parent that adds it without params keeps the
        // 56 dp square.
        setLayoutParams(new LayoutParams(size, size));
        setClickable(true);

        label = new TextView(context);
        label.setText("+");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66000000);
        label.setBackground(circle);
        addView(label, new LayoutParams(size, size, Gravity.CENTER));

        redDot = new View(context);
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redDot.setBackground(dot);
        redDot.setVisibility(GONE);
        // TOP | END places the dot in the right corner in left-to-right layouts and in the left
        // corner in right-to-left ones.
        addView(redDot, new LayoutParams(dp(10), dp(10), Gravity.TOP | Gravity.END));
    }

    private int dp(final float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public BaseCameraController getCamera() {
        return camera;
    }

    public void setRedDotVisible(final boolean visible) {
        redDot.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Lays the button out and draws it again, after the list around it changed.
     */
    public void refresh() {
        // The label is a separate view, so the button's enabled state is copied to it by hand
        // here.
        label.setEnabled(isEnabled());
        requestLayout();
        invalidate();
    }
}
