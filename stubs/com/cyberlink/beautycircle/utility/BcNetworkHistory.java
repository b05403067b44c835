// Stand-in for the community module's BcNetworkHistory.
package com.cyberlink.beautycircle.utility;

public class BcNetworkHistory {
}
