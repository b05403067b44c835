// Stand-in for the community module's base activity of tabbed screens with the arc (add) menu.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.fragment.BcBaseFragment;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;

public class BaseArcMenuActivity extends BaseActivity {
    private boolean arcMenuVisible = true;
    private boolean arcMenuEnabled;
    private int mainPage = -1;

    /** The community tab page shown last, if any. */
    protected BcBaseFragment currentBcFragment;
    /** The line that tells the user the app talks to a demo server; the subclass finds it. */
    protected TextView demoServerNotice;
    protected View statusNoticeView;
    /** False hides the business-only parts of the screen. */
    protected boolean showBusinessUi = true;

    /** Layout parameters for views that this screen adds to its root layout. */
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
    }

    /** Shows or hides the arc (add) menu. */
    public void setArcMenuVisible(boolean visible) {
        arcMenuVisible = visible;
    }

    /** The tab page shown now; screens without tabs have none. */
    public TabFragment getDisplayedFragment() {
        return null;
    }

    /** Turns the arc (add) menu on; a released menu stays hidden. */
    public void setArcMenuEnabled(boolean enabled) {
        arcMenuEnabled = enabled;
        if (!enabled) {
            arcMenuVisible = false;
        }
    }

    public boolean isArcMenuVisible() {
        return arcMenuEnabled && arcMenuVisible;
    }

    /** Drops the arc menu when the screen goes away. */
    protected void releaseArcMenu() {
        setArcMenuEnabled(false);
    }

    /** Remembers the page that the tab pager shows. */
    protected void onMainPageChanged(int page) {
        mainPage = page;
    }

    protected int getMainPage() {
        return mainPage;
    }

    /** Shows the demo-server line only while the community server is a demo one; this build has none. */
    protected void updateDemoServerNotice() {
        if (demoServerNotice != null) {
            demoServerNotice.setVisibility(View.GONE);
        }
    }

    /** Called once the extra layout is inflated; the community module adds nothing to it here. */
    protected void initExtraLayout(Bundle savedInstanceState) {
    }

    /** Hands the Me tab's list mode ("ListMode") to the shown community page. */
    protected void updateMeListMode(Bundle args) {
        if (currentBcFragment != null && args != null) {
            Bundle current = currentBcFragment.getArguments();
            if (current != null) {
                current.putAll(args);
            }
        }
    }

    /** A post was shared from the given result; the community feed that would show it is not part of this build. */
    protected void handleShareResult(Activity activity, Intent data) {
    }
}
