// Stand-in for the community module's CountryPickerFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class CountryPickerFragment {
}
