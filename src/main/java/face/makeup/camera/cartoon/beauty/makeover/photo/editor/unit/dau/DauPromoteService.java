/*
 * Runs the work queued by the alarm receiver. For an intent carrying the DAU marker, it takes the
 * next promotion entry, marks it shown, builds a deep-link intent for it and logs a received
 * event. It then posts the notification unless brand mode or a disabled notification setting
 * filters it out. Whatever the filter outcome, it records the launch time and schedules the
 * following alarm, so the chain goes on until every entry is used. A missing notification manager,
 * an intent without the marker, or no entry left ends the work with nothing saved or scheduled.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.pf.common.AppContext;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPushNotificationReceivedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushIdGenerator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.DeepLinkActivity;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");

        Context context = Globals.getInstance().getApplicationContext();

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returning here happens before the index is saved and before any rescheduling, so no
        // further alarm is set by this run.
        if (notificationManager == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }

        // Only intents built by DauPromoteUnit.scheduleAlarm carry the marker extra; any other
        // intent leaves the stored state untouched.
        if (!DauPromoteUnit.isDauIntent(intent)) {
            return;
        }

        DauPromoteUnit.Notification nextNotification = DauPromoteUnit.nextNotification();
        // Null means every entry was already shown; returning without rescheduling ends the alarm
        // chain.
        if (nextNotification == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }

        // The index is saved before the filter check, so a filtered entry still counts as shown
        // and the next run moves on to the following entry.
        DauPromoteUnit.saveLastShowIndex(nextNotification.ordinal());

        // Copying the incoming extras keeps the marker extra on the click intent; the name extra
        // and deep-link data added next let a click be matched back to this entry.
        Intent newIntent = new Intent(context, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.putNotificationExtras(newIntent, nextNotification);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras of this new
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String content = context.getString(nextNotification.contentRes);

        // The received event is logged even when the notification is filtered, with the reason's
        // value telling which filter applied.
        PushListener.FilteredReason filteredReason = getFilteredReason();
        new YMKPushNotificationReceivedEvent(
                null,
                YMKPushNotificationReceivedEvent.Provider.APP,
                nextNotification.initialId,
                filteredReason.getValue()).log();

        if (filteredReason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(15085698, 1000, 1000)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(content))
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setTicker(content);

            // From Android 8.0 a notification is only shown with a channel; if AppContext has
            // none, the channel id stays unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = AppContext.getNotificationChannel();

                if (notificationChannel != null) {
                    notificationBuilder.setChannelId(notificationChannel.getId());
                }
            }

            final int notificationId = PushIdGenerator.nextId();
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        // Recording now as the launch time before scheduling makes the next alarm land four days
        // after this run at 18:00, e.g. a run on Monday 18:10 targets Friday 18:00, unless that
        // day clashes with PreferenceHelper's launch day.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNextNotification(DauPromoteService.class.getSimpleName());
    }

    /**
     * Brand mode is checked first, so it is the reason reported when notifications are also
     * switched off.
     */
    private static PushListener.FilteredReason getFilteredReason() {
        if (QuickLaunchPreferenceHelper.BrandPreference.isInBrandMode()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }

        else if (!PreferenceHelper.isNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }

        return PushListener.FilteredReason.NONE;
    }
}
