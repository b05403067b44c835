/*
 * Shows the video-call history between the signed-in user and one other party, either a BA or a
 * customer, as a RecyclerView backed by a FlexibleAdapter. The list holds a profile header for
 * that party, an optional saved-look header, and one dated header per call whose sub-items are
 * products. onActivityCreated reads the target from the arguments and builds the list. Startup
 * load-more, endless scrolling and swipe refresh then drive loadCallHistory and refreshTargetInfo,
 * which share the loadingBa and loadingCustomer flags, the nextCursor paging state and the items
 * list. A guest history passed in the arguments is shown read-only until an account exists, and
 * dialogShown keeps the error and offline dialogs from stacking.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCallUrl;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.cyberlink.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.objects.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.ViewGroupHelper;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneCallingEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneHistory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.CallingHistoryActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PfImageView;
import w.dialogs.AlertDialog;

public class CallingHistoryFragment extends Fragment implements eu.davidea.flexibleadapter.FlexibleAdapter.EndlessScrollListener, eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    private static final String TAG = "CallingHistoryFragment";

    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state and headers are
     * formatted inside network callbacks. The pattern gives day, short month name, year, then a
     * 12-hour time with AM/PM. The US locale keeps month names and the AM/PM marker independent of
     * the device language.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };
    /**
     * Taken from the host activity when it is a BaseFragmentActivity, otherwise wrapped around it.
     * Only used to open the busy session while add-all-to-cart runs.
     */
    private BaseFragmentActivity.Support support;
    /**
     * The party whose history is shown when that party is a BA. At most one of this and
     * customerInfo is set from the arguments, and hasTarget needs one of them.
     */
    private DoNetworkUser.BAInfo baInfo;
    /**
     * The party whose history is shown when that party is a customer. It is only read from the
     * arguments when no BAInfo string is present.
     */
    private DoNetworkUser.CustomerInfo customerInfo;
    /**
     * Passed into every analytics event built by fillBaEvent and fillCustomerEvent.
     */
    private String backActivity;

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> adapter;
    /**
     * The profile header at the top of the list. The refresh callbacks either change it in place
     * and notify position 0, or replace it with a new header.
     */
    private eu.davidea.flexibleadapter.items.AbstractFlexibleItem targetItem;

    /**
     * Both flags are volatile because network callbacks write them from other threads. While
     * either is true, refresh does nothing and only stops the swipe spinner.
     */
    private volatile boolean loadingCustomer;
    private volatile boolean loadingBa;
    /**
     * Set while an error or offline dialog is open, and cleared in that dialog's dismiss listener,
     * so a second dialog is dropped instead of stacked.
     */
    private volatile boolean dialogShown;

    /**
     * A single call record handed over in the arguments for a user without an account.
     * loadCallHistory sets it to null once an account exists, which ends guest mode.
     */
    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Holds the saved-look and called-BA subscriptions so onDestroy can cancel them together.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Created lazily by loadSavedLooks, and only when the target is a BA, so it stays null in
     * customer mode.
     */
    private SavedLookHeaderItem savedLookHeader;
    /**
     * Defaults to an empty list so SavedLookHeaderItem never receives null when the argument is
     * missing.
     */
    private List<String> guestSavedLooks = Collections.emptyList();

    /**
     * True while the target-info request or the call-history request is still running.
     */
    private boolean isBusy() {
        return loadingBa || loadingCustomer;
    }

    private void setBaLoading(boolean isLoading) {
        this.loadingBa = isLoading;
    }

    private void setCustomerLoading(boolean isLoading) {
        this.loadingCustomer = isLoading;
    }

    /**
     * Each target argument is a URL-encoded JSON string, the same form onCallClick writes into its
     * back intent. A decode or parse failure of BAInfo or CustomerInfo reaches the outer catch,
     * which goes back and skips initList. A bad guest history is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // support must be set before any add-all-to-cart click, since that path opens a
        // BusySession through it.
        final Activity act = ViewHelper.checkNotNull(getActivity());
        if (act instanceof BaseFragmentActivity) {
            support = ((BaseFragmentActivity) act).getSupport();
        } else {
            support = new BaseFragmentActivity.Support(act);
        }
        try {
            Bundle argument = getArguments();
            if (argument != null) {

                // The branches are if/else, so BAInfo wins when both keys are present and
                // CustomerInfo is ignored.
                if (!TextUtils.isEmpty(argument.getString("BAInfo"))) {
                    String jsonStr = URLDecoder.decode(argument.getString("BAInfo"), "UTF-8");
                    Gson gson = new Gson();
                    baInfo = gson.fromJson(jsonStr, new com.google.gson.reflect.TypeToken<DoNetworkUser.BAInfo>() {
                    }.getType());
                } else if (!TextUtils.isEmpty(argument.getString("CustomerInfo"))) {
                    String jsonStr = URLDecoder.decode(argument.getString("CustomerInfo"), "UTF-8");
                    Gson gson = new Gson();
                    customerInfo = gson.fromJson(jsonStr, new com.google.gson.reflect.TypeToken<DoNetworkUser.CustomerInfo>() {
                    }.getType());
                }

                if (!TextUtils.isEmpty(argument.getString("BackActivity"))) {
                    backActivity = argument.getString("BackActivity");
                    // The value is also handed to the history event class statically, so events
                    // sent elsewhere see the same back target.
                    YMKOneToOneHistory.setBackActivity(backActivity);
                }

                if (!TextUtils.isEmpty(argument.getString("GuestCallHistory"))) {
                    // The inner try keeps a malformed guest history from aborting the screen.
                    // guestCallHistory just stays null and the normal signed-in flow runs.
                    try {
                        String jsonStr = URLDecoder.decode(argument.getString("GuestCallHistory"), "UTF-8");
                        Gson gson = new Gson();
                        guestCallHistory = gson.fromJson(jsonStr, new com.google.gson.reflect.TypeToken<DoNetworkCall.CallHistory>() {
                        }.getType());
                    } catch (Throwable t) {
                        Log.e(TAG, "" + t);
                    }
                }

                ArrayList<String> guestSavedLookArrayList = argument.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils.isEmpty(guestSavedLookArrayList)) {
                    try {
                        // Wraps the Bundle's list read-only. The saved-look header receives this
                        // list through loadSavedLooks.
                        guestSavedLooks = Collections.unmodifiableList(guestSavedLookArrayList);
                    } catch (Throwable t) {
                        Log.e(TAG, "" + t);
                    }
                }
            }
        } catch (Throwable t) {
            // Leaving here without initList means the adapter is never created, so the screen is
            // closed through goBack instead.
            Log.d(TAG, "" + t);
            goBack();
            return;
        }
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after a try-on, so the saved looks are
        // reloaded each time and SHOW is logged once per resume.
        trackOperation(YMKOneToOneHistory.Operation.SHOW, null);
        // refresh saved looks
        loadSavedLooks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        // Runs before onActivityCreated in the fragment lifecycle, so rootView is ready when
        // initList looks up the RecyclerView.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setBackgroundColor(AppContext.get().getResources().getColor(R.color.livecore_background_black_alpha_75));
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            // A pull calls reload, which is refresh(false): the existing saved-look header is
            // reloaded rather than created again.
            refreshLayout.setOnRefreshListener(refreshListener);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the saved-look reloads and the called-BA lookup still pending when the fragment
        // is destroyed.
        disposables.dispose();
    }

    /**
     * Shown on back navigation while guest history is pending. Continue logs the choice and runs
     * onContinue, the real back action. Register only logs and dismisses, so the user stays on
     * this screen. The dialog cannot be cancelled, so one of the two buttons must be chosen. If
     * the activity is already gone, nothing is shown and onContinue never runs.
     */
    private static void showRegisterPrompt(final Activity act, final Runnable onContinue) {
        if (!ActivityUtils.isAlive(act)) {
            return;
        }
        new AlertDialog.Builder(act)
                .setTitle(R.string.promote_register_title)
                .setMessage(R.string.promote_register_message)
                .setPositiveButtonStyle(AlertDialog.PRIMARY_STYLE)
                .setPositiveButton(R.string.dialog_continue, (clicked, which) -> continueWithoutAccount(onContinue, clicked, which))
                .setNegativeButtonStyle(AlertDialog.SECONDARY_STYLE)
                .setNegativeButton(R.string.dialog_register, (clicked, which) -> registerFromPrompt(clicked, which))
                .setCancelable(false)
                .show();
        new YMKOneToOneContinueWithoutAccountEvent.EventBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW)
                .send();
    }

    /**
     * Dismisses before running onContinue, so the dialog is closed before the activity may finish.
     */
    private static void continueWithoutAccount(Runnable onContinue, final DialogInterface clicked, final int which) {
        new YMKOneToOneContinueWithoutAccountEvent.EventBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE)
                .send();
        clicked.dismiss();
        onContinue.run();
    }

    private static void registerFromPrompt(final DialogInterface clicked, final int which) {
        new YMKOneToOneContinueWithoutAccountEvent.EventBuilder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER)
                .send();
        clicked.dismiss();
    }

    /**
     * The exit checks run in a fixed order. A true BACK_TARGET_FINISH extra just finishes. A
     * stored back-target class is started, then this activity finishes. If backToConsultation
     * returns true, nothing more is done here. Otherwise a sender's return intent is started, or
     * the main screen when this is the task root. In both of those last cases the activity
     * finishes. With guest history pending, this chain waits behind the register prompt.
     */
    public void goBack() {
        final Runnable goBack = new Runnable() {
            @Override
            public void run() {
                // The runnable may run later from the prompt's Continue button, so the activity is
                // checked again at that time.
                if (!ActivityUtils.isAlive(getActivity())) {
                    return;
                }
                Intent intent = getActivity().getIntent();
                if (intent != null) {
                    boolean isBackTargetFinish = intent.getBooleanExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_FINISH), false);
                    if (isBackTargetFinish) {
                        getActivity().finish();
                        return;
                    }
                    if (ActivityNavigator.hasBackTargetClass(getActivity())) {
                        // The target class is stored as a Serializable extra under the
                        // BACK_TARGET_CLASS key and cast back to Class here.
                        Intent destIntent = new Intent(Globals.getInstance().getApplicationContext(), (Class) intent.getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                        startActivity(destIntent);
                        getActivity().finish();
                        return;
                    }
                    // When this returns true the method returns without finishing this activity
                    // itself.
                    if (ActivityNavigator.backToConsultation(getActivity())) {
                        YMKOneToOneConsultationEvent.send(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.value(), null);
                        return;
                    }
                }
                if (SenderIntentHelper.hasSenderIntent(getActivity())) {
                    startActivity(SenderIntentHelper.buildReturnIntent(getActivity()));
                } else if (getActivity().isTaskRoot()) {
                    ActivityNavigator.startMainActivity(getActivity());
                }
                getActivity().finish();
            }
        };
        if (isGuestHistoryPending()) {
            showRegisterPrompt(getActivity(), goBack);
        } else {
            goBack.run();
        }
    }

    /**
     * The list passed to the adapter. refresh swaps in a new empty list, callHistoryCallback
     * appends call headers to it, and the saved-look header is kept at index 0.
     */
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();

    /**
     * Requires rootView from onCreateView and the target fields from the arguments. The profile
     * header is added as a scrollable header, so it stays outside the items list that
     * updateDataSet replaces.
     */
    private void initList() {
        adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(items);
        adapter.addListener(this)
                .setAnimationOnForwardScrolling(true)
                .r()
                .setAutoCollapseOnExpand(false)
                .setAutoScrollOnExpand(true)
                .setMinCollapsibleLevel(Integer.MAX_VALUE)
                .setNotifyChangeOfUnfilteredItems(true)
                .setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true)
                .setAnimationDuration(200L);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(ViewHelper.checkNotNull(getActivity())));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Offsets and dividers apply only to rows with the product-item layout. The throwaway
        // HistoryProductItem instances are built only to read that layout resource id.
        recyclerView.addItemDecoration(new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getActivity())
                .addItemViewType(new HistoryProductItem(null, null).getLayoutRes())
                .withOffset(1)
                .withDivider(
                        R.drawable.divider_history_product_item,
                        new Integer[]{new HistoryProductItem(null, null).getLayoutRes()}));

        // Loading more at startup makes the adapter call onLoadMore first. With nextCursor still
        // -1 that becomes refresh(false), which issues the first call-history and target-info
        // requests.
        adapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);

        if (baInfo != null) {
            // A BA header starts with the online flag from the arguments. A customer header is
            // always offline and falls back to an empty avatar, which bindViewHolder shows as the
            // default mugshot.
            targetItem = new BaInfoItem(baInfo.getUser().getUserId(), true, baInfo.getUser().getAvatar(), baInfo.getUser().getDisplayName(), baInfo.isOnline());
        } else if (customerInfo != null) {
            targetItem = new BaInfoItem(customerInfo.getUser().getUserId(), false, !TextUtils.isEmpty(customerInfo.getUser().getAvatar()) ? customerInfo.getUser().getAvatar() : "", customerInfo.getUser().getDisplayName(), false);
        }
        adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
    }

    /**
     * Does nothing while a request is running. Otherwise it resets the list and sets nextCursor to
     * -1, so loadCallHistory asks for the first page without a cursor. inclLooks true goes through
     * loadSavedLooks, which creates the header if needed. false only reloads an existing header.
     * The target-info and history requests then run at the same time.
     */
    public void refresh(boolean inclLooks) {
        if (isBusy()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        items = new ArrayList<>();
        nextCursor = -1L;
        if (inclLooks) {
            loadSavedLooks();
        } else {
            refreshSavedLooks();
        }
        refreshTargetInfo(false);
        loadCallHistory(false);
    }

    /**
     * Only a BA target has saved looks. The first call builds the header from the BA's looks plus
     * the guest looks and runs init. Later calls run reload. Either result goes to
     * savedLooksConsumer, which shows or hides the header.
     */
    private void loadSavedLooks() {
        if (baInfo == null || !ActivityUtils.isAlive(getActivity())) {
            return;
        }
        Single<CallingHistorySavedLooksAdapter> promise;
        if (savedLookHeader == null) {
            savedLookHeader = new SavedLookHeaderItem(getActivity(), baInfo.getLooks(), guestSavedLooks);
            // Lets the header remove itself when its count drops to 0 and come back when it rises
            // above 0, without waiting for a reload.
            savedLookHeader.setOnCountChangedListener(this::onSavedLookCountChanged);
            promise = savedLookHeader.init();
        } else {
            promise = savedLookHeader.reload();
        }
        io.reactivex.disposables.Disposable disposable = promise.subscribe(savedLooksConsumer, CallingHistoryFragment::logSavedLookError);
        disposables.add(disposable);
    }

    private void onSavedLookCountChanged(final int count) {
        setSavedLookHeaderVisible(count > 0);
    }

    private static void logSavedLookError(Throwable error) throws Exception {
        Log.e(TAG, "[initSavedLookHeaderItem] failed", error);
    }

    /**
     * Needs a header built earlier by loadSavedLooks. In customer mode the header is never built,
     * so a swipe refresh only logs here.
     */
    private void refreshSavedLooks() {
        if (savedLookHeader == null) {
            Log.e(TAG, "savedLookHeaderItem is null");
            return;
        }
        final io.reactivex.disposables.Disposable disposable = savedLookHeader.reload()
                .subscribe(savedLooksConsumer, CallingHistoryFragment::logLookSectionError);
        disposables.add(disposable);
    }

    private static void logLookSectionError(Throwable error) throws Exception {
        Log.e(TAG, "[addLookSection] failed", error);
    }

    /**
     * Kept in one field so the first load and later reloads both use the same visibility rule.
     */
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = this::onSavedLooksUpdated;

    private void onSavedLooksUpdated(final CallingHistorySavedLooksAdapter adapter) throws Exception {
        // For example, an adapter with 0 saved looks hides the header, and 3 looks shows it
        // expanded.
        final boolean enabled = adapter.getItemCount() != 0;
        setSavedLookHeaderVisible(enabled);
    }

    /**
     * Removes the header first, so showing it twice never leaves a duplicate. Removing a header
     * that is not in the list changes nothing. It is always put back at index 0, above the call
     * headers. The whole list is then pushed to the adapter.
     */
    private void setSavedLookHeaderVisible(final boolean visible) {
        items.remove(savedLookHeader);
        if (visible) {
            savedLookHeader.setExpanded(true);
            items.add(0, savedLookHeader);
        }
        adapter.updateDataSet(items, false);
    }

    private boolean hasTarget() {
        return baInfo != null || customerInfo != null;
    }

    /**
     * For a BA target, the isBA query refreshes the online flag. When that result carries no
     * payload, it falls back to loadUserInfo for the profile. A customer target goes straight to
     * loadUserInfo. loadingBa is set here and cleared at the end of every path, including error
     * and cancel.
     */
    private void refreshTargetInfo(boolean noCheckLog) {
        if (!hasTarget()) {
            return;
        }

        setBaLoading(true);
        if (baInfo != null) {
            DoNetworkBA.isBA(baInfo.getUser().getUserId(), noCheckLog).done(new PromisedTask.Callback<DoNetworkBA.Result>() {
                @Override
                protected final void onDone(final DoNetworkBA.Result result) {
                    handleResult(result);
                }

                // A null result is sent to onError, so it shows the same connection dialog and
                // clears loadingBa.
                protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    if (result == null) {
                        onError(new PromisedTask.TaskError(new IOException("Query result is empty!")).withErrorCode(-2147483645));
                        return;
                    }
                    if (result.getResult() != null) {
                        updateTargetItem(result);
                    } else {
                        // loadingBa stays true here. loadUserInfo clears it when it finishes.
                        loadUserInfo(baInfo.getUser().getUserId());
                    }
                }

                @Override
                protected void onError(final PromisedTask.TaskError error) {
                    try {
                        Log.info(new Object[]{TAG, "refreshTargetInfo isBA onError: " + error});
                        showErrorDialog(R.string.check_connection_prompt, false);
                    } finally {
                        setBaLoading(false);
                    }
                }

                @Override
                protected void onCancel() {
                    try {
                        super.onCancel();
                    } finally {
                        setBaLoading(false);
                    }
                }

                // When the first current item is already the profile header, it is changed in
                // place and only position 0 is refreshed. Otherwise all scrollable headers are
                // removed and a new BA header is added. loadingBa is cleared in finally even if
                // this update throws.
                private void updateTargetItem(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    try {
                        if (!CollectionUtils.isEmpty(adapter.getCurrentItems())) {
                            if (adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                                targetItem = adapter.getCurrentItems().get(0);
                                ((BaInfoItem) targetItem).isBa = true;
                                ((BaInfoItem) targetItem).online = result.getResult().isOnline();
                                adapter.notifyItemChanged(0);
                            } else {
                                adapter.removeAllScrollableHeaders();
                                targetItem = new BaInfoItem(baInfo.getUser().getUserId(), true, baInfo.getUser().getAvatar(), baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                                adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                            }
                        } else {
                            targetItem = new BaInfoItem(baInfo.getUser().getUserId(), true, baInfo.getUser().getAvatar(), baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                            adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                        }
                    } finally {
                        setBaLoading(false);
                    }
                }
            });
        } else if (customerInfo != null) {
            loadUserInfo(customerInfo.getUserId());
        }
    }

    /**
     * Needs the signed-in account's id and token to ask for the target's profile. Without an
     * account it only logs and clears loadingBa. On success it updates or replaces the profile
     * header with the returned name and avatar, and the online flag is always set to false.
     */
    private void loadUserInfo(final long userId) {
        final UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setBaLoading(false);
            return;
        }
        NetworkUser.userInfo(userId, accountInfo.id, AccountManager.getAccountToken()).done(new PromisedTask.Callback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                handleUserInfo(userInfo);
            }

            protected void handleUserInfo(UserInfo userInfo) {
                if (userInfo == null) {
                    // A null profile goes through onError, so it gets the connection dialog and
                    // loadingBa is cleared.
                    onError(new PromisedTask.TaskError(new IOException("Target userInfo is null!")).withErrorCode(-2147483645));
                    return;
                }
                try {
                    if (!CollectionUtils.isEmpty(adapter.getCurrentItems())) {
                        if (adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                            targetItem = adapter.getCurrentItems().get(0);
                            ((BaInfoItem) targetItem).isBa = (baInfo != null);
                            ((BaInfoItem) targetItem).online = false;
                            ((BaInfoItem) targetItem).displayName = userInfo.displayName;
                            ((BaInfoItem) targetItem).avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                            adapter.notifyItemChanged(0);
                        } else {
                            adapter.removeAllScrollableHeaders();
                            targetItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                            adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                        }
                    } else {
                        targetItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                        adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                    }
                } finally {
                    setBaLoading(false);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    super.onError(error);
                    Log.info(new Object[]{TAG, "refreshTargetInfo NetworkUser.userInfo onError: " + error});
                    // Error codes 400 and 426 show the user-does-not-exist message. Any other
                    // error, or a null error, shows the connection prompt.
                    if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                        showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                    } else {
                        showErrorDialog(R.string.check_connection_prompt, false);
                    }
                } finally {
                    setBaLoading(false);
                }
            }

            @Override
            protected void onCancel() {
                try {
                    super.onCancel();
                } finally {
                    setBaLoading(false);
                }
            }
        });
    }

    /**
     * True only when a guest history was handed over and nobody is signed in. While true, clicks
     * are ignored, swipe refresh is off and going back first shows the register prompt.
     */
    private boolean isGuestHistoryPending() {
        return guestCallHistory != null && AccountManager.getAccountInfo() == null;
    }

    /**
     * Puts a finished header in place of the placeholder built at the same position on the first
     * pass. For example, with three placeholders, position 1 looks up where the second placeholder
     * sits in items and overwrites that slot. If the position is past the placeholder list, or the
     * placeholder is no longer in items, for instance after refresh swapped in a new list, the
     * header is appended instead.
     */
    private void replaceHeader(List<HistoryHeaderItem> oldHeaders, int position, HistoryHeaderItem newHeader) {
        final int index = position < oldHeaders.size() ? items.indexOf(oldHeaders.get(position)) : -1;
        if (index >= 0) {
            items.set(index, newHeader);
        } else {
            items.add(newHeader);
        }
    }

    // -1: nothing loaded yet, -2: no more pages
    private volatile long nextCursor = -1L;
    /**
     * Shared by the guest path and the network path, so both render the same way. The first pass
     * adds one header per call, with placeholder product rows, and shows them at once. It then
     * sends one batch query for every product ref on the page. Each header is rebuilt from that
     * answer, or from a failure message, and swapped in by position. loadingCustomer is cleared
     * only after that second step, or at once when the page has no product refs.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> callHistoryCallback = new FileDownloadCallback<DoNetworkCall.CallHistoryResponse>() {
        @Override
        public void onSuccess(final DoNetworkCall.CallHistoryResponse callHistoryResponse) {
            handleResponse(callHistoryResponse);
        }

        public void handleResponse(final DoNetworkCall.CallHistoryResponse callHistoryResponse) {
            List<String> tmpCallHistoryProductRefs = new ArrayList<>();
            List<HistoryHeaderItem> newHeaders = new ArrayList<>();
            try {
                // Save query cursor
                nextCursor = callHistoryResponse.getNextCursor() != null ? callHistoryResponse.getNextCursor() : -2L;
                HistoryHeaderItem headerItem;
                for (DoNetworkCall.CallHistory item : callHistoryResponse.getHistories()) {
                    // The header title is the call time formatted with the per-thread formatter.
                    headerItem = new HistoryHeaderItem(ViewHelper.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));
                    final Context context = AppContext.get();
                    // The empty text differs by mode: one string when viewing a BA's history,
                    // another when viewing a customer's.
                    final String sectionTitle = baInfo != null
                            ? context.getString(R.string.no_product_try_on)
                            : context.getString(R.string.history_no_item_for_ba);
                    headerItem.setEmptyText(sectionTitle);
                    if (item.getProductInfo() != null && !CollectionUtils.isEmpty(item.getProductInfo().getProductRefs())) {
                        for (String productGuid : item.getProductInfo().getProductRefs()) {
                            // A null look makes the row show its progress bar until the product
                            // query answers.
                            headerItem.addSubItem(new HistoryProductItem(productGuid, null));
                        }
                        // Refs from every call on the page are collected so one query covers the
                        // whole page.
                        tmpCallHistoryProductRefs.addAll(item.getProductInfo().getProductRefs());
                    }
                    items.add(headerItem);
                    newHeaders.add(headerItem);
                }

                // Pushes the placeholders before the product query, so the dated sections appear
                // right away.
                adapter.updateDataSet(items, false);
            } finally {
                // In finally, so the product query or the loading reset still runs if building the
                // headers threw.
                if (!CollectionUtils.isEmpty(tmpCallHistoryProductRefs)) {
                    FutureHelper.addCallback(VideoConsultationUtility.queryProductsByLook(tmpCallHistoryProductRefs), new FileDownloadCallback<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> result) {
                            handleProducts(result);
                        }

                        // Builds new headers instead of filling the placeholders. A ref that the
                        // response does not contain gets no row, so a call whose products all went
                        // missing shows only its empty text.
                        public void handleProducts(final List<QueryProductByLookResponse> look) {
                            int position = 0;
                            for (final DoNetworkCall.CallHistory item : callHistoryResponse.getHistories()) {
                                HistoryHeaderItem headerItem = new HistoryHeaderItem(ViewHelper.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));

                                final Context context = AppContext.get();
                                final String sectionTitle = baInfo != null
                                        ? context.getString(R.string.no_product_try_on)
                                        : context.getString(R.string.history_no_item_for_ba);
                                headerItem.setEmptyText(sectionTitle);
                                // An empty response leaves every rebuilt header without sub-items.
                                if (!CollectionUtils.isEmpty(look) && item.getProductInfo() != null && !CollectionUtils.isEmpty(item.getProductInfo().getProductRefs())) {
                                    for (String productGuid : item.getProductInfo().getProductRefs()) {
                                        if (VideoConsultationUtility.findProduct(look, productGuid) != null) {
                                            headerItem.addSubItem(new HistoryProductItem(productGuid, VideoConsultationUtility.findProduct(look, productGuid)));
                                        }
                                    }
                                }
                                // Walks the calls in the same order the placeholders were made, so
                                // each rebuilt header lands on its own call's slot.
                                replaceHeader(newHeaders, position++, headerItem);
                            }
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            super.onFailure(t);
                            int position = 0;
                            for (final DoNetworkCall.CallHistory item : callHistoryResponse.getHistories()) {
                                HistoryHeaderItem headerItem = new HistoryHeaderItem(ViewHelper.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));
                                final String sectionTitle;
                                if (item.getProductInfo() != null && !CollectionUtils.isEmpty(item.getProductInfo().getProductRefs())) {
                                    sectionTitle = AppContext.get().getString(R.string.unable_to_load_please_try_again);
                                } else {
                                    sectionTitle = baInfo != null
                                            ? AppContext.get().getString(R.string.no_product_try_on)
                                            : AppContext.get().getString(R.string.history_no_item_for_ba);
                                }
                                headerItem.setEmptyText(sectionTitle);
                                replaceHeader(newHeaders, position++, headerItem);
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Pushes the swapped headers to the adapter and only then lets refresh
                            // run again.
                            adapter.updateDataSet(items, false);
                            setCustomerLoading(false);
                        }
                    });
                } else {
                    // A page with no product refs needs no second step, so loading ends here.
                    setCustomerLoading(false);
                }
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            try {
                super.onFailure(t);
                showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                setCustomerLoading(false);
            }
        }

        @Override
        public void onComplete() {
            // Stops the swipe spinner and removes the load-more progress row. null is passed
            // because new rows were already pushed through updateDataSet.
            refreshLayout.setRefreshing(false);
            adapter.onLoadMoreComplete((List) null);
        }
    };

    /**
     * Returns early without a target. In guest mode it shows the handed-over history through the
     * normal callback and locks the list, with no network call and no loading flag. Otherwise it
     * needs a signed-in account and asks for the page after nextCursor. autoRefresh is only passed
     * through to the query.
     */
    private void loadCallHistory(final boolean autoRefresh) {
        if (!hasTarget()) {
            return;
        }

        if (isGuestHistoryPending()) {
            refreshLayout.setEnabled(false);
            // Freezing the layout stops scrolling in guest mode, so endless loading never asks for
            // more pages.
            recyclerView.setLayoutFrozen(true);
            FutureHelper.addCallback(Futures.immediateFuture(DoNetworkCall.CallHistoryResponse.of(guestCallHistory)), callHistoryCallback);
            return;
        } else {
            // An account exists at this point, so the guest history is dropped for good and the
            // list is unlocked.
            guestCallHistory = null;
            refreshLayout.setEnabled(true);
            recyclerView.setLayoutFrozen(false);
        }

        setCustomerLoading(true);
        final UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setCustomerLoading(false);
            return;
        }
        final long uid = accountInfo.id;
        // The role is USER when viewing a BA's history and BA when viewing a customer's. toId is
        // that other party's user id.
        final DoNetworkManager.UserRole targetRole = baInfo != null ? DoNetworkManager.UserRole.USER : DoNetworkManager.UserRole.BA;
        long toId = -1L;
        if (baInfo != null) {
            toId = baInfo.getUser().getUserId();
        } else if (customerInfo != null) {
            toId = customerInfo.getUserId();
        }
        // -1 means no cursor, so the first page is requested. Any other value is the cursor stored
        // from the previous response.
        FutureHelper.addCallback(VideoConsultationUtility.queryCallHistory(uid, targetRole, toId, nextCursor == -1L ? null : nextCursor, autoRefresh), callHistoryCallback);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reload();
        }
    };

    /**
     * A swipe refresh keeps the existing saved-look header and only reloads its contents.
     */
    private void reload() {
        refresh(false);
    }

    /**
     * Branches on nextCursor. -2 means no more pages, so the progress row is removed. -1 means
     * nothing loaded yet, which at startup starts the first full load. Any other value fetches the
     * next page with autoRefresh true. For example, a response with cursor 40 stores 40, and the
     * next scroll to the end asks for the page after 40.
     */
    @Override
    public void onLoadMore(final int page, final int totalItemCount) {
        if (-2L == nextCursor) {
            adapter.onLoadMoreComplete((List) null);
        } else if (-1L == nextCursor) {
            refresh(false);
        } else {
            loadCallHistory(true);
        }
    }

    @Override
    public void noMoreLoad(final int position) {
    }

    /**
     * In guest mode every row click is consumed and ignored. A product row click works like its
     * try-it button: the listener ignores the view it is given, so null is fine. Other rows are
     * not handled, so false is returned.
     */
    @Override
    public boolean onItemClick(final View view, final int position) {
        if (isGuestHistoryPending()) {
            return true;
        }
        final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = adapter.getItem(position);
        if (item != null && item instanceof HistoryProductItem) {
            ((HistoryProductItem) item).tryItListener.onClick(null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the activity is gone or another dialog is already open. The flag is
     * cleared by the dismiss listener, which calls goBack when finishOnDismiss is true.
     */
    private void showErrorDialog(final int msgId, final boolean finishOnDismiss) {
        if (!ActivityUtils.isAlive(getActivity()) || dialogShown) {
            return;
        }
        dialogShown = true;
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .withDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, (clicked, which) -> dismissErrorDialog(clicked, which))
                .setMessage(msgId)
                .create();
        dialog.setOnDismissListener(dismissed -> onErrorDismissed(finishOnDismiss, dismissed));
        dialog.show();
    }

    private static void dismissErrorDialog(DialogInterface clicked, int which) {
        clicked.dismiss();
    }

    private void onErrorDismissed(final boolean finishOnDismiss, final DialogInterface dismissed) {
        dialogShown = false;
        if (finishOnDismiss) {
            goBack();
        }
    }

    /**
     * Puts the BA name into the offline message and colours it. The name's start is taken as the
     * index of the first '%' in the template, and the span covers as many characters as the name
     * has. For example, with the placeholder at index 0 and a five-letter name, characters 0 to 5
     * are coloured.
     */
    private void showBaOfflineDialog(final String baName) {
        if (!ActivityUtils.isAlive(getActivity()) || dialogShown) {
            return;
        }
        dialogShown = true;
        final Spannable spannable = new SpannableString(String.format(AppContext.get().getResources().getString(R.string.ba_is_not_online), baName));
        final int position = AppContext.get().getResources().getString(R.string.ba_is_not_online).indexOf("%");
        spannable.setSpan(new ForegroundColorSpan(AppContext.get().getResources().getColor(R.color.call_panel_text_color_pink)), position, baName.length() + position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .withDefaultStyle()
                .setMessage(spannable)
                .setPositiveButton(R.string.dialog_Ok, (clicked, which) -> dismissDialog(clicked, which))
                .create();
        dialog.setOnDismissListener(dismissed -> onDialogDismissed(dismissed));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface clicked, int which) {
        clicked.dismiss();
    }

    /**
     * After the offline notice, the target is queried again, so the header's online status and
     * call button catch up with the server.
     */
    private void onDialogDismissed(final DialogInterface dismissed) {
        refreshTargetInfo(false);
        dialogShown = false;
    }

    /**
     * The only public analytics hook, so the hosting activity can log cart clicks under this
     * screen's event.
     */
    public void logCartClick() {
        trackOperation(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * For a BA target, the event is filled from baInfo and sent at once. For a customer target
     * with an account, the signed-in user's own BA record is fetched first to get a store id, and
     * the event is sent only when that result carries a payload. With neither, nothing is sent.
     * Any exception is logged and never reaches the click handlers.
     */
    private void trackOperation(final YMKOneToOneHistory.Operation operation, final String productGuid) {
        try {
            if (baInfo != null) {
                new YMKOneToOneHistory.Builder().apply(builder -> fillBaEvent(productGuid, builder)).send(operation);
            } else if (AccountManager.getAccountInfo() != null) {
                FutureHelper.addCallback(VideoConsultationUtility.queryIsBA(AccountManager.getAccountInfo().id, true),
                        new FileDownloadCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                            @Override
                            public void onSuccess(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                                handleResult(result);
                            }

                            public void handleResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                                if (result.getResult() != null) {
                                    new YMKOneToOneHistory.Builder().apply(builder -> fillCustomerEvent(result, productGuid, builder)).send(operation);
                                }
                            }

                            // the signed-in user is the BA, the history target is the customer
                            private void fillCustomerEvent(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result, String guid, YMKOneToOneHistory.Builder builder) throws Exception {
                                builder.baId = String.valueOf(AccountManager.getAccountInfo().id);
                                builder.storeId = String.valueOf(result.getResult().getStore().getId());
                                builder.userId = String.valueOf(customerInfo.getUserId());
                                builder.backActivity = backActivity;
                                builder.isBa = true;
                                // guid is null for operations that are not about one product, such
                                // as SHOW or CALL, so productGuid is left unset.
                                if (!TextUtils.isEmpty(guid)) {
                                    builder.productGuid = guid;
                                }
                            }
                        });
            }
        } catch (Throwable t) {
            Log.info(TAG, "", t);
        }
    }

    // the signed-in user is the customer, the history target is the BA
    private void fillBaEvent(String guid, YMKOneToOneHistory.Builder builder) throws Exception {
        // The BA and store ids come from the arguments. The user id is added only when someone is
        // signed in, so guest events go out without it.
        builder.baId = String.valueOf(baInfo.getUser().getUserId());
        builder.storeId = String.valueOf(baInfo.getStore().getId());
        if (AccountManager.getAccountInfo() != null) {
            builder.userId = String.valueOf(AccountManager.getAccountInfo().id);
        }
        builder.backActivity = backActivity;
        builder.isBa = false;
        if (!TextUtils.isEmpty(guid)) {
            builder.productGuid = guid;
        }
    }

    /**
     * The call button and its label are grouped in callingViews, so one call hides, shows, enables
     * or disables both.
     */
    private static class BaInfoViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final PfImageView avatar;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatusText;
        final View messageButton;
        final View callingButton;
        final View callingButtonText;
        ViewGroupHelper callingViews;

        BaInfoViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            avatar = (PfImageView) view.findViewById(R.id.ba_avatar);
            nameText = (TextView) view.findViewById(R.id.ba_name_text);
            infoText = (TextView) view.findViewById(R.id.ba_info_text);
            onlineStatusText = (TextView) view.findViewById(R.id.ba_online_status);
            messageButton = view.findViewById(R.id.ba_message_button);
            callingButton = view.findViewById(R.id.ba_calling_button);
            callingButtonText = view.findViewById(R.id.ba_calling_button_text);
            callingViews = ViewGroupHelper.of(new View[]{callingButton, callingButtonText});
        }
    }

    /**
     * The fields can be changed so the refresh callbacks can update the profile in place and then
     * notify position 0. A userId of -1 counts as an unknown user, which disables profile, message
     * and call actions.
     */
    private class BaInfoItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<BaInfoViewHolder> {
        private String avatarUrl;
        private String displayName;
        private boolean online;
        private boolean isBa;
        private final long userId;

        BaInfoItem(long userId, final boolean isBa, final String avatarUrl, final String displayName, final boolean online) {
            this.userId = userId;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.online = online;
            this.isBa = isBa;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        /**
         * Identity equality lets the adapter tell this exact header instance apart from a new one
         * built with the same values.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public BaInfoViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new BaInfoViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, BaInfoViewHolder holder, int position, List payload) {
            // Binding is skipped while the fragment is not visible, so the row keeps whatever it
            // showed before.
            if (!CallingHistoryFragment.this.isVisible()) {
                return;
            }
            if (!TextUtils.isEmpty(avatarUrl)) {
                holder.avatar.setImageURI(Uri.parse(avatarUrl));
            } else {
                holder.avatar.setImageResource(R.drawable.bc_avatar_mugshot);
            }
            holder.avatar.setOnClickListener(v -> onAvatarClick(v));
            String name = "";
            if (!TextUtils.isEmpty(displayName)) {
                name = displayName;
            }
            holder.nameText.setText(name);
            holder.onlineStatusText.setVisibility(isBa ? View.VISIBLE : View.GONE);
            // BA rows show a green or grey status label, a tinted dot and the call controls, which
            // are enabled only when online. The same tint colour is used for the text and the dot.
            if (isBa) {
                holder.infoText.setText(R.string.history_have_a_look);
                holder.onlineStatusText.setText(online ? R.string.bc_online : R.string.bc_offline);
                holder.onlineStatusText.setTextColor(AppContext.get().getResources().getColor(online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));
                Drawable dot = ResourcesCompat.getDrawable(AppContext.get().getResources(), R.drawable.dot_online_status, null);
                if (dot != null) {
                    dot.setColorFilter(AppContext.get().getResources().getColor(online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background), PorterDuff.Mode.SRC_ATOP);
                }
                holder.onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
                holder.callingButton.setOnClickListener(v -> onCallClick(v));
                holder.callingViews.setVisibility(View.VISIBLE);
                holder.callingViews.setEnabled(online);
            } else {
                // Customer rows hide the call controls. Their info line puts the customer's
                // display name into its template.
                holder.infoText.setText(String.format(AppContext.get().getString(R.string.history_have_a_look_for_ba), displayName));
                holder.callingViews.setVisibility(View.GONE);
            }
            // Messaging is wired for both modes. onMessageClick checks for a usable id.
            holder.messageButton.setOnClickListener(v -> onMessageClick(v));
        }

        /**
         * Opens the target's profile and logs the visit. An id of -1 shows the user-does-not-exist
         * dialog instead.
         */
        private void onAvatarClick(View v) {
            if (isGuestHistoryPending()) {
                return;
            }

            if (userId != -1L) {
                Intents.startUserProfile(getActivity(), userId, MeTabItem.MeListMode.Unknown);
                trackOperation(YMKOneToOneHistory.Operation.BA_PROFILE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        /**
         * Guest clicks are ignored. An online target with a valid id first fetches a call URL. On
         * success it builds a back intent to this history and starts the call. If the store id is
         * -1, the call goes to the first BA from the user's called-BA list instead. A failed URL
         * fetch, an offline target or id -1 shows the offline dialog. CALL is logged in every
         * non-guest case, right after the click and before the URL fetch returns.
         */
        private void onCallClick(View v) {
            if (isGuestHistoryPending()) {
                return;
            }

            if (online && userId != -1L) {
                FutureHelper.addCallback(DoNetworkCallUrl.getCallUrl(baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name), new FileDownloadCallback<UrlBuilder>() {
                    @Override
                    public void onSuccess(UrlBuilder urlBuilder) {
                        handleUrl(urlBuilder);
                    }

                    public void handleUrl(UrlBuilder urlBuilder) {
                        // The URL can arrive after the activity is gone, so the call is not
                        // started unless the guard passes.
                        if (!ActivityGuard.of(getActivity()).pass()) {
                            return;
                        }

                        final Intent backIntent = new Intent(AppContext.get(), CallingHistoryActivity.class);
                        // With CLEAR_TOP, coming back from the call closes the activities above an
                        // existing history screen in the task, rather than stacking a second one.
                        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            if (customerInfo != null) {
                                Gson gson = new Gson();
                                // The same encoding onActivityCreated decodes, so the returning
                                // history screen rebuilds the same target.
                                ActivityNavigator.putStringExtra(backIntent, "CustomerInfo", URLEncoder.encode(gson.toJson(customerInfo), "UTF-8"));
                            }
                            if (baInfo != null) {
                                Gson gson = new Gson();
                                ActivityNavigator.putStringExtra(backIntent, "BAInfo", URLEncoder.encode(gson.toJson(baInfo), "UTF-8"));
                            }
                        } catch (UnsupportedEncodingException ex) {
                            Log.info(TAG, "", ex);
                        }
                        // Forwarding the back-target class lets goBack on the returning screen
                        // still reach the original caller.
                        if (ActivityUtils.isAlive(getActivity()) && ActivityNavigator.hasBackTargetClass(getActivity())) {
                            backIntent.putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS), getActivity().getIntent().getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                        }
                        // The fee per minute comes from the call URL's parameters and is passed to
                        // the call screen as is.
                        final String feePerMin = urlBuilder.getParam("FeePerMin");

                        if (baInfo.getStore().getId() != -1L) {
                            // The store id goes into the call parameter named customerGuid.
                            String customerGuid = String.valueOf(baInfo.getStore().getId());
                            ActivityNavigator.startCall(getActivity(), String.valueOf(baInfo.getUser().getUserId()),
                                    baInfo.getUser().getDisplayName(), customerGuid, baInfo.getUser().getAvatar(),
                                    String.valueOf(online), feePerMin,
                                    YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, backIntent);
                        } else {
                            // Without a signed-in user id, no call is started and nothing is
                            // shown.
                            Long userId = AccountManager.getUserId();
                            if (userId == null) {
                                return;
                            }
                            disposables.add(
                                    DoNetworkUser.listCalledBA(AccountManager.getUserId().longValue(), 1, null, false)
                                            .toSingle()
                                            .map(result -> firstCalledBa(result))
                                            .subscribe(new Consumer<DoNetworkUser.BAInfo>() {
                                                @Override
                                                public void accept(DoNetworkUser.BAInfo info) throws Exception {
                                                    // Uses the BA returned by the lookup for ids, name,
                                                    // avatar and store, but keeps this header's online
                                                    // flag and the fetched fee.
                                                    ActivityNavigator.startCall(getActivity(), String.valueOf(info.getUser().getUserId()),
                                                            info.getUser().getDisplayName(), String.valueOf(info.getStore().getId()),
                                                            info.getUser().getAvatar(), String.valueOf(online), feePerMin,
                                                            YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, backIntent);
                                                }
                                            }, error -> logListCalledBaError(error))
                            );

                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        super.onFailure(t);
                        showBaOfflineDialog(baInfo.getUser().getDisplayName());
                    }
                });
            } else {
                showBaOfflineDialog(baInfo.getUser().getDisplayName());
            }
            trackOperation(YMKOneToOneHistory.Operation.CALL, null);
        }

        /**
         * Opens a chat with the target, passing its id, and logs the action. An id of -1 shows the
         * user-does-not-exist dialog.
         */
        private void onMessageClick(View v) {
            if (isGuestHistoryPending()) {
                return;
            }
            if (userId != -1L) {
                Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                trackOperation(YMKOneToOneHistory.Operation.MESSAGE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }
    }

    /**
     * A missing or empty list throws, so the subscriber's error handler logs it and no call is
     * started. Otherwise the first entry is cast to BAInfo.
     */
    private static DoNetworkUser.BAInfo firstCalledBa(DoNetworkUser.Result result) throws Exception {
        if (result == null || CollectionUtils.isEmpty((List) result.getResults())) {
            throw new IllegalArgumentException("The listCalledBA result is null or empty");
        }
        return (DoNetworkUser.BAInfo) ((List) result.getResults()).get(0);
    }

    private static void logListCalledBaError(final Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when listCalledBA at meeting finish", throwable);
    }

    /**
     * One product or look row under a call header. look is null while a placeholder waits for the
     * product query, and then the row shows a progress bar. guid is the product ref from the
     * history. It is used for single adds and analytics, while look supplies everything shown.
     */
    public class HistoryProductItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<HistoryProductItem.HistoryProductViewHolder> {
        /**
         * Shadows the fragment's TAG, so log lines from this class carry the item's own tag.
         */
        private static final String TAG = "HistoryProductItem";

        private final String guid;
        private QueryProductByLookResponse look;

        /**
         * Bound only in BA mode, and only for looks that are not sold out. It casts the host
         * activity to CallingHistoryActivity to reach its cart widget.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActivityUtils.isAlive(getActivity())) {
                    return;
                }

                if (isGuestHistoryPending()) {
                    return;
                }

                final ShoppingCartWidget widget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (widget != null) {
                    addAllToCart(look.productRefs, widget);
                } else {
                    Log.e(TAG, "onAddAllToCartClickListener shoppingCartWidget is null");
                }
            }

            // Runs on the io scheduler. It keeps only buyable products and adds the first one to
            // get a cart id. The rest are then added to that cart in parallel, and the largest
            // total reported wins. Results go to the widget on the main thread. doFinally closes
            // the busy session on success and error alike. Any failure in the chain is only
            // logged.
            private void addAllToCart(final Collection<QueryProductBySkuResponse> productRefs, final ShoppingCartWidget widget) {
                if (CollectionUtils.isEmpty(productRefs)) {
                    Log.e(TAG, "addAllToCart no available products");
                    return;
                }
                final BusySession busySession = support.createSession(0L, 0);
                Single.fromCallable(() -> buyableProducts(productRefs))
                        .flatMap(products -> addProducts(products, widget))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(result -> applyAddAllResult(widget, result),
                                error -> logAddAllToCartError(error));
            }

            private List<QueryProductBySkuResponse> buyableProducts(final Collection<QueryProductBySkuResponse> products) throws Exception {
                return getBuyableProducts(products);
            }

            // An empty buyable list becomes an error signal, so the chain ends in the logger with
            // no network calls.
            private SingleSource<Pair<String, Integer>> addProducts(final List<QueryProductBySkuResponse> products, final ShoppingCartWidget widget) throws Exception {
                if (!CollectionUtils.isEmpty(products)) {
                    return addFirstProduct(products, widget);
                } else {
                    return Single.error(new RuntimeException("There is no available products!"));
                }
            }

            // the first product creates or resolves the cart, the rest are added to that cart
            private SingleSource<Pair<String, Integer>> addFirstProduct(final List<QueryProductBySkuResponse> products, final ShoppingCartWidget widget) {
                final Long cartId = widget.getCartId();
                // remove(0) shrinks the list, so what is left is exactly what addRemaining must
                // still add. This works because getBuyableProducts returns a new list each time.
                final String productId = products.remove(0).productId;
                if (productId == null) {
                    return Single.error(new RuntimeException("firstProduct.productId is null"));
                } else {
                    // Single.fromFuture blocks its thread until the add finishes. That is
                    // acceptable because the chain runs on the io scheduler.
                    return Single.fromFuture(NetworkStore.INSTANCE.addProduct(productId, cartId))
                            .flatMap(response -> addRemaining(products, response));
                }
            }

            // The first response supplies the cart id every later add must use. A null id is an
            // error, and a non-numeric one throws while parsing. With nothing left to add, the
            // first response's cart id and total are the result.
            private SingleSource addRemaining(final List products, final AddProductResponse response) throws Exception {
                if (response.cartId == null) {
                    return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                }
                final long cartId = Long.valueOf(response.cartId);
                if (CollectionUtils.isEmpty(products)) {
                    return Single.just(Pair.create(response.cartId, response.totalQuantity));
                } else {
                    // zip waits for every add to finish and fails as a whole if any add fails,
                    // then reduces the responses to one cart id and total.
                    return Single.zip(buildAddRequests(products, cartId), quantityReducer(response.cartId, response.totalQuantity));
                }
            }

            // Products with a null productId are skipped, so fewer requests than products can be
            // built.
            private Iterable<SingleSource<AddProductResponse>> buildAddRequests(final Iterable<QueryProductBySkuResponse> products, final long cartId) {
                Collection results = new ArrayList();
                for (QueryProductBySkuResponse item : products) {
                    if (item.productId == null) {
                        continue;
                    }
                    results.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(item.productId, cartId)));
                }
                return results;
            }

            private Function<Object[], Pair<String, Integer>> quantityReducer(final String cartId, final int addFirstProductQuantity) {
                return responses -> mergeQuantities(addFirstProductQuantity, cartId, responses);
            }

            // keeps the largest cart total reported by any of the add requests
            private Pair mergeQuantities(int firstProductQuantity, final String cartId, final Object[] responses) throws Exception {
                // For example, a first total of 2 and responses reporting 3, 5 and 4 give 5. Null
                // responses are ignored.
                for (Object obj : responses) {
                    AddProductResponse response = (AddProductResponse) obj;
                    if (response != null && firstProductQuantity < response.totalQuantity) {
                        firstProductQuantity = response.totalQuantity;
                    }
                }
                return Pair.create(cartId, firstProductQuantity);
            }

            private void applyAddAllResult(final ShoppingCartWidget widget, final Pair<String, Integer> pair) throws Exception {
                // A null total is shown as 0. The toast and widget update happen only while the
                // activity still passes the guard.
                final int totalQuantity = pair.second != null ? pair.second : 0;
                Log.info(TAG, "addAllToCart complete with total: " + totalQuantity);
                if (ActivityGuard.of(getActivity()).pass()) {
                    ToastUtils.show(getActivity(), R.layout.add_to_cart);
                    widget.updateCart(pair.first, totalQuantity);
                }
            }

            private void logAddAllToCartError(Throwable throwable) throws Exception {
                Log.e(TAG, "addAllToCart error: ", throwable);
            }
        };

        /**
         * Used for single SKUs. It logs ADD_TO_CART with this row's guid, and the widget adds that
         * product.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActivityUtils.isAlive(getActivity())) {
                    return;
                }
                if (isGuestHistoryPending()) {
                    return;
                }
                final ShoppingCartWidget widget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (widget != null) {
                    trackOperation(YMKOneToOneHistory.Operation.ADD_TO_CART, guid);
                    widget.addToCart(guid);
                } else {
                    Log.e(TAG, "onAddToCartButtonClickListener shoppingCartWidget is null");
                }
            }
        };

        /**
         * Opens the try-on camera through a deep link. A look guid wins. Otherwise a SKU guid is
         * used, with skuType as the path segment. With neither, nothing opens. The source is set
         * before navigating. Any exception is logged, including a null look when a placeholder row
         * is clicked through onItemClick.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ActivityGuard.of(getActivity()).pass()) {
                    return;
                }

                if (isGuestHistoryPending()) {
                    return;
                }

                try {
                    trackOperation(YMKOneToOneHistory.Operation.TRY_IT, guid);

                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                    if (!TextUtils.isEmpty(look.lookGuid)) {
                        UrlBuilder urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/look?");

                        urlBuilder.appendParam("Guid", look.lookGuid);
                        urlBuilder.appendParam("SourceType", look.sourceType);
                        urlBuilder.appendParam("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.startDeepLink(getActivity(), Uri.parse(urlBuilder.build()));
                    } else if (!TextUtils.isEmpty(look.skuGuid)) {
                        UrlBuilder urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/" + look.skuType + "?");
                        urlBuilder.appendParam("SkuGuid", look.skuGuid);
                        urlBuilder.appendParam("SkuItemGuid", look.skuItemGuid);
                        urlBuilder.appendParam("SourceType", look.sourceType);
                        urlBuilder.appendParam("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.startDeepLink(getActivity(), Uri.parse(urlBuilder.build()));
                    }
                } catch (Throwable t) {
                    Log.d(TAG, "", t);
                }
            }
        };

        /**
         * A null response leaves look null, so bindViewHolder shows the progress bar.
         */
        HistoryProductItem(String guid, QueryProductByLookResponse responseProductByLook) {
            this.guid = guid;
            if (responseProductByLook != null) {
                this.look = responseProductByLook;
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        /**
         * Only BA mode shows the cart and try-on controls. In customer mode the whole cart area is
         * hidden.
         */
        private boolean isBaMode() {
            return CallingHistoryFragment.this.baInfo != null;
        }

        @Override
        public HistoryProductViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new HistoryProductViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, HistoryProductViewHolder holder, int position, List payloads) {
            // A placeholder shows only the progress bar. The thumbnail, price, details and cart
            // views stay hidden as one group.
            if (look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.fadeViews.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                Glide.with(holder.itemView)
                        .load(look.imageUrl)
                        .into(holder.thumb);

                // With a brand, the brand is the title and the product name goes below it.
                // Otherwise the product name is the title and the description line is hidden.
                if (!TextUtils.isEmpty(look.brandName)) {
                    holder.titleText.setText(look.brandName);
                    holder.descriptionText.setText(look.productName);
                    holder.descriptionText.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setText(look.productName);
                    holder.descriptionText.setVisibility(View.GONE);
                }

                holder.priceText.setText(look.formattedSellingPrice);

                // Prices arrive as strings and are parsed as floats. A non-numeric value throws
                // here. For example, original 10 and selling 10 hide the strikethrough. Original 0
                // also hides it. Selling 0 with original 12 hides it and shows the formatted
                // original as the price. Original 20 and selling 15 strike out 20.
                if ((look.originalPrice != null && look.sellingPrice != null &&
                        Float.valueOf(look.originalPrice) <= Float.valueOf(look.sellingPrice)) ||
                        (look.originalPrice != null && Float.valueOf(look.originalPrice).equals(Float.valueOf("0")))) {
                    holder.strikethroughPriceText.setVisibility(View.GONE);
                } else if (look.sellingPrice != null && Float.valueOf(look.sellingPrice).equals(Float.valueOf("0"))) {
                    holder.strikethroughPriceText.setVisibility(View.GONE);
                    holder.priceText.setText(look.formattedOriginalPrice);
                } else {
                    holder.strikethroughPriceText.setVisibility(View.VISIBLE);
                    holder.strikethroughPriceText.setText(look.formattedOriginalPrice);
                }
                holder.fadeViews.setVisibility(View.VISIBLE);

                // Looks get the generic look title in place of the product text. Single products
                // make the price and add button visible.
                if (TextUtils.isEmpty(look.lookGuid)) {
                    holder.addToCartButton.setVisibility(View.VISIBLE);
                    holder.priceContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setText(R.string.item_look_title);
                }

                if (isBaMode()) {
                    // The try button is hidden when there is neither guid, or when a SKU has no
                    // skuType. The deep link in tryItListener needs one of these.
                    if ((TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.lookGuid)) ||
                            (!TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.skuType))) {
                        holder.tryLookButton.setVisibility(View.GONE);
                    } else {
                        holder.tryLookButton.setVisibility(View.VISIBLE);
                        holder.tryLookButton.setOnClickListener(tryItListener);
                    }
                    // A look counts as sold out when none of its products can be bought, even if
                    // the look itself is not flagged. The button is then greyed and its listener
                    // removed.
                    if (look.isSoldOut || isSoldOutLook()) {
                        holder.addToCartText.setText(R.string.ycs_sold_out);
                        holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                        holder.addToCartButton.setOnClickListener(null);
                    } else {
                        final boolean isLook = !TextUtils.isEmpty(look.lookGuid);
                        holder.addToCartText.setText(isLook ? R.string.shop_add_all_to_cart : R.string.livecore_shopping_list_add_to_cart);
                        holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);
                        // Looks get add-all-to-cart over their products. Single SKUs get the
                        // single add.
                        holder.addToCartButton.setOnClickListener(isLook ? addAllToCartListener : addToCartListener);
                    }
                } else {
                    holder.cartContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * True only for looks whose product list has no buyable entry. A SKU row is never sold out
         * through this check.
         */
        private boolean isSoldOutLook() {
            return !TextUtils.isEmpty(look.lookGuid) && CollectionUtils.isEmpty(getBuyableProducts(look.productRefs));
        }

        /**
         * Keeps products that are not sold out, are buyable and can be added to the cart. The
         * result is a new list the caller may change. A null input gives an empty list.
         */
        private List<QueryProductBySkuResponse> getBuyableProducts(final Iterable<QueryProductBySkuResponse> products) {
            if (products == null) {
                return Collections.emptyList();
            }
            final List<QueryProductBySkuResponse> availableProducts = new ArrayList<>();
            for (QueryProductBySkuResponse product : products) {
                if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                    availableProducts.add(product);
                }
            }
            return availableProducts;
        }

        /**
         * fadeViews groups the thumbnail, price, details and cart areas, so bindViewHolder can
         * hide them together while a row is a placeholder.
         */
        class HistoryProductViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
            private final View itemRoot;
            private final ImageView thumb;
            private final View detailContainer;
            private final TextView titleText;
            private final TextView descriptionText;
            private final View priceContainer;
            private final TextView priceText;
            private final TextView strikethroughPriceText;
            private final View cartContainer;
            private final View tryLookButton;
            private final View addToCartButton;
            private final TextView addToCartText;
            private final View progressBar;
            private final ViewGroupHelper fadeViews;

            HistoryProductViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(view, adapter);
                itemRoot = view;
                thumb = (ImageView) view.findViewById(R.id.shopping_thumb);
                detailContainer = view.findViewById(R.id.detail_container);
                titleText = (TextView) view.findViewById(R.id.shopping_title);
                descriptionText = (TextView) view.findViewById(R.id.shopping_description);
                priceContainer = view.findViewById(R.id.shopping_price_container);
                priceText = (TextView) view.findViewById(R.id.shopping_price);
                strikethroughPriceText = (TextView) view.findViewById(R.id.shopping_price_strikethrough);
                cartContainer = view.findViewById(R.id.shopping_cart_container);
                tryLookButton = view.findViewById(R.id.shopping_try_look);
                addToCartButton = view.findViewById(R.id.add_to_cart_btn);
                addToCartText = (TextView) view.findViewById(R.id.add_to_cart_text);
                progressBar = view.findViewById(R.id.shopping_progress_bar);
                fadeViews = ViewGroupHelper.of(new View[]{thumb, priceContainer, detailContainer, cartContainer});
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
                // Rows slide in from the left as they appear, since the adapter enables
                // forward-scroll animation.
                eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.1f);
            }
        }
    }
}
