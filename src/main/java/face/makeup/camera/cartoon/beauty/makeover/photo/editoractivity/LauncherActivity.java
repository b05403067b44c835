/*
 * Hosts the main screen. When the business edition is not in consultation mode, it shows a
 * code-entry launcher; a code entered there starts a chain of consultation downloads that ends by
 * relaunching this activity. Otherwise it builds a tab list whose fragments the nested
 * MainViewFlipper creates and attaches on demand. Bottom-bar selections and code-driven switches
 * both set currentTabIndex and ask the flipper to show that child; the page listener then syncs
 * the bottom bar, fragment visibility, tab analytics and page-stay reports. Lifecycle callbacks
 * run startup dialogs, brand-mode links carried by intents, the leave ad on back press, and result
 * forwarding to the shown tab's fragment.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.activity.MainActivity.TabPage;
import com.cyberlink.beautycircle.controller.clflurry.BcEntrySource;
import com.cyberlink.beautycircle.controller.clflurry.BcLaunchSource;
import com.cyberlink.beautycircle.controller.clflurry.BcPageStayEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabEvent;
import com.cyberlink.beautycircle.controller.fragment.BcBaseFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment.Tab;
import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.controller.fragment.LeaveAdBlocker;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.cyberlink.beautycircle.model.BCTileImage;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PolicyDialogHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.billing.BillingHelper;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.rulenotification.RuleNotificationUnit;
import com.perfectcorp.utility.FirebaseUtils;
import com.pf.common.AppContext;
import com.pf.common.android.NetworkState;
import com.pf.common.android.PackageUtils;
import com.pf.common.check.NullChecks;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity.ActivityDialogHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity.Support;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseSupport;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAdPopupEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTabLauncherEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.IdSystemDataHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper.BrandPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuSeriesHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.NoticeTextDisplay;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.UpgradeNoticeDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau.DauPromoteUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LowMemoryRestriction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VersionUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationErrorDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationShareImageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.HeadsetMonitor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.app.AppVersion;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.DownloadProgressDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.RateUsDialog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.LeaveAdDialog;

/**
 * Account changes resync the country; disposables, activity observation, task-root checks and the
 * click guard are all delegated to baseSupport.
 */
public final class LauncherActivity extends BaseArcMenuActivity implements AccountManager.AccountInfoChangeListener,
        DisposableHost, ActivityProvider, ClickGuard.Provider {
    /**
     * Static, so later launcher instances in the same process see it. It is set only after a
     * consultation finishes successfully, and its negation is passed to downloadResources.
     */
    private static boolean consultationEntered;
    /**
     * Flipper position of the Add tab in the full six-tab layout, fixed in the static block from
     * TabPage.ADD.
     */
    private static final int addTabIndex;
    /**
     * Shared helper that owns the disposables, busy sessions, click guard and saved state this
     * activity delegates to.
     */
    private final Support baseSupport;
    /**
     * Dialog helper whose busy sessions are routed back to baseSupport; it also checks the
     * subscription on resume and releases its hold on pause.
     */
    private final ActivityDialogHelper supportListener;
    /**
     * A tab's position in this list is its flipper child position. MainViewFlipper keeps a
     * reference to this same list object.
     */
    private final List<TabData> tabs;
    private final Handler mainHandler;
    /**
     * Tab position most recently requested through the bottom bar, the intent or saved state;
     * onPageSelected compares it with selectedTabIndex to detect a tab change.
     */
    private int currentTabIndex;
    LeaveAdDialog leaveAdDialog;
    /**
     * Starts at the Discovery index, but setupTabs replaces it before the flipper copies it as its
     * fallback position.
     */
    private int defaultTabIndex;
    /**
     * Tab whose stay time reportPageView measures; it catches up with currentTabIndex only inside
     * onPageSelected.
     */
    private int selectedTabIndex;
    private MainViewFlipper mainViewFlipper;
    /**
     * Start of the current page-stay period, restarted by every in-range reportPageView.
     */
    private long pageStartTime;
    private boolean rateUsPending;
    private boolean shareFromIntent;
    private TabFragment currentFragment;
    /**
     * Start of the current tab-stay period used by leave events; set in finishStartup and after
     * each leave event.
     */
    private long tabStartTime;
    private boolean displayRateUs;
    /**
     * Name of the tab most recently left. Leave events write it and click events send it as the
     * origin; being static, it carries across instances.
     */
    private static String currentTabName;
    private BottomBarFragment bottomBarFragment;
    private ViewStub tutorialStub;
    /**
     * Shared by every tab, so the callback step in onPageSelected always has something harmless to
     * run.
     */
    private final LauncherActivity.SimpleCallback emptyCallback;
    private final MainViewFlipper.OnPageChangeListener pageChangeListener;
    private BillingHelper.PurchaseListener billingListener;
    private final BottomBarFragment.OnTabSelectedListener tabSelectionListener;

    public LauncherActivity() {
        this.baseSupport = new Support(this);
        this.supportListener = new ActivityDialogHelper(this) {
            @Override
            public BusySession noOpSession() {
                return LauncherActivity.this.baseSupport.noOpSession();
            }

            @Override
            public BusySession createSession(long delay, int type) {
                return LauncherActivity.this.baseSupport.createSession(delay, type);
            }
        };
        this.tabs = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.defaultTabIndex = TabPage.DISCOVERY.getIndex();
        this.selectedTabIndex = this.defaultTabIndex;
        this.emptyCallback = new LauncherActivity.SimpleCallback() {
            @Override
            public void onCallback() {
            }
        };
        this.pageChangeListener = new MainViewFlipper.OnPageChangeListener() {
            // Inflated from the stub the first time the tutorial is needed and reused afterwards.
            private View tutorialView;
            private final View.OnClickListener closeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag first means later Discovery visits skip the overlay. The
                    // pressed and selected states give feedback during the 800 ms before
                    // hideRunnable hides the overlay.
                    BcLib.setLongPressTutorialNeeded(false);
                    tutorialView.setSelected(true);
                    tutorialView.setPressed(true);
                    LauncherActivity.this.mainHandler.postDelayed(hideRunnable, 800L);
                }
            };
            private final Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    tutorialView.setVisibility(View.GONE);
                }
            };

            @Override
            public void onPageSelected(int page) {
                // The overlay needs the flag set, the Discovery page and a stub found by
                // initViews; if any one is missing, it is skipped.
                boolean tutorialNeeded = BcLib.isLongPressTutorialNeeded();
                if (tutorialNeeded && page == TabPage.DISCOVERY.getIndex() && LauncherActivity.this.tutorialStub != null) {
                    if (tutorialView == null) {
                        tutorialView = LauncherActivity.this.tutorialStub.inflate();
                    }

                    tutorialView.setVisibility(View.VISIBLE);
                    // The same listener instance is set on every show, so repeating this is
                    // harmless.
                    tutorialView.findViewById(R.id.bc_long_press_tutorial_close).setOnClickListener(closeClickListener);
                }

                boolean tabChanged;
                // A change means currentTabIndex differs from the last reported tab. The old tab's
                // stay is reported before selectedTabIndex moves, so the report covers the tab
                // being left. For example, with selected 0 and current 3, the Discovery stats are
                // sent and selected becomes 3.
                if (LauncherActivity.this.selectedTabIndex != LauncherActivity.this.currentTabIndex) {
                    // Leaving Discovery calls onTabLeave on its fragment before reportPageView
                    // reads that fragment's counters.
                    if (LauncherActivity.this.selectedTabIndex == TabPage.DISCOVERY.getIndex()) {
                        TabFragment fragment = LauncherActivity.this.tabs.get(LauncherActivity.this.selectedTabIndex).getFragment();
                        if (BcLib.getDiscoverFragmentClass().isInstance(fragment)) {
                            ((DiscoverFragment) fragment).onTabLeave();
                        }
                    }

                    LauncherActivity.this.reportPageView();
                    LauncherActivity.this.selectedTabIndex = LauncherActivity.this.currentTabIndex;
                    tabChanged = true;
                } else {
                    tabChanged = false;
                }

                // The arc menu is hidden only while the Add page is shown.
                LauncherActivity.this.setArcMenuVisible(page != TabPage.ADD.getIndex());
                LauncherActivity.this.onMainPageChanged(page);
                // Out-of-range pages skip all per-tab work. The loop visits every tab, so each
                // hidden tab with a fragment is told it is hidden, not only the one just left.
                if (page >= 0 && page < LauncherActivity.this.tabs.size()) {
                    for (int index = 0; index < LauncherActivity.this.tabs.size(); ++index) {
                        TabData tabData = LauncherActivity.this.tabs.get(index);
                        if (tabData == null) {
                            continue;
                        }

                        if (page == index) {
                            // Keeps the bottom bar in step with page switches made from code, not
                            // only with its own clicks.
                            BottomBarFragment bottomBar = LauncherActivity.this.getBottomBarFragment();
                            if (bottomBar != null) {
                                bottomBar.setSelectedTab(tabData.tab, true);
                                bottomBar.refresh();
                            }

                            if (tabData.callback != null) {
                                tabData.callback.onCallback();
                            }

                            // May be null when the fragment could not be created; each use below
                            // checks for that or tolerates null.
                            TabFragment fragment = tabData.getFragment();
                            if (fragment instanceof BcBaseFragment) {
                                LauncherActivity.this.currentBcFragment = (BcBaseFragment) fragment;
                            }

                            if (fragment != null) {
                                fragment.onTabShown(page);
                            }

                            // The show event fires on every selection of this page, even when
                            // tabChanged is false.
                            LauncherActivity.this.trackTabEvent(fragment, "show");
                            // "leave" runs before "click", so "click" reads currentTabName as the
                            // tab just left. "leave" still sees the old currentFragment
                            // and its start time. currentFragment moves to the new tab only after
                            // both. On the very first selection currentFragment is null, so both
                            // are skipped.
                            if (tabChanged) {
                                LauncherActivity.this.trackTabEvent(LauncherActivity.this.currentFragment, "leave");
                                LauncherActivity.this.trackTabEvent(fragment, "click");
                                LauncherActivity.this.currentFragment = fragment;
                            }

                            // Marks Discovery as the entry page when it is the current tab.
                            LauncherActivity.this.reportDiscoverTab();
                        } else if (tabData.hasFragment() && tabData.getFragment() != null) {
                            // Tabs that were never displayed have no fragment yet and are skipped.
                            tabData.getFragment().onTabHidden();
                        }
                    }
                }
            }
        };
        this.billingListener = new BillingHelper.PurchaseListener() {
        };
        // While the flipper is disabled, the selection is refused by returning false. Otherwise
        // currentTabIndex is set before setDisplayedChild, so the page listener it triggers sees
        // the change. A tab not in the list leaves both untouched, yet true is still returned.
        this.tabSelectionListener = new BottomBarFragment.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(Tab tab) {
                if (!LauncherActivity.this.mainViewFlipper.isEnabled()) {
                    return false;
                } else {
                    for (int index = 0; index < LauncherActivity.this.tabs.size(); ++index) {
                        if (LauncherActivity.this.tabs.get(index).tab == tab) {
                            LauncherActivity.this.currentTabIndex = index;
                            LauncherActivity.this.mainViewFlipper.setDisplayedChild(index);
                            break;
                        }
                    }

                    return true;
                }
            }
        };
    }

    /**
     * Sets the pendingRestart flag inherited from the base activity; it is static, so callers need
     * no instance.
     */
    public static void markPendingRestart() {
        pendingRestart = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "onCreate");
        // The fullscreen window flag is added before any content is set, in the business edition
        // only.
        if (PackageUtils.isBusinessEdition()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read once here. onResume shows the rate dialog and clears this flag, so the dialog
            // appears once per launching intent.
            this.displayRateUs = intent.getBooleanExtra("DISPLAY_RATE_US", false);
        }

        DebugTrace.TraceSection stepTrace = DebugTrace.begin("LauncherActivity", "Globals.finishAllActivity");
        // Every other activity is finished before this one completes creation, leaving the
        // launcher as the remaining screen; appExiting is then cleared.
        Globals.finishAllActivities();
        BaseActivity.finishAllActivities();
        stepTrace.close();
        appExiting = false;
        stepTrace = DebugTrace.begin("LauncherActivity", "super.onCreate");
        super.onCreate(savedInstanceState);
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "mBaseSupport.onCreate");
        this.baseSupport.onCreateSupport(savedInstanceState);
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "setTheme");
        // Applied before setContentView, so the layout inflates with the consultation theme.
        if (BrandPreference.isConsultationMode()) {
            this.setTheme(R.style.AppTheme);
        }

        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "setContentView");
        this.setContentView(R.layout.activity_ymkbc_main_cl);
        stepTrace.close();
        // Must follow setContentView, because initViews looks up the flipper, bottom bar, notice
        // view and tutorial stub.
        initViews(savedInstanceState);
        new NoticeTextDisplay(this);
        stepTrace = DebugTrace.begin("LauncherActivity", "checkOops");
        this.checkOops();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "Globals.getInstance().setLauncherActivity");
        // Registers this instance globally; onDestroy clears the registration.
        Globals.getInstance().setLauncherActivity(this);
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "UpgradePromotion.promptIfNeeded");
        UpgradeNoticeDialog.showUpgradeIfNeeded(this);
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
        // Paired with removeAccountInfoChangeListener in onDestroy.
        AccountManager.addAccountInfoChangeListener(this);
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "BaseEvent.setupEventSessionId");
        BaseEvent.setupEventSessionId(this.getIntent());
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
        SkinCareDaily.addAccountInfoChangeListener();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "stopBrandModeSession");
        stopBrandModeSession();
        stepTrace.close();
        methodTrace.close();
    }

    private void initViews(Bundle savedInstanceState) {
        this.setArcMenuEnabled(true);
        if (PackageUtils.isConsumerEdition()) {
            // In the consumer edition the reported tab starts as INVALID, so the first
            // onPageSelected counts as a tab change. reportPageView does nothing for an index
            // outside the tab list and only selectedTabIndex moves.
            this.selectedTabIndex = TabPage.INVALID.getIndex();
        }

        setupContent(savedInstanceState);
        // The page timer starts only after the content is built.
        this.pageStartTime = System.currentTimeMillis();
        this.demoServerNotice = (TextView) this.findViewById(R.id.demo_server_notice);
        // The demo-server notice view also serves as the status notice view.
        this.statusNoticeView = this.demoServerNotice;
        this.tutorialStub = (ViewStub) this.findViewById(R.id.bc_long_press_tutorial_panel);
        if (PackageUtils.isConsumerEdition()) {
            this.showBusinessUi = false;
        }

    }

    /**
     * Returns ConstraintLayout params for the width and height the base activity asks for.
     */
    @Override
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ConstraintLayout.LayoutParams(width, height);
    }

    private void setupContent(Bundle savedInstanceState) {
        // Read before the tabs are built, so initTabsAndPager can force the Discovery tab for a
        // share intent.
        this.shareFromIntent = ShareUtils.isShareIntent(this.getIntent());
        // The business code-entry launcher is used only in the business edition outside
        // consultation mode; every other case builds the tabbed pager.
        if (PackageUtils.isBusinessEdition() && !BrandPreference.isConsultationMode()) {
            this.setupBusinessLauncher();
        } else {
            this.initTabsAndPager(savedInstanceState);
        }

        this.updateDemoServerNotice();
    }

    private void setupBusinessLauncher() {
        // Without the business container, none of the business controls are wired.
        ViewGroup container = (ViewGroup) this.findViewById(R.id.business_launcher);
        if (container == null) {
            return;
        }

        container.setVisibility(View.VISIBLE);
        View hiddenSettingButton;
        if ((hiddenSettingButton = container.findViewById(R.id.btn_hidden_setting)) != null) {
            // Tapping the hidden button enough times within 600 ms opens the settings page.
            hiddenSettingButton.setOnTouchListener(new View.OnTouchListener() {
                private int touchCount;
                private boolean armed;
                private final int threshold = AppContext.isDebug() ? 1 : 5;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The first ACTION_DOWN arms a 600 ms window and zeroes the count, and each
                    // down inside that window counts. With the threshold of 5, five taps within
                    // 600 ms open settings; a tap after the window closes starts a new one at
                    // count 1. In debug builds, one tap is enough.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!this.armed) {
                            this.armed = true;
                            this.touchCount = 0;
                            view.postDelayed(this::resetTouchState, 600L);
                        }

                        ++this.touchCount;
                    }

                    // Checked on every event, but only ACTION_DOWN changes the count. Reaching the
                    // threshold replaces the launcher with the settings screen.
                    if (this.touchCount >= this.threshold) {
                        this.touchCount = 0;
                        Intent intent = new Intent(LauncherActivity.this.getApplicationContext(), SettingActivity.class);
                        LauncherActivity.this.startActivity(intent);
                        LauncherActivity.this.finish();
                    }

                    // Returning true consumes every touch, so the view's own click handling never
                    // runs.
                    return true;
                }

                private void resetTouchState() {
                    this.armed = false;
                    this.touchCount = 0;
                }
            });
        }
        EditText inputEditText;
        if ((inputEditText = (EditText) container.findViewById(R.id.input_edit_text)) != null) {
            inputEditText.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
                return onEditorAction(view, actionId, event);
            });
        }

        TextView contactTitle;
        if ((contactTitle = (TextView) container.findViewById(R.id.title_contact)) != null) {
            // The contact string is formatted with an empty argument and parsed as HTML; the code
            // reads spans[0], so the text must contain at least one link.
            CharSequence contactText = Html.fromHtml(AppContext.get().getString(R.string.business_launcher_contact, ""));
            SpannableStringBuilder builder = new SpannableStringBuilder(contactText);
            URLSpan[] spans = builder.getSpans(0, contactText.length(), URLSpan.class);
            int start = builder.getSpanStart(spans[0]);
            int end = builder.getSpanEnd(spans[0]);
            int flags = builder.getSpanFlags(spans[0]);
            // A ClickableSpan takes over the link's range and flags, and the text is recoloured
            // black. The original URLSpan is then removed, so a tap runs the lookup below instead
            // of opening the HTML link.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Queries the init domain on an IO thread and ties the wait to this activity
                    // through the hang-up transformer. The outcome is handled on the main thread,
                    // and the disposable is registered so baseSupport can dispose it.
                    LauncherActivity.this.addDisposable(Single.fromFuture(YMKNetworkAPI.queryInitDomain()).subscribeOn(Schedulers.io())
                            .compose(RxHangUpSingle.create(ActivityUtils.hangUpCallback(LauncherActivity.this)))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<String>) (String result) -> {
                                this.openDomainLink(result);
                            }, (Consumer<Throwable>) (Throwable error) -> {
                                this.onDomainError(error);
                            }));
                }

                // The emitted string is not used; the contact URL comes from the cached init
                // response. If the response, its info or contactUs is missing or empty, the
                // contact-message dialog is shown instead.
                private void openDomainLink(String result) throws Exception {
                    InitResponse initResponse;
                    if ((initResponse = YMKInitDomainHandler.getInitResponse()) == null || initResponse.getInfo() == null
                            || TextUtils.isEmpty(initResponse.getInfo().contactUs)) {
                        this.showConsultationDialog();
                        return;
                    }

                    ActivityNavigator.openUrl(LauncherActivity.this, initResponse.getInfo().contactUs, true);
                }

                // A failed lookup shows the same dialog as a missing URL.
                private void onDomainError(Throwable error) throws Exception {
                    this.showConsultationDialog();
                }

                private void showConsultationDialog() {
                    (new AlertDialog.Builder(LauncherActivity.this)).hideTitle()
                            .setMessage((CharSequence) ConsultationModeUnit.getContactMessage())
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                                onDialogOk(dialog, which);
                            }).show();
                }

                // The OK button only closes the dialog.
                private void onDialogOk(DialogInterface dialog, int which) {
                }
            }, start, end, flags);
            builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, flags);
            builder.removeSpan(spans[0]);
            contactTitle.setText(builder);
            contactTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView downloadTitle;
        if ((downloadTitle = (TextView) container.findViewById(R.id.title_download_ymk)) != null) {
            // The store link carries this app's package as the id parameter and is inserted into
            // the HTML text, so tapping opens it as an ordinary link.
            UrlBuilder urlBuilder = new UrlBuilder(ExternalLinkLauncher.STORE_URL);
            urlBuilder.addParam("id", "face.makeup.camera.cartoon.beauty.makeover.photo.editor");
            downloadTitle.setText(Html.fromHtml(AppContext.get().getString(R.string.business_launcher_download, Uri.parse(urlBuilder.build()))));
            downloadTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final TextView secretMenu = (TextView) this.findViewById(R.id.y4b_secret_menu);
        if (secretMenu != null) {
            // Observed on the main thread because the result changes the view; an error hides the
            // entry.
            this.addDisposable(ConsultationModeUnit.querySecretMenuUrl().observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) (String url) -> {
                        this.bindSecretMenu(secretMenu, url);
                    }, (Consumer<Throwable>) (Throwable error) -> {
                        hideSecretMenu(secretMenu, error);
                    }));
        }

    }

    /**
     * Only the Done action is handled. All whitespace is stripped, so " ab 12 " becomes "ab12". An
     * empty result starts nothing, but the action is still consumed; other actions return false
     * and keep default editor handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String code = view.getText().toString().replaceAll("\\s+", "");
            if (!TextUtils.isEmpty(code)) {
                this.startInitConsultation(code);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-empty URL shows a one-letter "S" entry that opens the URL in the in-app web view; a
     * null or empty URL hides it.
     */
    private void bindSecretMenu(TextView view, final String url) throws Exception {
        if (!StringUtils.isNullOrEmpty(url)) {
            view.setVisibility(View.VISIBLE);
            view.setText("S");
            view.setOnClickListener((clickedView) -> {
                this.openWebPage(url, clickedView);
            });
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * The clicked view is ignored; only the URL is used.
     */
    private void openWebPage(String url, View view) {
        ActivityNavigator.openWebView(this, url, "", "", false, "", null, true, 0L);
    }

    private static void hideSecretMenu(TextView view, Throwable error) throws Exception {
        view.setVisibility(View.GONE);
    }

    /**
     * Builds the download chain only in consultation mode when the unit is not yet initialised;
     * otherwise it completes at once. Steps run strictly in order: locale, SKU sets, ID-system
     * query for the brand's customer, resources, SKUs, then customer logos. A failure at any step
     * ends the chain with that error.
     */
    private Completable createConsultationCompletable(final DownloadProgressDialog progressDialog) {
        ConsultationModeUnit.log("Test_Log", "initConsultation begin create consultation completable");
        if (BrandPreference.isConsultationMode() && !ConsultationModeUnit.isInitialized()) {
            // An exception thrown while the chain is being assembled, for example when reading the
            // brand info, becomes an error Completable instead of escaping to the caller.
            try {
                // fromRunnable defers the locale change until the chain is subscribed, after the
                // earlier startConsultation and preference steps.
                return Completable.fromRunnable((Runnable) () -> {
                    setLocaleBeforeDownload();
                }).andThen(SkuSelection.fetchSkuSets())
                        .andThen(IdSystemDataHelper.query(ConsultationModeUnit.getBrandInfo().getCustomerId(), NetworkTaskManager.TaskPriority.NORMAL).ignoreElement())
                        .andThen(this.createConsultationSource(progressDialog))
                        .andThen(ConsultationModeUnit.downloadSkus())
                        .andThen(ConsultationModeUnit.downloadCustomerLogos());
            } catch (Throwable error) {
                ConsultationModeUnit.logError("Test_Log", "create init consultation completable failed", error);
                return Completable.error(error);
            }
        } else {
            ConsultationModeUnit.log("Test_Log", "consultation not enable, just complete init consultation flow");
            return Completable.complete();
        }
    }

    private void setLocaleBeforeDownload() {
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, set locale before download");
        AppLocale.setLocale(this, ConsultationModeUnit.getLocale(), false);
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, finish set locale before download");
    }

    private CompletableSource createConsultationSource(DownloadProgressDialog progressDialog) {
        // With extra downloads, both Completables are merged: they run concurrently, the step
        // finishes when both do, and the first error fails it. The last argument stays true until
        // a consultation has completed once in this process.
        if (ConsultationModeUnit.hasExtraDownloads()) {
            return Completable.merge(ImmutableList.of(ConsultationModeUnit.downloadResources(this, progressDialog, !consultationEntered),
                    ConsultationModeUnit.downloadExtraResources()));
        }
        return ConsultationModeUnit.downloadResources(this, progressDialog, !consultationEntered);
    }

    /**
     * Runs the whole consultation start for a code. It shows a progress dialog and starts the
     * consultation on an IO thread. It then restores server and region, initialises the database,
     * loads setup and runs the download chain; each step is built with defer, so it sees the state
     * the previous step left. Success relaunches the launcher and failure shows an error dialog.
     */
    private void startInitConsultation(final String code) {
        ConsultationModeUnit.log("Test_Log", "startInitConsultation");
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
        Log.d("Test_Log", "before show progress");
        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
        // The message is replaced only when the brand's SKUs need updating.
        if (BrandPreference.needsSkuUpdate()) {
            progressDialog.setMessage(R.string.splash_updating);
        }

        // The dialog is shown only while the activity passes its guard, but it is dismissed in
        // every outcome.
        if (ActivityGuard.of(this).pass()) {
            progressDialog.show();
        }

        Log.d("Test_Log", "before call initConsultation");
        // Server and region are captured before startConsultation and written back after it by
        // applyConsultationPrefs, so the values from before the call are the ones kept.
        final String server = QuickLaunchPreferenceHelper.getConsultationServer();
        final String region = QuickLaunchPreferenceHelper.getConsultationRegion();
        this.addDisposable(ConsultationModeUnit.startConsultation(this, code).subscribeOn(Schedulers.io())
                .andThen(Completable.defer((Callable<CompletableSource>) () -> {
                    return this.applyConsultationPrefs(server, region);
                }))
                .andThen(Completable.defer((Callable<CompletableSource>) () -> {
                    return loadConsultationSetup();
                }))
                .andThen(Completable.defer((Callable<CompletableSource>) () -> {
                    return this.initConsultation(progressDialog);
                }))
                .observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(() -> {
                    dismissProgress(progressDialog);
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    this.onConsultationReady();
                }, (error) -> {
                    this.onConsultationError(progressDialog, error);
                }));
        Log.d("Test_Log", "after call initConsultation");
        // Network monitoring starts right away, not after the chain finishes.
        ConsultationShareImageUnit.startMonitorNetworkCondition();
        Log.d("Test_Log", "after call startMonitorNetworkCondition");
        methodTrace.close();
    }

    /**
     * Also sets the SKU language from the consultation's series before the database is
     * initialised; the chain waits on the returned Completable.
     */
    private CompletableSource applyConsultationPrefs(String server, String region) throws Exception {
        QuickLaunchPreferenceHelper.setConsultationServer(server);
        QuickLaunchPreferenceHelper.setConsultationRegion(region);
        SkuManager3.getInstance().setLanguageSetting(new SkuSeriesHolder(ConsultationModeUnit.getSkuSeries()));
        return ConsultationModeUnit.initDatabase(this);
    }

    private static CompletableSource loadConsultationSetup() throws Exception {
        return ConsultationModeUnit.loadSetup();
    }

    private CompletableSource initConsultation(DownloadProgressDialog progressDialog) throws Exception {
        return this.createConsultationCompletable(progressDialog);
    }

    /**
     * Besides dismissing the dialog, opens and immediately closes an empty trace section as a
     * marker.
     */
    private static void dismissProgress(DownloadProgressDialog progressDialog) throws Exception {
        progressDialog.dismiss();
        DebugTrace.begin("LauncherActivity", "setupInputSkuIdAfterDbInitialized").close();
    }

    /**
     * Runs only after every step has succeeded. Registering the headset monitor is best effort: a
     * failure is logged, and the relaunch still happens.
     */
    private void onConsultationReady() throws Exception {
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            try {
                HeadsetMonitor.INSTANCE.register(AppContext.get());
            } catch (Throwable error) {
                Log.e("Test_Log", "register head set monitor for accessibility failed", error);
            }
        }

        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, start set splash flag");
        // Set before the relaunch, so the new launcher instance and any later consultation
        // download see it.
        consultationEntered = true;
        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, complete set splash flag");
        // A fresh launcher in a cleared task replaces this one and goes through onCreate again
        // with the consultation state in place.
        Intent intent = new Intent(this.getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    private void onConsultationError(DownloadProgressDialog progressDialog, Throwable error) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "enter consultation and download failed", error);
        Log.e("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", error);
        // No dialog is shown when the expired flag is set. Exit finishes every activity and kills
        // the process; close dismisses the progress dialog.
        if (!Support.isExpiredFlagSet()) {
            (new ConsultationErrorDialog(this, ConsultationModeUnit.getErrorMessage(error))).setOnExitListener((dialog, which) -> {
                this.exitAppAfterError(dialog, which);
            }).setOnCloseListener((dialog, which) -> {
                dismissProgressDialog(progressDialog, dialog, which);
            }).show();
        }
    }

    private void exitAppAfterError(DialogInterface dialog, int which) {
        Globals.finishAllActivities();
        this.finish();
        // Killing the process after finishing the activities ends the app outright instead of
        // leaving it in the background.
        Process.killProcess(Process.myPid());
    }

    private static void dismissProgressDialog(DownloadProgressDialog progressDialog, DialogInterface dialog, int which) {
        progressDialog.dismiss();
    }

    /**
     * The order is required. The bottom bar must be found before setupTabs, because addLauncherTab
     * configures it. setupTabs must run before setupMainViewFlipper, because the flipper copies
     * defaultTabIndex when it is attached.
     */
    private void initTabsAndPager(Bundle savedInstanceState) {
        this.findBottomBar();
        this.tabs.clear();
        this.setupTabs(savedInstanceState);
        this.setupMainViewFlipper();
        // Start-tab priority: a share intent forces Discovery once and clears its flag; then comes
        // the saved "CurTabIdx", then the intent's TabPage extra, then defaultTabIndex. For
        // example, a fresh launch without extras in the full layout opens the Add tab.
        if (this.shareFromIntent) {
            this.currentTabIndex = TabPage.DISCOVERY.getIndex();
            this.shareFromIntent = false;
        } else {
            this.currentTabIndex = savedInstanceState != null ? savedInstanceState.getInt("CurTabIdx", TabPage.INVALID.getIndex()) : TabPage.INVALID.getIndex();
        }

        if (this.currentTabIndex == TabPage.INVALID.getIndex()) {
            TabPage tabPage;
            if ((tabPage = (TabPage) this.getIntent().getSerializableExtra("TabPage")) != null) {
                this.currentTabIndex = tabPage.getIndex();
            } else {
                this.currentTabIndex = this.defaultTabIndex;
            }
        }

        TabFragment fragment;
        // Only a Discovery fragment restored from saved state exists at this point; a newly
        // created one is assigned later in onPageSelected.
        if (this.currentTabIndex == TabPage.DISCOVERY.getIndex() && (fragment = this.tabs.get(this.currentTabIndex).getFragment()) instanceof BcBaseFragment) {
            this.currentBcFragment = (BcBaseFragment) fragment;
        }

        // The flipper's first setDisplayedChild never fires its page listener, so onPageSelected
        // is called directly to sync the bottom bar, events and fragments.
        this.mainViewFlipper.setDisplayedChild(this.currentTabIndex);
        this.pageChangeListener.onPageSelected(this.currentTabIndex);
        this.loadAccountAsync();
        this.addDisposable(this.observeActivity().just(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object object) throws Exception {
                this.onActivity((Activity) object);
            }

            public void onActivity(Activity activity) throws Exception {
                ((ViewStub) LauncherActivity.this.findViewById(R.id.ymkbcExtraLayout)).inflate();
                LauncherActivity.this.initExtraLayout((Bundle) null);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }


    /**
     * The full layout adds six tabs in the order Home, Search, Shop, Add, Notifications, Me,
     * matching the positions MainViewFlipper hard-codes for child indexes and page containers; the
     * Add tab is the default. Under the low-memory restriction only the Add tab exists, at
     * position 0, and it becomes the default.
     */
    private void setupTabs(Bundle savedInstanceState) {
        if (!LowMemoryRestriction.isLauncherBcPageDisabled()) {
            this.tabs.add(new TabData(Tab.Home, BcLib.getDiscoverFragmentClass(), this.emptyCallback, savedInstanceState));
            this.tabs.add(new TabData(Tab.Search, BcLib.getSearchFragmentClass(), this.emptyCallback, savedInstanceState));
            this.tabs.add(new TabData(Tab.Shop, BcLib.getShopFragmentClass(), this.emptyCallback, savedInstanceState));
            this.addLauncherTab(savedInstanceState);
            this.tabs.add(new TabData(Tab.Notifications, BcLib.getNotificationsFragmentClass(), this.emptyCallback, savedInstanceState));
            this.tabs.add(new TabData(Tab.Me, BcLib.getMeFragmentClass(), this.emptyCallback, savedInstanceState));
            this.defaultTabIndex = addTabIndex;
        } else {
            this.tabs.clear();
            this.addLauncherTab(savedInstanceState);
            this.defaultTabIndex = 0;
        }

    }

    /**
     * Besides adding the tab, wires the bottom bar's launcher tab to the camera and refresh
     * actions and resets currentTabName to the launcher. In consultation mode or under the
     * low-memory restriction, the bottom bar is hidden.
     */
    private void addLauncherTab(Bundle savedInstanceState) {
        this.tabs.add(new TabData(Tab.Add, LauncherFragment.class, this.emptyCallback, savedInstanceState));
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setupLauncherTab(true, new LauncherActivity.CameraTabRunnable(), new LauncherActivity.LauncherRefreshRunnable());
            currentTabName = "ymk_launcher";
            if (BrandPreference.isConsultationMode() || LowMemoryRestriction.isLauncherBcPageDisabled()) {
                this.hideBottomBar();
            }
        }

    }

    /**
     * Returns the first Add tab's fragment; null if there is no Add tab or its fragment is not
     * created yet.
     */
    private TabFragment getAddTabFragment() {
        for (TabData tabData : this.tabs) {
            if (tabData.tab == Tab.Add) {
                return tabData.getFragment();
            }
        }
        return null;
    }

    /**
     * setActivity must run before any setDisplayedChild call, since that call uses the activity,
     * tabs and fragment manager it stores.
     */
    private void setupMainViewFlipper() {
        this.mainViewFlipper = (MainViewFlipper) this.findViewById(R.id.mainViewFlipper);
        this.mainViewFlipper.setActivity(this);
        this.mainViewFlipper.setOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * Acts only with a network connection: it refreshes the demo notice and fetches the account
     * token on the shared executor. The token returned here is not used.
     */
    private void loadAccountAsync() {
        if (NetworkState.isConnected()) {
            this.updateDemoServerNotice();
            (new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return AccountManager.getAccountToken();
                }
            }).executeOnExecutor(PromisedTask.EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        CountryPickerActivity.syncCountryWithAccount(this, this.baseSupport);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        this.baseSupport.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        this.baseSupport.removeDisposable(disposable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent reads, including
        // enterConsultationMode on the next resume, see its extras.
        this.setIntent(intent);
        MeTabItem.MeListMode listMode;
        // A ListMode extra is forwarded to the Me list inside a fresh bundle.
        if ((listMode = (MeTabItem.MeListMode) intent.getSerializableExtra("ListMode")) != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("ListMode", listMode);
            this.updateMeListMode(bundle);
        }

        TabPage tabPage;
        // Switches only when a TabPage extra names a different tab and the flipper exists; the
        // flipper is absent in the business launcher.
        if ((tabPage = (TabPage) intent.getSerializableExtra("TabPage")) != null && tabPage.getIndex() != this.currentTabIndex && this.mainViewFlipper != null) {
            this.currentTabIndex = tabPage.getIndex();
            this.mainViewFlipper.setDisplayedChild(this.currentTabIndex);
            this.pageChangeListener.onPageSelected(this.currentTabIndex);
        }

        BaseEvent.setupEventSessionId(this.getIntent());
        stopBrandModeSession();
    }

    @Override
    protected void onDestroy() {
        // A leave-ad dialog still held is released before the activity goes away.
        if (this.leaveAdDialog != null) {
            this.leaveAdDialog.releaseAd();
        }

        AccountManager.removeAccountInfoChangeListener(this);
        this.baseSupport.onDestroySupport();
        Globals.getInstance().setLauncherActivity((LauncherActivity) null);
        this.detachBottomBar();
        this.releaseArcMenu();
        // The launch source is reset to in-app, and the final stay period is reported, since no
        // later page change will report it.
        BcLaunchSource.source = "in_app";
        this.reportPageView();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.baseSupport.onPauseSupport();
        this.supportListener.releaseHold();
        // Each pause closes the current tab's stay period with a leave event, which also restarts
        // tabStartTime.
        this.trackTabEvent(this.currentFragment, "leave");
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "onResume");
        Log.d("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());
        DebugTrace.TraceSection stepTrace = DebugTrace.begin("LauncherActivity", "mBaseSupport.onResume");
        this.baseSupport.onResumeSupport();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "super.onResume");
        super.onResume();
        stepTrace.close();
        // Startup work is posted to run after this resume pass rather than inside it.
        this.postStartupTasks();
        stepTrace = DebugTrace.begin("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
        (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW)).send();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "enterConsultationMode");
        // Runs on every resume; it acts only while the intent still carries a BrandId extra.
        this.enterConsultationMode();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "FirebaseUtils.fetchConfig");
        FirebaseUtils.fetchConfig(AppContext.isDebug(), R.xml.remote_config_defaults);
        stepTrace.close();
        // The subscription is checked on every resume; when the helper's dialog is dismissed,
        // refreshAfterLoad runs on the UI thread.
        this.supportListener.checkSubscription(this.billingListener);
        this.supportListener.setOnDismiss(() -> {
            this.refreshAfterLoad();
        });
        if (this.displayRateUs) {
            this.displayRateUs = false;
            this.showRateUsDialog();
        }

        methodTrace.close();
    }

    private void refreshAfterLoad() {
        AppContext.runOnUiThread(() -> {
            this.dismissLeaveDialog();
        });
    }

    /**
     * Showing the dialog also records it as shown and resets the launch count and the rate timer
     * kept in preferences.
     */
    private void showRateUsDialog() {
        (new RateUsDialog(this, true)).show();
        PreferenceHelper.setRateUsShown();
        PreferenceHelper.setLaunchCount(0);
        PreferenceHelper.resetRateUsTimer();
    }

    /**
     * Acts only once no purchase is needed. The launcher fragment is told that the purchase state
     * changed, and any held leave-ad dialog is detached from its dismiss listener, released and
     * dropped.
     */
    private void dismissLeaveDialog() {
        if (!IAPInfo.getInstance().needsPurchase()) {
            TabFragment fragment;
            if ((fragment = this.getAddTabFragment()) instanceof LauncherFragment) {
                ((LauncherFragment) fragment).onPurchaseUpdated();
            }

            if (this.leaveAdDialog != null) {
                this.leaveAdDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
                this.leaveAdDialog.releaseAd();
                this.leaveAdDialog = null;
            }

        }
    }

    /**
     * Ends the brand session in consultation mode; it is called from both onCreate and
     * onNewIntent.
     */
    private static void stopBrandModeSession() {
        if (BrandPreference.isConsultationMode()) {
            ConsultationModeUnit.endBrandSession();
        }

    }

    /**
     * Posts finishStartup to the flipper in the consumer edition, or to the business container
     * otherwise, wrapped by this activity's guard. If that view is missing, nothing is posted.
     */
    private void postStartupTasks() {
        View view;
        if (PackageUtils.isConsumerEdition()) {
            view = this.mainViewFlipper;
        } else {
            view = this.findViewById(R.id.business_launcher);
        }

        if (view != null) {
            view.post(ActivityGuard.wrap(ActivityGuard.of(this), (Runnable) () -> {
                this.finishStartup();
            }));
        }

    }

    private void finishStartup() {
        // Both outcomes of the policy dialog go on to process the share intent.
        PolicyDialogHelper.showIfNeeded(this, () -> {
            this.handleShareIntent();
        }, () -> {
            this.handleShareCancel();
        });
        if (BrandPreference.isConsultationMode()) {
            this.findViewById(R.id.bc_status_bar_padding).setVisibility(View.GONE);
        }

        // The Discovery entry source and the tab timer are set only once startup has finished.
        this.reportDiscoverTab();
        this.tabStartTime = System.currentTimeMillis();
        this.updateDemoServerNotice();
    }

    private void handleShareIntent() {
        ShareUtils.processShareIntent(this, this.getIntent());
    }

    private void handleShareCancel() {
        ShareUtils.processShareIntent(this, this.getIntent());
    }

    @Override
    protected void onPostResume() {
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "onPostResume");
        super.onPostResume();
        methodTrace.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "onWindowFocusChanged=" + hasFocus);
        // The trace is closed and flushed after the base focus handling, before the focus change
        // reaches baseSupport.
        super.onWindowFocusChanged(hasFocus);
        methodTrace.close();
        DebugTrace.flush();
        this.baseSupport.onWindowFocusChangedSupport(hasFocus);
    }

    @Override
    public Observable<Activity> observeActivity() {
        return this.baseSupport.observeActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (TabData tabData : this.tabs) {
            // Each created tab fragment is saved under its class name, the key TabData's
            // constructor reads back on restore.
            if (tabData.hasFragment() && NullChecks.requireNonNull(tabData.getFragment()).isAdded()) {
                this.getSupportFragmentManager().putFragment(outState, tabData.fragmentClass.getName(), tabData.getFragment());
            }
        }

        if (this.mainViewFlipper != null) {
            // The flipper's displayed child is saved as "CurTabIdx", which initTabsAndPager reads
            // back.
            this.currentTabIndex = this.mainViewFlipper.getDisplayedChild();
            outState.putInt("CurTabIdx", this.currentTabIndex);
        }

        this.baseSupport.saveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        DebugTrace.TraceSection methodTrace = DebugTrace.begin("LauncherActivity", "onStart");
        DebugTrace.TraceSection stepTrace = DebugTrace.begin("LauncherActivity", "super.onStart");
        super.onStart();
        stepTrace.close();
        stepTrace = DebugTrace.begin("LauncherActivity", "updateLocalNotifications");
        this.updateLocalNotifications();
        stepTrace.close();
        ConsultationModeUnit.onLauncherStart(this);
        methodTrace.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DauPromoteUnit.cancelNotification();
        DauPromoteUnit.scheduleNextNotification("LauncherActivity");
        RuleNotificationUnit.setLastStopTime(System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 48144 with result 48256 clears rateUsPending. 48157 with 48256 handles the share result
        // and stores the post from "ShareInPost". 48165 with RESULT_OK handles the share result
        // and logs the post from "Post". Other combinations reach only the forwarding below.
        if (requestCode != 48144) {
            if (requestCode != 48157) {
                // Whatever the request code, the result is then
                // forwarded to the fragment of the displayed tab, if it has one.
                if (requestCode == 48165 && resultCode == Activity.RESULT_OK) {
                    this.handleShareResult(this, data);
                    if (data != null) {
                        Log.d("SearchPost result: ", (Post) Model.fromJson(Post.class, data.getStringExtra("Post")));
                    }
                }
            } else if (resultCode == 48256) {
                this.handleShareResult(this, data);
                if (data != null) {
                    BCTileImage.setSharePost(Model.fromJson(Post.class, data.getStringExtra("ShareInPost")));
                }
            }
        } else if (this.rateUsPending && 48256 == resultCode) {
            this.rateUsPending = false;
        }

        int displayedIndex;
        // Forwarding needs a flipper, an in-range displayed index and an existing fragment for
        // that tab.
        if (this.mainViewFlipper != null && (displayedIndex = this.mainViewFlipper.getDisplayedChild()) >= 0 && displayedIndex < this.tabs.size()) {
            TabData tabData = this.tabs.get(displayedIndex);
            if (tabData.hasFragment()) {
                NullChecks.requireNonNull(tabData.getFragment()).onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Dispatches on the action. "show" classifies the given fragment, with the launcher name for
     * anything unrecognised. "leave" ignores the argument and closes currentFragment's stay period
     * from tabStartTime to now. "click" needs a currentFragment but classifies the given fragment,
     * sending currentTabName as the origin. Unknown actions do nothing.
     */
    private void trackTabEvent(final TabFragment fragment, final String action) {
        if ("show".equals(action)) {
            if (fragment == null) {
                return;
            }

            if (BcLib.getDiscoverFragmentClass().isInstance(fragment)) {
                new BcTabEvent("home");
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new BcTabEvent("search");
            } else if (BcLib.getShopFragmentClass().isInstance(fragment)) {
                new BcTabEvent("shop");
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new BcTabEvent("notifications");
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new BcTabEvent("me");
            } else {
                new BcTabEvent("ymk_launcher");
            }
        } else if ("leave".equals(action)) {
            if (this.currentFragment == null) {
                return;
            }

            // For example, with tabStartTime 10000 and now 25000, the tab being left is reported
            // for the interval 10000 to 25000, and its name becomes currentTabName.
            Long now = System.currentTimeMillis();
            if (BcLib.getDiscoverFragmentClass().isInstance(this.currentFragment)) {
                new BcTabEvent("home", Long.valueOf(this.tabStartTime), now);
                currentTabName = "home";
            } else if (BcLib.getSearchFragmentClass().isInstance(this.currentFragment)) {
                new BcTabEvent("search", Long.valueOf(this.tabStartTime), now);
                currentTabName = "search";
            } else if (BcLib.getShopFragmentClass().isInstance(this.currentFragment)) {
                new BcTabEvent("shop", Long.valueOf(this.tabStartTime), now);
                currentTabName = "shop";
            } else if (BcLib.getNotificationsFragmentClass().isInstance(this.currentFragment)) {
                new BcTabEvent("notifications", Long.valueOf(this.tabStartTime), now);
                currentTabName = "notifications";
            } else if (BcLib.getMeFragmentClass().isInstance(this.currentFragment)) {
                new BcTabEvent("me", Long.valueOf(this.tabStartTime), now);
                currentTabName = "me";
            } else {
                new BcTabEvent("ymk_launcher", Long.valueOf(this.tabStartTime), now);
                currentTabName = "ymk_launcher";
            }

            this.tabStartTime = System.currentTimeMillis();
        } else if ("click".equals(action)) {
            if (this.currentFragment == null) {
                return;
            }

            if (BcLib.getDiscoverFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("home", currentTabName);
                // Only the home and search clicks reset the launch source to in-app.
                BcLaunchSource.source = "in_app";
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("search", currentTabName);
                BcLaunchSource.source = "in_app";
            } else if (BcLib.getShopFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("shop", currentTabName);
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("notifications", currentTabName);
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("me", currentTabName);
            } else {
                new BcTabClickEvent("ymk_launcher", currentTabName);
            }
        }

    }

    /**
     * Measures the time since pageStartTime for the selected tab; for example, a start at 1000 and
     * a current time of 6000 give 5000 ms. Only the Discovery tab produces an event. Its
     * impression and click counters are zeroed after reading, so each period counts from zero.
     */
    private void reportPageView() {
        int tabIndex;
        if ((tabIndex = this.selectedTabIndex) >= 0 && tabIndex < this.tabs.size()) {
            long stayTime = System.currentTimeMillis() - this.pageStartTime;
            TabFragment fragment = this.tabs.get(this.selectedTabIndex).getFragment();
            String pageName = null;
            long viewCount = 0L;
            long impressionCount = 0L;
            long clickCount = 0L;
            long scrollDepth = 0L;
            if (this.selectedTabIndex == TabPage.DISCOVERY.getIndex() && BcLib.getDiscoverFragmentClass().isInstance(fragment)) {
                DiscoverFragment discoverFragment = (DiscoverFragment) fragment;
                viewCount = discoverFragment.getViewCount();
                impressionCount = discoverFragment.impressionCount;
                clickCount = discoverFragment.clickCount;
                scrollDepth = discoverFragment.getScrollDepth();
                discoverFragment.impressionCount = 0L;
                discoverFragment.clickCount = 0L;
                pageName = "DiscoverPage";
            }

            boolean userClicked = false;
            // The bottom bar's userClicked flag is consumed whether or not an event is sent.
            if (this.bottomBarFragment != null) {
                userClicked = this.bottomBarFragment.userClicked;
                this.bottomBarFragment.userClicked = false;
            }

            if (pageName != null) {
                new BcPageStayEvent(pageName, stayTime, viewCount, impressionCount, clickCount, userClicked, scrollDepth);
            }

            this.pageStartTime = System.currentTimeMillis();
        }
    }

    private void reportDiscoverTab() {
        if (this.currentTabIndex == TabPage.DISCOVERY.getIndex()) {
            BcEntrySource.page = "bc_discover";
        }

    }

    @Override
    protected boolean handleBackPressed() {
        // The back-click event is sent only while the launcher fragment is the displayed page.
        if (this.mainViewFlipper != null && this.isLauncherFragmentShowing()) {
            (new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK)).send();
        }

        // When the leave ad applies, back is consumed by the dialog instead of reaching the base
        // handler.
        if (this.shouldShowLeaveAd()) {
            this.showLeaveAdDialog();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    public boolean isLauncherFragmentShowing() {
        return this.getDisplayedFragment() instanceof LauncherFragment;
    }

    /**
     * JobIntentService uses 1001 as the job id for this work; any failure to enqueue is logged and
     * ignored.
     */
    private void updateLocalNotifications() {
        try {
            JobIntentService.enqueueWork(this.getApplicationContext(), LocalNotificationServices.class, 1001,
                    (new Intent("com.cyberlink.beautycircle.service.notification.REQUEST")).setClass(this.getApplicationContext(), LocalNotificationServices.class));
        } catch (Throwable error) {
            Log.w("LauncherActivity", error);
        }

    }

    private void checkOops() {
        CharSequence message;
        // A restart message carried by the intent is shown once in a plain dialog whose button
        // just closes it.
        if ((message = RestartService.getRestartMessage(this.getIntent())) != null) {
            (new android.app.AlertDialog.Builder(this)).setTitle(R.string.app_restarted).setMessage(message)
                    .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null).show();
        }

    }

    /**
     * Null when the flipper is absent, the displayed index is out of range, or that tab's fragment
     * is not created yet.
     */
    @Override
    public TabFragment getDisplayedFragment() {
        MainViewFlipper flipper;
        int displayedIndex;
        return (flipper = this.mainViewFlipper) != null && (displayedIndex = flipper.getDisplayedChild()) >= 0 && displayedIndex < this.tabs.size()
                ? this.tabs.get(displayedIndex).getFragment() : null;
    }

    @Override
    public boolean isTaskRoot() {
        return this.baseSupport.isTaskRoot();
    }

    @Override
    public ClickGuard getClickGuard() {
        return this.baseSupport.getClickGuard();
    }

    /**
     * All conditions must hold: the leave ad unit is available, this is the task root, the
     * low-memory restriction does not disable it, no policy dialog is showing, and the displayed
     * tab is not blocking it.
     */
    private boolean shouldShowLeaveAd() {
        return AdController.isAdAvailable(AdConfig.getInstance().launcherLeaveAdUnit) && this.isTaskRoot()
                && !LowMemoryRestriction.isLauncherBackkeyAdDisabled() && !PolicyDialogHelper.isShowing() && !this.isCurrentPageBlocking();
    }

    private boolean isCurrentPageBlocking() {
        // Only fragments implementing LeaveAdBlocker can block; every other page allows the ad.
        return this.getDisplayedFragment() instanceof LeaveAdBlocker ? ((LeaveAdBlocker) this.getDisplayedFragment()).isBlocking() : false;
    }

    private void showLeaveAdDialog() {
        // Reuses a dialog built by onPreloadLeaveAd when one exists.
        if (this.leaveAdDialog == null) {
            this.leaveAdDialog = new LeaveAdDialog(this);
        }

        // On dismiss, the listener detaches itself and builds a fresh dialog, so the next back
        // press has one ready.
        this.leaveAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (LauncherActivity.this.leaveAdDialog != null) {
                    LauncherActivity.this.leaveAdDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
                }

                LauncherActivity.this.leaveAdDialog = new LeaveAdDialog(LauncherActivity.this);
            }
        });
        YMKAdPopupEvent.send(YMKAdPopupEvent.Page.LAUNCHER);
        this.leaveAdDialog.show();
    }

    public void preloadLeaveAd() {
        AdController.preloadLeaveAd(new Runnable() {
            @Override
            public void run() {
                LauncherActivity.this.onPreloadLeaveAd();
            }
        });
    }

    private void onPreloadLeaveAd() {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSection runTrace = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");
                // Conditions are rechecked on the UI thread after the preload, and a dialog is
                // built only if none is held yet.
                if (LauncherActivity.this.shouldShowLeaveAd() && LauncherActivity.this.leaveAdDialog == null) {
                    DebugTrace.TraceSection constructTrace = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
                    LauncherActivity.this.leaveAdDialog = new LeaveAdDialog(LauncherActivity.this);
                    constructTrace.close();
                }

                runTrace.close();
            }
        });
    }

    /**
     * Acts only when the intent has a BrandId extra. The consumer edition gets only a
     * non-cancelable leave-or-download dialog. Otherwise, if requiredAppVer is given, both
     * versions parse and the current one sorts before it, a non-cancelable update dialog appears.
     * Any dialog stops brand mode from starting; the extras stay on the intent, so the check
     * repeats on the next resume.
     */
    private void enterConsultationMode() {
        final Intent intent;
        if ((intent = this.getIntent()) != null && intent.hasExtra("BrandId")) {
            AlertDialog dialog = null;
            if (PackageUtils.isConsumerEdition()) {
                dialog = (new AlertDialog.Builder(this)).hideTitle().setNegativeButton(R.string.confirm_leave, (dialogInterface, which) -> {
                    this.exitAppAfterConfirm(dialogInterface, which);
                }).setPositiveButton(R.string.common_download_now, (dialogInterface, which) -> {
                    this.openDownloadPage(dialogInterface, which);
                }).setMessageRes(R.string.migration_dialog_message_after_launcher).setCancelable(false).show();
            } else if (intent.hasExtra("requiredAppVer")) {
                VersionUtils.Version requiredVersion = VersionUtils.parseVersion(intent.getStringExtra("requiredAppVer"));
                VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppVersion.getVersionName());
                if (currentVersion != VersionUtils.Version.EMPTY && requiredVersion != VersionUtils.Version.EMPTY
                        && VersionUtils.VERSION_COMPARATOR.compare(currentVersion, requiredVersion) < 0) {
                    dialog = (new AlertDialog.Builder(this)).hideTitle().setNegativeButton(R.string.confirm_leave, (dialogInterface, which) -> {
                        ignoreDialog(dialogInterface, which);
                    }).setPositiveButton(R.string.dialog_update_btn, (dialogInterface, which) -> {
                        this.openUpdatePage(dialogInterface, which);
                    }).setMessageRes(R.string.Message_Dialog_required_app_ver).setCancelable(false).show();
                }
            }

            if (dialog == null) {
                final Runnable enterBrandMode = new Runnable() {
                    @Override
                    public void run() {
                        // Rechecks that the activity is alive, since this can run later from a
                        // network callback. The extras are removed before entering, so later
                        // resumes do not enter again; a missing Activate extra means false.
                        if (ActivityUtils.isActivityAlive(LauncherActivity.this)) {
                            String brandId = intent.getStringExtra("BrandId");
                            String serverName = intent.getStringExtra("Server");
                            boolean activate = intent.hasExtra("Activate") ? intent.getBooleanExtra("Activate", false) : false;
                            intent.removeExtra("BrandId");
                            intent.removeExtra("Server");
                            intent.removeExtra("Activate");
                            ConsultationModeUnit.Server server = ConsultationModeUnit.Server.from(serverName);
                            ConsultationModeUnit.Config config = (new ConsultationModeUnit.Config.Builder()).setActivate(activate)
                                    .setFromLink(true).setServerDomain(server.getDomain()).setServerName(server.getName()).build();
                            ConsultationModeUnit.enterBrandMode(LauncherActivity.this, LauncherActivity.this.baseSupport, brandId, config);
                        }

                    }
                };
                // Already in consultation mode with a code: the server must first accept the
                // switch to the new brand. Success enters brand mode, while a failed response or
                // an error shows the conflict dialog, whose retry restarts consultation with the
                // existing code.
                if (BrandPreference.isConsultationMode() && !TextUtils.isEmpty(ConsultationModeUnit.getConsultationCode())) {
                    // Built but never run.
                    new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityUtils.isActivityAlive(LauncherActivity.this)) {
                                (new AlertDialog.Builder(LauncherActivity.this)).hideTitle().setMessageRes(R.string.business_error_already_enabled)
                                        .setPositiveButton(R.string.dialog_Ok, (dialogInterface, which) -> {
                                            retryConsultation(dialogInterface, which);
                                        }).show();
                            }
                        }

                        private void retryConsultation(DialogInterface dialogInterface, int which) {
                            LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getConsultationCode());
                        }
                    };
                    (new NetworkCache.SwitchBrandTask(ConsultationModeUnit.getConsultationCode(), intent.getStringExtra("BrandId"))).request()
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                        @Override
                        public void accept(Object object) throws Exception {
                            this.onBrandResult((StatusResponse) object);
                        }

                        public void onBrandResult(StatusResponse response) throws Exception {
                            if (response.isSuccess()) {
                                enterBrandMode.run();
                            } else {
                                ConsultationModeUnit.showBrandConflictDialog(LauncherActivity.this, (dialogInterface, which) -> {
                                    this.retryConsultation(dialogInterface, which);
                                });
                            }

                        }

                        private void retryConsultation(DialogInterface dialogInterface, int which) {
                            LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getConsultationCode());
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object object) throws Exception {
                            this.onBrandError((Throwable) object);
                        }

                        public void onBrandError(Throwable error) throws Exception {
                            ConsultationModeUnit.showBrandConflictDialog(LauncherActivity.this, (dialogInterface, which) -> {
                                this.retryConsultation(dialogInterface, which);
                            });
                        }

                        private void retryConsultation(DialogInterface dialogInterface, int which) {
                            LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getConsultationCode());
                        }
                    });
                } else {
                    enterBrandMode.run();
                }
            }
        }

    }

    private void exitAppAfterConfirm(DialogInterface dialog, int which) {
        // Same exit as after a consultation error: every activity is finished, then the process is
        // killed.
        Globals.finishAllActivities();
        this.finish();
        Process.killProcess(Process.myPid());
    }

    private void openDownloadPage(DialogInterface dialog, int which) {
        ExternalLinkLauncher.openStore(this, "xxxxxxxxxxxxxx", "", "");
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private void openUpdatePage(DialogInterface dialog, int which) {
        ExternalLinkLauncher.openStore(this, "xxxxxxxxxxxxxx", "", "");
    }

    private void hideBottomBar() {
        if (this.bottomBarFragment != null) {
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved.
            this.getSupportFragmentManager().beginTransaction().hide(this.bottomBarFragment).commitAllowingStateLoss();
        }

    }

    private BottomBarFragment getBottomBarFragment() {
        return this.bottomBarFragment;
    }

    private void findBottomBar() {
        // The bottom bar's tab selections go to tabSelectionListener; its shadow is shown only
        // when the bottom bar exists.
        this.bottomBarFragment = (BottomBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_bottombar_panel);
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setOnTabSelectedListener(this.tabSelectionListener);
        }

        View shadow;
        if ((shadow = this.findViewById(R.id.fragment_bottombar_shadow)) != null) {
            shadow.setVisibility(this.bottomBarFragment == null ? View.GONE : View.VISIBLE);
        }

    }

    private void detachBottomBar() {
        // The listener is cleared before the reference is dropped, so the bottom bar no longer
        // calls into this activity.
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setOnTabSelectedListener((BottomBarFragment.OnTabSelectedListener) null);
            this.bottomBarFragment = null;
        }

    }

    public BaseSupport getBaseSupport() {
        return this.baseSupport;
    }

    static {
        // Set once per process; currentTabName starts as "home" until a launcher tab or leave
        // event changes it.
        addTabIndex = TabPage.ADD.getIndex();
        currentTabName = "home";
    }

    /**
     * Given to the bottom bar as the launcher-tab refresh action. It acts only if the Add tab
     * already has a LauncherFragment: it marks the fragment selected, refreshes tiles and banners,
     * sends the launcher event, then calls showLauncher(false).
     */
    private class LauncherRefreshRunnable implements Runnable {
        private LauncherRefreshRunnable() {
        }

        @Override
        public void run() {
            TabFragment fragment;
            if ((fragment = LauncherActivity.this.getAddTabFragment()) instanceof LauncherFragment) {
                LauncherFragment launcherFragment = (LauncherFragment) fragment;
                launcherFragment.setTabSelected(true);
                launcherFragment.refreshTiles();
                launcherFragment.refreshBanners();
                (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER)).send();
                launcherFragment.showLauncher(false);
            }

        }
    }

    /**
     * Given to the bottom bar as the camera action; it sends the camera event and opens the camera
     * only when the Add tab holds a LauncherFragment.
     */
    private class CameraTabRunnable implements Runnable {
        private CameraTabRunnable() {
        }

        @Override
        public void run() {
            TabFragment fragment;
            if ((fragment = LauncherActivity.this.getAddTabFragment()) instanceof LauncherFragment) {
                (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA)).send();
                ((LauncherFragment) fragment).openCamera(false);
            }

        }
    }

    /**
     * Pairs a bottom-bar tab with its fragment class, its callback and a fragment that is created
     * lazily or restored.
     */
    private class TabData {
        final Tab tab;
        final Class<?> fragmentClass;
        final LauncherActivity.SimpleCallback callback;
        TabFragment fragment;

        TabData(Tab tab, Class<?> fragmentClass, LauncherActivity.SimpleCallback callback, Bundle savedInstanceState) {
            // A class that is not a TabFragment is rejected at construction, so every later cast
            // to TabFragment holds.
            if (!TabFragment.class.isAssignableFrom(fragmentClass)) {
                throw new RuntimeException();
            } else {
                this.tab = tab;
                this.fragmentClass = fragmentClass;
                this.callback = callback;
                // On restore, the fragment saved under the class name is reattached. An
                // IllegalStateException leaves it null, so createFragment builds a new one when
                // the page is first shown.
                if (savedInstanceState != null) {
                    try {
                        this.fragment = (TabFragment) LauncherActivity.this.getSupportFragmentManager().getFragment(savedInstanceState, fragmentClass.getName());
                    } catch (IllegalStateException e) {
                        this.fragment = null;
                    }

                }
            }
        }

        TabFragment getFragment() {
            return this.fragment;
        }

        /**
         * Returns the existing fragment or builds one through the no-argument constructor. A
         * failed build is logged and returns null, leaving the field null so a later call tries
         * again.
         */
        TabFragment createFragment() {
            if (this.fragment != null) {
                return this.fragment;
            } else {
                try {
                    this.fragment = (TabFragment) this.fragmentClass.newInstance();
                    return this.fragment;
                } catch (Throwable error) {
                    Log.e("LauncherActivity", "createFragmentInstance", error);
                    return null;
                }
            }
        }

        boolean hasFragment() {
            return this.fragment != null;
        }
    }

    private interface SimpleCallback {
        void onCallback();
    }

    /**
     * Shows one child per tab; on each switch it creates and attaches the tab's fragment on demand
     * and moves the primary-fragment flags to it.
     */
    public static final class MainViewFlipper extends ViewAnimator {
        private LauncherActivity activity;
        private FragmentManager fragmentManager;
        private List<TabData> tabs;
        private int defaultIndex;
        private OnPageChangeListener pageListener;
        private Fragment primaryFragment;
        /**
         * True until the first setDisplayedChild completes, so that first call never reaches the
         * page listener.
         */
        private boolean initialSelection = true;

        public MainViewFlipper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Must be called before setDisplayedChild. The tab list is held by reference, so tabs
         * added later are visible, while defaultIndex is copied once.
         */
        public void setActivity(LauncherActivity activity) {
            this.activity = Preconditions.checkNotNull(activity, "activity can't be null");
            this.fragmentManager = Preconditions.checkNotNull(activity.getSupportFragmentManager(), "FragmentManager can't be null");
            this.tabs = activity.tabs;
            this.defaultIndex = activity.defaultTabIndex;
        }

        public void setOnPageChangeListener(OnPageChangeListener pageListener) {
            this.pageListener = pageListener;
        }

        @Override
        public void setDisplayedChild(int whichChild) {
            // Does nothing unless the activity passes its guard. The requested index maps to a
            // tab, then to that tab's position in the list. In the full layout the two are equal;
            // in the low-memory layout, child 3 (Add) maps to 0 and every other child falls back
            // to defaultIndex.
            if (ActivityGuard.of(this.activity).pass()) {
                int previousChild = this.getDisplayedChild();
                int pageIndex = this.indexOfTab(tabForIndex(whichChild));
                super.setDisplayedChild(pageIndex);
                this.setPrimaryPage(this.getPageFragment(pageIndex));
                // The listener fires only when the position actually changed, and never on the
                // first call.
                if (pageIndex != previousChild && this.pageListener != null && !this.initialSelection) {
                    this.pageListener.onPageSelected(pageIndex);
                }

                this.initialSelection = false;
            }
        }

        /**
         * Hard-coded child order of the full layout; anything outside 0 to 5 gives null, which
         * indexOfTab turns into defaultIndex.
         */
        private static Tab tabForIndex(int index) {
            switch (index) {
                case 0:
                    return Tab.Home;
                case 1:
                    return Tab.Search;
                case 2:
                    return Tab.Shop;
                case 3:
                    return Tab.Add;
                case 4:
                    return Tab.Notifications;
                case 5:
                    return Tab.Me;
                default:
                    return null;
            }
        }

        /**
         * Position of the first tab equal to the given one, or defaultIndex when none matches,
         * including a null tab.
         */
        private int indexOfTab(Tab tab) {
            int index = 0;

            for (LauncherActivity.TabData tabData : this.tabs) {
                if (tabData.tab == tab) {
                    return index;
                }
                ++index;
            }

            return this.defaultIndex;
        }

        /**
         * An existing fragment is returned as is. Otherwise the position picks a container id, and
         * the fragment is created and added with commitNowAllowingStateLoss, so it is attached
         * before setPrimaryPage touches it. Positions outside 0 to 5 give null, and a failed
         * creation or commit is reported and gives null.
         */
        private Fragment getPageFragment(int pageIndex) {
            LauncherActivity.TabData tabData;
            if ((tabData = this.tabs.get(pageIndex)).hasFragment()) {
                return tabData.getFragment();
            } else {
                int containerId;
                switch (pageIndex) {
                    case 0:
                        containerId = R.id.discoveryPageContainer;
                        break;
                    case 1:
                        containerId = R.id.searchPageContainer;
                        break;
                    case 2:
                        containerId = R.id.shopPageContainer;
                        break;
                    case 3:
                        containerId = R.id.addPageContainer;
                        break;
                    case 4:
                        containerId = R.id.notificationsPageContainer;
                        break;
                    case 5:
                        containerId = R.id.mePageContainer;
                        break;
                    default:
                        return null;
                }

                TabFragment fragment;
                try {
                    fragment = tabData.createFragment();
                    this.fragmentManager.beginTransaction().add(containerId, fragment, makeFragmentTag(containerId, (long) pageIndex)).commitNowAllowingStateLoss();
                    return fragment;
                } catch (Throwable error) {
                    Log.reportError("LauncherActivity", "commitCorrespondingPage exception, containerId: " + containerId + ", index: " + pageIndex
                            + " + pageData: " + tabData.tab + ", class: " + tabData.fragmentClass, error);
                    return null;
                }
            }
        }

        /**
         * Builds the fragment tag from the container and position, for example "MainViewFlipper:"
         * followed by the container id, a colon and 3 for the Add page.
         */
        private static String makeFragmentTag(int containerId, long id) {
            return "MainViewFlipper:" + containerId + ":" + id;
        }

        /**
         * Only one fragment at a time has menu visibility and the user-visible hint set; a switch
         * clears them on the old fragment before setting them on the new one. Passing the current
         * fragment again does nothing.
         */
        private void setPrimaryPage(Fragment fragment) {
            if (fragment != this.primaryFragment) {
                if (this.primaryFragment != null) {
                    this.primaryFragment.setMenuVisibility(false);
                    this.primaryFragment.setUserVisibleHint(false);
                }

                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }

                this.primaryFragment = fragment;
            }

        }

        public interface OnPageChangeListener {
            void onPageSelected(int page);
        }
    }

}
