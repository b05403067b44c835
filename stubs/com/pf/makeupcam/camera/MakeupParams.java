// Stand-in for MakeupParams.
package com.pf.makeupcam.camera;

public class MakeupParams {
}
