/*
 * Drives the entry page for a one-on-one video consultation. It fetches server configuration,
 * server time and the first brand in parallel, then shows either a call button or a remind-me
 * panel, depending on the brand's service hours and online advisor count. It also plays an intro
 * video through a LivePlayer and runs the call-start flow: network, update and age checks, camera
 * permission, balance thresholds, and the sign-in or guest branches. onCreateView binds the views,
 * onActivityCreated builds the player and the refresh layout, and onResume triggers the brand load
 * that fills brandResult, serverTimeOffset, minAppVersion and minAge, which the click listeners
 * read later.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EventTracker;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.view.ViewHelper;
import com.pf.exoplayer2.ui.LivePlayer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallingEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.OneOnOneRemindService;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collections;
import java.util.Date;

import w.RoundedColorLayout;
import w.dialogs.AlertDialog;

import ycl.livecore.LiveCore;
import ycl.livecore.LiveCoreUi;

/**
 * Overrides refreshCredit and markSeen from BaseCallingFragment; everything else here reacts to
 * lifecycle callbacks and view clicks.
 */
public class CallingBrandWallFragment extends BaseCallingFragment {
    private static final String TAG = "CallingBrandWallFragment";
    /**
     * The server-text title request in showBrandUi is the only subscription added here, so
     * onDestroy disposes just that one; the other Rx chains in this class are not tracked.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable(); // This composite disposable is for the whole life cycle of this fragment

    private View noBrandPage;
    private View underagePage;
    private RoundedColorLayout callButton;
    private View coinPerMinArea;
    private TextView coinPerMinText;
    private TextView balancePromptText;
    private TextView freePromptText;
    private TextView promptText;
    /**
     * Null means no signed-in user; onResume rereads it each time and refreshCredit replaces it
     * with a fresh server copy.
     */
    private UserInfo userInfo;
    /**
     * Sum of the user's credit and time-limited coins, or 0 when there is no user or no credit
     * object; compared against coinPerMin when a call starts.
     */
    private long balanceCoins;
    /**
     * Decided once by initCredit; when true, calls skip every balance check and the page shows the
     * free prompt.
     */
    private boolean isFreeCall;

    private View remindMeButton;
    private TextView remindMeText;
    private TextView noBAPromptText;
    private View checkIcon;
    private SwipeRefreshLayout refreshLayout;
    private LivePlayer livePlayer;
    private View statusView;
    private ImageView introPreview;
    private View playButton;
    private ImageView muteButton;
    private AspectRatioFrameLayout videoFrame;

    /**
     * Starts true and is cleared by the first initCredit call, so the balance and free mode are
     * seeded only once per fragment instance even though the brand reloads on every resume.
     */
    private boolean isCreditInitialized = true;

    /**
     * Starts true so the first autoplay from showBrandUi is muted; videoClickListener passes the
     * current value back into fetchIntro so a replay keeps the user's choice.
     */
    private volatile boolean isMuted = true;
    /**
     * Set only by onBrandLoaded; null until the first successful load, and the call and remind
     * listeners dereference it.
     */
    private DoNetworkBrand.BrandResult brandResult;

    /**
     * Copied from server config in buildBrandResult and checked by CallNowClickListener before any
     * call.
     */
    private String minAppVersion;
    private int minAge;
    /**
     * Cleared the first time showBrandUi runs, so the intro autoplays once per fragment instance.
     */
    private boolean isFirstLoad = true;

    // Difference between the server clock and the local clock
    private long serverTimeOffset;
    /**
     * True while a loadBrandData request is in flight; onRefresh reads it so a second pull does
     * not start a parallel load.
     */
    private volatile boolean isRefreshing;
    /**
     * Set from getUserVisibleHint in onResume and forced true by markSeen.
     */
    private volatile boolean hasBeenSeen;

    private final AccountManager.AccountCallback accountListener = new AccountManager.AccountCallback() {
        // Runs after AccountManager.signIn completes from CallNowClickListener. With no user id
        // the app goes to the launcher. Otherwise the account is checked with isBA: a non-null
        // result also goes to the launcher, while a null result reloads the brand page so the new
        // user's data is shown.
        @Override
        public void onComplete(String value) {
            Long userId = AccountManager.getUserId();
            if (userId == null) {
                openLauncher();
                return;
            }
            DoNetworkBA.isBA(userId).done(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    onResult((DoNetworkBA.Result) result);
                }

                protected void onResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    if (result != null && result.getResult() != null) {
                        openLauncher();
                        return;
                    }
                    loadBrandData();
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                    if (getActivity() != null) {
                        VideoConsultationUtility.showErrorDialog(getActivity(), (di, i) -> openLauncher());
                    }
                }
            });
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError() {
        }
    };

    /**
     * From API 24 an activity can be paused yet still visible in multi-window mode, which is why
     * pausing is split between onPause for API 23 and below and onStop for later versions.
     */
    @Override
    public void onPause() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onPause");
        super.onPause();

        // On API 23 and below, pause playback here
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            pauseIfNeeded();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onStop");
        super.onStop();

        // On API 24 or later, pause playback when stopping
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            pauseIfNeeded();
        }
    }

    /**
     * Every resume refetches the brand, so returning from sign-in, a call or another tab refreshes
     * the service hours, advisor count and price.
     */
    @Override
    public void onResume() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onResume");
        super.onResume();

        hasBeenSeen = getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);

        userInfo = AccountManager.getUserInfo();

        loadBrandData();
    }

    /**
     * livePlayer was created in onActivityCreated, so it is released here together with the views
     * it renders into.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, this.getClass().getName() + " Lifecycle: onDestroyView");

        super.onDestroyView();

        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * pausePlayback does nothing while livePlayer is still null or unprepared, so a hint that
     * arrives before onActivityCreated has no effect.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            pausePlayback();
        }
    }

    /**
     * Expects onActivityCreated to have created livePlayer. Pausing first restores the play button
     * and the preview image before the player is released.
     */
    protected void releasePlayer() {
        // destroy the player
        pausePlayback();
        livePlayer.release();
    }

    /**
     * An unprepared player leaves the buttons as they are; a prepared one is paused and the cover
     * and play button reappear so a tap can restart it.
     */
    protected void pausePlayback() {
        // pause player and show play button
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain hook kept separate from pausePlayback so the onPause and onStop paths have a single
     * override point.
     */
    protected void pauseIfNeeded() {
        pausePlayback();
    }

    /**
     * The player is built here because it needs both the host activity and videoFrame from
     * onCreateView. The frame is sized square from the screen width: at 1000 px it is 700 px when
     * the device has neither a permanent menu key nor a back key, and 800 px otherwise.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LiveCore.getPlayerConfig());
        livePlayer.setKeepScreenOn(true);
        livePlayer.setStatusView(statusView, LiveCoreUi.getStatusConfig());

        if (hasNoHardwareKeys(getActivity())) {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getScreenWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.8);
        }

        videoFrame.requestLayout();

        // This first config fetch only loads the cover image; playback waits for showBrandUi's
        // fetchIntro or for a tap.
        DoNetworkManager.fetch().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(serverManager -> loadIntro(serverManager),
                        e -> showIntroError(e));

        setupRefreshLayout();
    }

    /**
     * hasVideo is true only for a non-empty introVideo; a missing response or misc raises
     * IllegalArgumentException from the success consumer.
     */
    private void loadIntro(DoNetworkManager serverManager) throws Exception {
        if(serverManager != null && serverManager.response != null && serverManager.response.misc != null) {
            loadIntroCover(serverManager.response.misc.introCover, !StringUtils.isEmpty(serverManager.response.misc.introVideo));
        } else {
            throw new IllegalArgumentException("The response is null");
        }
    }

    /**
     * Shows the frame even without a cover, so the user can still tap it to fetch the intro again.
     */
    private void showIntroError(Throwable throwable) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.d(TAG, throwable.toString());
    }

    /**
     * Play and mute controls follow hasVideo. The frame is shown whether the cover loads or fails,
     * and the cover is kept in Glide's disk cache with DiskCacheStrategy.ALL.
     */
    private void loadIntroCover(@Nullable String coverUrl, boolean hasVideo) {
        // only show the play and mute buttons when an intro video exists
        playButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
        muteButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);

        GlideApp.with(this).load(coverUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(final Drawable placeholder) {
                videoFrame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                introPreview.setImageDrawable(resource);
                videoFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only binds views and listeners; the frame, play button and preview share videoClickListener,
     * so a tap on any of them runs the same replay logic.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calling_wall, container, false);

        refreshLayout = view.findViewById(R.id.pullToRefreshLayout);
        callButton = (RoundedColorLayout) view.findViewById(R.id.btnCall);
        promptText = (TextView) view.findViewById(R.id.prompt);
        coinPerMinText = (TextView) view.findViewById(R.id.coinPerMin);
        balancePromptText = (TextView) view.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) view.findViewById(R.id.freePrompt);
        coinPerMinArea = view.findViewById(R.id.coinPerMinArea);
        noBrandPage = view.findViewById(R.id.no_brand_page);
        underagePage = view.findViewById(R.id.underage_page);

        videoFrame = (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        playButton = view.findViewById(R.id.btnPlay);
        statusView = view.findViewById(R.id.status_view);
        introPreview = (ImageView) view.findViewById(R.id.introVideoPreview);

        remindMeButton = view.findViewById(R.id.btnRemindMe);
        noBAPromptText = (TextView) view.findViewById(R.id.noBAPrompt);
        remindMeText = (TextView) view.findViewById(R.id.textRemindMe);
        checkIcon = view.findViewById(R.id.iconCheck);
        muteButton = view.findViewById(R.id.btnMute);

        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        introPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(muteClickListener);
        return view;
    }

    /**
     * Keeps the flag and the mute icon in step; callers must also call livePlayer.setMuted for the
     * audio to change.
     */
    private void setMuted(boolean muted) {
        isMuted = muted;
        muteButton.setImageResource(muted ?
                R.drawable.btn_1on1_intro_video_sound_off :
                R.drawable.btn_1on1_intro_video_sound_on);
    }

    /**
     * Kept as a field so setupRefreshLayout registers one stable listener instance.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    /**
     * Passes the same colour for all four spinner slots, giving a single-colour spinner; it is
     * skipped when the layout was not found.
     */
    private void setupRefreshLayout() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * During a running load a new pull only hides the spinner; the running load clears the flag
     * itself when it ends.
     */
    private void onRefresh() {
        if (!isRefreshingFlag()) {
            loadBrandData();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshingFlag() {
        return isRefreshing;
    }

    /**
     * Setting true only records the flag, because the layout already shows its spinner on a pull;
     * false also hides that spinner.
     */
    protected void setRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
        if (!this.isRefreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing once the fragment has been detached; otherwise it opens the launcher and
     * finishes the host activity.
     */
    private void openLauncher() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * A null userInfo means a guest call. The activity captured here is the one finished after the
     * consultation starts. brandResult is non-null on this path, because the call button is
     * enabled only by showCallable(true), which initUI reaches after checking brandResult.
     */
    private void startCall(UserInfo userInfo) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Request a call ID from the server
            DoNetworkCall.getCallId().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                    @Override
                    public void accept(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                        // Guest mode needs no user, a guest id other than -1 and a non-empty guest
                        // token. For example, userInfo null, guestId 42 and token "abc" make a
                        // guest call under the guest_caller display name.
                        final boolean isGuest = (userInfo == null && getCallIdResponse != null && getCallIdResponse.getGuestId() != -1L && !StringUtils.isEmpty(getCallIdResponse.getGuestToken()));
                        YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;

                        // Without a non-empty call id, or with neither a guest identity nor a
                        // user, the call is not started and only a toast is shown.
                        if ((isGuest  || userInfo != null) && !StringUtils.isEmpty(getCallIdResponse.getCallId())) {
                            MeetingInfo meetingInfo = new MeetingInfo.Builder()
                                    .callId(getCallIdResponse.getCallId())
                                    .guest(isGuest)
                                    .incoming(false)
                                    .userId(isGuest ? getCallIdResponse.getGuestId(): userInfo.id)
                                    .token(isGuest ? getCallIdResponse.getGuestToken(): AccountManager.getAccountToken())
                                    .displayName(isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName)
                                    .brandId(String.valueOf(brandResult.getBrandId()))
                                    .status(0)
                                    .free(isFreeCall)
                                    .build();
                            VideoConsultationUtility.startConsultation(getActivity(), meetingInfo, false);
                            activity.finish();
                        } else {
                            ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                        }
                    }
                }, RxSchedulers.ON_ERROR);
        }
    }

    /**
     * Once shown, this page blocks further reloads, because loadBrandData returns early while it
     * is visible, and pull-to-refresh is turned off.
     */
    private void showUnderagePage() {
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);
        View btn = underagePage.findViewById(R.id.launcherMakeupCamBtn);

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                // ViewHelper.prepare runs on the activity before the camera permission dialog is
                // built from CameraCtrl's required and optional permission lists.
                private PermissionRequest buildRequest(final Activity activity) {
                    ViewHelper.prepare(activity);
                    return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
                        .requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
                }

                @Override
                public void onClick(View v) {
                    if (ActivityUtils.isValid(getActivity())) {
                        final PermissionRequest request = buildRequest(getActivity());
                        request
                            .request().subscribe(new PermissionRequest.ResultCallback(request, 1) {
                            @Override
                            public void onGranted() {
                                CameraCtrl.launchCamera(getActivity(), request);
                                ActivityNavigator.onCameraLaunched(CallingBrandWallFragment.this.getActivity());
                            }
                        }, RxSchedulers.ON_ERROR);
                    }
                }
            });
        }

        TextView browseHotTrendButton = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);

        if (browseHotTrendButton != null) {
            // The HTML entities append a non-breaking space and a ">" arrow after the localized
            // label.
            browseHotTrendButton.setText(Html.fromHtml(ResourceUtils.getString(R.string.underage_browse_hot_trend_btn) +"&nbsp&gt"));
            browseHotTrendButton.setOnClickListener(v -> openHotTrend(v));
        }
    }

    /**
     * Reopens the launcher on its SEARCH tab and finishes the current activity; an invalid
     * activity is ignored.
     */
    private void openHotTrend(View view) {
        Activity activity = getActivity();
        if (ActivityUtils.isValid(activity)) {
            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            intent.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Every early exit clears the refreshing flag except the underage one, which never sets it.
     * The three requests run in parallel under zip, so a failure in any one of them goes to
     * onBrandError and none of the results is applied.
     */
    private void loadBrandData() {
        if (underagePage.getVisibility() == View.VISIBLE) {
            return;
        }

        setRefreshing(true);

        final Activity activity = getActivity();
        if(activity == null) {
           setRefreshing(false);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(activity);
            return;
        }

        // buildBrandResult runs before observeOn, so it may run off the main thread; it only
        // writes fields and touches no views.
        Single.zip(
                DoNetworkManager.fetch().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAccountKey(), 0L, 1).toSingle(),
                (serverManager, serverTime, listBrands) -> buildBrandResult(serverManager, serverTime, listBrands)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onBrandLoaded(result),
                        error -> onBrandError(error));
    }

    /**
     * Offset example: server time 1,000,500 ms and local time 1,000,000 ms give +500, which
     * showBrandUi adds to the local clock. An unsupported setup raises IllegalStateException,
     * which handleInitError turns into the not-supported dialog. A missing list or default brand
     * raises IllegalArgumentException instead. A default brand must exist even when the result
     * list is non-empty, and the first listed brand wins over the default.
     */
    private DoNetworkBrand.BrandResult buildBrandResult(DoNetworkManager serverManager,
                                                        DoNetworkMisc.ServerTime serverTime,
                                                        DoNetworkBrand.ListBrandResult listBrands) throws Exception {
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();

        if(!isOneOnOneSupported(serverManager)) {
            throw new IllegalStateException("1 on 1 not supported");
        }

        minAppVersion = serverManager.response.misc.appVer.minimum;
        minAge = serverManager.response.misc.minAge;

        if(listBrands != null && listBrands.getDefaultBrand() != null) {
            if(!CollectionUtils.isEmpty(listBrands.getResults())) {
                return listBrands.getResults().get(0);
            } else {
                return listBrands.getDefaultBrand();
            }
        } else {
            throw new IllegalArgumentException("ListBrandResult is null");
        }
    }

    /**
     * Clears the spinner before initUI so the UI update happens with the refresh already finished.
     */
    private void onBrandLoaded(DoNetworkBrand.BrandResult result) throws Exception {
        setRefreshing(false);
        brandResult = result;
        initUI();
    }

    private void onBrandError(Throwable error) throws Exception {
        setRefreshing(false);
        handleInitError(error);
    }

    /**
     * False when any link in the config chain is missing, when the minimum version is empty, when
     * consulting is disabled on the server, or when the device camera lacks the needed feature.
     */
    private static boolean isOneOnOneSupported(DoNetworkManager serverManager) {
        return serverManager != null
                && serverManager.response != null
                && serverManager.response.misc != null
                && serverManager.response.misc.appVer != null
                && !TextUtils.isEmpty(serverManager.response.misc.appVer.minimum)
                && serverManager.response.enableConsult
                && CameraCompat.isCameraFeatureSupported();
    }

    /**
     * The dialog is skipped when ActivityGuard rejects the activity; its OK button leaves the
     * page.
     */
    private static void showNotSupportedDialog(Activity activity) {
        if (ActivityGuard.of(activity).pass()) {
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> dismissNotSupportedDialog(activity, di, i))
                    .show();
        }
    }

    /**
     * Calls ActivityNavigator.onExit before finishing, so exit handling runs while the activity
     * still exists.
     */
    private static void dismissNotSupportedDialog(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityNavigator.onExit(activity);
        activity.finish();
    }

    /**
     * IllegalStateException ends the page through the not-supported dialog. Any other error keeps
     * the page, shows the brand area in its disabled state and posts the retry dialog to the UI
     * thread.
     */
    private void handleInitError(Throwable error) {
        Activity activity = getActivity();

        if(activity == null) {
            return;
        }

        if(error instanceof IllegalStateException) {
            showNotSupportedDialog(activity);
            return;
        }

        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + error);
        showBrandUi(false);
        Globals.runOnUiThread(this::showRetryDialog);
    }

    private void showRetryDialog() {
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    /**
     * A brand with coinPerMinute 0 makes calls free, and the call button is enabled only when at
     * least one advisor is online.
     */
    private void initUI() {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(brandResult == null) {
            showBrandUi(false);
            VideoConsultationUtility.showErrorDialog(getActivity());
        } else {
            initCredit(brandResult.getCoinPerMinute() == 0);
            refreshCredit();
            showBrandUi(brandResult.getOnlineBaCount() > 0);
        }
    }

    /**
     * Runs once per instance. For example, credit 30 and timeLimitCoin 20 give a balance of 50.
     * Free mode is set when the brand is free or the test config forces it; later reloads with a
     * new price do not change it.
     */
    private void initCredit(boolean callIsFree) {
        if(isCreditInitialized) {
            isCreditInitialized = false;
            balanceCoins = (userInfo != null && userInfo.credit != null)
                    ? NumberUtils.valueOrZero(userInfo.credit.credit) + NumberUtils.valueOrZero(userInfo.credit.timeLimitCoin) : 0;
            isFreeCall = callIsFree || TestConfigHelper.getInstance().isVideoConsultationFreeMode();
        }
    }

    /**
     * Skipped for guests and free calls. The query is asynchronous, so balanceCoins changes after
     * showCallable may already have written the minutes prompt, and that prompt is not redrawn
     * here. A null result keeps the previous user and balance.
     */
    @Override
    public void refreshCredit() {
        final Long accountId = AccountManager.getUserId();
        if (accountId != null && !isFreeCall) {
            final String accountName = AccountManager.getAccountToken();
            NetworkUser.queryUserInfo(accountId, accountId, accountName).done(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object result) {
                    onUserInfo((UserInfo) result);
                }

                protected void onUserInfo(@Nullable UserInfo result) {
                    if (result != null) {
                        userInfo = result;
                        AccountManager.saveUserInfo(accountName, result, false);
                        balanceCoins = (userInfo.credit != null) ?
                                NumberUtils.valueOrZero(userInfo.credit.credit) + NumberUtils.valueOrZero(userInfo.credit.timeLimitCoin) : 0;
                    }
                }
            });
        }
    }

    /**
     * Forces the flag true when a caller reports the page as seen; onResume can later overwrite it
     * from getUserVisibleHint.
     */
    @Override
    public void markSeen() {
        Log.d(TAG, "Set hasBeenSeen " + "true");
        hasBeenSeen = true;
    }

    /**
     * The first call starts the muted intro. "Now" is the local clock plus serverTimeOffset: local
     * 10:00:00 with an offset of -60000 ms checks 09:59:00. A null brand counts as within hours,
     * which leads to a disabled call button. The page title is fetched again on every call.
     */
    private void showBrandUi(boolean hasAvailableMentor) {
        if(getActivity() == null) {
            return;
        }

        noBrandPage.setVisibility(View.VISIBLE);

        if (isFirstLoad) {
            isFirstLoad = false;
            fetchIntro(true);
        }

        if(brandResult == null || VideoConsultationUtility.isWithinServiceHours(brandResult.getServiceHours(), System.currentTimeMillis() + serverTimeOffset)) {
            showCallable(hasAvailableMentor);
        } else {
            showRemindMe();
        }

        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), AppLocale.getCurrentLocale())
                .toSingle()
                .map(CallingBrandWallFragment::extractTitle)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::setPromptTitle, this::onTitleError));
    }

    /**
     * Uses only the first returned text; a missing or empty text becomes an error, so onTitleError
     * writes the bundled prompt instead.
     */
    private static String extractTitle(DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        if(serverTexts == null || CollectionUtils.isEmpty(serverTexts.getTexts()) || TextUtils.isEmpty(serverTexts.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return serverTexts.getTexts().get(0).getText();
    }

    private void setPromptTitle(String theCallPageTitleFromServer) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptText.setText(theCallPageTitleFromServer);
    }

    private void onTitleError(Throwable e) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", e);
        promptText.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * With a description "Open 9-18" the prompt is the no_ba_prompt string, a newline, then "Open
     * 9-18"; with no brand or no description only the string is used.
     */
    private CharSequence buildNoBaPrompt() {
        String brandDescriptionToWebcare = (brandResult != null)? brandResult.getDescription(): null;

        return new StringBuilder()
                .append(getString(R.string.no_ba_prompt))
                .append((brandDescriptionToWebcare != null)? "\n" + brandDescriptionToWebcare : "")
                .toString();
    }

    private int getCoinPerMin() {
        return (brandResult != null)? brandResult.getCoinPerMinute(): 0;
    }

    /**
     * A missing user counts as free for display, so guests see the free prompt rather than a
     * minutes count.
     */
    private boolean isCallFree() {
        return isFreeCall || getCoinPerMin() == 0 || userInfo == null;
    }

    /**
     * The minutes prompt uses integer division: balance 59 at 10 coins a minute shows "5". The
     * division is reached only when isCallFree is false, which requires a non-zero price. Without
     * a callable advisor, the same balance text view shows the no-advisors message instead.
     */
    private void showCallable(boolean canCall) {
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCoinPerMin())));
        noBAPromptText.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);

        if (canCall) {
            callButton.setEnabled(true);
            callButton.setBackgroundColor(getResources().getColor(R.color.receive_call_btn_background));
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));

            if (isCallFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balancePromptText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                final String balancePrompt = String.format(getString(R.string.your_call_minutes_available_without_balance), String.valueOf(balanceCoins / getCoinPerMin()));
                balancePromptText.setText(balancePrompt);
                coinPerMinArea.setVisibility(View.VISIBLE);
                balancePromptText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            callButton.setEnabled(false);
            callButton.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balancePromptText.setText(R.string.no_beauty_advisors_are_available_now);
            balancePromptText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the call area. The button state comes from the stored reminder setting:
     * half-transparent with a check icon when a reminder is set. A fresh listener, with its
     * processing flag cleared, replaces the old one on each call.
     */
    private void showRemindMe() {
        noBAPromptText.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);
        balancePromptText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);

        noBAPromptText.setText(buildNoBaPrompt());

        remindMeButton.setAlpha(OneOnOneRemindService.isReminderEnabled() ? 0.5f : 1);
        remindMeText.setText(OneOnOneRemindService.isReminderEnabled() ?
                R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
        checkIcon.setVisibility(OneOnOneRemindService.isReminderEnabled() ? View.VISIBLE : View.GONE);

        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    /**
     * The dialog cannot be cancelled, so its OK button, wired by RemindMeClickListener to clear
     * the processing flag, is the only way to close it.
     */
    public void showReminderDialog(boolean isSetUpReminder, DialogInterface.OnClickListener onClickListener) {
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (isSetUpReminder) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.setNoTitle();
            }

            builder.setMessage(isSetUpReminder ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                    .setPositiveButton(R.string.dialog_Ok, onClickListener).setCancelable(false).show();
        }
    }

    /**
     * coinPerMin is fixed when showCallable creates the listener, so the balance check uses that
     * price even if a later load changes it.
     */
    private class CallNowClickListener implements View.OnClickListener {
        private final int coinPerMin;

        CallNowClickListener(int coinPerMin) {
            this.coinPerMin = coinPerMin;
        }

        /**
         * Analytics are sent before the activity check, so a detached tap is still logged. The
         * checks run in order: network, app update, then signed-in, guest-disabled or guest flow.
         * Signed-in users must be at least minAge years old and grant camera permission.
         */
        @Override
        public void onClick(View view) {
            final Activity activity = getActivity();
            EventTracker.getInstance().logEvent("BA1on1_call_now_click");
            EventTracker.getInstance().setSource("BA11");

            new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                    .send();

            if(activity == null) {
                return;
            }

            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(activity);
                return;
            } else if (VideoConsultationUtility.isUpdateRequired(minAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(activity, null);
                return;
            }

            if (userInfo != null) {
                if (AccountManager.getAge(new Date()) < CallingBrandWallFragment.this.minAge) {
                    VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), CallingBrandWallFragment.this.minAge), null);
                } else {

                    final PermissionRequest request = VideoConsultationUtility.cameraPermissionBuilder(activity).build();

                    request.request().subscribe(new PermissionRequest.GrantedCallback(request) {
                        @Override
                        public void onGranted() {
                            // Example at 10 coins a minute: a balance of 9 shows the
                            // insufficient-balance dialog, 45 (4 minutes) shows the low-balance
                            // dialog with a continue option, and 50 (5 minutes) starts the call
                            // directly.
                            if (coinPerMin != 0 && !isFreeCall) {
                                if (balanceCoins < coinPerMin) {
                                    VideoConsultationUtility.showInsufficientBalanceDialog(getActivity(), null, null);
                                } else if (balanceCoins / coinPerMin >= 5) {
                                    startCall(userInfo);
                                } else {
                                    VideoConsultationUtility.showLowBalanceDialog(getActivity(), null, (di, i) -> onContinueCall(di, i), balanceCoins, coinPerMin);
                                }
                            } else {
                                startCall(userInfo);
                            }
                        }

                        private void onContinueCall(DialogInterface di, int i) {
                            startCall(userInfo);
                        }
                    }, RxSchedulers.ON_ERROR);
                }
            } else if (!VideoConsultationUtility.isGuestCallEnabled()) {
                // Records the sign-in source before the sign-in screen opens; accountListener
                // handles the result.
                TutorialTracker.source = "1to1_call_limit";
                AccountManager.signIn(new AccountManager.SignInRequest.Builder(getActivity(), accountListener)
                        .title(getString(R.string.user_main_register_title))
                        .description(getString(R.string.user_main_register_desc)).build());
            } else {
                // The guest dialog's second action shows the underage page, through
                // onRegisterDone.
                VideoConsultationUtility.showGuestCallDialog(getActivity(), () -> startGuestCall(), () -> onRegisterDone());
            }
        }

        /**
         * A guest call still needs camera permission; startCall(null) marks the call as a guest
         * one.
         */
        private void startGuestCall() {
            final PermissionRequest request = VideoConsultationUtility.cameraPermissionBuilder(getActivity()).build();

            request.request().subscribe(new PermissionRequest.GrantedCallback(request) {
                @Override
                public void onGranted() {
                    startCall(null);
                }
            }, RxSchedulers.ON_ERROR);
        }

        private void onRegisterDone() {
            showUnderagePage();
        }
    }

    /**
     * An unprepared player is fetched and started with the current mute state; a tap during
     * playback does nothing.
     */
    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity() == null) {
                return;
            }

            // A prepared player with a duration of 0 is treated as holding no video and is fetched
            // again; a prepared player that is not playing restarts the intro.
            if (livePlayer.isPrepared()) {
                int duration = livePlayer.getPlayer().getDuration();
                if(duration == 0) {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        fetchIntro(isMuted);
                    } else {
                        VideoConsultationUtility.showErrorDialog(getActivity());
                    }
                } else if (!livePlayer.getPlayer().isPlaying()) {
                    fetchIntro(isMuted);
                }
            } else {
                fetchIntro(isMuted);
            }
        }
    };

    /**
     * Toggling is ignored unless the player is prepared and playing; the flag and icon change
     * first, then the player is set to the new value.
     */
    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           if (livePlayer == null) {
                return;
            }

           if(!livePlayer.isPrepared()) {
               return;
           }

            if (livePlayer.getPlayer().isPlaying()) {
                setMuted(!isMuted);
                livePlayer.setMuted(isMuted);
            }
        }
    };

    /**
     * isProcessing blocks repeated taps until the result or error dialog is dismissed, or until
     * the remind service reports a false result.
     * showRemindMe builds a new listener each time, which starts with a clear flag.
     */
    public class RemindMeClickListener implements View.OnClickListener {
        /**
         * Blocks a second register or unregister until a dialog is dismissed or the service
         * returns false; see the class doc for when it clears.
         */
        private boolean isProcessing;
        /**
         * Target state for this tap, the opposite of the setting read at click time; used to check
         * the service and to redraw the button.
         */
        private boolean isRemindOn;

        @Override
        public void onClick(View v) {
            // The current setting is read when the click arrives. A tap during processing emits
            // false, which ends up as a false result with no UI change. A false reply from the
            // service also clears the flag through releaseOnFalse.
            Single.just(OneOnOneRemindService.isReminderEnabled())
                    .flatMap(on -> {
                        if (isProcessing) {
                            return Single.just(false);
                        } else {
                            isProcessing = true;
                            isRemindOn = !on;

                            if (isRemindOn) {
                                EventTracker.getInstance().logEvent("BA1on1_remind_me_click");
                                EventTracker.getInstance().setSource("BA11");

                                new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.REMIND_ME)
                                         .send();

                                // brandResult must be set here; this button appears only after
                                // showBrandUi, which is reached from the brand load.
                                return OneOnOneRemindService.register(String.valueOf(brandResult.getBrandId())).doOnSuccess(this::releaseOnFalse);
                            } else {

                                EventTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                                new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER)
                                        .send();

                                return OneOnOneRemindService.unregister(String.valueOf(brandResult.getBrandId())).doOnSuccess(this::releaseOnFalse);
                            }
                        }
                    })
                    .filter(actionResult -> {
                        // Nothing to update when the action did not run
                        if (!actionResult) {
                            return false;
                        }

                        // If the stored setting did not change to the target, the chain fails and
                        // onReminderError shows the error dialog.
                        if (isRemindOn != OneOnOneRemindService.isReminderEnabled()) {
                            throw new IllegalStateException("The action result not meets the expectation.");
                        }

                        // Double check if UI state meets the service state.
                        return isRemindOn == OneOnOneRemindService.isReminderEnabled();
                    })
                    .toSingle(false)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // Only a successful, confirmed change redraws the button and opens the
                        // confirmation dialog whose OK clears isProcessing.
                        if (result) {
                            remindMeButton.setAlpha(isRemindOn ? 0.5f : 1);
                            remindMeText.setText(isRemindOn ?
                                    R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
                            checkIcon.setVisibility(isRemindOn ? View.VISIBLE : View.GONE);

                            showReminderDialog(isRemindOn, (di, i) -> onRemindDialogDismissed(di, i));
                        }
                    }, throwable -> onReminderError(throwable));
        }

        private void releaseOnFalse(Boolean result) {
            if (!result) {
                isProcessing = false;
            }
        }

        private void onRemindDialogDismissed(DialogInterface dialog, int which) {
            isProcessing = false;
        }

        /**
         * Releasing the flag waits until the error dialog is dismissed, so a failed tap cannot be
         * retried while the dialog is open.
         */
        private void onReminderError(Throwable throwable) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + throwable);
            VideoConsultationUtility.showErrorDialog(getActivity(), (di, i) -> onErrorDialogDismissed(di, i));
        }

        private void onErrorDialogDismissed(DialogInterface dialog, int which) {
            isProcessing = false;
        }
    }

    /**
     * Refetches the config on every call, so the intro URL comes from the latest server response.
     */
    private void fetchIntro(boolean isMuted) {
        DoNetworkManager.fetch().toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(serverManager -> applyIntroData(isMuted, serverManager),
                        e -> logIntroError(e));
    }

    /**
     * Loads the cover only when the preview is still empty, which happens when the first cover
     * load did not finish. Here hasVideo is just a non-null check, unlike loadIntro's non-empty
     * check. A null video URL skips playback.
     */
    private void applyIntroData(boolean isMuted, DoNetworkManager serverManager) throws Exception {
        if(serverManager != null && serverManager.response != null && serverManager.response.misc != null) {
            String introVideoUrl = serverManager.response.misc.introVideo;
            String introCoverUrl = serverManager.response.misc.introCover;
            if (introPreview.getDrawable() == null && introCoverUrl != null) {
                loadIntroCover(introCoverUrl, introVideoUrl != null);
            }
            if (introVideoUrl != null) {
                Uri uri = Uri.parse(introVideoUrl);
                // The content type is guessed by ExoPlayer's Util.inferContentType from the URL's
                // last path segment, such as a ".m3u8" ending.
                playIntro(uri, Util.inferContentType(uri.getLastPathSegment()), isMuted);
            }
        }
    }

    private static void logIntroError(Throwable error) throws Exception {
        Log.d(TAG, error.toString());
    }

    /**
     * Skips playback when the activity fails the guard check. The mute state is applied to both
     * the player and the icon after preparing.
     */
    private void playIntro(Uri uri, int type, boolean isMuted) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.guard(activity).pass()) {
            livePlayer.prepare(activity, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
            livePlayer.setMuted(isMuted);
            setMuted(isMuted);
        }
    }

    /**
     * True only when the device reports neither a permanent menu key nor a back key;
     * onActivityCreated then uses the smaller 70% frame.
     */
    private static boolean hasNoHardwareKeys(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * At the end of the video the player is paused and the cover and play button come back, so the
     * next tap finds a prepared, non-playing player and restarts the intro through fetchIntro.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                livePlayer.pause();
            }
        }

        @Override
        public void onPlaybackStarted() {
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };
}
