// Stand-in for the community module's LiveEntryEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class LiveEntryEvent {
}
