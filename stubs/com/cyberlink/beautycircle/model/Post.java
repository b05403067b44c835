// Stand-in for the community module's Post.
package com.cyberlink.beautycircle.model;

public class Post {
}
