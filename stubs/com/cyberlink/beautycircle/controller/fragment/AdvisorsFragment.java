// Stand-in for the community module's AdvisorsFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class AdvisorsFragment {
}
