/*
 * Drives the About page under Robolectric: its version and privacy rows, its legal dialog, and its
 * latest-version row, which depends on the app version in the server's init answer. The last case
 * goes through aboutAfterStart twice. The first pass uses the stock data and the second a
 * temporary copy with a raised appVersion, so each About page reads the init answer of the start
 * just before it. The After method stops the server and clears the data-folder property, so later
 * tests read the stock data again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The about page shows the installed version, and its privacy row opens the policy page. */
    @Test
    public void showsVersionAndOpensPrivacyPolicy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.currentVersionBtn).findViewById(R.id.bc_goto_right_text);
        assertEquals("1.0.0 (1)", version.getText().toString());

        activity.findViewById(R.id.privacyPolicyBtn).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded for startActivity, or
        // null when the click started nothing, which makes the next line fail with a
        // NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewerExActivity.class.getName(), next.getComponent().getClassName());
        // Only the scheme prefix is checked, so both http and https addresses pass.
        assertTrue(next.getStringExtra("RedirectUrl").startsWith("http"));
    }

    /** The legal row opens a dialog whose body is the legal text, not its title again. */
    @Test
    public void legalRowShowsTheLegalText() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.legalInfoBtn).performClick();
        // Idling runs whatever the click posted, so the dialog exists before the latest one is
        // read.
        ShadowLooper.idleMainLooper();
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals(activity.getString(R.string.about_page_legal_text), message.toString());
    }

    /**
     * Each test gets a new directory, deleted afterwards, so the edited copy of the data never
     * outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() {
        ContentServer.stop();
        // System properties are process-wide, so a leftover path would leave later servers reading
        // the edited copy.
        System.clearProperty("contentserver.data");
    }

    /** The init answer's app version, from the app's own start: an equal one leaves the row hidden, a newer one shows and opens the store. */
    @Test
    public void showsNewerVersionFromInitAndHidesEqualOne() throws Exception {
        // The stock data's appVersion equals the installed 1.0.0, so the row stays GONE.
        assertEquals(View.GONE, aboutAfterStart().findViewById(R.id.latestVersionBtn).getVisibility());

        File data = folder.newFolder();
        // Every stub file is copied with only the exact text "appVersion": "1.0.0" rewritten to
        // 9.9.0. The match includes the space after the colon, so a file formatted differently
        // passes through unchanged and the row stays hidden.
        for (File file : new File("stubs/contentserver/data").listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, file.getName()).toPath(), text.replace("\"appVersion\": \"1.0.0\"", "\"appVersion\": \"9.9.0\"").getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("contentserver.data", data.getPath());
        AboutActivity about = aboutAfterStart();
        View row = about.findViewById(R.id.latestVersionBtn);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("9.9.0", ((TextView) row.findViewById(R.id.bc_goto_right_text)).getText().toString());
        row.performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    /** Starts the app at its launcher against a newly started content server, waits for its init answer, and opens About. */
    private static AboutActivity aboutAfterStart() throws Exception {
        // Stopping first lets this helper run more than once in a test, so each server starts with
        // the data folder set at that moment.
        ContentServer.stop();
        Start.pointAtServer(ContentServer.start(0));
        Start.open("", null, null, null);
        // This loop only waits, at most 600 × 50 ms (about 30 seconds), for the init request to
        // reach the server. It does not fail on timeout; the future below does.
        for (int i = 0; i < 600 && !ContentServer.requests().toString().contains("/service/V2/init?"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Waiting on the init future, up to 60 seconds, stores its answer before About reads the
        // version. get throws TimeoutException if the answer never comes.
        NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture().get(60, TimeUnit.SECONDS);
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }
}
