// Stand-in for HairDyeSpec.
package com.pf.makeupcam.camera;

public class HairDyeSpec {
}
