// Stand-in for the community module's BaseCountryDialogFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class BaseCountryDialogFragment {
}
