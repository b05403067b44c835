// Stand-in for the community module's BcInitHelper.
package com.cyberlink.beautycircle.utility;

public class BcInitHelper {
}
