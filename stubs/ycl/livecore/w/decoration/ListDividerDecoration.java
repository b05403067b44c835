// Stand-in for ListDividerDecoration.
package ycl.livecore.w.decoration;

public class ListDividerDecoration {
}
