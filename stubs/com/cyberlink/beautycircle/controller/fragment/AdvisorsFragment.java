// Stand-in for the community module's beauty-advisor list page: the advisor service is not served, so it says so.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class AdvisorsFragment extends TabFragment {
    private static final String ARG_PAGE = "Page";

    /** Where the advisor list is shown from. */
    public enum Page {
        ONE_ON_ONE_TAB("one_on_one_tab"), CALL_END("call_end");

        private final String value;

        Page(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }

    public static Fragment newInstance(String page) {
        AdvisorsFragment f = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, page);
        f.setArguments(args);
        return f;
    }

    @Override
    protected CharSequence getPageText() {
        return "No beauty advisors are available.";
    }
}
