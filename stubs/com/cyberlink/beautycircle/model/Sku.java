// Stand-in for the community module's Sku.
package com.cyberlink.beautycircle.model;

public class Sku {
}
