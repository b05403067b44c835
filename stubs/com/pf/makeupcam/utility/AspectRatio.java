// Stand-in for AspectRatio.
package com.pf.makeupcam.utility;

public class AspectRatio {
}
