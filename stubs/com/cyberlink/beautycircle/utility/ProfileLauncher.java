// Stand-in for the community module's ProfileLauncher.
package com.cyberlink.beautycircle.utility;

public class ProfileLauncher {
}
