/*
 * Exercises TestSettingActivity's developer rows in Robolectric. The rows are found by their
 * visible titles with rowWithTitle and then clicked. One test checks that the clean list's rows
 * stack vertically at full width and that the dump row writes a preference file under
 * BaseConfigHelper.exportDir. The other two open the Sku testing dialog from the hot list: one
 * checks that its backup row is laid out with its title, the other that restoring with no backup
 * leaves the live database file in place.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BaseConfigHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TestSettingActivityTest {
    /** The developer screen's "Dump preferences" row copies the app's preference files to the export folder; "Setting" closes it. */
    @Test
    public void dumpPreferencesCopiesFiles() {
        TestSettingActivity activity = Robolectric.buildActivity(TestSettingActivity.class).setup().get();
        // commit writes synchronously rather than in the background, so the dump_check preference
        // file exists on disk before the dump row is clicked.
        activity.getSharedPreferences("dump_check", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        ShadowLooper.idleMainLooper();
        ViewGroup list = activity.findViewById(R.id.clean_list);
        View row = rowWithTitle(list, activity.getString(R.string.test_setting_dump_preferences));
        // The rows stack down the list, each as wide as it.
        assertEquals(list.getWidth(), row.getWidth());
        assertTrue(list.getChildAt(1).getTop() >= list.getChildAt(0).getBottom());
        row.performClick();
        // The copied file keeps its preference name, dump_check.xml, under a shared_prefs folder
        // inside the export directory.
        assertTrue(new File(BaseConfigHelper.exportDir, "shared_prefs/dump_check.xml").isFile());

        activity.findViewById(R.id.closeTestSettingBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    /** "Sku testing" opens its dialog with its backup and restore rows, each titled. */
    @Test
    public void skuTestingShowsItsRows() {
        TestSettingActivity activity = Robolectric.buildActivity(TestSettingActivity.class).setup().get();
        rowWithTitle(activity.findViewById(R.id.hot_list), activity.getString(R.string.test_setting_sku_testing)).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one the Sku testing row just opened.
        View backup = ShadowDialog.getLatestDialog().findViewById(R.id.backup_data_to_sd);
        assertEquals("Backup Sku Data To SD card", ((TextView) backup.findViewById(R.id.bc_goto_left_text)).getText().toString());
        // isShown alone only checks the visibility flags up the tree; a height above zero shows
        // that the row was actually laid out.
        assertTrue(backup.isShown() && backup.getHeight() > 0);
    }

    /** "Restore" with no backup made keeps the saved database: nothing is replaced by a backup that is not there. */
    @Test
    public void restoreWithoutBackupKeepsTheDatabase() throws Exception {
        TestSettingActivity activity = Robolectric.buildActivity(TestSettingActivity.class).setup().get();
        // Opening the writable database creates the live file, so the test has a database to lose
        // if the restore replaced it.
        DatabaseAccessor.getWritableDatabase3();
        File live = activity.getDatabasePath("youcammakeup-live.sqlite");
        assertTrue(live.isFile());
        rowWithTitle(activity.findViewById(R.id.hot_list), activity.getString(R.string.test_setting_sku_testing)).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.restore_data_from_sd).performClick();
        // Sixty rounds of idling plus a 50 ms sleep give background restore work about three
        // seconds to finish before the file is checked.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(live.isFile());
    }

    /**
     * Searches only the list's direct children and their direct children for a TextView whose text
     * equals the title. contentEquals also matches styled CharSequence text. A missing row fails
     * with its title instead of a NullPointerException later.
     */
    private static View rowWithTitle(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    View child = ((ViewGroup) row).getChildAt(j);
                    if (child instanceof TextView && title.contentEquals(((TextView) child).getText())) {
                        return row;
                    }
                }
            }
        }
        throw new AssertionError("no row " + title);
    }
}
