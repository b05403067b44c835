package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {
    /** Job 26: a stored skin check shows in the diary (score picked by the caller), and its photo preview deletes it. */
    @Test
    public void storedCheckShowsInTheDiaryAndIsDeleted() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Calendar day = Calendar.getInstance();
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.time = day.getTime();
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        record.date = day.getTime();
        record.skinAge = 27;
        record.totalScore = 81;
        record.spot = 72;
        record.wrinkle = 63;
        record.texture = 54;
        record.darkCircle = 45;
        String id = SkinCareDaily.getRecordId(record.time);
        record.originalUrl = photo(SkinCareDaily.getOriginalPath(id));
        record.avatarUrl = photo(SkinCareDaily.getAvatarPath(id));
        SkinCareDaily.addRecord(record);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinCareDailyActivity.class)
                .putExtra("SELECTED_SCORE", SkinCareDaily.Score.values()[0].ordinal());
        SkinCareDailyActivity activity = Robolectric.buildActivity(SkinCareDailyActivity.class, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("27", ((TextView) activity.findViewById(R.id.record_skin_age)).getText().toString().replaceAll("\\D", ""));

        // The photo opens its preview, whose delete removes the record from the diary.
        activity.findViewById(R.id.post_avatar).performClick();
        ShadowLooper.idleMainLooper();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        AcneCamActivityTest.clickText(preview.getWindow().getDecorView(), activity.getString(R.string.delete_acne_photo));
        ShadowLooper.idleMainLooper();
        assertTrue(SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W).isEmpty());
        assertFalse("the record's photo is gone", new File(record.originalUrl.getPath()).exists());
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
