// Stand-in for the community module's "live now" notification service: there are no live streams, so nothing is shown.
package com.cyberlink.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class OnGoingLiveNotificationService extends JobIntentService {
    private static final String EXTRA_MODE = "Mode";

    public static Intent createIntent(Context context, int mode) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        android.util.Log.d("OnGoingLiveNotification", "mode " + intent.getIntExtra(EXTRA_MODE, 0) + ": no live stream to announce");
    }
}
