// Stand-in for the community module's DiscoverFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class DiscoverFragment {
}
