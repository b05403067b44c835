// Stand-in for the community module's "sign up" prompt: a line telling that signing in is not available.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromoteRegisterView extends LinearLayout {
    private TextView message;

    public PromoteRegisterView(Context context) {
        super(context);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the prompt up; title and source describe where it is shown. */
    public void init(Activity activity, String title, String source) {
        if (message == null) {
            message = new TextView(getContext());
            addView(message);
        }
        message.setText(title != null ? title : "Signing in is not available in this build.");
    }
}
