// Stand-in for the makeup engine's beautify result.
package com.cyberlink.youcammakeup.jniproxy;

public class BeautifierResult {
}
