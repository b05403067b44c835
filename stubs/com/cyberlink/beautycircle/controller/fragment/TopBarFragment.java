// Stand-in for the community module's TopBarFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class TopBarFragment {
}
