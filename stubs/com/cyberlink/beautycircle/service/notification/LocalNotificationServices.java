// Stand-in for the community module's local notification service: schedules nothing, as there are no community notifications to show.
package com.cyberlink.beautycircle.service.notification;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class LocalNotificationServices extends JobIntentService {
    public static final String ACTION_REQUEST = "com.cyberlink.beautycircle.service.notification.REQUEST";

    /** Asks the service to refresh its notifications (force: even if refreshed lately). */
    public static void update(boolean force) {
        android.content.Context context = com.pf.common.AppContext.get();
        enqueueWork(context, LocalNotificationServices.class, 1001,
                new Intent(ACTION_REQUEST).setClass(context, LocalNotificationServices.class).putExtra("Force", force));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        android.util.Log.d("LocalNotificationServices", "request " + intent.getAction() + ": no community notifications to schedule");
    }
}
