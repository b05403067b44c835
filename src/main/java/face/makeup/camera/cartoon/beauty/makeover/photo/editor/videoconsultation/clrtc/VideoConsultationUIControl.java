/*
 * Runs one video consultation call on an Android screen, for either the caller or the callee, and
 * keeps the call UI in step with it. RTC callbacks come in through PFRTCHandler.Listener; the
 * first onRtcReady calls startConsult, which sets the first meeting state and then moves it
 * forward. The caller path goes CallerIdleState, CreatedState, JoinedState, CompleteState; the
 * callee path goes CalleeIdleState, RingingState, JoinedState, or through TransferCallState when
 * joining returns no download message. Three subjects (streaming ready, other side's info, joined
 * state) are combined once, and their first joint value starts the visible call. The shared fields
 * state, joined, ended and endConsultMode stop callbacks that arrive late from reviving a call
 * that has ended. leaveConsult is the single exit that picks the next screen from the end mode.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyberlink.beautycircle.controller.account.AccountSession;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkNotify;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.clgpuimage.RenderTarget;
import com.cyberlink.clgpuimage.output.FrameConsumer;
import com.cyberlink.clgpuimage.output.FrameData;
import com.cyberlink.clrtc.Callback;
import com.cyberlink.clrtc.PFRTCHandler;
import com.cyberlink.clrtc.rtc.RTCAudioManager;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.ActivityTracker;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.debug.NotAnError;
import com.pf.common.guava.FutureHelper;
import com.pf.common.rx.ConsumerObservers;
import com.pf.common.rx.RxErrors;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriBuilder;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectSettings;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.IntentUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallingBusyPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallingEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneDuringTheCallEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneProductList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneRingWaitPopupEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntentStringUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.BAChatMenuActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.CallingHistoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.DummyImageViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs.CallEndDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs.PhoneCallPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs.PhoneCallPanelDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.LookMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupCache;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.Size;
import w.dialogs.AlertDialog;

/**
 * Keeps one current MeetingStates.State in state. Each RTC callback either forwards to that state
 * or pushes a value into one of the readiness subjects, and each state drives its own network
 * polling through the handler messages below.
 */
public class VideoConsultationUIControl extends VideoConsultBaseUI implements PFRTCHandler.Listener {
    private static final String TAG = "VideoConsultationUIControl";

    /**
     * Message codes for the handler that the states share. Each state's onMessage acts just on the
     * codes it checks, so a message left over from an earlier state is ignored by the next one.
     */
    private static final int MSG_CREATED_STATE_POLLING_TASK = 0;
    private static final int MSG_RINGING_STATE_POLLING_TASK = 1;
    private static final int MSG_JOINED_STATE_POLLING_TASK = 2;
    private static final int MSG_CALLEE_TRANSFER_CALL_TASK = 3;
    private static final int MSG_REJOIN_TASK = 5;
    private static final int MSG_RINGING_STATE_ANSWERED_TASK = 6;
    private static final int MSG_HEARTBEAT_TASK = 7;

    /**
     * Sentinel for "no rejoin pending". onRtcError and JoinedState.schedulePolling compare against
     * it by identity, so it must not be replaced by an equal new instance. Its action returns
     * FALSE.
     */
    private static final PendingAction NO_PENDING_ACTION = new PendingAction(false, false, () -> noAction());

    /**
     * Set true by onReadyForConsult and not reset in this class. It gates back handling, pause
     * handling, end-of-call routing and several button rules.
     */
    private volatile boolean joined;
    /**
     * Set at the very start of leaveConsult. It is volatile because Rx chains on io threads and
     * network callbacks read it to drop work that finishes after the call ended.
     */
    private volatile boolean ended;
    private AlertDialog teachingModeDialog;
    /**
     * Filled when getCallInfo returns in updateOtherSideParticipantInfo. The other side's name,
     * avatar and user id used by events, labels and the call end dialog are read from here.
     */
    private DoNetworkCall.CallInfoParticipant participant;
    /**
     * Last participant status passed to updateCameraOffViews, kept so a local camera or mic change
     * can redraw the other side's icons without a new poll.
     */
    private DoNetworkCall.CallStatusParticipant statusParticipant;
    /**
     * Media state wanted while the activity is paused. deferMediaUpdate fills both fields and
     * applyPendingUpdate applies and clears them on resume.
     */
    private boolean hasPendingUpdate;
    private PendingUpdate pendingUpdate;
    private AlertDialog exitDialog;
    /**
     * Set when CreatedState sees no available advisors, or when createCall fails with 814 on an
     * invited call. keepWaiting then switches from the 30 tick limit to a deadline 10 ticks after
     * the moment the flag was first seen.
     */
    private boolean allBaBusy;
    /**
     * True when neither the local camera nor the other side's camera is on; updateNameLabels uses
     * it to show the both-cameras-off view instead of the name.
     */
    private boolean bothCamerasOff;
    /**
     * Set by onSubItemSelected. It moves the picture-in-picture to the top end and hides the
     * end-call button.
     */
    private boolean hasMultipleSubItems;
    /**
     * The 1 second ring timer started by showCallerRingPanel. Several paths dispose it; the
     * success event path disposes it once the other side's info arrives.
     */
    private Disposable waitingTimerDisposable;
    /**
     * Null until the first leaveConsult that passes passChecker. Once set, later leaveConsult
     * calls return before doing their exit work again.
     */
    private Integer endConsultMode;
    /**
     * Set when the "wait or hang up" popup was shown, so calling events can report it.
     */
    private boolean waitPopupShown;
    /**
     * Subscription to the readiness combiner. leaveConsult disposes and clears it so a late ready
     * signal cannot show the call UI.
     */
    private volatile Disposable readyForConsultDisposable;
    /**
     * Set by the callee's Answer button. RingingState only notices it on its next poll, in
     * reschedule, which then posts the answered task.
     */
    private volatile boolean answerRequested;
    /**
     * Sticky flag set by setTeachingMode(true); sent with the end call event.
     */
    private boolean teachingModeUsed;
    /**
     * Brand data kept when the busy panel can offer other advisors; callBrandBa reads the brand
     * name and avatar from it.
     */
    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Starts as the NONE panel so dismiss and setStatus can be called without a null check.
     * dismissPhoneCallPanel puts NONE back after dismissing.
     */
    private PhoneCallPanel phoneCallPanel = PhoneCallPanelDialog.NONE;
    /**
     * System.nanoTime when the caller ring panel appeared. Wait times are now minus this, in
     * milliseconds; for example 3 500 000 000 minus 1 000 000 000 ns gives 2500 ms.
     */
    private final AtomicLong callStartTime = new AtomicLong(0L);
    /**
     * Reason sent with leaveCall and with state disposal. leaveConsult overwrites the default with
     * the caller's reason.
     */
    private String closeReason = "AppClose";
    /**
     * Current meeting state. It is read and written under synchronized(this) in getState and
     * setState and is volatile for other readers.
     */
    private volatile MeetingStates.State state = MeetingStates.INITIAL;
    /**
     * Failure reason sent when the caller hangs up while ringing. keepWaiting changes it to
     * USER_MISSED at tick 4.
     */
    private YMKOneToOneCallingEvent.FailReason failReason = YMKOneToOneCallingEvent.FailReason.USER_ABANDON;
    /**
     * Cleared by keepWaiting after tick 15, so from then on hanging up skips the popup and ends at
     * once.
     */
    private boolean canShowWaitPopup = true;
    /**
     * Emits TRUE from onStreamingReady. It feeds the readiness combiner, CreatedState's media
     * update, and the rejoin and transfer chains that wait for streaming again.
     */
    private final PublishSubject<Boolean> streamingReadySubject = PublishSubject.create();
    /**
     * Emits the other side's participant once getCallInfo and the ex info step are done; one of
     * the three readiness inputs.
     */
    private final PublishSubject<DoNetworkCall.CallInfoParticipant> participantSubject = PublishSubject.create();
    /**
     * JoinedState emits itself here from its constructor; the third readiness input.
     */
    private final PublishSubject<MeetingStates.BaseState> stateSubject = PublishSubject.create();
    /**
     * What to restore after a rejoin. onRtcError sets it for error -20 when nothing is pending; a
     * successful rejoin or transfer puts NO_PENDING_ACTION back.
     */
    private volatile PendingAction pendingAction = NO_PENDING_ACTION;
    /**
     * Preview size measured in startConsult; buildRtcParams reads it in createCall, preJoinCall
     * and transfer. It stays 0,0 if measuring failed.
     */
    private final Point previewSize = new Point(0, 0);
    /**
     * Feature names this client reports to the other side inside exInfo.
     */
    private final List<String> featureTypes = Arrays.asList("eye_shadow", "eye_lash", "eye_line", "eye_brow",
            "lipstick", "blush", "skin_toner", "skin_care");
    /**
     * This client's app version, the "38.0" version string and feature list, sent with the RTC
     * params and handed with the other side's ex info to rtcSession.applyExInfo.
     */
    private final DoNetworkCall.ExInfo exInfo = new DoNetworkCall.ExInfo(Value.getAppVersion(), "38.0", featureTypes);
    /**
     * Hands the result of a state transition to setState. A failed transition leaves state as it
     * was.
     */
    private final FutureCallback<MeetingStates.State> stateCallback = new FutureCallback<MeetingStates.State>() {
        @Override
        public void onSuccess(MeetingStates.State nextState) {
            setState(nextState);
        }

        @Override
        public void onFailure(Throwable tr) {
        }
    };
    private final Consumer<MeetingStates.State> stateConsumer = nextState -> setState(nextState);
    /**
     * Busy panel "call another advisor" button. It leaves with mode 3, which leaveConsult routes
     * to callBrandBa.
     */
    private final View.OnClickListener callOtherBaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.CALL_OTHER_BA)
                    .baId(meetingInfo.getBaId())
                    .send();
            phoneCallPanel.dismiss();
            leaveConsult(3, "AppClose");
        }
    };
    /**
     * Busy panel live chat button. It opens the chat page in a web activity and finishes this one;
     * returning from the chat goes to the user activity given as the back target.
     */
    private final View.OnClickListener liveChatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String linkUrl = meetingInfo.getLiveChatUrl();

            // No chat link configured means the tap does nothing and no event is sent.
            if (TextUtils.isEmpty(linkUrl)) {
                return;
            }

            new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.EL_WEB_MESSAGE)
                    .baId(meetingInfo.getBaId())
                    .send();

            // Back target for the web page. The cart flag tells the user activity whether to offer
            // checkout.
            Intent intent = new Intent(AppContext.get(), VideoConsultationUserActivity.class);
            intent.putExtra("NO_SHOW_POU", true)
                    .putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", 0)
                    .putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCartWidget.isEmpty());

            Intent webIntent = new Intent(activity, WebViewerExActivity.class);
            webIntent.putExtra("RedirectUrl", linkUrl)
                    .putExtra("Title", AppContext.get().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT), intent);

            activity.startActivity(webIntent);
            activity.finish();
        }
    };
    private final View.OnClickListener remindClick = v -> onRemindClick(v);
    private final MessageHelper messageHelper = new MessageHelper(this);
    /**
     * Handles teaching mode look messages in both directions: onMessage runs on the side that
     * receives the advisor's look, onAck on the side that sent it.
     */
    private final MessageHelper.MessageListener<LookMessage> lookMessageListener = new MessageHelper.MessageListener() {
        @Override
        public void onAck(ActionMessage message) {
            handleAck((LookMessage) message);
        }

        @Override
        public void onMessage(ActionMessage message) {
            handleMessage((LookMessage) message);
        }

        // Receiving side. ENTER turns teaching mode on, shows the notice dialog, puts the local
        // camera on the main view unless a web page is open, and applies the look when a type is
        // given. LEAVE turns it off. Both cases are then acknowledged with Error.NONE.
        public void handleMessage(LookMessage message) {
            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (passChecker.pass() && cameraCtrl != null) {
                if (MessageHelper.Action.ENTER.value.equals(message.action)) {
                    updateTeachingMode(true);
                    showTeachingModeDialog();

                    if (!isWebViewOpened()) {
                        setPreviewStatus(PreviewStatus.NORMAL);
                    }
                    if (!TextUtils.isEmpty(message.type)) {
                        applyLook(cameraCtrl, message);
                    }
                } else if (MessageHelper.Action.LEAVE.value.equals(message.action)) {
                    updateTeachingMode(false);
                    dismissTeachingModeDialog();
                    showStatusMessage(R.string.teaching_mode_ended);
                    onTeachingModeEnded();
                }

                handleError(MessageHelper.Error.NONE);
            }
        }

        // Chooses how to apply the look by type. "skin_care" selects the skincare category; a
        // beauty mode with a template name builds the category from the intent and the message's
        // sku; anything else rewrites the activity intent and refreshes the camera.
        private void applyLook(CameraCtrl cameraCtrl, LookMessage message) {
            BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(message.type);
            if ("skin_care".equals(message.type)) {
                cameraCtrl.setCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                cameraCtrl.categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
            } else if (beautyMode != BeautyMode.UNDEFINED && !TextUtils.isEmpty(BaseCameraController.getTemplateName(beautyMode))) {
                cameraCtrl.setCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, activity.getIntent(),
                        IntentStringUtils.getActivityString(activity, "subType", ""), message.skuGuid));
            } else {
                // The intent extras are the camera's input. The palette, pattern and item extras
                // are removed so the refresh does not combine the new sku with a previous
                // selection.
                Intent intent = activity.getIntent();
                intent.putExtra("SkuType", message.type);
                intent.putExtra("SkuGuid", message.skuGuid);
                intent.removeExtra("PaletteGuid");
                intent.removeExtra("PatternGuid");
                intent.removeExtra("SkuItemGuid");
                intent.removeExtra("SkuSubitemGuid");
                intent.removeExtra("APPLY_NONE");

                cameraCtrl.refresh();
            }
            onLookApplied();
        }

        // Sending side, called when the other side acknowledges. The ENTER ack puts the remote
        // video on the main view and applies the selection carried in the message; the LEAVE ack
        // resets the makeup spec and returns to the local view.
        public void handleAck(LookMessage message) {
            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }

            if (MessageHelper.Action.ENTER.ack.equals(message.action)) {
                updateTeachingMode(true);
                setPreviewStatus(PreviewStatus.SWITCHED);
                MakeupSpecManager.register(this);
                message.applySelection();
            } else if (MessageHelper.Action.LEAVE.ack.equals(message.action)) {
                updateTeachingMode(false);
                MakeupSpecManager.reset();
                setPreviewStatus(PreviewStatus.NORMAL);
            }

            cameraCtrl.refreshPanel();
        }
    };
    /**
     * NORMAL shows the local camera on the main view with the remote video in the
     * picture-in-picture; SWITCHED is the reverse.
     */
    private PreviewStatus previewStatus = PreviewStatus.NORMAL;
    /**
     * Kept as fields so postOverlayMove can cancel a pending move by the same Runnable instance.
     */
    private final Runnable addOverlaysToMainTask = () -> addOverlaysToMain();
    private final Runnable addOverlaysToPipTask = () -> addOverlaysToPip();
    private final View.OnLayoutChangeListener pipLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onPipLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    private final SurfaceSizeHolder surfaceSize = new SurfaceSizeHolder();
    private final PhoneStateListener phoneStateListener = new CallStateListener(this);
    /**
     * True when the meeting names an invited advisor. Invited calls skip the busy show event, name
     * the advisor on the busy panel and stop the ring timer when everyone is busy.
     */
    private final boolean isInvitedCall;
    private final PreviewLayoutHelper layoutHelper;
    private final RtcSession rtcSession;
    private RTCAudioManager audioManager;
    private final SurfaceAlphaController surfaceAlpha;
    private final View panelCloseButton;

    /**
     * Builds the RTC session with this object as listener, wires each button through the
     * activity's click guard, shows the callee ring panel when needed, hides the call UI until the
     * call is ready, registers the look message handler and starts listening to phone calls.
     */
    VideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
        isInvitedCall = !TextUtils.isEmpty(meetingInfo.invitedBaId);
        layoutHelper = new PreviewLayoutHelper();
        View dbgInfoContainer = this.activity.findViewById(R.id.one_to_one_debug_info_container);
        rtcSession = new RtcSession(activity.getWindow().getDecorView(), this, dbgInfoContainer);
        audioManager = RTCAudioManager.create(AppContext.get());
        // The audio manager reports to the RTC session. stopAudio clears the field, so nothing can
        // start it again after that.
        audioManager.setListener(rtcSession);
        panelCloseButton = findView(R.id.livePanelCloseBtnContainer);

        // The main end-call button asks for confirmation first, unlike the two hang-up buttons
        // below.
        hangupButton.setOnClickListener(this.activity.getClickGuard().wrap(v -> onEndCallClick(v)));
        // One DeclineClick instance serves both hang-up buttons and leaves with mode 0 without a
        // dialog.
        final View.OnClickListener closeBtnOnClickListener = this.activity.getClickGuard().wrap(new DeclineClick());
        tryOnMakeup.setOnClickListener(this.activity.getClickGuard().wrap(new PanelOpenClick()));
        muteButton.setOnClickListener(this.activity.getClickGuard().wrap(new MuteToggleClick()));
        noCamButton.setOnClickListener(this.activity.getClickGuard().wrap(new CameraToggleClick()));
        hangupCenterButton.setOnClickListener(closeBtnOnClickListener);
        hangupButtonWhenPanelOpen.setOnClickListener(closeBtnOnClickListener);
        panelCloseButton.setOnClickListener(this.activity.getClickGuard().wrap(new LivePanelCloseClick()));
        subPreviewArea.setOnClickListener(this.activity.getClickGuard().wrap(new PipSwitchClick()));
        // Runs after audioManager is created because the callee panel is given that manager.
        showCalleeRingPanelIfNecessary();

        // onDown returns true so the detector keeps receiving the gesture; a confirmed single tap
        // becomes performClick, which runs PipSwitchClick. A drag therefore does not switch the
        // views.
        final GestureDetector gestureDetector = new GestureDetector(this.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                subPreviewArea.performClick();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        // While a web page is open the picture-in-picture can be dragged. downX and downY hold the
        // finger position minus the current offset so the view keeps its grip point: with offset
        // 20 and raw x 100, downX is 80, and a move to raw x 150 gives offset 70.
        subPreviewArea.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isWebViewOpened()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX() - v.getTranslationX();
                        downY = event.getRawY() - v.getTranslationY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        v.setTranslationX(clampX(v, event.getRawX() - downX));
                        v.setTranslationY(clampY(v, event.getRawY() - downY));
                    }
                }
                // The detector sees every event, so taps are still recognised while dragging is
                // active.
                return gestureDetector.onTouchEvent(event);
            }

            private float clampY(View v, float y) {
                // Keeps the view inside the web component vertically: with top 40, view height 200
                // and web height 1000 the offset is clamped to the range -40 to 760.
                return Math.min(Math.max(-v.getTop(), y), webViewComponent.getHeight() - v.getTop() - v.getHeight());
            }

            private float clampX(View v, float x) {
                return Math.min(Math.max(-v.getLeft(), x), webViewComponent.getWidth() - v.getLeft() - v.getWidth());
            }
        });
        // The call UI stays hidden until onReadyForConsult. initPreview then sets NORMAL with the
        // camera treated as on, and does nothing if the camera controller is gone.
        hideVideoConsultationUI();
        initPreview();

        registerMessageHandler(LookMessage.class, lookMessageListener);

        // The surface is looked up inside the main preview container, which must hold a
        // GLSurfaceView with this id.
        surfaceAlpha = new SurfaceAlphaController((GLSurfaceView) mainPreviewContainer.findViewById(R.id.cameraGLSurfaceView));
        listenPhoneState();
    }

    /** While the call runs, the cart count is fetched again, since the other side may add products. */
    private Disposable subscribeCart() {
        return Observable.interval(0L, 5L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> shoppingCartWidget.refresh(), RxErrors.HANDLER);
    }

    /**
     * Action of NO_PENDING_ACTION; returns FALSE and changes nothing.
     */
    private static Boolean noAction() throws Exception {
        return Boolean.FALSE;
    }

    private void leaveByUser() {
        leaveConsult(0, "UserClose");
    }

    private void onEndCallClick(View v) {
        showHangUpConfirmDialog(() -> leaveByUser());
    }

    /**
     * Groups the overlay views shown and hidden together during a call; users also get the cart,
     * its count and the capture button, advisors do not.
     */
    @Override
    void onCallStarted() {
        Collection<View> views = new LinkedList<>(Arrays.asList(othersName, switchCamButton, otherNameBackground, callDuration));
        if (!isBA()) {
            views.addAll(Arrays.asList(checkoutCartButton, checkoutCartIndicatorText, captureButton));
        }
        bottomGroup = ViewGroupHelper.of(views);
    }

    private void initPreview() {
        applyPreviewStatus(previewStatus, true);
    }

    /**
     * Synchronized on the same lock as setState so a read does not interleave with the ended check
     * and write there.
     */
    private MeetingStates.State getState() {
        synchronized (this) {
            return state;
        }
    }

    /**
     * Once the call has ended, a new state other than DISPOSED is disposed at once, with match
     * notification, and DISPOSED is stored instead. A transition that completes after leaveConsult
     * therefore cannot bring the call back.
     */
    private void setState(MeetingStates.State newState) {
        synchronized (this) {
            if (ended && newState != MeetingStates.DISPOSED) {
                VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE] consult already ended !");
                newState.dispose(true, getProducts(), closeReason);
                state = MeetingStates.DISPOSED;
                return;
            }
            state = newState;
        }
    }

    /**
     * Runs when the call becomes visible. It starts message exchange with the joined call info,
     * starts cart polling and asks to turn camera and mic on; when that update succeeds it reports
     * joinCallDone, hands the call info to the RTC session, puts the remote video on the main view
     * and starts the camera.
     */
    private void completeJoin(MeetingStates.State completeState) {
        VideoConsultationUtility.Logger.info(TAG, "completeJoin");
        final MeetingStates.CallInfo callData = completeState.getInfo();
        messageHelper.start(callData);

        activity.addDisposable(subscribeCart());
        FutureCallback<Integer> onUpdateMediaSuccess = new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // The media update can finish after the user left; in that case nothing more is
                // reported or shown.
                if (ended) {
                    return;
                }
                DoNetworkCall.joinCallDone(callData.isGuest, callData.callId, callData.participantId, callData.hostId, callData.callToken);
                rtcSession.setCallInfo(callData.callId, callData.accountToken, callData.isGuest);
                applyPreviewStatus(PreviewStatus.SWITCHED, true);
                rtcSession.startCamera();
            }

            @Override
            public void onFailure(Throwable tr) {
                VideoConsultationUtility.Logger.error(TAG, "Update media after join complete fail: " + tr);
            }
        };
        // A pending update means the activity is paused, so the media change and its success
        // handling wait for applyPendingUpdate on resume.
        if (pendingUpdate != null) {
            deferMediaUpdate(true, true, onUpdateMediaSuccess);
        } else {
            FutureHelper.addCallback(completeState.updateMedia(true, true), onUpdateMediaSuccess);
        }
    }

    /**
     * Subscribes to the readiness combiner before setting the first state. The subjects are
     * PublishSubjects and do not replay, so JoinedState's emission would be lost if the
     * subscription came later.
     */
    private void startConsult(int startType, String rtcToken, String rtcRoom) {
        // combineLatest emits once each of the three sources has emitted at least once, and
        // take(1) keeps only that first joint value. A FALSE or null in it makes combineReady
        // throw, which ends the call with 801.
        readyForConsultDisposable = Observable.combineLatest(
                streamingReadySubject.doOnNext(ready -> onStreamingServerReady(ready)),
                participantSubject.doOnNext(p -> onOtherSideInfoReady(p)),
                stateSubject.doOnNext(baseState -> onStateReady(baseState)),
                (ready, p, baseState) -> combineReady(ready, p, baseState))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .subscribe(baseState -> onReadyForConsult(baseState),
                        throwable -> onReadyForConsultFailed(throwable));

        activity.addDisposable(readyForConsultDisposable);

        // Client type 10001 marks the advisor side and 10002 the user side, also used by the call
        // end dialog.
        MeetingStates.CallInfo.Builder builder = new MeetingStates.CallInfo.Builder()
                .guest(meetingInfo.isGuest)
                .userId(meetingInfo.accountId)
                .accountToken(meetingInfo.accessToken)
                .baId(meetingInfo.getBaId())
                .clientType(isBA() ? 10001 : 10002)
                .rtcToken(rtcToken)
                .rtcRoom(rtcRoom);

        // Start type 0 is the caller path, 1 the callee path; any other value throws here, before
        // the preview is measured.
        switch (startType) {
            case 0: {
                MeetingStates.CallInfo callData = builder.invitedBaId(meetingInfo.invitedBaId).build();
                setState(new CallerIdleState(callData));
                break;
            }
            case 1: {
                MeetingStates.CallInfo callData = builder.callId(meetingInfo.getMeetingId())
                        .guestId(meetingInfo.guestId)
                        .callMode(meetingInfo.callMode)
                        .build();
                setState(new CalleeIdleState(callData));
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type:" + startType);
        }

        // The first transition runs in doFinally, so it starts whether measuring succeeds or
        // fails; previewSize keeps 0,0 in the failure case.
        activity.addDisposable(rtcSession.measurePreview(cameraCtrlRef.get())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doFinally(() -> goNextState())
                .subscribe(p -> onPreviewSize(p), RxErrors.HANDLER));
    }

    private void onStreamingServerReady(Boolean ready) throws Exception {
        phoneCallPanel.setStatus("streamingServerReady");
        VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]streamingServerReady");
    }

    private void onOtherSideInfoReady(DoNetworkCall.CallInfoParticipant callInfoParticipant) throws Exception {
        phoneCallPanel.setStatus("otherSideInfoReady");
        VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]otherSideInfoReady");
    }

    private void onStateReady(MeetingStates.BaseState baseState) throws Exception {
        phoneCallPanel.setStatus("stateReady");
        VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]stateReady");
    }

    /**
     * Return state if the 3 ready events success.
     */
    private MeetingStates.BaseState combineReady(Boolean streamingServerReady, DoNetworkCall.CallInfoParticipant callInfoParticipant,
                                              MeetingStates.BaseState baseState) throws Exception {
        if (!streamingServerReady || callInfoParticipant == null || baseState == null) {
            throw new IllegalStateException("streamingReady:" + streamingServerReady
                    + ", callInfoParticipant" + callInfoParticipant + ", baseState" + baseState);
        }
        phoneCallPanel.setStatus("Ready for consult!");
        return baseState;
    }

    /**
     * Shows the call once all readiness signals arrived. It returns without doing anything when
     * the state was already disposed by leaveConsult or by a late transition in setState.
     */
    private void onReadyForConsult(MeetingStates.BaseState baseState) throws Exception {
        if (getState() == MeetingStates.DISPOSED) {
            VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]readyForConsultDisposable disposed");
            return;
        }
        VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]readyForConsultDisposable success, hide ring panel and show camera preview");
        completeJoin(baseState);
        startAudio();
        dismissPhoneCallPanel();
        showVideoConsultationUI();
        if (cameraCtrlRef.get() != null) {
            cameraCtrlRef.get().onConsultReady();
        }
        // Set last, after the UI is shown, so checks on joined see the call as live only from here
        // on.
        joined = true;
    }

    private void onReadyForConsultFailed(Throwable throwable) throws Exception {
        VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]readyForConsultDisposable fail: " + throwable);
        // The exit is posted to the UI thread because this callback may arrive off it.
        AppContext.runOnUiThread(() -> leaveWithCallError());
    }

    private void leaveWithCallError() {
        leaveConsult(801, "AppClose");
    }

    /**
     * Asks the current state for its next state; stateCallback stores the result.
     */
    private void goNextState() throws Exception {
        FutureHelper.addCallback(getState().goNext(), stateCallback);
    }

    private void onPreviewSize(Point p) throws Exception {
        previewSize.x = p.x;
        previewSize.y = p.y;
    }

    /**
     * Passes the other side's feature set to the global feature list. For an older version, as
     * computed by parseVersion, eye shadow is removed first; if parsing throws, the set is applied
     * without that filter. An empty or null set changes nothing.
     */
    private static void applyOtherSideFeatures(DoNetworkCall.ExInfo ownExInfo, DoNetworkCall.ExInfo otherExInfo) {
        List<String> featureSet = otherExInfo.getFeatureSet();
        if (!CollectionUtils.isEmpty(featureSet)) {
            try {
                // Clients older than 3.7 cannot apply the eye shadow feature.
                if (Float.valueOf(TemplateConsts.parseVersion(otherExInfo.getVersion())) < 37.0F && !CollectionUtils.isEmpty(featureSet)) {
                    featureSet.remove(SkuBeautyMode.FeatureType.EYE_SHADOW.toString());
                }
            } catch (Throwable tr) {
                Log.error(TAG, "" + tr);
            }
            VideoConsultationUtility.getInstance().setFeatureTypes(featureSet);
        }
    }

    /**
     * Fetches the other side's participant for the joined call. When it arrives and the call is
     * still running, it stores the participant, filters features, applies the ex info through the
     * RTC session and then fills the UI in onExInfoApplied.
     */
    private void updateOtherSideParticipantInfo(final String callId, String hostId, int memberId) {
        DoNetworkCall.getCallInfo(callId, hostId, memberId).then(new PromisedTask.Listener() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((DoNetworkCall.CallInfo) result);
            }

            private void handleResult(final DoNetworkCall.CallInfo info) {
                if (info != null && info.getParticipant() != null && !ended) {
                    VideoConsultationUtility.Logger.info(TAG, "getCallInfo success at updateOtherSideParticipantInfo");
                    participant = info.getParticipant();
                    if (participant != null
                            && participant.getExInfo() != null
                            && cameraCtrlRef.get() != null
                            && cameraCtrlRef.get().categoryCtrl != null) {
                        applyOtherSideFeatures(exInfo, participant.getExInfo());
                    }
                    // onExInfoApplied runs from doFinally, so the names, events and the
                    // participant readiness signal follow whether applyExInfo completed or failed.
                    activity.addDisposable(rtcSession.applyExInfo(cameraCtrlRef.get(), participant.getExInfo(), exInfo)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(() -> onExInfoApplied(info, callId))
                            .subscribe(() -> {
                            }, RxErrors.HANDLER));
                }
            }

            // Copies the other side's data into meetingInfo and stores meetingInfo back into the
            // activity intent, so later reads of that extra see the advisor id, other user id and
            // meeting data.
            private void onExInfoApplied(DoNetworkCall.CallInfo info, String callId) throws Exception {
                if (TextUtils.isEmpty(meetingInfo.getBaId())) {
                    meetingInfo.setBaId(String.valueOf(participant.getBaId()));
                }
                onBaIdReady(meetingInfo.getBaId());
                meetingInfo.setOtherSideData(info.getParticipant().getMeetingData());
                meetingInfo.setOtherUserId(participant.getUserId());
                activity.getIntent().putExtra("MEETING_INFO", meetingInfo);

                if (participant != null) {
                    final String loggingInfo = "callId(" + callId + ")"
                            + ", userId(" + participant.getUserId() + ")"
                            + ", name(" + participant.getName() + ")";
                    rtcSession.setDebugInfo(loggingInfo);
                }

                othersName.setText(participant.getName());
                // Re-applied so the camera-off text, built from getOtherName, picks up the name
                // just set on othersName.
                setPreviewStatus(previewStatus);
                cameraOffOthersName.setText(participant.getName());
                if (passChecker.pass() && VideoConsultBaseUI.isNotEmpty((CharSequence) participant.getAvatar())) {
                    cameraOffOthersAvatar.setImageURI(Uri.parse(participant.getAvatar()));
                }
                updateCameraOffViews(rtcSession.isCameraEnabled(), rtcSession.isMicEnabled(), statusParticipant);

                // On the caller side the ring ends successfully here: the success event reports
                // the wait time and the ring timer stops.
                if (meetingInfo.startType == 0) {
                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.YES)
                            .waitPopupShown(waitPopupShown)
                            .baUserId(String.valueOf(participant.getUserId()))
                            .userId(String.valueOf(meetingInfo.accountId))
                            .callId(meetingInfo.getMeetingId())
                            .baId(meetingInfo.getBaId())
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                            .send();

                    if (waitingTimerDisposable != null && !waitingTimerDisposable.isDisposed()) {
                        waitingTimerDisposable.dispose();
                    }
                }

                if (shoppingCartWidget != null && !isBA()) {
                    shoppingCartWidget.setBaUserId(participant.getUserId());
                }
                // Emits the participant into the readiness combiner only after all fields above
                // are filled.
                participantSubject.onNext(participant);

                new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.SHOW)
                        .baUserId(String.valueOf(isBA() ? participant.getUserId() : meetingInfo.accountId))
                        .userId(String.valueOf(isBA() ? meetingInfo.accountId : participant.getUserId()))
                        .callId(meetingInfo.getMeetingId())
                        .baId(meetingInfo.getBaId())
                        .isBA(isBA())
                        .send();
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                VideoConsultationUtility.Logger.error(TAG, "getCallInfo fail, task error: " + error);
            }
        });
    }

    /**
     * On the callee side shows the incoming call panel with the caller's name as status. Answer
     * only sets a flag; hang up leaves with mode 2.
     */
    private void showCalleeRingPanelIfNecessary() {
        if (meetingInfo.startType == 1 && passChecker.pass()) {
            Log.debug(TAG, "showCalleeRingPanelIfNecessary");
            dismissPhoneCallPanel();
            phoneCallPanel = new PhoneCallPanelDialog.Builder(activity)
                    .callee()
                    .audioManager(audioManager)
                    .onHangUp(v -> onCalleeHangUp(v))
                    .onAnswer(v -> onCalleeAnswer(v))
                    .show();

            phoneCallPanel.setStatus(meetingInfo.callerName);
        }
    }

    private void onCalleeHangUp(View v) {
        phoneCallPanel.dismiss();
        leaveConsult(2, "UserClose");
    }

    /**
     * RingingState polls and acts on this flag; nothing joins from here directly.
     */
    private void onCalleeAnswer(View v) {
        answerRequested = true;
    }

    /**
     * Ends a call that is still ringing: ring sound off, failure event with the current reason,
     * timer stopped, leave with 801.
     */
    private void hangUpRinging() {
        rtcSession.stopRingtone();
        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .waitPopupShown(waitPopupShown)
                .failReason(failReason)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                .send();
        Disposable timer = waitingTimerDisposable;
        if (timer != null && !timer.isDisposed()) {
            waitingTimerDisposable.dispose();
        }
        leaveConsult(801, "UserClose");
    }

    /**
     * Registers a callback reminder for this advisor id and shows a confirmation once the request
     * completes; errors go to the generic completable observer and no dialog appears. Long.valueOf
     * throws if the advisor id is not numeric.
     */
    private void onRemindClick(View v) {
        new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.BUSY_REMINDER)
                .baId(meetingInfo.getBaId())
                .send();
        DoNetworkNotify.registerReminder(meetingInfo.isGuest,
                meetingInfo.accessToken,
                AccountSession.get(),
                Long.valueOf(meetingInfo.getBaId()),
                UMAUniqueID.get(AppContext.get()))
                .toCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> showReminderDialog())
                .subscribe(RxObservers.completable());
    }

    private void showReminderDialog() throws Exception {
        new AlertDialog.Builder(activity)
                .title(R.string.you_will_be_reminded_to_call_back)
                .message(R.string.reminded_register_prompt)
                .positiveButton(R.string.dialog_Ok, (dialogInterface, which) -> onReminderConfirmed(dialogInterface, which))
                .show()
                .setCancelable(false);
    }

    /**
     * After the user confirms the reminder, the call ends with mode 1 and the event reports
     * everyone busy.
     */
    private void onReminderConfirmed(DialogInterface dialogInterface, int which) {
        phoneCallPanel.dismiss();

        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .waitPopupShown(waitPopupShown)
                .failReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                .send();
        leaveConsult(1, "AppClose");
    }

    /**
     * Caller ring panel. Shown from CallerIdleState's constructor; it records the start time and
     * starts a 1 second timer that ends the wait when keepWaiting's deadline tick arrives.
     */
    private void showCallerRingPanel() {
        if (meetingInfo.startType == 0 && passChecker.pass()) {
            VideoConsultationUtility.Logger.info(TAG, "Show caller ring panel and start waitingTimerDisposable.");
            dismissPhoneCallPanel();
            phoneCallPanel = new PhoneCallPanelDialog.Builder(activity)
                    .caller(false, isInvitedCall, VideoConsultationUtility.POCBrand.of(meetingInfo.getPocBrand()))
                    .audioManager(audioManager)
                    .name(meetingInfo.baName)
                    .avatar(meetingInfo.baAvatar)
                    .onHangUp(v -> onCallerHangUp(v))
                    .show();

            callStartTime.set(System.nanoTime());
            // Deadline tick for the busy case; 0 means not set yet.
            final AtomicLong theWaitingTimeAfterAllBAIsBusy = new AtomicLong();

            // Observable.interval emits tick 0 after one second, tick 1 after two and so on.
            // keepWaiting drops ticks past the deadline, and onWaitingTick acts only on the
            // deadline tick itself.
            waitingTimerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(timer -> keepWaiting(theWaitingTimeAfterAllBAIsBusy, timer))
                    .subscribe(timer -> onWaitingTick(theWaitingTimeAfterAllBAIsBusy, timer),
                            throwable -> showTimerError(throwable));
        }
    }

    /**
     * Within the first 16 ticks the user is asked whether to keep waiting; later the hang-up takes
     * effect at once.
     */
    private void onCallerHangUp(View v) {
        if (canShowWaitPopup) {
            waitPopupShown = true;

            new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.SHOW)
                    .baId(meetingInfo.getBaId())
                    .send();

            new AlertDialog.Builder(activity)
                    .plainStyle()
                    .message(R.string.hang_up_prompt)
                    .positiveButton(R.string.dialog_Ok, (dialogInterface, which) -> onWaitClick(dialogInterface, which))
                    .negativeButton(R.string.hang_up, (dialogInterface, which) -> onHangUpConfirmed(dialogInterface, which))
                    .show()
                    .setCancelable(false);
        } else {
            phoneCallPanel.dismiss();
            hangUpRinging();
        }
    }

    /**
     * Keeping the wait only sends the event; the ring panel and timer carry on.
     */
    private void onWaitClick(DialogInterface dialogInterface, int which) {
        new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.WAIT)
                .baId(meetingInfo.getBaId())
                .send();
    }

    private void onHangUpConfirmed(DialogInterface dialogInterface, int which) {
        new YMKOneToOneRingWaitPopupEvent.Builder(YMKOneToOneRingWaitPopupEvent.Operation.HANG_UP)
                .baId(meetingInfo.getBaId())
                .send();

        phoneCallPanel.dismiss();
        hangUpRinging();
    }

    /**
     * Filter with side effects on the waiting flags. Not busy: ticks 0 to 30 pass and tick 30 ends
     * the wait. If the busy flag is first seen at tick 12, the deadline becomes 22, so ticks up to
     * 22 pass and 22 ends it.
     */
    private boolean keepWaiting(AtomicLong theWaitingTimeAfterAllBAIsBusy, Long timer) throws Exception {
        if (timer == 4L) {
            failReason = YMKOneToOneCallingEvent.FailReason.USER_MISSED;
        }

        if (timer > 15L) {
            canShowWaitPopup = false;
        }

        if (allBaBusy && theWaitingTimeAfterAllBAIsBusy.get() == 0L) {
            Log.debug(TAG, "isAllBABusy is true, timer: " + timer);
            theWaitingTimeAfterAllBAIsBusy.set(timer + 10L);
        }

        Log.debug(TAG, "isAllBABusy: " + allBaBusy
                + "\ntheWaitingTimeAfterAllBAIsBusy.get(): " + theWaitingTimeAfterAllBAIsBusy.get()
                + "\ntimer: " + timer);
        return timer <= (allBaBusy ? theWaitingTimeAfterAllBAIsBusy.get() : 30L);
    }

    /**
     * At the deadline tick the ring ends and the state is disposed. If a default brand other than
     * the current advisor id exists, the brand is fetched to decide whether the busy panel can
     * offer other advisors; otherwise the panel shows without that offer.
     */
    private void onWaitingTick(AtomicLong theWaitingTimeAfterAllBAIsBusy, Long timer) throws Exception {
        Disposable timerDisposable = waitingTimerDisposable;
        if (timerDisposable != null && !timerDisposable.isDisposed()
                && timer == (allBaBusy ? theWaitingTimeAfterAllBAIsBusy.get() : 30L)) {
            dismissPhoneCallPanel();
            rtcSession.stopRingtone();
            leaveState(true);

            if (!TextUtils.isEmpty(meetingInfo.getDefaultBrandId()) && !meetingInfo.getDefaultBrandId().equals(meetingInfo.getBaId())) {
                activity.addDisposable(DoNetworkBrand.getBrand(Long.valueOf(meetingInfo.getDefaultBrandId()).longValue(), false)
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> onBrandResult(result),
                                throwable -> onBrandError(throwable)));
            } else {
                showBusyPanel(false);
            }
        }
    }

    /**
     * A brand with at least one advisor is kept in brandResult and enables the "call another
     * advisor" option; a null or empty result shows the plain panel.
     */
    private void onBrandResult(DoNetworkBrand.Result result) throws Exception {
        if (result != null && result.getResult() != null && ((DoNetworkBrand.BrandResult) result.getResult()).getBaCount() > 0) {
            brandResult = (DoNetworkBrand.BrandResult) result.getResult();
            showBusyPanel(true);
        } else {
            showBusyPanel(false);
        }
    }

    private void onBrandError(Throwable throwable) throws Exception {
        showBusyPanel(false);
    }

    private static void showTimerError(Throwable throwable) throws Exception {
        ToastUtils.show(throwable.toString());
    }

    /**
     * Busy panel for the caller. For invited calls the show event is skipped and the invited
     * advisor's name is shown.
     */
    private void showBusyPanel(boolean isFirstBAListAvailable) {
        if (meetingInfo.startType == 0 && passChecker.pass()) {
            dismissPhoneCallPanel();

            if (!isInvitedCall) {
                new YMKOneToOneCallingBusyPageEvent.Builder(YMKOneToOneCallingBusyPageEvent.Operation.SHOW)
                        .baId(meetingInfo.getBaId())
                        .send();
            }

            phoneCallPanel = new PhoneCallPanelDialog.Builder(activity)
                    .busy(isInvitedCall, isFirstBAListAvailable, VideoConsultationUtility.POCBrand.of(meetingInfo.getPocBrand()))
                    .name(isInvitedCall ? meetingInfo.baName : null)
                    .avatar(meetingInfo.baAvatar)
                    .onHangUp(v -> onBusyPanelHangUp(v))
                    .onCallOther(callOtherBaClick)
                    .onRemind(remindClick)
                    .onLiveChat(liveChatClick)
                    .show();
        }
    }

    /**
     * Hanging up on the busy panel ends with mode 1 and reports everyone busy.
     */
    private void onBusyPanelHangUp(View v) {
        phoneCallPanel.dismiss();

        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .waitPopupShown(waitPopupShown)
                .failReason(YMKOneToOneCallingEvent.FailReason.ALL_BUSY)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                .send();
        leaveConsult(1, "AppClose");
    }

    /**
     * Ring panel variant used once everyone is busy. For an invited call the ring timer is stopped
     * and no audio manager is passed.
     */
    private void showAllBusyRingPanel() {
        if (meetingInfo.startType == 0 && passChecker.pass()) {
            dismissPhoneCallPanel();
            if (isInvitedCall) {
                Disposable timerDisposable = waitingTimerDisposable;
                if (timerDisposable != null && !timerDisposable.isDisposed()) {
                    waitingTimerDisposable.dispose();
                }
            }
            phoneCallPanel = new PhoneCallPanelDialog.Builder(activity)
                    .caller(allBaBusy, isInvitedCall, VideoConsultationUtility.POCBrand.of(meetingInfo.getPocBrand()))
                    .audioManager(isInvitedCall ? null : audioManager)
                    .name(meetingInfo.baName)
                    .avatar(meetingInfo.baAvatar)
                    .onHangUp(v -> onAllBusyHangUp(v))
                    .show();
        }
    }

    /**
     * Reports the current failReason, stops the ring sound and timer, and ends with 801.
     */
    private void onAllBusyHangUp(View v) {
        phoneCallPanel.dismiss();
        new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                .waitPopupShown(waitPopupShown)
                .failReason(failReason)
                .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                .send();
        rtcSession.stopRingtone();

        Disposable timerDisposable = waitingTimerDisposable;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            waitingTimerDisposable.dispose();
        }
        leaveConsult(801, "AppClose");
    }

    @Override
    ListenableFuture<Void> handleMessage2(ActionMessage message) {
        return messageHelper.sendMessage(message);
    }

    @Override
    boolean isBusy() {
        return messageHelper.isSending();
    }

    @Override
    boolean isCallEnded() {
        return ended;
    }

    /**
     * Must run on the main thread. The previous animation's listener is detached first so its end
     * callback does not hide this new message. The two result messages hide themselves after their
     * one second animation, and a failed apply also shows a dialog on the advisor side; progress
     * messages twinkle until replaced.
     */
    public void showStatusMessage(int messageId) {
        ThreadAssert.checkMainThread();
        Animation animation = messageNote.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation = null;
        }

        hideStatusMessage();

        switch (messageId) {
            case R.string.applied:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideStatusMessage();
                    }
                });
                break;
            case R.string.apply_unsuccessful:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.no_animation_1s);
                animation.setAnimationListener(new ViewAnimationUtils.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideStatusMessage();

                        if (isBA()) {
                            showApplyFailedDialog();
                        }
                    }
                });
                break;
            case R.string.applying_makeup___:
            case R.string.disabling_teaching_mode___:
            case R.string.enabling_teaching_mode___:
            case R.string.sending___:
                animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.twinkle);
                break;
            default:
                break;
        }

        messageNote.setText(messageId);
        messageNote.setVisibility(View.VISIBLE);
        if (animation != null) {
            messageNote.startAnimation(animation);
        }
    }

    public void hideStatusMessage() {
        messageNote.clearAnimation();
        messageNote.setVisibility(View.INVISIBLE);
    }

    private void showApplyFailedDialog() {
        new AlertDialog.Builder(activity)
                .title(R.string.apply_unsuccessful)
                .message(R.string.user_apply_unsuccessful_prompt)
                .positiveButton(R.string.dialog_Ok, null)
                .show()
                .setCancelable(false);
    }

    @Override
    ListenableFuture<Void> handleError(MessageHelper.Error error) {
        VideoConsultationUtility.Logger.verbose(TAG, "onSendAck");
        return messageHelper.onSendAck(error);
    }

    @Override
    final void registerMessageHandler(Class<? extends ActionMessage> cls,
                                       MessageHelper.MessageListener<? extends ActionMessage> messageListener) {
        messageHelper.addListener(cls, messageListener);
    }

    @Override
    final void unregisterMessageHandler(Class<? extends ActionMessage> cls,
                                         MessageHelper.MessageListener<? extends ActionMessage> messageListener) {
        messageHelper.removeListener(cls, messageListener);
    }

    /**
     * On the advisor side the roles swap: the advisor's own account id goes in the advisor field
     * and the other side's id in the user field. participant must be set before this runs.
     */
    @Override
    void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        new YMKOneToOneDuringTheCallEvent.Builder(operation)
                .baUserId(String.valueOf(isBA() ? participant.getUserId() : meetingInfo.accountId))
                .userId(String.valueOf(isBA() ? meetingInfo.accountId : participant.getUserId()))
                .baId(meetingInfo.getBaId())
                .callId(meetingInfo.getMeetingId())
                .isBA(isBA())
                .send();
    }

    /**
     * Shows the in-call controls. The try-on button is removed when no sku configuration exists;
     * otherwise the try-more hint plays if the button is visible.
     */
    private void showVideoConsultationUI() {
        Log.debug(TAG, "showVideoConsultationUI");
        setControlsVisible(true);
        updatePanelButtons();
        if (VideoConsultationUtility.getInstance().skuConfig.isEmpty()) {
            hidePanelButton();
        } else {
            showTryMoreHint();
        }
        subPreviewArea.setVisibility(View.VISIBLE);
    }

    /**
     * Without the try-on button the centered hang-up button replaces the side one.
     */
    private void hidePanelButton() {
        tryOnMakeup.setVisibility(View.GONE);
        hangupButtonWhenPanelOpen.setVisibility(View.GONE);
        hangupCenterButton.setVisibility(View.VISIBLE);
        updatePanelCloseButton();
    }

    private void showPanelButton() {
        tryOnMakeup.setVisibility(View.VISIBLE);
        hangupButtonWhenPanelOpen.setVisibility(View.VISIBLE);
        hangupCenterButton.setVisibility(View.GONE);
        updatePanelCloseButton();
    }

    /**
     * The panel close button shows when no web page is open and the try-on button is not visible.
     */
    private void updatePanelCloseButton() {
        panelCloseButton.setVisibility(!isWebViewOpened() && tryOnMakeup.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Advisors get the try-on button and the side hang-up; users get the centered hang-up.
     */
    private void updatePanelButtons() {
        preselectedInfo.setVisibility(View.VISIBLE);
        if (isBA()) {
            showPanelButton();
        } else {
            hidePanelButton();
        }
    }

    private void hideVideoConsultationUI() {
        setControlsVisible(false);
        preselectedInfo.setVisibility(View.GONE);
        bottomViews.hide();
        subPreviewArea.setVisibility(View.GONE);
        tryOnMakeupIndicator.setVisibility(View.GONE);
        brandLogo.setVisibility(View.GONE);
        hideCameraOffViews();
        hideTeachingModeLabel();
        hideProductsPanel();
    }

    /**
     * Removes whichever view sits in the picture-in-picture slot: the camera container in
     * SWITCHED, where it was resized onto that slot, and subPreviewArea in NORMAL.
     */
    private void detachPreview() {
        switch (previewStatus) {
            case SWITCHED: {
                ViewManager parent = (ViewGroup) mainPreviewContainer.getParent();
                if (parent != null) {
                    parent.removeView(mainPreviewContainer);
                }
                break;
            }
            case NORMAL: {
                ViewManager parent = (ViewGroup) subPreviewArea.getParent();
                if (parent != null) {
                    parent.removeView(subPreviewArea);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Plays the hint once over the try-on button and hides it when the animation ends; nothing
     * happens when the button is hidden.
     */
    private void showTryMoreHint() {
        if (tryOnMakeup.getVisibility() != View.VISIBLE) {
            return;
        }

        tryOnMakeupIndicator.setVisibility(View.VISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
        tryOnMakeupIndicator.startAnimation(animation);
        animation.setAnimationListener(new ViewAnimationUtils.AnimationEndListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                tryOnMakeupIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Name and both-cameras-off labels change only during a live call; before joining or after
     * ending they stay as they are.
     */
    private void updateNameLabels() {
        if (joined && !ended) {
            if (!hasMultipleSubItems && !isWebViewOpened() && !bothCamerasOff) {
                othersName.setVisibility(View.VISIBLE);
                othersName.setVisibility(View.VISIBLE);
            } else {
                othersName.setVisibility(View.INVISIBLE);
                othersName.setVisibility(View.INVISIBLE);
            }

            bothCameraOffView.setVisibility(!bothCamerasOff || isWebViewOpened() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Disposes the current state. The result goes through stateCallback, so setState stores what
     * the disposal returns.
     */
    private void leaveState(boolean notifyMatch) {
        FutureHelper.addCallback(getState().dispose(notifyMatch, getProducts(), closeReason), stateCallback);
    }

    /**
     * Advisors send no products; users send the cart contents.
     */
    private DoNetworkCall.Products getProducts() {
        return isBA() ? null : shoppingCartWidget.getProducts();
    }

    @Override
    void setControlsVisible(boolean show) {
        super.setControlsVisible(show);
        updateEndCallButton();
        updateEffectButton();
    }

    /**
     * Shows or hides the web component and shows the call controls when it is hidden. The teaching
     * mode layout is recomputed because updateTeachingMode hides panels while a page is open.
     */
    @Override
    void setRemoteVideoEnabled(boolean show) {
        if (cameraCtrlRef.get() == null) {
            return;
        }

        webViewComponent.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        setControlsVisible(!show);
        updateNameLabels();
        updatePanelCloseButton();
        updateTeachingMode(isTeachingMode());
    }

    /**
     * Single exit for the call. ended and the disposals run on every call; the rest runs once,
     * guarded by endConsultMode. Mode 0 after joining sends leaveCall and shows the end dialog,
     * mode 3 starts a call to another advisor of the brand, and other modes dispose the state and
     * leave the screen with that mode.
     */
    private void leaveConsult(int endConsultMode, String closeReason) {
        // Set before anything else so callbacks racing with this method see the call as ended.
        ended = true;
        messageHelper.disconnect();
        if (readyForConsultDisposable != null && !readyForConsultDisposable.isDisposed()) {
            readyForConsultDisposable.dispose();
            readyForConsultDisposable = null;
        }
        Disposable waitingTimer = waitingTimerDisposable;
        if (waitingTimer != null && !waitingTimer.isDisposed()) {
            waitingTimer.dispose();
        }
        // Logs the calling stack of each leave request without throwing.
        new NotAnError().printStackTrace();
        if (passChecker.pass()) {
            // A second request, for example a poll seeing the other side leave after the user hung
            // up, stops here.
            if (this.endConsultMode != null) {
                return;
            }
            VideoConsultationUtility.Logger.info(TAG, "[LIFECYCLE]leaveConsult:" + endConsultMode);

            RtcSession session = rtcSession;
            if (session != null) {
                session.stopRingtone();
            }

            if (isWebViewOpened()) {
                closeWebView();
            }

            this.closeReason = closeReason;
            this.endConsultMode = endConsultMode;
            // Mode 0 before joining falls through to the last branch and leaves at once without
            // the end dialog.
            if (this.endConsultMode == 0 && joined) {
                UserInfo userInfo = AccountManager.getUserInfo();
                // Credit balance taken before leaveCall is sent: credit plus timeLimitCoin, such
                // as 120 + 30 = 150, or 0 without user info. The dialog receives it with the call
                // cost.
                final long creditSnapshot = userInfo != null && userInfo.credit != null
                        ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0L;
                final MeetingStates.CallInfo callData = getState().getInfo();
                DoNetworkCall.leaveCall(callData.isGuest, callData.callId, callData.hostId, callData.participantId, callData.callToken,
                        getProducts(), this.closeReason)
                        .then(new PromisedTask.Listener() {
                            @Override
                            protected void onSuccess(Object result) {
                                handleResult((DoNetworkCall.LeaveCallSummary) result);
                            }

                            private void handleResult(DoNetworkCall.LeaveCallSummary summary) {
                                leaveState(false);
                                showCallEnd(summary, creditSnapshot);
                                VideoConsultationUtility.Logger.info(TAG, "LeaveCall success: "
                                        + callData.callId + ", " + callData.hostId + ", " + callData.participantId + ", " + callData.callToken);

                                PreferenceHelper.setHasConsulted(meetingInfo.accountId, true);
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                // Even if leaveCall fails the state is disposed, without notifying
                                // the match, and the screen closes with 801.
                                leaveState(false);
                                finishConsult(801);
                                VideoConsultationUtility.Logger.error(TAG, "LeaveCall fail: " + error);

                                PreferenceHelper.setHasConsulted(meetingInfo.accountId, true);
                            }
                        });
            } else if (this.endConsultMode == 3) {
                leaveState(true);
                callBrandBa();
            } else {
                leaveState(true);
                finishConsult(endConsultMode);
            }
        }
    }

    /**
     * Tears down the call view and shows the end dialog with duration, cost and the other side's
     * details; closing the dialog finishes with mode 0.
     */
    private void showCallEnd(DoNetworkCall.LeaveCallSummary leaveCallSummary, long creditSnapshot) {
        if (!passChecker.pass()) {
            return;
        }

        hideVideoConsultationUI();
        detachPreview();

        Log.debug(TAG, "mMeetingInfo.meetingId: " + meetingInfo.getMeetingId());
        new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.END_CALL)
                .baId(meetingInfo.getBaId())
                .userId(String.valueOf(meetingInfo.accountId))
                .baUserId(String.valueOf(participant.getUserId()))
                .callId(meetingInfo.getMeetingId())
                .duration(String.valueOf(leaveCallSummary.getDuration()))
                .isBA(isBA())
                .teachingModeUsed(teachingModeUsed)
                .send();

        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl != null) {
            cameraCtrl.stopPreview();
        }
        dismissPhoneCallPanel();
        Log.debug(TAG, "mParticipant.getAvatar(): " + participant.getAvatar());
        new CallEndDialog.Builder(activity)
                .isGuest(meetingInfo.isGuest)
                .onClose(() -> finishAfterCallEnd())
                .clientType(isBA() ? 10001 : 10002)
                .callId(meetingInfo.getMeetingId())
                .baId(meetingInfo.getBaId())
                .accountId(meetingInfo.accountId)
                .accessToken(meetingInfo.accessToken)
                .freeMode(meetingInfo.isFreeMode)
                .avatar(participant.getAvatar())
                .name(participant.getName())
                .credits(creditSnapshot, leaveCallSummary.getCost())
                .duration(leaveCallSummary.getDuration())
                .brandName(meetingInfo.getBrandName())
                .show();
    }

    private void finishAfterCallEnd() {
        finishConsult(0);
    }

    /**
     * Picks the next screen. A return target in the intent wins; advisors go to the chat menu;
     * users who joined go to their calling history; users who did not join go back to the user
     * page.
     */
    private void finishConsult(final int endConsultMode) {
        if (passChecker.pass()) {
            if (IntentUtils.hasReturnTarget(activity)) {
                Intent intent = getBackTargetIntent();
                intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", endConsultMode);
                intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCartWidget.isNothingSelected());

                // Call and advisor ids are passed only when something in the cart is selected, so
                // the target can check it out for this call.
                if (!shoppingCartWidget.isNothingSelected()) {
                    intent.putExtra("callId", meetingInfo.getMeetingId());
                    intent.putExtra("baId", String.valueOf(isBA() ? meetingInfo.accountId : meetingInfo.getOtherUserId()));
                    intent.putExtra("userId", String.valueOf(isBA() ? meetingInfo.getOtherUserId() : meetingInfo.accountId));
                }

                activity.startActivity(intent);
                activity.finish();
                return;
            }
            if (isBA()) {
                Intent intent = new Intent(activity, BAChatMenuActivity.class);
                intent.putExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", endConsultMode);
                intent.putExtra("INTENT_KEY_LAST_CALL_ID", meetingInfo.getMeetingId());
                activity.startActivity(intent);
                activity.finish();
            } else {
                YMKOneToOneConsultationEvent.setSource(YMKOneToOneConsultationEvent.Source.AFTER_CALL.value(), null);
                if (joined) {
                    // Guests get a history entry built locally from the current time and cart;
                    // signed-in users fetch the most recent advisor they called from the server.
                    if (meetingInfo.isGuest) {
                        openCallingHistory(DoNetworkUser.BAInfo.create(true, participant.getUserId(), participant.getAvatar(), participant.getName()),
                                DoNetworkCall.CallHistory.create(System.currentTimeMillis(), getProducts()),
                                savedLookNames);
                    } else {
                        activity.addDisposable(DoNetworkUser.listCalledBA(meetingInfo.accountId, 1, null, false)
                                .toSingle()
                                .map(result -> firstBaInfo(result))
                                .subscribe(new Consumer() {
                                    @Override
                                    public void accept(Object baInfo) throws Exception {
                                        onBaInfo((DoNetworkUser.BAInfo) baInfo);
                                    }

                                    public void onBaInfo(DoNetworkUser.BAInfo baInfo) throws Exception {
                                        openCallingHistory(baInfo, null, null);
                                    }
                                }, throwable -> onListCalledBaFailed(endConsultMode, throwable)));
                    }
                } else {
                    backToUserPage(endConsultMode);
                }
            }
        }
    }

    /**
     * Throws on a null or empty list so the error path, which returns to the user page, handles
     * it.
     */
    private static DoNetworkUser.BAInfo firstBaInfo(DoNetworkUser.Result result) throws Exception {
        if (result == null || CollectionUtils.isEmpty((Collection) result.getResults())) {
            throw new IllegalArgumentException("The listCalledBA result is null or empty");
        }
        return (DoNetworkUser.BAInfo) ((List) result.getResults()).get(0);
    }

    private void onListCalledBaFailed(int endConsultMode, Throwable throwable) throws Exception {
        Log.error(TAG, "Something wrong when listCalledBA at meeting finish", throwable);
        backToUserPage(endConsultMode);
    }

    /**
     * Starts a new caller consultation with another advisor of the default brand. It opens a
     * placeholder screen with a blurred user avatar in a cleared task, which destroys this
     * activity; the lifecycle callback then fetches a new call id and starts the call.
     */
    private void callBrandBa() {
        UriBuilder uri = new UriBuilder("ymk://action_consult/brand_call_from_bc_brand?");
        uri.put("BrandId", meetingInfo.getDefaultBrandId());
        uri.put("BrandName", brandResult.getBrand().getName());
        uri.put("BrandAvatar", brandResult.getBrand().getAvatar());
        uri.put("IsFreeMode", Boolean.valueOf(meetingInfo.isFreeMode));
        uri.put("AccountId", Long.valueOf(meetingInfo.accountId));
        uri.put("DefaultBrandId", meetingInfo.getDefaultBrandId());
        uri.put("DisplayName", meetingInfo.displayName);

        Globals.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                // Runs once: the callback unregisters itself as soon as this activity is the one
                // destroyed.
                if (destroyedActivity == VideoConsultationUIControl.this.activity) {
                    Globals.getInstance().unregisterActivityLifecycleCallbacks(this);
                    DoNetworkCall.getCallId()
                            .toSingle()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object response) throws Exception {
                                    onCallId((DoNetworkCall.GetCallIdResponse) response);
                                }

                                public void onCallId(DoNetworkCall.GetCallIdResponse response) throws Exception {
                                    MeetingInfo newMeetingInfo = new MeetingInfo.Builder()
                                            .meetingId(response.getCallId())
                                            .isGuest(meetingInfo.isGuest)
                                            .isBA(false)
                                            .accountId(meetingInfo.accountId)
                                            .accessToken(meetingInfo.accessToken)
                                            .displayName(meetingInfo.displayName)
                                            .defaultBrandId(meetingInfo.getDefaultBrandId())
                                            .startType(0)
                                            .brandName(brandResult.getBrand().getName())
                                            .brandAvatar(brandResult.getBrand().getAvatar())
                                            .freeMode(meetingInfo.isFreeMode)
                                            .build();

                                    // The new meeting is a caller call, startType 0, without an
                                    // advisor id, so CallerIdleState creates it from the brand id.
                                    VideoConsultationUtility.startConsultation(ActivityTracker.getTopActivity(), newMeetingInfo, false);

                                    // Finishes whichever activity is on top at that moment, with
                                    // no transition.
                                    Activity currentActivity = ActivityTracker.getTopActivity();
                                    if (currentActivity != null) {
                                        currentActivity.overridePendingTransition(0, 0);
                                        currentActivity.finish();
                                    }
                                }
                            }, RxErrors.HANDLER);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        // An empty background URL is passed when no user info or avatar exists.
        String userAvatarUrl = "";
        if (AccountManager.getUserInfo() != null && AccountManager.getUserInfo().avatarUrl != null) {
            userAvatarUrl = AccountManager.getUserInfo().avatarUrl.toString();
        }
        Log.debug(TAG, "userAvatarUrl: " + userAvatarUrl);
        Intent dummyActivityStartIntent = new Intent(activity, DummyImageViewActivity.class)
                .putExtra("BACKGROUND_URL", userAvatarUrl)
                .putExtra("BACKGROUND_WITH_BLUR_EFFECT", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(dummyActivityStartIntent);
        activity.overridePendingTransition(0, 0);
    }

    private void backToUserPage(int endConsultMode) {
        Intent intent = new Intent(activity, VideoConsultationUserActivity.class);
        intent.putExtra("NO_SHOW_POU", true);
        intent.putExtra("VideoConsultationUserActivity_INTENT_KEY_END_CONSULT", endConsultMode);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCartWidget.isEmpty());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The advisor info and guest history are sent as URL-encoded JSON strings. If encoding throws,
     * the remaining guest extras are skipped and only logged; the back target and cart flag are
     * still set.
     */
    private void openCallingHistory(DoNetworkUser.BAInfo baInfo, DoNetworkCall.CallHistory callHistory, ArrayList<String> savedLookNames) {
        Intent intent = new Intent(activity, CallingHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            IntentUtils.putExtra(intent, "BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));

            if (callHistory != null) {
                IntentUtils.putExtra(intent, "GuestCallHistory", URLEncoder.encode(new Gson().toJson(callHistory), "UTF-8"));
                IntentUtils.putExtra(intent, "GuestAccessToken", meetingInfo.accessToken);
                IntentUtils.putExtra(intent, "GuestCallId", meetingInfo.callId);
                if (!CollectionUtils.isEmpty((Collection) savedLookNames)) {
                    intent.putStringArrayListExtra("GuestSavedLook", savedLookNames);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.debug(TAG, "", e);
        }

        Intent backActivity = new Intent(AppContext.get(), VideoConsultationUserActivity.class);
        backActivity.putExtra("NO_SHOW_POU", true);
        intent.putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT), backActivity);
        intent.putExtra("INTENT_KEY_CHECK_OUT_CART", !shoppingCartWidget.isEmpty());
        intent.putExtra("BackActivity", AdvisorsFragment.Page.CALL_END.value());

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * After the product query, advisors get the try-on button and the hint plays, but only while
     * the call is live and a sku configuration exists.
     */
    @Override
    void onQueryFlowFinished(CameraCtrl cameraCtrl) {
        super.onQueryFlowFinished(cameraCtrl);
        cameraCtrl.onConsultReady();

        if (!VideoConsultationUtility.getInstance().skuConfig.isEmpty() && joined && !ended) {
            if (isBA()) {
                showPanelButton();
            }
            showTryMoreHint();
        }
    }

    /**
     * Teaching mode lives in the activity intent extra that isTeachingMode reads.
     */
    private void setTeachingMode(boolean isTeachingMode) {
        if (isTeachingMode) {
            teachingModeUsed = true;
        }
        activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", isTeachingMode);
    }

    @Override
    public boolean isTeachingMode() {
        return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
    }

    @Override
    public boolean isBA() {
        return meetingInfo != null && meetingInfo.isBA;
    }

    /**
     * Lays out panels for teaching mode. An open web page hides the panel and label; a user
     * leaving teaching mode returns to the normal buttons; an advisor sees the bottom panel unless
     * the try-on button is up; a user sees no panel, just the container, or the full panel for
     * zero, one or more live categories.
     */
    private void updateTeachingMode(boolean enable) {
        setTeachingMode(enable);

        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            Log.warn(TAG, "CameraCtrl instance is null!");
            return;
        }

        if (isWebViewOpened()) {
            preselectedInfo.setVisibility(View.GONE);
            bottomViews.hide();
            hideTeachingModeLabel();
            cameraCtrl.hidePanel();
            return;
        }

        if (!enable && !isBA()) {
            hideTeachingModeLabel();
            bottomViews.hide();
            cameraCtrl.hidePanel();
            updatePanelButtons();
            return;
        }

        teachingModeMessageText.setText(Globals.getInstance().getString(R.string.teaching_mode));

        if (isBA()) {
            if (tryOnMakeup.getVisibility() == View.VISIBLE) {
                bottomViews.hide();
                cameraCtrl.hidePanel();
            } else {
                bottomViews.show();

                Bundle extras = activity.getIntent().getExtras();
                // An intent flag can keep the bottom container hidden while the rest of the panel
                // shows.
                boolean withoutBottomContainer = extras != null && extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false);
                bottomContainer.setVisibility(withoutBottomContainer ? View.GONE : View.VISIBLE);
            }
        } else {
            preselectedInfo.setVisibility(View.GONE);

            List<LiveCategoryCtrl.LiveCategory> categories = VideoConsultationUtility.getInstance().getLiveCategories();
            if (categories.isEmpty()) {
                bottomViews.hide();
                cameraCtrl.hidePanel();
                return;
            }

            // With a single category there is nothing to pick, so just the camera panel shows.
            if (categories.size() == 1) {
                bottomContainer.setVisibility(View.INVISIBLE);
                cameraPanelContainer.setVisibility(View.VISIBLE);
            } else {
                bottomViews.show();
                cameraCtrl.showPanel();
            }

            View closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
            if (closeButtonContainer != null) {
                closeButtonContainer.setVisibility(View.GONE);
            }
        }

        teachingModeMessageText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void dismissTeachingModeDialog() {
        AlertDialog dialog = teachingModeDialog;
        if (dialog != null) {
            dialog.dismiss();
            teachingModeDialog = null;
        }
    }

    /**
     * At most one notice dialog at a time; dismissing it clears the field so the next ENTER can
     * show it again.
     */
    private void showTeachingModeDialog() {
        if (teachingModeDialog != null) {
            return;
        }
        teachingModeDialog = new AlertDialog.Builder(activity)
                .title(R.string.teaching_mode)
                .message(R.string.user_enter_teaching_mode_prompt)
                .positiveButton(R.string.dialog_Ok, null)
                .cancelable(false)
                .modal()
                .show();
        teachingModeDialog.setOnDismissListener(dialogInterface -> onTeachingModeDialogDismissed(dialogInterface));
    }

    private void onTeachingModeDialogDismissed(DialogInterface dialogInterface) {
        teachingModeDialog = null;
    }

    /**
     * Puts the local camera on the main view before the page opens, then opens the fragment on the
     * UI thread and moves the picture-in-picture to the bottom end.
     */
    @Override
    void openWebView(String fragmentTag) {
        setPreviewStatus(PreviewStatus.NORMAL);
        AppContext.runOnUiThread(() -> showWebFragmentOnUiThread(fragmentTag));
    }

    private void showWebFragmentOnUiThread(String fragmentTag) {
        super.openWebView(fragmentTag);
        updatePipLayout();
    }

    @Override
    void closeWebView() {
        super.closeWebView();

        // Undoes any drag made while the page was open.
        subPreviewArea.setTranslationX(0.0F);
        subPreviewArea.setTranslationY(0.0F);

        updatePipLayout();
    }

    /**
     * An open page puts the picture-in-picture at the bottom end; multiple sub items put it at the
     * top end; otherwise it sits at the top start.
     */
    private void updatePipLayout() {
        if (isWebViewOpened()) {
            layoutHelper.alignBottomEnd();
        } else if (hasMultipleSubItems) {
            layoutHelper.alignTopEnd();
        } else {
            layoutHelper.alignTopStart();
        }
    }

    private void onTeachingModeEnded() {
        cameraPanelContainer.setVisibility(View.GONE); bottomContainer.setVisibility(View.INVISIBLE);
        if (!isWebViewOpened()) {
            updatePanelButtons();
        }
        updatePanelCloseButton();
        updateEndCallButton();
        updateEffectButton();
    }

    private boolean isMuteButtonShown() {
        return muteButton.getVisibility() == View.VISIBLE;
    }

    private void updateEndCallButton() {
        // Shown only during a live call when the mute button, a web page and the multi sub item
        // layout are all absent.
        hangupButton.setVisibility(!isMuteButtonShown() && !isWebViewOpened() && !hasMultipleSubItems && !ended && joined ? View.VISIBLE : View.GONE);
    }

    private void updateEffectButton() {
        // The capture button is for users with the local camera on the main view and running,
        // during a live call, with no web page or mute button showing.
        captureButton.setVisibility(!isMuteButtonShown() && previewStatus != PreviewStatus.SWITCHED && !isBA() && !isWebViewOpened() && !ended && joined
                && rtcSession.isCameraEnabled()
                ? View.VISIBLE : View.GONE);
    }

    @Override
    void onLookApplied() {
        super.onLookApplied();
        preselectedInfo.setVisibility(View.GONE);
        updatePanelCloseButton();
        updateEndCallButton();
        updateEffectButton();

        tryOnMakeupIndicator.clearAnimation();
        tryOnMakeupIndicator.setVisibility(View.GONE);
    }

    /**
     * Returns false only when passChecker fails. Before joining the key is swallowed; then it
     * navigates the web page back or closes it, closes the products panel, and otherwise asks
     * before leaving with mode 0.
     */
    @Override
    public boolean onBackPressed() {
        if (passChecker.pass()) {
            if (!joined) {
                return true;
            }

            if (isWebViewOpened()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView();
                }
                return true;
            }

            if (hideProductsPanel()) {
                return true;
            }

            showHangUpConfirmDialog(() -> leaveByBack());
            return true;
        }
        return false;
    }

    private void leaveByBack() {
        leaveConsult(0, "UserClose");
    }

    /**
     * Any throwable while building or sending the event is logged and dropped, so the click is not
     * affected.
     */
    @Override
    public void onCartClicked() {
        try {
            new YMKOneToOneDuringTheCallEvent.Builder(YMKOneToOneDuringTheCallEvent.Operation.CART)
                    .baUserId(String.valueOf(isBA() ? participant.getUserId() : meetingInfo.accountId))
                    .userId(String.valueOf(isBA() ? meetingInfo.accountId : participant.getUserId()))
                    .callId(meetingInfo.getMeetingId())
                    .baId(meetingInfo.getBaId())
                    .isBA(isBA())
                    .send();
        } catch (Throwable tr) {
            Log.error(TAG, "" + tr);
        }
    }

    /**
     * The callback's Boolean is the mic state that resulted. The button is activated when muted,
     * the icons are redrawn, and the server media state is updated with the current camera.
     */
    private void setMicEnabled(final boolean enable) {
        if (cameraCtrlRef.get() == null) {
            return;
        }
        rtcSession.setMicEnabled(enable, new Callback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((Boolean) result);
            }

            @Override
            public void onFailure(Object result) {
                handleFailure((Void) result);
            }

            public void handleSuccess(Boolean result) {
                if (!result) {
                    showStatusMessage(R.string.microphone_muted);
                } else {
                    showStatusMessage(R.string.microphone_unmuted);
                }

                muteButton.setActivated(!enable);
                updateCameraOffViews(rtcSession.isCameraEnabled(), enable, statusParticipant);
                FutureHelper.addCallback(getState().updateMedia(rtcSession.isCameraEnabled(), result.booleanValue()), new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer updated) {
                    }

                    @Override
                    public void onFailure(Throwable tr) {
                        VideoConsultationUtility.Logger.info(TAG, "updateMedia fail at setMicrophoneEnable: " + tr);
                    }
                });
            }

            public void handleFailure(Void nothing) {
                showStatusMessage(R.string.more_error);
            }
        });
    }

    /**
     * On success the preview layout is re-applied for the new camera state, the camera preview
     * starts or stops, the switch-camera button follows, and the server media state is updated
     * with the current mic.
     */
    private void setCameraEnabled(boolean enable) {
        final CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            return;
        }
        rtcSession.setCameraEnabled(enable, new Callback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((Boolean) result);
            }

            @Override
            public void onFailure(Object result) {
                handleFailure((Void) result);
            }

            public void handleSuccess(Boolean result) {
                applyPreviewStatus(previewStatus, result.booleanValue());
                noCamButton.setActivated(!result);
                if (result) {
                    cameraCtrl.startPreview();
                } else {
                    cameraCtrl.stopPreview();
                }

                updateSwitchCameraButton(result);

                FutureHelper.addCallback(getState().updateMedia(result.booleanValue(), rtcSession.isMicEnabled()),
                        new FutureCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer updated) {
                            }

                            @Override
                            public void onFailure(Throwable tr) {
                                DoNetworkManager.getInstance().logError(TAG, "[onFailure]updateMedia:" + tr);
                            }
                        });
            }

            // With the camera off the switch-camera button is grayed and ignores taps.
            private void updateSwitchCameraButton(Boolean cameraOn) {
                switchCamButton.setClickable(cameraOn);
                if (cameraOn) {
                    switchCamButton.setColorFilter(null);
                } else {
                    switchCamButton.setColorFilter(Color.GRAY);
                }
            }

            public void handleFailure(Void nothing) {
                showStatusMessage(R.string.more_error);
            }
        });
    }

    /**
     * With a makeup mode set, effects are rebuilt from that mode through PanelDataCenter lookups;
     * otherwise from the feature event types that remain after removing REMOVED_EVENTS.
     */
    @Override
    void resetEffects() {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (cameraCtrl == null) {
            return;
        }

        EffectSettings effectSettings = cameraCtrl.getEffectSettings();
        Collection eventTypes = new ArrayList<>(ApplyEffectCtrl.ALL_EVENTS);
        eventTypes.removeAll(ApplyEffectCtrl.REMOVED_EVENTS);

        effectSettings.set(MakeupSpecManager.getInstance().getMakeupMode() != YMKPrimitiveData.MakeupMode.NONE
                ? effectSettings.edit().mode(MakeupSpecManager.getInstance().getMakeupMode(), PanelDataCenter::lookup).build()
                : effectSettings.edit().buildForFeatures(eventTypes, MakeupSpecManager.getInstance()));
    }

    private void hideCameraOffViews() {
        mainPreviewOffMask.setVisibility(View.GONE);
        cameraOffOthersAvatar.setVisibility(View.INVISIBLE);
        subPreviewMuteIcon.setVisibility(View.GONE);
        subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * In SWITCHED, with the remote video on the main view, the main mask follows the other side's
     * camera while the avatar and mute icons follow the local camera and mic; NORMAL does the
     * opposite. When the mic in question is off, the full mute icon shows if its camera is off,
     * otherwise the small one.
     */
    private void updateCameraOffViews(boolean isCamOn, boolean isMicOn, DoNetworkCall.CallStatusParticipant callStatusParticipant) {
        statusParticipant = callStatusParticipant;
        // The other side's camera and mic flags come from hasFirstStream and hasSecondStream on
        // its media status; with no status both count as off.
        final boolean isOthersCamOn = callStatusParticipant != null && MeetingStates.hasFirstStream(callStatusParticipant.getMediaStatus());
        final boolean isOthersMicOn = callStatusParticipant != null && MeetingStates.hasSecondStream(callStatusParticipant.getMediaStatus());

        bothCamerasOff = !isOthersCamOn && !isCamOn;
        updateNameLabels();

        switch (previewStatus) {
            case SWITCHED:
                mainPreviewOffMask.setVisibility(isOthersCamOn ? View.GONE : View.VISIBLE);
                cameraOffOthersAvatar.setVisibility(isCamOn ? View.INVISIBLE : View.VISIBLE);
                subPreviewMuteIcon.setVisibility(View.GONE);
                subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);

                if (!isMicOn) {
                    subPreviewMuteIcon.setVisibility(!isCamOn ? View.VISIBLE : View.GONE);
                    subPreviewMuteOnlyIcon.setVisibility(!isCamOn ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            case NORMAL:
                mainPreviewOffMask.setVisibility(isCamOn ? View.GONE : View.VISIBLE);
                cameraOffOthersAvatar.setVisibility(isOthersCamOn ? View.INVISIBLE : View.VISIBLE);
                subPreviewMuteIcon.setVisibility(View.GONE);
                subPreviewMuteOnlyIcon.setVisibility(View.INVISIBLE);

                if (!isOthersMicOn) {
                    subPreviewMuteIcon.setVisibility(!isOthersCamOn ? View.VISIBLE : View.GONE);
                    subPreviewMuteOnlyIcon.setVisibility(!isOthersCamOn ? View.INVISIBLE : View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The mask and web component move between the back and front containers. The old container is
     * emptied first because a view cannot be added while it still has a parent.
     */
    private void moveOverlaysToMain() {
        if (mainPreviewOffMask.getParent() == mainBackPreviewOffMaskContainer) {
            return;
        }
        mainForePreviewOffMaskContainer.removeAllViews();
        postOverlayMove(addOverlaysToMainTask);
    }

    private void moveOverlaysToPip() {
        if (mainPreviewOffMask.getParent() == mainForePreviewOffMaskContainer) {
            return;
        }
        mainBackPreviewOffMaskContainer.removeAllViews();
        postOverlayMove(addOverlaysToPipTask);
    }

    /**
     * Cancels the opposite pending move so only the latest request runs.
     */
    private void postOverlayMove(Runnable runnable) {
        AppContext.removeCallbacks(addOverlaysToMainTask);
        AppContext.removeCallbacks(addOverlaysToPipTask);
        AppContext.runOnUiThread(runnable);
    }

    private void addOverlaysToMain() {
        mainBackPreviewOffMaskContainer.addView(mainPreviewOffMask);
        mainBackPreviewOffMaskContainer.addView(webViewComponent);
    }

    private void addOverlaysToPip() {
        mainForePreviewOffMaskContainer.addView(mainPreviewOffMask);
        mainForePreviewOffMaskContainer.addView(webViewComponent);
    }

    private void setPreviewStatus(PreviewStatus newPreviewStatus) {
        applyPreviewStatus(newPreviewStatus, rtcSession.isCameraEnabled());
    }

    /**
     * Switches which video is on the main view. When a swap is needed the surface is made
     * transparent, the RTC output switched, and 100 ms later the camera view is resized, while the
     * overlays move to match. Without a swap only the camera-off views are redrawn.
     */
    private void applyPreviewStatus(PreviewStatus newPreviewStatus, boolean currentCam) {
        if (cameraCtrlRef.get() == null) {
            return;
        }
        previewStatus = newPreviewStatus;
        hideCameraOffViews();

        switch (previewStatus) {
            case SWITCHED:
                // SWITCHED needs a swap only while the local camera is on the main view, and
                // NORMAL only while it is not.
                if (rtcSession.isLocalOnMain()) {
                    surfaceAlpha.hide();
                    rtcSession.showRemoteOnMain();
                    AppContext.postDelayed(() -> showRemotePreview(), 100L);
                    moveOverlaysToPip();
                } else {
                    updateCameraOffViews(currentCam, rtcSession.isMicEnabled(), statusParticipant);
                }
                mainPreviewMaskText.setText(String.format(Globals.getInstance().getString(R.string.others_camera_is_off), getOtherName()));
                break;
            case NORMAL:
                if (!rtcSession.isLocalOnMain()) {
                    surfaceAlpha.hide();
                    AppContext.postDelayed(() -> showLocalPreview(), 100L);
                    moveOverlaysToMain();
                } else {
                    updateCameraOffViews(currentCam, rtcSession.isMicEnabled(), statusParticipant);
                }
                mainPreviewMaskText.setText(R.string.your_camera_is_off);
                break;
            default:
                break;
        }
        updateEffectButton();
    }

    /**
     * Restores the full-screen camera and makes the surface visible once it reports the full
     * screen width, or after the timeout.
     */
    private void showLocalPreview() {
        resetCameraLayout();
        surfaceAlpha.showWhenSized(surfaceSize.sizes(), true);
        rtcSession.showLocalOnMain();
        subPreviewArea.setBackgroundResource(R.drawable.img_1to1_consult_shadow);
        remoteViewPanel0.setAlpha(1.0F);
        remoteViewPanel1.setAlpha(0.0F);
        cameraOverlayGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the camera view onto the picture-in-picture and shows the surface once it reports a
     * width other than the screen's.
     */
    private void showRemotePreview() {
        attachCameraToPip();
        surfaceAlpha.showWhenSized(surfaceSize.sizes(), false);
        subPreviewArea.setBackground(null);
        remoteViewPanel0.setAlpha(0.0F);
        remoteViewPanel1.setAlpha(1.0F);
        cameraOverlayGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Removing the layout listener stops later picture-in-picture moves from resizing the
     * full-screen camera.
     */
    private void resetCameraLayout() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mainPreviewContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;
        mainPreviewContainer.setLayoutParams(layoutParams);
        mainPreviewContainer.setBackground(null);
        mainPreviewContainer.setPadding(0, 0, 0, 0);
        subPreviewArea.removeOnLayoutChangeListener(pipLayoutListener);
    }

    private void attachCameraToPip() {
        alignCameraToPip();
        mainPreviewContainer.setBackgroundResource(R.drawable.img_1to1_consult_shadow);
        subPreviewArea.addOnLayoutChangeListener(pipLayoutListener);
    }

    /**
     * Copies the picture-in-picture bounds to the camera container: a 300 by 400 view at left 700,
     * top 120 gives a 300 by 400 container with those margins.
     */
    private void alignCameraToPip() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mainPreviewContainer.getLayoutParams();
        layoutParams.width = subPreviewArea.getWidth();
        layoutParams.height = subPreviewArea.getHeight();
        layoutParams.topMargin = subPreviewArea.getTop();
        layoutParams.leftMargin = subPreviewArea.getLeft();
        mainPreviewContainer.setLayoutParams(layoutParams);
    }

    private void onPipLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        alignCameraToPip();
    }

    /**
     * Advisors use the caller's name when one is known; otherwise the shown name of the other side
     * is used.
     */
    private CharSequence getOtherName() {
        if (isBA() && !TextUtils.isEmpty(meetingInfo.callerName)) {
            return meetingInfo.callerName;
        }
        return othersName.getText();
    }

    private void hideTeachingModeLabel() {
        teachingModeMessageText.setVisibility(View.GONE);
    }

    @Override
    RenderTarget getPreviewFilter() {
        return rtcSession.getRenderTarget();
    }

    @Override
    FrameConsumer<? super com.cyberlink.clgpuimage.GpuFrames.Frame> getCameraCallback() {
        return rtcSession.getFrameConsumer();
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
        rtcSession.onStart();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        applyPendingUpdate();
    }

    /**
     * Applies the media state recorded at pause, with the callback from completeJoin if one was
     * deferred, and stops the preview when the camera should stay off. The pending state is
     * cleared even when the camera controller is gone.
     */
    private void applyPendingUpdate() {
        CameraCtrl cameraCtrl = cameraCtrlRef.get();
        if (hasPendingUpdate && pendingUpdate != null && cameraCtrl != null) {
            ListenableFuture updateMediaFuture = getState().updateMedia(pendingUpdate.camera, pendingUpdate.mic);
            if (pendingUpdate.callback != null) {
                FutureHelper.addCallback(updateMediaFuture, pendingUpdate.callback);
            }

            if (!pendingUpdate.camera) {
                cameraCtrl.stopPreview();
            }
        }

        pendingUpdate = null;
        hasPendingUpdate = false;
    }

    @Override
    public void onActivityPause() {
        // Before joining there is no media state on the server to change.
        if (joined) {
            deferMediaUpdate(rtcSession.isCameraEnabled(), rtcSession.isMicEnabled(), null);
        }

        super.onActivityPause();
    }

    /**
     * Replaces any earlier pending update. A callback deferred by completeJoin is dropped if a
     * later pause records a new update first.
     */
    private void deferMediaUpdate(boolean camera, boolean mic, FutureCallback<Integer> callback) {
        hasPendingUpdate = true;
        pendingUpdate = new PendingUpdate();
        PendingUpdate update = pendingUpdate;
        update.camera = camera;
        update.mic = mic;
        update.callback = callback;
        // Turn the camera off while paused, the pending update is applied on resume.
        getState().updateMedia(false, rtcSession.isMicEnabled());
    }

    /**
     * Stops phone state listening, disposes the state with match notification, disconnects
     * messages, clears the live makeup cache, releases RTC and audio, then lets the base class
     * clean up.
     */
    @Override
    public void onActivityDestroy() {
        Log.debug(TAG, "onDestroy");
        stopListeningPhoneState();
        leaveState(true);
        messageHelper.disconnect();
        unregisterMessageHandler(LookMessage.class, lookMessageListener);
        LiveMakeupCache.clear();
        rtcSession.release();
        dismissPhoneCallPanel();
        stopAudio();
        super.onActivityDestroy();
    }

    @Override
    public void startPreview() {
        rtcSession.startCamera();
    }

    @Override
    public void releaseCamera() {
        rtcSession.stopCamera();
    }

    @Override
    public boolean isPreviewRunning() {
        return !ended && rtcSession.isCameraEnabled();
    }

    @Override
    public boolean isCameraReady() {
        return joined && !ended;
    }

    @Override
    boolean isLocalVideoOn() {
        return rtcSession.isCameraEnabled();
    }

    @Override
    boolean isSwitchingCamera() {
        return previewStatus == PreviewStatus.SWITCHED;
    }

    @Override
    void showCallControls() {
        setControlsVisible(true);
    }

    @Override
    void hideCallControls() {
        setControlsVisible(false);
    }

    @Override
    void refreshCallControls() {
        updateEndCallButton();
        updateEffectButton();
    }

    /** A look picked in the products panel is applied: the panel closes. */
    @Override
    public void onLookSelected(String lookGuid) {
        hideProductsPanel();
        onLookApplied();
    }

    /** A look's checkout page opens in the call's web view. */
    @Override
    public void onLookCheckout(String checkoutUrl) {
        openWebView(checkoutUrl);
    }

    @Override
    void onProductAction(SkuUnit2 sku, int index) {
    }

    /**
     * Resets to NONE so later dismiss and setStatus calls are harmless.
     */
    private void dismissPhoneCallPanel() {
        phoneCallPanel.dismiss();
        phoneCallPanel = PhoneCallPanelDialog.NONE;
    }

    private void startAudio() {
        RTCAudioManager manager = audioManager;
        if (manager == null) {
            return;
        }
        manager.start();
    }

    /**
     * Clearing the field makes stopAudio idempotent and stops startAudio from restarting the
     * manager after this.
     */
    private void stopAudio() {
        RTCAudioManager manager = audioManager;
        if (manager != null) {
            manager.stop();
            audioManager = null;
        }
    }

    /**
     * Multiple sub items count only when the first one is selected: three sub items at index 0
     * gives true, at index 1 false.
     */
    @Override
    public void onSubItemSelected(SkuMetadata template, int subItemIndex) {
        hasMultipleSubItems = subItemIndex == 0 && template.getSubItems().size() > 1;
        updatePipLayout();
    }

    /**
     * The first RTC token and room start the consultation; later ones go to the current state,
     * where JoinedState and TransferCallState use them to rejoin or transfer.
     */
    @Override
    public void onRtcReady(String rtcToken, String rtcRoom) {
        Log.debug(TAG, "onRtcReady");

        if (getState() == MeetingStates.INITIAL) {
            startConsult(meetingInfo.startType, rtcToken, rtcRoom);
        } else {
            getState().handleRtcReady(rtcToken, rtcRoom);
        }
    }

    @Override
    public void onStreamingReady() {
        Log.debug(TAG, "onStreamingReady");
        streamingReadySubject.onNext(Boolean.TRUE);
    }

    @Override
    public void onLowBandwidth() {
        Log.debug(TAG, "onLowBandwidth");
        showStatusMessage(R.string.poor_connection);
    }

    /**
     * For error -20 the network state is logged on an io thread and, if no rejoin is pending, the
     * current camera and mic are saved, the camera stopped and a restore action recorded. The
     * state then handles the error; JoinedState disposes a running rejoin so a fresh one is
     * scheduled from its next poll.
     */
    @Override
    public void onRtcError(int errorCode, String errorDescription) {
        VideoConsultationUtility.Logger.info(TAG, "onRtcError:" + errorDescription + "(" + errorCode + ")");
        ToastUtils.show("onRtcError:" + errorDescription + "(" + errorCode + ")");

        if (errorCode == -20) {
            Completable.fromAction(() -> logNetworkState())
                    .doOnError(throwable -> onPingLogFailed(throwable))
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe();

            // A second -20 while a rejoin is pending keeps the first saved media state instead of
            // saving the stopped camera.
            if (pendingAction == NO_PENDING_ACTION) {
                final boolean currentCam = rtcSession.isCameraEnabled();
                final boolean currentMic = rtcSession.isMicEnabled();
                rtcSession.stopCamera();
                pendingAction = new PendingAction(currentCam, currentMic, () -> restoreMedia(currentCam, currentMic));
            }
        }

        getState().handleRtcError(errorCode);
    }

    private void logNetworkState() throws Exception {
        pingNetworkLog();
        logConnectivity();
    }

    private static void onPingLogFailed(Throwable throwable) throws Exception {
        DoNetworkManager.getInstance().logError(TAG, "ping log fail" + throwable);
    }

    /**
     * Restores the media saved at the error: a camera that was on is restarted, one that was off
     * is switched off through the normal path, and a muted mic is muted again. Returning TRUE
     * marks the rejoin chain as done.
     */
    private Boolean restoreMedia(boolean currentCam, boolean currentMic) throws Exception {
        if (currentCam) {
            rtcSession.startCamera();
        } else {
            setCameraEnabled(false);
        }

        if (!currentMic) {
            setMicEnabled(false);
        }

        return Boolean.TRUE;
    }

    @Override
    public void onStatInfo(Map<String, Integer> stat) {
        Log.verbose(TAG, "onStatInfo:" + stat);
    }

    @Override
    public void onQosInfo(Map<String, Integer> qos) {
        Log.verbose(TAG, "onQosInfo:" + qos);

        // Frame rate adapts to the reported quality index only when the test configuration enables
        // it.
        if (TestConfigHelper.getInstance().isEnableAdaptiveCameraFpsByQvi()) {
            applyQvi(qos);
        }
    }

    /**
     * Runs the system ping with three packets and logs its combined output, read one byte at a
     * time as characters. It blocks, so it is called from the io scheduler; the process is
     * destroyed in the finally block.
     */
    private static void pingNetworkLog() {
        try {
            DoNetworkManager.getInstance().logInfo(TAG, "start ping");
            Process process = new ProcessBuilder()
                    .command("/system/bin/ping", "-c 3", "8.8.8.8")
                    .redirectErrorStream(true)
                    .start();

            try {
                StringBuilder result = new StringBuilder();
                InputStream in = process.getInputStream();
                int currentByte;
                while ((currentByte = in.read()) != -1) {
                    result.append((char) currentByte);
                }
                in.close();

                Log.debug(TAG, "[pingNetworkLog] result :" + result);
                DoNetworkManager.getInstance().logInfo(TAG, "[pingNetworkLog] result:" + result);
            } catch (Exception e) {
                DoNetworkManager.getInstance().logError(TAG, "[pingNetworkLog] fail" + e);
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            DoNetworkManager.getInstance().logError(TAG, "[pingNetworkLog] fail" + e);
        }
    }

    private void logConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                VideoConsultationUtility.Logger.info(TAG, "[connectivityManagerLogger] " + networkInfo);
                return;
            }
        }
        VideoConsultationUtility.Logger.info(TAG, "[connectivityManagerLogger] Log failed.");
    }

    /**
     * Maps the "qvi" value to a frame rate: 300 gives 10 fps, an unknown value gives the DEFAULT
     * entry, 600, at 20 fps. A missing key changes nothing.
     */
    private void applyQvi(Map<String, Integer> qos) {
        Integer index = qos.get("qvi");
        if (index != null) {
            QVI qvi = QVI.of(index);
            Log.debug(TAG, "QVI index=" + index + ", fps=" + qvi.fps);

            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl != null) {
                cameraCtrl.setFrameRate(qvi.fps);
            }
        }
    }

    @Override
    void onPreviewSizeChanged(int width, int height) {
        surfaceSize.update(width, height);
    }

    private void listenPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopListeningPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Shows one exit dialog at a time. Pressing OK leaves with the given code, which the callers
     * here pass as 1.
     */
    private void showExitDialog(CharSequence message, final int exitCode) {
        if (exitDialog == null && passChecker.pass()) {
            exitDialog = new AlertDialog.Builder(activity)
                    .plainStyle()
                    .messageText(message)
                    .positiveButton(R.string.dialog_Ok, (dialogInterface, which) -> onExitDialogOk(exitCode, dialogInterface, which))
                    .modal()
                    .show();
            exitDialog.setCancelable(false);
        }
    }

    private void onExitDialogOk(int exitCode, DialogInterface dialogInterface, int which) {
        AlertDialog dialog = exitDialog;
        if (dialog != null && dialog.isShowing()) {
            exitDialog.dismiss();
        }
        leaveConsult(exitCode, "AppClose");
    }

    /**
     * Logs the product list show event only while the products container is visible.
     */
    @Override
    public void logProductListShow() {
        if (productsContainer != null && productsContainer.getVisibility() == View.VISIBLE) {
            new YMKOneToOneProductList.Builder()
                    .configure(builder -> fillProductListShow(builder))
                    .send(YMKOneToOneProductList.Operation.SHOW);
        }
    }

    private void fillProductListShow(YMKOneToOneProductList.Builder builder) throws Exception {
        builder.baUserId = String.valueOf(getBeautyAdvisorId());
        builder.baId = meetingInfo.getBaId();
        builder.callId = meetingInfo.getMeetingId();
        builder.userId = String.valueOf(meetingInfo.accountId);
        builder.isBA = meetingInfo.isBA;
    }

    @Override
    public void onAddToCart(String productId) {
        new YMKOneToOneProductList.Builder()
                .configure(builder -> fillAddToCart(productId, builder))
                .send(YMKOneToOneProductList.Operation.ADD_CART);
    }

    private void fillAddToCart(String productId, YMKOneToOneProductList.Builder builder) throws Exception {
        builder.baUserId = String.valueOf(getBeautyAdvisorId());
        builder.baId = meetingInfo.getBaId();
        builder.callId = meetingInfo.getMeetingId();
        builder.userId = String.valueOf(meetingInfo.accountId);
        builder.productId = productId;
        builder.isBA = meetingInfo.isBA;
    }

    @Override
    public void onProductShown(String productId) {
        new YMKOneToOneProductList.Builder()
                .configure(builder -> fillProductShown(productId, builder))
                .send(YMKOneToOneProductList.Operation.PRODUCT_SHOW);
    }

    private void fillProductShown(String productId, YMKOneToOneProductList.Builder builder) throws Exception {
        builder.baUserId = String.valueOf(getBeautyAdvisorId());
        builder.baId = meetingInfo.getBaId();
        builder.callId = meetingInfo.getMeetingId();
        builder.userId = String.valueOf(meetingInfo.accountId);
        builder.productId = productId;
        builder.isBA = meetingInfo.isBA;
    }

    /**
     * The advisor's id is the own account id on the advisor side and the other user's id on the
     * user side.
     */
    @Override
    long getBeautyAdvisorId() {
        return isBA() ? meetingInfo.accountId : meetingInfo.getOtherUserId();
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    /**
     * Maps a quality index to a camera frame rate.
     */
    public enum QVI {
        I_100(100, 5),
        I_200(200, 10),
        I_300(300, 10),
        I_400(400, 15),
        I_500(500, 15),
        I_600(600, 20);

        public static final QVI DEFAULT = QVI.I_600;

        final int index;
        final int fps;

        QVI(int index, int fps) {
            this.index = index;
            this.fps = fps;
        }

        /**
         * Linear search by exact index; values between entries, such as 250, fall back to DEFAULT.
         */
        static QVI of(int index) {
            for (QVI qvi : values()) {
                if (qvi.index == index) {
                    return qvi;
                }
            }

            return DEFAULT;
        }
    }

    /**
     * A going-off-hook phone call ends the consultation with 801 after stopping audio. The weak
     * reference keeps the telephony registration from holding the control alive.
     */
    private static class CallStateListener extends PhoneStateListener {
        private final WeakReference<VideoConsultationUIControl> controlRef;

        private CallStateListener(VideoConsultationUIControl control) {
            controlRef = new WeakReference<>(control);
        }

        @Override
        public void onCallStateChanged(int callState, String phoneNumber) {
            VideoConsultationUIControl control = controlRef.get();
            if (control == null) {
                return;
            }
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                DoNetworkManager.getInstance()
                        .logInfo(TAG, "[onCallStateChanged] receive a real phone call, leave consult!");
                ToastUtils.show("Leave consult, because receive a real phone call");
                control.stopAudio();
                control.leaveConsult(801, "AppClose");
            }
        }
    }

    /**
     * Keeps the camera surface transparent until it has the expected width, or at most two seconds.
     */
    private static final class SurfaceAlphaController {
        private final Size emptySize = new Size(-1, -1);
        private Disposable disposable = Disposables.disposed();
        private final GLSurfaceView surfaceView;
        private final int screenWidth;

        SurfaceAlphaController(GLSurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            screenWidth = AppContext.get().getResources().getDisplayMetrics().widthPixels;
        }

        /**
         * Waits for the first size that matches the target, or for a 2 second timer, whichever
         * emits first because of ambWith, and then restores the alpha. doFinally restores it on
         * timeout or error too. A new call disposes the previous wait.
         */
        void showWhenSized(Observable<Size> sizes, boolean fullWidth) {
            disposable.dispose();
            disposable = sizes.filter(size -> matches(fullWidth, size))
                    .take(1L)
                    .ambWith(Observable.timer(2L, TimeUnit.SECONDS).map(tick -> onTimeout(tick)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> show())
                    .subscribeWith(ConsumerObservers.of(size -> onSize(size)));
        }

        /**
         * The full-screen layout waits for the screen width, the picture-in-picture for any other
         * width. With a 1080 pixel screen, 1080 matches the first and 360 matches the second.
         */
        private boolean matches(boolean fullWidth, Size size) throws Exception {
            return fullWidth && size.getWidth() == screenWidth || !fullWidth && size.getWidth() != screenWidth;
        }

        private Size onTimeout(Long tick) throws Exception {
            return emptySize;
        }

        private void onSize(Size size) throws Exception {
            show();
        }

        /**
         * Posted through the GL thread's queue and then to the UI thread, so the alpha is restored
         * after the GL events queued before it.
         */
        private void show() {
            surfaceView.queueEvent(() -> showOnUiThread());
        }

        private void showOnUiThread() {
            AppContext.runOnUiThread(() -> makeVisible());
        }

        private void makeVisible() {
            surfaceView.setAlpha(1.0F);
        }

        void hide() {
            surfaceView.setAlpha(0.0F);
        }
    }

    /**
     * Publishes the preview surface size when it changes. The subject does not replay, so a waiter
     * subscribing after the size already matches relies on the 2 second timeout.
     */
    private static final class SurfaceSizeHolder {
        private volatile int width;
        private volatile int height;
        private final Subject<Size> sizeSubject = PublishSubject.<Size>create().toSerialized();

        /**
         * Repeated sizes are dropped, so only real changes reach the waiters.
         */
        void update(int newWidth, int newHeight) {
            if (width != newWidth || height != newHeight) {
                width = newWidth;
                height = newHeight;
                sizeSubject.onNext(new Size(newWidth, newHeight));
            }
        }

        Observable<Size> sizes() {
            return sizeSubject;
        }
    }

    /**
     * Places the picture-in-picture with constraint layout params, where 0 is the parent and -1
     * clears a constraint.
     */
    final class PreviewLayoutHelper {
        void alignTopStart() {
            ConstraintLayout.LayoutParams layoutParams = getPipLayoutParams();
            layoutParams.topToBottom = R.id.top_others_name_align_space;
            layoutParams.startToStart = 0;
            layoutParams.endToEnd = -1;
            layoutParams.bottomToBottom = -1;
            subPreviewArea.setLayoutParams(layoutParams);
            // At the top start the call controls show; at the top end they are hidden.
            setControlsVisible(true);
        }

        void alignTopEnd() {
            ConstraintLayout.LayoutParams layoutParams = getPipLayoutParams();
            layoutParams.topToBottom = R.id.top_others_name_align_space;
            layoutParams.startToStart = -1;
            layoutParams.endToEnd = 0;
            layoutParams.bottomToBottom = -1;
            subPreviewArea.setLayoutParams(layoutParams);
            setControlsVisible(false);
        }

        void alignBottomEnd() {
            ConstraintLayout.LayoutParams layoutParams = getPipLayoutParams();
            layoutParams.topToBottom = -1;
            layoutParams.startToStart = -1;
            layoutParams.endToEnd = 0;
            layoutParams.bottomToBottom = 0;
            subPreviewArea.setLayoutParams(layoutParams);
        }

        private ConstraintLayout.LayoutParams getPipLayoutParams() {
            return (ConstraintLayout.LayoutParams) subPreviewArea.getLayoutParams();
        }
    }

    /**
     * Media state to apply on resume, and the callback to run when that update finishes.
     */
    private static class PendingUpdate {
        boolean camera;
        boolean mic;
        FutureCallback<Integer> callback;
    }

    /**
     * Asks for the opposite of the current camera state; the result arrives in setCameraEnabled's
     * callback.
     */
    private class CameraToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setCameraEnabled(!rtcSession.isCameraEnabled());
            onCallOperation(!rtcSession.isCameraEnabled() ? YMKOneToOneDuringTheCallEvent.Operation.TURN_ON_CAM
                    : YMKOneToOneDuringTheCallEvent.Operation.TURN_OFF_CAM);
        }
    }

    /**
     * While a web page is open a tap closes it instead of swapping the views.
     */
    private class PipSwitchClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_PIP);
            if (isWebViewOpened()) {
                closeWebView();
                return;
            }
            setPreviewStatus(previewStatus.next());
        }
    }

    private enum PreviewStatus {
        NORMAL {
            @Override
            PreviewStatus next() {
                return SWITCHED;
            }
        },
        SWITCHED {
            @Override
            PreviewStatus next() {
                return NORMAL;
            }
        };

        abstract PreviewStatus next();
    }

    /**
     * Asks for the opposite of the current mic state; the result arrives in setMicEnabled's
     * callback.
     */
    private class MuteToggleClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setMicEnabled(!rtcSession.isMicEnabled());
            onCallOperation(!rtcSession.isMicEnabled() ? YMKOneToOneDuringTheCallEvent.Operation.UNMUTE
                    : YMKOneToOneDuringTheCallEvent.Operation.MUTE);
        }
    }

    /**
     * Opens the product panel. An advisor in teaching mode gets the remote video on the main view,
     * anyone else the local camera.
     */
    private class PanelOpenClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CameraCtrl cameraCtrl = cameraCtrlRef.get();
            if (cameraCtrl == null) {
                return;
            }
            onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.PANEL);
            showProvidedCategoriesPanel();
            cameraCtrl.showPanel();
            if (isBA() && isTeachingMode()) {
                setPreviewStatus(PreviewStatus.SWITCHED);
            } else {
                setPreviewStatus(PreviewStatus.NORMAL);
            }
        }
    }

    /**
     * Closes the products panel first. Otherwise, for an advisor with the camera panel open and no
     * visible close button, it ends the teaching mode layout.
     */
    private class LivePanelCloseClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (hideProductsPanel()) {
                return;
            }
            if (isBA() && cameraPanelContainer.getVisibility() == View.VISIBLE) {
                View closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
                if (closeButtonContainer == null || closeButtonContainer.getVisibility() != View.VISIBLE) {
                    onTeachingModeEnded();
                }
            }
        }
    }

    /**
     * Leaves with mode 0 at once, without the confirmation used by the main end-call button.
     */
    private class DeclineClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            VideoConsultationUtility.Logger.info(TAG, "OnDeclineButtonClick clicked");
            leaveConsult(0, "UserClose");
        }
    }

    /**
     * Camera and microphone state to restore after a rejoin.
     */
    private static class PendingAction {
        /**
         * Camera and mic state to send with updateMedia after the rejoin, followed by running
         * action.
         */
        private final boolean camera;
        private final boolean mic;
        private final Callable<Boolean> action;

        PendingAction(boolean camera, boolean mic, Callable<Boolean> action) {
            this.camera = camera;
            this.mic = mic;
            this.action = action;
        }
    }

    /**
     * Final state after JoinedState. It cannot move on: both hooks fail.
     */
    private static class CompleteState extends MeetingStates.BaseState {
        CompleteState(MeetingStates.CallInfo callData) {
            super(callData);
        }

        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            return Futures.immediateFailedFuture(new IllegalStateException("CompleteState cannot go next"));
        }

        @Override
        protected MeetingStates.State nextState() {
            throw new IllegalStateException("CompleteState cannot go next");
        }

        @Override
        protected String stateName() {
            return "[CompleteState]";
        }
    }

    /**
     * Live call state for both paths. Its constructor starts the heartbeat and polling messages,
     * fetches the other side's info, emits itself as ready and turns media on. Polling watches the
     * participant; after an RTC error -20 the polling is replaced by a rejoin chain.
     */
    private class JoinedState extends MeetingStates.BaseState {
        private volatile Disposable rejoinDisposable;
        private long lastPollingTime;
        private final PublishSubject<Pair<String, String>> rtcReadySubject = PublishSubject.create();
        private int pollingInterval = 1000;
        private String rtcToken;
        private String rtcRoom;

        JoinedState(MeetingStates.CallInfo callData, int memberId) {
            super(callData);
            scheduleHeartbeat(pollingInterval);
            schedulePolling(500L);
            rtcToken = callData.rtcToken;
            rtcRoom = callData.rtcRoom;
            updateOtherSideParticipantInfo(callData.callId, callData.hostId, memberId);
            stateSubject.onNext(this);
            updateMedia(true, true);
        }

        /**
         * With a rejoin pending, none queued and none running, the rejoin starts in 1 second;
         * otherwise the next poll is queued unless one already is, with a non-positive delay
         * treated as 1000 ms.
         */
        private void schedulePolling(long delay) {
            if (pendingAction != NO_PENDING_ACTION && !handler.hasMessages(MSG_REJOIN_TASK) && rejoinDisposable == null) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_REJOIN_TASK), 1000L);
            } else if (!handler.hasMessages(MSG_JOINED_STATE_POLLING_TASK)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_JOINED_STATE_POLLING_TASK), delay <= 0L ? 1000L : delay);
            }
        }

        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            return Futures.immediateFuture(Boolean.TRUE);
        }

        @Override
        protected MeetingStates.State nextState() {
            MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info).build();
            return new CompleteState(callData);
        }

        /**
         * Ignores empty or unchanged token and room; a new pair is pushed to the rejoin chain,
         * which takes the first pair after it subscribes.
         */
        @Override
        public void handleRtcReady(String newRtcToken, String newRtcRoom) {
            try {
                if (TextUtils.isEmpty(newRtcToken) || TextUtils.isEmpty(newRtcRoom)) {
                    return;
                }
                if (newRtcToken.equals(rtcToken) && newRtcRoom.equals(rtcRoom)) {
                    return;
                }
                rtcToken = newRtcToken;
                rtcRoom = newRtcRoom;
                VideoConsultationUtility.Logger.info(TAG, stateName() + "handleRTCReady:[" + newRtcToken + "] [" + newRtcRoom + "]");
                rtcReadySubject.onNext(new Pair<>(rtcToken, rtcRoom));
            } catch (Throwable tr) {
                VideoConsultationUtility.Logger.error(TAG, stateName() + "Throwable in handleRTCReady: " + tr);
                AppContext.runOnUiThread(() -> leaveWithError());
            }
        }

        private void leaveWithError() {
            leaveConsult(801, "AppClose");
        }

        /**
         * A new -20 during a rejoin disposes it. Its doFinally queues a poll, and that poll's
         * schedulePolling starts a fresh rejoin because pendingAction is still set.
         */
        @Override
        public void handleRtcError(int errorCode) {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "handleRTCError:" + errorCode);
            if (errorCode == -20 && rejoinDisposable != null && !rejoinDisposable.isDisposed()) {
                removeDisposable(rejoinDisposable);
                rejoinDisposable.dispose();
                rejoinDisposable = null;
            }
        }

        /**
         * Polls the call status. Any response restarts the state timer; a null one retries in 1
         * second. While this participant is present and not "leaved", it checks idle time and
         * schedules the next poll from the server interval; otherwise the call ends.
         */
        private void checkCallStatus() {
            lastPollingTime = System.currentTimeMillis();
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.hostId, info.participantId, info.callToken).then(new PromisedTask.Listener() {
                @Override
                protected void onSuccess(Object result) {
                    handleResult((DoNetworkCall.CallStatus) result);
                }

                private void handleResult(DoNetworkCall.CallStatus status) {
                    if (status == null) {
                        schedulePolling(1000L);
                        return;
                    }
                    stateTimer.start();
                    DoNetworkCall.CallStatusParticipant me = status.getParticipant(JoinedState.this.info.participantId);
                    if (me != null && !"leaved".equalsIgnoreCase(me.getState())) {
                        // More than 20 000 ms idle ends the call: mode 1 before joining, 0 after.
                        if (me.getIdleTime() > 20000L) {
                            leaveConsult(!joined ? 1 : 0, "AppClose");
                            return;
                        }
                        updateCameraOffViews(rtcSession.isCameraEnabled(), rtcSession.isMicEnabled(), me);
                        // The server gives the interval in seconds: 3 becomes 3000 ms, also used
                        // by the heartbeat check.
                        pollingInterval = status.getPollingInterval() * 1000;
                        schedulePolling((long) pollingInterval);
                        return;
                    }
                    VideoConsultationUtility.Logger.info(TAG, stateName() + "Participant leaved, enter next state");
                    leaveConsult(!joined ? 1 : 0, "AppClose");
                }

                @Override
                protected void onError(final PromisedTask.TaskError error) {
                    // Error 806 ends the call with that code; after the state timer expires an
                    // exit dialog appears; otherwise the poll is retried in 1 second.
                    if (error != null && error.errorCode == 806) {
                        AppContext.runOnUiThread(() -> leaveWithCode(error));
                        return;
                    }
                    if (stateTimer.isExpired()) {
                        VideoConsultationUtility.Logger.error(TAG, stateName() + "checkCallStatus timeout");
                        AppContext.runOnUiThread(() -> showConnectionError());
                        return;
                    }
                    schedulePolling(1000L);
                }

                private void leaveWithCode(PromisedTask.TaskError error) {
                    leaveConsult(error.errorCode, "AppClose");
                }

                private void showConnectionError() {
                    showExitDialog(AppContext.get().getResources().getString(R.string.check_connection_prompt), 1);
                }
            });
        }

        private void scheduleHeartbeat(long delay) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HEARTBEAT_TASK), delay);
        }

        /**
         * A successful heartbeat restarts the state timer; failures only surface once that timer
         * has expired.
         */
        private void heartbeat() {
            DoNetworkCall.heartbeat(info.isGuest, info.callId, info.hostId, info.participantId, info.callToken).then(new PromisedTask.Callback() {
                @Override
                protected void onSuccess(Object result) {
                    handleResult((Void) result);
                }

                private void handleResult(Void result) {
                    stateTimer.start();
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    if (stateTimer.isExpired()) {
                        VideoConsultationUtility.Logger.error(TAG, stateName() + "heartbeat timeout");
                        AppContext.runOnUiThread(() -> showConnectionError());
                    }
                }

                private void showConnectionError() {
                    showExitDialog(AppContext.get().getResources().getString(R.string.check_connection_prompt), 1);
                }
            });
        }

        /**
         * Heartbeat ticks send a heartbeat only when no poll ran within the interval: with a 3000
         * ms interval and a poll 1200 ms ago the tick just re-arms. The rejoin message leaves the
         * RTC room and waits for the next token and room to rejoin.
         */
        @Override
        protected void onMessage(Message msg) {
            int what = msg.what;
            if (what != MSG_JOINED_STATE_POLLING_TASK) {
                if (what != MSG_REJOIN_TASK) {
                    if (what == MSG_HEARTBEAT_TASK) {
                        long elapsed = System.currentTimeMillis() - lastPollingTime;
                        int interval = pollingInterval;
                        if (elapsed > interval) {
                            heartbeat();
                            scheduleHeartbeat(pollingInterval);
                        } else {
                            scheduleHeartbeat(interval);
                        }
                    }
                } else {
                    heartbeat();
                    VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] start");
                    rtcSession.leaveRoom();
                    // Chain on io threads: first new token and room, blocking server rejoin,
                    // streaming reset, first TRUE streaming signal, media update to the saved
                    // state, then the restore action. Whatever the outcome, doFinally queues a
                    // poll; failure also queues another rejoin in 1 second.
                    rejoinDisposable = rtcReadySubject
                            .subscribeOn(Schedulers.io())
                            .take(1L)
                            .observeOn(Schedulers.io())
                            .doOnNext(pair -> reJoin(pair))
                            .concatMap(pair -> onReJoined(pair))
                            .filter(ready -> isReady(ready))
                            .take(1L)
                            .concatMap(ready -> updateMediaAfterRejoin(ready))
                            .concatMap(result -> runPendingAction(result))
                            .doFinally(() -> onRejoinDisposed())
                            .subscribe(result -> onRejoinSuccess(result),
                                    throwable -> onRejoinFailed(throwable));
                    addDisposable(rejoinDisposable);
                }
            } else {
                checkCallStatus();
            }
        }

        /**
         * Blocks the io thread until the status, rejoin and message offset steps finish, sending
         * heartbeats between them. A failed rejoin cancels the promise with 801, which get() then
         * raises into the Rx chain.
         */
        private void reJoin(final Pair streamingServerInfo) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] rtcReady");
            heartbeat();
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.hostId, info.participantId, info.callToken)
                    .then(new PromisedTask<DoNetworkCall.CallStatus, Void, DoNetworkCall.DownloadMessage>() {
                        @Override
                        protected DoNetworkCall.DownloadMessage run(DoNetworkCall.CallStatus status) {
                            try {
                                heartbeat();
                                MeetingStates.CallInfo callData = JoinedState.this.info;
                                return DoNetworkCall.reJoinCall(callData.isGuest, callData.callId,
                                        (String) streamingServerInfo.first, (String) streamingServerInfo.second,
                                        callData.hostId, callData.participantId, callData.callToken).get();
                            } catch (Throwable throwable) {
                                VideoConsultationUtility.Logger.error(TAG, stateName() + "[MSG_REJOIN_TASK] reJoin fail:" + throwable);
                                cancel(801);
                                return null;
                            }
                        }
                    }).then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.DownloadMessage downloadMessage) {
                            heartbeat();
                            messageHelper.sendOffset(downloadMessage.getMsgOffset());
                            return null;
                        }
                    }).get();
        }

        /**
         * After the server rejoin, streaming is reset and the chain waits on the streaming subject
         * for the next ready signal.
         */
        private ObservableSource<Boolean> onReJoined(Pair streamingServerInfo) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] Do api reJoin success");
            rtcSession.resetStreaming();
            return streamingReadySubject;
        }

        private boolean isReady(Boolean streamingReady) throws Exception {
            return streamingReady;
        }

        private ObservableSource<Integer> updateMediaAfterRejoin(Boolean ready) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] streamingServerReady ");
            heartbeat();
            return Observable.fromFuture(updateMedia(pendingAction.camera, pendingAction.mic), Schedulers.io());
        }

        private ObservableSource<Boolean> runPendingAction(Integer result) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] updateMedia success");
            heartbeat();
            return Observable.fromCallable(pendingAction.action);
        }

        private void onRejoinDisposed() throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] dispose");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_JOINED_STATE_POLLING_TASK), 1000L);
        }

        /**
         * Clears the pending action so later polls go back to normal polling, and queues the next
         * poll.
         */
        private void onRejoinSuccess(Boolean result) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_REJOIN_TASK] success");
            pendingAction = NO_PENDING_ACTION;
            removeDisposable(rejoinDisposable);
            rejoinDisposable = null;
            handler.sendMessageDelayed(handler.obtainMessage(MSG_JOINED_STATE_POLLING_TASK), 1000L);
        }

        private void onRejoinFailed(Throwable throwable) throws Exception {
            VideoConsultationUtility.Logger.error(TAG, stateName() + "[MSG_REJOIN_TASK] fail, throwable: " + throwable);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_REJOIN_TASK), 1000L);
        }

        @Override
        protected String stateName() {
            return "[JoinedState]";
        }
    }

    /**
     * Callee path when confirming the join returned no download message. It leaves the current
     * call and the RTC room, waits for a new token and room, looks up the call it was moved to,
     * pre-joins it and, once streaming is ready, moves on, normally to JoinedState.
     */
    private class TransferCallState extends MeetingStates.BaseState {
        private MeetingStates.CallInfo.Builder dataBuilder;
        private DoNetworkCall.DownloadMessage downloadMessage;
        private String rtcToken;
        private String rtcRoom;
        private int memberId;
        private final PublishSubject<Pair<String, String>> rtcReadySubject = PublishSubject.create();

        TransferCallState(MeetingStates.CallInfo callData) {
            super(callData);
            // The transfer starts 100 ms after the state is created.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CALLEE_TRANSFER_CALL_TASK), 100L);
        }

        /**
         * A new, non-empty token and room mark the call as transferred in dataBuilder, which
         * beforeGoNext and nextState build from, and trigger the transfer chain.
         */
        @Override
        public void handleRtcReady(String newRtcToken, String newRtcRoom) {
            try {
                if (TextUtils.isEmpty(newRtcToken) || TextUtils.isEmpty(newRtcRoom)) {
                    return;
                }
                if (newRtcToken.equals(rtcToken) && newRtcRoom.equals(rtcRoom)) {
                    return;
                }
                VideoConsultationUtility.Logger.info(TAG, stateName() + "handleRTCReady:[" + newRtcToken + "] [" + newRtcRoom + "]");
                rtcToken = newRtcToken;
                rtcRoom = newRtcRoom;
                dataBuilder = new MeetingStates.CallInfo.Builder(info)
                        .transferred(true)
                        .rtcToken(newRtcToken)
                        .rtcRoom(newRtcRoom);
                rtcReadySubject.onNext(new Pair<>(rtcToken, rtcRoom));
            } catch (Throwable tr) {
                VideoConsultationUtility.Logger.error(TAG, stateName() + "Throwable in handleRTCReady: " + tr);
                AppContext.runOnUiThread(() -> leaveWithError());
            }
        }

        private void leaveWithError() {
            leaveConsult(801, "AppClose");
        }

        /**
         * Confirms the join and reads this participant's status. The future resolves TRUE on
         * success and on error, so nextState decides: with a download message it goes to
         * JoinedState, without one another transfer.
         */
        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            final MeetingStates.CallInfo callData = dataBuilder.build();
            final SettableFuture prepareNextStateFuture = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(callData.accountToken, callData.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            downloadMessage = message;
                            try {
                                return DoNetworkCall.getCallStatus(callData.isGuest, callData.callId,
                                        callData.hostId, callData.participantId, callData.callToken).get();
                            } catch (Throwable throwable) {
                                fail(new PromisedTask.TaskError(throwable));
                                return null;
                            }
                        }
                    }).then(new PromisedTask.Listener() {
                        @Override
                        protected void onSuccess(Object result) {
                            handleResult((DoNetworkCall.CallStatus) result);
                        }

                        private void handleResult(DoNetworkCall.CallStatus status) {
                            VideoConsultationUtility.Logger.info(TAG, stateName() + "confirmJoinCall success");
                            DoNetworkCall.CallStatusParticipant me = status.getParticipant(callData.participantId);
                            if (me != null) {
                                if ("leaved".equalsIgnoreCase(me.getState())) {
                                    showStatusMessage(R.string.caller_hung_up);
                                }
                                memberId = me.getMemberId();
                            }
                            prepareNextStateFuture.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            ToastUtils.show("confirmJoinCall:" + error);
                            VideoConsultationUtility.Logger.error(TAG, stateName() + "confirmJoinCall fail, task error: " + error);
                            prepareNextStateFuture.set(Boolean.TRUE);
                        }
                    });
            return prepareNextStateFuture;
        }

        @Override
        protected MeetingStates.State nextState() {
            DoNetworkCall.DownloadMessage message = downloadMessage;
            if (message != null) {
                MeetingStates.CallInfo callData = dataBuilder.callToken(message.getCallToken())
                        .msgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(callData, memberId);
            }
            VideoConsultationUtility.Logger.info(TAG, stateName() + "downloadMessage is null");
            MeetingStates.CallInfo callData = dataBuilder.build();
            return new TransferCallState(callData);
        }

        /**
         * On the transfer message it leaves the current call; on success it leaves the RTC room,
         * on failure it ends with the server's code. The chain waits for new RTC values,
         * transfers, waits for streaming and moves on.
         */
        @Override
        protected void onMessage(Message msg) {
            if (msg.what == MSG_CALLEE_TRANSFER_CALL_TASK) {
                VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] start");
                DoNetworkCall.leaveCall(info.isGuest, info.callId, info.hostId, info.participantId, info.callToken, getProducts(), "AppClose")
                        .then(new PromisedTask.Callback() {
                            @Override
                            protected void onSuccess(Object result) {
                                handleResult((DoNetworkCall.LeaveCallSummary) result);
                            }

                            private void handleResult(DoNetworkCall.LeaveCallSummary summary) {
                                rtcSession.leaveRoom();
                            }

                            @Override
                            protected void onError(final PromisedTask.TaskError error) {
                                VideoConsultationUtility.Logger.error(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail error: " + error);
                                AppContext.runOnUiThread(() -> leaveWithCode(error));
                            }

                            private void leaveWithCode(PromisedTask.TaskError error) {
                                leaveConsult(error.errorCode, "AppClose");
                            }
                        });
                addDisposable(rtcReadySubject
                        .subscribeOn(Schedulers.io())
                        .take(1L)
                        .observeOn(Schedulers.io())
                        .doOnNext(pair -> transfer(pair))
                        .concatMap(pair -> onTransferred(pair))
                        .filter(ready -> isReady(ready))
                        .concatMap(ready -> goNextAfterStreamingReady(ready))
                        .subscribe(stateConsumer, throwable -> onTransferFailed(throwable)));
            }
        }

        /**
         * Takes the first client returned for the call, rebuilds the call data with that client's
         * call, guest and advisor ids, pre-joins it with the measured preview and joins the RTC
         * room. get() blocks the io thread until the promise chain ends and rethrows its failure.
         */
        private void transfer(Pair streamingServerInfo) throws Exception {
            final SettableFuture transferFuture = SettableFuture.create();
            DoNetworkCall.isClientExist(info.callId, info.guestId, info.callMode)
                    .then(new PromisedTask<DoNetworkCall.IsClientExistInfo, Void, DoNetworkCall.PreJoinCallInfo>() {
                        @Override
                        protected DoNetworkCall.PreJoinCallInfo run(DoNetworkCall.IsClientExistInfo info) {
                            DoNetworkCall.Client client = info.getClients().get(0);
                            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Re-assign to callId: " + client.getCallId());
                            MeetingStates.CallInfo callData = dataBuilder.callId(client.getCallId())
                                    .guestId(client.getGuestId())
                                    .baId(String.valueOf(client.getBaId()))
                                    .build();
                            try {
                                return DoNetworkCall.preJoinCall(callData.accountToken,
                                        Long.valueOf(callData.baId).longValue(), callData.callId, callData.clientType,
                                        callData.rtcToken, callData.rtcRoom, callData.callMode,
                                        rtcSession.buildRtcParams(previewSize, exInfo)).get();
                            } catch (Throwable throwable) {
                                VideoConsultationUtility.Logger.error(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Throwable when return preJoinCall: " + throwable);
                                cancel(801);
                                return null;
                            }
                        }
                    }).then(new PromisedTask<DoNetworkCall.PreJoinCallInfo, Void, Void>() {
                        @Override
                        protected Void run(DoNetworkCall.PreJoinCallInfo info) {
                            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] preJoinCall success");
                            rtcSession.joinRoom(info);
                            // The pre-join's message offset and host id are stored so nextState
                            // builds JoinedState with them.
                            dataBuilder.msgOffset(info.getMsgOffset()).hostId(info.getHostId());
                            return null;
                        }
                    }).then(new PromisedTask.Callback() {
                        @Override
                        protected void onSuccess(Object result) {
                            handleResult((Void) result);
                        }

                        private void handleResult(Void result) {
                            transferFuture.set(null);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            transferFuture.setException(error);
                        }
                    });
            transferFuture.get();
        }

        private ObservableSource<Boolean> onTransferred(Pair streamingServerInfo) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] Do api success");
            return streamingReadySubject;
        }

        private boolean isReady(Boolean streamingReady) throws Exception {
            return streamingReady;
        }

        /**
         * Streaming is ready in the new call, so no rejoin is pending any more; the next state
         * comes from goNext on the io scheduler.
         */
        private ObservableSource<MeetingStates.State> goNextAfterStreamingReady(Boolean ready) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] streamingServerReady");
            pendingAction = NO_PENDING_ACTION;
            return Observable.fromFuture(goNext(), Schedulers.io());
        }

        private void onTransferFailed(final Throwable throwable) throws Exception {
            VideoConsultationUtility.Logger.error(TAG, stateName() + "[MSG_CALLEE_TRANSFER_CALL_TASK] fail throwable: " + throwable);
            if (throwable instanceof PromisedTask.TaskError) {
                AppContext.runOnUiThread(() -> leaveWithTaskError(throwable));
            } else {
                AppContext.runOnUiThread(() -> leaveWithCallError());
            }
        }

        private void leaveWithTaskError(Throwable throwable) {
            leaveConsult(((PromisedTask.TaskError) throwable).errorCode, "AppClose");
        }

        private void leaveWithCallError() {
            leaveConsult(801, "AppClose");
        }

        @Override
        protected String stateName() {
            return "[TransferCallState]";
        }
    }

    /**
     * Callee state while the incoming call rings. It polls whether the caller is still there, and
     * once Answer was tapped it moves on through goNext.
     */
    private class RingingState extends MeetingStates.BaseState {
        private DoNetworkCall.DownloadMessage downloadMessage;
        private int memberId;

        RingingState(MeetingStates.CallInfo callData) {
            super(callData);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RINGING_STATE_POLLING_TASK), 500L);
        }

        /**
         * Clears every queued handler message first so no ringing poll runs after answering. The
         * future resolves TRUE whether confirming succeeds or fails; nextState picks JoinedState
         * or a transfer from the download message.
         */
        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            handler.removeCallbacksAndMessages(null);
            final SettableFuture settableFuture = SettableFuture.create();
            DoNetworkCall.confirmJoinCall(info.accountToken, info.callId)
                    .then(new PromisedTask<DoNetworkCall.DownloadMessage, Void, DoNetworkCall.CallStatus>() {
                        @Override
                        protected DoNetworkCall.CallStatus run(DoNetworkCall.DownloadMessage message) {
                            VideoConsultationUtility.Logger.info(TAG, stateName() + "confirmJoinCall success");
                            phoneCallPanel.setStatus("confirmJoinCall done");
                            downloadMessage = message;
                            try {
                                MeetingStates.CallInfo callData = RingingState.this.info;
                                return DoNetworkCall.getCallStatus(callData.isGuest, callData.callId,
                                        callData.hostId, callData.participantId, callData.callToken).get();
                            } catch (Throwable throwable) {
                                fail(new PromisedTask.TaskError(throwable));
                                return null;
                            }
                        }
                    }).then(new PromisedTask.Listener() {
                        @Override
                        protected void onSuccess(Object result) {
                            handleResult((DoNetworkCall.CallStatus) result);
                        }

                        private void handleResult(DoNetworkCall.CallStatus status) {
                            DoNetworkCall.CallStatusParticipant me = status.getParticipant(RingingState.this.info.participantId);
                            if (me != null) {
                                if ("leaved".equalsIgnoreCase(me.getState())) {
                                    showStatusMessage(R.string.caller_hung_up);
                                }
                                memberId = me.getMemberId();
                            }
                            settableFuture.set(Boolean.TRUE);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationUtility.Logger.error(TAG, stateName() + "confirmJoinCall fail, task error: " + error);
                            settableFuture.set(Boolean.TRUE);
                        }
                    });
            return settableFuture;
        }

        @Override
        protected MeetingStates.State nextState() {
            if (downloadMessage != null) {
                MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info)
                        .callToken(downloadMessage.getCallToken())
                        .msgOffset(downloadMessage.getMsgOffset())
                        .build();
                return new JoinedState(callData, memberId);
            }
            VideoConsultationUtility.Logger.info(TAG, stateName() + "downloadMessage is null");
            MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info).build();
            return new TransferCallState(callData);
        }

        @Override
        protected void onMessage(Message msg) {
            int what = msg.what;
            if (what != MSG_RINGING_STATE_POLLING_TASK) {
                if (what == MSG_RINGING_STATE_ANSWERED_TASK) {
                    FutureHelper.addCallback(goNext(), stateCallback);
                }
            } else {
                DoNetworkCall.isClientExist(info.callId, info.guestId, info.callMode).then(new PromisedTask.Listener() {
                    @Override
                    protected void onSuccess(Object result) {
                        handleResult((DoNetworkCall.IsClientExistInfo) result);
                    }

                    // A null result retries in 3 seconds. Otherwise the state timer restarts, a
                    // caller idle for more than 20 000 ms ends the call with mode 1, and the next
                    // poll follows the server interval in seconds.
                    private void handleResult(DoNetworkCall.IsClientExistInfo info) {
                        VideoConsultationUtility.Logger.info(TAG, stateName() + "isClientExist success");
                        if (info == null) {
                            reschedule(3000L);
                            return;
                        }
                        stateTimer.start();
                        if (!CollectionUtils.isEmpty((Collection) info.getClients())
                                && info.getClients().get(0).getIdleTime() > 20000L) {
                            leaveConsult(1, "AppClose");
                            return;
                        }
                        reschedule(info.getPollingInterval() * 1000);
                    }

                    // After joining, errors here are ignored. Online, 813 ends with 813 and other
                    // errors with 801; offline, the poll retries every 3 seconds until the state
                    // timer expires and the exit dialog shows.
                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        if (joined) {
                            VideoConsultationUtility.Logger.info(TAG, stateName() + "isClientExist fail but already joined!");
                            return;
                        }
                        VideoConsultationUtility.Logger.error(TAG, stateName() + "isClientExist fail, task error: " + error);
                        if (ConnectivityUtils.isConnected()) {
                            if (error != null && error.errorCode == 813) {
                                AppContext.runOnUiThread(() -> leaveAlreadyAnswered());
                            } else {
                                AppContext.runOnUiThread(() -> leaveWithCallError());
                            }
                        } else {
                            if (stateTimer.isExpired()) {
                                VideoConsultationUtility.Logger.error(TAG, stateName() + "MSG_CALLEE_RINGING_STATE_POLLING_TASK timeout");
                                AppContext.runOnUiThread(() -> showConnectionError());
                                return;
                            }
                            reschedule(3000L);
                        }
                    }

                    private void leaveAlreadyAnswered() {
                        leaveConsult(813, "AppClose");
                    }

                    private void leaveWithCallError() {
                        leaveConsult(801, "AppClose");
                    }

                    private void showConnectionError() {
                        showExitDialog(AppContext.get().getResources().getString(R.string.check_connection_prompt), 1);
                    }

                    // With Answer tapped and no answer message queued, the queue is cleared and
                    // the answer runs next. Otherwise the next poll is queued unless one already
                    // is; a non-positive interval becomes 3000 ms.
                    private void reschedule(long repostIntervalMs) {
                        if (answerRequested && !handler.hasMessages(MSG_RINGING_STATE_ANSWERED_TASK)) {
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(MSG_RINGING_STATE_ANSWERED_TASK));
                        } else if (!handler.hasMessages(MSG_RINGING_STATE_POLLING_TASK)) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_RINGING_STATE_POLLING_TASK),
                                    repostIntervalMs <= 0L ? 3000L : repostIntervalMs);
                        }
                    }
                });
            }
        }

        @Override
        protected String stateName() {
            return "[RingingState]";
        }
    }

    /**
     * First callee state. beforeGoNext pre-joins the call with the measured preview and joins the
     * RTC room; on failure it ends with the server's code. nextState passes the host id and
     * message offset to RingingState.
     */
    private class CalleeIdleState extends MeetingStates.BaseState {
        private DoNetworkCall.PreJoinCallInfo preJoinCallInfo;

        CalleeIdleState(MeetingStates.CallInfo callData) {
            super(callData);
        }

        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            final SettableFuture preJoinResult = SettableFuture.create();
            DoNetworkCall.preJoinCall(info.accountToken, Long.valueOf(info.baId).longValue(), info.callId, info.clientType,
                    info.rtcToken, info.rtcRoom, info.callMode,
                    rtcSession.buildRtcParams(previewSize, exInfo)).then(new PromisedTask.Listener() {
                @Override
                protected void onSuccess(Object result) {
                    handleResult((DoNetworkCall.PreJoinCallInfo) result);
                }

                private void handleResult(DoNetworkCall.PreJoinCallInfo info) {
                    VideoConsultationUtility.Logger.info(TAG, stateName() + "preJoinCall success, call id: "
                            + CalleeIdleState.this.info.callId);
                    phoneCallPanel.setStatus("preJoinCall done:" + CalleeIdleState.this.info.callId);
                    preJoinCallInfo = info;
                    rtcSession.joinRoom(preJoinCallInfo);
                    preJoinResult.set(Boolean.TRUE);
                }

                @Override
                protected void onError(final PromisedTask.TaskError error) {
                    ToastUtils.show("preJoinCall fall:" + error.errorCode);
                    VideoConsultationUtility.Logger.error(TAG, stateName() + "preJoinCall fail, task error: " + error);
                    preJoinResult.set(Boolean.FALSE);
                    AppContext.runOnUiThread(() -> leaveWithCode(error));
                }

                private void leaveWithCode(PromisedTask.TaskError error) {
                    leaveConsult(error.errorCode, "AppClose");
                }
            });
            return preJoinResult;
        }

        @Override
        protected MeetingStates.State nextState() {
            MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info)
                    .hostId(preJoinCallInfo.getHostId())
                    .msgOffset(preJoinCallInfo.getMsgOffset())
                    .build();
            return new RingingState(callData);
        }

        @Override
        protected String stateName() {
            return "[CalleeIdleState]";
        }
    }

    /**
     * Caller state after the call is created, waiting for an advisor to pick up. It polls the call
     * status and moves to JoinedState when this participant shows up. When streaming becomes ready
     * first, it turns camera and mic on through the current state.
     */
    private class CreatedState extends MeetingStates.BaseState {
        private int memberId;
        private String baId;

        CreatedState(MeetingStates.CallInfo callData) {
            super(callData);
            baId = callData.baId;
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CREATED_STATE_POLLING_TASK), 500L);
            addDisposable(streamingReadySubject.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1L)
                    .subscribe(ready -> onStreamingReady(ready),
                            throwable -> ignoreError(throwable)));
        }

        private void onStreamingReady(Boolean ready) throws Exception {
            if (ready) {
                state.updateMedia(true, true);
            }
        }

        /**
         * Fetches the call info to learn the advisor id for the next state. On failure it sends a
         * network error event and resolves FALSE.
         */
        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            final SettableFuture closedFuture = SettableFuture.create();
            DoNetworkCall.getCallInfo(info.callId, info.hostId, info.participantId).then(new PromisedTask.Listener() {
                @Override
                protected void onSuccess(Object result) {
                    handleResult((DoNetworkCall.CallInfo) result);
                }

                private void handleResult(DoNetworkCall.CallInfo info) {
                    VideoConsultationUtility.Logger.info(TAG, stateName() + "Get call info success");
                    baId = String.valueOf(info.getParticipant().getBaId());
                    closedFuture.set(Boolean.TRUE);
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    VideoConsultationUtility.Logger.error(TAG, stateName() + "Get call info fail at CreatedState, task error: " + error);
                    new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                            .waitPopupShown(waitPopupShown)
                            .failReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                            .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())))
                            .send();
                    closedFuture.set(Boolean.FALSE);
                }
            });
            return closedFuture;
        }

        @Override
        protected MeetingStates.State nextState() {
            MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info)
                    .baId(baId)
                    .build();
            return new JoinedState(callData, memberId);
        }

        /**
         * While this participant is absent the call has not been picked up. The first poll
         * reporting 0 available advisors sets allBaBusy and switches the ring panel, which moves
         * keepWaiting's deadline to 10 ticks after that. Once present, idle over 20 000 ms ends
         * with mode 1; otherwise ringing stops and the state moves on.
         */
        private void checkCallStatus() {
            DoNetworkCall.getCallStatus(info.isGuest, info.callId, info.hostId, info.participantId, info.callToken).then(new PromisedTask.Listener() {
                @Override
                protected void onSuccess(Object result) {
                    handleResult((DoNetworkCall.CallStatus) result);
                }

                private void handleResult(DoNetworkCall.CallStatus status) {
                    if (status == null) {
                        reschedule(3000L);
                        return;
                    }
                    stateTimer.start();
                    DoNetworkCall.CallStatusParticipant me = status.getParticipant(CreatedState.this.info.participantId);
                    if (me == null) {
                        if (!allBaBusy && status.getAvailableBaCount() != null && status.getAvailableBaCount().intValue() == 0) {
                            allBaBusy = true;
                            showAllBusyRingPanel();
                        }
                        reschedule(status.getPollingInterval() * 1000);
                        return;
                    }
                    VideoConsultationUtility.Logger.info(TAG, stateName() + "Get CallStatus success");
                    if (me.getIdleTime() > 20000L) {
                        leaveConsult(1, "AppClose");
                        return;
                    }
                    memberId = me.getMemberId();
                    phoneCallPanel.stopRinging();
                    FutureHelper.addCallback(goNext(), stateCallback);
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    VideoConsultationUtility.Logger.error(TAG, stateName() + "Get CallStatus fail at CreatedState, task error: " + error);
                    reschedule(3000L);
                }

                // After the state timer expires polling stops and the exit dialog shows; otherwise
                // the next poll is queued unless one already is, with a non-positive interval
                // becoming 3000 ms.
                private void reschedule(long repostIntervalMs) {
                    if (stateTimer.isExpired()) {
                        VideoConsultationUtility.Logger.error(TAG, stateName() + "checkCallStatus timeout");
                        AppContext.runOnUiThread(() -> showConnectionError());
                        return;
                    }
                    if (!handler.hasMessages(MSG_CREATED_STATE_POLLING_TASK)) {
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_CREATED_STATE_POLLING_TASK),
                                repostIntervalMs <= 0L ? 3000L : repostIntervalMs);
                    }
                }

                private void showConnectionError() {
                    showExitDialog(AppContext.get().getResources().getString(R.string.check_connection_prompt), 1);
                }
            });
        }

        @Override
        protected void onMessage(Message msg) {
            if (msg.what == MSG_CREATED_STATE_POLLING_TASK) {
                checkCallStatus();
            }
        }

        private void ignoreError(Throwable throwable) throws Exception {
        }

        @Override
        protected String stateName() {
            return "[CreatedState]";
        }
    }

    /**
     * First caller state. Its constructor shows the ring panel and starts the wait timer.
     * beforeGoNext creates the call on the server, for an invited advisor when one is named, and
     * creates the RTC room from the reply.
     */
    private class CallerIdleState extends MeetingStates.BaseState {
        private DoNetworkCall.CreateCallInfo createCallInfo;

        CallerIdleState(MeetingStates.CallInfo callData) {
            super(callData);
            showCallerRingPanel();
        }

        @Override
        protected ListenableFuture<Boolean> beforeGoNext() {
            final SettableFuture createCallFuture = SettableFuture.create();
            // An empty invited id is sent as null; otherwise it must parse as a number.
            Long invitedBaId = TextUtils.isEmpty(info.invitedBaId) ? null : Long.valueOf(info.invitedBaId);
            activity.addDisposable(DoNetworkCall.createCall(info.isGuest, meetingInfo.getMeetingId(), info.accountToken, info.baId,
                    info.rtcToken, info.rtcRoom, info.callMode, invitedBaId,
                    rtcSession.buildRtcParams(previewSize, exInfo))
                    .toSingle()
                    .subscribe(info -> onCallCreated(createCallFuture, info),
                            throwable -> onCreateCallFailed(createCallFuture, throwable)));
            return createCallFuture;
        }

        private void onCallCreated(SettableFuture createCallFuture, DoNetworkCall.CreateCallInfo info) throws Exception {
            VideoConsultationUtility.Logger.info(TAG, stateName() + "createCall success, call id is " + info.getCallId());
            phoneCallPanel.setStatus("createCall done:" + info.getCallId());
            createCallInfo = info;
            rtcSession.createRoom(info);
            createCallFuture.set(Boolean.TRUE);
        }

        /**
         * The failure event is built first and sent last, so the blacklist branch can change its
         * reason. 814 on an invited call switches to the busy ring panel; 816 shows the blocked
         * dialog, which finishes with 816 when dismissed; other task errors end with their code
         * and other throwables with 801.
         */
        private void onCreateCallFailed(SettableFuture createCallFuture, Throwable throwable) throws Exception {
            ToastUtils.show("createCall error:" + throwable);
            VideoConsultationUtility.Logger.error(TAG, stateName() + "createCall fail, error: " + throwable);
            YMKOneToOneCallingEvent.Builder event = new YMKOneToOneCallingEvent.Builder(YMKOneToOneCallingEvent.Success.NO)
                    .waitPopupShown(waitPopupShown)
                    .failReason(YMKOneToOneCallingEvent.FailReason.NETWORK_ERROR)
                    .waitTime(String.valueOf(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - callStartTime.get())));
            createCallFuture.set(Boolean.FALSE);
            if (throwable instanceof PromisedTask.TaskError) {
                final PromisedTask.TaskError taskError = (PromisedTask.TaskError) throwable;
                if (taskError.errorCode == 814 && isInvitedCall) {
                    rtcSession.stopRingtone();
                    leaveState(true);
                    allBaBusy = true;
                    AppContext.runOnUiThread(() -> showAllBusy(VideoConsultationUIControl.this));
                } else if (taskError.errorCode == 816) {
                    event.failReason(YMKOneToOneCallingEvent.FailReason.BLACKLIST);
                    rtcSession.stopRingtone();
                    leaveState(true);
                    waitingTimerDisposable.dispose();
                    dismissPhoneCallPanel();
                    AppContext.runOnUiThread(() -> showBlockedDialog());
                } else {
                    AppContext.runOnUiThread(() -> leaveWithCode(taskError));
                }
            } else {
                AppContext.runOnUiThread(() -> leaveWithCallError());
            }
            event.send();
        }

        private void showAllBusy(VideoConsultationUIControl control) {
            control.showAllBusyRingPanel();
        }

        private void showBlockedDialog() {
            new AlertDialog.Builder(activity)
                    .message(R.string.user_is_blocked_prompt)
                    .positiveButton(R.string.dialog_Ok, null)
                    .onDismiss(dialog -> onBlockedDialogDismissed(dialog))
                    .show();
        }

        private void onBlockedDialogDismissed(DialogInterface dialog) {
            finishConsult(816);
        }

        private void leaveWithCode(PromisedTask.TaskError taskError) {
            leaveConsult(taskError.errorCode, "AppClose");
        }

        private void leaveWithCallError() {
            leaveConsult(801, "AppClose");
        }

        /**
         * The created call's id, host, access token and call token replace the old values, and
         * message offsets start from a new MsgOffset.
         */
        @Override
        protected MeetingStates.State nextState() {
            MeetingStates.CallInfo callData = new MeetingStates.CallInfo.Builder(info)
                    .callId(createCallInfo.getCallId())
                    .hostId(createCallInfo.getHostId())
                    .accountToken(createCallInfo.getAccessToken())
                    .callToken(createCallInfo.getCallToken())
                    .msgOffset(new DoNetworkCall.MsgOffset())
                    .build();
            return new CreatedState(callData);
        }

        @Override
        protected String stateName() {
            return "[CallerIdleState]";
        }
    }
}
