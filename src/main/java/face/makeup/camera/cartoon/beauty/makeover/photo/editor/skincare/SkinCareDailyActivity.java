/*
 * Shows a diary of skin and acne analysis records: a row of score rings, one line chart for skin
 * scores and one for acne grade over a chosen period, the acne face photos, and a product strip
 * with brand choice and a shopping cart. Records come from the SkinCareDaily and AcneDaily stores.
 * They are read first from the store caches in loadInitialRecords, then arrive through the
 * listener callbacks, which pass whole maps to updateSkinRecords and setAcneRecords.
 * buildChartRecords cuts those maps into the period maps that both charts, the chart touch
 * listeners and the find and indexOf helpers share, so a point's x value is its position in those
 * maps. Score, period, chart and brand choices lead to showSkinRecord, showAcneRecord or
 * updateProductPanel. onNewIntent and a login rerun initContent, which rebuilds the layout and
 * every view reference the rest of the class reads.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.UrlUtils;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCart;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Checkers;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkinCareFeatureName;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkinCareProductDetailImpression;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkincarePreview;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneDiagnosticEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSkinDiary;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne.AcneDetailDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog.AcneGradeGuideDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog.BrandListDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog.SkinPreviewDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.BrandCount;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.Product;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.ProductMenuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrand;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrandCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.VisibleItemTracker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CountryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Axis;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.AxisValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Line;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.LineChartData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.PointValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.SelectedValue;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.ValueShape;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.model.Viewport;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.lineChart.view.LineChartView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import w.ScrollView;
import w.dialogs.AlertDialog;
import w.utility.ItemSnapHelper;

/**
 * Implements both store listener interfaces, so SkinCareDaily and AcneDaily push record updates
 * into onSkinRecordsUpdated and onAcneRecordsUpdated once loadInitialRecords registers the
 * activity. The ScrollView listener lets onScrollChanged show or hide the scroll hint by scroll
 * direction.
 */
public final class SkinCareDailyActivity extends BaseFragmentActivity implements AcneDaily.Listener, SkinCareDaily.Listener, ScrollView.OnScrollChangedListener {
    private static final String TAG = "SkinCareDailyActivity";

    private final ClickGuard clickGuard = new ClickGuard();

    /**
     * Whole skin record map last passed to updateSkinRecords. buildChartRecords cuts the current
     * period out of it, and its last entry is the record shown by default. hasSkinRecords needs it
     * non-empty together with reportPageExit.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> checkAccount;

    /**
     * Whole acne record map last passed to setAcneRecords. buildChartRecords cuts the period from
     * it, and updateAcneChart shows its last entry when acne drives the page.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecordsAll;
    /**
     * Acne records of the current period, built by buildChartRecords. It may hold one extra
     * null-valued key so that its first date lines up with the skin chart. A record's position in
     * iteration order is its x value on the acne chart.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acnePeriodRecords;
    /**
     * One-entry map with a null record at the epoch, built in initViews. updateSkinChart draws it
     * when the period has no skin records, so the chart keeps its axes. formatAxisLabel turns the
     * epoch key into a blank label.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> refreshChartValues;
    /**
     * Acne counterpart of refreshChartValues, drawn by updateAcneChart when the acne period is
     * empty.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acnePlaceholderRecords;
    /**
     * Skin records of the current period, built by buildChartRecords. Chart x positions, the index
     * lookup in SkinChartTouchListener, findSkinRecord, indexOfSkinRecord and updateChartScore all
     * rely on its iteration order, including any null-valued padding keys.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> reportPageExit;
    /**
     * Record whose scores, date, avatar and brand products are on screen. It is set only by
     * showSkinRecord and is null when nothing is selected, in which case getProducts returns null
     * for skin scores.
     */
    private SkinCareDaily.SkinRecord selectedSkinRecord;
    /**
     * Selected score ring, null until the first selectScore. ACNE switches the product strip to
     * acneProducts, hides the cart, and leaves the skin chart drawn with chartScore.
     */
    private SkinCareDaily.Score currentScore;
    /**
     * Score the skin chart was last drawn with. selectPeriod redraws with it while ACNE is
     * selected, because the skin chart has no acne line.
     */
    private SkinCareDaily.Score chartScore;

    /**
     * Acne record shown in the acne panel, set by showAcneRecord. showAcneDialog opens
     * AcneDetailDialog on it and replaces it with the dialog's record after a delete.
     */
    private AcneDaily.AcneRecord reportRoutineShow;
    private boolean productsEmpty;
    /**
     * Set once any 1D skin update arrives through onSkinRecordsUpdated. While it is false,
     * pressing the 1D tab also asks both stores for fresh 1D records.
     */
    private boolean dailySkinLoaded;
    private AcneDetailDialog acneDialog;
    /**
     * Date of the record the preview dialog changed. The next updateSkinRecords selects the chart
     * point with exactly this date and then clears it.
     */
    private Date pendingSelectDate;

    /**
     * Registered in initContent, replaced on each rerun of it, and unregistered in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;

    private SkinPreviewDialog previewDialog;
    /**
     * Checkout page address, kept after the cart widget opens it. refreshCart sends that page's
     * cookies with the next cart query and then clears it.
     */
    private String checkoutUrl;
    private ScrollView scrollView;
    /**
     * Only ever set to true, by checkOldRecord when a selected record is not the newest one;
     * sendPageExitEvent reports it.
     */
    private boolean oldRecordViewed;

    /**
     * Compared in reloadForAccount with the current AcneDaily.isSupported(), so that a login which
     * loses acne support can be detected.
     */
    private boolean brandTab; // initial from AcneDaily.isSupported()
    /**
     * cartUpdated asks the scroll view's next layout change to scroll to the product strip; a
     * score click and acne-mode setAcneRecords set it. brandTabPending, set by a skin period tab,
     * makes that layout pass skip the scroll once.
     */
    private boolean brandTabPending, cartUpdated;
    private ShoppingCart.Info cartCount;
    private ShoppingCartWidget cartWidget;
    /**
     * Source of brands and their products. It is looked up by BRAND_CENTER_KEY when that extra is
     * non-empty, and is kept across initContent reruns when the key is empty.
     */
    private SkinCareBrandCenter brandCenter;

    private View detectAcneButton, analyzeSkinButton;
    private View acneRedDot, skinRedDot;
    private View gradeTip;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private TextView bottomBarSampleText;
    private BrandListDialog brandDialog;
    private View productPanel;
    private ImageView brandIcon;
    private View brandIndicator;
    private View brandBorder;
    private View bottomLeftContainer;
    private View backMenu;
    private View scrollHintButton;
    /**
     * Running bounce of the scroll hint. showScrollHint creates a new animator only when none is
     * started, and hideScrollHint cancels it.
     */
    private ObjectAnimator scrollHintAnimator;

    private View skinChartPanel;
    private View scorePanel;
    private View acnePanel;
    private View leftFaceButton, frontFaceButton, rightFaceButton;
    private View cartContainer;
    private TextView cartCountText;
    private TextView recordDateText;
    private TextView recordSkinAgeText;
    private ImageView avatarImage;
    private TextView skinNoDataText;
    private TextView acneNoDataText;
    private LineChartView skinChartView;
    private LineChartData skinChartData;
    private LineChartView acneChartView;
    private LineChartData acneChartData;
    /**
     * Captured once in initViews. buildChartRecords fills every period up to this moment, so the
     * value moves only when initContent runs again.
     */
    private Date today;
    private AcneDetailDialog unusedPlaceholderGuard;

    /**
     * Taken from the DIARY_INIT_ACNE extra. When true, acne records drive the chosen period and
     * score, and the acne chart keeps its newest point selected. When false, skin records do this,
     * and the skin chart keeps its newest point selected.
     */
    private boolean acneFeatureWasOn;
    /**
     * pendingRefresh picks which store updates are applied: only 1D updates while it is true, only
     * the longer periods while it is false. hasSkinData starts true and is cleared when the
     * initial cache fill comes back empty, which hides the skin chart panel.
     */
    private boolean pendingRefresh, hasSkinData = true;

    /**
     * Tab position i stands for SkinCareDaily.Period.values()[i], because selectPeriod and
     * onPeriodTabClicked convert positions with that array. acneDayButtonIds follows the same
     * order.
     */
    private final int[] skinDayButtonIds = new int[]{
            R.id.daily_1D,
            R.id.daily_1W,
            R.id.daily_1M,
            R.id.daily_3M
    };

    private final int[] acneDayButtonIds = new int[]{
            R.id.daily_1D_acne,
            R.id.daily_1W_acne,
            R.id.daily_1M_acne,
            R.id.daily_3M_acne
    };

    /**
     * Indexed by Score ordinal. selectScore treats index 5 as the acne score, whose colour pair is
     * the last entry here and in scoreLightColors.
     */
    private final int[] scoreColors = new int[]{
            R.color.skin_care_main_style_color,
            R.color.skin_care_color_generic_red,
            R.color.skin_care_color_generic_green,
            R.color.skin_care_color_generic_purple,
            R.color.skin_care_color_generic_yellow,
            R.color.skin_care_acne_main_color,
    };
    private final int[] scoreLightColors = new int[]{
            R.color.skin_care_light_blue,
            R.color.skin_care_color_light_red,
            R.color.skin_care_color_light_green,
            R.color.skin_care_color_light_purple,
            R.color.skin_care_color_light_yellow,
            R.color.skin_care_acne_light_color,
    };
    /**
     * Indexed by Period ordinal in selectPeriod. It has one more entry than there are period tabs.
     */
    private final int[] noDataStringIds = new int[]{
            R.string.skin_care_no_data_for_this_period_D1,
            R.string.skin_care_no_data_for_this_period_D7,
            R.string.skin_care_no_data_for_this_period_D30,
            R.string.skin_care_no_data_for_this_period_D90,
            R.string.skin_care_no_data_for_this_period_D180
    };

    /**
     * Both arrays take the skin row's length, so the two tab rows must list the same number of
     * ids; initViews fills them together.
     */
    private final TextView[] skinDayTexts = new TextView[skinDayButtonIds.length];
    private final TextView[] acneDayTexts = new TextView[skinDayButtonIds.length];
    /**
     * One holder per entry of SkinCareDaily.SCORE_VIEW_IDS, indexed by Score ordinal; the last
     * holder is the acne score.
     */
    private final ScoreHolder[] scoreHolders = new ScoreHolder[6];

    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            randomizeChartValues();
            skinChartView.refreshChart();
            sendMessageDelayed(obtainMessage(), 300);
        }
    };

    /**
     * Period of the selected tab. It changes only when selectPeriod matches a tab, and the store
     * listeners redraw with it whatever period their update carries.
     */
    private SkinCareDaily.Period currentPeriod = SkinCareDaily.Period.TITLE_1D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        Log.debug(TAG, "Create");
        // Read before initContent, because loadInitialRecords, setAcneRecords and both chart draws
        // branch on it.
        acneFeatureWasOn = getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);
        // Registered once per activity and removed in onDestroy, unlike the store listeners, which
        // loadInitialRecords adds on each initContent.
        AccountManager.addListener(accountListener);
        initContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the current one, so getIntent() in initContent and
        // loadInitialRecords reads its extras.
        setIntent(intent);
        // Re-read so that a new intent can switch the page between acne-driven and skin-driven
        // mode before the page is rebuilt.
        acneFeatureWasOn = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        initContent();
    }

    /**
     * Builds the whole page from the current intent. onCreate, onNewIntent and reloadForAccount
     * all call it, so each run replaces the layout, every view reference, the records, the cart
     * widget and the connectivity receiver.
     */
    private void initContent() {
        final String brandCenterKey = getIntent().getStringExtra("BRAND_CENTER_KEY");
        if (!TextUtils.isEmpty(brandCenterKey)) {
            final Optional<SkinCareBrandCenter> center = SkinCareBrandCenter.getInstance(brandCenterKey);
            brandCenter = center.isPresent() ? center.get() : null;
        }
        // A new center subscribes to its own observe() stream with an empty consumer and the
        // default error handler, tied to the activity through addDisposable.
        if (brandCenter == null) {
            brandCenter = new SkinCareBrandCenter();
            addDisposable(brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), ErrorConsumers.DEFAULT));
        }

        // Acne resources are prepared only when acne is supported and their download folder is
        // missing.
        File file = new File(DownloadFolderHelper.getAcneFolderPath());
        if (AcneDaily.isSupported() && !file.exists()) {
            addDisposable(LauncherFragment.prepareAcneResources());
        }

        brandTab = AcneDaily.isSupported();

        // Replacing the layout invalidates every view found earlier, so initViews must follow.
        // loadInitialRecords writes to those views and initCart needs cartContainer, which fixes
        // the order of the three calls.
        setContentView(R.layout.activity_skin_care_acne_daily);

        initViews();
        loadInitialRecords();
        initCart();

        SkinCareDaily.sync();
        AcneDaily.sync();

        // The offline toast shows only when there is also data waiting to sync.
        if (!ConnectivityUtils.isConnected(Globals.getInstance()) && SkinCareDaily.hasPendingSync()) {
            ToastUtils.showMessage(R.string.skin_care_no_network_connection);
        }

        // A receiver from an earlier call would otherwise stay registered.
        if (connectivityReceiver != null) {
            Globals.getInstance().unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = new ConnectivityReceiver(getApplicationContext());
        Globals.getInstance().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * t - oldt is the vertical scroll delta. A negative delta (scrolling up) hides a visible hint,
     * reaching the top (t == 0) always hides it, and a positive delta shows a hidden one. Example:
     * oldt 300 to t 280 hides the hint; 280 to 320 shows it.
     */
    @Override
    public void onScrollChanged(final ScrollView sv, final int l, final int t, final int oldl, final int oldt) {
        if ((scrollHintButton.getVisibility() == View.VISIBLE && (t - oldt) < 0) || t == 0) {
            hideScrollHint();

        } else if (scrollHintButton.getVisibility() != View.VISIBLE && (t - oldt) > 0) {
            showScrollHint();
        }
    }

    /**
     * Decides the first period and score from the intent and the cached records off the main
     * thread, then applies them, starts listening to the stores and requests fresh records.
     */
    @SuppressLint("CheckResult")
    private void loadInitialRecords() {
        // SELECTED_SCORE is a Score ordinal, with -1 meaning absent. Without it, acne mode selects
        // ACNE; otherwise currentScore stays as it was, which is null on first creation.
        int scoreIndex = getIntent().getIntExtra("SELECTED_SCORE", -1);
        if (scoreIndex != -1) {
            currentScore = SkinCareDaily.Score.values()[scoreIndex];
        } else {
            if (acneFeatureWasOn) {
                currentScore = SkinCareDaily.Score.ACNE;
            }
        }
        // The stores are initialised before the background step reads their caches.
        SkinCareDaily.init();
        AcneDaily.init();

        // Runs on a computation thread. hasSkinData and pendingRefresh are written here and read
        // later on the main thread by the subscriber and the listeners.
        Single.just(getIntent())
                .map(intent -> {
                    //check if need to refresh skin daily
                    boolean refreshSkinDaily = intent.getBooleanExtra("QUERY_WHOLE_LOG", false);

                    // Defaults to one week. It becomes 1D when the first filled record is from
                    // today, and otherwise the period the store picks for that record.
                    SkinCareDaily.Period activePeriod = SkinCareDaily.Period.TITLE_1W;

                    // The 1W cache is filled out to a three-month span only to learn whether any
                    // record exists and which one comes first. The records actually shown stay the
                    // 1W cache, or the 1D cache.
                    TreeMap<Date, SkinCareDaily.SkinRecord> recentSkinRecords = SkinCareDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> filledSkinRecords = SkinCareDaily.fillPeriod(new Date(), recentSkinRecords, SkinCareDaily.Period.TITLE_3M, false);

                    TreeMap<Date, AcneDaily.AcneRecord> recentAcneRecords = AcneDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, AcneDaily.AcneRecord> filledAcneRecords = AcneDaily.fillPeriod(new Date(), recentAcneRecords, SkinCareDaily.Period.TITLE_3M, false);

                    if (filledSkinRecords == null || filledSkinRecords.isEmpty()) {
                        hasSkinData = false;
                    }

                    // In acne mode only the acne records decide the period. A first record from
                    // today switches acne to the 1D cache, turns on pendingRefresh so that only 1D
                    // updates apply, and forces the 1W request later. Skin mode does the same with
                    // the skin records.
                    if (acneFeatureWasOn) {
                        if (filledAcneRecords != null && !filledAcneRecords.isEmpty()) {
                            AcneDaily.AcneRecord firstRecord = filledAcneRecords.firstEntry().getValue();

                            if (firstRecord != null && DateUtils.isSameDay(firstRecord.date, new Date())) {
                                recentAcneRecords = AcneDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1D);
                                activePeriod = SkinCareDaily.Period.TITLE_1D;
                                pendingRefresh = true;
                                refreshSkinDaily = true;
                            } else {
                                activePeriod = AcneDaily.getPeriodFor(firstRecord);
                            }
                        }
                    } else if (filledSkinRecords != null && !filledSkinRecords.isEmpty()) {
                        SkinCareDaily.SkinRecord firstRecord = filledSkinRecords.firstEntry().getValue();
                        if (firstRecord != null && DateUtils.isSameDay(firstRecord.date, new Date())) {
                            recentSkinRecords = SkinCareDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1D);
                            activePeriod = SkinCareDaily.Period.TITLE_1D;
                            pendingRefresh = true;
                            refreshSkinDaily = true;
                        } else {
                            activePeriod = SkinCareDaily.getPeriodFor(firstRecord);
                        }
                    }
                    return new PageResult(recentSkinRecords, recentAcneRecords, activePeriod, refreshSkinDaily);
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Applies the cached result on the main thread. Skin records go first, so
                    // selectedSkinRecord exists before setAcneRecords and updateAcneChart match
                    // acne records to it.
                    if (!hasSkinData) {
                        skinChartPanel.setVisibility(View.GONE);
                    }
                    updateSkinRecords(result.period, result.skinRecords);
                    setAcneRecords(result.acneRecords, result.period);
                    updateAcneChart(result.period, true);

                    // Listeners are added only after the cached records are on screen, so no store
                    // update is applied before them.
                    SkinCareDaily.addListener(this);
                    AcneDaily.addListener(this);
                    // A logged-in user always gets a request for fresh 1D records, plus 1W when
                    // the cached data began today. With no user, the newest record's avatar URL is
                    // stored in the intent as AvatarThumbnail.
                    if (AccountManager.getUserInfo() != null) {
                        if (result.refresh) {
                            SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
                            AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
                        }
                        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                    } else if (hasSkinRecords()) {
                        SkinCareDaily.SkinRecord lastRec = checkAccount.lastEntry().getValue();
                        getIntent().putExtra("AvatarThumbnail", lastRec.avatarUrl.toString());
                    }
                });
    }

    /**
     * Finds every view in the freshly set layout and wires its listeners. It also resets today and
     * the placeholder chart maps.
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.skinDetailListView);
        scrollView.setOnScrollViewListener(this);
        // Scrolls once toward the product strip after a change that set cartUpdated, but only
        // while the strip is visible. The acne score scrolls to the skin chart's bottom edge less
        // productMarginPx and starts the scroll hint; the other scores scroll to the bottom.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!cartUpdated || productPanel.getVisibility() == View.GONE) {
                    return;
                }
                cartUpdated = false;
                // A skin period tab click set brandTabPending, so this layout pass clears both
                // flags without scrolling.
                if (brandTabPending) {
                    brandTabPending = false;
                    return;
                }
                switch (currentScore) {
                    default:
                        scrollView.smoothScrollTo(0, scrollView.getBottom());
                        break;
                    case ACNE:
                        scrollView.smoothScrollTo(0, skinChartPanel.getBottom() - productMarginPx);
                        showScrollHint();
                        break;
                }
            }
        });

        final View ageInfo = findViewById(R.id.ageHeader);
        skinChartPanel = findViewById(R.id.skinLineChart);
        scorePanel = findViewById(R.id.scorePanel);
        productPanel = findViewById(R.id.productPanel);

        // VisibleItemTracker collects visible positions for logProductShow, which clears them
        // after each report.
        productRecycler = (RecyclerView) findViewById(R.id.productGridView);
        productSlotHelper = new VisibleItemTracker(productRecycler);
        acnePanel = findViewById(R.id.acnePanel);
        acnePanel.setVisibility(AcneDaily.isSupported() ? View.VISIBLE : View.GONE);
        leftFaceButton = findViewById(R.id.leftFace);
        frontFaceButton = findViewById(R.id.frontFace);
        rightFaceButton = findViewById(R.id.rightFace);

        // The three face thumbnails share dayTabClickListener, which opens AcneDetailDialog at
        // index 0, 1 or 2.
        leftFaceButton.setOnClickListener(dayTabClickListener);
        frontFaceButton.setOnClickListener(dayTabClickListener);
        rightFaceButton.setOnClickListener(dayTabClickListener);

        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        View homeButton = findViewById(R.id.back_home);
        if (homeButton != null) {
            homeButton.setOnClickListener(homeClickListener);
        }

        cartContainer = findViewById(R.id.cartContainer);
        cartCountText = (TextView) findViewById(R.id.cartCount);

        recordDateText = (TextView) ageInfo.findViewById(R.id.record_date);
        recordSkinAgeText = (TextView) ageInfo.findViewById(R.id.record_skin_age);
        avatarImage = (ImageView) ageInfo.findViewById(R.id.post_avatar);
        // Holder i takes SCORE_VIEW_IDS[i]. When acne is unsupported, the last holder, which is
        // the acne score, is hidden.
        for (int i = 0; i < scoreHolders.length; i++) {
            scoreHolders[i] = new ScoreHolder(scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            scoreHolders[i].getView().setOnClickListener(clickGuard.wrap(scoreClickListener));
            if (!AcneDaily.isSupported() && i == scoreHolders.length - 1) {
                scoreHolders[i].getView().setVisibility(View.GONE);
            }
        }
        // Tab i of the skin row and tab i of the acne row are wired side by side, so selectPeriod
        // can keep both rows on the same period.
        for (int i = 0; i < skinDayTexts.length; i++) {
            skinDayTexts[i] = (TextView) skinChartPanel.findViewById(skinDayButtonIds[i]);
            skinDayTexts[i].setOnClickListener(clickGuard.wrap(skinTabClickListener));
            skinDayTexts[i].setEnabled(true);
            acneDayTexts[i] = (TextView) acnePanel.findViewById(acneDayButtonIds[i]);
            acneDayTexts[i].setOnClickListener(clickGuard.wrap(acneTabClickListener));
            acneDayTexts[i].setEnabled(true);
        }
        skinNoDataText = (TextView) skinChartPanel.findViewById(R.id.no_data_text);
        acneNoDataText = (TextView) acnePanel.findViewById(R.id.no_data_text_acne);

        skinChartView = (LineChartView) skinChartPanel.findViewById(R.id.line_chart_view);
        skinChartView.setOnValueTouchListener(new SkinChartTouchListener());
        // Automatic viewport calculation is off on both charts, so setViewport alone fixes the
        // 0..100 value range.
        skinChartView.setViewportCalculationEnabled(false);

        acneChartView = (LineChartView) acnePanel.findViewById(R.id.acne_line_chart_view);
        acneChartView.setOnValueTouchListener(new AcneChartTouchListener());
        acneChartView.setViewportCalculationEnabled(false);

        today = new Date(System.currentTimeMillis());
        refreshChartValues = new TreeMap<>();
        // The placeholder maps hold a single null record at the epoch; an empty period draws them.
        refreshChartValues.put(new Date(0), null);
        acnePlaceholderRecords = new TreeMap<>();
        acnePlaceholderRecords.put(new Date(0), null);

        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        brandIcon.setOnClickListener(brandIconClickListener);
        brandIndicator = productPanel.findViewById(R.id.brandIndicator);
        brandBorder = productPanel.findViewById(R.id.brandBorder);

        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(clickGuard.wrap(v -> collapseProductMenu()));

        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);

        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);
        detectAcneButton = findViewById(R.id.detectAcneBtn);
        // Records the diary button as the source for both acne events, then opens the acne camera
        // with BACK_TARGET_FINISH set.
        detectAcneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.event("detect_acne").send();

                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);
                Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });
        if (AcneDaily.isSupported()) {
            detectAcneButton.setVisibility(View.VISIBLE);
        }

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        analyzeSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.event("analyze_skin").send();
                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        detectAcneText = (TextView) findViewById(R.id.detectAcneText);
        analyzeSkinText = (TextView) findViewById(R.id.analyzeSkinText);

        bottomBarSampleText = (TextView) findViewById(R.id.bottomBarTextSample);
        SkinCareCtrl.setAnalyzeButtonText(bottomBarSampleText);
        // Waits for a layout pass while the detect-acne button is visible. It then copies the
        // sample label's text size in pixels to both bottom bar labels and removes itself; until
        // then it stays attached.
        bottomBarSampleText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (detectAcneButton.getVisibility() == View.VISIBLE) {

                    bottomBarSampleText.removeOnLayoutChangeListener(this);
                    float width = bottomBarSampleText.getTextSize();

                    detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width);
                    analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width);
                }
            }
        });

        gradeTip = findViewById(R.id.gradeTip);
        // Anchors the grade guide at the tip's horizontal centre and top edge, in window
        // coordinates.
        gradeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View anchor = gradeTip;
                final int[] location = new int[2];
                anchor.getLocationInWindow(location);

                final AcneGradeGuideDialog guideDialog = new AcneGradeGuideDialog(SkinCareDailyActivity.this, location[0] + anchor.getWidth() / 2, location[1]);
                guideDialog.show();
            }
        });

        gradeTip.setVisibility(AcneDaily.isSupported() ? View.VISIBLE : View.GONE);

        scrollHintButton = findViewById(R.id.scrollBtn);
    }

    /**
     * Starts the bouncing hint only when none is running, a user is logged in and acne is
     * supported. After an 800 ms delay the button moves from 0 to t5dp and back, with
     * acceleration, without end.
     */
    private void showScrollHint() {
        if ((scrollHintAnimator != null && scrollHintAnimator.isStarted()) || AccountManager.getUserInfo() == null)
            return;
        if (!AcneDaily.isSupported()) {
            return;
        }
        scrollHintAnimator = ObjectAnimator.ofFloat(scrollHintButton,
                "translationY", 0.f, ResourceUtils.getDimensionPixelSize(R.dimen.t5dp));
        scrollHintAnimator.setInterpolator(new AccelerateInterpolator());
        scrollHintAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scrollHintAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scrollHintAnimator.setStartDelay(800);
        scrollHintButton.setVisibility(View.VISIBLE);
        scrollHintAnimator.start();
    }

    /**
     * Hides the hint without freeing its layout space, and stops the bounce if it is running.
     */
    private void hideScrollHint() {
        scrollHintButton.setVisibility(View.INVISIBLE);
        if (scrollHintAnimator != null && scrollHintAnimator.isStarted()) {
            scrollHintAnimator.cancel();
        }
    }

    /**
     * Opens the acne detail for the shown record at face index 0, 1 or 2. All three result images
     * must be present; otherwise the photo-deleted toast shows. After a delete in the dialog, the
     * current period is reloaded. A record now flagged deleted is redrawn at once. Otherwise the
     * other period is requested with true and the current one with false, so the listeners bring
     * fresh data.
     */
    @SuppressLint("CheckResult")
    private void showAcneDialog(int index) {
        if (reportRoutineShow == null) {
            return;
        }
        if (TextUtils.isEmpty(reportRoutineShow.leftFaceResultImg) || TextUtils.isEmpty(reportRoutineShow.frontFaceResultImg) || TextUtils.isEmpty(reportRoutineShow.rightFaceResultImg)) {
            ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
            return;
        }

        acneDialog = new AcneDetailDialog(this, this, reportRoutineShow, index);
        acneDialog.show();
        acneDialog.setOnDismissListener(di -> {
            if (acneDialog.isDeleted()) {
                Date curRoutineDate = reportRoutineShow.date;
                reportRoutineShow = acneDialog.getRecord();
                AcneDaily.loadRecords(currentPeriod).subscribe(map -> {
                    if (reportRoutineShow.isDeleted) {
                        showAcneRecord(reportRoutineShow, true);
                    } else {
                        switch (currentPeriod) {
                            case TITLE_1D:
                                AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
                                break;
                            default:
                                AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, true);
                                break;
                        }
                        AcneDaily.requestRecords(currentPeriod, false);
                    }
                });
            }
            acneDialog = null;
        });
    }

    /**
     * The first tab (1D), in either row, reloads 1D from both stores and sets pendingRefresh so
     * only 1D updates apply. It also requests 1D from the network if no 1D update has arrived yet.
     * Other tabs clear pendingRefresh. Leaving 1D reloads both stores for the new period, zipped
     * so both maps are applied together on the main thread. Switching between longer periods only
     * redraws the in-memory records through selectPeriod.
     */
    private void onPeriodTabClicked(View v) {
        if (skinDayTexts[0] == v || acneDayTexts[0] == v) {  // force refresh
            SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(selectedMap -> {
                updateSkinRecords(SkinCareDaily.Period.TITLE_1D, selectedMap);
                pendingRefresh = true;
                if (!dailySkinLoaded) {
                    SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                }
            }, ErrorConsumers.DEFAULT);

            AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(selectedMap -> {
                setAcneRecords(selectedMap, SkinCareDaily.Period.TITLE_1D);
                updateAcneChart(SkinCareDaily.Period.TITLE_1D, true);
                pendingRefresh = true;
                if (!dailySkinLoaded) {
                    AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                }
            }, ErrorConsumers.DEFAULT);

        } else {
            pendingRefresh = false;
            if (currentPeriod == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period selectedPeriod = SkinCareDaily.Period.TITLE_1D;
                // Maps the clicked view to its tab position, and so to Period.values()[i]; a view
                // matching neither row keeps 1D.
                for (int i = 0; i < skinDayTexts.length; ++i) {
                    if (v == skinDayTexts[i] || v == acneDayTexts[i]) {
                        selectedPeriod = SkinCareDaily.Period.values()[i];
                    }
                }

                final TreeMap<Date, SkinCareDaily.SkinRecord> newSkinRecords = new TreeMap<>();
                final TreeMap<Date, AcneDaily.AcneRecord> newAcneRecords = new TreeMap<>();
                final SkinCareDaily.Period activePeriod = selectedPeriod;
                Single.zip(SkinCareDaily.loadRecords(selectedPeriod), AcneDaily.loadRecords(selectedPeriod),
                        (skinRecords, acneRecords) -> {
                            newSkinRecords.putAll(skinRecords);
                            newAcneRecords.putAll(acneRecords);
                            return true;
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dummy -> {
                            setAcneRecords(newAcneRecords, activePeriod);
                            updateSkinRecords(activePeriod, newSkinRecords);
                            updateAcneChart(activePeriod, true);
                        }, ErrorConsumers.DEFAULT);

            } else {
                selectPeriod(v);
            }
        }
        logPeriodClick(v);
    }

    /**
     * Logs only clicks in the skin tab row. A click in the acne row leaves pos at -1 and sends
     * nothing.
     */
    private void logPeriodClick(View v) {
        int pos = -1;
        for (int i = 0; i < skinDayTexts.length; i++) {
            if (skinDayTexts[i] == v) {
                pos = i;
                break;
            }
        }

        String period = null;
        if (pos == 0) {
            period = "one_day";
        } else if (pos == 1) {
            period = "one_week";
        } else if (pos == 2) {
            period = "one_month";
        } else if (pos == 3) {
            period = "three_month";
        } else if (pos == 4) {
            period = "six_month";
        }

        if (period != null) {
            YMKSkinDiary.event(period).send();
        }
    }

    /**
     * Takes a new whole skin map. In skin mode it also selects the score, ALL when none is chosen
     * yet, and the period tab. The chart is drawn with ALL when no score or ACNE is chosen, since
     * acne has no skin line. The newest record is then shown, and a date left by the preview
     * dialog is selected as a chart point and cleared.
     */
    private void updateSkinRecords(final SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> newCheckAccount) {
        checkAccount = newCheckAccount;
        SkinCareDaily.processRecords(checkAccount);
        if (!acneFeatureWasOn) {
            selectScore(scoreHolders[(currentScore == null ? SkinCareDaily.Score.ALL : currentScore).ordinal()].getView()); // init first score
            selectPeriod(skinDayTexts[period.ordinal()]);
        }
        updateSkinChart(period, currentScore == null || currentScore == SkinCareDaily.Score.ACNE ? SkinCareDaily.Score.ALL : currentScore);
        final SkinCareDaily.SkinRecord record = (hasSkinRecords() ? checkAccount.lastEntry().getValue() : null);
        showSkinRecord(record, null);

        if (pendingSelectDate != null) {
            selectSkinRecord(SkinCareDaily.fillPeriod(new Date(), newCheckAccount, period, false), pendingSelectDate);
            pendingSelectDate = null;
        }
    }

    /**
     * pos counts entries in map order, and the match uses exact Date equality rather than the same
     * day.
     */
    private void selectSkinRecord(Map<Date, SkinCareDaily.SkinRecord> newMap, Date pendingSelectDate) {
        Log.debug(TAG, "selectCurSkinRecord start");
        int pos = 0;
        for (SkinCareDaily.SkinRecord record : newMap.values()) {
            Log.debug(TAG, "selectCurSkinRecord");
            if (record.date.equals(pendingSelectDate)) {
                Log.debug(TAG, "selectCurSkinRecord mLineChart selectValue");
                skinChartView.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, pos, SelectedValue.SelectedValueType.LINE));
                break;
            }
            pos++;
        }
    }

    /**
     * True only when both the period map and the whole map hold records. showSkinRecord uses it to
     * choose 0 rather than -1 for missing scores.
     */
    private boolean hasSkinRecords() {
        return reportPageExit != null && !reportPageExit.isEmpty()
                && checkAccount != null && !checkAccount.isEmpty();
    }

    /**
     * Acne counterpart of hasSkinRecords, consulted by showAcneScore.
     */
    private boolean hasAcneRecords() {
        return acnePeriodRecords != null && !acnePeriodRecords.isEmpty()
                && acneRecordsAll != null && !acneRecordsAll.isEmpty();
    }

    /**
     * Null or empty hides the strip. Otherwise the list is rebuilt in the current adapter's state:
     * an expanded strip stays expanded, and a missing or collapsed adapter gives the collapsed
     * strip. Both branches call getProducts again.
     */
    private void updateProductPanel(List<Product> products) {
        productsEmpty = CollectionUtils.isEmpty(products);
        productPanel.setVisibility(productsEmpty ? View.GONE : View.VISIBLE);
        if (!productsEmpty) {
            if (productMenuAdapter == null || !productMenuAdapter.isExpanded()) {
                collapseProductMenu();
            } else {
                expandProductMenu();
            }
        }
    }

    /**
     * Queries acne products for the record's grade, type and area summaries and flags, with the
     * account token, country and app identity. Empty JSON parses to an empty list. Only a
     * non-empty result replaces acneProducts, so an empty reply keeps the previous list, and the
     * strip is redrawn only while ACNE is selected. A null record clears the list at once.
     */
    private void loadAcneProducts(AcneDaily.AcneRecord acneRecord) {
        if (acneRecord == null) {
            acneProducts = Collections.emptyList();
            return;
        }

        NetworkUser.queryAcneProducts(AccountManager.getAccountToken(), acneRecord.geaGrade, AcneDaily.getTypeSummary(acneRecord), AcneDaily.getAreaSummary(acneRecord), false,
                acneRecord.doctor, acneRecord.tight, AppIdentity.getCountryCode(), null, null, AppIdentity.getIdentity())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
            @Override
            protected List<SkinCareDaily.Product> run(String jsonText) throws PromisedTask.TaskError {
                List<SkinCareDaily.Product> products = Collections.emptyList();
                if (!TextUtils.isEmpty(jsonText)) {
                    products = Model.parseList(SkinCareDaily.Product.class, jsonText);
                }
                return products;
            }
        }).then(new PromisedTask.Callback<List<SkinCareDaily.Product>>() {
            @Override
            protected void onDone(List<SkinCareDaily.Product> products) {
                if (!CollectionUtils.isEmpty(products)) {
                    final ImmutableList.Builder<Product> builder = ImmutableList.builder();
                    for (final SkinCareDaily.Product product : products) {
                        builder.add(new Product(product));
                    }
                    acneProducts = builder.build();
                    if (currentScore == SkinCareDaily.Score.ACNE) {
                        updateProductPanel(acneProducts);
                    }
                }
            }
        });
    }

    /**
     * This returns null when there is nothing to show (no brand, no selected record, or no acne
     * products), and callers treat null as empty. For skin scores, SkinCareBrand ALL (compared by id)
     * merges every brand's products. A single brand with none falls back to a random brand that
     * has some, and the shown brand switches to it.
     */
    private List<Product> getProducts() {
        if (currentScore != SkinCareDaily.Score.ACNE) {
            if (selectedBrand == SkinCareBrand.NULL_BRAND || selectedSkinRecord == null) {
                return null;
            } else {
                List<Product> products = new ArrayList<>();
                if (selectedBrand.getId().equals(SkinCareBrand.ALL_BRANDS.getId())) {
                    for (SkinCareBrand brand : brands) {
                        products.addAll(getBrandProducts(brand));
                    }
                } else {
                    products = getBrandProducts(selectedBrand);
                    if (products.isEmpty()) {
                        products = pickRandomBrandProducts(products);
                    }
                }
                // Runs after the fallback above, which may have switched selectedBrand, so the
                // icon and the score border match the brand whose products are returned.
                showBrand(selectedBrand);
                return products;
            }
        } else {
            if (CollectionUtils.isEmpty(acneProducts)) {
                return null;
            }

            // The acne strip has no brand picker: the indicator is hidden, the acne border is
            // used, and the icon shows the first product's image.
            brandIndicator.setVisibility(View.GONE);
            brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);

            if (ActivityGuard.of(this).pass()) {
                Glide.with(this).load(Uri.parse(acneProducts.get(0).getImageUrl())).into(brandIcon);
                logBrandIconShow(acneProducts.get(0).getBrandId());
            }
            return acneProducts;
        }
    }

    /**
     * Tries brands in random order on a copy, so brands itself is left as it is. When no brand has
     * products, the given list comes back unchanged.
     */
    private List<Product> pickRandomBrandProducts(List<Product> products) {
        List<SkinCareBrand> list = new ArrayList<>(brands);
        final Optional<SkinCareBrand> next = pickRandomBrand(list);
        if (next.isPresent()) {
            final SkinCareBrand brand = next.get();
            products = getBrandProducts(brand);
            showBrand(brand);
        }
        return products;
    }

    /**
     * Draws brands at random and removes each empty one from the given list, so the loop ends
     * after at most list.size() draws. Example: with [A, B, C] where only C has products, a draw
     * of A removes A, and the next draw is between B and C.
     */
    private Optional<SkinCareBrand> pickRandomBrand(List<SkinCareBrand> list) {
        while (!list.isEmpty()) {
            SkinCareBrand brand = list.get(random.nextInt(list.size()));
            if (!getBrandProducts(brand).isEmpty()) {
                return Optional.of(brand);
            }
            list.remove(brand);
        }

        return Optional.absent();
    }

    /**
     * Products of one brand under the current score, filtered by the selected record's skin age
     * and that score's value. ALL takes the top products across all four values. ACNE and any
     * other score give an empty list.
     */
    private List<Product> getBrandProducts(SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();
        switch (currentScore) {
            case SPOT:
                products = brandCenter.getFilteredProducts(brand.getId(), Product.Type.SPOT, selectedSkinRecord.skinAge, selectedSkinRecord.spot);
                break;
            case WRINKLE:
                products = brandCenter.getFilteredProducts(brand.getId(), Product.Type.WRINKLE, selectedSkinRecord.skinAge, selectedSkinRecord.wrinkle);
                break;
            case TEXTURE:
                products = brandCenter.getFilteredProducts(brand.getId(), Product.Type.TEXTURE, selectedSkinRecord.skinAge, selectedSkinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = brandCenter.getFilteredProducts(brand.getId(), Product.Type.DARK_CIRCLE, selectedSkinRecord.skinAge, selectedSkinRecord.darkCircle);
                break;
            case ALL:
                products = brandCenter.getTopProducts(brand.getId(), selectedSkinRecord.skinAge, selectedSkinRecord.spot, selectedSkinRecord.wrinkle, selectedSkinRecord.texture, selectedSkinRecord.darkCircle);
                break;
            default:
                break;
        }

        return products;
    }

    /**
     * Builds the cart widget over cartContainer. A checkout URL that openCart manages to open is
     * kept for its cookies, and cartUpdatedFlag makes onResume refresh the cart. The event logs
     * the cart quantity, or 0 when there is no cart info. A failed checkout toasts a server or
     * network message, depending on whether the network is up.
     */
    private void initCartWidget() {
        cartWidget = new ShoppingCartWidget.Builder(this, cartContainer).setCountView(cartCountText).setCheckoutCallback(new FutureCallback<String>() {
            @Override
            public void onSuccess(String url) {
                if (openCart(url)) {
                    checkoutUrl = url;
                    cartUpdatedFlag.set(true);

                    cartCount = cartWidget.getCart().getCartInfo();
                    YMKSkinDiary.event("shop_cart").setNumItem(cartCount != null ? cartCount.getQuantity() : 0).send();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    ToastUtils.showMessage(R.string.network_server_not_available);
                } else {
                    ToastUtils.showMessage(R.string.network_not_available);
                }
            }
        }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE).build();
    }


    /**
     * Does nothing when the layout lacks the cart views. Otherwise a new widget is built and its
     * count fetched, on each initContent and each refreshForUser.
     */
    private void initCart() {
        if (cartContainer == null || cartCountText == null) {
            return;
        }
        initCartWidget();
        refreshCart();
    }

    /**
     * Called from onResume, through verifyAccount, whenever a user is logged in. It syncs the
     * country, asks both stores for 1W and 1D records, rebuilds the cart and pushes pending syncs.
     */
    private void refreshForUser() {
        CountryPickerActivity.syncCountryWithAccount(this, this);
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);

        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
        initCart();

        SkinCareDaily.sync();
        AcneDaily.sync();
    }

    /**
     * Returns true once a page was started. http and https links open in WebViewerExActivity
     * through a redirect URL, with the cart title and no pull-to-refresh; other schemes go to
     * Intents.openUri. A failed activity guard or any exception gives false.
     */
    private boolean openCart(String url) {
        boolean ok = false;
        if (ActivityGuard.of(this).pass()) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    String redirectUrl = UrlUtils.buildRedirectUrl(url, uri, null, null);
                    Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
                    intent.putExtra("RedirectUrl", redirectUrl);

                    String title = Globals.getInstance().getString(R.string.ycs_shopping_cart_title);
                    intent.putExtra("Title", title);
                    intent.putExtra("PULL_TO_REFRESH", false);
                    startActivity(intent);
                } else {
                    Intents.openUri(this, uri, "ymk", "", true, true);
                }
                ok = true;
            } catch (Exception e) {
                Log.debug(TAG, "", e);
            }
        }
        return ok;
    }

    /**
     * Selects the holder whose view is v. Acne (index 5) colours the acne no-data text, shows the
     * acne panel and hides the cart. Any other score recolours the skin chart line, hides the acne
     * panel, and shows the cart when its text reads 99+ or a positive count. Only a real change of
     * score rebuilds the product strip, and a v matching no holder changes nothing.
     */
    private void selectScore(View v) {
        int index = -1;
        for (int i = 0; i < scoreHolders.length; ++i) {
            if (scoreHolders[i].select(v)) {
                index = i;
            }
        }
        if (index != -1) {
            if (index == 5) {
                acneNoDataText.setTextColor(getResources().getColor(scoreColors[index]));
            } else {
                skinNoDataText.setTextColor(getResources().getColor(scoreColors[index]));
            }
            if (currentScore == null || index != currentScore.ordinal()) {
                currentScore = SkinCareDaily.Score.values()[index];
                if (index != 5) {
                    updateChartScore(currentScore);
                    acnePanel.setVisibility(View.GONE);
                    final String countText = cartCountText.getText().toString();
                    if ("99+".equals(countText) || Integer.parseInt(countText) > 0) {
                        cartContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    acnePanel.setVisibility(View.VISIBLE);
                    cartContainer.setVisibility(View.GONE);
                }
                updateProductPanel(getProducts());
            }
        }
    }

    /**
     * Marks the same position in both tab rows and makes the match bold. When v is a tab, the
     * no-data texts and currentPeriod follow it and both charts are redrawn; while ACNE is
     * selected the skin chart keeps chartScore. The acne chart refreshes its shown record only in
     * acne mode or when the period is empty.
     */
    private void selectPeriod(View v) {
        SkinCareDaily.Period selectedPeriod = null;
        for (int i = 0; i < skinDayTexts.length; ++i) {
            boolean selected = v == skinDayTexts[i] || v == acneDayTexts[i];
            skinDayTexts[i].setSelected(selected);
            skinDayTexts[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            acneDayTexts[i].setSelected(selected);
            acneDayTexts[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                selectedPeriod = SkinCareDaily.Period.values()[i];
            }
        }
        if (selectedPeriod != null) {
            skinNoDataText.setText(Globals.getInstance().getString(noDataStringIds[selectedPeriod.ordinal()]));
            acneNoDataText.setText(Globals.getInstance().getString(noDataStringIds[selectedPeriod.ordinal()]));
            currentPeriod = selectedPeriod;
            updateSkinChart(currentPeriod, currentScore == SkinCareDaily.Score.ACNE ? chartScore : currentScore);
            updateAcneChart(currentPeriod, acneFeatureWasOn);
        }
    }

    /**
     * Shows a record's five skin scores, date and skin age, then refreshes brands, avatar and
     * products. Missing scores get 0 when records exist. They get -1, which shows the camera
     * button and the loading look, when there are no records or when a missing record on today's
     * date is being awaited.
     */
    private void showSkinRecord(SkinCareDaily.SkinRecord record, Date newDate) {
        selectedSkinRecord = record;

        // Example: tapping today's acne point with no skin record passes newDate = today, so
        // loading is true and every skin score becomes -1.
        final boolean loading = record == null && newDate != null && DateUtils.isToday(newDate);
        int defValue = hasSkinRecords() && !loading ? 0 : -1;
        scoreHolders[SkinCareDaily.Score.ALL.ordinal()].setScore(record != null ? record.totalScore : defValue, record != null);
        scoreHolders[SkinCareDaily.Score.SPOT.ordinal()].setScore(record != null ? record.spot : defValue, record != null);
        scoreHolders[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(record != null ? record.wrinkle : defValue, record != null);
        scoreHolders[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(record != null ? record.texture : defValue, record != null);
        scoreHolders[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(record != null ? record.darkCircle : defValue, record != null);

        recordDateText.setText(record != null ? DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date) : "");
        recordSkinAgeText.setText(record != null ? String.valueOf(record.skinAge) : "0");

        updateBrands(record);
        computeSkinAge(record);

        updateAvatar(record);
        updateProductPanel(getProducts());
    }

    private void setAcneInfoVisibility(int status) {
        acnePanel.findViewById(R.id.acneInfoPanel).setVisibility(status);
        if (currentScore == SkinCareDaily.Score.ACNE) {
            productPanel.setVisibility(CollectionUtils.isEmpty(acneProducts) ? View.GONE : status);
        }
    }

    /**
     * Starts the product query first, then sets the acne ring. It shows -1 while today's record is
     * awaited, 0 with the info hidden when no record matches, and otherwise the grade with the
     * info shown.
     */
    private void showAcneScore(AcneDaily.AcneRecord record, Date newDate) {
        loadAcneProducts(record);

        final boolean loading = DateUtils.isToday(newDate) && record == null;
        if (loading) {
            scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1, false);
            setAcneInfoVisibility(View.GONE);
        } else if (hasAcneRecords()) {
            if (record == null) {
                scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
                setAcneInfoVisibility(View.GONE);
            } else {
                scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(record.geaGrade, true);
                // Re-marks the acne ring as selected, because an earlier -1 or 0 state deselects
                // it in setLoading or setEnabledState.
                if (currentScore == SkinCareDaily.Score.ACNE) {
                    View view = scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].select(view);
                }
                setAcneInfoVisibility(View.VISIBLE);
            }
        } else {
            scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
            setAcneInfoVisibility(View.GONE);
        }
    }

    /**
     * Brands that match the record's skin age and scores; empty when there is no record or no
     * center. A brand is chosen automatically only while none has been selected yet.
     */
    private void updateBrands(SkinCareDaily.SkinRecord record) {
        if (brandCenter == null || record == null) {
            brands = Collections.emptyList();
        } else {
            brands = brandCenter.filterBrands(record.skinAge, record.spot, record.wrinkle, record.texture, record.darkCircle);
        }
        // auto select a brand if the user has not selected one yet
        if (selectedBrand == SkinCareBrand.NULL_BRAND && !brands.isEmpty()) {
            selectDefaultBrand();
        }
    }

    private void selectDefaultBrand() {
        final int idx = findDefaultBrandIndex();
        if (idx >= 0) {
            selectBrand(brands.get(idx));
        }
    }

    // Prefers a preferred brand with products, else a random brand with products.
    private int findDefaultBrandIndex() {
        // Enabled brands are tried in list order, and the first with products wins. Enabled brands
        // without products drop out of the copy, while disabled ones stay as random candidates.
        // Example: [A enabled but empty, B disabled with products] removes A, then the random pick
        // returns B's index in brands.
        final List<SkinCareBrand> brandsCopy = new ArrayList<>(brands);
        for (Iterator<SkinCareBrand> it = brandsCopy.iterator(); it.hasNext(); ) {
            SkinCareBrand brand = it.next();
            if (brand.isEnabled()) {
                if (!getBrandProducts(brand).isEmpty()) {
                    return brands.indexOf(brand);
                }
                it.remove();
            }
        }

        if (brandsCopy.isEmpty()) {
            return -1;
        }

        final Optional<SkinCareBrand> brand = pickRandomBrand(brandsCopy);
        return brand.isPresent() ? brands.indexOf(brand.get()) : -1;
    }

    private void computeSkinAge(SkinCareDaily.SkinRecord record) {
        int age = AccountManager.getAgeAt(record != null ? record.date : new Date());
        String.valueOf(age <= 0 ? 0 : age);
    }

    /**
     * Also triggered directly by selectBrand with the ALL holder; an already selected ALL returns
     * early here.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Score is unchanged.
            if (v.isSelected()) return;

            // Set before selectScore, so the strip that selectScore builds triggers the scroll in
            // the scroll view's layout listener.
            cartUpdated = true;
            selectScore(v);
            String fbScore;
            // Event name for the new score; any other score, ALL included, logs as all.
            switch (currentScore) {
                case ACNE:
                    fbScore = "acne";
                    break;
                case SPOT:
                    fbScore = "spot";
                    break;
                case WRINKLE:
                    fbScore = "wrinkle";
                    break;
                case TEXTURE:
                    fbScore = "texture";
                    break;
                case DARK_CIRCLE:
                    fbScore = "dark_circle";
                    break;
                default:
                    fbScore = "all";
                    break;
            }
            YMKSkinDiary.event(fbScore).send();
        }
    };

    /**
     * showSkinRecord sets selectedSkinRecord to record first, so the URL check and the loaded
     * avatar refer to the same record. With an original photo, the avatar loads as a circle,
     * keeping the current image while loading and using the mugshot as fallback; without one, the
     * mugshot is shown. The reprocess long-click is attached only when a test setting file exists.
     */
    private void updateAvatar(SkinCareDaily.SkinRecord record) {
        if (selectedSkinRecord != null && selectedSkinRecord.originalUrl != null && !selectedSkinRecord.originalUrl.toString().isEmpty()) {
            avatarImage.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(record.avatarUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(avatarImage.getDrawable())
                            .fallback(R.drawable.bc_avatar_mugshot)
                            .circleCrop())
                    .into(avatarImage);

        } else {
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.bc_avatar_mugshot))
                    .into(avatarImage);
        }

        avatarImage.setOnClickListener(avatarClickListener);

        if (TestConfigHelper.getInstance().hasSettingFile()) {
            avatarImage.setOnLongClickListener(avatarLongClickListener);
        }
    }

    // builds the chart record maps for the period
    private void buildChartRecords(final SkinCareDaily.Period period) {
        final TreeMap<Date, SkinCareDaily.SkinRecord> skinRec = SkinCareDaily.fillPeriod(today, checkAccount, period, true);
        final TreeMap<Date, AcneDaily.AcneRecord> acneRec = AcneDaily.fillPeriod(today, acneRecordsAll, period, true);

        reportPageExit = new TreeMap<>();
        acnePeriodRecords = new TreeMap<>();

        // Skipped for 1D. When both periods have records but start on different days, the map
        // whose first key compares greater gets a null-valued entry at the other map's first key,
        // so both charts start on the same date. Example: skin records from the 5th and acne
        // records from the 2nd give reportPageExit an empty entry for the 2nd.
        if (period != SkinCareDaily.Period.TITLE_1D && skinRec != null && !skinRec.isEmpty()
                && acneRec != null && !acneRec.isEmpty()) {

            if (!DateUtils.isSameDay(skinRec.firstKey(), acneRec.firstKey())) {
                if (DateUtils.compareDays(skinRec.firstKey(), acneRec.firstKey()) > 0) {
                    reportPageExit.put(acneRec.firstKey(), null);
                } else {
                    acnePeriodRecords.put(skinRec.firstKey(), null);
                }
            }
        }
        if (skinRec != null) {
            reportPageExit.putAll(skinRec);
        }
        if (acneRec != null) {
            acnePeriodRecords.putAll(acneRec);
        }
    }

    /**
     * Rebuilds the period maps and draws the skin chart. An empty period clears the shown record
     * and draws the placeholder with the no-data text. The panel is made visible only when records
     * exist.
     */
    private void updateSkinChart(SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (period == null || score == null) {
            return;
        }
        buildChartRecords(period);
        SkinCareDaily.processRecords(reportPageExit);

        if (reportPageExit != null && !reportPageExit.isEmpty()) {
            drawSkinChart(reportPageExit, period, score);
            skinChartPanel.setVisibility(View.VISIBLE);
            showSkinNoData(false);
        } else {
            showSkinRecord(null, null);
            drawSkinChart(refreshChartValues, period, score);
            showSkinNoData(true);
        }
    }

    /**
     * The server delete runs only for records that have a uid. Locally the record is flagged
     * deleted and its thumbnails are blanked.
     */
    private void markAcneRecordDeleted(AcneDaily.AcneRecord record) {
        if (!TextUtils.isEmpty(record.uid)) {
            AcneDaily.deleteRecord(record.uid);
        }

        record.isDeleted = true;
        record.frontFaceThumbnail = "";
        record.leftFaceThumbnail = "";
        record.rightFaceThumbnail = "";
    }

    /**
     * Does nothing unless refresh is true. A null record shows the acne ring for the selected skin
     * record's date, or for now. Otherwise the record becomes reportRoutineShow, a record whose
     * date is among the store's deleted records is marked deleted, and the three thumbnails and
     * per-face counts are drawn.
     */
    private void showAcneRecord(AcneDaily.AcneRecord record, boolean refresh) {
        if (!refresh) {
            return;
        }

        if (record == null) {
            showAcneScore(null, selectedSkinRecord != null ? selectedSkinRecord.date : new Date());
            return;
        }

        reportRoutineShow = record;
        showAcneScore(reportRoutineShow, reportRoutineShow.date);
        if (AcneDaily.getDeletedRecords().keySet().contains(record.date)) {
            markAcneRecordDeleted(record);
        }

        ImageView imageView = (ImageView) acnePanel.findViewById(R.id.frontFaceImage);
        if (record.frontFaceThumbnail != null) {
            Glide.with(this).load(record.frontFaceThumbnail).into(imageView);
        }

        imageView = (ImageView) acnePanel.findViewById(R.id.leftFaceImage);
        if (record.leftFaceThumbnail != null) {
            Glide.with(this).load(record.leftFaceThumbnail).into(imageView);
        }

        imageView = (ImageView) acnePanel.findViewById(R.id.rightFaceImage);
        if (record.rightFaceThumbnail != null) {
            Glide.with(this).load(record.rightFaceThumbnail).into(imageView);
        }


        TextView info = (TextView) acnePanel.findViewById(R.id.frontFaceInfo);
        TextView leftInfo = (TextView) acnePanel.findViewById(R.id.leftFaceInfo);
        TextView rightInfo = (TextView) acnePanel.findViewById(R.id.rightFaceInfo);
        // Each info line fills the acne_detail_info template with the pimple, blackhead and
        // pigmented mark counts and renders it as HTML.
        info.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark)));
        leftInfo.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark)));
        rightInfo.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark)));
    }

    /**
     * Stores the whole acne map. In acne mode it also selects the period tab and the acne ring,
     * setting cartUpdated so the next layout pass scrolls to the acne products.
     */
    private void setAcneRecords(TreeMap<Date, AcneDaily.AcneRecord> newAcneData, SkinCareDaily.Period period) {
        acneRecordsAll = newAcneData;
        if (acneFeatureWasOn) {
            cartUpdated = true;
            selectPeriod(skinDayTexts[period.ordinal()]);
            selectScore(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView());  // init acne score
        }
    }

    /**
     * An empty period draws the placeholder chart and the no-data text, and resets the acne ring
     * for the selected skin date. Otherwise the shown record is the newest acne record when in
     * acne mode, when no skin record is selected, or on 1D; else it is the acne record on the
     * selected skin record's day, which may be none.
     */
    private void updateAcneChart(final SkinCareDaily.Period period, boolean refresh) {
        buildChartRecords(period);
        if (acnePeriodRecords == null || acnePeriodRecords.isEmpty()) {
            drawAcneChart(acnePlaceholderRecords, period);
            showAcneNoData(true);

            showAcneRecord(null, true);

        } else {
            drawAcneChart(acnePeriodRecords, period);
            showAcneNoData(false);

            if (acneFeatureWasOn || selectedSkinRecord == null || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
                showAcneRecord(acneRecordsAll.lastEntry().getValue(), refresh);
            } else {
                showAcneRecord(findAcneRecord(selectedSkinRecord.date), refresh);
            }
        }
    }

    private void showSkinNoData(boolean show) {
        if (skinNoDataText == null) {
            return;
        }
        skinNoDataText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showAcneNoData(boolean show) {
        if (acneNoDataText == null) {
            return;
        }
        acneNoDataText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener backClickListener = clickGuard.wrap(v -> {
        handleBackPressed();
    });

    private View.OnClickListener homeClickListener = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves for the home screen and closes this page before logging.
            ActivityNavigator.goHome((Context) SkinCareDailyActivity.this);
            finish();
            YMKSkinDiary.event("home").send();
        }
    });

    /**
     * Opens the preview for the selected record's photo. A record with no photo does nothing, and
     * an empty URL shows the photo-deleted toast. The exit event is sent here because onPause
     * skips it while the preview is showing.
     */
    private View.OnClickListener avatarClickListener = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedSkinRecord == null || selectedSkinRecord.originalUrl == null) {
                return;
            }
            if (selectedSkinRecord.originalUrl.toString().isEmpty()) {
                ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                return;
            }

            YMKSkinDiary.event("click_photo").send();
            sendPageExitEvent();
            previewDialog = new SkinPreviewDialog(SkinCareDailyActivity.this, selectedSkinRecord, SkinCareDailyActivity.this, currentScore);
            previewDialog.show();

            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After changes, remembers the record date for updateSkinRecords and reloads
                    // the current period. A record now flagged deleted is applied at once;
                    // otherwise the other period is forced and the current one requested, so the
                    // listeners redraw. Reported impressions are cleared so they log again.
                    if (previewDialog.hasChanges()) {
                        pendingSelectDate = selectedSkinRecord.date;
                        SkinCareDaily.loadRecords(currentPeriod).subscribe(map -> {
                            SkinCareDaily.SkinRecord record = map.get(pendingSelectDate);
                            if (record != null && record.isDeleted) {
                                updateSkinRecords(currentPeriod, map);
                            } else {
                                switch (currentPeriod) {
                                    case TITLE_1D:
                                        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
                                        break;
                                    default:
                                        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, true);
                                        break;
                                }
                                SkinCareDaily.requestRecords(currentPeriod, false);
                            }
                            clearReportedItems();
                        });
                    }
                    previewDialog = null;
                    // The diary show event is sent on dismiss, as onResume does when no preview is
                    // open.
                    YMKSkinDiary.event("show")
                            .setAcneRingShow(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                            .setTookAcnePhotos(acneFeatureWasOn)
                            .send();
                }
            });
        }
    });

    private View.OnLongClickListener avatarLongClickListener = clickGuard.wrapLong(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ToastUtils.showText("Processing...");
            SkinCareDaily.reprocess(selectedSkinRecord);
            return true;
        }
    });


    private final View.OnClickListener dayTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Face buttons map to the dialog's face index: left 0, front 1, right 2.
            if (v == leftFaceButton) {
                showAcneDialog(0);
            } else if (v == frontFaceButton) {
                showAcneDialog(1);
            } else if (v == rightFaceButton) {
                showAcneDialog(2);
            }
        }
    };

    private final View.OnClickListener skinTabClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            // A tab that is already selected is ignored. brandTabPending then keeps the next
            // product-strip layout pass from scrolling.
            if (v.isSelected()) return;

            brandTabPending = true;
            onPeriodTabClicked(v);
        }
    };

    private final View.OnClickListener acneTabClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            // Unlike the skin row, acne tab clicks leave brandTabPending alone.
            if (v.isSelected()) return;

            onPeriodTabClicked(v);
        }
    };

    private final AccountManager.Listener accountListener = new AccountManager.Listener() {
        @Override
        public void onUserInfoChanged(UserInfo userInfo) {
            // Only a login reloads: the network config is loaded first, then reloadForAccount
            // rebuilds the page. A null user does nothing here.
            if (userInfo != null) {
                NetworkConfig.load().then(new PromisedTask.Callback<NetworkConfig>() {
                    @Override
                    protected void onDone(NetworkConfig config) {
                        reloadForAccount();
                    }
                });
            }
        }
    };

    /**
     * If acne was supported when the page was built but the new account lacks it, an acne-mode
     * page offers only a dialog that moves to SkinCareActivity and finishes. Otherwise the brand
     * choice is reset and the brand key cleared, so initContent keeps the current brandCenter, and
     * then the page is rebuilt.
     */
    private void reloadForAccount() {
        if (brandTab && !AcneDaily.isSupported()) { // no support acne in this account
            if (acneFeatureWasOn) {
                new AlertDialog.Builder(this)
                        .withoutTitle()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).setMessage(R.string.account_not_support_acne).show();
                return;
            }
        }
        selectedBrand = SkinCareBrand.NULL_BRAND;
        getIntent().putExtra("BRAND_CENTER_KEY", "");
        initContent();
    }

    /**
     * Shows the register panel over the page when nobody is logged in, and sets the tutorial
     * source. Its touch listener consumes every touch so the page below gets none, and its back
     * button behaves like the page's own.
     */
    private boolean updateRegisterPanel() {
        boolean isLogin = false;
        final UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo != null) {
            isLogin = true;
        }
        if (!isLogin) {
            TutorialTracker.source = "my_skin_diary";
        }
        View promote = findViewById(R.id.register_panel);
        promote.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        promote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        promote.findViewById(R.id.promote_back_button).setOnClickListener(backClickListener);
        ((PromoteRegisterView) promote.findViewById(R.id.bc_promote_register_view)).init(this, null, null);
        return isLogin;
    }

    // Maps an acne grade to its y position on the acne chart.
    private int acneGradeToY(int measuredBrandRate) {
        // Grades above 4 are capped, then each grade step is 20 units down from 90. Example: 0
        // gives 90, 2 gives 50, and 4 or more gives 10, so a better grade plots higher in the
        // 0..100 viewport. This matches the axis labels drawAcneChart builds with this method.
        if (measuredBrandRate > 4) {
            measuredBrandRate = 4;
        }
        return (4 - measuredBrandRate) * 20 + 10;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRegisterPanel();
        StatusManager.getInstance().setCurrentPage("skinCareDailyActivity");
        // getAndSet consumes the flag set by a checkout or a purchasable product page, so the cart
        // is queried once per return.
        if (cartUpdatedFlag.getAndSet(false)) {
            refreshCart();
        }
        Globals.getInstance().setCurrentPage((String) null);

        // An open preview reports its own page; otherwise the diary show event goes out.
        if (previewDialog != null && previewDialog.isShowing()) {
            SkincarePreview.event("show").setPage("diary_preview").send();
        } else {
            YMKSkinDiary.event("show")
                    .setAcneRingShow(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                    .setTookAcnePhotos(acneFeatureWasOn)
                    .send();
        }


        // Impression lists are cleared on each resume so products and brands log again; then the
        // account is checked.
        clearReportedItems();
        verifyAccount();
    }

    /**
     * Reads the user off the main thread. A logged-in user triggers refreshForUser on the main
     * thread, and errors are only logged.
     */
    private void verifyAccount() {
        Single.fromCallable(AccountManager::getUserInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserInfoChecked,
                        SkinCareDailyActivity::onCheckAccountError);
    }

    private void onUserInfoChecked(final UserInfo userInfo) throws Exception {
        Log.debug(TAG, "check account userInfo: " + userInfo);
        if (userInfo != null) {
            refreshForUser();
        }
    }

    private static void onCheckAccountError(Throwable t) throws Exception {
        Log.e(TAG, "check account error: ", t);
    }

    /**
     * Exit event with no name. It carries whether the cart icon is visible and whether an older
     * record was viewed.
     */
    private void sendPageExitEvent() {
        YMKSkinDiary.event(null).setShopCartShow(cartContainer.getVisibility() == View.VISIBLE).setViewPast(oldRecordViewed).send();
    }

    /**
     * Sends the exit event unless the preview is open, flushes the brand list counts, and clears
     * the routine list so routines log again on return.
     */
    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("skinCareDailyActivity");

        if (previewDialog == null || !previewDialog.isShowing()) {
            sendPageExitEvent();
        }
        super.onPause();
        logBrandListShow();
        logBrandListClick();

        reportedRoutines.clear();
    }

    /**
     * Releases acne resources, removes both store listeners and the account listener, and
     * unregisters the connectivity receiver.
     */
    @Override
    protected void onDestroy() {
        AcneDaily.release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
        Globals.getInstance().unregisterReceiver(connectivityReceiver);
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back key released with an empty fragment back stack, tracked and not canceled, goes
        // through handleBackPressed and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                handleBackPressed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With a BACK_TARGET_CLASS extra, starts that class and finishes. SKINCAM_BACK_TO_MAKEUPCAM
     * sets CameraActivity as that page's own back target, and the camera facing flag is passed on.
     * Without the extra, the base class handles back.
     */
    @Override
    public boolean goBack() {
        final String keyBackTargetClass = getResources().getString(R.string.BACK_TARGET_CLASS);
        final Class<?> backTargetClass = (Class<?>) getIntent().getSerializableExtra(keyBackTargetClass);
        final boolean backToMakeupCam = getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);
        if (backTargetClass != null) {
            final Intent backActivityIntent = new Intent(getApplicationContext(), backTargetClass);
            if (backToMakeupCam) {
                backActivityIntent.putExtra(keyBackTargetClass, CameraActivity.class);
            }
            backActivityIntent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(backActivityIntent);
            finish();
            return true;
        } else {
            return super.goBack();
        }
    }

    public boolean handleBackPressed() {
        YMKSkinDiary.event("back").send();
        return goBack();
    }

    /**
     * Wraps one score view: its value, label, container and camera button. isAcne comes from the
     * holder's index. The camera button, shown while the score is loading, opens the acne camera
     * or the skin analysis to match.
     */
    private class ScoreHolder {
        private final View view;
        private final boolean isAcne;
        private TextView valueText;
        private TextView labelText;
        private View container;
        private View cameraButton;

        ScoreHolder(View score, final int idx) {
            view = score;
            isAcne = idx == SkinCareDaily.Score.ACNE.ordinal();
            if (view != null) {
                valueText = (TextView) view.findViewById(R.id.score_value);
                labelText = (TextView) view.findViewById(R.id.score_text);
                container = view.findViewById(R.id.score_container);
                cameraButton = view.findViewById(R.id.camera_button);
            }
            if (cameraButton != null) {
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logScoreClick();

                        // Marks the score ring as the source for both acne events before the
                        // camera opens.
                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);
                        Intent intent = new Intent(SkinCareDailyActivity.this, isAcne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }

                    private void logScoreClick() {
                        // The array order matches Score ordinals, so idx picks this holder's event
                        // name.
                        YMKSkinDiary.event(new String[] {
                                "all",
                                "spot",
                                "wrinkle",
                                "texture",
                                "dark_circle",
                                "acne"
                        } [idx]).send();
                    }
                });
            }
        }

        /**
         * Negative values leave the text empty and show the loading look, and acne values of 4 or
         * more read 4+. The holder is enabled when value > 0 or showScore is true. Example:
         * setScore(0, false) shows 0 but disabled; setScore(-1, false) shows no text, shows the
         * camera button, and leaves the label enabled.
         */
        public void setScore(int value, boolean showScore) {
            if (valueText != null) {
                String text = "";
                if (value >= 0) {
                    text = isAcne && value >= 4 ? "4+" : String.valueOf(value);
                }
                valueText.setText(text);
            }
            setLoading(value < 0);
            setEnabledState(value, value > 0 || showScore);
        }

        /**
         * True when v is this holder's view. Selection and the bold label change only when they
         * differ from the current state. A holder without a view never matches.
         */
        boolean select(View v) {
            boolean ok = false;
            if (view != null) {
                ok = v == view;
                if (ok != view.isSelected()) {
                    view.setSelected(ok);
                    labelText.setTypeface(null, ok ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
            return ok;
        }

        /**
         * Disabling also deselects. The label stays enabled while value is -1.
         */
        public void setEnabledState(int value, boolean enable) {
            if (view != null) {
                if (view.isSelected() && !enable) {
                    view.setSelected(false);
                }
                view.setEnabled(enable);
                if (container != null) {
                    container.setEnabled(enable);
                }
                if (valueText != null) {
                    valueText.setEnabled(enable);
                }
                if (labelText != null) {
                    labelText.setEnabled(value == -1 || enable);
                }
            }
        }

        /**
         * Loading swaps the score container for the camera button and clears selection. The label
         * keeps its current style when not loading and turns normal while loading.
         */
        private void setLoading(boolean loading) {
            if (cameraButton != null) {
                cameraButton.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
            if (container != null) {
                container.setVisibility(loading ? View.GONE : View.VISIBLE);
            }

            if (view != null && view.isSelected()) {
                view.setSelected(!loading);
            }

            if (labelText != null) {
                final Typeface typeface = labelText.getTypeface();
                labelText.setTypeface(null, !loading && typeface != null ? typeface.getStyle() : Typeface.NORMAL);
            }
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Value plotted for a score. A null record, or a score with no skin value such as ACNE, gives
     * 0.
     */
    private static int getScoreValue(SkinCareDaily.SkinRecord record, SkinCareDaily.Score score) {
        if (record != null) {
            switch (score) {
                case SPOT: return record.spot;
                case WRINKLE: return record.wrinkle;
                case TEXTURE: return record.texture;
                case DARK_CIRCLE: return record.darkCircle;
                case ALL: return record.totalScore;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * -1 marks a missing record; drawAcneChart plots only grades above -1.
     */
    private static int getAcneGrade(AcneDaily.AcneRecord record) {
        if (record != null) {
            return record.geaGrade;
        }
        return -1;
    }

    /**
     * The epoch key of the placeholder maps, and Long.MAX_VALUE, get a single-space label. 1D
     * labels show the time; longer periods show month/day in US format.
     */
    private String formatAxisLabel(Date date, SkinCareDaily.Period period) {
        if (date.getTime() == 0 || date.getTime() == Long.MAX_VALUE) {
            return " ";
        }
        else if (SkinCareDaily.Period.TITLE_1D == period) {
            return DateUtils.formatTime(date);
        } else {
            return new SimpleDateFormat("MM/dd", Locale.US).format(date);
        }
    }

    /**
     * Decides which x positions get a date label. 1W labels every position. 1D labels every point
     * when there are 7 or fewer, and otherwise only the second and the second-to-last. Longer
     * periods label the first and last day and every getDays()/6-th position. Example: if
     * getDays() were 30, positions 0, 5, 10, 15, 20, 25 and 29 would be labelled.
     */
    private boolean shouldShowLabel(SkinCareDaily.Period period, int dataIndex, int dataSize) {
        boolean ok = false;
        if (period == SkinCareDaily.Period.TITLE_1W) {
            ok = true;
        } else if (period == SkinCareDaily.Period.TITLE_1D) {
            if (dataSize <= 7) {
                ok = true;
            } else if (dataIndex == 1 || dataIndex == dataSize - 2) {
                ok = true;
            }
        } else if (dataIndex == 0 || dataIndex == period.getDays() - 1) {
            ok = true;
        } else if (dataIndex % (period.getDays() / 6) == 0) {
            ok = true;
        }
        return ok;
    }

    /**
     * Each map entry gets an x position and an axis label, but only non-null records get a point,
     * so empty days leave gaps while keeping their place. The x range runs to the last entry for
     * 1D and to getDays() - 1 otherwise. Points carry value labels when that range is under 30.
     * Outside acne mode, or on 1D, the newest point is selected.
     */
    private void drawSkinChart(Map<Date, SkinCareDaily.SkinRecord> map, SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (map == null || score == null) {
            return;
        }
        chartScore = score;
        List<AxisValue> axisValues = new ArrayList<>();
        List<AxisValue> axisYValues = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        PointValue value;
        int len = map.size();
        int pos = 0;
        int min = 100;
        int max = 0;
        for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : map.entrySet()) {
            if (shouldShowLabel(period, pos, len)) {
                axisValues.add(new AxisValue(pos).setLabel(formatAxisLabel(entry.getKey(), period)));
            } else {
                axisValues.add(new AxisValue(pos).setLabel(""));
            }

            if (entry.getValue() != null) {
                int score_value = getScoreValue(entry.getValue(), score);
                value = new PointValue(pos, score_value);
                values.add(value);
                if (score_value < min) {
                    min = score_value;
                }
                if (score_value > max) {
                    max = score_value;
                }
            }
            pos++;
        }

        int xEnd = period == SkinCareDaily.Period.TITLE_1D ? axisValues.size() - 1 : period.getDays() - 1;
        // Y labels at 20, 40, 60 and 80 inside the fixed 0..100 range.
        for (int i = 20; i < 100; i += 20) {
            axisYValues.add(new AxisValue(i).setLabel("" + i));
        }

        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        line.setHasLabels(xEnd < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        skinChartData = new LineChartData(Collections.singletonList(line));
        skinChartData.setAxisXBottom(new Axis(axisValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        skinChartData.setAxisYLeft(new Axis(axisYValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent)));

        skinChartView.setChartRenderer(skinChartView.getChartRenderer());
        skinChartView.setChartPadding(20, 0, 20, 0);
        skinChartView.setLineChartData(skinChartData);
        if (!acneFeatureWasOn || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
            skinChartView.setValueSelectionEnabled(true);
            (skinChartView.getAxesRenderer()).setSelectedIndex(map.size() - 1);
            skinChartView.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, values.size() - 1, SelectedValue.SelectedValueType.LINE));
        }
        skinChartView.setZoomEnabled(false);
        skinChartView.setScrollEnabled(false);
        setViewport(0, xEnd, -1, -1, skinChartView);
    }

    /**
     * Same layout as the skin chart, but grades become heights through acneGradeToY, and the y
     * labels 0 to 4+ sit at 90, 70, 50, 30 and 10. In acne mode or on 1D the newest point is
     * selected. Otherwise the selected point is the acne record on the selected skin record's day,
     * if there is one.
     */
    private void drawAcneChart(Map<Date, AcneDaily.AcneRecord> map, SkinCareDaily.Period period) {
        if (map == null) {
            return;
        }

        List<AxisValue> axisValues = new ArrayList<>();
        List<AxisValue> axisYValues = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        PointValue value;
        int len = map.size();
        int pos = 0;
        for (Map.Entry<Date, AcneDaily.AcneRecord> entry : map.entrySet()) {
            if (shouldShowLabel(period, pos, len)) {
                axisValues.add(new AxisValue(pos).setLabel(formatAxisLabel(entry.getKey(), period)));
            } else {
                axisValues.add(new AxisValue(pos).setLabel(""));
            }

            if (entry.getValue() != null) {
                int acne_value = getAcneGrade(entry.getValue());
                if (acne_value > -1) {
                    value = new PointValue(pos, acneGradeToY(acne_value));
                    values.add(value);
                }
            }
            pos++;
        }

        int xEnd = (period == SkinCareDaily.Period.TITLE_1D ? axisValues.size() - 1 : period.getDays() - 1);

        for (int i = 0; i <= 4; ++i) {
            axisYValues.add(new AxisValue(acneGradeToY(i)).setLabel(i + (i == 4 ? "+" : "")));
        }

        Line line = new Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setAreaColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        line.setHasLabels(xEnd < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        acneChartData = new LineChartData(Collections.singletonList(line));
        acneChartData.setAxisXBottom(new Axis(axisValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        acneChartData.setAxisYLeft(new Axis(axisYValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent)));

        acneChartView.setChartRenderer(acneChartView.getChartRenderer());
        acneChartView.setChartPadding(20, 0, 20, 0);
        acneChartView.setLineChartData(acneChartData);
        if (acneFeatureWasOn || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
            acneChartView.setValueSelectionEnabled(true);
            (acneChartView.getAxesRenderer()).setSelectedIndex(map.size() - 1);
            acneChartView.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, values.size() - 1, SelectedValue.SelectedValueType.LINE));

        } else if (selectedSkinRecord != null) {
            // indexOfAcneRecord counts only non-null entries, giving an index into the point list
            // rather than an x position.
            int index = indexOfAcneRecord(findAcneRecord(selectedSkinRecord.date));
            if (index > -1) {
                acneChartView.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, index, SelectedValue.SelectedValueType.LINE));
            }
        }
        acneChartView.setZoomEnabled(false);
        acneChartView.setScrollEnabled(false);
        setViewport(0, xEnd, -1, -1, acneChartView);
    }

    /**
     * The maximum viewport spans x 0..right, with y 100 at the top and 0 at the bottom. Every
     * caller here passes -1 for both y bounds, so the current viewport is x left..right over that
     * full 0..100 range.
     */
    @SuppressWarnings("SameParameterValue")
    private void setViewport(float left, float right, float minY, float maxY, LineChartView chart) {
        Viewport maxViewport = new Viewport(0, 100, right, 0);
        Viewport currentViewport = minY > -1 && maxY > -1
                ? new Viewport(left, (minY + 100) / 2, right, maxY * 0.9f)
                : new Viewport(left, 100, right, 0);
        chart.setMaximumViewport(maxViewport);
        chart.setCurrentViewport(currentViewport);
    }

    /**
     * Changes the score shown on the existing skin line in place. Each non-null record's point
     * gets the new score value, in the same order drawSkinChart added them, so the chart data must
     * have been drawn from the current reportPageExit. The line is then recoloured for the score
     * and the chart refreshed.
     */
    private void updateChartScore(SkinCareDaily.Score score) {
        if (reportPageExit != null && !reportPageExit.isEmpty()) {
            int min = 100;
            int max = 0;
            int xPos = 0;
            PointValue value;
            for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : reportPageExit.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                value = skinChartData.getLines().get(0).getValues().get(xPos);
                int score_value = getScoreValue(entry.getValue(), score);
                value.set(value.getX(), score_value);
                if (score_value < min) {
                    min = score_value;
                }
                if (score_value > max) {
                    max = score_value;
                }
                xPos++;
            }
            setViewport(skinChartView.getCurrentViewport().left, skinChartView.getCurrentViewport().right, -1, -1, skinChartView);
        }

        if (skinChartData != null && skinChartData.getLines().get(0) != null) {
            skinChartData.getLines().get(0).setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()])).setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()])).setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        }

        if (skinChartView != null) {
            skinChartView.refreshChart();
        }
    }

    private void randomizeChartValues() {
        for (Line line : skinChartData.getLines()) {
            for (PointValue value : line.getValues()) {
                value.set(value.getX(), (float) Math.random() * 80);
            }
        }
    }

    /**
     * Any 1D update marks 1D as seen. An update is applied only when it fits the mode: 1D updates
     * while pendingRefresh is true, longer periods while it is false. It is applied with
     * currentPeriod rather than the period that arrived. Example: with pendingRefresh true, a 1W
     * update changes only the red dot.
     */
    @Override
    public void onSkinRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> map) {
        if (SkinCareDaily.Period.TITLE_1D == period) {
            dailySkinLoaded = true;
        }
        if ((SkinCareDaily.Period.TITLE_1D == period && pendingRefresh) ||
                (SkinCareDaily.Period.TITLE_1D != period && !pendingRefresh)) {
            SkinCareDaily.SkinRecord selectedRecord = selectedSkinRecord;
            updateSkinRecords(currentPeriod, map);
        }
        updateRedDot(skinRedDot, map.keySet());
    }

    /**
     * Same gate as onSkinRecordsUpdated. setAcneRecords receives the period that arrived, while
     * the chart is redrawn for currentPeriod.
     */
    @Override
    public void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> map) {
        if ((SkinCareDaily.Period.TITLE_1D == period && pendingRefresh) ||
                (SkinCareDaily.Period.TITLE_1D != period && !pendingRefresh)) {
            setAcneRecords(map, period);
            updateAcneChart(currentPeriod, true);
        }
        updateRedDot(acneRedDot, map.keySet());
    }

    // The red dot shows while no record is from today.
    private void updateRedDot(View view, Set<Date> dateSet) {
        Date now = new Date();
        boolean hasToday = false;
        for (Date date : dateSet) {
            if (DateUtils.isSameDay(now, date)) {
                hasToday = true;
                break;
            }
        }
        // INVISIBLE keeps the dot's layout space.
        view.setVisibility(hasToday ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the first record in the current skin period that falls on the same day as date, or
     * null. Padding entries are skipped.
     */
    private SkinCareDaily.SkinRecord findSkinRecord(Date date) {
        if (reportPageExit == null) {
            return null;
        }
        for (SkinCareDaily.SkinRecord record : reportPageExit.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Counts only non-null entries, so the result indexes the point list; matching uses exact Date
     * equality.
     */
    private int indexOfSkinRecord(SkinCareDaily.SkinRecord record) {
        if (record == null) {
            return -1;
        }
        int index = 0;
        for (SkinCareDaily.SkinRecord current : reportPageExit.values()) {
            if (current != null) {
                if (current.date.equals(record.date)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    private AcneDaily.AcneRecord findAcneRecord(Date date) {
        if (acnePeriodRecords == null) {
            return null;
        }
        for (AcneDaily.AcneRecord record : acnePeriodRecords.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date)) {
                return record;
            }
        }
        return null;
    }

    private int indexOfAcneRecord(AcneDaily.AcneRecord record) {
        if (record == null) {
            return -1;
        }
        int index = 0;
        for (AcneDaily.AcneRecord current : acnePeriodRecords.values()) {
            if (current != null) {
                if (current.date.equals(record.date)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    // Flags when the viewed record is not the newest one.
    private void checkOldRecord(final SkinCareDaily.SkinRecord record) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void unused) throws PromisedTask.TaskError {
                // Fills the cached 1W records out to three months and compares the last entry's
                // time with the record's time. Any exception, such as one from an empty map,
                // counts as not old.
                TreeMap<Date, SkinCareDaily.SkinRecord> recent = SkinCareDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1W);
                TreeMap<Date, SkinCareDaily.SkinRecord> filled = SkinCareDaily.fillPeriod(new Date(), recent,
                        SkinCareDaily.Period.TITLE_3M, false);
                try {
                    return filled.lastEntry().getValue().time.getTime() != record.time.getTime();
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute(null).then(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean changed) {
                // Only a difference sets the flag, and nothing clears it.
                if (changed) {
                    oldRecordViewed = true;
                }
            }
        });
    }

    /**
     * Ignored with at most one brand or on the acne score. An expanded strip is collapsed first.
     * The dialog opens at the icon's top in window coordinates and receives the accumulated shown
     * and clicked counts. Choosing with reset selects the brand and re-selects ALL; otherwise it
     * only shows that brand's products.
     */
    private final View.OnClickListener brandIconClickListener = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (brands.size() <= 1 || currentScore == SkinCareDaily.Score.ACNE) {
                return;
            }

            if (productMenuAdapter != null && productMenuAdapter.isExpanded()) {
                collapseProductMenu();
            }

            YMKSkinDiary.event("product_filter").send();

            getIntent().getStringExtra("BRAND_CENTER_KEY");

            brandDialog = new BrandListDialog(SkinCareDailyActivity.this, brands, selectedBrand,
                    brandCenter, currentScore, selectedSkinRecord, getTopInWindow(v),
                    brandListShown, brandListClicked,
                    new BrandListDialog.OnBrandSelectedListener() {
                        @Override
                        public void onBrandSelected(final SkinCareBrand brand, boolean reset) {
                            if (reset) {
                                selectBrand(brand);
                            } else {
                                showBrand(brand);
                                updateProductPanel(getProducts());
                            }

                        }
                    });
            brandDialog.show();

            brandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateProductPanel(getProducts());
                    brandListShown = brandDialog.getShownBrands();
                    brandListClicked = brandDialog.getClickedBrands();
                    logProductShow();
                }
            });
        }

        private int getTopInWindow(View v) {
            final int[] locationInWindow = new int[2];
            v.getLocationInWindow(locationInWindow);
            return locationInWindow[1];
        }
    });

    /**
     * Shows the brand, then clicks the ALL score so the strip is rebuilt under ALL. The click does
     * nothing when ALL is already selected, and nothing is clicked for NULL_BRAND.
     */
    public void selectBrand(SkinCareBrand brand) {
        showBrand(brand);
        if (selectedBrand != SkinCareBrand.NULL_BRAND) {
            scoreClickListener.onClick(scoreHolders[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Makes the brand the selected one and loads its description as the icon address. The dropdown
     * indicator shows only with more than one brand. The border follows the current score and is
     * left as it is for ACNE.
     */
    public void showBrand(SkinCareBrand brand) {
        selectedBrand = brand;

        Glide.with(this).load(Uri.parse(selectedBrand.getDescription())).into(brandIcon);
        logBrandIconShow(selectedBrand.getId());

        brandIndicator.setVisibility(brands.size() > 1 ? View.VISIBLE : View.GONE);
        switch (currentScore) {
            case SPOT:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            default:
                break;
        }
    }

    /**
     * Snaps items only while the strip is expanded; setProductList attaches or detaches it.
     */
    private final ItemSnapHelper productSlotTracker = new ItemSnapHelper();

    private RecyclerView productRecycler;
    private VisibleItemTracker productSlotHelper;

    /**
     * Each scroll reports newly visible products and, on the acne score, the shown routine.
     */
    private final RecyclerView.OnScrollListener productScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            logProductShow();
            logRoutineShow();
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {}
    };

    private final ProductMenuAdapter.OnItemClickListener productBrandListener = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            onProductClicked(position);
        }
    };

    /**
     * More on a card selects that card and opens its product page.
     */
    private final ProductMenuAdapter.OnMoreClickListener productMenuListener = new ProductMenuAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(int position) {
            productMenuAdapter.select(position);
            ProductMenuAdapter.Item slot = productMenuAdapter.getSelectedItem();
            openProduct(slot.getProduct());
        }
    };

    /**
     * Set when leaving for a checkout or a purchasable product page; onResume consumes it to
     * refresh the cart.
     */
    private AtomicBoolean cartUpdatedFlag = new AtomicBoolean(false);

    private final Map<String, String> reportedBrandsMap = new TreeMap<>();
    private SkinCareBrand selectedBrand = SkinCareBrand.NULL_BRAND;
    private final Random random = new Random();
    private List<SkinCareBrand> brands = Collections.emptyList();
    /**
     * Routine ids, product ids and brand ids already logged, so each impression is sent once until
     * clearReportedItems or onPause clears its list.
     */
    private final List<String> reportedRoutines = new ArrayList<>();

    private final List<String> reportedProducts = new ArrayList<>();
    private final List<String> reportedBrands = new ArrayList<>();

    /**
     * Brand list counts handed to and taken back from BrandListDialog; onPause logs and clears
     * them.
     */
    private Map<String, BrandCount> brandListShown = new HashMap<>();
    private Map<String, BrandCount> brandListClicked = new HashMap<>();

    private List<Product> acneProducts = Collections.emptyList();
    private ProductMenuAdapter productMenuAdapter;
    private Long cartId;
    /**
     * Resolved when the activity object is constructed; the acne scroll in the layout listener
     * subtracts it.
     */
    private final int productMarginPx = ResourceUtils.getDimensionPixelSize(R.dimen.t25dp);

    /**
     * Builds a fresh adapter each time. An empty list on a skin score falls back to a random
     * brand's products, and if that is still empty the strip is hidden while the adapter is still
     * set. The scroll listener is removed before being added, so at most one copy stays attached.
     */
    private void setProductList(List<Product> products, boolean expanded) {
        List<Product> shownProducts;
        if (CollectionUtils.isEmpty(products) && currentScore != SkinCareDaily.Score.ACNE) {
            shownProducts = pickRandomBrandProducts(products);
        } else {
            shownProducts = products;
        }
        if (CollectionUtils.isEmpty(shownProducts)) {
            productPanel.setVisibility(View.GONE);
        }
        productMenuAdapter = new ProductMenuAdapter(this, shownProducts, expanded, currentScore, productBrandListener, productMenuListener);
        productRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        productRecycler.setAdapter(productMenuAdapter);
        productRecycler.removeOnScrollListener(productScrollListener);
        productRecycler.addOnScrollListener(productScrollListener);
        if (expanded) {
            productSlotTracker.attachToRecyclerView(productRecycler);
        } else {
            productSlotTracker.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * A tap on a collapsed strip expands it, then selects and scrolls to the tapped item and logs
     * a detail impression. On an expanded strip, a purchasable skin-score product goes to the cart
     * unless it is sold out; any other product opens its URL in the web viewer.
     */
    private void onProductClicked(int position) {
        if (!productMenuAdapter.isExpanded()) {
            YMKSkinDiary.event("product_detail_show").send();
            expandProductMenu();
            // Selection goes to the adapter that expandProductMenu has just created, so it must
            // come after the expand.
            productMenuAdapter.select(position);
            RecyclerViewUtils.scrollToPosition(productRecycler, position);

            Product product = productMenuAdapter.getSelectedItem().getProduct();
            new SkinCareProductDetailImpression(SkinCareFeatureName.from(currentScore), product.getId()).send();

        } else {
            productMenuAdapter.select(position);
            final Product product = productMenuAdapter.getSelectedItem().getProduct();
            if (product.isPurchasable() && currentScore != SkinCareDaily.Score.ACNE) {
                if (product.isSoldOut()) {
                    ToastUtils.showMessage(R.string.ycs_sold_out);
                } else {
                    // The add uses the widget's cart id. A reply with a cart id updates the stored
                    // id, the count and the widget, then toasts and logs.
                    final Long cartId = cartWidget.getCartId();

                    FutureUtils.addCallback(NetworkStore.INSTANCE.addProduct(product.getId(), cartId), new FutureCallback<AddProductResponse>() {
                        @Override
                        public void onSuccess(AddProductResponse result) {
                            if (result != null && result.cartId != null) {
                                SkinCareDailyActivity.this.cartId = Long.valueOf(result.cartId);
                                setCartCount(result.totalQuantity);
                                cartWidget.updateCart(result.cartId, result.totalQuantity);
                                ToastUtils.showMessage(R.string.skin_add_to_cart);
                                YMKSkinDiary.event("add_cart").setProductId(product.getId()).setPage(YMKSkinDiary.Page.from(currentScore)).send();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            if (YMKNetworkAPI.isNetworkAvailable()) {
                                ToastUtils.showMessage(R.string.skin_add_to_cart_failed);
                            } else {
                                ToastUtils.showMessage(R.string.network_not_available);
                            }
                        }
                    });
                }
            } else {
                YMKSkinDiary.event("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.from(currentScore)).send();
                Intent intent = new Intent(SkinCareDailyActivity.this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * No URL means nothing opens. Skin scores open the web shop: purchasable products hide its top
     * bar and flag the cart for a refresh on return, and other products get the app name as title.
     * The acne score opens the store URL in the web viewer.
     */
    private void openProduct(Product product) {
        if (TextUtils.isEmpty(product.getUrl())) {
            return;
        }
        if (currentScore != SkinCareDaily.Score.ACNE) {
            YMKSkinDiary.event("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.from(currentScore)).send();
            Intent intent = new Intent(this, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", product.getUrl());
            if (!product.isPurchasable()) {
                intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
            } else {
                cartUpdatedFlag.set(true);
                intent.putExtra("HideTopBar", true);
            }
            startActivity(intent);
        } else {
            YMKSkinDiary.event("find_store").setProductId(product.getId()).setPage(YMKSkinDiary.Page.from(currentScore)).send();
            Intent intent = new Intent(SkinCareDailyActivity.this, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", product.getStoreUrl());
            startActivity(intent);
        }
    }

    /**
     * Collapsed state: the left container returns to its place, the back arrow is hidden, and the
     * strip is rebuilt collapsed.
     */
    private void collapseProductMenu() {
        bottomLeftContainer.setTranslationX(0.0F);
        backMenu.setVisibility(View.INVISIBLE);
        setProductList(getProducts(), false);
    }

    /**
     * Expanded state: the back arrow shows, the left container shifts by f_40dp, and the strip is
     * rebuilt expanded.
     */
    private void expandProductMenu() {
        float offset = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(offset);
        setProductList(getProducts(), true);
    }

    /**
     * On the acne score, logs the first item's routine once, until onPause clears the list.
     */
    private void logRoutineShow() {
        if (currentScore == SkinCareDaily.Score.ACNE && productMenuAdapter.getItem(0) != null) {
            String routine = productMenuAdapter.getItem(0).getProduct().getRoutine();
            if (!reportedRoutines.contains(routine)) {
                YMKSkinDiary.event("product_routine_show").setRoutineId(routine).setPage(YMKSkinDiary.Page.from(currentScore)).send();
                reportedRoutines.add(routine);
            }
        }
    }

    /**
     * Skipped while the brand dialog is open. Each visible product is logged once, with the brand
     * attached on skin scores. The tracker is then emptied, so the next call checks only positions
     * seen after this one.
     */
    private void logProductShow() {
        if (productSlotHelper == null) {
            return;
        }
        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }
        for (Integer position : productSlotHelper.getVisibleItemPositions()) {
            ProductMenuAdapter.Item item = productMenuAdapter.getItem(position.intValue());
            if (item != null) {
                Product product = item.getProduct();
                if (!reportedProducts.contains(product.getId())) {
                    reportedProducts.add(product.getId());
                    YMKSkinDiary.Builder event = YMKSkinDiary.event("product_show").setProductId(product.getId()).setPage(YMKSkinDiary.Page.from(currentScore));
                    if (currentScore != SkinCareDaily.Score.ACNE) {
                        event.setBrand(selectedBrand.getId());
                    }
                    event.send();
                }
            }
        }
        productSlotHelper.clearVisibleItems();
    }

    /**
     * Skipped while the brand dialog is open; each brand id logs once until clearReportedItems.
     */
    private void logBrandIconShow(String brandId) {
        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }
        if (!reportedBrands.contains(brandId)) {
            reportedBrands.add(brandId);
            YMKSkinDiary.event("brand_icon_show").setBrand(brandId).setPage(YMKSkinDiary.Page.from(currentScore)).send();
        }
    }

    /**
     * Sends the counts only when there are some, and clears them in every case.
     */
    private void logBrandListShow() {
        if (!brandListShown.isEmpty()) {
            YMKSkinDiary.event("brand_list_show").setVendorCustomers(brandListShown).send();
        }
        brandListShown.clear();
    }

    private void logBrandListClick() {
        if (!brandListClicked.isEmpty()) {
            YMKSkinDiary.event("brand_list_click").setVendorCustomers(brandListClicked).send();
        }
        brandListClicked.clear();
    }

    /**
     * Without a cart id, the count drops to 0, which hides the icon. Otherwise the cart is
     * queried, with the checkout page's cookies on the first query after a checkout. The guarded
     * callback updates the id, count and widget, hides the icon when the reply has no cart, and
     * only logs failures.
     */
    private void refreshCart() {
        cartId = cartWidget.getCartId();
        if (cartId == null) {
            setCartCount(0);
            return;
        }

        Checkers.Checker checker = ActivityGuard.of(this);
        String cookies = null;
        if (!TextUtils.isEmpty(checkoutUrl)) {
            cookies = CookieManager.getInstance().getCookie(checkoutUrl);
            checkoutUrl = null;
        }

        FutureUtils.addCallback(NetworkStore.INSTANCE.queryShoppingCart(cartId, cookies), ActivityGuard.wrap(checker, new FutureCallback<QueryShoppingCartResponse>() {
            @Override
            public void onSuccess(QueryShoppingCartResponse result) {
                if (result != null && result.cartId != null) {
                    cartId = Long.valueOf(result.cartId);
                    setCartCount(result.totalQuantity);
                    cartWidget.updateCart(result.cartId, result.totalQuantity);
                } else {
                    cartContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.debug(TAG, "", t);
            }
        }));
    }

    /**
     * Example: 5 shows 5, 150 shows 99+, and 0 hides the icon; selectScore reads this text back.
     */
    private void setCartCount(int cartItemCount) {
        // Update the cart icon.
        cartContainer.setVisibility(cartItemCount > 0 ? View.VISIBLE : View.GONE);
        cartCountText.setText(cartItemCount < 100 ? String.valueOf(cartItemCount) : "99+");
    }

    /**
     * Clears the product and brand impression records so they log again; routines are cleared only
     * in onPause.
     */
    private void clearReportedItems() {
        if (!CollectionUtils.isEmptyMap(reportedBrandsMap)) {
            reportedBrandsMap.clear();
        }
        reportedBrands.clear();
        reportedProducts.clear();
    }

    /**
     * Carries the result of the background step in loadInitialRecords to the main-thread
     * subscriber.
     */
    private static class PageResult {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        SkinCareDaily.Period period;
        boolean refresh;

        PageResult(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords, TreeMap<Date, AcneDaily.AcneRecord> acneRecords, SkinCareDaily.Period period, boolean refresh) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.refresh = refresh;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean connectedBefore;

        public ConnectivityReceiver(Context context) {
            // The starting state is read at construction, so a broadcast that reports an already
            // connected network does not sync.
            connectedBefore = ConnectivityUtils.isConnected(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ConnectivityUtils.isConnected(context);
            // A sync happens on each change from disconnected to connected. connectedBefore
            // follows every reported state.
            final boolean wasConnected = connectedBefore;
            connectedBefore = connected;
            // Example: disconnected then connected syncs; connected to connected, connected to
            // disconnected, and disconnected to disconnected do not.
            if (wasConnected || !connected) {
                return;
            }
            SkinCareDaily.sync();
            AcneDaily.sync();
        }
    }

    /**
     * A point's x value is its entry position in reportPageExit, padding included, so the array
     * lookup returns the tapped record. Outside 1D the tap is mirrored: the same-day acne record
     * is shown and its point selected, with index -1 when there is none.
     */
    private class SkinChartTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineId, int pointId, PointValue value) {
            int index = (int) value.getX();

            if (index < 0 || reportPageExit == null || index >= reportPageExit.size()) {
                return;
            }

            final SkinCareDaily.SkinRecord record = (SkinCareDaily.SkinRecord) reportPageExit.values().toArray()[index];
            showSkinRecord(record, null);

            // Checked on each selection until an older record has been seen.
            if (selectedSkinRecord != null && !oldRecordViewed) {
                checkOldRecord(selectedSkinRecord);
            }

            if (currentPeriod != SkinCareDaily.Period.TITLE_1D && record != null) {
                final AcneDaily.AcneRecord acneRecord = findAcneRecord(record.date);
                showAcneRecord(acneRecord, true);

                final int index2 = indexOfAcneRecord(acneRecord);
                if (acneChartView != null && acneChartData != null) {
                    acneChartView.setSelectValue(new SelectedValue(acneChartData.getLines().size() - 1, index2, SelectedValue.SelectedValueType.LINE));
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }

    }

    /**
     * Mirror of the skin listener. The acne record's date is passed to showSkinRecord, so a
     * missing skin record on today's date shows the loading state.
     */
    private class AcneChartTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineId, int pointId, PointValue value) {
            int index = (int) value.getX();

            if (index < 0 || acnePeriodRecords == null || index >= acnePeriodRecords.size()) {
                return;
            }

            final AcneDaily.AcneRecord record = (AcneDaily.AcneRecord) acnePeriodRecords.values().toArray()[index];
            showAcneRecord(record, true);
            if (currentPeriod != SkinCareDaily.Period.TITLE_1D && record != null) {
                final SkinCareDaily.SkinRecord skinRecord = findSkinRecord(record.date);
                showSkinRecord(skinRecord, record.date);

                final int index2 = indexOfSkinRecord(skinRecord);
                if (skinChartView != null && skinChartData != null) {
                    skinChartView.setSelectValue(new SelectedValue(skinChartData.getLines().size() - 1, index2, SelectedValue.SelectedValueType.LINE));
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    }
}
