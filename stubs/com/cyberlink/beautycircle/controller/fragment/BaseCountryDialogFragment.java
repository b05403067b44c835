// Stand-in for the community module's country picker used inside dialogs; subclasses supply the country list in initAdapter.
package com.cyberlink.beautycircle.controller.fragment;

public class BaseCountryDialogFragment extends CountryPickerFragment {
}
