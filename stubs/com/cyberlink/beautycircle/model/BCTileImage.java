// Stand-in for the community module's launcher tile image: remembers the post last shared so the tile can show it.
package com.cyberlink.beautycircle.model;

public final class BCTileImage {
    private static volatile Post sharePost;

    private BCTileImage() {
    }

    public static void setSharePost(Post post) {
        sharePost = post;
    }
}
