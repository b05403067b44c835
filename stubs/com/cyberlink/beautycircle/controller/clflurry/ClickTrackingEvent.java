// Stand-in for the community module's ClickTrackingEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class ClickTrackingEvent {
}
