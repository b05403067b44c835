/*
 * Holds an int kept inside minValue to maxValue and shows it in a centre TextView between a minus
 * and a plus button. Button taps and horizontal drags on the number both go through updateValue.
 * It clamps, redraws and tells the listeners only when the value really moves; the end of each tap
 * or drag then fires the settled callbacks. setValue is the programmatic path: it reports changes
 * as not made by the user, and only when asked. Both listener kinds can be set at once, and each
 * event goes to both.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number between a minimum and a maximum (0 to 255 unless set), shown as "- value +". Tapping
 * "-" or "+" steps it by one; dragging sideways over the number scrolls it, one step per few
 * pixels. Listeners hear every change and the end of the gesture.
 */
public class ScrollableNumberPicker extends LinearLayout {
    /**
     * Drag distance per step: a 20-pixel drag to the right gives round(2.5) = 3, so the value
     * rises by 3.
     */
    private static final float PIXELS_PER_STEP = 8.0F;

    private final TextView valueView;
    private int minValue = 0;
    private int maxValue = 255;
    private int value;
    private PickerListener pickerListener;
    private NumberPickerListener numberListener;
    /**
     * The drag's start point and value; moves are measured from here, so the value follows the
     * finger back and forth instead of adding up.
     */
    private float downX;
    private int downValue;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        TextView minus = this.createButton("-", -1);
        this.valueView = new TextView(context);
        this.valueView.setGravity(Gravity.CENTER);
        // A touch listener rather than a click listener, so drags on the number can be tracked.
        this.valueView.setOnTouchListener((v, event) -> this.onValueTouch(event));
        TextView plus = this.createButton("+", 1);

        this.addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the number take all the space between the two buttons.
        this.addView(this.valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        this.addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Shows the starting value, 0.
        this.showValue();
    }

    private TextView createButton(String text, int step) {
        TextView button = new TextView(this.getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // Each tap is a full gesture: the change, if any, then settled. At a limit the value does
        // not move, so only the settled call is heard.
        button.setOnClickListener(v -> {
            this.updateValue(this.value + step, true);
            this.notifySettled();
        });
        return button;
    }

    private boolean onValueTouch(MotionEvent event) {
        if (!this.isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downValue = this.value;
                // Returning true for the down event is what makes the following move events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Always computed from downValue, not the last value. Starting at 250 with max
                // 255, an 80-pixel drag gives 260, clamped to 255; moving back, the value only
                // drops once the computed value falls below 255.
                this.updateValue(this.downValue + Math.round((event.getX() - this.downX) / PIXELS_PER_STEP), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel settles even when no move changed the value, as with a plain tap
                // on the number.
                this.notifySettled();
                return true;
            default:
                return false;
        }
    }

    public void setListener(PickerListener listener) {
        this.pickerListener = listener;
    }

    public void setListener(NumberPickerListener listener) {
        this.numberListener = listener;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Sets the value, clamped to the range. With notify the listeners hear it as a change not made
     * by the user.
     */
    public void setValue(int value, boolean notify) {
        int clamped = this.clamp(value);
        // The text is redrawn even when the value is unchanged; listeners hear only a real change,
        // and then with fromUser false.
        boolean changed = clamped != this.value;
        this.value = clamped;
        this.showValue();
        if (notify && changed) {
            this.notifyChanged(false);
        }
    }

    public int getMinValue() {
        return this.minValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Re-clamps the current value to the new bound without notifying listeners.
        this.setValue(this.value, false);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.setValue(this.value, false);
    }

    private int clamp(int value) {
        // If minValue exceeds maxValue, the result is always minValue.
        return Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    private void updateValue(int value, boolean fromUser) {
        int clamped = this.clamp(value);
        // Equal values stop here, so listeners never hear the same value twice in a row.
        if (clamped != this.value) {
            this.value = clamped;
            this.showValue();
            this.notifyChanged(fromUser);
        }
    }

    private void showValue() {
        this.valueView.setText(String.valueOf(this.value));
    }

    private void notifyChanged(boolean fromUser) {
        // pickerListener is told before numberListener.
        if (this.pickerListener != null) {
            this.pickerListener.onValueChanged(this.value, fromUser);
        }
        if (this.numberListener != null) {
            this.numberListener.onValueChanged(this.value, fromUser);
        }
    }

    private void notifySettled() {
        if (this.pickerListener != null) {
            this.pickerListener.onTrackingEnd();
        }
        if (this.numberListener != null) {
            this.numberListener.onValueSettled();
        }
    }
}
