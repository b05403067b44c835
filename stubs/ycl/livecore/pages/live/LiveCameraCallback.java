// Stand-in for the live streaming camera hooks (the live show starts and ends).
package ycl.livecore.pages.live;

import android.content.Intent;

public interface LiveCameraCallback {
    void onLiveStarted(Intent intent);

    void onLiveEnded();
}
