// Stand-in for the community module's MeTabItem.
package com.cyberlink.beautycircle.model;

public class MeTabItem {
}
