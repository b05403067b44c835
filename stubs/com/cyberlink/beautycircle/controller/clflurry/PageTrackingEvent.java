// Stand-in for the community module's PageTrackingEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class PageTrackingEvent {
}
