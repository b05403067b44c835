// Stand-in for LiveCore.
package ycl.livecore;

public class LiveCore {
}
