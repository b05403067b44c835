package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectSettings;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageChannel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.GuidControlMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.LookInfoControlMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The live makeup camera of the consultation call screen: the makeup camera page's controller,
 * driven by the call's lifecycle, with the panel and category switches that the call UI uses.
 * It is also the call's message channel for its panels: messages, acks, listeners and the
 * call's state go to the call screen (and its message helper). The other side's try-look and
 * try-SKU messages are applied on this camera and acknowledged.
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

    /** The other side's try-look and try-SKU messages (teach mode); the acks of this side's own need a listener too. */
    private final MessageHelper.MessageListener<ActionMessage> tryListener = new MessageHelper.MessageListener<ActionMessage>() {
        @Override
        public void onMessage(ActionMessage message) {
            if (message instanceof GuidControlMessage) {
                tryLook(((GuidControlMessage) message).guid);
            } else {
                trySku(((LookInfoControlMessage) message).info);
            }
        }

        @Override
        public void onAck(ActionMessage message) {
        }
    };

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
        addListener(GuidControlMessage.class, tryListener);
        addListener(LookInfoControlMessage.class, tryListener);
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
            removeListener(GuidControlMessage.class, tryListener);
            removeListener(LookInfoControlMessage.class, tryListener);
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

    /** The other side's try-look: a look that this side does not have yet is downloaded first. */
    private void tryLook(String lookGuid) {
        if (TextUtils.isEmpty(lookGuid) || PanelDataCenter.hasLook(lookGuid)) {
            applyLook(lookGuid);
            return;
        }
        activity.addDisposable(MakeupDownloadHelper.DownloadSessionBuilder.forGuids(Collections.singletonList(lookGuid))
                .setMinVersion(TemplateUtils.CURRENT_VERSION).build().download(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(guid -> applyLook(lookGuid), error -> onSendAck(MessageHelper.Error.DOWNLOAD_LOOK_FAIL)));
    }

    /**
     * As LookMessage.applySelection: a look replaces the makeup (an empty guid is the original
     * look, none); the look then goes on the camera, and its job answers the message.
     */
    private void applyLook(String lookGuid) {
        if (!TextUtils.isEmpty(lookGuid) && !PanelDataCenter.hasLook(lookGuid)) {
            onSendAck(MessageHelper.Error.LOOK_NOT_FOUND);
            return;
        }
        DataEditCenterProvider.clearCache();
        if (TextUtils.isEmpty(lookGuid)) {
            lookGuid = "default_original_looks";
        }
        final ApplyEffectCtrl ctrl = getCamera().getApplyEffectCtrl();
        setEffectJob(Futures.transformAsync(LookEffectPanel.applyLook(ctrl, PanelDataCenter.getLookById(lookGuid), true),
                job -> ctrl.applyConfiguration(CameraCtrl.class, job), MoreExecutors.directExecutor()));
    }

    /**
     * As LookMessage.applySelection: each makeup item with a SKU and an item registers its mode,
     * SKU and item, then goes on the camera with its pattern and the palette stored for the item
     * (for template modes the item is the pattern). An empty list takes the current type's makeup
     * off. The jobs answer the message; a SKU that this side can't get puts nothing on and answers
     * DOWNLOAD_SKU_FAIL.
     */
    private void trySku(LookInfoControlMessage.MakeupInfo info) {
        if (CollectionUtils.isEmpty(info.makeups)) {
            setEffectJob(CameraBasePanel.clearEffect(this, BeautyMode.valueOfDeepLinkType(info.currentType)));
            return;
        }
        for (LookInfoControlMessage.MakeupItem makeup : info.makeups) {
            if (!TextUtils.isEmpty(makeup.skuGuid) && !TextUtils.isEmpty(makeup.skuItemGuid) && SkuManager3.isNoSku(SkuManager3.getInstance().getSku(makeup.skuGuid, true))) {
                onSendAck(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
                return;
            }
        }
        final List<ListenableFuture<ApplyEffectCtrl.EffectJob>> jobs = new ArrayList<>();
        for (LookInfoControlMessage.MakeupItem makeup : info.makeups) {
            if (TextUtils.isEmpty(makeup.skuGuid) || TextUtils.isEmpty(makeup.skuItemGuid)) {
                continue;
            }
            final BeautyMode mode = BeautyMode.valueOfDeepLinkType(makeup.type);
            final MakeupSpecManager spec = MakeupSpecManager.getInstance();
            spec.addBeautyMode(mode);
            DataEditCenterProvider.setSkuMetadata(mode, SkuManager3.getInstance().getSku(makeup.skuGuid, true));
            if (SkuTemplateUtils.isTemplateMode(mode)) {
                jobs.add(CameraBasePanel.applyEffect(this, mode, makeup.skuItemGuid));
            } else {
                spec.setSkuItemGuid(mode, makeup.skuItemGuid);
                spec.setPaletteGuid(mode, new SkuTemplateUtils.SkuTryItUrl(makeup.type, makeup.skuGuid, makeup.skuItemGuid, makeup.patternGuid).getPaletteId());
                jobs.add(CameraBasePanel.applyEffect(this, mode, makeup.patternGuid));
            }
        }
        if (jobs.isEmpty()) {
            onSendAck(MessageHelper.Error.TRY_SKU_MAKEUP_LIST_IS_EMPTY);
            return;
        }
        setEffectJob(Futures.transform(Futures.allAsList(jobs), applied -> applied.get(applied.size() - 1), MoreExecutors.directExecutor()));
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
