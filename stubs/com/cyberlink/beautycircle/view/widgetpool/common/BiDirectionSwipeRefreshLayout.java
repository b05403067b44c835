// Stand-in for the community module's BiDirectionSwipeRefreshLayout.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class BiDirectionSwipeRefreshLayout {
}
