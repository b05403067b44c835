package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.SkinCareDailyActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau.DauPromoteReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import w.dialogs.LeaveAdDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The home screen opens on its Add tab, which spans the screen, and shows the camera, photo and skin-care entries. */
    @Test
    public void launcherOpensWithItsEntries() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertTrue(activity.isLauncherFragmentShowing());
        assertEquals(activity.getWindow().getDecorView().getWidth(), activity.findViewById(R.id.launcherBannerPager).getWidth());
        for (int id : new int[] {R.id.launcherMakeupCamBtn, R.id.launcherPhotoMakeupBtn, R.id.launcherSkinCareBtn}) {
            TextView entry = activity.findViewById(id);
            assertTrue(entry.isShown());
            assertTrue(entry.isClickable());
        }
    }

    /**
     * Photo entry → photo picker in editor state; a second tap before the launcher shows again
     * starts nothing; back on the launcher, the skin-care entry opens the skin diary.
     */
    @Test
    public void entryClickStartsItsScreenOnce() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.launcherPhotoMakeupBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("editView", ((LibraryPickerActivity.State) next.getSerializableExtra("LibraryPickerActivity_STATE")).target);

        activity.findViewById(R.id.launcherSkinCareBtn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().resume();
        activity.findViewById(R.id.launcherSkinCareBtn).performClick();
        assertEquals(SkinCareDailyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** With the camera granted, the live-camera entry opens the camera and closes the launcher. */
    @Test
    public void cameraEntryOpensTheLiveCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        View camera = activity.findViewById(R.id.launcherMakeupCamBtn);
        camera.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** From the app's start, the home screen shows the server's launcher banner (its request is sent and its image fetched); a tap opens the banner's link. */
    @Test
    public void homeScreenShowsTheServerBanner() throws Exception {
        // A phone with a camera: the banner's link opens the live camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // As in a new process: no banner set or query is left from an earlier test. An earlier
        // test's query may wait on its banner thread for a main looper that is gone.
        LauncherBannerRequest.delete();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("LauncherBannerRequest#")) {
                thread.interrupt();
            }
        }
        Activity splash = Start.open("", null, null, null);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ViewPager banners = home.findViewById(R.id.launcherBannerPager);
        // The pager lays out its new pages on the next frames.
        for (int i = 0; i < 1000 && !(banners.findViewById(R.id.banner_image) != null && banners.findViewById(R.id.banner_image).hasOnClickListeners()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the launcher started on its own
        }
        banners.findViewById(R.id.banner_image).performClick();
        assertEquals("ymk://action/trymakeupcamlooks/?Guid=look-smoky-night", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** Leaving the home screen re-arms the re-engagement reminder alarm. */
    @Test
    public void leavingTheLauncherArmsTheReminder() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(DauPromoteReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The leave dialog that a back press on the home screen opens lays its ad frame on the dialog's background. */
    @Test
    public void leaveAdDialogSetsUpItsAdFrame() {
        LeaveAdDialog dialog = new LeaveAdDialog(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        dialog.show();
        assertNotNull(dialog.findViewById(R.id.ad_container).getBackground());
    }
}
