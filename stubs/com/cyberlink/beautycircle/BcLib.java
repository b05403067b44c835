// Stand-in for the community module's BcLib.
package com.cyberlink.beautycircle;

public class BcLib {
}
