// Stand-in for the community module's base of its own tab pages.
package com.cyberlink.beautycircle.controller.fragment;

public class BcBaseFragment extends TabFragment {
    @Override
    protected CharSequence getPageText() {
        return "Community content is not available in this build.";
    }
}
