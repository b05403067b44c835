// Stand-in for the community module's BC_CreatePost_From_UsageEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BC_CreatePost_From_UsageEvent {
}
