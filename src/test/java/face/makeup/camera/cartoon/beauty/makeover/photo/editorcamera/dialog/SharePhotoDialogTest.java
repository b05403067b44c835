/*
 * Covers what the camera's share dialog does after a shutter press, with the app pointed at a
 * local ContentServer. openCameraWithFrame runs the splash, writes a 120x160 JPEG where
 * StillImageDevice reads its still image, and opens CameraActivity. pressShutter then sends the
 * camera key and returns the SharePhotoDialog that appears. Each test then uses one action and
 * checks its result: Save writes a file, register benefits saves and refuses sign-in, and Share
 * lists installed image apps and sends the photo. Makeup opens the editor. The 120 and 160 in the
 * size checks come from that written frame, and long-running steps are polled with looper idles
 * and real sleeps.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.pf.cameraview.StillImageDevice;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoFixture;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoDialogTest {
    @After
    public void stopServer() {
        // Each test starts the server through openCameraWithFrame; stopping it here keeps tests
        // from sharing one.
        ContentServer.stop();
    }

    /** The camera key captures the camera's frame into the share dialog, which shows it with its actions; Save writes it as a new photo file. */
    @Test
    public void shutterThenSaveWritesPhoto() throws Exception {
        CameraActivity activity = openCameraWithFrame();
        // The listing is taken before the shutter and may be null if the output folder does not
        // exist yet.
        File[] before = new File(Exporter.getOutputFolderPath()).listFiles();
        SharePhotoDialog dialog = pressShutter(activity);
        // Each of the five controls must be shown and have some part visible on screen.
        for (int id : new int[]{R.id.previewEffect, R.id.videoRetakeButton, R.id.makeupButton, R.id.saveButton, R.id.shareButton}) {
            android.view.View view = dialog.findViewById(id);
            assertTrue(view + " is not seen", view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()));
        }
        dialog.findViewById(R.id.saveButton).performClick();
        // Polls until the dialog closes, moving the looper clock on 100 ms and sleeping 50 ms each
        // round so background saving can finish.
        for (int i = 0; i < 2000 && dialog.isShowing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertFalse("the dialog closes once the photo is saved", dialog.isShowing());
        File[] files = new File(Exporter.getOutputFolderPath()).listFiles();
        // Expects exactly one new file: with no folder before, one file, otherwise the earlier
        // count plus one. A missing folder afterwards counts as zero and fails.
        assertEquals(before == null ? 1 : before.length + 1, files == null ? 0 : files.length);
        // files[0] is the saved photo only when the folder was empty before. Its size has to match
        // the 120x160 frame written in openCameraWithFrame.
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertNotNull(saved);
        assertEquals(120, saved.getWidth());
        assertEquals(160, saved.getHeight());
    }

    /** Register-benefits saves the photo first, then asks for sign-in, which the account stand-in refuses: no account page opens. */
    @Test
    public void benefitsSavesThenSignInIsRefused() throws Exception {
        CameraActivity activity = openCameraWithFrame();
        SharePhotoDialog dialog = pressShutter(activity);
        dialog.findViewById(R.id.registerBenefits).performClick();
        // The dialog's saved field turns true once the photo is written; the loop waits on it with
        // the same idle and sleep rounds.
        for (int i = 0; i < 2000 && !dialog.saved; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One more idle lets the sign-in step that follows the save post its toast.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.saved);
        assertEquals("Signing in is not available in this build.", ShadowToast.getTextOfLatestToast());
        // Drains every started intent; none may open MainActivity. An intent without a component
        // is compared as the string "null".
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }

    /**
     * At 360x640 dp a touch on Share saves the photo and opens the share sheet with the saved file
     * (found through the device's media store). The sheet lists the well-known apps that are
     * installed first, in the share provider's order, then the other apps that take images; a touch
     * on one sends it the photo as a content URI that the app can open.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void shareListsKnownAppsFirstAndSendsThePhoto() throws Exception {
        // The package manager's shadow lets the test install apps that accept shared images.
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The four apps are registered in an order that differs from the order the sheet must
        // show. LINE's component is kept to compare with the sent intent.
        ComponentName line = takesImages(device, "jp.naver.line.android", "LINE");
        takesImages(device, "org.example.photos", "Photos");
        takesImages(device, "com.whatsapp", "WhatsApp");
        takesImages(device, "com.instagram.android", "Instagram");
        CameraActivity activity = openCameraWithFrame();
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        SharePhotoDialog camera = pressShutter(activity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the click guard's interval
        tap(camera, camera.findViewById(R.id.shareButton));
        DialogFragment sheet = null;
        // Polls the activity's fragments for the sheet tagged "ShareDialog", up to 2000 rounds.
        for (int i = 0; i < 2000 && (sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareDialog")) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertNotNull("no share sheet", sheet);
        // The sheet carries the saved photo as a URI whose path is a readable file; decoding it
        // gives the frame's width of 120.
        Uri uri = sheet.getArguments().getParcelable("BUNDLE_KEY_URI");
        assertEquals(120, BitmapFactory.decodeFile(uri.getPath()).getWidth());

        // The sheet's view: its app list is the only child.
        AdapterView<?> apps = (AdapterView<?>) ((ViewGroup) ((ViewGroup) sheet.getDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        // The list may fill after the sheet appears, so its count is awaited before the labels are
        // read.
        PanelOpener.await(() -> apps.getCount() > 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            labels.add(((ShareActionProvider.ShareTarget) apps.getItemAtPosition(i)).getLabel().toString());
        }
        List<String> installed = Arrays.asList("WhatsApp", "Instagram", "LINE", "Photos");
        // Filtering keeps only the four installed labels, so entries from the device image between
        // them do not matter. Their order must be WhatsApp, Instagram, LINE, then Photos.
        assertEquals(labels.toString(), installed, labels.stream().filter(installed::contains).collect(Collectors.toList()));
        // Photos is not among the well-known apps, so it must be the last entry of the whole list,
        // not only of the filtered one.
        assertEquals("the other app comes last", "Photos", labels.get(labels.size() - 1));

        // getChildAt takes a position among the visible rows, so the first visible position is
        // subtracted; this needs LINE's row to be on screen.
        View row = apps.getChildAt(labels.indexOf("LINE") - apps.getFirstVisiblePosition());
        assertEquals("LINE", ((TextView) row.findViewById(R.id.shareItemLabel)).getText().toString());
        ImageView icon = row.findViewById(R.id.shareItemIcon);
        assertTrue(icon.getDrawable() != null && icon.getGlobalVisibleRect(new Rect()));
        // Earlier started activities are cleared so that the next one read is the one sent by the
        // tap.
        shadowOf(activity).clearNextStartedActivities();
        tap(sheet.getDialog(), row);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send is explicit, aimed at LINE's ShareActivity component.
        assertEquals(line, sent.getComponent());
        Uri shared = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI must be readable through the activity's content resolver, which the next
        // lines check by decoding a 120-pixel-wide image.
        assertEquals("content", shared.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertEquals(120, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    /** The makeup action opens the photo editor with the captured frame. */
    @Test
    public void makeupOpensEditor() throws Exception {
        CameraActivity activity = openCameraWithFrame();
        pressShutter(activity).findViewById(R.id.makeupButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_EFFECT_FLATTENED", false));
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, next).setup().get();
        ImageViewer viewer = editor.findViewById(R.id.panZoomViewer);
        for (int i = 0; i < 2000 && !(viewer.getLoadFuture().isDone() && viewer.getCurrentImage() != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull("no photo shown", viewer.getCurrentImage());
        assertEquals(120, viewer.getCurrentImage().getWidth());
        assertEquals(160, viewer.getCurrentImage().getHeight());
    }

    /**
     * Runs the splash for 1100 ms, past the one-second handoff, writes a 120x160 frame filled with
     * one colour to the still-image file, and opens the camera. Every size assertion in this class
     * depends on these numbers.
     */
    private static CameraActivity openCameraWithFrame() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Bitmap frame = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 60, 90));
        try (FileOutputStream out = new FileOutputStream(StillImageDevice.defaultFile(RuntimeEnvironment.getApplication()))) {
            // JPEG at quality 95 keeps the frame's dimensions, which are all the tests compare.
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** An app with one activity that takes images sent to it, installed on the device under test. */
    private static ComponentName takesImages(ShadowPackageManager device, String packageName, String label) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        device.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** A finger put down and lifted at the view's centre, through the dialog's window; then a second passes. */
    private static void tap(Dialog dialog, View view) {
        // Down and up at the same centre point, so the touch does not move and counts as a tap.
        float[] at = PanelOpener.centre(view);
        PanelOpener.touch(dialog, at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static SharePhotoDialog pressShutter(CameraActivity activity) {
        // A down and an up of KEYCODE_CAMERA make a full key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with the dialog's text, or "null", unless the latest dialog is a showing
        // SharePhotoDialog.
        assertTrue(String.valueOf(dialog), dialog instanceof SharePhotoDialog && dialog.isShowing());
        return (SharePhotoDialog) dialog;
    }
}
