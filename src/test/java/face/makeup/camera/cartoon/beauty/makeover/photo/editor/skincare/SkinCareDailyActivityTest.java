package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {
    /**
     * The launcher's Skin care tile opens the diary on its charts, where the stored checks
     * show; the newest one's photo preview deletes it and the diary stays on the one before.
     */
    @Test
    public void storedCheckShowsInTheDiaryAndIsDeleted() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        Activity home = launcher.get();
        // With no check yet, the diary shows the overall score's Camera button and Analyze skin.
        SkinCareDailyActivity empty = openDiary(home);
        assertShown(empty, empty.findViewById(R.id.skin_care_all).findViewById(R.id.camera_button));
        assertShown(empty, empty.findViewById(R.id.analyzeSkinBtn));
        empty.finish();
        launcher.pause().resume();
        record(-2, 33);
        SkinCareDaily.SkinRecord record = record(0, 27);

        SkinCareDailyActivity activity = openDiary(home);
        assertEquals("27", ((TextView) activity.findViewById(R.id.record_skin_age)).getText().toString().replaceAll("\\D", ""));
        // Its overall score, the skin chart and Analyze skin show, and the page scrolls to the rest.
        assertEquals("81", ((TextView) activity.findViewById(R.id.skin_care_all).findViewById(R.id.score_value)).getText().toString());
        assertShown(activity, activity.findViewById(R.id.skin_care_all).findViewById(R.id.score_value));
        assertShown(activity, activity.findViewById(R.id.post_avatar));
        assertShown(activity, activity.findViewById(R.id.analyzeSkinBtn));
        assertShown(activity, activity.findViewById(R.id.skinDetailListView));
        assertTrue("the skin chart", activity.findViewById(R.id.line_chart_view).isShown() && activity.findViewById(R.id.line_chart_view).getHeight() > 0);

        // The photo opens its preview, whose delete removes the record from the diary (an error
        // in the diary's record streams would end the app).
        activity.findViewById(R.id.post_avatar).performClick();
        ShadowLooper.idleMainLooper();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            AcneCamActivityTest.clickText(preview.getWindow().getDecorView(), activity.getString(R.string.delete_acne_photo));
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(crash.get());
        assertEquals(1, SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W).size());
        assertFalse("the record's photo is gone", new File(record.originalUrl.getPath()).exists());
        assertFalse(activity.isFinishing());
        assertEquals("33", ((TextView) activity.findViewById(R.id.record_skin_age)).getText().toString().replaceAll("\\D", ""));
    }

    /**
     * A stored check with its photos is read again when the app starts anew, and the diary
     * shows it.
     */
    @Test
    public void storedCheckIsReadAgainAfterARestart() throws Exception {
        SkinCareDaily.SkinRecord record = record(0, 29);
        try {
            restart();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Activity home = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            SkinCareDailyActivity activity = openDiary(home);
            assertEquals("29", ((TextView) activity.findViewById(R.id.record_skin_age)).getText().toString().replaceAll("\\D", ""));
            assertEquals(record.originalUrl, SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W).lastEntry().getValue().originalUrl);
        } finally {
            restart();
        }
    }

    /** A new start of the app: the diary's memory is gone and only the stored file is left. */
    private static void restart() throws Exception {
        java.lang.reflect.Field loaded = SkinCareDaily.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        java.lang.reflect.Field records = SkinCareDaily.class.getDeclaredField("RECORDS");
        records.setAccessible(true);
        ((java.util.Map<?, ?>) records.get(null)).clear();
    }

    private static SkinCareDailyActivity openDiary(Activity home) throws Exception {
        home.findViewById(R.id.launcherSkinCareBtn).performClick();
        SkinCareDailyActivity activity = Robolectric.buildActivity(SkinCareDailyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return activity;
    }

    /** The view shows on the screen, at a size of its own. */
    static void assertShown(Activity activity, View view) {
        Rect onScreen = new Rect();
        assertTrue(view.isShown() && view.getGlobalVisibleRect(onScreen));
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0 && onScreen.height() == view.getHeight());
        assertTrue(onScreen.bottom <= activity.getWindow().getDecorView().getHeight());
    }

    /** Stores a skin check made the given number of days from now, with its photos. */
    private static SkinCareDaily.SkinRecord record(int days, int skinAge) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.time = day.getTime();
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        record.date = day.getTime();
        record.skinAge = skinAge;
        record.totalScore = 81;
        record.spot = 72;
        record.wrinkle = 63;
        record.texture = 54;
        record.darkCircle = 45;
        String id = SkinCareDaily.getRecordId(record.time);
        record.originalUrl = photo(SkinCareDaily.getOriginalPath(id));
        record.avatarUrl = photo(SkinCareDaily.getAvatarPath(id));
        SkinCareDaily.addRecord(record);
        return record;
    }

    private static Uri photo(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
