package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /** Each settings row opens its screen; the consultation row is hidden outside consultation mode; back as the only screen returns to the launcher. */
    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        int[] rows = {R.id.settingAbout, R.id.settingNotification, R.id.settingPrivacy, R.id.settingCountry,
                R.id.settingPhotoOutputSize, R.id.settingContentVersion, R.id.settingFeedback};
        Class<?>[] screens = {AboutActivity.class, NotificationSettingsActivity.class, PrivacySettingsActivity.class,
                CountryPickerActivity.class, PhotoOutputSizeInfoActivity.class, ContentVersionInfoActivity.class,
                Y4BEditFeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(activity.findViewById(rows[i]).isShown());
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(activity.findViewById(R.id.settingConsultation).isShown());

        activity.findViewById(R.id.settingBackBtn).performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
