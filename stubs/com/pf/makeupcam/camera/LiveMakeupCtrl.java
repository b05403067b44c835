// Stand-in for LiveMakeupCtrl.
package com.pf.makeupcam.camera;

public class LiveMakeupCtrl {
}
