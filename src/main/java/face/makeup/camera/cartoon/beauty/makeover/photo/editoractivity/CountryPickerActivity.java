/*
 * Lets the user pick the app's country from a CountryPickerFragment and applies it. After a
 * confirmation, a signed-in user whose account region differs has the region sent through
 * AccountManager.setAccountInfo first. Without an account, or when the region already matches,
 * only the account manager's locale is set. Both paths end in the static setCountry, which sets
 * the app locale and AppIdentity country while SKU downloads are blocked and clears caches on a
 * background pool. Back on the main thread it sets the banner refresh flag, runs the done
 * callback, re-allows downloads and closes the busy session. syncCountryWithAccount reuses
 * setCountry to align the app with the account's stored locale.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;
import com.cyberlink.beautycircle.model.CountryItem;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequester;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DataCleaner;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.NetworkPrefetcher;

import java.util.Locale;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {

    /**
     * Passed as the done callback from the confirm dialog; it is wrapped with ActivityGuard for
     * this activity and leads to onPickerDone once caches are cleared.
     */
    private final Runnable refreshRunnable = ActivityGuard.wrap(ActivityGuard.of(this),
            new Runnable() {
                @Override
                public void run() {
                    CountryPickerActivity.this.onPickerDone();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_picker);

        setupCountryPicker();

        bindBackButton();
    }

    /**
     * The fragment is told to start on the current app locale code, with the current-country entry
     * and a search bar shown.
     */
    private void setupCountryPicker() {
        Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", AppIdentity.getLocaleCode());
        arguments.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        arguments.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final CountryPickerFragment fragment = createPickerFragment();
        fragment.setArguments(arguments);

        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showConfirmDialog(fragment);
            }
        });

        // replace puts the fragment into the scroll container in place of any fragment already
        // there; no back stack entry is added.
        fragmentTransaction.replace(R.id.country_picker_scroll_content, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Protected factory, so a subclass can supply its own picker fragment while keeping the
     * arguments and click handling set up here.
     */
    protected CountryPickerFragment createPickerFragment() {
        return new CountryPickerFragment();
    }

    /**
     * Shown for every row click; Cancel calls resetActivatedCountry so the tapped row does not
     * stay selected, and the message is formatted with the point-system sentence only when the
     * point system is enabled, otherwise with an empty string.
     */
    private void showConfirmDialog(final CountryPickerFragment fragment) {
        new AlertDialog.Builder(this)
                .applyDefaultStyle()
                .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.resetActivatedCountry();
                    }
                })
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each DebugTrace section wraps one step and is closed right after it;
                        // this outer section is closed at the end of onClick.
                        DebugTrace.TraceSection showConfirmDialog = DebugTrace.begin("CountryPickerActivity", "showConfirmDialog::onClick");

                        DebugTrace.TraceSection step1 = DebugTrace.begin("CountryPickerActivity", "countryPicker.getActivatedCountry");
                        final CountryItem country = fragment.getActivatedCountry();
                        step1.close();

                        DebugTrace.TraceSection step2 = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountInfo");
                        final UserInfo userInfo = AccountManager.getAccountInfo();
                        step2.close();

                        // Opened before branching, so every path must close it: setCountry closes
                        // it when cache clearing ends, and the account error and exception paths
                        // close it themselves.
                        final BusySession session = CountryPickerActivity.this.createSession(0L, 0);
                        // A signed-in user whose region differs gets the account updated first.
                        if (userInfo != null && !country.getCode().equalsIgnoreCase(AccountManager.getLocale())) {
                            DebugTrace.TraceSection step3 = DebugTrace.begin("CountryPickerActivity", "country.getCode");
                            // The region is changed on the fetched account object before it is
                            // passed to setAccountInfo along with the token.
                            userInfo.region = country.getCode();
                            step3.close();

                            try {
                                DebugTrace.TraceSection step4 = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountToken");
                                String accountToken = AccountManager.getAccountToken();
                                step4.close();

                                DebugTrace.TraceSection step5 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAccountInfo");
                                // Only on success is the country applied; onError closes the
                                // session, undoes the fragment selection and shows the no-internet
                                // dialog.
                                AccountManager.setAccountInfo(accountToken, userInfo, new AccountManager.AccountCallback() {
                                    @Override
                                    public void onSuccess() {
                                        CountryPickerActivity.setCountry(country, session, refreshRunnable);
                                    }

                                    @Override
                                    public void onError(int errCode) {
                                        session.close();
                                        fragment.resetActivatedCountry();
                                        showNoInternetDialog();
                                    }
                                }, false).execute();
                                step5.close();
                            } catch (Throwable throwable) {
                                Log.e("CountryPickerActivity", "", throwable);
                                session.close();
                                fragment.resetActivatedCountry();
                            }
                        } else {
                            // No signed-in user, or the account already holds this region: the
                            // locale code is stored in AccountManager and the account info
                            // dispatched before the country is applied.
                            DebugTrace.TraceSection step3 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setLocale");
                            AccountManager.setLocale(country.getCode());
                            step3.close();

                            DebugTrace.TraceSection step4 = DebugTrace.begin("CountryPickerActivity", "AccountManager.dispatchAccountInfo");
                            AccountManager.dispatchAccountInfo();
                            step4.close();

                            CountryPickerActivity.setCountry(country, session, refreshRunnable);
                        }
                        showConfirmDialog.close();
                    }
                })
                .setMessageText((CharSequence) String.format(
                        Globals.getInstance().getResources().getString(R.string.confirm_select_country_description),
                        PointHelper.isPointSystemEnabled() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : ""
                ))
                .show();
    }

    /**
     * Done callback after a country is applied: prefetch runs first, then the page closes.
     */
    protected void onPickerDone() {
        NetworkPrefetcher.prefetch();
        goBack();
    }

    /**
     * Aligns the app country with the locale stored for the account; for example, a stored code
     * that differs from the app's code only in letter case is treated as equal and nothing
     * happens.
     */
    public static void syncCountryWithAccount(final Activity activity, final SessionFactory sessionFactory) {
        final String preFormat = AccountManager.getLocale();
        if (!TextUtils.isEmpty(preFormat) && !AppIdentity.getLocaleCode().equalsIgnoreCase(preFormat)) {
            final String[] localeParts = AppIdentity.splitLocale(preFormat);
            // splitLocale returning null means the stored code could not be split, and the sync is
            // dropped without changing anything.
            if (localeParts == null) {
                return;
            }
            final Locale locale = new Locale(localeParts[0], localeParts[1]);
            // The busy session is created on the UI thread together with setCountry, and SKU data
            // is requested for the given activity once the country has been applied.
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CountryPickerActivity.setCountry(new CountryItem(locale, AppLocale.getLocale()), sessionFactory.createSession(0L, 0), new Runnable() {
                        @Override
                        public void run() {
                            SkuRequester.requestSkuData(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * Must be called on the main thread or a thread where the completion callback may be posted;
     * the locale and country are set synchronously, while cache clearing and the completion steps
     * run later, so this trace section covers only the synchronous part.
     */
    public static void setCountry(final CountryItem country, final BusySession session, final Runnable onDone) {
        DebugTrace.TraceSection setCountry = DebugTrace.begin("CountryPickerActivity", "setCountry");
        DebugTrace.TraceSection step1 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getCode());
        step1.close();

        DebugTrace.TraceSection step2 = DebugTrace.begin("CountryPickerActivity", "SettingHelper.setCountry");
        // Downloads are blocked before the country changes and before caches are cleared, so no
        // SKU download can run against the old country during the switch.
        SkuManager3.getInstance().blockDownloadSku();
        AppIdentity.setCountry(country);
        step2.close();

        // Callbacks run on the main thread; onDone is only called from onSuccess, so after a
        // failed clear the activity stays open and the error is only logged.
        FutureHelper.addCallback(CountryPickerActivity.cleanSkuAndCaches(), new FileDownloadCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                DebugTrace.TraceSection onSuccess = DebugTrace.begin("CountryPickerActivity", "setCountry::onSuccess");
                // Set before onDone runs, so anything triggered by onDone already sees the forced
                // banner refresh.
                LauncherBannerRequest.forceRefresh = true;

                if (onDone != null) {
                    onDone.run();
                }
                onSuccess.close();
            }

            @Override
            public void onFailure(Throwable cause) {
                Log.e("CountryPickerActivity", "", cause);
            }

            // Re-allowing downloads and closing the session sit here rather than in onSuccess, so
            // neither depends on the clear succeeding.
            @Override
            public void onFinally() {
                SkuManager3.getInstance().allowDownloadSku();
                session.close();
            }
        }, CallingThread.MAIN);
        setCountry.close();
    }

    /**
     * Wraps DataCleaner.clearAllCaches in a ListenableFutureTask run on
     * AsyncTask.THREAD_POOL_EXECUTOR; the returned future completes when clearing returns, or
     * fails with the exception it threw.
     */
    public static ListenableFuture<Void> cleanSkuAndCaches() {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DebugTrace.TraceSection cleanSkuAndAllCaches = DebugTrace.begin("CountryPickerActivity", "CleanHelper.cleanSkuAndAllCaches");
                DataCleaner.clearAllCaches();
                cleanSkuAndAllCaches.close();
                return null;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /**
     * Shown when the account update reports an error; OK has no listener and only dismisses,
     * leaving the previous country in place.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_select_country_no_internet_dialog_title)
                .setMessage(R.string.confirm_select_country_no_internet_dialog_message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    private void bindBackButton() {
        findViewById(R.id.countryPickerBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The global current-page marker is null while this page is in front and set to
        // "countryPicker" as it pauses, before super.onPause runs.
        Globals.getInstance().setCurrentPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Track the back key so that it is handled on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Completes the back press started in onKeyDown: it leaves only for a tracked, uncancelled
        // back key with no fragment back stack entries; any other key up goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts SettingActivity as the parent page and returns true to report that it was opened.
     */
    @Override
    public boolean openParentPage() {
        Intent settingIntent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(settingIntent);
        return true;
    }
}
