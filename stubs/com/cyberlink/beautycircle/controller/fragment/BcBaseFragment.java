// Stand-in for the community module's BcBaseFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class BcBaseFragment {
}
