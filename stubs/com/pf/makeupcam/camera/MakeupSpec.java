// Stand-in for MakeupSpec.
package com.pf.makeupcam.camera;

public class MakeupSpec {

    public static class ColorTarget {
    }
}
