// Stand-in for the community module's top bar: back button, title and an optional text field, reporting to its listeners.
package com.cyberlink.beautycircle.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

public class TopBarFragment extends Fragment {
    /** Told about the taps and edits on the bar. */
    public interface Callback {
        void onBackBtnClick();

        void onLeftBtnClick();

        void onLeftSubBtnClick();

        void onRightBtnClick(View v);

        void onRightSubBtnClick(View v);

        void onEditModeChanged(View view, boolean editable);

        void onTextChanged(String text);

        String onTextConfirm(String oldText);
    }

    /** The kind of the bar's right button. */
    public enum ButtonType {
        DEFAULT, TEXT, ICON
    }

    private int buttonsLeft;
    private ButtonType buttonType = ButtonType.DEFAULT;
    private int buttonsRight;
    private int buttonsRightSub;
    private final CopyOnWriteArrayList<Callback> listeners = new CopyOnWriteArrayList<>();
    private String title = "";
    private String editText = "";
    private boolean editTextShown;
    private int style;
    private int mode;
    private TextView titleView;
    private EditText editView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        Button back = new Button(inflater.getContext());
        back.setText("<");
        back.setOnClickListener(v -> {
            for (Callback c : listeners) {
                c.onBackBtnClick();
            }
            // A screen whose code doesn't listen to its bar is left, as the module's screens are.
            if (listeners.isEmpty()) {
                requireActivity().onBackPressed();
            }
        });
        bar.addView(back);
        titleView = new TextView(inflater.getContext());
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        editView = new EditText(inflater.getContext());
        editView.setSingleLine(true);
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText = s.toString();
                for (Callback c : listeners) {
                    c.onTextChanged(editText);
                }
            }
        });
        bar.addView(editView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        refresh();
        return bar;
    }

    public void addListener(Callback callback) {
        listeners.addIfAbsent(callback);
    }

    public void removeListener(Callback callback) {
        listeners.remove(callback);
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
        refresh();
    }

    public void setEditText(String text) {
        editText = text != null ? text : "";
        if (editView != null && !editView.getText().toString().equals(editText)) {
            editView.setText(editText);
        }
    }

    /** Shows or hides the text field in place of the title; returns the field (null before the view exists). */
    public EditText showEditText(boolean show) {
        editTextShown = show;
        refresh();
        return editView;
    }

    /** Which buttons the bar shows: flags of the left side, the type of the right button, flags of the right side. */
    public void setButtons(int left, ButtonType rightType, int right, int rightSub) {
        buttonsLeft = left;
        buttonType = rightType;
        buttonsRight = right;
        buttonsRightSub = rightSub;
    }

    /** The look of the bar (0 plain, other values the module's variants). */
    public void setStyle(int style) {
        this.style = style;
    }

    /** What the bar's side buttons do (0 none, other values the module's variants). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Shows the current title and text field state. */
    public void refresh() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(editTextShown ? View.GONE : View.VISIBLE);
        editView.setVisibility(editTextShown ? View.VISIBLE : View.GONE);
    }
}
