// Stand-in for the community module's post text view: a TextView whose links open in the app.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class PostContentTextView extends TextView {
    private boolean linkBcSession = true;

    public PostContentTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Whether community links in the text carry the user's session; there is never one. */
    public void setLinkBcSession(boolean link) {
        linkBcSession = link;
    }
}
