// Stand-in for the community module's main screen: names the tab page it was opened on; the community feeds are not served.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

public class MainActivity extends BaseActivity {
    public static final String EXTRA_TAB_PAGE = "TabPage";

    /** The pages of the main screen, by their position in the tab bar. */
    public enum TabPage {
        INVALID(-1), DISCOVERY(0), SEARCH(1), SHOP(2), ADD(3), NOTIFICATIONS(4), ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabPage page = null;
        if (getIntent() != null && getIntent().getSerializableExtra(EXTRA_TAB_PAGE) instanceof TabPage) {
            page = (TabPage) getIntent().getSerializableExtra(EXTRA_TAB_PAGE);
        }
        LinearLayout root = buildPlainScreen("Community");
        addLine(root, "Page: " + (page != null ? page.name() : TabPage.DISCOVERY.name()));
        addLine(root, "Community content is not available in this build.");
        setContentView(root);
    }
}
