// Stand-in for the community module's CountryAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class CountryAdapter {
}
