/*
 * Preview-mode version of the consultation screen, with no live call. A single streaming filter
 * serves as both the preview filter and the camera frame listener, and whether it is running is
 * reported as isPreviewRunning. Once the query flow ends, whether it succeeded or failed, a
 * preview-mode dialog appears; on success the camera starts first. Most call and message hooks do
 * nothing, report a fixed value or return a "not implemented" failure. Back presses step out of
 * the web view, then the products panel, then the screen itself.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.content.Context;
import android.view.View;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.clgpuimage.ImageFilter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneDuringTheCallEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;

import w.dialogs.AlertDialog;

public class PreviewVideoConsultUI extends VideoConsultBaseUI {
    private static final String TAG = "PreviewVideoConsultUI";

    /**
     * for streaming filter
     */
    private final VideoConsultationStreamingFilter streamingFilter = new VideoConsultationStreamingFilter();

    /**
     * Sets up the screen for preview mode: shows the checkout indicator, hides the call controls,
     * loads the brand logo, routes the back button to exitFlow, then sets the initial camera-off
     * mask.
     */
    PreviewVideoConsultUI(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
        updateCheckoutIndicator(true);
        callControlGroup.hide();
        loadBrandLogo(meetingInfo.getBrandId());
        backButton.setOnClickListener(this::onBackClick);
        applyMeetingState(meetingInfo.getState());
    }

    /** The meeting's state as launched; the camera status view follows it. */
    private void applyMeetingState(int state) {
        Log.logDebug(TAG, "meeting state " + state);
        updateCameraStatusView();
    }

    /** The camera-off mask shows while the local video is off. */
    private void updateCameraStatusView() {
        // A null meetingInfo or an inactive meeting both count as video off, so the mask shows.
        mainPreviewOffMask.setVisibility(isLocalVideoOn() ? View.INVISIBLE : View.VISIBLE);
    }

    private void onBackClick(View v) {
        exitFlow();
    }

    private void showPreviewModeDialog() {
        new AlertDialog.Builder(activity)
                .title(R.string.preview_mode)
                .message(R.string.enter_preview_mode_message)
                .positiveButton(R.string.dialog_Ok, null)
                .show();
    }

    /**
     * super runs first. The camera is then started and the mask refreshed, before the dialog
     * appears on top.
     */
    @Override
    void onQueryFlowFinished(CameraCtrl cameraCtrl) {
        super.onQueryFlowFinished(cameraCtrl);
        cameraCtrl.startCamera();
        updateCameraStatusView();
        showPreviewModeDialog();
    }

    /**
     * The preview-mode dialog still appears when the query fails, only without starting the
     * camera.
     */
    @Override
    void onQueryFlowError(Throwable t) {
        super.onQueryFlowError(t);
        showPreviewModeDialog();
    }

    /**
     * Hides the sub-preview, the other party's name and the panel hangup button, and builds a new
     * bottomGroup from the listed views.
     */
    @Override
    void onCallStarted() {
        subPreviewArea.setVisibility(View.GONE);
        othersName.setVisibility(View.GONE);
        hangupButtonWhenPanelOpen.setVisibility(View.GONE);
        bottomGroup = ViewGroupHelper.of(
                preselectedInfo,
                backButton,
                previewModeText,
                checkoutCartButton,
                checkoutCartIndicatorText,
                callDuration,
                brandLogo);
    }

    /**
     * The checkout indicator shows only while remote video is off. Turning remote video on always
     * hides the camera-off mask. Turning it off restores the mask to match local video.
     */
    @Override
    void setRemoteVideoEnabled(boolean enabled) {
        updateCheckoutIndicator(!enabled);
        if (enabled) {
            webViewComponent.setVisibility(View.VISIBLE);
            mainPreviewOffMask.setVisibility(View.INVISIBLE);
            bottomViews.collapse();
        } else {
            webViewComponent.setVisibility(View.INVISIBLE);
            updateCameraStatusView();
        }
    }

    @Override
    public void showProductsPanel(String lookId, boolean checkoutWhole) {
        mainPreviewClickArea.setVisibility(View.VISIBLE);
        super.showProductsPanel(lookId, checkoutWhole);
    }

    /**
     * Returns -1 when there is no signed-in user id or when AccountManager throws. getUserId is
     * read twice: once for the null check and once for the value returned.
     */
    @Override
    long getBeautyAdvisorId() {
        try {
            if (AccountManager.getUserId() != null) {
                return AccountManager.getUserId();
            }
        } catch (Throwable ex) {
            // ignore
        }
        return -1;
    }

    @Override
    boolean isLocalVideoOn() {
        return meetingInfo !=null && meetingInfo.active;
    }

    @Override
    ImageFilter getPreviewFilter() {
        return streamingFilter;
    }

    @Override
    public void startPreview() {
    }

    /**
     * Running means the streaming filter is in its STARTED state. startPreview and releaseCamera
     * do nothing here.
     */
    @Override
    public boolean isPreviewRunning() {
        return streamingFilter.getState() == VideoConsultationStreamingFilter.State.STARTED;
    }

    @Override
    public boolean isCameraReady() {
        return true;
    }

    @Override
    public void releaseCamera() {
    }

    /**
     * When passChecker refuses, the press is not consumed. Otherwise it is always consumed: first
     * web-view history, then closing the web view, then hiding the products panel, and last
     * exitFlow.
     */
    @Override
    public boolean onBackPressed() {
        if (passChecker.pass()) {
            if (isWebViewOpened()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView();
                }
                return true;
            } else if (hideProductsPanel()) {
                return true;
            } else {
                exitFlow();
                return true;
            }
        }
        return false;
    }

    /**
     * Goes back to the calling screen when possible. Otherwise opens home and finishes this
     * activity.
     */
    private void exitFlow() {
        if (!ActivityNavigator.returnToCaller(activity)) {
            ActivityNavigator.openHome((Context) activity);
            activity.finish();
        }
    }

    @Override
    public void onLookSelected(String lookId) {

    }

    @Override
    public void onLookCheckout(String lookId) {
    }

    @Override
    void unregisterMessageHandler(Class<? extends ActionMessage> clz, MessageHelper.MessageListener<? extends ActionMessage> l) {
    }

    @Override
    void registerMessageHandler(Class<? extends ActionMessage> clz, MessageHelper.MessageListener<? extends ActionMessage> l) {
    }

    @Override
    void hideLoading() {

    }

    @Override
    void showCallControls() {
    }

    @Override
    void hideCallControls() {
    }

    @Override
    void refreshCallControls() {
    }

    @Override
    boolean isCallEnded() {
        return false;
    }

    @Override
    FramePipeline.Listener<? super FramePipeline.Frame> getCameraCallback() {
        return streamingFilter;
    }

    @Override
    boolean isBusy() {
        return false;
    }

    /**
     * Callers always get a failed future with an IllegalStateException, so nothing chained on it
     * runs as a success.
     */
    @Override
    ListenableFuture<Void> handleMessage2(ActionMessage message) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    boolean isSwitchingCamera() {
        return false;
    }

    @Override
    void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
    }

    @Override
    void onProductAction(SkuUnit2 skuUnit, int index) {
    }

    /**
     * Fails the same way handleMessage2 does.
     */
    @Override
    ListenableFuture<Void> handleError(MessageHelper.Error error) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }
}
