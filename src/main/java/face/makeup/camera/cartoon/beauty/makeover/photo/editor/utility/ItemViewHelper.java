/*
 * Binds settings-style rows: a switch row with a title and checked state, and a "go to" row with a
 * title and a click action. Both methods return null for a null row and look up child views by
 * fixed ids.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pf.common.view.ViewHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class ItemViewHelper {

    /**
     * Returns the same view. The switch child must exist because it is used without a null check,
     * while the left title is optional.
     */
    public static View bindSwitchItem(View view, int titleStringRes, CompoundButton.OnCheckedChangeListener listener, boolean switchOn) {
        if (view == null) {
            return null;
        }

        CompoundButton switchItem = (CompoundButton) view.findViewById(R.id.item_switch);
        ViewHelper.initSwitch(switchItem);
        // The checked state is set before this listener is attached, so the initial value does not
        // fire the listener passed in.
        switchItem.setChecked(switchOn);

        TextView leftTextView = (TextView) view.findViewById(R.id.bc_selector_left_text);

        if (leftTextView != null) {
            leftTextView.setText(titleStringRes);
        }

        if (listener != null) {
            switchItem.setOnCheckedChangeListener(listener);
        }

        return view;
    }

    public static TextView bindGotoItem(View view, int titleStringRes, View.OnClickListener listener) {
        if (view == null) {
            return null;
        }

        if (listener != null) {
            view.setOnClickListener(listener);
        } else {
            // With no listener, no click action is set and the arrow image is hidden. INVISIBLE
            // keeps the image's space, so the text does not shift.
            View imageView = view.findViewById(R.id.bc_goto_image);
            imageView.setVisibility(View.INVISIBLE);
        }

        TextView textView = (TextView) view.findViewById(R.id.bc_goto_left_text);
        textView.setText(titleStringRes);

        // Returns the right-hand text view unfilled, so the caller can set its text.
        return (TextView) view.findViewById(R.id.bc_goto_right_text);
    }

}
