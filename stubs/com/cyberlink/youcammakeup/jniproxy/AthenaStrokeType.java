// Stand-in for the native stroke engine's stroke types.
package com.cyberlink.youcammakeup.jniproxy;

public enum AthenaStrokeType {
}
