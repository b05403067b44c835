// Stand-in for the makeup engine's hair dye modes.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIHairDyeMode {
}
