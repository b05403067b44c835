// Stand-in for LiveCoreUi.
package ycl.livecore;

public class LiveCoreUi {
}
