// Stand-in for the community module's BcTabClickEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabClickEvent {
}
