/*
 * Opens the privacy settings with no signed-in account and waits until the setting's load has
 * failed and a row appears. It then checks that exactly one row shows, labelled with the
 * auto-follow string, with its switch off. A helper picks the first direct child of a given type
 * from the row.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import w.PreferenceView;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsActivityTest {
    /** Signed out, the setting can't be loaded: the auto-follow row shows, switched off. */
    @Test
    public void signedOutShowsAutoFollowOff() throws InterruptedException {
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.item_notify_linearLayout);
        // The setting's load fails in the background; the row shows once it has.
        for (int i = 0; i < 2000 && rows.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Exactly one: a second row would also fail here, not just a missing one.
        assertEquals(1, rows.getChildCount());
        PreferenceView row = (PreferenceView) rows.getChildAt(0);
        // The label and the switch are taken from the row's direct children, the first TextView
        // and the first CompoundButton.
        assertEquals(activity.getString(R.string.privacy_auto_follow_new_followers), first(row, TextView.class).getText().toString());
        assertFalse(first(row, CompoundButton.class).isChecked());
    }

    /**
     * Looks only at direct children, in child order, not deeper; throws AssertionError so a
     * missing view fails the test with the type's simple name.
     */
    private static <T> T first(android.view.ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
