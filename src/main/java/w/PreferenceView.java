/*
 * Builds a horizontal settings row whose children are, in order: a hidden alert dot, a title that
 * takes the spare width, a hidden value text, a hidden arrow and, once something needs it, a
 * switch appended last. The Builder collects options, and build applies them to a new row in a
 * fixed order: title, value, vertical layout, switch and its listeners, click listener, and
 * finally the arrow, which shows only on rows without a switch. fromSwitch lets a checked-change
 * listener find its row from the switch it receives.
 */
package w;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A settings row: a title, and either a switch or a value text with an arrow. An alert dot marks
 * a row whose setting was changed. Rows are made with {@link Builder}.
 */
public class PreferenceView extends LinearLayout {
    private final TextView titleView;
    private final TextView valueView;
    private final TextView arrowView;
    private final View alertView;
    /**
     * Null until setChecked or the builder needs it; isChecked treats a missing switch as
     * unchecked.
     */
    private Switch switchView;

    public PreferenceView(final Context context) {
        this(context, null);
    }

    public PreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        final int padding = dp(16);
        setPadding(padding, dp(12), padding, dp(12));
        setMinimumHeight(dp(48));

        alertView = new View(context);
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        alertView.setBackground(dot);
        alertView.setVisibility(GONE);
        final LayoutParams dotParams = new LayoutParams(dp(8), dp(8));
        dotParams.rightMargin = dp(8);
        addView(alertView, dotParams);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTextColor(0xFF333333);
        // Zero width with weight 1 lets the title fill whatever the value, arrow and switch leave.
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        valueView.setTextColor(0xFF888888);
        valueView.setVisibility(GONE);
        addView(valueView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        arrowView = new TextView(context);
        arrowView.setText("\u203A");
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        arrowView.setTextColor(0xFF888888);
        arrowView.setPadding(dp(8), 0, 0, 0);
        arrowView.setVisibility(GONE);
        addView(arrowView);
    }

    private int dp(final float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void ensureSwitch() {
        if (switchView == null) {
            switchView = new Switch(getContext());
            // Added after the arrow, so the switch is the row's last child.
            addView(switchView);
        }
    }

    /**
     * The row that holds the switch, or null if the switch is not in a row.
     */
    public static PreferenceView fromSwitch(final CompoundButton button) {
        // Starts at the direct parent and walks up every ancestor, so a switch nested in other
        // layouts inside the row is still found.
        ViewParent parent = button.getParent();
        while (parent != null) {
            if (parent instanceof PreferenceView) {
                return (PreferenceView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public void setValue(final CharSequence value) {
        valueView.setText(value);
        // A value, once set, is always shown, even if it is empty.
        valueView.setVisibility(VISIBLE);
    }

    public boolean isChecked() {
        return switchView != null && switchView.isChecked();
    }

    public void setChecked(final boolean checked) {
        ensureSwitch();
        switchView.setChecked(checked);
    }

    /**
     * Shows or hides the alert dot.
     */
    public void setAlert(final boolean alert) {
        alertView.setVisibility(alert ? VISIBLE : GONE);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int titleRes;
        private CharSequence value;
        private int layoutRes;
        /**
         * Boxed so that null can mean no switch was asked for, unlike an explicit false.
         */
        private Boolean checked;
        private boolean showArrow;
        private View.OnClickListener clickListener;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder setTitle(final int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTitle(final CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setValue(final CharSequence value) {
            this.value = value;
            return this;
        }

        /**
         * A row with a layout of its own (such as a long-text one) puts the value under the title,
         * spanning the row, instead of beside it.
         */
        public Builder setLayout(final int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setChecked(final boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder setShowArrow(final boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        /**
         * A row with a click listener shows an arrow.
         */
        public Builder setOnClickListener(final View.OnClickListener listener) {
            this.clickListener = listener;
            // Calling setShowArrow(false) afterwards turns the arrow back off.
            this.showArrow = true;
            return this;
        }

        /**
         * A row with a checked-change listener has a switch. The listener is set after the initial
         * state, so building does not call it.
         */
        public Builder setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
            this.checkedChangeListener = listener;
            return this;
        }

        public PreferenceView build() {
            // Each build makes a fresh row, so one builder can produce several rows with the same
            // settings.
            final PreferenceView view = new PreferenceView(context);
            // A text title wins over a resource id when both are set, and an id of 0 counts as
            // unset.
            if (title != null) {
                view.titleView.setText(title);
            } else if (titleRes != 0) {
                view.titleView.setText(titleRes);
            }
            if (value != null) {
                view.setValue(value);
            }
            // Any non-zero id has this effect: the alert dot, title, value and arrow then stack
            // vertically, with the title and value at full width.
            if (layoutRes != 0) {
                view.setOrientation(VERTICAL);
                view.setGravity(Gravity.START);
                view.titleView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.valueView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (checked != null || checkedChangeListener != null) {
                // A listener given without setChecked starts the switch off.
                view.setChecked(checked != null && checked);
                view.switchView.setOnCheckedChangeListener(checkedChangeListener);
                // Tapping anywhere on the row toggles the switch, which does call the
                // checked-change listener.
                view.setOnClickListener(v -> view.switchView.toggle());
            }
            if (clickListener != null) {
                // This runs after the toggle listener is set, so on a row with both a switch and a
                // click listener, the click listener replaces the toggle.
                view.setOnClickListener(clickListener);
            }
            // A switch hides the arrow even when setOnClickListener or setShowArrow asked for it.
            view.arrowView.setVisibility(showArrow && view.switchView == null ? VISIBLE : GONE);
            return view;
        }
    }
}
