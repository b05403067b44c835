// Stand-in for AcneScore.
package com.pf.makeupcam.camera.acne;

public class AcneScore {
}
