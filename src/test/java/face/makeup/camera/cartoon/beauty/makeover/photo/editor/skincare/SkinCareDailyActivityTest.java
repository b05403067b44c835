package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
     * Job 26: the launcher's Skin care tile opens the diary on its charts, where the stored checks
     * show; the newest one's photo preview deletes it and the diary stays on the one before.
     */
    @Test
    public void storedCheckShowsInTheDiaryAndIsDeleted() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity home = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        record(-2, 33);
        SkinCareDaily.SkinRecord record = record(0, 27);

        home.findViewById(R.id.launcherSkinCareBtn).performClick();
        SkinCareDailyActivity activity = Robolectric.buildActivity(SkinCareDailyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("27", ((TextView) activity.findViewById(R.id.record_skin_age)).getText().toString().replaceAll("\\D", ""));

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
