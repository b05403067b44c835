/*
 * Robolectric tests for the rate-us prompt that the launcher activity shows when it is started
 * with the DISPLAY_RATE_US extra set to true. Before each test, external storage is reported as
 * mounted and a content server is started and handed to Start; after each test the server is
 * stopped. Each test builds the launcher through openLauncherAskedToRate, picks the shown
 * RateUsDialog with shownPrompt, and clicks a button that find locates by its visible text in the
 * dialog's view tree.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {
    @Before
    public void startServer() throws Exception {
        // Set before the server starts and before any activity is built, so the launcher sees
        // mounted storage from its first lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The launcher asked to show "rate us" shows the prompt; its OK button opens the store page and closes the prompt. */
    @Test
    public void rateButtonOpensStore() {
        LauncherActivity launcher = openLauncherAskedToRate();
        Dialog rate = shownPrompt();
        // Draining the started-activity queue first means the read after the click returns the
        // intent the click started, not an earlier one.
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // drop what the launcher started on its own
        }
        find(rate.getWindow().getDecorView(), launcher.getString(R.string.dialog_Ok)).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string doubles as the failure message, so a failing run shows the actual store
        // address.
        assertTrue(store.getDataString(), store.getDataString().contains(launcher.getPackageName()));
        assertFalse(rate.isShowing());
    }

    /**
     * The prompt asks for a rating; "Later" closes it and keeps it waiting: a camera exit right
     * after does not ask the launcher to show it again.
     */
    @Test
    public void laterKeepsThePromptWaiting() {
        LauncherActivity launcher = openLauncherAskedToRate();
        Dialog rate = shownPrompt();
        assertTrue(hasText(rate.getWindow().getDecorView(), launcher.getString(R.string.rate_us_prompt)));
        find(rate.getWindow().getDecorView(), launcher.getString(R.string.dialog_Later)).performClick();
        assertFalse(rate.isShowing());
        // What the camera hands the launcher on its exit.
        assertFalse(PreferenceHelper.shouldDisplayRateUs());
    }

    /** The launcher as the camera's exit starts it when the prompt is due. */
    private static LauncherActivity openLauncherAskedToRate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("DISPLAY_RATE_US", true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Runs the tasks posted during setup, so a prompt the launcher posts rather than shows
        // directly is already showing when shownPrompt looks.
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    private static Dialog shownPrompt() {
        Dialog rate = null;
        // Keeps the last RateUsDialog in shown order, so if several were shown the most recent one
        // is checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof RateUsDialog) {
                rate = d;
            }
        }
        // Fails both when no prompt was found and when the one found has already been dismissed.
        assertTrue("no rate prompt", rate != null && rate.isShowing());
        return rate;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares characters, so styled text still matches; the search is
        // depth-first over the whole tree.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Button find(View view, String text) {
        // Returns the first matching button in depth-first order, or null; the callers click it
        // directly, so a missing label ends the test with a NullPointerException.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
