// Stand-in for the community module's ShoppingCartWidget.
package com.cyberlink.beautycircle.utility;

public class ShoppingCartWidget {
}
