// Stand-in for the community module's BeautyCircleMediaHelper.
package com.cyberlink.beautycircle.controller.media.live;

public class BeautyCircleMediaHelper {
}
