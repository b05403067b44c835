// Stand-in for the community module's HoroscopeFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class HoroscopeFragment {
}
