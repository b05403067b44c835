// Stand-in for MakeupRequests.
package com.pf.makeupcam.utility;

public class MakeupRequests {
}
