/*
 * Builds a dialog whose whole view tree is made in code from a Builder's settings. The Builder
 * collects texts, resource ids, button specs and flags through chained setters, many of them
 * aliases of one another; create() hands it to the private constructor, which calls buildContent
 * to stack title, message, custom layout, input, check box, choice list and button row in a white
 * rounded panel centred in an outer frame. The dialog keeps the builder and its input and check
 * box views, so listeners such as OnInputListener and OnCheckedClickListener can read the typed
 * text and check state through the dialog. Every button click runs its listener and then dismisses
 * the dialog.
 */
package w.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's message dialog: an optional title, a message, optionally a text input, a check box,
 * a single-choice list or a custom layout, and up to three buttons. Each button calls its listener
 * with this dialog and then dismisses it. The views are built in code.
 */
public class AlertDialog extends BaseDialog {
    /**
     * Button styles: PRIMARY is filled with the accent colour, SECONDARY is outlined.
     */
    public static final int PRIMARY_STYLE = 1;
    /**
     * A style of 0, which both builder style fields start with, or any other value gives a
     * transparent button whose text is the accent colour for the positive button and the text
     * colour otherwise.
     */
    public static final int SECONDARY_STYLE = 2;

    /**
     * Fills primary buttons, outlines secondary ones, and colours warning titles and the text of a
     * plain positive button.
     */
    private static final int ACCENT_COLOR = 0xFFF4506E;
    /**
     * Default colour for the title, message, input title, check box and plain non-positive
     * buttons.
     */
    private static final int TEXT_COLOR = 0xFF333333;

    /**
     * A button listener that also gets whether the check box is checked.
     */
    public interface OnCheckedClickListener extends DialogInterface.OnClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);

        @Override
        default void onClick(DialogInterface dialog, int which) {
            // Lets an implementation be passed wherever a plain click listener is expected;
            // onButtonClick passes this dialog, so the check state is read before the dialog
            // dismisses, and any other dialog type gets false.
            onClick(dialog, which, dialog instanceof AlertDialog && ((AlertDialog) dialog).isChecked());
        }
    }

    /**
     * Adds nothing to OnCheckedClickListener; implementations of it or of the next interface
     * behave alike.
     */
    public interface CheckedClickListener extends OnCheckedClickListener {
    }

    public interface OnCheckBoxClickListener extends OnCheckedClickListener {
    }

    /**
     * A button listener that also gets the text typed into the input.
     */
    public interface OnInputListener extends DialogInterface.OnClickListener {
        void onInput(DialogInterface dialog, int which, String text);

        @Override
        default void onClick(DialogInterface dialog, int which) {
            // The same bridge for the typed text; another dialog type gets "".
            onInput(dialog, which, dialog instanceof AlertDialog ? ((AlertDialog) dialog).getInputText() : "");
        }
    }

    /**
     * Adds nothing to OnInputListener.
     */
    public interface InputListener extends OnInputListener {
    }

    /**
     * Read while the views are built and again by the outer frame's click listener, which checks
     * cancelable and modal at click time.
     */
    private final Builder builder;
    /**
     * Both stay null unless the builder enabled them; isChecked and getInputText handle that.
     */
    private EditText input;
    private CheckBox checkBox;

    private AlertDialog(final Builder builder) {
        super(builder.activity, (View) null);
        this.builder = builder;
        // buildContent must run before the keyboard check below, since it is what creates the
        // input.
        setContentView(buildContent());
        setCancelable(builder.cancelable);
        // The same rule the outer frame's click listener applies.
        setCanceledOnTouchOutside(builder.cancelable && !builder.modal);
        if (builder.onDismissListener != null) {
            setOnDismissListener(builder.onDismissListener);
        }
        // Only asks for the keyboard when there is an input to type into.
        if (builder.showKeyboard && input != null && getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        if (builder.immersive && getWindow() != null) {
            // Hides the status and navigation bars; sticky mode lets bars shown by a swipe hide
            // again by themselves.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Whether the check box is shown and checked.
     */
    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * The text typed into the input, or "" without one.
     */
    public String getInputText() {
        return input != null ? input.getText().toString() : "";
    }

    private int dp(final float value) {
        // The cast truncates: at density 2.75, 24 dp gives 66 px and 1 dp gives 2 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    private View buildContent() {
        final Context context = getContext();
        final FrameLayout root = new FrameLayout(context);
        // A tap on the outer frame around the panel cancels only when cancelable and not modal.
        root.setOnClickListener(v -> {
            if (builder.cancelable && !builder.modal) {
                cancel();
            }
        });

        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel takes the taps inside it, so they do not reach the outer frame and
        // cancel the dialog.
        panel.setClickable(true);
        // 16 dp at the sides and top when compact, 24 dp otherwise; the bottom is always 12 dp.
        final int padding = builder.compact ? dp(16) : dp(24);
        panel.setPadding(padding, padding, padding, dp(12));
        final GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        panel.setBackground(background);
        final FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Keeps the centred panel 36 dp from each side of the frame.
        panelParams.leftMargin = dp(36);
        panelParams.rightMargin = dp(36);
        root.addView(panel, panelParams);

        // Text set directly wins over a resource id.
        final CharSequence title = builder.text(builder.title, builder.titleRes);
        if (builder.showTitle && !TextUtils.isEmpty(title)) {
            final TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            // An explicit colour first, then the accent colour for a warning dialog, else the
            // normal text colour.
            titleView.setTextColor(builder.titleColor != null ? builder.titleColor
                    : builder.warning ? ACCENT_COLOR : TEXT_COLOR);
            titleView.setPadding(0, 0, 0, dp(12));
            panel.addView(titleView);
        }

        final CharSequence message = builder.text(builder.message, builder.messageRes);
        if (!TextUtils.isEmpty(message)) {
            final TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            messageView.setTextColor(TEXT_COLOR);
            // Wrapped in a ScrollView so a message taller than its space can be scrolled.
            final ScrollView scroll = new ScrollView(context);
            scroll.addView(messageView);
            panel.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        if (builder.contentLayoutRes != 0) {
            // Inflated with the panel as parent only for its layout params, then added after the
            // message and before the input, check box, list and buttons.
            panel.addView(LayoutInflater.from(context).inflate(builder.contentLayoutRes, panel, false));
        }

        if (builder.inputEnabled) {
            final CharSequence inputTitle = builder.inputTitle;
            // Only a literal title is used here; there is no resource variant.
            if (!TextUtils.isEmpty(inputTitle)) {
                final TextView inputTitleView = new TextView(context);
                inputTitleView.setText(inputTitle);
                inputTitleView.setTextColor(TEXT_COLOR);
                panel.addView(inputTitleView);
            }
            input = new EditText(context);
            input.setSingleLine(builder.singleLine);
            if (builder.hint != null) {
                input.setHint(builder.hint);
            }
            if (builder.keyListener != null) {
                input.setKeyListener(builder.keyListener);
            }
            // Builder filters come first and the length filter is appended: two builder filters
            // plus a max length of 20 give three filters.
            final List<InputFilter> filters = new ArrayList<>();
            if (builder.filters != null) {
                for (InputFilter f : builder.filters) {
                    filters.add(f);
                }
            }
            if (builder.inputMaxLength > 0) {
                filters.add(new InputFilter.LengthFilter(builder.inputMaxLength));
            }
            // With no filters the EditText keeps its own filters.
            if (!filters.isEmpty()) {
                input.setFilters(filters.toArray(new InputFilter[0]));
            }
            if (builder.inputText != null) {
                input.setText(builder.inputText);
                // Puts the cursor after the preset text.
                input.setSelection(input.getText().length());
            }
            panel.addView(input);
            if (builder.showKeyboard) {
                // Pairs with the always-visible soft input mode set in the constructor.
                input.requestFocus();
            }
        }

        if (builder.checkBoxEnabled) {
            checkBox = new CheckBox(context);
            // With neither text nor resource set, builder.text returns null and the box has no
            // label.
            checkBox.setText(builder.text(builder.checkBoxText, builder.checkBoxTextRes));
            checkBox.setTextColor(TEXT_COLOR);
            panel.addView(checkBox);
        }

        if (builder.choiceItems != null) {
            final ListView list = new ListView(context);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, builder.choiceItems));
            // An out-of-range index, including the default -1, checks nothing.
            if (builder.checkedItem >= 0 && builder.checkedItem < builder.choiceItems.length) {
                list.setItemChecked(builder.checkedItem, true);
            }
            // A choice calls its listener with the position but, unlike a button, leaves the
            // dialog open.
            list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                if (builder.choiceListener != null) {
                    builder.choiceListener.onClick(AlertDialog.this, position);
                }
            });
            panel.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        if (!builder.buttonsHidden) {
            final LinearLayout buttons = new LinearLayout(context);
            // Stacked when a positive style was set and horizontalButtons was not called.
            buttons.setOrientation(builder.verticalButtons() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(12), 0, 0);
            // Added in this order, so in a row the positive button comes last, at the end side;
            // null specs add nothing.
            addButton(buttons, builder.negative, DialogInterface.BUTTON_NEGATIVE);
            addButton(buttons, builder.neutral, DialogInterface.BUTTON_NEUTRAL);
            addButton(buttons, builder.positive, DialogInterface.BUTTON_POSITIVE);
            // With no button set, the empty row is left out.
            if (buttons.getChildCount() > 0) {
                panel.addView(buttons);
            }
        }
        return root;
    }

    private void addButton(final LinearLayout buttons, final ButtonSpec spec, final int which) {
        if (spec == null) {
            return;
        }
        final Button button = new Button(getContext());
        button.setText(builder.text(spec.text, spec.textRes));
        button.setAllCaps(false);
        // PRIMARY is a filled rounded rectangle with white text, SECONDARY a white one with a 1 dp
        // accent outline.
        if (spec.style == PRIMARY_STYLE) {
            final GradientDrawable fill = new GradientDrawable();
            fill.setColor(ACCENT_COLOR);
            fill.setCornerRadius(dp(4));
            button.setBackground(fill);
            button.setTextColor(Color.WHITE);
        } else if (spec.style == SECONDARY_STYLE) {
            final GradientDrawable outline = new GradientDrawable();
            outline.setColor(Color.WHITE);
            outline.setStroke(dp(1), ACCENT_COLOR);
            outline.setCornerRadius(dp(4));
            button.setBackground(outline);
            button.setTextColor(ACCENT_COLOR);
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? ACCENT_COLOR : TEXT_COLOR);
        }
        button.setOnClickListener(v -> onButtonClick(spec, which));
        // Stacked buttons each take the full width; in a row, zero width with weight 1 splits it
        // evenly, e.g. two buttons get half each.
        final LinearLayout.LayoutParams params = builder.verticalButtons()
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(button, params);
    }

    private void onButtonClick(final ButtonSpec spec, final int which) {
        // Closes the soft keyboard before the listener runs and the dialog goes away.
        if (input != null) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
        if (spec.listener != null) {
            // The listener gets this dialog, so the bridge listeners above read the input and
            // check box before dismiss runs.
            spec.listener.onClick(this, which);
        }
        // Every button closes the dialog, with or without a listener.
        dismiss();
    }

    private static final class ButtonSpec {
        final int textRes;
        final CharSequence text;
        final DialogInterface.OnClickListener listener;
        /**
         * Taken from the builder's style field when the spec is made; changing that field
         * afterwards does not reach an existing spec.
         */
        final int style;

        ButtonSpec(final int textRes, final CharSequence text, final DialogInterface.OnClickListener listener, final int style) {
            this.textRes = textRes;
            this.text = text;
            this.listener = listener;
            this.style = style;
        }
    }

    public static class Builder {
        /**
         * Supplies the dialog's context and resolves text resource ids.
         */
        final Activity activity;
        CharSequence title;
        int titleRes;
        /**
         * Null means no explicit title colour.
         */
        Integer titleColor;
        boolean showTitle = true;
        CharSequence message;
        int messageRes;
        boolean cancelable = true;
        boolean modal;
        boolean warning;
        boolean compact;
        boolean horizontalButtons;
        boolean buttonsHidden;
        ButtonSpec positive;
        ButtonSpec negative;
        ButtonSpec neutral;
        int positiveStyle;
        int negativeStyle;
        int contentLayoutRes;
        boolean inputEnabled;
        boolean singleLine;
        CharSequence inputTitle;
        CharSequence hint;
        CharSequence inputText;
        int inputMaxLength;
        KeyListener keyListener;
        InputFilter[] filters;
        boolean showKeyboard;
        boolean checkBoxEnabled;
        CharSequence checkBoxText;
        int checkBoxTextRes;
        CharSequence[] choiceItems;
        /**
         * -1 means no item starts checked.
         */
        int checkedItem = -1;
        DialogInterface.OnClickListener choiceListener;
        DialogInterface.OnDismissListener onDismissListener;
        boolean immersive;

        public Builder(final Activity activity) {
            this.activity = activity;
        }

        CharSequence text(final CharSequence text, final int res) {
            if (text != null) {
                return text;
            }
            // E.g. text "Hi" with any id returns "Hi"; null text and id 0 give null, which hides a
            // title or message.
            return res != 0 ? activity.getText(res) : null;
        }

        boolean verticalButtons() {
            // Only the positive style counts: setPositiveButtonStyle(PRIMARY_STYLE) alone stacks
            // the buttons, setNegativeButtonStyle alone does not.
            return !horizontalButtons && positiveStyle != 0;
        }

        public Builder setTitle(final int titleRes) {
            this.titleRes = titleRes;
            // Clearing the text lets the id take effect, so of setTitle(int) and
            // setTitle(CharSequence) the last one called wins.
            this.title = null;
            return this;
        }

        public Builder setTitle(final CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(final int titleRes) {
            return setTitle(titleRes);
        }

        public Builder setTitleColor(final int color) {
            this.titleColor = color;
            return this;
        }

        public Builder hideTitle() {
            // The title values are kept but not shown.
            showTitle = false;
            return this;
        }

        public Builder withoutTitle() {
            return hideTitle();
        }

        public Builder noTitle() {
            return hideTitle();
        }

        public Builder setNoTitle() {
            return hideTitle();
        }

        /**
         * The default style: the message and its buttons, without a title.
         */
        public Builder applyDefaultStyle() {
            return hideTitle();
        }

        /**
         * This and the seven aliases below it all end up calling hideTitle.
         */
        public Builder withDefaultStyle() {
            return applyDefaultStyle();
        }

        public Builder useDefaultStyle() {
            return applyDefaultStyle();
        }

        public Builder defaultStyle() {
            return applyDefaultStyle();
        }

        public Builder setDefaultStyle() {
            return applyDefaultStyle();
        }

        public Builder setDefaults() {
            return applyDefaultStyle();
        }

        public Builder withDefaults() {
            return applyDefaultStyle();
        }

        public Builder applyDefaults() {
            return applyDefaultStyle();
        }

        public Builder useDefaultTheme() {
            return applyDefaultStyle();
        }

        /**
         * No title and plain buttons.
         */
        public Builder plainStyle() {
            // Only hides the title; buttons are plain as long as no style is set for them.
            return hideTitle();
        }

        /**
         * The title is drawn in the accent colour.
         */
        public Builder useWarningStyle() {
            // Has no effect once setTitleColor was called, since an explicit colour comes first.
            warning = true;
            return this;
        }

        public Builder setMessage(final int messageRes) {
            this.messageRes = messageRes;
            // The same last-call-wins rule as the title setters.
            this.message = null;
            return this;
        }

        public Builder setMessage(final CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessageText(final CharSequence message) {
            return setMessage(message);
        }

        public Builder setMessageRes(final int messageRes) {
            return setMessage(messageRes);
        }

        public Builder message(final int messageRes) {
            return setMessage(messageRes);
        }

        public Builder messageText(final CharSequence message) {
            return setMessage(message);
        }

        public Builder setPositiveButton(final int textRes, final DialogInterface.OnClickListener listener) {
            // Uses positiveStyle as it is at this moment.
            positive = new ButtonSpec(textRes, null, listener, positiveStyle);
            return this;
        }

        public Builder setPositiveButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
            positive = new ButtonSpec(0, text, listener, positiveStyle);
            return this;
        }

        public Builder positiveButton(final int textRes, final DialogInterface.OnClickListener listener) {
            return setPositiveButton(textRes, listener);
        }

        public Builder setInputPositiveButton(final int textRes, final OnInputListener listener) {
            // An OnInputListener is an OnClickListener whose default onClick supplies the typed
            // text.
            return setPositiveButton(textRes, listener);
        }

        public Builder setCheckedPositiveButton(final int textRes, final OnCheckedClickListener listener) {
            // Likewise the check state reaches an OnCheckedClickListener through its default
            // onClick.
            return setPositiveButton(textRes, listener);
        }

        public Builder setPositiveCheckedButton(final int textRes, final OnCheckedClickListener listener) {
            return setPositiveButton(textRes, listener);
        }

        public Builder setNegativeButton(final int textRes, final DialogInterface.OnClickListener listener) {
            // Uses negativeStyle as it is at this moment.
            negative = new ButtonSpec(textRes, null, listener, negativeStyle);
            return this;
        }

        public Builder negativeButton(final int textRes, final DialogInterface.OnClickListener listener) {
            return setNegativeButton(textRes, listener);
        }

        public Builder setNeutralButton(final int textRes, final DialogInterface.OnClickListener listener) {
            // Neutral buttons are always plain, in the normal text colour.
            neutral = new ButtonSpec(textRes, null, listener, 0);
            return this;
        }

        public Builder setNeutralButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
            neutral = new ButtonSpec(0, text, listener, 0);
            return this;
        }

        /**
         * Applies to the positive button set after this call.
         */
        public Builder setPositiveButtonStyle(final int style) {
            positiveStyle = style;
            return this;
        }

        public Builder setNegativeButtonStyle(final int style) {
            negativeStyle = style;
            return this;
        }

        public Builder horizontalButtons() {
            // Overrides the stacking a positive style would cause.
            horizontalButtons = true;
            return this;
        }

        public Builder withTwoButtons() {
            // Only lays the buttons out in a row; it does not limit how many there are.
            return horizontalButtons();
        }

        public Builder hideButtons() {
            // Leaves out the button row even when buttons were set.
            buttonsHidden = true;
            return this;
        }

        public Builder compact() {
            compact = true;
            return this;
        }

        public Builder setCancelable(final boolean cancelable) {
            // False also stops the back key, the touch outside and the frame tap from cancelling.
            this.cancelable = cancelable;
            return this;
        }

        public Builder cancelable(final boolean cancelable) {
            return setCancelable(cancelable);
        }

        /**
         * A touch outside the dialog does not cancel it.
         */
        public Builder modal() {
            // The back key still cancels while cancelable is true.
            modal = true;
            return this;
        }

        public Builder onDismiss(final DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * A layout shown under the message.
         */
        public Builder setContentLayout(final int layoutRes) {
            contentLayoutRes = layoutRes;
            return this;
        }

        public Builder setLayout(final int layoutRes) {
            return setContentLayout(layoutRes);
        }

        public Builder enableInput() {
            inputEnabled = true;
            return this;
        }

        public Builder useInputStyle() {
            return enableInput();
        }

        public Builder setSingleLine(final boolean singleLine) {
            // Defaults to false, a multi-line input.
            this.singleLine = singleLine;
            return this;
        }

        public Builder singleLineInput() {
            return setSingleLine(true);
        }

        public Builder setInputTitle(final CharSequence inputTitle) {
            this.inputTitle = inputTitle;
            return this;
        }

        public Builder setHint(final CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public Builder setInputText(final CharSequence text) {
            // Also turns the input on.
            inputEnabled = true;
            inputText = text;
            return this;
        }

        public Builder setInputMaxLength(final int maxLength) {
            // Zero or less adds no length filter.
            inputMaxLength = maxLength;
            return this;
        }

        public Builder setKeyListener(final KeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        public Builder setFilters(final InputFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setShowKeyboard(final boolean show) {
            // Takes effect only with an input: it focuses the input and asks for the soft keyboard
            // to stay visible.
            showKeyboard = show;
            return this;
        }

        public Builder enableCheckBox() {
            checkBoxEnabled = true;
            return this;
        }

        public Builder withCheckBox() {
            return enableCheckBox();
        }

        public Builder checkBoxStyle() {
            return enableCheckBox();
        }

        public Builder setCheckBoxText(final int textRes) {
            // Also turns the check box on.
            checkBoxEnabled = true;
            checkBoxTextRes = textRes;
            return this;
        }

        public Builder setSingleChoiceItems(final CharSequence[] items, final int checkedItem,
                                            final DialogInterface.OnClickListener listener) {
            this.choiceItems = items;
            this.checkedItem = checkedItem;
            this.choiceListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(final List<? extends CharSequence> items, final int checkedItem,
                                            final DialogInterface.OnClickListener listener) {
            // The list must not be null; it is copied into an array.
            return setSingleChoiceItems(items.toArray(new CharSequence[0]), checkedItem, listener);
        }

        public Builder setChoiceItems(final CharSequence[] items, final int checkedItem,
                                      final DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(items, checkedItem, listener);
        }

        public Builder setChoiceItems(final List<? extends CharSequence> items, final int checkedItem,
                                      final DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(items, checkedItem, listener);
        }

        /** An immersive dialog keeps the system bars hidden, as an immersive (kiosk) screen does. */
        public Builder setImmersive(final boolean immersive) {
            this.immersive = immersive;
            return this;
        }

        public AlertDialog create() {
            // The views are built now, from the builder's current values.
            return new AlertDialog(this);
        }

        public AlertDialog show() {
            final AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * A builder whose dialog keeps its title.
     */
    public static class BasicBuilder extends Builder {
        public BasicBuilder(final Activity activity) {
            super(activity);
        }
    }

    /**
     * The builder of the call screen's confirm dialogs.
     */
    public static class ConfirmDialogBuilder extends Builder {
        public ConfirmDialogBuilder(final Activity activity) {
            super(activity);
        }

        /** No title. */
        public ConfirmDialogBuilder untitled() {
            // Each method here calls the Builder method and returns this typed as
            // ConfirmDialogBuilder, so a chain keeps access to these methods.
            hideTitle();
            return this;
        }

        /** The positive button. */
        public ConfirmDialogBuilder confirmButton(final int textRes, final DialogInterface.OnClickListener listener) {
            setPositiveButton(textRes, listener);
            return this;
        }

        /** The negative button. */
        public ConfirmDialogBuilder cancelButton(final int textRes, final DialogInterface.OnClickListener listener) {
            setNegativeButton(textRes, listener);
            return this;
        }

        /** The message. */
        public ConfirmDialogBuilder withMessage(final int messageRes) {
            setMessage(messageRes);
            return this;
        }

        /** Not cancelable by a touch outside. */
        public ConfirmDialogBuilder notCancelable() {
            // Only sets modal: the back key still cancels unless setCancelable(false) is also
            // called.
            modal();
            return this;
        }

        /** Shows the dialog. */
        public AlertDialog showDialog() {
            return show();
        }
    }
}
