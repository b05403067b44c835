// Stand-in for MakeupCamUtils.
package com.pf.makeupcam.utility;

public class MakeupCamUtils {
}
