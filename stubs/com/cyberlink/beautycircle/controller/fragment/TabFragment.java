// Stand-in for the community module's TabFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class TabFragment {
}
