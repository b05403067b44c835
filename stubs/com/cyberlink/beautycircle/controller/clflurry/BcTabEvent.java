// Stand-in for the community module's BcTabEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabEvent {
}
