/*
 * The abstract in-call screen of a one-to-one video consultation. The constructor binds every view
 * from the activity's content view and wires the capture, camera-switch and checkout buttons.
 * Subclasses supply the call state and the camera and message handling through the abstract
 * methods. A capture flows from the camera controller, through a photo export, into an optional
 * look save on IO threads. Product links from SKU items and the cart checkout open in an embedded
 * web view that lives between openWebView and closeWebView. On close, the cookies of every page it
 * loaded are handed to the shopping cart.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.CartUtils;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.js.JsEventBridge;
import com.cyberlink.beautycircle.utility.js.ScriptDelegate;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.clgpuimage.BaseFilter;
import com.cyberlink.clgpuimage.GpuFrames;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ShareUriUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.UrlParser;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.utility.CollectionChecks;
import com.pf.common.utility.AppResources;
import com.pf.common.utility.StringChecks;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.PassCheckers;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneDuringTheCallEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.LookPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.TopBarFragmentController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.PhotoExportHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ProductsBottomBarFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.info.AppInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.AutoResizeTextView;
import w.PfWebView;
import w.dialogs.AlertDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

/**
 * The ItemAction callbacks (shop now, free sample, more info) are answered by opening the item's
 * URL in the embedded web view rather than in a separate activity.
 */
public abstract class VideoConsultBaseUI implements ItemAction {
    private static final String TAG = "VideoConsultBaseUI";

    /**
     * A process-wide cookie store, read only in closeWebView to collect the cookies of the loaded
     * pages.
     */
    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * Holds each URL whose page finished loading; the set keeps duplicates out. Entries are only
     * ever added, so a later closeWebView also reads cookies for pages from earlier web view
     * sessions.
     */
    private final Collection<String> loadedUrls = new HashSet<>();
    /**
     * The System.nanoTime() base that updateCallDuration subtracts from. It stays 0 until
     * startCallTimer sets it, and startCallTimer resets it on every call.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0L);
    private final TopBarFragmentController webViewController;
    private final ImageView captureImage;
    private final ViewGroup webViewContainer;
    private final TextView cameraOffCallDuration;
    private final View backgroundMask;
    private final View captureImageArea;
    private final TextView customToast;
    /**
     * Built in the constructor from checkoutCartButton; its cart also receives the web view
     * cookies and is the one the page's shop script delegate works on.
     */
    final ShoppingCartWidget shoppingCartWidget;

    /**
     * Replaced with a new fragment on each showProductsPanel call; hideProductsPanel calls onHide
     * on the current one when the slide-out starts.
     */
    private ProductsBottomBarFragment productsFragment;
    /**
     * Non-null only between openWebView and closeWebView; setupWebView logs and returns if it is
     * null.
     */
    WebView webView;
    private JsEventBridge webViewJsBridge;

    /**
     * Held weakly, and every user calls get() and skips its work or reports an error when the
     * controller is gone.
     */
    final WeakReference<CameraCtrl> cameraCtrlRef;
    final BaseFragmentActivity activity;
    /**
     * Guards UI work such as showing or hiding the products panel and intercepting web view
     * navigation; when it does not pass, those calls do nothing.
     */
    final PassCheckers.PassChecker passChecker;
    /**
     * Read from the "MEETING_INFO" intent extra. The constructor calls getMeetingId on it, so the
     * extra must be present.
     */
    final MeetingInfo meetingInfo;
    /**
     * Collects look GUIDs saved during the call, but only when meetingInfo.trackSavedLooks is set;
     * entries are added from an IO thread in saveLookRecord.
     */
    final ArrayList<String> savedLookNames;
    final View webViewComponent;

    /**
     * Must be assigned before updateCheckoutIndicator is called, since that method dereferences it
     * without a check.
     */
    ViewGroupHelper bottomGroup;
    final View captureButton;
    final AutoResizeTextView teachingModeMessageText;
    final TextView messageNote;
    final TextView othersName;
    /** The background behind the other side's name. */
    final View otherNameBackground;
    final ImageView switchCamButton;
    final TextView callDuration;
    final ImageView brandLogo;
    final View tryOnMakeupIndicator;
    final View checkoutCartButton;
    final TextView checkoutCartIndicatorText;
    final View hangupButtonWhenPanelOpen;
    final View backButton;
    final View previewModeText;

    final View bottomContainer;
    /**
     * Groups the bottom container and the camera panel container, so both can be hidden together
     * at construction and while the web view is open.
     */
    final ViewGroupHelper bottomViews;
    final View cameraPanelContainer;

    /**
     * The call controls toggled by setControlsVisible; noCamButton is bound separately and is not
     * part of this group.
     */
    final ViewGroupHelper callControlGroup;
    final View tryOnMakeup;
    final View muteButton;
    final View hangupCenterButton;
    final View noCamButton;
    final View hangupButton;

    final ViewGroup mainPreviewContainer;
    final ViewGroup mainForePreviewOffMaskContainer;
    final ViewGroup mainBackPreviewOffMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final View mainPreviewClickArea;

    final ViewGroup remoteViewPanel0;
    final ViewGroup remoteViewPanel1;

    final View subPreviewOffMask;

    final View subPreviewMuteIcon;

    final View subPreviewMuteOnlyIcon;

    final View subPreviewArea;

    /**
     * Hosts the ProductsBottomBarFragment; a click on the container itself hides the panel.
     */
    final View productsContainer;
    final ViewGroupHelper cameraOverlayGroup;

    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;

    final View preselectedInfo;

    /**
     * All views are looked up with findViewById, so the activity must already have its content
     * view set before this runs. The field assignments come before the last line, onCallStarted.
     */
    VideoConsultBaseUI(final BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        this.cameraCtrlRef = new WeakReference<>(cameraCtrl);
        this.activity = activity;
        this.passChecker = ActivityGuard.of(this.activity);
        // Null when the intent carries no such extra; the shopping cart setup below would then
        // fail on getMeetingId.
        this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
        this.savedLookNames = new ArrayList<>();
        this.webViewComponent = findView(R.id.web_view_component);

        webViewController = new TopBarFragmentController(activity);
        webViewContainer = findView(R.id.web_view_container);
        // The controller's close action goes through closeWebView, so closing from the top bar
        // also collects cookies and turns remote video off again.
        webViewController.setCloseCallback(this::closeWebView);

        customToast = findView(R.id.customToast);
        bottomContainer = findView(R.id.bottomContainer);
        cameraPanelContainer = findView(R.id.cameraPanelContainer);

        bottomViews = ViewGroupHelper.of(bottomContainer, cameraPanelContainer);
        // Both containers start hidden; updateBottomContainer shows them once product categories
        // are known.
        bottomViews.hide();

        teachingModeMessageText = findView(R.id.teaching_mode_message_text);
        messageNote = findView(R.id.message_note);
        othersName = findView(R.id.others_name);
        otherNameBackground = findView(R.id.others_name_background);
        switchCamButton = findView(R.id.switch_cam_button);
        callDuration = findView(R.id.call_duration);
        brandLogo = findView(R.id.brand_logo);

        captureButton = findView(R.id.capture_button);
        // The click guard wraps the listener, keeping capture clicks from running through
        // unguarded.
        captureButton.setOnClickListener(activity.getClickGuard().wrap(new CaptureClickListener()));

        // With exactly one camera, the switch button is GONE and never gets a listener.
        if (Camera.getNumberOfCameras() == 1) {
            switchCamButton.setVisibility(View.GONE);
        } else {
            switchCamButton.setOnClickListener(activity.getClickGuard().wrap(new SwitchCamClickListener()));
        }

        checkoutCartButton = findView(R.id.checkout_cart_button);
        checkoutCartIndicatorText = findView(R.id.checkout_cart_indicator_text);
        hangupButtonWhenPanelOpen = findView(R.id.hangup_button_when_panel_open);
        backButton = findView(R.id.back_button);
        previewModeText = findView(R.id.preview_mode_text);
        tryOnMakeupIndicator = findView(R.id.try_on_makeup_indicator);
        tryOnMakeup = findView(R.id.try_on_makeup);
        muteButton = findView(R.id.mute_button);
        hangupCenterButton = findView(R.id.hangup_center_button);
        noCamButton = findView(R.id.no_cam_button);
        hangupButton = findView(R.id.hangup_button);
        callControlGroup = ViewGroupHelper.of(tryOnMakeup, muteButton, hangupCenterButton, hangupButton);

        mainPreviewContainer = findView(R.id.main_preview_container);
        mainForePreviewOffMaskContainer = findView(R.id.main_fore_preview_off_mask_container);
        mainBackPreviewOffMaskContainer = findView(R.id.main_back_preview_off_mask_container);
        mainPreviewOffMask = findView(R.id.main_preview_off_mask);
        mainPreviewMaskText = findView(R.id.main_preview_mask_text);
        mainPreviewClickArea = findView(R.id.main_preview_click_area);

        remoteViewPanel0 = findView(R.id.remoteViewPanel0);
        remoteViewPanel1 = findView(R.id.remoteViewPanel1);

        subPreviewOffMask = findView(R.id.sub_preview_off_mask);
        subPreviewMuteIcon = findView(R.id.sub_preview_mute_icon);

        subPreviewMuteOnlyIcon = findView(R.id.sub_preview_mute_only_icon);
        subPreviewArea = findView(R.id.sub_preview_area);

        backgroundMask = findView(R.id.video_consultation_background_mask);
        productsContainer = findView(R.id.video_consultation_products_container);
        productsContainer.setOnClickListener(this::onProductsContainerClick);

        captureImage = findView(R.id.imgCapture);
        captureImageArea = findView(R.id.imgCaptureArea);

        // Unlike the other lookups, these overlays are collected by id into a group through the
        // activity.
        cameraOverlayGroup = ViewGroupHelper.fromIds(activity, R.id.cameraZoomView, R.id.focusAreaView);

        bothCameraOffView = findView(R.id.bothCameraOffView);
        cameraOffOthersAvatar = findView(R.id.cameraOffOthersAvatar);
        cameraOffOthersName = findView(R.id.cameraOffOthersName);
        cameraOffCallDuration = findView(R.id.cameraOffCallDuration);

        preselectedInfo = findView(R.id.preselectedInfo);

        // The cart widget is tagged with the meeting ID and the during-call affiliate type, so
        // checkouts from this screen are tied to this meeting.
        shoppingCartWidget = new ShoppingCartWidget.Builder(activity, checkoutCartButton)
                .setIndicatorView(checkoutCartIndicatorText)
                .setCheckoutCallback(new OnCheckoutCartCallback())
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .setMeetingId(meetingInfo.getMeetingId())
                .build();

        // The advisor ID may still be 0 here; onBaIdReady sets it again once it is known.
        shoppingCartWidget.setBeautyAdvisorId(getBeautyAdvisorId());
        // Runs inside this constructor, so a subclass override executes before the subclass
        // constructor body; it cannot rely on fields that constructor assigns.
        onCallStarted();
    }

    /**
     * Matches the View.OnClickListener signature; the clicked view is not used.
     */
    private void onProductsContainerClick(View view) {
        hideProductsPanel();
    }

    /**
     * A look is saved only when the makeup spec is customized, the spec has effects, the capture
     * reports makeup applied and it carries a non-empty effects list. Otherwise only the
     * photo-saved toast is shown, since the photo was already exported. The effects stay set in
     * StatusManager until the look export completes, or until the name generation fails; both
     * paths reset them to an empty list.
     */
    private void handleCaptureResult(LiveMakeupCtrl.CaptureResult result) {
        if (MakeupSpecManager.getInstance().isCustomized() && !MakeupSpecManager.getInstance().getEffects().isEmpty() && result.isMakeupApplied && !CollectionChecks.isEmpty(result.effects)) {
            StatusManager.getInstance().setEffects(result.effects);
            final DataEditCenter dataEditCenter = DataEditCenterProvider.buildEditData();

            // Both the name generation and the saveLook call run on an IO thread, so saveLook must
            // not touch views directly.
            TemplateUtils.generateOneOnOneLookName()
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(lookName -> saveLook(dataEditCenter, result, lookName), VideoConsultBaseUI::onSaveLookError);
        } else {
            showToast(R.string.photo_saved);
        }
    }

    /**
     * Exports the captured bitmap as a look under the generated name. The resulting look GUID then
     * goes to saveLookRecord, which marks it in the makeup spec and the saved-look preferences.
     */
    private void saveLook(final DataEditCenter dataEditCenter, LiveMakeupCtrl.CaptureResult result, final String lookName) throws Exception {
        FutureHelper.addCallback(PhotoExportHelper.exportLook(dataEditCenter, result.bitmap, lookName, true), new FileDownloadCallback<String>() {
            @Override
            public void onComplete() {
                // Clears the effects that handleCaptureResult stored for this save.
                StatusManager.getInstance().setEffects(Collections.emptyList());
            }

            @Override
            public void onSuccess(String lookGuid) {
                // The record update runs on an IO thread again; its errors go to the shared
                // RxSchedulers error consumer, not to onFailure.
                io.reactivex.Completable.fromAction(() -> saveLookRecord(lookGuid))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
            }

            private void saveLookRecord(String lookGuid) throws Exception {
                VideoConsultationUtility.Logger.debug(TAG, "[saveLook] look saved.");

                long baId = getBeautyAdvisorId();
                // An advisor ID of 0 means the advisor is not known yet; in that case, or with an
                // empty GUID, the look stays saved but no record or toast follows.
                if (baId == 0 || TextUtils.isEmpty(lookGuid)) {
                    VideoConsultationUtility.Logger.debug(TAG, "[saveLook] invalid BA ID, saved look map not updated.");
                    return;
                }

                // The spec now points at the saved look and is marked unmodified, so it counts as
                // that saved look rather than a customized one.
                MakeupSpecManager.getInstance().setLookGuid(lookGuid);
                MakeupSpecManager.getInstance().setLook(PanelDataCenter.getLookById(lookGuid));
                MakeupSpecManager.getInstance().setModified(false);
                // Stores the look GUID under the advisor ID in the saved-look preferences.
                LookPreferences.SavedLooks.put(baId, lookGuid);

                if (meetingInfo.trackSavedLooks) {
                    savedLookNames.add(lookGuid);
                }
                // This code runs on an IO thread, so the toast is posted to the main thread.
                AppContext.runOnMainThread(this::showLookSavedToast);
            }

            private void showLookSavedToast() {
                showToast(R.string.look_saved);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The export failure is shown as a toast that includes the throwable's text, and
                // it is also logged.
                Toasts.show("error:" + throwable);
                Log.e(TAG, "[saveLook] failed", throwable);
            }
        }, CallingThread.ANY);
    }

    /**
     * Runs when no look name could be generated, so saveLook never ran; the effects stored by
     * handleCaptureResult are cleared here instead.
     */
    private static void onSaveLookError(Throwable error) throws Exception {
        StatusManager.getInstance().setEffects(Collections.emptyList());
        Toasts.show("error:" + error);
        VideoConsultationUtility.Logger.error(TAG, "[saveLook] generateOneOnOneLookName failed. " + error);
    }

    /**
     * 0 is treated as "no advisor known" by saveLookRecord.
     */
    abstract long getBeautyAdvisorId();

    /**
     * Picks the meeting-based product query or the brand-based one, then waits on
     * resolveProductsFlow before onQueryFlowComplete runs on the main thread. The queried products
     * themselves are not passed on; the single only gates the next step. The busy session is
     * closed in doFinally, so it closes on success, on error and on disposal alike. The
     * subscription is registered with the activity's disposables.
     */
    final void queryProducts(BusySession busySession) {
        final Single<DoNetworkBrand.ProductObjects> queryFlowPromise;
        if (VideoConsultationUtility.getInstance().useMeetingQueryFlow()) {
            queryFlowPromise = VideoConsultationUtility.getInstance().queryProductsForMeeting(meetingInfo);
        } else {
            queryFlowPromise = VideoConsultationUtility.getInstance().queryProducts(meetingInfo.getBrandId(), meetingInfo.isBa);
        }
        activity.addDisposable(queryFlowPromise
                .flatMapObservable(VideoConsultBaseUI::resolveProductsFlow)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doFinally(busySession::close)
                .subscribe(this::onQueryFlowComplete, this::onQueryFlowError));
    }

    /**
     * When the panel type helper still needs a further query, the shared productQueryFlow is
     * returned, and each of its emissions reaches onQueryFlowComplete. Otherwise a single true is
     * emitted at once.
     */
    private static ObservableSource<Boolean> resolveProductsFlow(DoNetworkBrand.ProductObjects productObjects) throws Exception {
        if (VideoConsultationUtility.getInstance().productPanelTypeHelper.needsFurtherQuery()) {
            return VideoConsultationUtility.getInstance().productQueryFlow;
        } else {
            return Observable.just(true);
        }
    }

    /**
     * If the camera controller was collected meanwhile, this is routed to onQueryFlowError, which
     * may show a dialog.
     */
    private void onQueryFlowComplete(Boolean unused) throws Exception {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            onQueryFlowFinished(cameraCtrl);
        } else {
            onQueryFlowError(new IllegalStateException("mCameraCtrl.get() is null"));
        }
    }

    /**
     * A hook for subclasses; the base implementation only logs.
     */
    void onQueryFlowFinished(CameraCtrl cameraCtrl) {
        DoNetworkManager.getInstance().logDebug(TAG, "doQueryFlow finish");
        Log.logDebug(TAG, "doQueryFlow finish");
    }

    /**
     * Only a NoConnectionException set as the cause is matched; it shows the no-network dialog
     * with a retry. In debug builds any other error shows an error dialog with a retry. In release
     * builds it is only logged.
     */
    void onQueryFlowError(Throwable error) {
        DoNetworkManager.getInstance().logError(TAG, "doQueryFlow error: " + error);
        Log.e(TAG, "doQueryFlow error: ", error);

        if (error.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNoNetworkDialog(activity, VideoConsultBaseUI.this::onNoConnectionRetry);
        } else if (AppContext.isDebugMode()) {
            final String more_error = AppContext.get().getResources().getString(R.string.more_error) + "\n" + error;
            VideoConsultationUtility.showErrorDialog(activity, more_error, VideoConsultBaseUI.this::onErrorDialogRetry);
        }
    }

    /**
     * The retry passes BusySession.NO_OP, so no busy indicator is tied to the repeated query.
     */
    private void onNoConnectionRetry(DialogInterface dialog, int which) {
        queryProducts(BusySession.NO_OP);
    }

    /**
     * Same retry as for no connection, started from the debug error dialog.
     */
    private void onErrorDialogRetry(DialogInterface dialog, int which) {
        queryProducts(BusySession.NO_OP);
    }

    /**
     * Even with visible set to true, the indicator text stays GONE while it has no text.
     */
    void updateCheckoutIndicator(boolean visible) {
        bottomGroup.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Make sure indicator text is hide if no text set.
        if (TextUtils.isEmpty(checkoutCartIndicatorText.getText())) {
            checkoutCartIndicatorText.setVisibility(View.GONE);
        }
    }

    /**
     * The extra key comes from a string resource; the result is null when the starting intent
     * carries no back target.
     */
    final Intent getBackTargetIntent() {
        return activity.getIntent().getParcelableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT));
    }

    /**
     * The first update comes after one second, and the interval keeps running after the call ends.
     * The filter only stops the updates, so the caller must dispose the returned Disposable.
     * Calling this again resets the start time used by every running timer.
     */
    io.reactivex.disposables.Disposable startCallTimer() {
        callStartNanos.set(System.nanoTime());
        return Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(this::shouldTick)
                .subscribe(this::updateCallDuration, VideoConsultBaseUI::logTimerError);
    }

    /**
     * The tick value is ignored; the answer depends only on the subclass's call state.
     */
    private boolean shouldTick(Long ignorable) throws Exception {
        return !isCallEnded();
    }

    abstract boolean isCallEnded();

    private void updateCallDuration(Long ignorable) throws Exception {
        // Elapsed time uses the monotonic clock, so wall-clock changes do not affect it. For
        // example, 65 seconds after the start, 65000 ms is passed to formatDuration.
        long elapsedTime = System.nanoTime() - callStartNanos.get();
        String durationText = VideoConsultationUtility.formatDuration(TimeUnit.NANOSECONDS.toMillis(elapsedTime));
        callDuration.setText(durationText);
        // The camera-off view shows its own copy of the duration, kept in step here.
        cameraOffCallDuration.setText(durationText);
    }

    /**
     * Timer errors are shown as a toast with the error text.
     */
    private static void logTimerError(Throwable error) throws Exception {
        Toasts.showMessage(error.toString());
    }

    public abstract void onLookSelected(String lookGuid);

    abstract void setRemoteVideoEnabled(boolean enabled);

    abstract ListenableFuture<Void> handleMessage2(ActionMessage message);

    abstract ListenableFuture<Void> handleError(MessageHelper.Error error);

    /**
     * A no-op hook for subclasses that react to zoom changes.
     */
    void onZoomChanged(int factor, int maxFactor) {
    }

    /** Shows or hides the call controls. */
    void setControlsVisible(boolean show) {
        callControlGroup.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * No-op hooks below; subclasses override the ones they need.
     */
    void onLookApplied() {
    }

    void resetEffects() {
    }

    void hideLoading() {
    }

    void onPreviewSizeChanged(int width, int height) {
    }

    /** The advisor of the call is known: the cart is bound to it. */
    void onBaIdReady(String baId) {
        shoppingCartWidget.setBeautyAdvisorId(getBeautyAdvisorId());
    }

    public boolean isBA() {
        // Null-safe, so it returns false when no meeting info came with the intent.
        return meetingInfo != null && meetingInfo.isBa;
    }

    /**
     * Defaults for subclasses to override.
     */
    public boolean isTeachingMode() {
        return false;
    }

    public boolean isStandalone() {
        return true;
    }

    /** True when the back key was handled here. */
    public boolean onBackPressed() {
        // The base class handles no back presses.
        return false;
    }

    /**
     * Callbacks from the products panel, with empty defaults here.
     */
    public void onCartClicked() {
    }

    public void onSubItemSelected(SkuMetadata template, int subItemIndex) {
    }

    public void logProductListShow() {
    }

    public void onAddToCart(String productId) {
    }

    public void onProductShown(String productId) {
    }

    /**
     * An empty category list leaves the panel untouched. With one category, the panel is skipped
     * when the type helper contains ONLY_ONE_MAKEUP and a single-makeup panel is not allowed;
     * otherwise only the bottom container is shown. With two or more categories, the container is
     * shown and the categories are handed to the category controller. For example, three
     * categories show the container and set all three. Finally, the category bar is hidden while
     * the web view is open.
     */
    void showProvidedCategoriesPanel() {
        VideoConsultationUtility.Logger.info(TAG, "[checkProvidedCategoriesAndShowMakeupPanel]" +
                " by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productPanelTypeHelper.getProductTypes());
        final VideoConsultationUtility videoConsultationUtility = VideoConsultationUtility.getInstance();
        final VideoConsultationUtility.ProductPanelTypeHelper typeHelper = videoConsultationUtility.productPanelTypeHelper;
        final List<LiveCategoryCtrl.LiveCategory> categories = VideoConsultationUtility.getInstance().getLiveCategories();

        if (categories.isEmpty()) {
            return;
        }

        final CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (categories.size() == 1) {
            if (typeHelper.contains(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP) && !videoConsultationUtility.allowsSingleMakeupPanel()) {
                return;
            }
            updateBottomContainer();
        } else {
            updateBottomContainer();
            if (cameraCtrl != null) {
                cameraCtrl.categoryCtrl.setCategories(categories);
            }
        }

        if (cameraCtrl != null) {
            cameraCtrl.categoryCtrl.setCategoryVisibility(isWebViewOpened() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Subclasses report whether an operation is in progress.
     */
    abstract boolean isBusy();

    /**
     * With the web view open, both bottom views are hidden. Otherwise the camera panel is shown,
     * and the bottom container is shown too unless the intent extra WITHOUT_BOTTOM_CONTAINER is
     * true, which defaults to false when absent.
     */
    void updateBottomContainer() {
        boolean isIsOnlyPanelContainer = false;
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            isIsOnlyPanelContainer = bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
        }

        VideoConsultationUtility.Logger.info(TAG, "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewOpened());

        if (isWebViewOpened()) {
            bottomViews.hide();
        } else {
            bottomContainer.setVisibility(isIsOnlyPanelContainer ? View.GONE : View.VISIBLE);
            cameraPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    <V extends View> V findView(int resId) {
        //noinspection unchecked
        return (V) activity.findViewById(resId);
    }

    /**
     * Subclasses log or report the in-call operations, such as a camera switch.
     */
    abstract void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation);

    /**
     * Capture flow: take a frame, show it as a thumbnail for two seconds, export it as a photo,
     * and only after the export succeeds try to save it as a look. A failed photo export therefore
     * never saves a look.
     */
    private class CaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            // The controller is read once; the callbacks below keep the result, not the
            // controller.
            final ListenableFuture<LiveMakeupCtrl.CaptureResult> captureFuture = cameraCtrl.capture();

            FutureHelper.addCallback(captureFuture, new FutureCallback<LiveMakeupCtrl.CaptureResult>() {
                private void hideCaptureArea() {
                    captureImageArea.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(final LiveMakeupCtrl.CaptureResult result) {
                    captureImage.setImageBitmap(result.bitmap);
                    captureImageArea.setVisibility(View.VISIBLE);
                    // The thumbnail is hidden 2000 ms later on the main thread.
                    AppContext.runOnMainThreadDelayed(this::hideCaptureArea, TimeUnit.SECONDS.toMillis(2));

                    // The export is prepared before the format is chosen from the current effect.
                    ViewEngine.getInstance().prepareExport(-7L, Exporter.ExportFormat.DEFAULT);
                    Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(EffectUtils.getCurrentEffect());
                    FutureHelper.addCallback(Exporter.export(result.bitmap, exportFormat), new FileDownloadCallback<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult exportResult) {
                            DoNetworkManager.getInstance().logDebug(TAG, "Save image success");
                            Log.logDebug(TAG, "Save image success");
                            handleCaptureResult(result);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // On export failure, the user only sees the save-failed toast and no
                            // look is saved.
                            showToast(R.string.camera_save_picture_faild);
                            DoNetworkManager.getInstance().logDebug(TAG, "Save image fail, Throwable: " + throwable);
                            Log.logDebug(TAG, "Save image fail", throwable);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed capture is only logged; the user gets no toast.
                    DoNetworkManager.getInstance().logDebug(TAG, "capture fail, Throwable: " + t);
                    Log.logDebug(TAG, "capture fail", t);
                }
            });
        }
    }

    abstract void showCallControls();

    abstract void hideCallControls();

    abstract void refreshCallControls();

    /**
     * Returns true only when it started the hide animations, and false when the panel is not
     * visible or the guard does not pass. The container becomes GONE at the end of the slide-out,
     * and the background mask at the end of its fade, so both stay visible while animating.
     */
    boolean hideProductsPanel() {
        if (productsContainer != null && productsContainer.getVisibility() == View.VISIBLE && passChecker.pass()) {
            Animation animSlide = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_out_bottom);
            Animation animFadeOut = AnimationUtils.loadAnimation(AppContext.get(), R.anim.bc_fade_out);

            animSlide.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    productsFragment.onHide();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    productsContainer.setVisibility(View.GONE);
                }
            });

            animFadeOut.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    backgroundMask.setVisibility(View.GONE);
                }
            });

            productsContainer.startAnimation(animSlide);
            backgroundMask.startAnimation(animFadeOut);
            return true;
        }
        return false;
    }

    /**
     * Camera and preview hooks implemented by subclasses.
     */
    abstract BaseFilter getPreviewFilter();

    abstract GpuFrames.Receiver<? super GpuFrames.Frame> getCameraCallback();

    abstract boolean isSwitchingCamera();

    abstract public void startPreview();
    abstract public boolean isPreviewRunning();
    abstract public boolean isCameraReady();
    abstract public void releaseCamera();

    public void onActivityCreate() {
        Log.logDebug(TAG, "onCreate");
    }

    public void onActivityStart() {
        Log.logDebug(TAG, "onStart");
    }

    public void onActivityResume() {
        Log.logDebug(TAG, "onResume");
        // The JS bridge is registered only while a web view exists, and is re-registered each time
        // the activity resumes.
        if (webViewJsBridge != null)
            YouCamEvent.register(webViewJsBridge);
    }

    public void onActivityPause() {
        Log.logDebug(TAG, "onPause");
        // Unregistered on pause, so the page receives no events while the activity is in the
        // background.
        if (webViewJsBridge != null)
            YouCamEvent.unregister(webViewJsBridge);
    }

    public void onActivityDestroy() {
        Log.logDebug(TAG, "onDestroy");
        // Detaches the top bar controller's listener when the activity is destroyed.
        webViewController.removeListener();
    }

    /**
     * Subclasses route incoming action messages of a given class to a listener.
     */
    abstract void registerMessageHandler(Class<? extends ActionMessage> messageClazz,
            MessageHelper.MessageListener<? extends ActionMessage> listener);

    abstract void unregisterMessageHandler(Class<? extends ActionMessage> messageClazz,
            MessageHelper.MessageListener<? extends ActionMessage> listener);

    /**
     * Called once from the base constructor.
     */
    abstract void onCallStarted();

    abstract void onProductAction(SkuUnit2 sku, int index);

    public abstract void onLookCheckout(String checkoutUrl);

    /**
     * Each call builds a new fragment and replaces the one in the container. When no product info
     * exists for the look, the look info is passed as an empty string. commitAllowingStateLoss
     * lets the transaction commit even after the activity state was saved. The mask fades in and
     * the container slides in on the same call.
     */
    public void showProductsPanel(String lookGuid, boolean isBeautyAdvisor) {
        if (productsContainer == null || !passChecker.pass())
            return;

        productsFragment = new ProductsBottomBarFragment();
        productsFragment.setConsultation(this);
        QueryProductByLookResponse lookInfo = VideoConsultationUtility.getInstance().getLookProducts(lookGuid);
        Bundle args = new Bundle();
        args.putString("KEY_LOOK_INFO", lookInfo == null ? "" : lookInfo.toString());
        args.putBoolean("KEY_IS_BA", isBeautyAdvisor);
        args.putBoolean("KEY_SHOW_LOOK_SECTION", false);
        productsFragment.setArguments(args);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.video_consultation_products_container, productsFragment)
                .commitAllowingStateLoss();

        Animation animSlide = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_in_bottom);
        Animation animFadeIn = AnimationUtils.loadAnimation(AppContext.get(), R.anim.bc_fade_in);

        backgroundMask.setVisibility(View.VISIBLE);
        backgroundMask.startAnimation(animFadeIn);
        productsContainer.setVisibility(View.VISIBLE);
        productsContainer.startAnimation(animSlide);
    }

    public void showToast(int message) {
        // One shared toast view is reused, so a new message replaces the text of the current one.
        customToast.setText(message);
        DialogUtils.showCustomToast(customToast);
    }

    /**
     * An empty brand ID does nothing. Otherwise the ID must be a decimal number, because
     * Long.parseLong throws NumberFormatException for anything else.
     */
    void loadBrandLogo(String brandId) {
        if (TextUtils.isEmpty(brandId)) {
            return;
        }

        DoNetworkBrand.queryBrand(Long.parseLong(brandId))
                .addCallback(new PromisedTask.Callback() {
                    @Override
                    protected void onDone(Object result) {
                        // The callback receives a raw Object, which is cast to a brand result
                        // here.
                        applyBrandResult((DoNetworkBrand.Result) result);
                    }

                    protected void applyBrandResult(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        // The logo is set only when the result, its data, its brand and a
                        // non-empty logo URL are all present; otherwise the current image stays.
                        if (result != null && result.getData() != null && result.getData().getBrand() != null && !TextUtils.isEmpty(result.getData().getBrand().getLogoUrl())) {
                            brandLogo.setImageURI(Uri.parse(result.getData().getBrand().getLogoUrl()));
                        }
                    }
                });

    }

    /**
     * Switches the camera and reports the SWITCH_CAM operation to the subclass. A collected
     * controller means the click does nothing.
     */
    private class SwitchCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            cameraCtrl.switchCamera();
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    /**
     * Must run after openWebView has created the view and before loadUrl, so the client, JS
     * interface and settings apply to the first page.
     */
    private void setupWebView() {
        if (webView == null) {
            Log.e(TAG, "setupWebView, mWebView is null!");
            return;
        }

        webView.setWebViewClient(new WebViewClient() {
            private ScriptDelegate mScriptDelegate;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page is recorded so closeWebView can read its cookies.
                loadedUrls.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the guard does not pass, false lets the web view load the URL itself.
                if (!passChecker.pass()) {
                    return false;
                }

                Uri uri;
                try {
                    Log.logDebug(TAG, "WebView shouldOverrideUrlLoading:" + (url != null ? url : "null"));
                    uri = Uri.parse(url);
                    if (uri == null) {
                        return false;
                    }
                    // Order matters: app hosts are checked first, then app schemes. A remaining
                    // URI whose scheme is not http or https, such as mailto, is handed to
                    // tryStartActivity. An http or https URI returns false and loads in the web
                    // view.
                    if (handleHostAction(uri)) {
                        return true;
                    }
                    if (handleSchemeAction(uri)) {
                        return true;
                    }
                } catch (NullPointerException npe) {
                    // A NullPointerException while parsing or handling counts as handled, so the
                    // web view does not navigate.
                    return true;
                }

                String scheme = uri.getScheme();
                return (TextUtils.isEmpty(scheme) || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) &&
                        Intents.tryStartActivity(activity, uri);
            }

            // Matches the host against string resources: back closes the web view, and layout
            // shows the top bar only when discovertopbar is true. Redirect hands the URI to
            // DeepLinkActivity, and web-ready notifies the JS bridge. Any other host goes to a
            // shop script delegate bound to the cart. The delegate is created lazily on the first
            // such URI and reused for later ones.
            private boolean handleHostAction(Uri uri) {
                Log.debugDetail(TAG, "askShouldOverrideUrlLoading uri=" + uri);
                String host = uri.getHost();
                if (host == null) {
                    return false;
                }

                if (host.equals(AppResources.getString(R.string.bc_host_action_back))) {
                    closeWebView();
                    return true;
                }

                if (host.equals(AppResources.getString(R.string.bc_host_layout))) {
                    // A missing discovertopbar defaults to false, which hides the top bar.
                    boolean discoverTopBar = uri.getBooleanQueryParameter("discovertopbar", false);
                    webViewController.setFragmentHidden(!discoverTopBar);
                    return true;
                }

                if (host.equals(AppResources.getString(R.string.bc_host_action_redirect))) {
                    Intent intent = new Intent().setClass(activity, DeepLinkActivity.class).setData(uri);
                    activity.startActivity(intent);
                    return true;
                }

                if (host.equals(AppResources.getString(R.string.host_web_ready))) {
                    webViewJsBridge.onWebReady();
                    return true;
                }

                if (mScriptDelegate == null && shoppingCartWidget != null) {
                    mScriptDelegate = new YcsShopFragment.ShopScriptDelegate("ymk", shoppingCartWidget.getCart());
                }

                return (mScriptDelegate != null && mScriptDelegate.handleUri(uri));
            }

            // Of the four recognised schemes, only "ymk" is consumed here and opened as an
            // ACTION_VIEW intent. The other three are parsed but fall through with false, reaching
            // the external-activity step in shouldOverrideUrlLoading.
            private boolean handleSchemeAction(Uri uri) {
                String scheme = uri.getScheme();
                if (scheme == null) {
                    return false;
                }
                if (StringChecks.isEqual("ymk", scheme) || StringChecks.isEqual("ycsbc", scheme) ||
                        StringChecks.isEqual(AppResources.getString(R.string.bc_scheme), scheme) || StringChecks.isEqual(AppResources.getString(R.string.bc_scheme_ybc), scheme)) {

                    DeepLinkParser.DeepLinkInfo deepLinkInfo = DeepLinkParser.parse(uri);
                    if (StringChecks.isEqual("ymk", scheme)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // When the deep link names a back target, the launched screen gets
                        // BACK_TARGET_FINISH set to true.
                        if (!TextUtils.isEmpty(deepLinkInfo.backTarget)) {
                            intent.putExtra(AppResources.getString(R.string.BACK_TARGET_FINISH), true);
                        }
                        activity.startActivity(intent);

                        return true;
                    }
                }

                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages can call notifyVideoEnd on the JavaScript object named "_WebView".
        webView.addJavascriptInterface(new NotifyVideoEndBridge(), "_WebView");
        // Maps viewport html-meta-tag
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // To enable mixing between HTTP and HTTPS content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // The user agent gets the package name, the version name and the unique ID appended in
        // parentheses after the default string.
        settings.setUserAgentString(settings.getUserAgentString()
                + " (" + Globals.getInstance().getPackageName() + " " + AppInfo.getVersionName() + " " + UMAUniqueID.getUniqueId(AppContext.get()) + ")");
        settings.setDefaultTextEncodingName("utf-8");

        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The database files live in the app's private "database" directory.
        settings.setDatabasePath(AppContext.get().getDir("database", Context.MODE_PRIVATE).getPath());
        File appCachePath = WebViewerActivity.getAppCacheDir(Globals.getInstance());
        if (appCachePath != null) {
            settings.setAppCachePath(appCachePath.getPath());
        }
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The mode set just above is then passed through setWebCacheMode, which decides the final
        // value from the current connectivity.
        setWebCacheMode(settings, WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * A null settings object is ignored. Only LOAD_CACHE_ELSE_NETWORK is rewritten: it becomes
     * LOAD_DEFAULT while the network is available and stays cache-first offline. Any other mode is
     * applied unchanged.
     */
    private static void setWebCacheMode(WebSettings settings, int cacheMode) {
        if (settings == null) {
            return;
        }
        // Load from the network when it is available, otherwise prefer the cache.
        if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
            if (ConnectivityUtils.isNetworkAvailable()) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            }
        }
        Log.logDebug("WebView updateCacheMode:" + cacheMode);
        settings.setCacheMode(cacheMode);
    }

    /**
     * A URL with a query is opened at its RedirectUrl parameter, or, when that is absent, at the
     * address ShareUriUtils resolves from it. A URL without a query opens as is unless it is an
     * action URL. In every failing case (null or empty URI, nothing resolvable, or an action URL
     * without a query), the SKU ID, operation and URL are logged and shown as a toast.
     */
    private void openWebViewForAction(URI url, SkuUnit2.SkuItem<?> skuItem, YMK1To1TryoutEvent.Operation operation) {
        String nextUrl = null;
        if (isValidUri(url)) {
            if (!TextUtils.isEmpty(url.getQuery())) {
                UrlBuilder urlBuilder = new UrlBuilder(url.toString());
                String redirectUrl = urlBuilder.getParam("RedirectUrl");
                String hideTopBar = urlBuilder.getParam("HideTopBar");
                String showTitle = urlBuilder.getParam("ShowYMKTitle");
                if (TextUtils.isEmpty(redirectUrl)) {
                    redirectUrl = ShareUriUtils.resolve(UrlParser.parse(url.toString()));
                }
                if (!TextUtils.isEmpty(redirectUrl)) {
                    webViewController.showEditTitle(redirectUrl);
                    // The top bar is hidden when HideTopBar is missing or "true", and shown only
                    // for values such as "false"; Boolean.valueOf ignores case.
                    webViewController.setFragmentHidden(TextUtils.isEmpty(hideTopBar) || Boolean.valueOf(hideTopBar));
                    // The app title is shown only when ShowYMKTitle is present and parses as true.
                    webViewController.showAppTitle(!TextUtils.isEmpty(showTitle) && Boolean.valueOf(showTitle));
                    nextUrl = redirectUrl;
                }
            } else if (!ActionUrlHelper.isActionUrl(url.toString())) {
                webViewController.showEditTitle(url.toString());
                webViewController.setFragmentHidden(true);
                nextUrl = url.toString();
            }
        }

        if (nextUrl != null) {
            // Every opened page gets hideTryItBtn=true appended to its query.
            openWebView(ActionUrlHelper.appendQuery(nextUrl, "hideTryItBtn=true"));
        } else {
            String errorMessage = "[openWebView] item action: open url failed, SKU ID:" + skuItem.getSkuId() + ", action: " + operation.getName() + ", url: " + url;
            Log.logDebug(TAG, errorMessage);
            Toasts.showMessage(errorMessage);
        }
    }

    /**
     * Each call creates a new PfWebView and JS bridge and replaces whatever view the container
     * held. The bridge is registered and given the cart's affiliate info before setupWebView and
     * the first load, so the page can receive them. Remote video is then enabled through the
     * subclass hook.
     */
    void openWebView(String url) {
        webView = new PfWebView(activity);
        webViewJsBridge = new JsEventBridge(webView);
        YouCamEvent.register(webViewJsBridge);

        if (shoppingCartWidget != null) {
            CartUtils.AffiliateInfo info = shoppingCartWidget.getCart().getAffiliateInfo();
            if (info != null) {
                YouCamEvent.setAffiliateInfo(webViewJsBridge, info.getName(), info.getValue());
            }
        }

        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);
        setupWebView();
        webView.loadUrl(url);
        setRemoteVideoEnabled(true);
    }

    /**
     * Reflects the component's visibility, not whether webView is set; closeWebView checks both.
     */
    boolean isWebViewOpened() {
        return webViewComponent.getVisibility() == View.VISIBLE;
    }

    void closeWebView() {
        // Closing is skipped, with an error log, when the component is not visible or no web view
        // exists.
        if (!isWebViewOpened() || webView == null) {
            Log.e(TAG, "closeWebView error, isWebViewOpened=" + isWebViewOpened() + " mWebView=" + webView);
            return;
        }

        // The bridge is unregistered and the view removed from its container before destroy, so
        // nothing keeps using the destroyed view.
        YouCamEvent.unregister(webViewJsBridge);
        webView.clearHistory();
        webViewContainer.removeAllViews();
        webView.destroy();
        webView = null;
        webViewJsBridge = null;

        // Pass the cookies of all loaded pages to the shopping cart.
        StringBuilder cookieSb = new StringBuilder();
        // Non-empty cookies of the loaded pages are joined with "; ". For example, "a=1" and "b=2"
        // give "a=1; b=2", and pages without cookies are skipped.
        for (String urlElement : loadedUrls) {
            String cookie = cookieManager.getCookie(urlElement);
            if (!TextUtils.isEmpty(cookie)) {
                if (cookieSb.length() > 0) {
                    cookieSb.append("; ");
                }
                cookieSb.append(cookie);
            }
        }
        shoppingCartWidget.getCart().updateCookies(cookieSb.toString());
        // Undoes the setRemoteVideoEnabled(true) made in openWebView.
        setRemoteVideoEnabled(false);
    }

    @Override
    public void openShoppingCart(final Activity localActivity, SkuUnit2.SkuItem<?> item) {
        // Each ItemAction callback passes its own URI and the matching operation, which appears
        // only in the failure message.
        openWebViewForAction(item.getShoppingUri(), item, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void openFreeSample(final Activity localActivity, SkuUnit2.SkuItem<?> item) {
        openWebViewForAction(item.getFreeSampleUri(), item, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void openMoreInfo(final Activity localActivity, SkuUnit2.SkuItem<?> item) {
        openWebViewForAction(item.getMoreInfoUri(), item, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }

    /**
     * No web view is opened for this action.
     */
    @Override
    public void openInBeautyCircle(final Activity localActivity, SkuUnit2.SkuItem<?> item) {

    }

    /**
     * Null and empty URIs are rejected; the path that follows needs a non-empty string.
     */
    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void onCheckoutCart(String shoppingCartUrl) {
        // The camera is released before the checkout page opens in the web view.
        releaseCamera();
        webViewController.resetTopBar();

        final UrlBuilder urlBuilder = new UrlBuilder(shoppingCartUrl);
        // Builds meetingId@peer@self when isBa is set and meetingId@self@peer otherwise. For
        // example, meeting 42, self 7, peer 9 and isBa true give "42@9@7".
        String value = meetingInfo.getMeetingId() + "@" + (meetingInfo.isBa ? meetingInfo.peerId + "@" + meetingInfo.getSelfId() : meetingInfo.getSelfId() + "@" + meetingInfo.peerId);
        urlBuilder.putParam("utm_campaign", value);

        String checkoutUrl = urlBuilder.build();
        Log.logDebug(TAG, "OnCheckoutCartCallback: " + checkoutUrl);
        openWebView(checkoutUrl);
    }

    abstract boolean isLocalVideoOn();

    static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * The action runs only on the confirm button, after the dialog is dismissed; the dialog cannot
     * be cancelled by back or an outside touch.
     */
    void showHangUpConfirmDialog(final Runnable action) {
        new AlertDialog.ConfirmDialogBuilder(activity)
                .untitled()
                .confirmButton(R.string.yes_hang_up, (DialogInterface dialog1, int which) -> {
                    VideoConsultationUtility.Logger.info(TAG, "hangUpWithConfirmDialog clicked");
                    dialog1.dismiss();
                    action.run();
                })
                .cancelButton(R.string.camera_live_preview_disable, (DialogInterface dialog1, int which) ->
                        dialog1.dismiss())
                .withMessage(R.string.end_this_call)
                .notCancelable()
                .showDialog();
    }

    /**
     * notifyVideoEnd is called from the web view's JavaScript thread, so the work is posted to the
     * main looper.
     */
    private class NotifyVideoEndBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(this::onVideoEnd);
        }

        private void onVideoEnd() {
            // No action is taken when the page reports the end of a video.
        }
    }

    /**
     * Receives the checkout URL from the cart widget and opens it in the web view; a server error
     * is only logged.
     */
    private class OnCheckoutCartCallback implements FutureCallback<String> {
        @Override
        public void onSuccess(final String checkoutUrl) {
            onCheckoutCart(checkoutUrl);
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.e(TAG, "shoppingCartWidget checkout cart server response error.", throwable);
        }
    }
}
