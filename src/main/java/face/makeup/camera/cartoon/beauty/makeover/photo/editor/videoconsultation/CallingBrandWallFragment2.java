/*
 * Runs the brand call page of a video consultation flow. It checks for a logged-in user, loads
 * server config, server time and a brand list together, and binds one or two brand cards. Each
 * card either starts a call or toggles a reminder, depending on service hours and whether an
 * advisor is online. onResume gates everything on a cached user, and loadBrands feeds
 * prepareBrands and applyBrandList, which run through showBrands and loadPageTitle to
 * updateBrandViews. The cards and click paths share fragment state such as defaultBrand, credit,
 * minAge, minAppVersion and serverTimeOffset, so a call click depends on a load that has finished.
 * Rx work is collected in one CompositeDisposable that onDestroy disposes, and brand impressions
 * recorded during binding are sent on pause.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand.BrandResult;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand.ListBrandResult;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UsageTracker;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallingEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs.VideoFloatingDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.OneOnOneRemindService;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * Holds the page state shared by the load pipeline and the inner card and listener classes; clicks
 * reuse the values from the last successful load.
 */
public class CallingBrandWallFragment2 extends BaseCallingFragment {
    private static final String TAG = "CallingBrandWallFragment";

    // UI
    private BrandCardView mainBrandCard;
    /**
     * Stays null in single-brand mode, so its uses are guarded by singleBrandMode.
     */
    private BrandCardView secondaryBrandCard;
    private TextView customerReviewView;
    private TextView promptView;
    private View mainPageView;
    /**
     * Looked up only when the view is not in single-brand mode; setRedDotVisible tolerates it
     * being null.
     */
    private View redDotView;

    // Video
    private ImageView introVideoPreview;
    private View introVideoPlayIcon;

    // Subscriptions
    private final CompositeDisposable disposables = new CompositeDisposable();

    // Status
    private boolean singleBrandMode;
    /**
     * Cleared by initCredit, so credit and the free-call flag are taken from the cached user on
     * the first successful load only and not on later refreshes.
     */
    private boolean firstLoad = true;

    private UserInfo userInfo;
    /**
     * Server clock minus device clock in milliseconds, set in prepareBrands; adding it to the
     * device time gives the time used for service-hour checks. Example: server 1,000,500 and
     * device 1,000,000 give 500, so a later device time of 2,000,000 is treated as 2,000,500.
     */
    private long serverTimeOffset;
    /**
     * Set by onResume from the visibility hint and by markAsSeen; reportBrandShows sends
     * impressions only while it is true.
     */
    private volatile boolean userVisible;

    // Brand report
    private final Map<String, Boolean> brandShownMap = new HashMap<>();

    // Data
    private int minAge;
    /**
     * minAppVersion and minAge are copied from the server config in prepareBrands and read by
     * checkAndCall; before any successful load they hold null and 0.
     */
    private String minAppVersion;
    /**
     * Fallback brand from the list response; its advisors also count for a card whose own brand
     * has none online.
     */
    private BrandResult defaultBrand;
    private BrandResult mainBrand;
    /**
     * Assigned only when the list has more than one brand outside single-brand mode; otherwise it
     * keeps whatever it held before.
     */
    private BrandResult secondaryBrand;

    @Override
    public void onResume() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");

        super.onResume();

        // Read here because reportBrandShows on the next pause depends on it; markAsSeen can still
        // turn it on afterwards.
        userVisible = getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + userVisible);

        userInfo = AccountManager.getUserInfo();
        // Without a cached user the login flow runs instead, and that flow calls loadBrands itself
        // once login and the account check succeed.
        if (userInfo == null) {
            onLoginRequired();
            return;
        }

        loadBrands();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushing on every pause means a brand is reported at most once per resume cycle.
        reportBrandShows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the review rotation timer and any load, page title or remind request
        // that was added to the set.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so refreshLayout is already assigned when the listener is
        // attached.
        setupRefresh();

        // Each review emitted replaces the text and fades it in from transparent. If the request
        // fails or returns no reviews, the stream ends and the default review text stays in place.
        disposables.add(createReviewObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String customerReview) throws Exception {
                        // The review is placed into the formatted string resource and rendered as
                        // HTML.
                        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), customerReview)));
                        fadeIn(customerReviewView);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Log.e(TAG, "Something wrong when get customer review.", e);
                        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
                    }
                }));
    }

    private static void fadeIn(final View view) {
        // A new animator per emission takes alpha from 0 to 1 over one second; with reviews
        // arriving every five seconds, each fade ends before the next begins.
        final ValueAnimator alpha = ValueAnimator.ofFloat(0F, 1F).setDuration(1000L);
        alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyAnimatedAlpha(view, animation);
            }
        });
        alpha.setTarget(view);
        alpha.start();
    }

    private static void applyAnimatedAlpha(View view, ValueAnimator animation) {
        // The animator was built from floats, so the boxed value is a Float.
        float alpha = (float) animation.getAnimatedValue();
        view.setAlpha(alpha);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflating because it chooses the layout and decides whether the secondary
        // card and red dot exist at all.
        singleBrandMode = getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND");

        // Init view
        View rootV;
        if (singleBrandMode) {
            rootV = inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false);
        } else {
            rootV = inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        }

        // Pull To Refresh
        refreshLayout = (SwipeRefreshLayout) rootV.findViewById(R.id.pullToRefreshLayout);
        mainPageView = rootV.findViewById(R.id.mainPage);
        promptView = (TextView) rootV.findViewById(R.id.prompt);
        customerReviewView = (TextView) rootV.findViewById(R.id.customerReview);
        // The default review is shown at once so the field has text before the review stream's
        // first item arrives.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        initBrandViews(rootV);

        // Preview and play icon are wired later by applyMisc once the server config arrives.
        introVideoPreview = (ImageView) rootV.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = rootV.findViewById(R.id.introVideoPlayIcon);

        // Get server misc
        disposables.add(DoNetworkManager.fetch().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DoNetworkManager>() {
            @Override
            public void accept(DoNetworkManager result) throws Exception {
                applyMisc(result);
            }
        }, RxSchedulers.ERROR_HANDLER));

        return rootV;
    }

    private void applyMisc(DoNetworkManager result) throws Exception {
        // Any missing level of the config leaves the intro preview as laid out, with no click
        // handler.
        if (result == null || result.config == null || result.config.misc == null) {
            return;
        }
        String video = result.config.misc.introVideo;
        String cover = result.config.misc.introCover;
        // A cover loads whenever one is given; the second argument hides the play icon when there
        // is no video to play.
        if (!StringUtils.isEmpty(cover)) {
            loadIntroCover(cover, StringUtils.isEmpty(video));
        }
        // Clicks are wired only when a video exists, so a cover without a video is not clickable.
        if (!StringUtils.isEmpty(video)) {
            introVideoPreview.setOnClickListener(introClickListener);
            introVideoPlayIcon.setOnClickListener(introClickListener);
        }
    }

    private void loadIntroCover(String coverUrl, boolean noVideo) {
        // Example: a cover with an empty video string leaves the icon invisible; a cover with a
        // video shows it.
        introVideoPlayIcon.setVisibility(noVideo ? View.INVISIBLE : View.VISIBLE);

        // Glide caches both the source and the resized image on disk; a failed load leaves the
        // preview as it was.
        com.pf.common.glide.module.GlideRequests.with(this)
                .load(coverUrl)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                    }
                });
    }

    private final View.OnClickListener introClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onIntroVideoClick(v);
        }
    };

    private void onIntroVideoClick(View v) {
        YMKOneToOneConsultationEvent.ConsultationEventBuilder eventBuilder = new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO);
        eventBuilder.send();

        // Preview and icon are hidden while the floating player is open and restored by the
        // dismiss callback; this path is only reachable when a video exists, so showing the icon
        // again matches its earlier state.
        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        new VideoFloatingDialog.Builder(getActivity())
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        introVideoPreview.setVisibility(View.VISIBLE);
                        introVideoPlayIcon.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    // Sends the recorded brand shows if the page has been seen, then resets them.
    private void reportBrandShows() {
        if (userVisible) {
            for (Map.Entry<String, Boolean> entry : brandShownMap.entrySet()) {
                new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW).setBrandId(entry.getKey()).setBaOnline(entry.getValue()).send();
            }
        }

        // The map is cleared even when nothing was sent, so impressions from a page that was never
        // seen are dropped rather than carried into the next cycle.
        brandShownMap.clear();
    }

    // Records each shown POC brand once, with whether any advisor was online.
    private void recordBrandShown(BrandResult brand) {
        // Non-POC brands are skipped, and the first record for a brand id stays until the map is
        // cleared. Example: brand 7 bound with two advisors online and rebound with none is still
        // reported as online.
        if (brand == null || brand.getPocInfo() == null || !brand.getPocInfo().isPoc() || brandShownMap.containsKey(String.valueOf(brand.getBrandId()))) {
            return;
        }

        brandShownMap.put(String.valueOf(brand.getBrandId()), brand.getOnlineBaCount() > 0);
    }

    private void initBrandViews(View rootV) {
        // The secondary prompt may be null, which is why hidePrompts checks it and not the main
        // one.
        final View mainPopupPromptView = rootV.findViewById(R.id.mainRemindMePopupPrompt);
        final View secondaryPopupPromptView = rootV.findViewById(R.id.secondaryRemindMePopupPrompt);
        final Runnable hidePromptsAction = new Runnable() {
            @Override
            public void run() {
                hidePrompts(mainPopupPromptView, secondaryPopupPromptView);
            }
        };

        // Main brand
        View mainBrandButton = rootV.findViewById(R.id.btnBrandCallMain);
        // Both cards share one hide action, so binding or clicking either card can hide both
        // prompts.
        mainBrandCard = new BrandCardView(mainBrandButton, mainPopupPromptView, true, hidePromptsAction);

        // Secondary brand
        if (!singleBrandMode) {
            View secondaryBrandButton = rootV.findViewById(R.id.btnBrandCallSecondary);
            secondaryBrandCard = new BrandCardView(secondaryBrandButton, secondaryPopupPromptView, false, hidePromptsAction);

            // Red dot, hidden on the day the POC brand was last clicked
            redDotView = rootV.findViewById(R.id.redDotForPromoting);
            // The stored time is written by recordReminderTime on a POC card click; the dot is
            // hidden for the rest of that day and shown again on a later day. It is evaluated only
            // when the view is created.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getPocClickTime()));
        }
    }

    private static void hidePrompts(View mainPopupPromptView, View secondaryPopupPromptView) {
        mainPopupPromptView.setVisibility(View.GONE);
        if (secondaryPopupPromptView != null) {
            secondaryPopupPromptView.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean visible) {
        if (redDotView == null) {
            return;
        }

        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static Observable<String> createReviewObservable() {
        // The list is created per call and filled once by toReviewPeriod, then indexed on every
        // tick of that subscription.
        final List<String> reviews = new ArrayList<>();
        return DoNetworkUser.listCustomerReviews(AccountManager.getAccountToken()).toSingle()
                .flatMapObservable(userReview -> toReviewPeriod(reviews, userReview))
                .map(period -> pickReview(reviews, period));
    }

    private static Observable<Long> toReviewPeriod(List<String> reviewList, DoNetworkUser.Result userReview) throws Exception {
        // A missing or empty review list becomes an error, which ends the stream and leaves the
        // default review on screen.
        if (userReview == null || CollectionUtils.isEmpty(userReview.getCustomerReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }
        reviewList.addAll(userReview.getCustomerReviews());
        // The first tick is immediate and the next come every five seconds; the interval runs
        // until the subscription is disposed.
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    private static String pickReview(List<String> reviewList, Long period) throws Exception {
        Log.d(TAG, "period: " + period + ", reviewList: " + reviewList);
        // The tick count wraps around the list. Example: three reviews and tick 4 give index 4 % 3
        // = 1, the second review.
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                    R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        public void onRefresh() {
            CallingBrandWallFragment2.this.onRefresh();
        }
    };

    private void onRefresh() {
        // A pull that arrives while a load is marked as running starts no new load; it only stops
        // the spinner and clears the flag.
        if (isRefreshing()) {
            setRefreshing(false);
            return;
        }

        loadBrands();
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    private volatile boolean refreshing;

    protected void setRefreshing(boolean refreshing) {
        // Passing true only marks the flag, as the spinner is started by the pull itself; only
        // false turns the spinner off.
        this.refreshing = refreshing;
        if (!refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void loadUserCredit() {
        final Long uid = AccountManager.getUserId();
        // Skipped when there is no user id or calls are free, so credit then keeps the value set
        // by initCredit.
        if (uid == null || freeCallAllowed) {
            return;
        }

        final String vUserToken = AccountManager.getUserToken();
        NetworkUser.queryUserInfo(uid, uid, vUserToken).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                applyUserInfo((UserInfo) result);
            }

            protected void applyUserInfo(UserInfo result) {
                if (result == null) {
                    return;
                }
                // The fetched user replaces the cached one and is saved back to the account store.
                userInfo = result;
                AccountManager.saveUserInfo(vUserToken, result, false);
                // Spendable credit is the sum of both fields, or zero when the credit block is
                // absent. Example: credit 30 and timeLimitCoin 20 give 50.
                credit = result.credit != null ? NumberUtils.toLong(result.credit.credit) + NumberUtils.toLong(result.credit.timeLimitCoin) : 0;
            }
        });
    }

    @Override
    public void markAsSeen() {
        Log.d(TAG, "Set hasBeenSeen true");
        // Lets the host mark the page as seen after onResume, so the next pause reports brand
        // impressions.
        userVisible = true;
    }

    private SwipeRefreshLayout refreshLayout;

    private void launchLauncherActivity() {
        // Replaces the current activity with the launcher; a detached fragment does nothing.
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), LauncherActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void onLoginRequired() {
        // The login source is tagged before the login UI opens.
        TutorialTracker.source = "1to1call";

        AccountManager.login(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.AccountTokenListener() {
            @Override
            public void onTokenReceived(String vUserToken) {
                final Long uid = AccountManager.getUserId();
                // A token without a user id leaves the page for the launcher.
                if (uid == null) {
                    launchLauncherActivity();
                    return;
                }

                DoNetworkBA.checkIsBA(uid).then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object result) {
                        onBaResult((DoNetworkBA.Result) result);
                    }

                    protected void onBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        // Any non-null inner result sends the user to the launcher; only an empty
                        // answer continues to loadBrands.
                        if (result != null && result.getResult() != null) {
                            launchLauncherActivity();
                            return;
                        }
                        loadBrands();
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError e) {
                        DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + e);
                        // The fragment may have been detached while the check ran; no dialog is
                        // shown then.
                        if (getActivity() == null) {
                            return;
                        }

                        // Confirming the error dialog also leads to the launcher.
                        VideoConsultationUtility.showErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onErrorConfirmed(dialog, which);
                            }
                        });
                    }

                    private void onErrorConfirmed(DialogInterface dialog, int which) {
                        launchLauncherActivity();
                    }
                });
            }

            @Override
            public void onCanceled() {
                // A cancelled login leaves the page for the launcher.
                launchLauncherActivity();
            }

            @Override
            public void onFailed() {
                // A failed login leaves the page for the launcher as well.
                launchLauncherActivity();
            }
        });
    }

    private void loadBrands() {
        // The flag is raised before the early exits, and each exit clears it again.
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }

        // Without a network the load stops and a dialog is shown instead.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // The three requests run together on the io scheduler and zip waits for all of them, so
        // one failure fails the whole load and goes to handleLoadError. doFinally clears the
        // refresh state on success and on error alike.
        disposables.add(
                Single.zip(
                        DoNetworkManager.fetch().toSingle(),
                        DoNetworkMisc.getServerTime().toSingle(),
                        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).toSingle(),
                        (ds, time, lbr) -> prepareBrands(ds, time, lbr))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> hideLoading())
                        .subscribe(new Consumer<ListBrandResult>() {
                            @Override
                            public void accept(ListBrandResult listBrandResult) throws Exception {
                                applyBrandList(listBrandResult);
                            }
                        },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        handleLoadError(throwable);
                                    }
                                }));

    }

    private ListBrandResult prepareBrands(DoNetworkManager ds, DoNetworkMisc.ServerTime time, ListBrandResult listBrandResult) throws Exception {
        // Set before the support check, so the offset is kept even when the load then fails.
        serverTimeOffset = time.getTime() - System.currentTimeMillis();
        // An unsupported config or device throws IllegalStateException, which handleLoadError
        // turns into the not-supported dialog; a missing default brand below throws a different
        // type and skips that dialog.
        if (!isOneOnOneSupported(ds)) {
            throw new IllegalStateException("1 on 1 not supported");
        }
        // isOneOnOneSupported has already confirmed config, misc, appVer and a non-empty minimum,
        // so this chain can be read directly.
        minAppVersion = ds.config.misc.appVer.minimum;
        minAge = ds.config.misc.minAge;

        if (listBrandResult == null || listBrandResult.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }
        return listBrandResult;
    }

    private void hideLoading() throws Exception {
        DoNetworkManager.getLogger().d(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    private void applyBrandList(ListBrandResult listBrandResult) throws Exception {
        defaultBrand = listBrandResult.getDefaultBrand();
        // An empty list falls back to the default brand for the main card. Example: brands [A]
        // gives main A with no new secondary; brands [A, B] in two-brand mode gives main A and
        // secondary B.
        if (CollectionUtils.isEmpty(listBrandResult.getBrands())) {
            mainBrand = defaultBrand;
        } else {
            mainBrand = listBrandResult.getBrands().get(0);
            if (!singleBrandMode && listBrandResult.getBrands().size() > 1) {
                secondaryBrand = listBrandResult.getBrands().get(1);
            }
        }
        showBrands();
    }

    private void loadPageTitle(final boolean onlyUpdateBrands) {
        if (getActivity() == null) {
            return;
        }

        // A failed title request still shows the page, because doFinally binds the cards whether
        // or not the title loaded.
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                AppLocale.getLocale()).toSingle()
                .map(texts -> extractTitle(texts))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> showMainPage(onlyUpdateBrands))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String pageTitle) throws Exception {
                        showPageTitle(pageTitle);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showPageTitleError(throwable);
                    }
                }));
    }

    private static String extractTitle(DoNetworkMisc.ServerTexts serverText) throws Exception {
        // The first text entry must exist and be non-empty; otherwise the error path sets the
        // built-in prompt.
        if (serverText == null || CollectionUtils.isEmpty(serverText.getTexts()) || TextUtils.isEmpty(serverText.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return serverText.getTexts().get(0).getText();
    }

    private void showMainPage(boolean onlyUpdateBrands) throws Exception {
        // The main page becomes visible on success and on every error path, after a load or a
        // retry.
        mainPageView.setVisibility(View.VISIBLE);
        updateBrandViews(onlyUpdateBrands);
    }

    private void showPageTitle(String pageTitle) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + pageTitle);
        promptView.setText(pageTitle);
    }

    private void showPageTitleError(Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", throwable);
        promptView.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private void showBrands() {
        if (getActivity() == null) {
            return;
        }

        // Free-call state follows the default brand's price, and only on the first load.
        initCredit(defaultBrand.getPrice() == 0);
        // Runs after initCredit so that its early return sees the freshly set freeCallAllowed.
        loadUserCredit();
        loadPageTitle(false);
    }

    private boolean freeCallAllowed;
    private long credit;

    private void initCredit(boolean freeCall) {
        if (!firstLoad) {
            return;
        }

        firstLoad = false; // Only on the first load, not on a manual refresh.
        // Same sum as in loadUserCredit, taken from the user cached in onResume.
        credit = userInfo != null && userInfo.credit != null ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
        // Calls are free when the default brand's price is zero or the test config enables free
        // mode.
        freeCallAllowed = freeCall || TestConfigHelper.getInstance().isVideoConsultationFreeMode();
    }

    private void updateBrandViews(final boolean onlyUpdate) {
        // Each card is evaluated at the current time shifted to the server clock. Impressions are
        // recorded after binding, and a null brand is ignored by recordBrandShown.
        mainBrandCard.update(mainBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainBrandCard.bindBrand(onlyUpdate);
        recordBrandShown(mainBrand);

        if (!singleBrandMode) {
            secondaryBrandCard.update(secondaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryBrandCard.bindBrand(onlyUpdate);
            recordBrandShown(secondaryBrand);
        }
    }

    public void showRemindDialog(boolean isRemind, DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null) {
            return;
        }

        // A title is set only when registering a reminder; unregistering shows the message alone.
        AlertDialog.Builder remindDialog = new AlertDialog.Builder(getActivity());
        if (isRemind) {
            remindDialog.setTitle(R.string.reminded_register_title);
        } else {
            remindDialog.setNoTitle();
        }
        // The dialog cannot be cancelled, so OK is the only way to close it; RemindMeClickListener
        // relies on that OK to clear its busy flag.
        remindDialog.setMessage(isRemind ? R.string.reminded_register_prompt :
                R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, onClickListener)
                .setCancelable(false)
                .show();
    }

    private void handleLoadError(Throwable throwable) {
        if (getActivity() == null) {
            return;
        }

        // Only the not-supported failure from prepareBrands gets its own dialog; every failure is
        // then logged and falls through to retryLoad.
        if (throwable instanceof IllegalStateException) {
            showMinAgeOrSupportError(getActivity());
        }

        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + throwable);
        // retryLoad is posted to the UI thread; it shows the page with the cards in the grey
        // call-now state and shows a server error toast.
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retryLoad();
            }
        });
    }

    private void retryLoad() {
        loadPageTitle(true);
        VideoConsultationUtility.showServerErrorToast(getActivity());
    }

    /**
     * Keeps the brand bound when the card was drawn, while the shared defaultBrand is read at
     * click time.
     */
    private class BrandCallClickListener implements View.OnClickListener {
        private final BrandResult brand;

        BrandCallClickListener(BrandResult brand) {
            this.brand = brand;
        }

        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            // A click before any load, or on a card without a brand, does nothing.
            if (activity == null || brand == null || defaultBrand == null) {
                return;
            }

            // There are three outcomes. If the card's brand has an advisor online, it is called
            // directly. Otherwise, if the default brand has one, the user is asked whether to call
            // the default brand instead. Otherwise a no-advisor message is shown. When the card
            // shows the default brand itself, the middle case cannot match.
            if (brand.getOnlineBaCount() > 0) {
                YMKOneToOneConsultationEvent.ConsultationEventBuilder eventBuilder = new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW);
                eventBuilder.setBaOnline(true).setBrandId(String.valueOf(brand.getBrandId())).send();

                checkAndCall(activity, brand, false);
            } else if (defaultBrand.getOnlineBaCount() > 0) {
                YMKOneToOneConsultationEvent.ConsultationEventBuilder eventBuilder = new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW);
                eventBuilder.setBaOnline(false).setBrandId(String.valueOf(brand.getBrandId())).send();

                YMKOneToOneCallOtherBAPopupEvent.Builder callOtherPopupEvent = new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW);
                callOtherPopupEvent.setBrandId(String.valueOf(brand.getBrandId())).send();

                // Choosing later simply closes the dialog, since the negative button has no
                // listener.
                new AlertDialog.Builder(getActivity())
                        .setNoTitle()
                        .setMessageText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.check_if_need_call_default_brand), brand.getBrandInfo().getName())))
                        .setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCallNowConfirmed(dialog, which);
                            }
                        })
                        .setNegativeButton(R.string.later, null)
                        .setCancelable(false)
                        .show();
            } else {
                YMKOneToOneConsultationEvent.ConsultationEventBuilder eventBuilder = new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW);
                eventBuilder.setBaOnline(false).setBrandId(String.valueOf(brand.getBrandId())).send();

                new AlertDialog.Builder(activity).setNoTitle()
                        .setMessageText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand),
                                brand.getBrandInfo().getName())))
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setCancelable(false).show();
            }
        }

        private void onCallNowConfirmed(DialogInterface dialog, int which) {
            YMKOneToOneCallOtherBAPopupEvent.Builder callOtherPopupEvent = new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW);
            callOtherPopupEvent.setBrandId(String.valueOf(brand.getBrandId())).send();
            // The default brand is called with baNoOnline set, which marks the calling event's
            // previous page as the no-advisor path.
            checkAndCall(getActivity(), defaultBrand, true);
        }
    }

    /**
     * Wraps one card's views, taking main or secondary ids by isMain, and keeps the brand and the
     * two availability flags for bindBrand. update must run before bindBrand on each pass, as
     * updateBrandViews does.
     */
    private class BrandCardView {
        private final View cardView;
        private final TextView serviceHoursText;
        private final boolean isMain;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final View descriptionContainer;
        private final View servicePromptMask;
        private final ImageView iconView;

        private final View remindPopup;

        private final Runnable refreshAction;
        private final ImageView brandImage;
        private final TextView brandNameText;
        private final TextView liveChatLink;
        private boolean anyBaAvailable;
        private boolean inServiceHours;
        private BrandResult brand;

        BrandCardView(View cardView, View remindPopup, Boolean isMain, Runnable refreshAction) {
            this.cardView = cardView;
            this.isMain = isMain;
            this.remindPopup = remindPopup;
            this.refreshAction = refreshAction;

            if (isMain) {
                brandImage = (ImageView) cardView.findViewById(R.id.mainBrandImage);
                callNowButton = (TextView) cardView.findViewById(R.id.mainCallNow);
                remindMeButton = (TextView) cardView.findViewById(R.id.mainRemindMe);
                servicePromptMask = cardView.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.mainDescriptionContainer);
                brandNameText = (TextView) cardView.findViewById(R.id.mainBrandName);
                iconView = (ImageView) cardView.findViewById(R.id.mainIcon);
                serviceHoursText = (TextView) cardView.findViewById(R.id.mainServiceHours);
                liveChatLink = (TextView) cardView.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) cardView.findViewById(R.id.secondaryBrandImage);
                callNowButton = (TextView) cardView.findViewById(R.id.secondaryCallNow);
                remindMeButton = (TextView) cardView.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = cardView.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.secondaryDescriptionContainer);
                brandNameText = (TextView) cardView.findViewById(R.id.secondaryBrandName);
                iconView = (ImageView) cardView.findViewById(R.id.secondaryIcon);
                serviceHoursText = (TextView) cardView.findViewById(R.id.secondaryServiceHours);
                liveChatLink = (TextView) cardView.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        void update(BrandResult brand, BrandResult defaultBrand, long serverTime) {
            this.brand = brand;
            if (brand == null || defaultBrand == null) {
                anyBaAvailable = false;
                inServiceHours = false;
            } else {
                // A card counts as available when its own brand or the default brand has an
                // advisor online, which matches the fallback offered by BrandCallClickListener.
                anyBaAvailable = brand.getOnlineBaCount() > 0 || defaultBrand.getOnlineBaCount() > 0;
                // Service hours are checked against the server-adjusted time passed in.
                inServiceHours = VideoConsultationUtility.isWithinServiceHours(brand.getServiceSchedule(), serverTime);
            }
        }

        private void bindBrand(boolean onlyUpdate) {
            // A null brand or an update-only pass shows the grey call-now state without touching
            // name or image; clicking it reaches BrandCallClickListener, which ignores a null
            // brand.
            if (brand == null || onlyUpdate) {
                showCallNowState(true);
                return;
            }

            brandNameText.setText(brand.getBrandInfo().getName());
            if (brand.getPocInfo() != null) {
                // Single-brand mode uses its own image field; an empty URL hides the image, and
                // missing POC info leaves the previous image in place.
                if (singleBrandMode) {
                    if (TextUtils.isEmpty(brand.getPocInfo().getSingleBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getSingleBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TextUtils.isEmpty(brand.getPocInfo().getBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Outside service hours or with no advisor online, the card switches to the reminder
            // state.
            if (!inServiceHours || !anyBaAvailable) {
                showRemindState();
            } else {
                showCallNowState(false);
            }
        }

        private void showCallNowState(boolean isInactive) {
            iconView.setImageResource(R.drawable.ico_1on1_phone_white_m);

            servicePromptMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            // The reminder time is recorded before the call listener runs, so a POC card click
            // hides the red dot for the rest of that day once the page view is created again.
            cardView.setOnClickListener(new DelegatingClickListener(new BrandCallClickListener(brand), new Runnable() {
                @Override
                public void run() {
                    recordReminderTime();
                }
            }));

            // Non-POC brands use an empty tag for the color lookup.
            String tag = brand != null && brand.getPocInfo() != null && brand.getPocInfo().isPoc() ? brand.getPocInfo().getPocKey() : "";
            descriptionContainer.setBackgroundColor(
                    isInactive ? getResources().getColor(R.color.call_btn_disable_background) :
                    VideoConsultationUtility.POCBrand.of(tag).getColor());

            // Runs at bind time, not on click, so showing a call-now card hides both remind
            // prompts while leaving the popup-shown preference unchanged.
            finishClick(false);
        }

        private void showRemindState() {
            // The reminder state read here only sets the look; RemindMeClickListener reads it
            // again on each click.
            final String brandId = String.valueOf(brand.getBrandId());
            final boolean isRemind = OneOnOneRemindService.isReminded(brandId);
            // A click first records the time, marks the popup as shown and hides the prompts, then
            // toggles the reminder.
            cardView.setOnClickListener(new DelegatingClickListener(new RemindMeClickListener(brandId), new Runnable() {
                @Override
                public void run() {
                    onRemindClick();
                }
            }));
            servicePromptMask.setVisibility(View.VISIBLE);
            // Service hours with two parts separated by ", " become two lines, and a single part
            // is shown as is. Example: "Mon-Fri 10-18, Sat 12-16" becomes two lines.
            String[] times = brand.getServiceHours().split(", ");
            // Parts beyond the second are dropped. Example: "A, B, C" shows "A," and "B" on two
            // lines.
            String timeStr = times.length > 1 ? times[0] + ",\n" + times[1] : times[0];

            // The tag stays null when there is no POC info or getPocKey throws, and POCBrand.of
            // then receives null.
            String tag = null;
            try {
                if (brand.getPocInfo() != null) {
                    tag = brand.getPocInfo().getPocKey();
                }
            } catch (Throwable ignored) {
            }

            // Single-brand mode uses the hours-only text; two-brand mode also inserts the brand
            // name.
            serviceHoursText.setText(singleBrandMode ?
                    VideoConsultationUtility.POCBrand.of(tag).getSingleBrandHoursText(timeStr) :
                    VideoConsultationUtility.POCBrand.of(tag).getServiceHoursText(timeStr, brand.getBrandInfo().getName()));
            bindLiveChat();

            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);
            // An existing reminder shows the disabled color and check icon; otherwise the bell
            // icon invites a reminder.
            if (isRemind) {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
                iconView.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.rating_submit));
                iconView.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }

            // The popup appears only on a card that is not reminded, while no remind click has yet
            // marked it as shown, and only on the single card or on the secondary card of the
            // two-brand layout.
            if (!isRemind && !PreferenceHelper.isRemindPopupShown() && (singleBrandMode || !isMain)) {
                remindPopup.setVisibility(View.VISIBLE);
            }
        }

        private void onRemindClick() {
            recordReminderTime();
            finishClick(true);
        }

        private void bindLiveChat() {
            final Activity activity = getActivity();
            // The link is shown only for a POC brand with a live chat URL while the fragment is
            // attached.
            if (brand.getPocInfo() == null || !brand.getPocInfo().isPoc() || TextUtils.isEmpty(brand.getPocInfo().getLiveChatUrl()) || activity == null) {
                liveChatLink.setVisibility(View.GONE);
                return;
            }

            liveChatLink.setVisibility(View.VISIBLE);
            liveChatLink.setOnClickListener(ActivityGuard.wrap(ActivityGuard.of(activity), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLiveChat(activity, v);
                }
            }));
        }

        private void openLiveChat(Activity activity, View v) {
            YMKOneToOneConsultationEvent.ConsultationEventBuilder eventBuilder = new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE);
            eventBuilder.send();

            // The URL is read again at click time from the brand bound to this card.
            final String elUrl = brand.getPocInfo().getLiveChatUrl();
            // Screen to go back to when the live chat page is left.
            Intent userEnter = new Intent(AppContext.get(), VideoConsultationUserActivity.class);
            userEnter.putExtra("NO_SHOW_POU", true);
            Intent elLiveChat = new Intent(activity, WebViewerExActivity.class);

            elLiveChat.putExtra("RedirectUrl", elUrl)
                    .putExtra("Title", AppContext.get().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT), userEnter);

            activity.startActivity(elLiveChat);

        }

        private void recordReminderTime() {
            // Only POC brands store a click time; that time drives the red dot in initBrandViews.
            if (brand == null || brand.getPocInfo() == null || !brand.getPocInfo().isPoc()) {
                return;
            }
            long remindTime = System.currentTimeMillis();
            PreferenceHelper.setPocClickTime(remindTime);
        }

        private void finishClick(boolean openRemind) {
            if (openRemind) {
                // Only a remind click marks the popup as shown; both paths hide the prompts
                // through refreshAction.
                PreferenceHelper.setRemindPopupShown(true);
            }
            refreshAction.run();
        }

        private class DelegatingClickListener implements View.OnClickListener {

            private final Runnable beforeClick;
            private final View.OnClickListener delegate;

            DelegatingClickListener(View.OnClickListener delegate, Runnable beforeClick) {
                this.beforeClick = beforeClick;
                this.delegate = delegate;
            }

            @Override
            public void onClick(View v) {
                // The side action always runs before the delegate, so recorded times and hidden
                // prompts come before any dialog or request.
                beforeClick.run();
                delegate.onClick(v);
            }
        }
    }

    /**
     * One listener is created per bind. busy blocks repeated toggles while a request or its dialog
     * is pending. The OK of the result dialog or of the error dialog clears it, as does a false
     * result from the remind service.
     */
    private class RemindMeClickListener implements View.OnClickListener {
        private final String brandId;
        private boolean busy;
        /**
         * Target state of the request in flight, set by toggleReminder and read by the result
         * check and the dialog.
         */
        private boolean isRemind;

        RemindMeClickListener(String brandId) {
            this.brandId = brandId;
        }

        @Override
        public void onClick(View v) {
            // The current state is read when the chain is built, and the toggle then runs on io. A
            // blocked or unsuccessful toggle yields false through filter and defaultIfEmpty, which
            // the result dialog ignores. Errors, including the mismatch thrown by
            // checkRemindResult, open the error dialog.
            disposables.add(Single.just(OneOnOneRemindService.isReminded(brandId))
                    .flatMap((Function) ((Function<Boolean, SingleSource>) isReminded -> toggleReminder(isReminded)))
                    .filter((Predicate<Boolean>) result -> checkRemindResult(result))
                    .defaultIfEmpty(false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) result -> showRemindResultDialog(result),
                            (Consumer<Throwable>) e -> onRemindError(e)));
        }

        private SingleSource toggleReminder(Boolean isReminded) throws Exception {
            // A tap while busy yields false without a request; that false does not pass through
            // releaseOnFalse, so busy stays set.
            if (busy) {
                return Single.just(false);
            }
            busy = true;
            // Example: with no reminder set, isRemind becomes true and register runs; with one
            // set, unregister runs.
            isRemind = !isReminded;
            if (isRemind) {
                UsageTracker.getInstance().logEvent("BA1on1_remind_me_click");
                UsageTracker.trackAction("BA11");
                new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).setBrandId(brandId).send();
                return releaseOnFalse(OneOnOneRemindService.register(brandId));
            } else {
                UsageTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.ConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).setBrandId(brandId).send();
                return releaseOnFalse(OneOnOneRemindService.unregister(brandId));
            }
        }

        private SingleSource releaseOnFalse(SingleSource request) {
            return Single.wrap(request).doOnSuccess(result -> {
                // A non-true result frees the listener at once, because no dialog will follow to
                // clear the flag.
                if (!Boolean.TRUE.equals(result)) {
                    busy = false;
                }
            });
        }

        private boolean checkRemindResult(Boolean actionResult) throws Exception {
            if (actionResult) {
                // After a successful request the service must report the new state; a mismatch
                // becomes an error, so the error dialog appears instead of the success dialog.
                if (isRemind != OneOnOneRemindService.isReminded(brandId)) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return isRemind == OneOnOneRemindService.isReminded(brandId);
            }
            return false;
        }

        private void showRemindResultDialog(Boolean result) throws Exception {
            if (!result) {
                return;
            }

            // The cards are rebound first so the new reminder look shows behind the dialog;
            // rebinding also creates fresh listeners for later taps.
            updateBrandViews(false);
            final RemindMeClickListener _This = this;
            showRemindDialog(isRemind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _This.onReminderDialogOk(dialog, which);
                }
            });
        }

        private void onReminderDialogOk(DialogInterface dialog, int which) {
            // The OK of the result dialog is the point at which this listener accepts taps again.
            this.busy = false;
        }

        private void onRemindError(Throwable e) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + e);

            final RemindMeClickListener _This = this;
            // The error dialog's OK also frees the listener for another try.
            VideoConsultationUtility.showErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _This.onErrorDialogOk(dialog, which);
                }
            });
        }

        private void onErrorDialogOk(DialogInterface dialog, int which) {
            this.busy = false;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: network, required update, login,
     * minimum age, then camera permission. minAppVersion and minAge come from the last successful
     * load.
     */
    private void checkAndCall(final Activity activity, final BrandResult brand, final boolean baNoOnline) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(activity);
            return;
        }

        if (VideoConsultationUtility.isUpdateRequired(minAppVersion)) {
            VideoConsultationUtility.showUpdateDialog(activity, null);
        } else if (userInfo == null) {
            onLoginRequired();
        } else if (AccountManager.getUserAge(new Date()) < minAge) {
            VideoConsultationUtility.showMessageDialog(activity,
                    String.format(getString(R.string.min_age_prompt), minAge), null);
        } else {
            final PermissionRequest permissionRequest = VideoConsultationUtility.cameraPermissionBuilder(activity).build();
            permissionRequest.request().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
                @Override
                public void onGranted() {
                    // A zero price starts the call straight away and keeps the division below away
                    // from zero. Otherwise credit is compared with integer division. Example:
                    // price 3 and credit 2 give insufficient balance; credit 12 gives 12 / 3 = 4,
                    // so the low-balance dialog asks first; credit 15 gives 5 and the call starts
                    // at once.
                    int price = brand.getPrice();
                    if (price == 0) {
                        startCall(userInfo, brand, baNoOnline);

                    } else if (credit < price) {
                        VideoConsultationUtility.showInsufficientBalanceDialog(activity, null, null);

                    } else if (credit / price < 5) {
                        VideoConsultationUtility.showLowBalanceDialog(activity, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLowCreditConfirmed(brand, baNoOnline, dialog, which);
                            }
                        }, credit, price);
                    } else {
                        startCall(userInfo, brand, baNoOnline);
                    }
                }

                private void onLowCreditConfirmed(BrandResult brand, boolean baNoOnline, DialogInterface dialog, int which) {
                    // Confirming the low-balance dialog starts the call with the same brand and
                    // flag.
                    startCall(userInfo, brand, baNoOnline);
                }
            }, RxSchedulers.ERROR_HANDLER);
        }
    }

    /**
     * Requests a call id, builds the meeting description and starts the consultation, then
     * finishes the current activity.
     */
    private void startCall(final UserInfo userInfo, final BrandResult brandResult, final boolean baNoOnline) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Activity _activity = activity;
        DoNetworkCall.requestCallId().toSingle()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
            @Override
            public void accept(DoNetworkCall.GetCallIdResponse result) throws Exception {
                onCallId(result);
            }

            public void onCallId(DoNetworkCall.GetCallIdResponse result) throws Exception {
                // The previous page of the calling event depends on whether the default brand was
                // chosen because no advisor was online.
                YMKOneToOneCallingEvent.previousPage = (baNoOnline ? YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE : YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE).name;
                // A guest call needs no cached user, a guest id other than -1 and a non-empty
                // guest token; otherwise a cached user and a call id are both required.
                final boolean isGuest = userInfo == null && result != null && result.getGuestUserId() != -1 && !StringUtils.isEmpty(result.getGuestToken());
                if ((!isGuest && userInfo == null) || StringUtils.isEmpty(result.getCallId())) {
                    ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                    return;
                }

                // Guest and user fields switch together on isGuest; the POC key and live chat URL
                // are empty strings for non-POC brands, and a missing logo becomes an empty
                // string.
                MeetingInfo meetingInfo = new MeetingInfo.Builder()
                        .setCallId(result.getCallId())
                        .setGuest(isGuest)
                        .setBeautyAdvisor(false)
                        .setUserId(isGuest ? result.getGuestUserId() : userInfo.id)
                        .setUserToken(isGuest ? result.getGuestToken() : AccountManager.getUserToken())
                        .setDisplayName(isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName)
                        .setBrandId(String.valueOf(brandResult.getBrandId()))
                        .setDefaultBrandId(String.valueOf(defaultBrand.getBrandId()))
                        .setCallType(0)
                        .setBrandName(brandResult.getBrandInfo().getName())
                        .setBrandLogoUrl(brandResult.getBrandInfo().getLogoUrl() != null ? brandResult.getBrandInfo().getLogoUrl() : "")
                        .setFreeCall(brandResult.getPrice() == 0)
                        .setPocKey(brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc() ?
                                brandResult.getPocInfo().getPocKey() : "")
                        .setLiveChatUrl(brandResult.getPocInfo() != null && brandResult.getPocInfo().isPoc() ?
                                brandResult.getPocInfo().getLiveChatUrl() : "")
                        .build();

                boolean isFromCaller = false;
                VideoConsultationUtility.startConsultation(CallingBrandWallFragment2.this.getActivity(), meetingInfo, isFromCaller);
                // The activity captured before the request is the one finished after the
                // consultation starts.
                _activity.finish();
            }
        }, RxSchedulers.ERROR_HANDLER);
    }

    private static boolean isOneOnOneSupported(DoNetworkManager ds) {
        // Support needs a full config chain with a non-empty minimum app version, the consult
        // switch on and a passing camera feature check; any null level returns false.
        return ds != null && ds.config != null && ds.config.misc != null &&
                ds.config.misc.appVer != null && !TextUtils.isEmpty(ds.config.misc.appVer.minimum) &&
                ds.config.enableConsult && CameraCompat.isCameraFeatureSupported();
    }

    private static void showMinAgeOrSupportError(final Activity activity) {
        // Nothing is shown when ActivityGuard does not pass the activity.
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        new AlertDialog.Builder(activity).setNoTitle().setMessage(R.string
                .not_support_video_consultation).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitUnsupported(activity, dialog, which);
            }
        }).show();
    }

    private static void exitUnsupported(final Activity activity, final DialogInterface dialog, final int which) {
        // OK closes the dialog, goes home and finishes the activity, so an unsupported device
        // cannot stay on this page.
        dialog.dismiss();
        ActivityNavigator.goHome(activity);
        activity.finish();
    }
}
