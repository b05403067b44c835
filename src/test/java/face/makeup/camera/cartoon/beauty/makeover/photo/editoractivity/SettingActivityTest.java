/*
 * Tests the settings screen. Each listed row must start its screen's activity, the consultation
 * row stays hidden, and back starts the launcher and finishes. At a 360×640 dp size, the rows must
 * be at least 40 px tall and stacked in order, and the privacy screen's back button must answer a
 * real touch. Picking Normal in the photo quality dialog must store that quality. The shown helper
 * searches the view tree depth-first for a laid-out text view with a given text.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.PhotoQualityDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Each settings row opens its screen, the feedback row the consumer's feedback editor; the
     * consultation row is hidden outside consultation mode; back as the only screen returns to the
     * launcher.
     */
    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // rows and screens are parallel arrays: row i must start screens[i], so a new row needs
        // its class at the same index.
        int[] rows = {R.id.settingAbout, R.id.settingNotification, R.id.settingPrivacy, R.id.settingCountry,
                R.id.settingPhotoOutputSize, R.id.settingContentVersion, R.id.settingFeedback};
        Class<?>[] screens = {AboutActivity.class, NotificationSettingsActivity.class, PrivacySettingsActivity.class,
                CountryPickerActivity.class, PhotoOutputSizeInfoActivity.class, ContentVersionInfoActivity.class,
                EditFeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(activity.findViewById(rows[i]).isShown());
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each row's check sees only
            // the start its own click made.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(activity.findViewById(R.id.settingConsultation).isShown());

        activity.findViewById(R.id.settingBackBtn).performClick();
        // The back button starts the launcher and also finishes the settings screen.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Privacy, opened from its row at a phone's size, shows its title on a top bar whose back leaves it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void privacyShowsTitleAndBackLeaves() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.settingPrivacy).performClick();
        // The intent the privacy row started is used to build the privacy activity, so it gets the
        // same extras it would get on a device.
        PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View root = privacy.getWindow().getDecorView();
        assertNotNull(shown(root, privacy.getString(R.string.setting_privacy)));
        // The back button is found by its "<" text.
        View back = shown(root, "<");
        // Height is in pixels: at least 40 counts as big enough to tap.
        assertTrue(back instanceof Button && back.getHeight() >= 40);
        int[] at = new int[2];
        // getLocationInWindow gives the top-left corner; adding half the width and height aims at
        // the centre, for example (10, 20) with 80×48 gives (50, 44).
        back.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at the same point go through the window's dispatch, so the touch must
            // land on the button by position, unlike performClick.
            privacy.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + back.getWidth() / 2f, at[1] + back.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        assertTrue(privacy.isFinishing());
    }

    /** The shown text view, laid out on screen, whose text is the given one. */
    private static View shown(View view, String text) {
        // contentEquals compares the text's characters, so styled text still matches; width above
        // zero skips views that were not laid out.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown() && view.getWidth() > 0) {
            return view;
        }
        // The ViewGroup test is part of the loop condition, so a leaf that did not match falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Null when no match; the first match in pre-order wins.
        return null;
    }

    /** At a phone's size each row is a finger's size tall, below the row before it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsAreTappableAtPhoneSize() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] rows = {R.id.settingBackBtn, R.id.settingAbout, R.id.settingNotification, R.id.settingPrivacy, R.id.settingCountry,
                R.id.settingPhotoQuality, R.id.settingPhotoOutputSize, R.id.settingContentVersion, R.id.settingFeedback};
        // Starts at 0; each row's top must be at or below the previous row's bottom, so the array
        // must list rows top to bottom and overlapping rows fail.
        int bottom = 0;
        for (int row : rows) {
            View view = activity.findViewById(row);
            assertTrue(view.getHeight() >= 40 && view.getTop() >= bottom);
            bottom = view.getBottom();
        }
    }

    /** The photo quality row opens the quality list; a tapped quality becomes the photo quality. */
    @Test
    public void photoQualityRowChoosesTheQuality() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.settingPhotoQuality).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one the row's click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PhotoQualityDialog && dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.theGridView);
        View normal = null;
        // Only items the RecyclerView has laid out are searched; if Normal is off screen, normal
        // stays null and the assertion fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.bc_selector_left_text);
            if (activity.getString(R.string.photo_quality_normal).contentEquals(label.getText())) {
                normal = list.getChildAt(i);
            }
        }
        assertNotNull(normal);
        normal.performClick();
        // Read right after the click with no idle, so the choice must be stored during the click.
        assertEquals(PhotoQuality.NORMAL, PreferenceHelper.getPhotoQuality());
    }
}
