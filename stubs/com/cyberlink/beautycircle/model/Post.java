// Stand-in for the community module's post, parsed from the JSON the community pages hand back.
package com.cyberlink.beautycircle.model;

public class Post {
    public Long postId;
    public String title;
    public String content;
    public String postType;

    @Override
    public String toString() {
        return "Post{id=" + postId + ", title=" + title + "}";
    }
}
