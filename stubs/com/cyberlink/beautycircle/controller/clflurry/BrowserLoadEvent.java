// Stand-in for the community module's BrowserLoadEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BrowserLoadEvent {
}
