// Stand-in for HairDyeParam.
package com.pf.makeupcam.camera;

public class HairDyeParam {
}
