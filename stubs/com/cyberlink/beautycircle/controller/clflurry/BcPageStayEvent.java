// Stand-in for the community module's BcPageStayEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcPageStayEvent {
}
