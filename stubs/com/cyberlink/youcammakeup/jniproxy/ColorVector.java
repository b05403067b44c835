// Stand-in for the makeup engine's colour vector (channel values).
package com.cyberlink.youcammakeup.jniproxy;

public class ColorVector extends IntVector {
}
