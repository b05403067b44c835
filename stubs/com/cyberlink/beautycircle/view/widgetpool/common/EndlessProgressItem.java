// Stand-in for the community module's EndlessProgressItem.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class EndlessProgressItem {
}
