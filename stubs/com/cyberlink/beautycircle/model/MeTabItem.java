// Stand-in for the community module's profile page entries.
package com.cyberlink.beautycircle.model;

public final class MeTabItem {
    private MeTabItem() {
    }

    /** Which list the profile page opens on. */
    public enum MeListMode {
        Unknown, Post, Like, Following, Follower, Collection
    }
}
