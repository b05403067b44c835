// Stand-in for the community module's TutorialTracker.
package com.cyberlink.beautycircle.controller.clflurry;

public class TutorialTracker {
}
