// Stand-in for the community module's BeautyCircleHelper.
package com.cyberlink.beautycircle;

public class BeautyCircleHelper {
}
