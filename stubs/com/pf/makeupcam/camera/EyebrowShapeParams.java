// Stand-in for EyebrowShapeParams.
package com.pf.makeupcam.camera;

public class EyebrowShapeParams {
}
