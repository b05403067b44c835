// Stand-in for the community module's ShoppingCart.
package com.cyberlink.beautycircle.utility;

public class ShoppingCart {
}
