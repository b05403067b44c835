// Stand-in for the community module's base activity of tabbed screens with the arc (add) menu.
package com.cyberlink.beautycircle;

import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.fragment.TabFragment;

public class BaseArcMenuActivity extends BaseActivity {
    private boolean arcMenuVisible = true;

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
}
