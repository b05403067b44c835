// Stand-in for the community module's CountryItem.
package com.cyberlink.beautycircle.model;

public class CountryItem {
}
