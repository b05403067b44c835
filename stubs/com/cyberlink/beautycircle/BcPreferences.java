// Stand-in for the community module's BcPreferences.
package com.cyberlink.beautycircle;

public class BcPreferences {
}
