/*
 * Schedules and tracks a fixed series of three promotional notifications. nextNotification picks
 * the entry after the last shown index, and scheduleNextNotification arms one alarm at 18:00 about
 * four days after the last recorded launch. The alarm broadcast leads to the service, which saves
 * the index and records a new launch time before calling back here to schedule again. Progress
 * lives in a KeyValueStore and is wiped whenever the major or minor app version changes, so each
 * such release restarts the series. Clicks are matched back to an entry through its name extra and
 * reported.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.perfectcorp.requests.MakeupRequests;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.KeyValueStore;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPushNotificationReceivedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.NotificationClick;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FlurryEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VersionUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.utility.AppVersionHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class DauPromoteUnit {

    /**
     * Entries are shown in declaration order, and progress is stored as the ordinal, so reordering
     * or inserting constants changes which entry a saved index points to. name() is also written
     * into click intents and must stay stable.
     */
    public enum Notification {
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        /**
         * Id sent with the received event, the push source and the click report.
         */
        public final String initialId;
        public final int contentRes;
        public final String deeplink;

        Notification(String initialId, int contentRes, String deeplink) {
            this.initialId = initialId;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }

    /**
     * Lets setWindow deliver anywhere in the 30 minutes after the target, e.g. between 18:00 and
     * 18:30.
     */
    private static final long ALARM_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Holds the last shown index, the last launch time as epoch-millisecond text, and the version
     * code those values belong to.
     */
    private static final KeyValueStore prefs = new KeyValueStore("DauPromoteUnit");

    public static void scheduleNextNotification(String sender) {
        Notification nextNotification = nextNotification();

        // 全部都出現過就不在繼續設新的 alarm
        if (nextNotification == null) {
            return;
        }

        Calendar now = Calendar.getInstance();
        // Starts from four days after the last recorded launch, moved to 18:00; with no valid
        // stored time, getLatestLaunchCalendar falls back to now.
        Calendar evening4 = advanceToEvening(getLatestLaunchCalendar(), 4);

        // If that evening has already passed, e.g. the last launch was ten days ago, the target
        // restarts from four days after now.
        if (evening4.compareTo(now) < 0) {
            evening4 = advanceToEvening(now, 4);
        }

        // A target on the same calendar day as PreferenceHelper's launch time is pushed one more
        // day, e.g. Friday 18:00 becomes Saturday 18:00.
        if (sameDayAsLastLaunch(evening4)) {
            evening4 = advanceToEvening(evening4, 1);
        }

        formatTimestamp(evening4);

        scheduleAlarm(evening4);
    }

    private static void scheduleAlarm(Calendar date) {
        Context context = AppContext.getContext();
        // The marker extra is what isDauIntent checks in the service before any state is touched.
        Intent intent = new Intent(context, DauPromoteReceiver.class)
                .putExtra("INTENT_EXTRA_NOTIFICATION", DauPromoteUnit.class.getSimpleName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                1207959554);

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        setAlarm(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pendingIntent);
    }

    /**
     * Drops the pending alarm, if any. It is matched like scheduleAlarm builds it (same component,
     * request code and marker extra).
     */
    public static void cancelNotification() {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, DauPromoteReceiver.class)
                .putExtra("INTENT_EXTRA_NOTIFICATION", DauPromoteUnit.class.getSimpleName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 1207959554);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static void setAlarm(int type, long triggerAtMillis, PendingIntent pendingIntent) {
        Log.debug("DauPromoteUnit",
                "the notification will show at " +
                        SimpleDateFormat.getDateTimeInstance().format(new Date(triggerAtMillis)),
                new NotAnError());
        AlarmManager alarmManager =
                (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);

        // setWindow exists from KitKat on; older releases use set with the same trigger time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // requireNonNull turns a missing AlarmManager into an exception that is caught and
                // logged, so scheduling failures don't reach the caller.
                Objects.requireNonNull(alarmManager)
                        .setWindow(type, triggerAtMillis, ALARM_WINDOW_MILLIS, pendingIntent);
            } catch (Throwable e) {
                Log.error("DauPromoteUnit", e);
            }
        } else {
            try {
                Objects.requireNonNull(alarmManager).set(type, triggerAtMillis, pendingIntent);
            } catch (Throwable e) {
                Log.error("DauPromoteUnit", e);
            }
        }
    }

    /**
     * Mutates and returns the given calendar, e.g. Monday 10:25 with dayCount 4 becomes Friday
     * 18:00, so callers must not reuse the passed instance as the original time.
     */
    private static Calendar advanceToEvening(Calendar calendar, int dayCount) {
        calendar.add(Calendar.DATE, dayCount);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);

        return calendar;
    }

    @Nullable
    static Notification nextNotification() {
        resetOnVersionChange();

        // A missing index reads as -1, so the first entry is A; once C (index 2) is saved, 3 is
        // out of range and null is returned.
        int nextIndex = prefs.getInt("KEY_LAST_SHOW_INDEX", -1) + 1;
        return nextIndex < Notification.values().length ? Notification.values()[nextIndex] : null;
    }

    /**
     * Keys cleared on a version change; KEY_LAST_SHOW_VERSION is rewritten right after.
     */
    private static final Set<String> RESET_KEYS = ImmutableSet.of(
            "KEY_LAST_SHOW_INDEX",
            "KEY_LAST_LAUNCH_TIME",
            "KEY_LAST_SHOW_VERSION");

    /**
     * Runs on every nextNotification call. On the very first run the stored -1 differs from any
     * code built from non-negative major and minor numbers, so the store is cleared and stamped
     * with the current version.
     */
    private static void resetOnVersionChange() {
        final String currentVersionStr = AppVersionHelper.getVersionName();
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(currentVersionStr);

        /*
         *  store version as major * 10000 + minor * 100
         *  e.g. 11.2.1 -> 110200
         */
        int versionCode = prefs.getInt("KEY_LAST_SHOW_VERSION", -1);
        int currentVersionCode = currentVersion.major * 10000 + currentVersion.minor * 100;

        // Only major and minor count, so going from 11.2.1 to 11.2.5 keeps progress, while 11.3.0
        // wipes the index and launch time and restarts at A.
        if (versionCode != currentVersionCode) {
            prefs.removeAll(RESET_KEYS);
            prefs.saveInt("KEY_LAST_SHOW_VERSION", currentVersionCode);
        }
    }

    static void saveLastShowIndex(final int index) {
        prefs.saveInt("KEY_LAST_SHOW_INDEX", index);
    }

    /**
     * Reports a click on one of these notifications. An intent without a known name extra is
     * ignored, which also keeps Notification.valueOf from throwing.
     */
    public static void handleNotificationClick(final Intent intent) {
        if (intent == null || !hasValidNotificationName(intent)) {
            return;
        }

        Notification notification = Notification.valueOf(intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_NAME"));
        FlurryEvent.setPushSource(notification.initialId);
        MakeupRequests.reportNotificationClick(notification.initialId);
        new NotificationClick(
                null,
                YMKPushNotificationReceivedEvent.Provider.APP.getName(),
                notification.initialId)
                .log();
    }

    static boolean isDauIntent(Intent intent) {
        // equals is called on the class name, so a null extra yields false.
        return intent.hasExtra("INTENT_EXTRA_NOTIFICATION") &&
                DauPromoteUnit.class.getSimpleName().equals(
                        intent.getStringExtra("INTENT_EXTRA_NOTIFICATION"));
    }

    private static boolean hasValidNotificationName(Intent intent) {
        String notificationName = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_NAME");

        return !TextUtils.isEmpty(notificationName) && isNotificationName(notificationName);
    }

    /**
     * Names are matched exactly against enum constant names, e.g. "B" matches but "b" or "app_2"
     * does not.
     */
    private static boolean isNotificationName(final String name) {
        for (Notification notification : Notification.values()) {
            if (notification.name().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads PreferenceHelper's launch time, not this store's KEY_LAST_LAUNCH_TIME, and parses it
     * as epoch milliseconds; no stored value means no clash.
     */
    private static boolean sameDayAsLastLaunch(Calendar day) {
        String launchTime = PreferenceHelper.getLaunchTime();
        if (TextUtils.isEmpty(launchTime)) {
            return false;
        }

        Calendar lastLaunchDay = Calendar.getInstance();
        lastLaunchDay.setTimeInMillis(Long.valueOf(launchTime));

        return isSameDay(lastLaunchDay, day);
    }

    /**
     * Compares calendar fields, so each day is taken in its calendar's own time zone; a null
     * argument gives false.
     */
    private static boolean isSameDay(@Nullable Calendar calendar1, @Nullable Calendar calendar2) {
        return calendar1 != null && calendar2 != null
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    static void putNotificationExtras(Intent intent, Notification nextNotification) {
        // handleNotificationClick validates the name extra, and the deep link becomes the intent's
        // data URI.
        intent.putExtra("INTENT_EXTRA_NOTIFICATION_NAME", nextNotification.name())
                .setData(Uri.parse(nextNotification.deeplink));
    }

    private static String formatTimestamp(final Calendar calendar) {
        return calendar != null
                ? (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", AppLocale.getLocale())).format(calendar.getTime())
                : "";
    }

    /**
     * Stores the current time as epoch-millisecond text; scheduleNextNotification uses it as the
     * base for the next alarm.
     */
    public static void recordLaunchTime() {
        saveLaunchTime(String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    private static void saveLaunchTime(final String launchTime) {
        prefs.saveString("KEY_LAST_LAUNCH_TIME", launchTime);
    }

    /**
     * An empty or unparsable stored value makes Long.valueOf throw; the exception is logged, and
     * the calendar stays at now.
     */
    private static Calendar getLatestLaunchCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTimeInMillis(Long.valueOf(getLatestLaunchTime2()));
        } catch (Exception e) {
            Log.e("DauPromoteUnit", "getLatestLaunchTime() fail, e=" + e);
        }

        return calendar;
    }

    private static String getLatestLaunchTime2() {
        return prefs.getString("KEY_LAST_LAUNCH_TIME", "");

    }
}
