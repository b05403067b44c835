// Stand-in for HairDyeSetting.
package com.pf.makeupcam.camera;

public class HairDyeSetting {
}
