package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The about page shows the installed version, and its privacy row opens the policy page. */
    @Test
    public void showsVersionAndOpensPrivacyPolicy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.currentVersionBtn).findViewById(R.id.bc_goto_right_text);
        assertEquals("1.0 (1)", version.getText().toString());

        activity.findViewById(R.id.privacyPolicyBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewerExActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("RedirectUrl").startsWith("http"));
    }
}
