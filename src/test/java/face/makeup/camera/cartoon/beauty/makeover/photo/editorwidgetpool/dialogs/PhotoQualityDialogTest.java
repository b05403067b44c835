/*
 * Opens PhotoQualityDialog on a SettingActivity and checks that tapping its Normal row changes the
 * stored photo quality from HIGH to NORMAL, read through PreferenceHelper. The dialog's
 * RecyclerView is measured and laid out by hand so that its rows exist. A row is found by
 * searching its views for the label text of PhotoQuality.NORMAL.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoQualityDialogTest {
    /** The dialog lists the qualities; tapping Normal stores it as the photo quality. */
    @Test
    public void choosingNormalStoresIt() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PhotoQualityDialog dialog = new PhotoQualityDialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.theGridView);
        // Without an explicit measure and layout the RecyclerView has no child rows; a 480x1600
        // box gives it room to bind its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The starting value has to be HIGH, or the later NORMAL check would not show that the tap
        // changed anything.
        assertEquals(PhotoQuality.HIGH, PreferenceHelper.getPhotoQuality());
        String normal = activity.getString(PhotoQuality.NORMAL.getLabelResId());
        View row = null;
        // Only rows that the layout created are scanned; a row that did not fit in the 1600-pixel
        // height would not be found.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (containsText(list.getChildAt(i), normal)) {
                row = list.getChildAt(i);
            }
        }
        assertTrue("no Normal row", row != null);
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PhotoQuality.NORMAL, PreferenceHelper.getPhotoQuality());
    }

    /**
     * Returns true when the view or any view below it is a TextView whose text equals the given
     * string exactly.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
