// Stand-in for BitmapChecker.
package com.pf.makeupcam.utility;

public class BitmapChecker {
}
