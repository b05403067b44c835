// Stand-in for the community module's PostContentTextView.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class PostContentTextView {
}
