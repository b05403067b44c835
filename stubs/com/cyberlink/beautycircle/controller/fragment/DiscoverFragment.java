// Stand-in for the community module's discover (home feed) page: counts what the launcher reports; the feed itself is not served.
package com.cyberlink.beautycircle.controller.fragment;

public class DiscoverFragment extends BcBaseFragment {
    public long impressionCount;
    public long clickCount;
    private long viewCount;
    private long scrollDepth;

    @Override
    public void onTabShown(int index) {
        super.onTabShown(index);
        viewCount++;
    }

    /** Called when the user leaves the discover tab. */
    public void onTabLeave() {
        onTabHidden();
    }

    public long getViewCount() {
        return viewCount;
    }

    /** How far down the feed the user scrolled, in items. */
    public long getScrollDepth() {
        return scrollDepth;
    }
}
