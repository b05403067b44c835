// Stand-in for the community module's BeautyCircleInitializer.
package com.cyberlink.beautycircle;

public class BeautyCircleInitializer {
}
