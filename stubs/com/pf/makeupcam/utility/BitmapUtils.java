// Stand-in for BitmapUtils.
package com.pf.makeupcam.utility;

public class BitmapUtils {
}
