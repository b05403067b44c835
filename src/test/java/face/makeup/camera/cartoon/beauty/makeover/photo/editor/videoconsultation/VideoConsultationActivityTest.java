package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.FaceContourCameraPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VideoConsultationActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
        // A call started here leaves the process's consultation session open, and its status the
        // active one (its screen, which puts the default back when destroyed, is not destroyed).
        VideoConsultationUtility.getInstance().release();
        StatusManager.resetActiveKey();
    }

    /** After the splash, the in-call screen opened without a meeting (MEETING_INFO) closes and returns home. */
    @Test
    public void withoutMeetingReturnsHome() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConsultationActivity.class).putExtra("FROM_DEEPLINK", true);
        // It finishes in onCreate, so (as on a device) it is not started afterwards.
        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, intent).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A guest's meeting opens the call on the server and rings (polling the call's status) over
     * the camera picture with its panel and category bar, until the guest hangs up: the "keep
     * waiting?" prompt's OK keeps ringing, its Hang up tells the server the call is left and
     * returns to the one-on-one page.
     */
    @Test
    public void meetingCallsServerAndHangsUp() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().toString().contains("/api/consult/call/create?{isGuest=true, meetingId=7, accessToken=guest-token-9101"));
        assertFalse(activity.isFinishing());
        VideoConsultationUserActivityTest.assertOnScreen(activity.findViewById(R.id.cameraGLSurfaceView));
        VideoConsultationUserActivityTest.assertOnScreen(activity.findViewById(R.id.cameraPanelContainer));
        VideoConsultationUserActivityTest.assertOnScreen(activity.findViewById(R.id.categoryRecyclerView));

        // The caller's ring panel, then the "keep waiting?" prompt, each with a hang-up button.
        Dialog ringPanel = ShadowDialog.getLatestDialog();
        VideoConsultationUserActivityTest.find(ringPanel.getWindow().getDecorView(), activity.getString(R.string.hang_up)).performClick();
        ShadowLooper.idleMainLooper();
        VideoConsultationUserActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_Ok)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ringPanel.isShowing());
        assertFalse(activity.isFinishing());
        VideoConsultationUserActivityTest.find(ringPanel.getWindow().getDecorView(), activity.getString(R.string.hang_up)).performClick();
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        VideoConsultationUserActivityTest.find(prompt.getWindow().getDecorView(), activity.getString(R.string.hang_up)).performClick();
        // The screen closes at once; the leave request goes to the server on a background thread.
        waitFor(() -> activity.isFinishing() && ContentServer.requests().toString().contains("/api/consult/call/leave?"));
        assertTrue(activity.isFinishing());
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().toString().contains("/api/consult/call/leave?{isGuest=true, callId=7"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConsultationUserActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The advisor's teach-mode message, delivered by the call's socket, puts the customer's screen
     * in teach mode and opens the live panel of the message's makeup type with its consultation
     * buttons.
     */
    @Test
    public void teachModeMessageOpensTheMakeupPanel() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        deliver(activity, "teach_mode", "{\"action\":\"enter\",\"type\":\"lipstick\",\"skuGuid\":\"sku-lip-velvet\"}");
        waitFor(() -> activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.teaching_mode_area).getVisibility());
        assertTrue(panel.findViewById(R.id.teaching_mode_switch_button).isActivated());
    }

    /**
     * In teach mode the customer's teaching switch asks, then sends the leave message through the
     * call's socket; the advisor's ack ends teach mode and frees the switch.
     */
    @Test
    public void teachingSwitchLeavesTeachModeThroughTheCall() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        deliver(activity, "teach_mode", "{\"action\":\"enter\",\"type\":\"lipstick\",\"skuGuid\":\"sku-lip-velvet\"}");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);
        View teachingSwitch = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView().findViewById(R.id.teaching_mode_switch_button);
        teachingSwitch.performClick();
        ShadowLooper.idleMainLooper();
        VideoConsultationUserActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.leave_app_hint)).performClick();
        ShadowLooper.idleMainLooper();
        Object socket = field(field(((face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.CameraCtrl) field(activity, "cameraCtrl")).getConsultUI(), "messageHelper"), "connection");
        String sent = field(socket, "outgoing").toString();
        assertTrue(sent, sent.contains("teach_mode") && sent.contains("\\\"action\\\":\\\"leave\\\""));
        assertFalse(teachingSwitch.isEnabled());

        deliver(activity, "teach_mode", "{\"action\":\"leave_ack\",\"errorCode\":0}");
        assertFalse(activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false));
        assertTrue(teachingSwitch.isEnabled());
        assertFalse(teachingSwitch.isActivated());
    }

    /**
     * In a guest call started from the consultation page, the advisor's teach-mode try-look and
     * try-SKU put their look and shade on the camera and are acknowledged (a SKU that can't be had
     * as a failed download, putting nothing on); an empty try-look puts the original look on in
     * place of the look, so the advisor's leave that follows ends teach mode.
     */
    @Test
    public void teachModeTryLookAndTrySkuApplyOnTheCamera() throws Exception {
        SplashActivity splash = splash();
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // The home screen that the splash opened; the person goes on to the consultation page.
        }
        Intent call = VideoConsultationUserActivityTest.callAsGuest(Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get());
        VideoConsultationActivity activity = openCall(call);
        deliver(activity, "teach_mode", "{\"action\":\"enter\",\"type\":\"lipstick\",\"skuGuid\":\"sku-lip-velvet\"}");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);

        MakeupSpecManager.getInstance().clearLook();
        deliver(activity, "try_look", "{\"action\":\"control\",\"guid\":\"thumb_live_1\"}");
        waitFor(() -> "thumb_live_1".equals(MakeupSpecManager.getInstance().getLookGuid()));
        assertEquals("thumb_live_1", MakeupSpecManager.getInstance().getLookGuid());
        MakeupSpecManager.getInstance().reset(BeautyMode.LIP_STICK);
        deliver(activity, "try_sku", "{\"action\":\"control\",\"info\":{\"currentType\":\"lipstick\",\"makeups\":[{\"type\":\"lipstick\","
                + "\"skuGuid\":\"sku-lip-velvet\",\"skuItemGuid\":\"sku-lip-velvet-02\",\"patternGuid\":\"pat-lip-velvet_matte\"}]}}");
        waitFor(() -> "pal-lip-nude".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)));
        assertEquals("pal-lip-nude", MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));
        assertEquals("pat-lip-velvet_matte", MakeupSpecManager.getInstance().getPatternGuid(BeautyMode.LIP_STICK));
        Object socket = field(field(((face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.CameraCtrl) field(activity, "cameraCtrl")).getConsultUI(), "messageHelper"), "connection");
        Object outgoing = field(socket, "outgoing");
        waitFor(() -> outgoing.toString().split("control_ack").length == 3);
        String sent = outgoing.toString();
        assertEquals(sent, 2, sent.split("control_ack").length - 1);
        assertFalse(sent, sent.contains("errorCode\\\":1"));

        // A SKU that this side can't get is answered as a failed download and puts nothing on.
        deliver(activity, "try_sku", "{\"action\":\"control\",\"info\":{\"currentType\":\"lipstick\",\"makeups\":[{\"type\":\"lipstick\","
                + "\"skuGuid\":\"sku-lip-unknown\",\"skuItemGuid\":\"sku-lip-unknown-01\",\"patternGuid\":\"pat-lip-velvet_matte\"}]}}");
        waitFor(() -> outgoing.toString().split("control_ack").length == 4);
        assertTrue(outgoing.toString(), outgoing.toString().substring(sent.length()).contains("errorCode\\\":1"));
        assertEquals("pal-lip-nude", MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK));

        // An empty guid is the original look: it goes on the camera in place of the look, and its job answers.
        String original = PanelDataCenter.getLookById("default_original_looks").getGuid();
        String beforeOriginal = outgoing.toString();
        deliver(activity, "try_look", "{\"action\":\"control\",\"guid\":\"\"}");
        waitFor(() -> original.equals(MakeupSpecManager.getInstance().getLook().getGuid()) && outgoing.toString().split("control_ack").length == 5);
        assertEquals(original, MakeupSpecManager.getInstance().getLook().getGuid());
        assertTrue(outgoing.toString(), outgoing.toString().substring(beforeOriginal.length()).contains("errorCode\\\":0"));

        deliver(activity, "teach_mode", "{\"action\":\"leave\"}");
        assertFalse(activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false));
    }

    /** In a call, each category of the category bar opens its panel. */
    @Test
    public void eachCategoryOpensItsPanelInACall() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        android.support.v7.widget.RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            categories.scrollToPosition(i);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View item = categories.findViewHolderForAdapterPosition(i).itemView;
            String label = ((android.widget.TextView) item.findViewById(R.id.category)).getText().toString();
            android.support.v4.app.Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            item.performClick();
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) != before);
            android.support.v4.app.Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            assertTrue(label, panel != null && panel.isResumed());
        }
    }

    /** At a phone's size the call's category bar shows each name apart, on a tab a finger can tap. */
    @Test
    public void categoryNamesAreTabsApart() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.support.v7.widget.RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        float density = activity.getResources().getDisplayMetrics().density;
        int previousEnd = Integer.MIN_VALUE;
        for (int i = 0; i < categories.getChildCount(); i++) {
            android.widget.TextView name = categories.getChildAt(i).findViewById(R.id.category);
            int[] at = new int[2];
            name.getLocationInWindow(at);
            int start = at[0] + name.getPaddingLeft();
            assertTrue(name.getText() + " " + name.getHeight(), name.getHeight() >= 40 * density && start > previousEnd);
            previousEnd = start + (int) Math.ceil(name.getLayout().getLineWidth(0));
        }
        assertTrue(categories.getChildCount() > 1);
    }

    /**
     * In a call's Face contour room, a palette's name entry is one entry no taller than the others, and a tap applies its
     * palette; its two sliders are whole on screen, a finger's height, and a drag along Contour face sets the contour's strength.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contourPaletteEntryIsOneEntryAndApplies() throws Exception {
        VideoConsultationActivity activity = openMeeting();
        android.support.v7.widget.RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        categories.scrollToPosition(categories.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if ("FACE CONTOUR".contentEquals(((android.widget.TextView) categories.getChildAt(i).findViewById(R.id.category)).getText())) {
                categories.getChildAt(i).performClick();
            }
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof FaceContourCameraPanel);
        android.support.v7.widget.RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        BaseItemAdapter<?, ?> adapter = (BaseItemAdapter<?, ?>) list.getAdapter();
        waitFor(() -> adapter.indexOf("pal-contour-taupe") > 0 && list.getChildCount() > 3);
        int header = adapter.indexOf("pal-contour-taupe");
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildAt(i).getHeight() >= list.findViewHolderForAdapterPosition(header).itemView.getHeight());
        }
        assertFalse("pal-contour-taupe".equals(contourPalette()));
        list.findViewHolderForAdapterPosition(header).itemView.performClick();
        waitFor(() -> "pal-contour-taupe".equals(contourPalette()));
        assertEquals("pal-contour-taupe", contourPalette());

        // Both sliders (Face highlight, Contour face) are whole above the category bar, a finger's
        // height; a drag along Contour face sets the contour's strength.
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getView();
        int[] bar = new int[2];
        activity.findViewById(R.id.categoryRecyclerView).getLocationInWindow(bar);
        for (int unit : new int[]{R.id.seek_bar_unit_1, R.id.seek_bar_unit_2}) {
            View slider = panel.findViewById(unit).findViewById(R.id.unitSeekBar);
            Rect shown = new Rect();
            int[] at = new int[2];
            slider.getLocationInWindow(at);
            assertTrue(slider.getWidth() + "x" + slider.getHeight() + " at " + at[1], slider.getGlobalVisibleRect(shown) && shown.width() == slider.getWidth()
                    && shown.height() == slider.getHeight() && slider.getHeight() >= 40 * slider.getResources().getDisplayMetrics().density && at[1] + slider.getHeight() <= bar[1]);
        }
        SeekBar contour = panel.findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        assertEquals(50, contourStrength());
        float[] at = PanelOpener.centre(contour);
        PanelOpener.touch(activity, at[0], at[1], at[0] + contour.getWidth() / 4f, at[1]);
        waitFor(() -> contour.getProgress() > 60 && contourStrength() == contour.getProgress());
        assertTrue(contour.getProgress() + " " + contourStrength(), contour.getProgress() > 60 && contourStrength() == contour.getProgress());
    }

    /** The contour's strength, read from the applied look as the room's slider reads it. */
    private static int contourStrength() {
        com.pf.makeupcam.camera.MakeupSpec.ColorTarget contour = ((com.pf.makeupcam.camera.MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR)).getContour();
        return FaceContourCameraPanel.getProgressFor(contour, contour.getColors(), 1);
    }

    private static String contourPalette() {
        com.pf.makeupcam.camera.MakeupSpec spec = (com.pf.makeupcam.camera.MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
        return spec == null || spec.getContour() == null ? null : spec.getContour().getPaletteId();
    }

    /** Opens the in-call screen of a guest's meeting after the splash. */
    private static VideoConsultationActivity openMeeting() throws Exception {
        SplashActivity splash = splash();
        MeetingInfo meeting = new MeetingInfo.Builder().callId("7").guest(true).incoming(false).userId(9101L)
                .token("guest-token-9101").displayName("Guest").brandId("501").status(0).free(true).build();
        VideoConsultationUtility.startConsultation(splash, meeting, false);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        while (!VideoConsultationActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(splash).getNextStartedActivity();
        }
        return openCall(intent);
    }

    /** Starts the app (the splash) with the camera and microphone allowed. */
    private static SplashActivity splash() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return splash;
    }

    /** Opens the in-call screen with the intent that started it; it then rings (polling the call's status). */
    private static VideoConsultationActivity openCall(Intent intent) throws Exception {
        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, intent).setup().get();
        waitFor(() -> ContentServer.requests().toString().contains("/api/consult/call/status?"));
        return activity;
    }

    /** Hands a message of the type, as the other side sends it, to the call's message socket. */
    private static void deliver(VideoConsultationActivity activity, String type, String data) throws Exception {
        Object ui = ((face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.CameraCtrl) field(activity, "cameraCtrl")).getConsultUI();
        ycl.socket.SocketClient socket = (ycl.socket.SocketClient) field(field(ui, "messageHelper"), "connection");
        ycl.socket.msg.model.Envelope.SocketEnvelope envelope = new ycl.socket.msg.model.Envelope.SocketEnvelope();
        envelope.data = new ycl.socket.msg.model.SocketMessage();
        envelope.data.type = type;
        envelope.data.data = data;
        socket.deliver(envelope);
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
