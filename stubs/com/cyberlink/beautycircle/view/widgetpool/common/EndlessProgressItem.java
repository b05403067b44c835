// Stand-in for the community module's "loading more" list item shown at the end of an endless list.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class EndlessProgressItem {
    @Override
    public boolean equals(Object o) {
        return o instanceof EndlessProgressItem;
    }

    @Override
    public int hashCode() {
        return EndlessProgressItem.class.hashCode();
    }
}
