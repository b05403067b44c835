// Stand-in for the community module's tab page fragment: a page of a tabbed screen, told when it is shown or hidden.
package com.cyberlink.beautycircle.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TabFragment extends Fragment {
    /** The text of the plain page that this module shows for the tab. */
    protected CharSequence getPageText() {
        return "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText(getPageText());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        return text;
    }

    /** Called when the tab at the given index becomes the visible page. */
    public void onTabShown(int index) {
    }

    /** Called when the tab stops being the visible page. */
    public void onTabHidden() {
    }
}
