// Stand-in for the community module's BeautyCircle.
package com.cyberlink.beautycircle;

public class BeautyCircle {
}
