// Stand-in for the community module's YcsShopFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class YcsShopFragment {
}
