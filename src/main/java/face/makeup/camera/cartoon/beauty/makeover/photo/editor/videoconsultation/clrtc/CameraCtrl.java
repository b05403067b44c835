package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.view.KeyEvent;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectSettings;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageChannel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

/**
 * The live makeup camera of the consultation call screen: the makeup camera page's controller,
 * driven by the call's lifecycle, with the panel and category switches that the call UI uses.
 * It is also the call's message channel for its panels: messages, acks, listeners and the
 * call's state go to the call screen (and its message helper).
 */
public class CameraCtrl extends face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl implements MessageChannel {
    private static final String TAG = "ConsultCameraCtrl";

    /** Called when the camera page is left through its back button. */
    public interface CameraBackListener {
        void onBack();
    }

    /** The category bar of the camera page. */
    public final LiveCategoryCtrl categoryCtrl;
    /** True on a preview meeting hosted on this device. */
    private final boolean isHost;
    private final View panelContainer;
    private final BaseFragmentActivity activity;
    /** The call screen: the preview screen when hosting, the live call otherwise. */
    private VideoConsultBaseUI consultUI;
    private volatile boolean consultReady;
    private volatile float maxFrameRate;

    public CameraCtrl(BaseFragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView,
                      CameraBackListener backListener, boolean isHost) {
        super(activity, editorHost, activity.getDialogHelper(), rootView, cameraView, backListener::onBack);
        this.categoryCtrl = getCategoryCtrl();
        this.isHost = isHost;
        this.panelContainer = rootView.findViewById(R.id.cameraPanelContainer);
        this.activity = activity;
    }

    /** What a denied camera permission does here: nothing beyond the request's own redirect. */
    public static Runnable getDeniedAction() {
        return () -> Log.d(TAG, "camera permission denied");
    }

    public boolean isHost() {
        return isHost;
    }

    // ---- lifecycle, in the activity's words

    public void init() {
        initialize();
        consultUI = isHost ? new PreviewVideoConsultUI(activity, this) : new VideoConsultationUIControl(activity, this);
        consultUI.onActivityCreate();
    }

    public VideoConsultBaseUI getConsultUI() {
        return consultUI;
    }

    public void start() {
        onStart();
        consultUI.onActivityStart();
    }

    public void resume() {
        onResume();
        consultUI.onActivityResume();
    }

    public void pause() {
        consultUI.onActivityPause();
        onPause();
    }

    @Override
    public void release() {
        if (consultUI != null) {
            consultUI.onActivityDestroy();
        }
        super.release();
    }

    public void stop() {
        onStop();
    }

    public boolean isCameraAvailable() {
        return isSupported();
    }

    /** The key goes to the camera first; true when it was consumed. */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return onKeyUp(keyCode, event);
    }

    /** Leaving is allowed unless a shot is being counted down or taken, or the call screen handled the back key. */
    public boolean canGoBack() {
        return !isCameraBusy() && !consultUI.onBackPressed();
    }

    /** Applies the activity's current intent to the camera page. */
    public void refresh() {
        onNewIntent();
        refreshView();
    }

    /** Restarts the preview after the activity's guard fired. */
    public void refreshPreview() {
        if (isCameraReady()) {
            resumePreview();
        }
    }

    /** Opens the camera for the call once the consultation's products are known. */
    public void startCamera() {
        setCameraEnabled(true);
        startPreview();
    }

    @Override
    public void startPreview() {
        setCameraEnabled(true);
        super.startPreview();
    }

    /** Stops sending camera frames; startPreview resumes them. */
    public void stopPreview() {
        setCameraEnabled(false);
    }

    /** Turns to the other camera: the camera reopens facing the stored side. */
    public void switchCamera() {
        PreferenceHelper.setCameraFacingBack(!PreferenceHelper.isCameraFacingBack());
        onPause();
        onResume();
    }

    /** Caps the preview's frame rate to what the call's quality level allows. */
    public void setFrameRate(float fps) {
        maxFrameRate = fps;
        Log.d(TAG, "max frame rate " + fps);
    }

    public float getFrameRate() {
        return maxFrameRate;
    }

    /** Both sides are in the call: the makeup panels may be used. */
    public void onConsultReady() {
        consultReady = true;
        refreshView();
    }

    public boolean isConsultReady() {
        return consultReady;
    }

    // ---- makeup

    public EffectSettings getEffectSettings() {
        return getCamera().getEffectSettings();
    }

    public void setCategory(LiveCategoryCtrl.LiveCategory category) {
        onCategorySelected(category);
    }

    /** Captures the current picture with its makeup. */
    public ListenableFuture<LiveMakeupCtrl.CaptureResult> capture() {
        final SettableFuture<LiveMakeupCtrl.CaptureResult> future = SettableFuture.create();
        try {
            getCamera().getLiveMakeupCtrl().capture(future::set, false, false, null);
        } catch (Throwable t) {
            future.setException(t);
        }
        return future;
    }

    // ---- panel

    public void showPanel() {
        if (panelContainer != null) {
            panelContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hidePanel() {
        if (panelContainer != null) {
            panelContainer.setVisibility(View.GONE);
        }
    }

    /** Shows the panel again with the current category's state. */
    public void refreshPanel() {
        refreshView();
        showPanel();
    }

    // ---- message channel: the call screen's messages and state

    @Override
    public ListenableFuture<Void> sendMessage(ActionMessage message) {
        return consultUI.handleMessage2(message);
    }

    @Override
    public ListenableFuture<Void> onSendAck(MessageHelper.Error result) {
        return consultUI.handleError(result);
    }

    @Override
    public void addListener(Class<? extends ActionMessage> clazz, MessageHelper.MessageListener<? extends ActionMessage> listener) {
        consultUI.registerMessageHandler(clazz, listener);
    }

    @Override
    public void removeListener(Class<? extends ActionMessage> clazz, MessageHelper.MessageListener<? extends ActionMessage> listener) {
        consultUI.unregisterMessageHandler(clazz, listener);
    }

    /** Both sides have joined the call and it has not ended; never on a preview. */
    @Override
    public boolean isConnected() {
        return consultUI != null && !consultUI.isStandalone() && consultUI.isCameraReady();
    }

    @Override
    public boolean isInTeachMode() {
        return consultUI != null && consultUI.isTeachingMode();
    }

    /** A call (not a preview) that has not ended. */
    @Override
    public boolean isSessionActive() {
        return consultUI != null && !consultUI.isStandalone() && !consultUI.isCallEnded();
    }

    @Override
    public ItemAction getItemAction() {
        return consultUI;
    }

    /** Null until init() has built the call screen. */
    @Override
    public VideoConsultBaseUI getVideoUi() {
        return consultUI;
    }

    /** The makeup that a panel applies answers the message being handled: applied, or not. */
    @Override
    public void setEffectJob(ListenableFuture<ApplyEffectCtrl.EffectJob> effectJob) {
        FutureHelper.addCallback(effectJob, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob job) {
                onSendAck(MessageHelper.Error.NONE);
            }

            @Override
            public void onFailure(Throwable t) {
                onSendAck(MessageHelper.Error.GET_APPLY_CONFIGURATION_FAIL);
            }
        }, CallingThread.MAIN);
    }
}
