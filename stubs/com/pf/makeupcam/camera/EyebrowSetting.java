// Stand-in for EyebrowSetting.
package com.pf.makeupcam.camera;

public class EyebrowSetting {
}
