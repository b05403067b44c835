// Stand-in for the community module's BcInitializer.
package com.cyberlink.beautycircle;

public class BcInitializer {
}
