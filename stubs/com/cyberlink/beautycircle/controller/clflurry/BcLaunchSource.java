// Stand-in for the community module's BcLaunchSource.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcLaunchSource {
}
