// Stand-in for the makeup engine's image formats.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageFormat {
    FORMAT_JPEG, FORMAT_PNG
}
