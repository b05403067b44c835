// Stand-in for the community module's search, shop, notifications and profile tab pages; their content is not served.
package com.cyberlink.beautycircle.controller.fragment;

public final class CommunityTabs {
    private CommunityTabs() {
    }

    public static class Search extends BcBaseFragment {
    }

    public static class Shop extends BcBaseFragment {
    }

    public static class Notifications extends BcBaseFragment {
    }

    public static class Me extends BcBaseFragment {
    }
}
