/*
 * Feeds deep links to DeepLinkActivity as ACTION_VIEW intents under Robolectric and checks what
 * each link leads to: the live camera, the shop camera with a given panel, the consultation page,
 * an error dialog or an update offer. The open and startedBy helpers build the activity from a
 * link and idle the main looper. panelOf builds the started camera from its intent and returns the
 * fragment in the panel container. External storage is mounted before each test and the content
 * server is stopped after each; tests that need the server start it themselves.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationRedirectActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AdDialogBase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    @Before
    public void mountStorage() {
        // Set before each test, so every activity built here sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // Runs after every test, including the tests that never start a server.
        ContentServer.stop();
    }

    private static DeepLinkActivity open(String link) {
        // Every link opened through open carries SkuGuid sku_1, and the camera test then expects
        // that extra on the started intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("SkuGuid", "sku_1");
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        // Draining the looper lets posted routing work run before the caller reads the started
        // activity.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A camera link opens the live camera with the link and the extras; the same link again within
     * 500 ms (the filter reads the wall clock) is dropped, and after 500 ms it opens again.
     */
    @Test
    public void linkOpensItsScreenAndRepeatWithin500msIsDropped() throws Exception {
        open("ymk://launcher");
        // The launcher link is opened first, and its recorded start is then cleared on the
        // application's shadow, so the next read returns the camera link's intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String link = "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1";
        DeepLinkActivity first = open(link);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
        // The extra put on the incoming intent is passed through to the camera.
        assertEquals("sku_1", next.getStringExtra("SkuGuid"));

        // This open comes right after the first, inside the 500 ms window, so nothing is started
        // and the screen finishes.
        DeepLinkActivity repeat = open(link);
        assertNull(shadowOf(repeat).getNextStartedActivity());
        assertTrue(repeat.isFinishing());

        // The test sleeps in real time rather than advancing the looper, because the filter reads
        // the wall clock; the sleep puts the third open at least 500 ms after the first.
        Thread.sleep(500);
        DeepLinkActivity later = open(link);
        assertEquals(CameraActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A camera link hands its parameters on to the camera it opens: the lipstick notification's
     * link opens the camera on its lipstick panel with the palette and pattern; a shop-the-look
     * link opens the shop camera in its mode with the SKU and its type's panel, which draws the
     * link's shade, or with the look, which the camera fetches and applies.
     */
    @Test
    public void cameraLinksHandTheirParametersToTheCamera() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // Runs the app start and waits for SKUs, so the SKU named by the shop-camera link is
        // available when its panel opens.
        SkuDownloadTest.startAppAndAwaitSkus();

        Intent lipstick = startedBy("ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03");
        assertEquals(CameraActivity.class.getName(), lipstick.getComponent().getClassName());
        assertEquals("lipstick_palette_01_19", lipstick.getStringExtra("PaletteGuid"));
        assertEquals("patten_lipstick_03", lipstick.getStringExtra("PatternGuid"));
        // The lipstick link's path chooses the lipstick panel of the plain camera.
        assertTrue(panelOf(CameraActivity.class, lipstick) instanceof CameraLipstickPanel);

        // Resetting the lipstick state makes the palette check below depend only on the shop link,
        // not on the lipstick link before it.
        MakeupSpecManager.getInstance().reset(BeautyMode.LIP_STICK);
        Intent sku = startedBy("ymk://action/shopmakeupcam/lipstick?SkuGuid=sku-lip-velvet&SkuItemGuid=sku-lip-velvet-03");
        assertEquals(ShopCameraActivity.class.getName(), sku.getComponent().getClassName());
        assertTrue(sku.getBooleanExtra("ShopCameraMode", false));
        assertEquals("sku-lip-velvet", sku.getStringExtra("SkuGuid"));
        assertEquals("sku-lip-velvet-03", sku.getStringExtra("SkuItemGuid"));
        assertTrue(panelOf(ShopCameraActivity.class, sku) instanceof CameraLipstickPanel);
        // await polls until the condition holds, because the link's shade is drawn after the panel
        // opens; pal-lip-red is the palette the test expects for sku-lip-velvet-03.
        PanelOpener.await(() -> "pal-lip-red".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)));
        assertEquals("pal-lip-red", MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));

        // Clearing the look likewise means the look guid checked below can come only from this
        // link.
        MakeupSpecManager.getInstance().clearLook();
        Intent look = startedBy("ymk://action/shopmakeupcam/look?Guid=look-smoky-night&SourceType=history");
        assertEquals(ShopCameraActivity.class.getName(), look.getComponent().getClassName());
        assertTrue(look.getBooleanExtra("ShopCameraMode", false));
        assertEquals("look-smoky-night", look.getStringExtra("Guid"));
        assertEquals("history", look.getStringExtra("SourceType"));
        assertTrue(panelOf(ShopCameraActivity.class, look) instanceof LookPanel);
        // The camera fetches and applies the look after its panel opens, so the test waits before
        // asserting.
        PanelOpener.await(() -> "look-smoky-night".equals(MakeupSpecManager.getInstance().getLookGuid()));
        assertEquals("look-smoky-night", MakeupSpecManager.getInstance().getLookGuid());
    }

    /**
     * Unlike open, startedBy adds no SkuGuid extra, so any extras on the result come from the link
     * itself.
     */
    private static Intent startedBy(String link) {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds the given camera type from the intent and returns the fragment in
     * cameraPanelContainer, or null if that container holds none.
     */
    private static Fragment panelOf(Class<? extends CameraActivity> type, Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /**
     * The one-on-one consultation link, from the deep link screen or the redirect screen that the
     * camera's ad opens, opens the customer's consultation page; signed out, its call (guest calls
     * allowed by the server) first asks whether the guest is of legal age.
     */
    @Test
    public void consultationLinkOpensTheConsultationPage() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        String link = "ymk://action_consult/brand_call_from_bc_brand?SourceType=live_cam";
        // The same link goes through two entry points: the deep link screen, and the redirect
        // screen, which receives the link as the intent's data.
        Intent page = startedBy(link);
        assertEquals(VideoConsultationUserActivity.class.getName(), page.getComponent().getClassName());
        VideoConsultationRedirectActivity redirect = Robolectric.buildActivity(VideoConsultationRedirectActivity.class,
                new Intent().setData(Uri.parse(link))).setup().get();
        assertEquals(VideoConsultationUserActivity.class.getName(), shadowOf(redirect).getNextStartedActivity().getComponent().getClassName());

        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class, page).setup().get();
        // Polls until the call button exists and has a click listener, for up to 2000 rounds of 50
        // ms; a click made earlier could land on a view with nothing wired to it.
        for (int i = 0; i < 2000 && (activity.findViewById(R.id.btnCall) == null || !activity.findViewById(R.id.btnCall).hasOnClickListeners()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        activity.findViewById(R.id.btnCall).performClick();
        ShadowLooper.idleMainLooper();
        // Signed out, the click starts no call; instead the latest dialog must contain the legal
        // age prompt, found with the consultation test's view search.
        assertNull("no call starts", shadowOf(activity).getNextStartedActivity());
        assertTrue(VideoConsultationUserActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.legal_age_prompt)) != null);
    }

    /** An unsupported link starts nothing and shows the error; OK closes the screen. */
    @Test
    public void unsupportedLinkShowsErrorAndFinishesOnOk() {
        // no_such_host is a host the link router does not handle.
        DeepLinkActivity activity = open("ymk://no_such_host/page");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Message_Dialog_unsupported_deeplink),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open while the error shows, and only the positive button finishes it.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** A link for a newer app version asks to update the app; its action opens this app's store page. */
    @Test
    public void tooNewLinkOffersTheStorePage() {
        // A requiredAppVer of 999.0 is above the app's version, so the link is not followed and an
        // update dialog is shown instead.
        DeepLinkActivity activity = open("ymk://launcher?requiredAppVer=999.0");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AdDialogBase dialog = (AdDialogBase) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's layout is read by position: the content's first child is the root, the
        // root's first child is the message, its last child is the button row, and the row's
        // second child is the update button. A change in that order breaks these lookups.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.Message_Dialog_update_app_to_try), ((TextView) root.getChildAt(0)).getText().toString());
        ViewGroup buttons = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        Button update = (Button) buttons.getChildAt(1);
        update.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent carries this app's package name as its id query parameter, and tapping
        // update also finishes the screen.
        assertEquals(activity.getPackageName(), store.getData().getQueryParameter("id"));
        assertTrue(activity.isFinishing());
    }
}
