// Stand-in for the community module's Conditions.
package com.cyberlink.beautycircle.utility;

public class Conditions {
}
