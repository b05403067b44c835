// Stand-in for PaletteInfo.
package com.pf.makeupcam.camera;

public class PaletteInfo {
}
