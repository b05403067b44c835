/*
 * Runs the one-on-one video consultation page for a user: a pager with one or two tabs, and a
 * bottom bar with the coin balance, a rating score and a checkout cart. Each onResume checks the
 * signed-in account. Signed-out users either get a legal-age prompt that sends them home, or a
 * brand-only load with the bottom bar hidden. Signed-in users get a chained load of stats, brands
 * and the called BA list. Both paths fill a fresh ConsultationState and pass it to
 * applyConsultationState, which builds the tabs only while needsBalanceUpdate is set, fills the
 * bottom bar when it is visible, and logs a tab-shown event. A busy indicator wraps every load,
 * and its error and no-network dialogs lead back through handleBack.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent.ConsultationEventBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent.Operation;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs.PouDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;

public class VideoConsultationUserActivity extends BaseActivity {
    /**
     * Holds what one load gathered before it is applied to the UI. loadBrands and loadAccountData
     * each create a new instance, so nothing from an earlier resume carries over.
     */
    private static class ConsultationState {
        /**
         * Only the signed-in chain sets this, and it may be null there too. applyConsultationUi
         * reads the field directly, and updateRating hides the rating when it is null.
         */
        private DoNetworkUser.Stats stats;
        private DoNetworkBrand.BrandResult brandResult;
        /**
         * True only when the called-BA list has entries. It decides between two tabs and one, and
         * whether the checkout cart shows. The brand-only path always sets it false.
         */
        private boolean oneOnOneVisible;
        /**
         * Online count from the brand list. Any value above zero makes tab-0 events SHOW instead
         * of NO_ONLINE_SHOW.
         */
        private int callingCount;
        /**
         * True when the brand list is empty or has exactly one entry. It picks which brand wall
         * fragment the adapter creates for position 0.
         */
        private boolean singleBrand;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean isOneOnOneVisible() {
            return oneOnOneVisible;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setOneOnOneVisible(boolean oneOnOneVisible) {
            this.oneOnOneVisible = oneOnOneVisible;
        }

        int getCallingCount() {
            return callingCount;
        }

        void setCallingCount(int callingCount) {
            this.callingCount = callingCount;
        }

        boolean isSingleBrand() {
            return singleBrand;
        }

        void setSingleBrand(boolean singleBrand) {
            this.singleBrand = singleBrand;
        }
    }

    /**
     * Gates refreshConsultationData. It starts true and is cleared on the first apply, so later
     * resumes do not rebuild the tabs or redo the balance and free-mode setup. checkBaStatus sets
     * it again to force one rebuild.
     */
    private boolean needsBalanceUpdate = true;
    /**
     * Sum of the account's credit and timeLimitCoin, or 0 when there is no user or credit info.
     * For example, credit "30" and timeLimitCoin "5" give 35.
     */
    private long coinBalance;
    /**
     * Set only in the signed-in branch of onResume, and never cleared in this class. It gates
     * applyConsultationUi and whether updateBalanceVisibility may turn the shadow on.
     */
    private boolean bottomBarVisible;
    /**
     * Lets the balance, rating, cart and shadow views be hidden together in one call for
     * signed-out users.
     */
    private ViewGroupHelper bottomBarGroup;
    private View balanceArea;
    private TextView balanceText;
    private View ratingScoreArea;
    private TextView userRateText;
    private View bottomBarShadow;
    private View checkoutCartArea;
    private View checkoutCart;
    private TextView checkoutCartIndicatorText;
    private View shoppingCartPopupPrompt;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * The adapter keeps this same list, so setupTabs clears and refills it before building a new
     * adapter. onTabLayoutChanged checks it to learn whether the recents tab exists.
     */
    private final List<String> tabTitles = new ArrayList<>();
    private TextView titleText;
    /**
     * Kept so setupTabLayout can remove the previous listener before adding a new one. Otherwise
     * each rebuild would stack another badge-refresh listener.
     */
    private View.OnLayoutChangeListener tabLayoutChangeListener;
    private View dividerForTitle;
    private View divider;
    private UserInfo userInfo;
    private boolean freeMode;
    /**
     * Null until the tabs are first built. Loads check it to decide whether the busy indicator
     * gets a cancel listener. The tab listener and PouDialog dismissal read page 0 through it.
     */
    ConsultationPagerAdapter pagerAdapter;

    private final View.OnClickListener balanceClickListener = view -> onBalanceClicked(view);

    private final View.OnClickListener ratingClickListener = view -> onRatingClicked(view);

    private final View.OnClickListener backClickListener = view -> onBackButtonClicked(view);

    /**
     * The page count follows the titles list, which setupTabs always fills with one or two
     * entries. Instantiated fragments are tracked by position, so the activity can reach the live
     * page-0 fragment later.
     */
    public static class ConsultationPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles;
        private final SparseArray<Fragment> fragments = new SparseArray<>();
        private final boolean singleBrand;

        ConsultationPagerAdapter(FragmentManager fm, List<String> titles, boolean singleBrand) {
            super(fm);
            this.titles = titles;
            this.singleBrand = singleBrand;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the brand wall. A single brand uses CallingBrandWallFragment. Several
            // brands use CallingBrandWallFragment2 with ONLY_DEFAULT_BRAND false. Position 1
            // exists only with two titles. The null default is never reached because the count is
            // at most 2.
            switch (position) {
                case 0: {
                    if (singleBrand) {
                        return new CallingBrandWallFragment();
                    } else {
                        Bundle args = new Bundle();
                        args.putBoolean("ONLY_DEFAULT_BRAND", false);
                        CallingBrandWallFragment2 brandWallFragment = new CallingBrandWallFragment2();
                        brandWallFragment.setArguments(args);
                        return brandWallFragment;
                    }
                }
                case 1: {
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
                }
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds
            // instead of calling getItem. Recording the result here also catches those reused
            // fragments, which caching inside getItem would miss.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null until that position has been instantiated, so callers must check for null.
         */
        Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Inflated without a parent and used as the tab's custom view. setTabTextColor later finds
         * the tabTitle view inside it to recolor the text.
         */
        View createTabView(Activity activity, int position) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View preTabView = inflater.inflate(R.layout.vc_user_tab_title_layout, null);
            TextView tabTitle = preTabView.findViewById(R.id.tabTitle);
            tabTitle.setText(titles.get(position));
            return preTabView;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final VideoConsultationUserActivity activity = this;
        // Re-read on every resume, so a sign-in or sign-out between visits picks the matching
        // branch below.
        userInfo = AccountManager.getUserInfo();

        if (userInfo == null) {
            // The prompt path ends by leaving the page. Otherwise the signed-out user sees brands
            // only, with no balance, rating or cart.
            if (VideoConsultationUtility.shouldPromptLegalAge()) {
                showLegalAgeDialog(activity);
            } else {
                hideBottomBarGroup();
                loadBrands();
            }
        } else {
            // Must be set before the load so applyConsultationState, when the data returns, fills
            // the bottom bar.
            bottomBarVisible = true;
            loadAccountData();
        }
    }

    /**
     * Shows nothing when ActivityGuard does not pass the activity. The dialog cannot be cancelled,
     * so OK is its only exit: it dismisses the dialog, launches home and finishes this page.
     */
    private static void showLegalAgeDialog(final Activity activity) {
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .hideTitle()
                .setMessage(R.string.legal_age_prompt)
                .setPositiveButton(R.string.dialog_Ok, (di, i) -> onLegalAgeConfirmed(activity, di, i))
                .setCancelable(false)
                .show();
    }

    private static void onLegalAgeConfirmed(final Activity activity, final DialogInterface di, final int i) {
        di.dismiss();
        ActivityNavigator.launchHome(activity);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_user);
        actionBarAutoResizeForLandscapeMode = false;
        ImageView backButton = findViewById(R.id.btnChatMenuBack);
        titleText = findViewById(R.id.title);
        dividerForTitle = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);
        userRateText = findViewById(R.id.userRate);
        balanceText = findViewById(R.id.balance);
        balanceArea = findViewById(R.id.balanceArea);
        // The click listeners are fields built at construction, so they are ready to attach here.
        balanceArea.setOnClickListener(balanceClickListener);
        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);
        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicatorText = findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);

        // Groups the four bottom-bar views so hideBottomBarGroup can hide them in one call.
        bottomBarGroup = ViewGroupHelper.of(new View[]{balanceArea, ratingScoreArea, checkoutCartArea, bottomBarShadow});
        shoppingCartPopupPrompt = findViewById(R.id.shoppingCartPopupPrompt);

        backButton.setOnClickListener(backClickListener);
        viewPager = findViewById(R.id.userPageViewPager);
        tabLayout = findViewById(R.id.tabLayout);

        // Has to run after checkoutCart and checkoutCartIndicatorText are looked up, because the
        // widget builder takes both views.
        setupShoppingCart();
        VideoConsultationUtility.onUserPageCreated();
    }

    private void setupShoppingCart() {
        final VideoConsultationUserActivity activity = this;

        // Tapping the cart logs SHOP_CART with the current tab and hides the popup prompt. A
        // successful checkout builds encoded URL data from the returned id and opens the checkout
        // page titled with the shopping-cart string. A failure is only logged.
        new ShoppingCartWidget.Builder(activity, checkoutCart)
                .setIndicatorView(checkoutCartIndicatorText)
                .setOnClickListener(view -> activity.onShoppingCartPromptClicked(view))
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(final String cardId) {
                        openCheckout(cardId);
                    }

                    public void openCheckout(final String cardId) {
                        String encodedData = new UrlBuilder(cardId).build();
                        Log.debug("VideoConsultationUserActivity", "OnCheckoutCartCallback: " + encodedData);
                        ShoppingCartWidget.openCheckoutPage(activity, encodedData, 1, 0L, AppContext.get().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        Log.e("VideoConsultationUserActivity", "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    private void onShoppingCartPromptClicked(final View view) {
        new ConsultationEventBuilder(Operation.SHOP_CART).setTab(getCurrentTabKey()).send();

        // Stops the prompt animation started in updateCheckoutCart before hiding the view, so a
        // running animation does not keep drawing it.
        shoppingCartPopupPrompt.clearAnimation();
        shoppingCartPopupPrompt.setVisibility(View.GONE);
    }

    private void setTabBadgeVisible(boolean visible) {
        // The TabLayout's first child holds the tab views, so index 1 is the recents tab. This
        // only works when two tabs exist, and onTabLayoutChanged checks for the recents title
        // before calling here.
        View recentTab = ((ViewGroup) (tabLayout.getChildAt(0))).getChildAt(1);
        View tabBadge = recentTab.findViewById(R.id.badge);
        tabBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onBalanceClicked(final View view) {
        new ConsultationEventBuilder(Operation.BALANCE).setTab(getCurrentTabKey()).send();
        VideoConsultationUtility.openBalancePage(this);
    }

    private void onRatingClicked(final View view) {
        new ConsultationEventBuilder(Operation.RATING).setTab(getCurrentTabKey()).send();
        new AlertDialog.Builder(this)
                .setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok, null)
                .show();
    }

    private String getCurrentTabKey() {
        // Maps the selected tab to the event's tab key. Any other position, including -1 when
        // nothing is selected, gives an empty key.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return YMKOneToOneConsultationEvent.Tab.CALL.getValue();
            case 1:
                return YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getValue();
            default:
                return "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean handleBack() {
        // Runs the base back handling first, then logs BACK with the current tab. It returns true
        // so back counts as handled. Error dialogs, no-network OK and cancelled busy indicators
        // all leave through here.
        super.handleBack();

        new ConsultationEventBuilder(Operation.BACK).setTab(getCurrentTabKey()).send();
        return true;
    }

    private void goToLauncher() {
        // Starts the launcher with a left-slide transition and finishes this page, so back does
        // not return here.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private void onBackButtonClicked(final View view) {
        Log.debug("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBack();
    }

    private void hideBottomBarGroup() {
        bottomBarGroup.setVisibility(View.GONE);
    }

    private void setRatingVisible(boolean visible) {
        ratingScoreArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateBalanceVisibility(boolean showBalance) {
        // This method only ever turns the shadow on, and only while the bottom bar is visible and
        // the balance is being shown. Hiding the shadow is left to updateCheckoutCart.
        if (bottomBarShadow.getVisibility() == View.GONE && showBalance && bottomBarVisible) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }

        balanceArea.setVisibility(showBalance ? View.VISIBLE : View.GONE);
    }

    private void loadBrands() {
        // With no network it shows a dialog whose OK leads back, and starts no busy indicator or
        // request.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            final VideoConsultationUserActivity activity = this;
            VideoConsultationUtility.showNoNetworkDialog(this, (di, i) -> activity.onNoNetworkOkBrands(di, i));
            return;
        }

        // Only the first load, before any adapter exists, gets a cancel listener, and cancelling
        // it leaves the page. Reloads over an already built pager pass null instead.
        DialogInterface.OnCancelListener cancelListener = null;
        if (pagerAdapter == null) {
            final VideoConsultationUserActivity activity = this;
            cancelListener = di -> activity.onBusyCancelledBrands(di);
        }
        showBusyIndicator(cancelListener);
        DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "open BusyIndicator");

        final ConsultationState state = new ConsultationState();
        final VideoConsultationUserActivity activity = this;

        // Requests the brand list for the logged-in user id. The result is observed on the main
        // thread, so applyBrandResult may touch views directly.
        DoNetworkBrand
                .listBrands(AccountManager.getLoginUserId(), 0L, 2)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    activity.applyBrandResult(state, result);
                }, e -> {
                    activity.onBrandLoadError(e);
                });
    }

    private void onNoNetworkOkBrands(final DialogInterface di, final int i) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBack();
    }

    private void onBusyCancelledBrands(final DialogInterface di) {
        handleBack();
    }

    /**
     * Brand-only path: the default brand, online count and single-brand flag come from the list,
     * and one-on-one stays false, so there is a single tab and no cart. The finally block hides
     * the busy indicator even if applying the state throws.
     */
    private void applyBrandResult(final ConsultationState state, final DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        try {
            state.setBrandResult(listBrandResult.getDefaultBrand());
            state.setCallingCount(listBrandResult.getOnlineCount());
            // For example, an empty or null list or one brand gives true, and three brands give
            // false.
            if (CollectionUtils.isEmpty(listBrandResult.getBrands()) || listBrandResult.getBrands().size() == 1) {
                state.setSingleBrand(true);
            } else {
                state.setSingleBrand(false);
            }
            state.setOneOnOneVisible(false);

            if (ActivityGuard.of(this).pass()) {
                applyConsultationState(state);
            }
        } finally {
            DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "close BusyIndicator");
            hideBusyIndicator();
        }
    }

    private void showBrandLoadError() {
        final VideoConsultationUserActivity activity = this;
        VideoConsultationUtility.showErrorDialog(this, (di, i) -> activity.onBrandLoadErrorOk(di, i));
    }

    private void onBrandLoadErrorOk(final DialogInterface di, final int i) {
        handleBack();
    }

    /**
     * Posts the error dialog and then the indicator dismissal to the UI thread. The dismissal sits
     * in finally, so it is posted even if posting the dialog throws.
     */
    private void onBrandLoadError(final Throwable e) throws Exception {
        final VideoConsultationUserActivity activity = this;
        try {
            Globals.runOnUiThread(() -> activity.showBrandLoadError());
        } finally {
            DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "close BusyIndicator");
            Globals.runOnUiThread(() -> activity.dismissBusyIndicator());
        }
    }

    private void dismissBusyIndicator() {
        hideBusyIndicator();
    }

    /**
     * Runs four chained steps: user stats, brand list, called-BA list, then a callback that
     * applies the state. A failing step calls fail and returns null. The next step treats null as
     * failure, so any error ends in onError.
     */
    private void loadAccountData() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            final VideoConsultationUserActivity activity = this;
            VideoConsultationUtility.showNoNetworkDialog(this, (di, i) -> activity.onNoNetworkOkAccount(di, i));
            return;
        }

        DialogInterface.OnCancelListener cancelListener = null;
        if (pagerAdapter == null) {
            final VideoConsultationUserActivity activity = this;
            cancelListener = di -> activity.onAccountCancelled(di);
        }
        showBusyIndicator(cancelListener);
        DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "open BusyIndicator");
        final ConsultationState state = new ConsultationState();

        DoNetworkUser
                .getStats(userInfo.id)
                .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                    @Override
                    protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                        // A missing stats result is stored as null and the chain goes on, so the
                        // rating is simply hidden later.
                        state.setStats((result != null) ? result.getResult() : null);
                        try {
                            // get() blocks this step until the brand list returns. A throw becomes
                            // a task failure, and null is returned.
                            return DoNetworkBrand
                                    .listBrands(AccountManager.getLoginUserId(), 0L, 2)
                                    .get();
                        } catch (Throwable t) {
                            fail(new PromisedTask.TaskError(t));
                            VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "something wrong when listBrands: " + t);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(DoNetworkBrand.ListBrandResult listBrandResult) {
                        // Null here means the brand step failed, so the chain fails again with a
                        // message instead of going on.
                        if (listBrandResult == null) {
                            fail(new PromisedTask.TaskError().withMessage("listBrandResult is null"));
                            return null;
                        }

                        state.setBrandResult(listBrandResult.getDefaultBrand());
                        state.setCallingCount(listBrandResult.getOnlineCount());
                        if (CollectionUtils.isEmpty(listBrandResult.getBrands()) || listBrandResult.getBrands().size() == 1) {
                            state.setSingleBrand(true);
                        } else {
                            state.setSingleBrand(false);
                        }

                        try {
                            // Fetches the BAs this user has called, blocking like the brand step.
                            // Its outcome only decides oneOnOneVisible.
                            return DoNetworkUser
                                    .listCalledBA(userInfo.id, 1, null, false)
                                    .get();
                        } catch (Throwable t) {
                            fail(new PromisedTask.TaskError(t));
                            VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "something wrong when listCalledBA: " + t);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, ConsultationState>() {
                    @Override
                    protected ConsultationState run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult) {
                        if (listCalledBAResult == null) {
                            fail(new PromisedTask.TaskError().withMessage("listCalledBAResult is null"));
                            return null;
                        }

                        // Any called BA gives the two-tab layout (history and recents) and the
                        // checkout cart. An empty or null list gives one tab.
                        state.setOneOnOneVisible(!CollectionUtils.isEmpty(listCalledBAResult.getResult()));

                        return state;
                    }
                })
                .then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object o) {
                        handleResult((ConsultationState) o);
                    }

                    protected void handleResult(ConsultationState consultationState) {
                        try {
                            // Applies the state only when ActivityGuard passes. The finally block
                            // hides the busy indicator whether or not the state was applied or
                            // threw.
                            if (ActivityGuard.of(VideoConsultationUserActivity.this).pass()) {
                                applyConsultationState(consultationState);
                            }
                        } finally {
                            DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "close BusyIndicator");
                            VideoConsultationUserActivity.this.hideBusyIndicator();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            if (ActivityGuard.of(VideoConsultationUserActivity.this).pass()) {
                                onAccountLoadError(error);
                            }
                        } finally {
                            DoNetworkManager.getInstance().debug("VideoConsultationUserActivity", "close BusyIndicator");
                            Globals.runOnUiThread(() -> closeBusyIndicator());
                        }
                    }

                    private void closeBusyIndicator() {
                        VideoConsultationUserActivity.this.hideBusyIndicator();
                    }
                });
    }

    private void onNoNetworkOkAccount(final DialogInterface di, final int i) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBack();
    }

    private void onAccountCancelled(final DialogInterface di) {
        handleBack();
    }

    private void onAccountLoadError(final PromisedTask.TaskError e) {
        // Logs the task error and posts the error dialog to the UI thread. Its OK leads back.
        DoNetworkManager.getInstance().error("VideoConsultationUserActivity", "[onError] initUI listBrands (get default brand): " + e);
        final VideoConsultationUserActivity activity = this;
        Globals.runOnUiThread(() -> activity.showDefaultBrandError());
    }

    private void showDefaultBrandError() {
        final VideoConsultationUserActivity activity = this;
        VideoConsultationUtility.showErrorDialog(this, (di, i) -> activity.onDefaultBrandErrorOk(di, i));
    }

    private void onDefaultBrandErrorOk(final DialogInterface di, final int i) {
        handleBack();
    }

    private void applyConsultationState(final ConsultationState consultationState) {
        // Without a default brand the page cannot be built, so only an error dialog that leads
        // back is shown, and no tabs or events follow.
        if (consultationState.getBrandResult() == null) {
            final VideoConsultationUserActivity activity = this;
            VideoConsultationUtility.showErrorDialog(this, (di, i) -> activity.onBrandUnavailableOk(di, i));
            return;
        }

        // Must run before applyConsultationUi, because applyFreeMode sets freeMode, which
        // refreshUserCredit reads. It also builds the tabs that trackTabShown reads.
        refreshConsultationData(consultationState);

        if (bottomBarVisible) {
            applyConsultationUi(consultationState);
        }

        trackTabShown(consultationState);
    }

    private void onBrandUnavailableOk(final DialogInterface di, final int i) {
        handleBack();
    }

    /**
     * With called BAs there are two tabs, history and recents, and the header title is hidden.
     * Otherwise there is one tab whose title is repeated in the header. A new adapter is built
     * each time, over the shared title list.
     */
    private void setupTabs(final ConsultationState consultationState) {
        tabTitles.clear();
        if (consultationState.isOneOnOneVisible()) {
            titleText.setVisibility(View.GONE);
            dividerForTitle.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            dividerForTitle.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        pagerAdapter = new ConsultationPagerAdapter(getSupportFragmentManager(), tabTitles, consultationState.isSingleBrand());
        viewPager.setAdapter(pagerAdapter);
        setupTabLayout(consultationState);
    }

    private void setupTabLayout(final ConsultationState consultationState) {
        // Clears tab listeners left from an earlier build before linking to the pager, so each
        // rebuild keeps only one selection listener.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The page-0 fragment is cast to CallingPage, and it is null until the pager has
                // created it.
                CallingPage fragment = (CallingPage) pagerAdapter.getFragment(0);

                switch (tab.getPosition()) {
                    case 0: {
                        // Reselecting the calling tab logs SHOW or NO_ONLINE_SHOW by online count,
                        // and tells the page it is shown.
                        new ConsultationEventBuilder(consultationState.getCallingCount() > 0 ? Operation.SHOW : Operation.NO_ONLINE_SHOW).send();
                        if (fragment != null) {
                            fragment.onPageShown();
                        }
                        break;
                    }
                    case 1: {
                        new ConsultationEventBuilder(Operation.RECENT_SHOW).send();
                        // Opening recents clears the stored badge flag for this user and hides the
                        // badge, so it stays off on later layouts.
                        PreferenceHelper.setShowRecentCallBadge(userInfo.id, false);
                        setTabBadgeVisible(false);
                        break;
                    }
                }

                setTabTextColor(true, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(false, tab.getPosition());
            }
        });

        final VideoConsultationUserActivity activity = this;
        if (tabLayoutChangeListener != null) {
            tabLayout.removeOnLayoutChangeListener(tabLayoutChangeListener);
        }
        // Re-reads the stored badge flag on every layout pass of the tab strip. This keeps the
        // badge in step with the preference after the tab views are laid out.
        tabLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            activity.onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        };
        tabLayout.addOnLayoutChangeListener(tabLayoutChangeListener);

        // Custom views are set after setupWithViewPager because that call rebuilds the tabs from
        // the adapter titles and would drop views set earlier.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(this, i));
                setTabTextColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    private void onTabLayoutChanged(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // Checks for the recents title so setTabBadgeVisible is only called when tab index 1
        // exists.
        if (tabTitles.contains(getString(R.string.recents_call))) {
            boolean showRedPoint = PreferenceHelper.shouldShowRecentCallBadge(userInfo.id);
            setTabBadgeVisible(showRedPoint);
        }
    }

    /**
     * Logs the tab-shown event for the tab selected after an apply. It repeats the choice made in
     * onTabSelected, because selection events do not fire for the tab that starts selected.
     */
    private void trackTabShown(final ConsultationState consultationState) {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                new ConsultationEventBuilder(consultationState.getCallingCount() > 0 ? Operation.SHOW : Operation.NO_ONLINE_SHOW).send();
                break;
            case 1: {
                new ConsultationEventBuilder(Operation.RECENT_SHOW).send();
                break;
            }
        }
    }

    private void setTabTextColor(boolean isSelected, int position) {
        // Finds the tab view by position inside the tab strip. The tabTitle check skips tabs whose
        // custom view is not set yet.
        View recentTab = ((ViewGroup) tabLayout.getChildAt(0))
                .getChildAt(position);
        TextView tabTitle = recentTab.findViewById(R.id.tabTitle);

        if (tabTitle != null) {
            int color = ContextCompat.getColor(this, isSelected ? R.color.main_style_color_ex : R.color.call_panel_text_color_black);
            tabTitle.setTextColor(color);
        }
    }

    private void refreshConsultationData(final ConsultationState consultationState) {
        // Runs once per needsBalanceUpdate. The flag is cleared first, so even a throw below does
        // not cause a repeat on the next resume.
        if (needsBalanceUpdate) {
            needsBalanceUpdate = false;

            // Balance is computed before applyFreeMode because that method writes it into
            // balanceText.
            coinBalance = (userInfo != null && userInfo.credit != null) ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
            // A default brand with price 0 turns on free mode.
            applyFreeMode(consultationState.getBrandResult().getPrice() == 0);
            setupTabs(consultationState);
        }
    }

    private void applyFreeMode(boolean freeMode) {
        Long userId;
        // The test configuration can force free mode even when the brand has a price.
        this.freeMode = freeMode || TestConfigHelper.getInstance().isVideoConsultationFreeMode();

        balanceText.setText(String.valueOf(coinBalance));
        balanceArea.setVisibility(this.freeMode ? View.GONE : View.VISIBLE);

        userId = AccountManager.getUserId();
        if (userId != null) {
            // The gift check runs only for signed-in users and can be skipped with the NO_SHOW_POU
            // intent extra.
            if (!getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
                showPouIfNeeded(userId);
            }
        }
    }

    private void showPouIfNeeded(final Long userId) {
        // The first step looks for a gift group whose setting type and on value match
        // POU_ENTER_CONSULTATION, and fetches that group's detail for the user. It returns null
        // when no group matches or the list is missing.
        DoNetworkUser.listGiftGroup()
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                        if (result != null && result.getResult() != null) {
                            for (DoNetworkUser.GiftGroup group : result.getResult()) {
                                if (group.getSetting() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(group.getSetting().getType())) {
                                    if (DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOn().equals(group.getSetting().getOn())) {
                                        try {
                                            VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "listGiftGroup result - type: "
                                                    + group.getSetting().getType() + " on: " + group.getSetting().getOn());
                                            return DoNetworkUser
                                                    .getGiftDetail(group.getId(), userId.longValue())
                                                    .get();
                                        } catch (Throwable t) {
                                            fail(new PromisedTask.TaskError(t));
                                            VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "something wrong when listGiftGroup: " + t);
                                        }
                                    }
                                }
                            }

                            return null;
                        }

                        VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "listGiftGroup result is null");

                        return null;
                    }
                }).then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleGiftDetail((DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>) result);
                    }

                    // Shows a PouDialog for the first unclaimed detail whose enterTimes equals the
                    // stored enter count. For example, a count of 2 and an unclaimed detail with
                    // enterTimes 2 shows the dialog, and dismissing it raises the count to 3. When
                    // no detail fits or the result is null, the count rises at once. When
                    // ActivityGuard fails, the count is left unchanged.
                    protected void handleGiftDetail(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> result) {
                        VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Times of entering VC user page: " + PreferenceHelper.getConsultationEnterTimes(userId.longValue()));

                        if (!ActivityGuard.of(VideoConsultationUserActivity.this).pass()) {
                            VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Already leave VideoConsultationUserActivity when GiftDetail result get");
                        } else {
                            if (result != null && result.getResult() != null) {
                                for (DoNetworkUser.GiftDetail item : result.getResult()) {
                                    if (item.getCondition() != null && PreferenceHelper.getConsultationEnterTimes(userId.longValue()) == item.getCondition().getEnterTimes() && !item.isClaimed()) {
                                        VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Call POUDialog");
                                        new PouDialog.Builder(VideoConsultationUserActivity.this, item)
                                                .setOnDismiss(() -> onPouDialogDismissed(userId))
                                                .setShowAlert(true)
                                                .show();
                                        return;
                                    }
                                }

                                VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Didn't fit conditions of calling POUDialog");
                                PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
                            } else {
                                VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "getGiftDetail result is null");
                                PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
                            }
                        }
                    }

                    // After the dialog closes, the enter count rises, the balance is reloaded, and
                    // page 0 is told the credit changed, if that page exists.
                    private void onPouDialogDismissed(final Long userId) {
                        PreferenceHelper.increaseConsultationEnterTimes(userId.longValue());
                        refreshUserCredit();
                        CallingPage firstFragment = (CallingPage) pagerAdapter.getFragment(0);

                        if (firstFragment != null) {
                            firstFragment.onCreditUpdated();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "listGiftGroup fail, task error: " + error);
                    }
                });
    }

    /**
     * With a signed-in user outside free mode, it shows the balance area and queries fresh user
     * info. The result is saved and the displayed balance recomputed from it. Otherwise the
     * balance area is hidden.
     */
    public void refreshUserCredit() {
        final Long userId = AccountManager.getUserId();
        if (userId != null && !freeMode) {
            updateBalanceVisibility(true);
            final String account = AccountManager.getAccountToken();
            NetworkUser.queryUserInfo(userId.longValue(), userId, account).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object o) {
                    handleUserInfo((UserInfo) o);
                }

                protected void handleUserInfo(UserInfo user) {
                    // A null user keeps the previous userInfo and balance text.
                    if (user != null) {
                        userInfo = user;
                        AccountManager.saveUserInfo(account, user, false);

                        coinBalance = (userInfo.credit != null) ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
                        balanceText.setText(String.valueOf(coinBalance));
                    }
                }
            });
        } else {
            updateBalanceVisibility(false);
        }
    }

    private void updateRating(final DoNetworkUser.Stats stats) {
        // The rating is hidden below three ratings. For example, a total of 14 over 4 ratings
        // shows 3.5, and 10 over 3 shows 3.3, because the locale formatter keeps at most one
        // fraction digit.
        if (stats == null || stats.getRatingCount() < 3) {
            setRatingVisible(false);
        } else {
            setRatingVisible(true);
            float rating = (float) stats.getRatingTotal() / stats.getRatingCount();

            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(1);
            String formattedRating = String.valueOf(numberFormat.format(rating));
            userRateText.setText(formattedRating);
        }
    }

    private void updateCheckoutCart(final ConsultationState consultationState) {
        // The cart and shadow show only with called BAs. The INTENT_KEY_CHECK_OUT_CART extra plays
        // the prompt animation once, and it is removed so later applies do not replay it.
        if (consultationState != null && consultationState.isOneOnOneVisible()) {
            checkoutCartArea.setVisibility(View.VISIBLE);
            bottomBarShadow.setVisibility(View.VISIBLE);

            if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
                getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");

                shoppingCartPopupPrompt.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.shopping_cart_prompt);
                shoppingCartPopupPrompt.startAnimation(animation);
            }
        } else {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
        }
    }

    private void applyConsultationUi(final ConsultationState consultationState) {
        // Cart first, since it may hide the shadow. refreshUserCredit can then turn the shadow
        // back on when the balance shows.
        updateCheckoutCart(consultationState);
        refreshUserCredit();
        updateRating(consultationState.stats);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 48144 is handled, and only result code 48256 leads to checkBaStatus.
        if (requestCode != 48144) {
            return;
        }

        if (resultCode == 48256) {
            checkBaStatus();
        }
    }

    private void checkBaStatus() {
        // Without a signed-in user the page goes to the launcher.
        final Long baId = AccountManager.getUserId();
        if (baId == null) {
            goToLauncher();
            return;
        }

        userInfo = AccountManager.getUserInfo();
        // Reloads the account and sets the flag, so the load from the next onResume rebuilds the
        // tabs and balance.
        needsBalanceUpdate = true;

        // A non-null isBA result sends the user to the launcher, and a null result keeps the page.
        // On error a dialog is shown, and its OK also goes to the launcher.
        DoNetworkBA
                .isBA(baId.longValue())
                .then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object isBA) {
                        handleIsBAResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) isBA);
                    }

                    protected void handleIsBAResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        DoNetworkBA.IsBAResult isBAResult = (result != null) ? result.getResult() : null;

                        if (isBAResult == null) {
                            return;
                        }
                        goToLauncher();
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.getInstance().error("VideoConsultationUserActivity", "[onError]isBA:" + error);
                        VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (di, i) -> onErrorDialogOk(di, i));
                    }

                    private void onErrorDialogOk(final DialogInterface di, final int i) {
                        goToLauncher();
                    }
                });
    }
}
