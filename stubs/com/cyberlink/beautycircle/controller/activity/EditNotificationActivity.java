// Stand-in for the community module's notification settings screen: a list into which subclasses add their setting rows.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyberlink.beautycircle.BaseActivity;

public class EditNotificationActivity extends BaseActivity {
    /** The layout of the screen, set before onCreate; 0 means the plain screen of this module. */
    protected int layoutResId;
    /** Whether the module's own rows are shown; this module has none to show. */
    protected boolean showDefaultItems = true;
    /** The list that holds the setting rows. */
    protected ViewGroup itemLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        itemLayout = items;
        View content = null;
        if (layoutResId != 0) {
            content = LayoutInflater.from(this).inflate(layoutResId, null, false);
        }
        if (content instanceof ViewGroup) {
            ((ViewGroup) content).addView(items, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(content);
        } else {
            LinearLayout root = buildPlainScreen("Notifications");
            ScrollView scroll = new ScrollView(this);
            scroll.addView(items);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root);
        }
        setTopBarTab(0);
        // The module's own title: a layout with a top bar shows it there, as the plain screen does above.
        if (getTopBarFragment() != null) {
            getTopBarFragment().setTitle("Notifications");
        }
        addPreferenceView();
    }

    /** Adds the setting rows to {@link #itemLayout}. */
    protected void addPreferenceView() {
    }
}
