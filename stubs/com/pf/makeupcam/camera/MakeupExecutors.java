// Stand-in for MakeupExecutors.
package com.pf.makeupcam.camera;

public class MakeupExecutors {
}
