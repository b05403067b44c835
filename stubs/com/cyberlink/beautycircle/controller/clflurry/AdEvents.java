// Stand-in for the community module's AdEvents.
package com.cyberlink.beautycircle.controller.clflurry;

public class AdEvents {
}
