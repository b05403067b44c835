// Stand-in for the makeup engine's effect values of a look.
package com.cyberlink.youcammakeup.jniproxy;

public class VenusValues {
}
