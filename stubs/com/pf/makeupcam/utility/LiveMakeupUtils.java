// Stand-in for LiveMakeupUtils.
package com.pf.makeupcam.utility;

public class LiveMakeupUtils {
}
