// Stand-in for PaletteSetting.
package com.pf.makeupcam.camera;

public class PaletteSetting {
}
