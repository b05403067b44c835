// Stand-in for FocusAreaView.
package com.pf.makeupcam.camera;

public class FocusAreaView {
}
