// Stand-in for the community module's BottomBarFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class BottomBarFragment {
}
