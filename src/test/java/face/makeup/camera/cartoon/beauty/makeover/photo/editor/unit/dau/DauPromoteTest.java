/*
 * Tests the daily-promotion notifications end to end: a boot broadcast arms an alarm, the alarm's
 * broadcast queues a job, and each run of the job's service posts the next of three notifications.
 * The first test walks the schedule. The second taps each notification through DeepLinkActivity
 * against a local content server and checks what the opened screen applies. The `tap` helper
 * chains the service, the notification's saved intent and the activities it starts, so the
 * caller's index must match how many notifications were already posted.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.DeepLinkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DauPromoteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow exposes the alarms the code scheduled and the PendingIntents they would fire.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Boot re-arms the alarm; the alarm's broadcast queues job 1004 for the service, which posts
     * the 3 notifications in turn (each opening DeepLinkActivity with its link) and re-arms the
     * alarm for 18:00 four days on; once all three were shown no alarm is set and nothing more is
     * posted.
     */
    @Test
    public void alarmPostsTheThreeNotificationsInTurnAndReschedules() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued by sendBroadcast; idling the main looper runs the receivers
        // before the alarm is read.
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The PendingIntent's saved intent is the broadcast the alarm would send, and sending it
        // by hand plays the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DauPromoteReceiver.class.getName(), fired.getComponent().getClassName());

        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id 1004 has to match the id the receiver enqueues under, or getPendingJob
        // returns null and this line throws.
        assertEquals(DauPromoteService.class.getName(), jobs.getPendingJob(1004).getService().getClassName());

        // Calling onHandleWork directly runs one pass of the job's work on the test thread, so
        // each call should add exactly one notification.
        DauPromoteService service = Robolectric.buildService(DauPromoteService.class).create().get();
        String[] links = {DauPromoteUnit.Notification.A.deeplink, DauPromoteUnit.Notification.B.deeplink, DauPromoteUnit.Notification.C.deeplink};
        int[] texts = {R.string.dau_promotion_a, R.string.dau_promotion_b, R.string.dau_promotion_c};
        for (int i = 0; i < links.length; i++) {
            service.onHandleWork(fired);

            // Posted notifications accumulate, so the one from pass i sits at index i.
            Notification posted = shadowOf(notifications).getAllNotifications().get(i);
            assertEquals(app.getString(texts[i]), shadowOf(posted).getContentText().toString());
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(links[i], open.getDataString());

            // After the third notification there is no alarm to read; its absence is checked after
            // the loop.
            if (i == links.length - 1) {
                break;
            }
            long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(at);
            assertEquals(18, when.get(Calendar.HOUR_OF_DAY));
            // toDays truncates. Example: at 20:00 a trigger four days on at 18:00 is 3 days 22
            // hours away, giving 3; at 10:00 it is 4 days 8 hours away, giving 4. The 3–5 range
            // covers the time of day the test runs.
            long days = TimeUnit.MILLISECONDS.toDays(at - System.currentTimeMillis());
            assertTrue("days " + days, days >= 3 && days <= 5);
        }
        assertNull(alarms.peekNextScheduledAlarm());

        // A fourth pass, with all three already shown, must post nothing and arm nothing.
        service.onHandleWork(fired);
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Each notification, tapped after the app's start, opens what it names with the server's
     * items: A the camera with its look applied, B the camera's lipstick panel applying its palette
     * and pattern (which came with A's look), C the store page of its category listing
     * just that category's looks.
     */
    @Test
    public void tappedNotificationsOpenWhatTheyName() throws Exception {
        // The app is pointed at the local server before the splash starts, so the looks and
        // palettes it loads come from there.
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the main looper 1100 ms lets the splash's delayed startup work run.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Clearing the look means the wait below can only pass once notification A's link applies
        // its look.
        MakeupSpecManager.getInstance().clearLook();
        // A fresh boot broadcast is needed here to obtain the alarm's intent for this test.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        DauPromoteService service = Robolectric.buildService(DauPromoteService.class).create().get();

        tap(service, fired, 0);
        PanelOpener.await(() -> "thumb_live_1".equals(MakeupSpecManager.getInstance().getLookGuid()));
        assertEquals("thumb_live_1", MakeupSpecManager.getInstance().getLookGuid());

        // The lipstick reset makes the palette and pattern checked below come from notification B,
        // not from A's look.
        MakeupSpecManager.getInstance().reset(BeautyMode.LIP_STICK);
        Activity camera = tap(service, fired, 1);
        Fragment panel = ((FragmentActivity) camera).getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof CameraLipstickPanel);
        // These ids must already be known to PanelDataCenter; they arrived with A's look.
        assertNotNull(PanelDataCenter.getPaletteById("lipstick_palette_01_19"));
        assertNotNull(PanelDataCenter.getPattern("patten_lipstick_03"));
        PanelOpener.await(() -> "lipstick_palette_01_19".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)));
        assertEquals("lipstick_palette_01_19", MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        assertEquals("patten_lipstick_03", MakeupSpecManager.getInstance().getPatternGuid(BeautyMode.LIP_STICK));

        RecyclerView looks = tap(service, fired, 2).findViewById(R.id.extraDownloadList);
        PanelOpener.await(() -> looks.getChildCount() > 0);
        // Exactly two entries shows the store page lists only the looks of C's category.
        assertEquals(2, looks.getChildCount());
        assertEquals("Live Natural", ((TextView) looks.getChildAt(0)).getText().toString());
        assertEquals("Coral Glow", ((TextView) looks.getChildAt(1)).getText().toString());
    }

    @After
    public void stopServer() {
        // The server is stopped after each test so the next test's start begins fresh.
        ContentServer.stop();
    }

    /** Posts the next notification, taps it and opens the screen that its DeepLinkActivity starts. */
    private Activity tap(DauPromoteService service, Intent alarm, int index) throws Exception {
        service.onHandleWork(alarm);
        Notification posted = shadowOf(notifications).getAllNotifications().get(index);
        // The activity is built with the notification's saved intent, which is what a tap would
        // deliver to it.
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        // DeepLinkActivity only records the screen it starts, so the test builds that screen
        // itself from the recorded intent's class name.
        Intent next = shadowOf(deepLink).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
