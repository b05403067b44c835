// Stand-in for MakeupSpecManager.
package com.pf.makeupcam.camera;

public class MakeupSpecManager {
}
