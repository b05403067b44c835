// Stand-in for the community module's LauncherCameraView.
package com.cyberlink.beautycircle.view;

public class LauncherCameraView {
}
