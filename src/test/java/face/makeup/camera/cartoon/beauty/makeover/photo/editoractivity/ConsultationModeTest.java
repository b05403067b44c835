/*
 * Robolectric tests of consultation mode: the launcher refusing a store code in the business
 * edition, the stored session end time, the testers' pass flags, and the reset when a session
 * ends. @Before points Start at a fresh content server and @After stops it. The first test marks
 * the app as business edition through the package's meta-data, submits a code, and polls the
 * dialogs until the refusal shows. dialogText and collect turn a dialog's view tree into text for
 * those checks. The other tests call ConsultationModeUnit and TestConfigHelper directly.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BaseConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper.BrandPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsultationModeTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * Business edition: a store code typed on the launcher is refused by the licence check and
     * consultation mode stays off; without a licence the hidden button still opens the settings.
     * At a phone's size its Setting, code field and two links lie one under another, each a
     * finger's size tall.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void storeCodeIsRefusedWithoutLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager's mutable package info lets the test set meta-data, which
        // must happen before the launcher is built.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("edition", "business");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText code = launcher.findViewById(R.id.input_edit_text);
        assertTrue(code.isShown());
        // Listed in the order they must appear, top to bottom.
        int[] rows = {R.id.btn_hidden_setting, R.id.input_edit_text, R.id.title_contact, R.id.title_download_ymk};
        for (int i = 0; i < rows.length; i++) {
            android.view.View row = launcher.findViewById(rows[i]);
            // Each row must be at least 40 px tall and, from the second on, start at or below the
            // previous row's bottom.
            assertTrue(row.getHeight() >= 40 && (i == 0 || row.getTop() >= launcher.findViewById(rows[i - 1]).getBottom()));
        }
        code.setText("AB 12 3");
        // Simulates the keyboard's Done action, which submits the code.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        String refusal = launcher.getString(R.string.consultation_error_not_allowed);
        boolean refused = false;
        // Up to 2000 rounds of idling the looper, with a 50 ms sleep after each miss, give the
        // check up to about 100 s of real time to put up its dialog.
        for (int i = 0; i < 2000 && !refused; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            refused = dialog != null && dialog.isShowing()
                    && dialogText(dialog).contains(refusal);
            if (!refused) {
                Thread.sleep(50);
            }
        }
        assertTrue("no refusal shown", refused);
        // Its buttons: exit the app, or close the message.
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(launcher.getString(R.string.consultation_error_exit)));
        // The refusal must leave the consultation flag off.
        assertFalse(BrandPreference.isConsultationMode());
        Intent next;
        // Drains every started intent; none may relaunch LauncherActivity.
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            assertFalse(next.toString(), LauncherActivity.class.getName().equals(next.getComponent().getClassName()));
        }

        android.view.View hidden = launcher.findViewById(R.id.btn_hidden_setting);
        // Five ACTION_DOWN events at (0,0), with down and event times of 0, are sent to the hidden
        // button; the test expects the settings page to open after them.
        for (int i = 0; i < 5; i++) {
            hidden.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals(SettingActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The expiry check's inputs: the end time that the time sync stores is the one the check
     * reads, in this Application's preferences; the passes stay off whatever the testers' config
     * file or a setter says.
     */
    @Test
    public void expiryCheckReadsTheSyncedEndTimeAndNoPass() throws Exception {
        long now = System.currentTimeMillis();
        // The third argument becomes the stored end time, here one minute in the past.
        ConsultationModeUnit.syncTime(now, now, now - 60_000L);
        assertEquals(now - 60_000L, BrandPreference.getConsultationEndTime());
        // The raw value is read from the "YMK_QUICK_LAUNCH" preferences, where the 0 default would
        // show that nothing was stored.
        assertEquals(now - 60_000L, RuntimeEnvironment.getApplication().getSharedPreferences("YMK_QUICK_LAUNCH", Context.MODE_PRIVATE)
                .getLong("BRAND_CONSULTATION_END_TIME", 0L));

        // The config file is written under BaseConfigHelper.ROOT_FOLDER with all three flags set
        // true.
        File config = new File(BaseConfigHelper.ROOT_FOLDER, "test.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("passConsultationLimitation=true\nENABLE_IAP_FAKE_SUBSCRIBE=true\n"
                + "VIDEO_CONSULTATION_IS_FREE_MODE=true\n").getBytes(StandardCharsets.UTF_8));
        TestConfigHelper helper = TestConfigHelper.getInstance();
        try {
            // Reloaded so the helper reads the file just written before the flags are checked.
            helper.reload();
            helper.setPassConsultationLimitation(true);
            assertFalse(helper.isPassConsultationLimitation());
            assertFalse(helper.isEnableIapFakeSubscribe());
            assertFalse(helper.isVideoConsultationFreeMode());
        } finally {
            // Deleted in finally so the file cannot reach later tests even when an assertion
            // fails.
            helper.deleteSettingFile();
        }
    }

    /** When a customer's session ends, the next customer no longer gets the last one's perfect-colour photo. */
    @Test
    public void endedSessionDropsThePerfectColourAnswer() {
        ConsultationModeUnit.AiRecommendHelper.PerfectColorModeResponse answer = new ConsultationModeUnit.AiRecommendHelper.PerfectColorModeResponse();
        answer.photoDownloadUrl = "https://example.com/customer.jpg";
        ConsultationModeUnit.AiRecommendHelper.setPerfectColorModeResponse(answer);
        ConsultationModeUnit.exitSession();
        // After exitSession the getter must return a response whose URL is the empty string.
        assertEquals("", ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().photoDownloadUrl);
    }

    /**
     * Returns the text of every TextView in the dialog's window, one per line, so both the message
     * and the button labels can be searched.
     */
    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the tree depth first, parent before children. TextView subclasses such as Button and
     * EditText match the first check, which is how button labels get collected.
     */
    private static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
