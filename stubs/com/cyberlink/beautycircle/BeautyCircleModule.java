// Stand-in for the community module's BeautyCircleModule.
package com.cyberlink.beautycircle;

public class BeautyCircleModule {
}
