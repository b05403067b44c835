package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pf.common.AppContext;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivity;

import io.reactivex.Single;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The "remind me when service hours begin" reminders of one-on-one consultation: the brands a
 * user asked to be reminded of, kept in preferences, and the daily reminder notification that
 * the heartbeat work sends while any is set.
 */
public final class OneOnOneRemindService {
    private static final String PREFS = "OneOnOneRemindService";
    private static final String KEY_BRANDS = "REMINDED_BRANDS";
    private static final int NOTIFICATION_ID = 0x1011;

    private OneOnOneRemindService() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> brands() {
        return new HashSet<>(prefs().getStringSet(KEY_BRANDS, Collections.<String>emptySet()));
    }

    /** Sets a reminder for the brand; emits true once it is stored. */
    public static Single<Boolean> register(final String brandId) {
        return Single.fromCallable(() -> store(brandId, true));
    }

    /** Removes the brand's reminder; emits true once the change is stored. */
    public static Single<Boolean> unregister(final String brandId) {
        return Single.fromCallable(() -> store(brandId, false));
    }

    private static synchronized boolean store(String brandId, boolean remind) {
        final Set<String> brands = brands();
        if (remind) {
            brands.add(brandId);
        } else {
            brands.remove(brandId);
        }
        return prefs().edit().putStringSet(KEY_BRANDS, brands).commit();
    }

    public static boolean isReminded(String brandId) {
        return brands().contains(brandId);
    }

    /** True while any brand has a reminder. */
    public static boolean isReminderEnabled() {
        return !brands().isEmpty();
    }

    /** Sends the reminder notification, which opens the consultation page, and clears the reminders. */
    public static synchronized void remind() {
        if (!isReminderEnabled()) {
            return;
        }
        final Context context = AppContext.get();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            final Intent intent = new Intent(context, VideoConsultationUserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final String content = context.getString(R.string.you_will_be_reminded_to_call_back);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(content)
                    .setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel channel = AppContext.getNotificationChannel();
                if (channel != null) {
                    builder.setChannelId(channel.getId());
                }
            }
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        prefs().edit().remove(KEY_BRANDS).apply();
    }
}
