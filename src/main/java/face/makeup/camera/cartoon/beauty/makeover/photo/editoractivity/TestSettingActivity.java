/*
 * Builds a developer settings screen whose rows show and edit test options, most of them kept by
 * the TestConfigHelper singleton. onCreate calls addMainItems, which adds the fixed info, cleanup,
 * crash and purchase rows and then calls addFileItems to build the option rows, and bindButtons
 * wires the close, Apply and delete buttons. Every edit goes through markChanged or a similar path
 * that flags the row and enables Apply, and Apply's enabled state is the only record of unsaved
 * edits. Apply can first clean SKU caches, then clears banner caches, copies every row into the
 * config on an IO thread, rebuilds the rows and offers a restart that kills the process. Some
 * dialogs (camera orientation, config, mirror, library, preview size, DB integrity, download
 * category) write to the singleton at once instead of waiting for Apply.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.BcNetworkHistory;
import com.cyberlink.youcammakeup.jniproxy.CommonJNI;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PreferenceFiles;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.future.FileDownloadCallback;
import com.pf.common.future.FutureChain;
import com.pf.common.helper.ViewHelper;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkRecord;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.PfCameraFactory;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.WorkManagerTestHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BaseConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.DownloadItemUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.DownloadMoreTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuTestHelper.SkuTestDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DataCleaner;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DeviceUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.build.BuildInfo;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class TestSettingActivity extends BaseFragmentActivity {
    /**
     * Produces folder names with only digits, dashes and underscores, so each feedback export gets
     * its own directory. SimpleDateFormat is not thread-safe, and it is only used from a click
     * handler on the main thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * The option-row fields are reassigned each time addFileItems rebuilds the list, and
     * saveAllPrefs reads their current value or switch state when the user applies.
     */
    private PreferenceView retrieveSkinRecordPref;
    private PreferenceView skinCareScoreInputPref;
    private PreferenceView openingTutorialPref;
    private PreferenceView skuDownloadToastPref;
    private PreferenceView skuDebugInfoToastPref;
    private PreferenceView gcButtonPref;
    private PreferenceView videoConsultFreeButtonPref;
    private PreferenceView videoConsultFrameDumperPref;
    private PreferenceView frameDumperDecodePref;
    private PreferenceView adaptiveCameraFpsPref;
    private PreferenceView webContentDebugPref;
    private PreferenceView makeupCamSaveOriginalPref;
    private PreferenceView acneSaveOriginalPref;
    private PreferenceView videoConsultRequestHdPref;
    private PreferenceView videoConsultProvideHdPref;
    private PreferenceView videoConsultForceCbrPref;
    private PreferenceView downloadMoreMakeupPref;
    private PreferenceView filterLayoutPref;
    private PreferenceView forceGpuBenchmarkPref;
    private PreferenceView printNetworkRequestPref;
    private PreferenceView liveEyeContactPref;

    /**
     * These two flags are set only by the country input dialogs. When either is true, Apply runs
     * the SKU and cache cleanup future before saving.
     */
    private boolean countryOverridden;
    private boolean ipCountryOverridden;
    private View deleteFileBtn;
    /**
     * Apply's enabled state doubles as the dirty flag: markChanged and the input dialogs enable
     * it, a successful save or a file delete disables it, and handleBackPress reads it to warn
     * that edits are being discarded.
     */
    View applyBtn;
    /**
     * This row is null until addMainItems runs, which is why refreshBcServer checks it before use.
     */
    private PreferenceView bcServerPref;
    private PreferenceView forceAdSourcePref;
    private PreferenceView admobMediationPref;
    private PreferenceView bannerMediationPref;
    private PreferenceView advertisingIdPref;
    private PreferenceView cameraLibraryPref;
    private PreferenceView faceOrientationPref;
    private PreferenceView cameraConfigPref;
    private PreferenceView cameraMirrorPref;
    private PreferenceView isTestServerPref;
    private PreferenceView countryPref;
    private PreferenceView forceIpCountryPref;
    private PreferenceView skuBypassDateCheckPref;
    private PreferenceView upgradeFailedPref;
    private PreferenceView dbIntegrityPrefItem;
    private PreferenceView debugLiveFpsPref;
    private PreferenceView consultationFastPassPref;
    private PreferenceView forceCountlyConsultationPref;
    private PreferenceView memoryToastPref;
    private PreferenceView bannerAdUnitItemIdPref;
    private PreferenceView checkingIntervalPref;
    private PreferenceView idleTimePref;

    /**
     * All toggle rows share this listener. PreferenceView.fromSwitch maps the inner switch back to
     * its owning row, so markChanged can put the alert mark on the row and not on the bare switch.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = (v, value) -> markChanged(PreferenceView.fromSwitch(v));
    /**
     * Behaves like switchListener but, when the switch is turned off, also clears the in-memory
     * purchase account and the stored account-hold info straight away, without waiting for Apply.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = (v, value) -> {
        markChanged(PreferenceView.fromSwitch(v));
        if (!value) {
            IAPInfo.getInstance().setAccount(null, null);
            IAPPreferences.setAccountHoldInfo(null);
        }
    };
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onBackPressed();
        }
    };

    /**
     * Apply runs an async chain and saves only after the chain's future completes, so any
     * country-related cache cleanup finishes before the new settings are written.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            buildChain().addCallback(new FileDownloadCallback<Object>() {
                @Override
                public void onDone() {
                    applyAndDisable();
                }
            });
        }

        // An immediate null future stands in when neither country was overridden, so both cases
        // share the same transform and callback path. CallingThread.ANY lets the banner cleanup
        // run on whichever thread completes the first future.
        private FutureChain<?> buildChain() {
            return FutureChain
                .from(countryOverridden || ipCountryOverridden
                   ? CountryPickerActivity.cleanSkuAndCaches()
                   : Futures.immediateFuture(null))
                .transform((Function<Object, Object>) ignored -> prepareApply(ignored), CallingThread.ANY);
        }

        // Drops the launcher banner caches and every banner held by BannerUtils, so banner data
        // fetched under the old settings is not kept. The null return only satisfies the Function
        // signature.
        private Object prepareApply(final Object ignored) {
            clearLauncherBannerCaches();
            BannerUtils.clearAll();
            return null;
        }

        // The save is asynchronous. Disabling Apply straight away blocks a second click while it
        // runs and stops handleBackPress from reporting the edits as discarded.
        private void applyAndDisable() {
            saveAndReload();
            applyBtn.setEnabled(false);
        }
    };

    private final View.OnClickListener deleteFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDeleteFile();
        }
    };

    /**
     * Resets the sample catalog before wiping the app data through DataCleaner. The call is
     * synchronous on the main thread.
     */
    private final View.OnClickListener clearDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SampleCatalog.reset();
            DataCleaner.clearAllData();
        }
    };

    private final View.OnClickListener dumpLauncherBannerClickListener = this::showCacheDialog;
    /**
     * Collects the same files a feedback report would attach, using the export option, and copies
     * them into a new folder named with the current time under the test export directory. Entries
     * that are null, have an empty path or point to a missing file are skipped. A null feedback,
     * an empty file list or any thrown error shows the same error toast.
     */
    private final View.OnClickListener exportFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final NetworkFeedback.FeedbackConfig info = Globals.getFeedbackConfig();
                final NetworkFeedback.FeedbackData feedback =
                    PreviewFeedbackActivity.prepareFeedback(
                        new PreviewFeedbackActivity.Options.Builder().setForExport(true).build(), info);
                if (feedback == null || CollectionUtils.isEmpty(feedback.files)) {
                    ToastUtils.showLong("Export error!");
                    return;
                }

                final File out = new File(TestConfigHelper.exportDir, dateFormat.format(new Date()));
                if (!out.exists()) {
                    out.mkdirs();
                }
                for (final NetworkFile.FileInfo file : feedback.files) {
                    if (file != null && !TextUtils.isEmpty(file.path)) {
                        final File srcFile = new File(file.path);
                        if (srcFile.exists()) {
                            final File destFile = new File(out, srcFile.getName());
                            FileUtil.copy(srcFile, destFile);
                        }
                    }
                }
                ToastUtils.showLong("Export successful, " + out);
            }
            catch (final Throwable e) {
                ToastUtils.showLong("Export error!");
            }
        }
    };

    /**
     * Releases the database through DatabaseAccessor and then shows the exported toast. The toast
     * is shown whatever the release call did.
     */
    private final View.OnClickListener exportDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatabaseAccessor.releaseDatabase();
            ToastUtils.show((CharSequence) "Database exported!");
        }
    };

    /**
     * Makes the app crash in Java code on purpose, for testing crash reporting.
     */
    private final View.OnClickListener javaCrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.JAVA.trigger();
        }
    };

    /**
     * Same as above, but triggers the crash in native code.
     */
    private final View.OnClickListener cCrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.C.trigger();
        }
    };

    /**
     * Runs the cache wipe on the IO scheduler behind a busy overlay. Both the success path and the
     * error path close the session, so the overlay cannot stay up. On success, a dialog asks the
     * user to restart the app.
     */
    private final View.OnClickListener clearInternalDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BusySession busySession = createSession(0L, 0);
            addDisposable(
                DataCleaner.clearAllCachesAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            busySession.close();
                            new AlertDialog.Builder(TestSettingActivity.this)
                                .setMessage(R.string.test_setting_restart_app)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .show();
                        }
                    }, error -> {
                        busySession.close();
                        Log.e("TestSettingActivity", "clearAllCachesAsync", error);
                        ToastUtils.showLong("Clear internal data failed!");
                    }));
        }

    };

    /**
     * These handlers are plain method references. The static ones ignore the clicked view.
     */
    private final View.OnClickListener clearIabClickListener = TestSettingActivity::clearIab;
    private final View.OnClickListener consumeProClickListener = TestSettingActivity::consumeProPurchase;
    private final View.OnClickListener paymentFailedClickListener = this::showPaymentFailed;
    private final View.OnClickListener paymentSuccessClickListener = this::showPaymentSuccess;
    /**
     * The position in this list stands for the stored face-detection rotation: index i means i*90
     * degrees, and index 4 ("Auto") is stored as -1. For example, 270 maps to index 3, and -1
     * shows as Auto.
     */
    private final List<String> orientationOptions = ImmutableList.of(
        "0", "90", "180", "270", "Auto"
    );
    /**
     * The index is (front ? 0 : 4) + orientation/90, and the last entry means no camera config is
     * stored. For example, rear at 180 degrees is 4 + 2 = 6, shown as "Rear, 180°".
     */
    private final List<String> cameraConfigOptions = ImmutableList.of(
        "Front, 0\u00b0", "Front, 90\u00b0", "Front, 180\u00b0", "Front, 270\u00b0",
        "Rear, 0\u00b0", "Rear, 90\u00b0", "Rear, 180\u00b0", "Rear, 270\u00b0",
        "Use CameraInfo"
    );
    /**
     * The selected index is stored unchanged as the camera mirror setting, and the stored int is
     * used directly as an index into this list when the row is built.
     */
    private final List<String> mirrorOptions = ImmutableList.of(
        "Use Brand Setting",
        "No flip",
        "Flip portrait",
        "Flip landscape"
    );
    private final View.OnClickListener countryClickListener = this::editCountry;
    private final View.OnClickListener ipCountryClickListener = this::editIpCountry;
    /**
     * Edits the test banner ad unit item id. On OK, the launcher banner caches are cleared right
     * away, and the new text waits in the row until saveAllPrefs writes it on Apply.
     */
    private final View.OnClickListener bannerAdUnitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new AlertDialog.Builder(TestSettingActivity.this)
                .enableInput().useInputStyle()
                .setMessage((CharSequence) "Input Test Banner AD Unit Item ID:")
                .setInputText(TestConfigHelper.getInstance().getBannerAdUnitItemId())
                .setSingleLine(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int whichButton, String text) {
                        applyBtn.setEnabled(true);
                        clearLauncherBannerCaches();
                        bannerAdUnitItemIdPref.setValue(text);
                        if (v instanceof PreferenceView) {
                            ((PreferenceView) v).setAlert(true);
                        }
                    }
                }).show();
        }
    };
    /**
     * Takes the device status checking interval as free text and stores it as a string on Apply,
     * with no numeric check. The cast assumes the clicked view is the PreferenceView row.
     */
    private final View.OnClickListener checkingIntervalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new AlertDialog.Builder(TestSettingActivity.this)
                .enableInput().useInputStyle()
                .setMessage(R.string.test_setting_set_device_status_checking_interval)
                .setInputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())
                .setSingleLine(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int whichButton, String text) {
                        applyBtn.setEnabled(true);
                        checkingIntervalPref.setValue(text);
                        ((PreferenceView) v).setAlert(true);
                    }
                })
                .show();
        }
    };
    /**
     * Same input flow as the checking interval, this time for the device status dialog idle time.
     * The text is persisted by saveAllPrefs.
     */
    private final View.OnClickListener idleTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new AlertDialog.Builder(TestSettingActivity.this)
                .enableInput().useInputStyle()
                .setMessage(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                .setInputText(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime())
                .setSingleLine(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int whichButton, String text) {
                        applyBtn.setEnabled(true);
                        idleTimePref.setValue(text);
                        ((PreferenceView) v).setAlert(true);
                    }
                })
                .show();
        }
    };
    private final View.OnClickListener deviceInfoClickListener = this::checkDeviceYearClass;
    private final View.OnClickListener bcExpertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.startExpertSetting((Context) TestSettingActivity.this);
        }
    };

    /**
     * Reads the current server choice once, when the dialog opens, and on OK switches to the other
     * one. This skips Apply: restartApp saves the flag and kills the process, so other pending row
     * edits are lost.
     */
    private final View.OnClickListener serverUrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isTestServer = YMKNetworkAPI.isTestServer();
            new AlertDialog.Builder(TestSettingActivity.this)
                .setTitle(isTestServer ?
                   R.string.test_setting_switch_to_production_title :
                   R.string.test_setting_switch_to_testing_title)
                .setMessage(isTestServer ?
                   R.string.test_setting_switch_to_production :
                   R.string.test_setting_switch_to_testing)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BannerUtils.clearAll();
                        restartApp(!isTestServer);
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
        }
    };

    /**
     * Opens the library's server switcher and passes refreshRunnable, so the BC server row can be
     * refreshed once a new server is chosen.
     */
    private final View.OnClickListener bcServerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BcLib.showServerSwitcher(TestSettingActivity.this, refreshRunnable);
        }
    };
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBcServer();
        }
    };
    /**
     * Opens the preference viewer on three named preference namespaces.
     */
    private final View.OnClickListener preferenceReaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ArrayList<String> namespaces = new ArrayList<>();
            namespaces.add("YOUCAMMAKEUP_ANDROID_SETTING");
            namespaces.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            namespaces.add("BeautyCircle");
            Intents.startPreferenceReader(TestSettingActivity.this, namespaces);
        }
    };

    /**
     * Merges two histories into one raw list: all NetTask records first, then the BC network
     * records when there are any. The list is left untyped because it mixes the two record
     * sources.
     */
    private final View.OnClickListener networkHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ArrayList histories = new ArrayList<>();
            histories.addAll(NetTask.getHistory().values());
            final ArrayList<NetworkRecord> bcNetworkHistory = BcNetworkHistory.getRecords();
            if (!CollectionUtils.isEmpty(bcNetworkHistory)) {
                histories.addAll(bcNetworkHistory);
            }
            Intents.startNetworkHistory(TestSettingActivity.this, histories);
        }
    };
    /**
     * The preselected index comes from the row's text. indexOf gives -1 when the stored value is
     * not one of these four entries. A choice only changes the row and marks it changed;
     * saveAllPrefs stores it.
     */
    private final View.OnClickListener forceAdSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> entries = new ArrayList<>();
            entries.add("Auto");
            entries.add("Native Ad");
            entries.add("Banner Ad");
            entries.add("None");
            final int index = entries.indexOf(forceAdSourcePref.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(entries, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        setForceAdSource(entries.get(which));
                        markChanged(view);
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_force_ad_source)
                .show();
        }
    };
    /**
     * Same single-choice flow as the ad source dialog, over four mediation options, kept in the
     * admob mediation row until Apply.
     */
    private final View.OnClickListener admobMediationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> entries = new ArrayList<>();
            entries.add("Auto");
            entries.add("Google");
            entries.add("InMobi");
            entries.add("Adx");
            final int index = entries.indexOf(admobMediationPref.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(entries, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        setAdmobSource(entries.get(which));
                        markChanged(view);
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_force_admob_mediation_source)
                .show();
        }
    };
    /**
     * Same single-choice flow, with three banner mediation options.
     */
    private final View.OnClickListener bannerMediationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> entries = new ArrayList<>();
            entries.add("Auto");
            entries.add("Google");
            entries.add("Adx");
            final int index = entries.indexOf(bannerMediationPref.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(entries, index, (dialog1, which) -> applyBannerSource(
                    entries, view, dialog1, which))
                .setTitle(R.string.test_setting_force_banner_mediation_source)
                .show();
        }

        // Puts the chosen entry on the banner mediation row, flags it for Apply and closes the
        // dialog.
        private void applyBannerSource(
            List<String> entries,
            View view,
            DialogInterface dialog,
            int which
        ) {
            setBannerSource(entries.get(which));
            markChanged(view);
            dialog.dismiss();
        }
    };
    private final View.OnClickListener clearLauncherBannerClickListener
        = TestSettingActivity::clearLauncherBanner;

    /**
     * Each click deletes the earlier dump folder, recreates it and copies every preference file
     * into it. A file that fails to copy is logged and skipped. When PreferenceFiles.list returns
     * null, the existing dump is left untouched.
     */
    private final View.OnClickListener dumpPreferencesClickListener = new View.OnClickListener() {
        private final File prefsDir = new File(IO.appendSeparator(BaseConfigHelper.exportDir) + "shared_prefs");

        @Override
        public void onClick(View v) {
            final File[] prefFiles = PreferenceFiles.list();
            if (prefFiles != null) {
                FileUtil.delete(prefsDir);
                prefsDir.mkdirs();

                for (File prefFile : prefFiles) {
                    final File target = new File(prefsDir, prefFile.getName());
                    try {
                        Files.copy(prefFile, target);
                    }
                    catch (Throwable e) {
                        Log.e("TestSettingActivity", "onDumpPreferencesButtonClick", e);
                    }
                }
            }
        }
    };

    private final View.OnClickListener skuTestingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new SkuTestDialog(TestSettingActivity.this).show();
        }
    };

    private final View.OnClickListener pfWorkManagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WorkManagerTestHelper.showTestDialog(TestSettingActivity.this);
        }
    };

    /**
     * Keeps its entries and selection between the build and the dialog callback. Both are rebuilt
     * on every click, so each dialog shows the camera's current sizes.
     */
    private final View.OnClickListener cameraPreviewSizeClickListener = new View.OnClickListener() {
        private List<String> previewSizeEntries;
        private int selectedIndex = -1;

        // Lists the camera sizes that are also encoding profiles as "WxH" and records where the
        // configured size appears. Shifting the index by one and inserting "Disabled" at 0 keeps
        // indices aligned with the shown list. For example, a configured size at position 2
        // becomes 3, and no match (-1) becomes 0, which selects Disabled.
        private void loadPreviewSizes() {
            this.selectedIndex = -1;
            this.previewSizeEntries = new ArrayList<>();

            final List<Point> profiles = toPointList(supportedPreviewSizes2());
            for (int i = 0; i < profiles.size(); ++i) {
                final Point profile = profiles.get(i);
                this.previewSizeEntries.add(
                    String.format(Locale.US, "%dx%d", profile.x, profile.y));
                if (profile.x == TestConfigHelper.getInstance().getCameraPreviewWidth()
                    && profile.y == TestConfigHelper.getInstance().getCameraPreviewHeight()) {
                    selectedIndex = i;
                }
            }
            this.selectedIndex++;
            this.previewSizeEntries.add(0, "Disabled");
        }

        // Opens the camera chosen by CameraUtils.getCameraId(1) only long enough to read its
        // supported preview sizes. The finally block releases the camera even after the list has
        // been returned. Any failure, such as the camera being busy, is logged and gives an empty
        // list.
        private Iterable<Camera.Size> supportedPreviewSizes2() {
            Camera camera = null;
            final int cameraId = CameraUtils.getCameraId(1);
            try {
                camera = Camera.open(cameraId);
                final Camera.Parameters parameters = camera.getParameters();
                return parameters.getSupportedPreviewSizes();
            }
            catch (final Throwable e) {
                Log.e("TestSettingActivity", "onCameraPreviewSizeClick", e);
            }
            finally {
                if (camera != null) {
                    try {
                        camera.release();
                    }
                    catch (final Exception e) {
                        Log.e("TestSettingActivity", "onCameraPreviewSizeClick::release", e);
                    }
                }
            }
            return Collections.emptyList();
        }

        // Keeps the camera's size order but drops any size that is not an encoding profile. Point
        // equality compares x and y, so set membership matches on width and height.
        private List<Point> toPointList(final Iterable<Camera.Size> sizes) {
            return FluentIterable
                .from(sizes)
                .transform(size -> toPoint(size))
                .filter(Predicates.in(supportedProfiles()))
                .toList();
        }

        private Point toPoint(final Camera.Size size) {
            ViewHelper.checkNotNull(size);
            return new Point(size.width, size.height);
        }

        // The set of width and height pairs across every encoding profile, used as the filter for
        // camera sizes.
        private Collection<Point> supportedProfiles() {
            return FluentIterable
                .from(LiveMakeupBenchmark.EncodingProfile.values())
                .transform(profile -> profileToPoint(profile))
                .toSet();
        }

        private Point profileToPoint(final LiveMakeupBenchmark.EncodingProfile profile) {
            ViewHelper.checkNotNull(profile);
            return new Point(profile.width, profile.height);
        }

        // Choosing 0 stores 0x0, meaning disabled. Any other choice splits its "WxH" label back
        // into two ints, so "1280x720" stores width 1280 and height 720. These are written to the
        // config at once, and the row shows no value.
        @Override
        public void onClick(final View view) {
            loadPreviewSizes();
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(previewSizeEntries, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        markChanged(view);
                        applyBtn.setEnabled(true);
                        if (which == 0) {
                            TestConfigHelper.getInstance().setCameraPreviewSize(0, 0);
                        }
                        else if (which > 0) {
                            final String[] profile = previewSizeEntries
                                .get(which).split("x");
                            TestConfigHelper.getInstance()
                                .setCameraPreviewSize(Integer.parseInt(profile[0]), Integer.parseInt(profile[1]));
                        }
                        // A negative index keeps the earlier selection, so the next dialog still
                        // preselects a valid row.
                        selectedIndex = which < 0 ? selectedIndex : which;
                        ToastUtils.showResource(R.string.test_setting_camera_preview_size_hint);
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_camera_preview_size)
                .show();
        }
    };

    private final View.OnClickListener photoOutputSizeClickListener = this::openPhotoOutputSize;
    private final View.OnClickListener advertisementInfoClickListener = this::openAdvertisementInfo;
    private final View.OnClickListener contentVersionClickListener = this::openContentVersion;
    private final View.OnClickListener showAllCameraInfoClickListener = this::showAllCameraInfo;
    private final View.OnClickListener downloadMoreMakeupClickListener = this::chooseMakeupCategory;
    /**
     * Holds the display names in enum order. The DB integrity row shows one of these names, and
     * DBIntegrity.parse turns it back into the enum.
     */
    private final List<String> dbIntegrityOptions = FluentIterable
        .from(TestConfigHelper.DBIntegrity.values())
        .transform(TestSettingActivity::integrityName)
        .toList();
    private final View.OnClickListener dbIntegrityClickListener = this::chooseDbIntegrity;
    private final List<String> cameraLibraryOptions = ImmutableList.of("Camera1", "Camera2");
    /**
     * The alive check stops the shade finder from launching after this activity has gone. In
     * addMainItems the row wraps it once more with the click guard.
     */
    private final View.OnClickListener shadeGroupClickListener =
        ActivityGuard.wrap(ActivityUtils.aliveCheck(this), (View.OnClickListener) this::openShadeGroupFinder);

    /**
     * addMainItems must run before bindButtons only in the sense that rows are built first. No
     * listener touches applyBtn until a click, and by then bindButtons has assigned it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("TEST_SETTING", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        addMainItems();
        bindButtons();
    }

    /**
     * refreshStatus depends on advertisingIdPref and deleteFileBtn, both set in onCreate. The BC
     * server row is refreshed too, since the switcher may have changed it while the app was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setCurrentPage((String) null);
        Log.d("TEST_SETTING", "onResume");
        refreshStatus();
        refreshBcServer();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("testSettingPage");
        super.onPause();
    }

    /**
     * An enabled Apply button means there are row edits that have not been saved. They are dropped
     * with a toast, and the activity finishes.
     */
    @Override
    public void handleBackPress() {
        if (applyBtn.isEnabled()) {
            ToastUtils.show((CharSequence) "Did not write file, change discard !!!");
        }
        finish();
        super.handleBackPress();
    }

    @SuppressWarnings("checkstyle:MethodLength")
    private void addMainItems() {
        Log.d("TEST_SETTING", "updateUiStatus");
        TestConfigHelper.getInstance().reload();

        // These layout buttons share listeners with rows added below, so both entry points do the
        // same thing.
        findViewById(R.id.clearDataBtn).setOnClickListener(clearDataClickListener);
        findViewById(R.id.exportDatabaseBtn).setOnClickListener(exportDbClickListener);
        findViewById(R.id.deviceInfoBtn).setOnClickListener(deviceInfoClickListener);
        findViewById(R.id.networkHistoryBtn).setOnClickListener(networkHistoryClickListener);

        final LinearLayout infoList = (LinearLayout) findViewById(R.id.info_list);
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_build_version)
            .setValue(BuildInfo.getVersionName() + " (" + BuildInfo.getBuildNumber() + ")")
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_server_url)
            .setOnClickListener(serverUrlClickListener)
            .setShowArrow(true)
            .setValue(YMKNetworkAPI.getServerUrl())
            .build());
        // The row is kept in a field so refreshBcServer can update its value after a server
        // switch.
        infoList.addView(
            bcServerPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_bc_server)
            .setOnClickListener(bcServerClickListener)
            .setValue(BcLib.getBcServer())
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_bc_expert)
            .setOnClickListener(bcExpertClickListener)
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_preference_reader)
            .setOnClickListener(preferenceReaderClickListener)
            .build());
        // The value is left empty here and filled by refreshStatus on each resume.
        infoList.addView(
            advertisingIdPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_advertising_id)
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_title_skincare_intro)
            .setValue(PreferenceHelper.getSkinCareIntroState().getName())
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_title_photo_output_size)
            .setOnClickListener(photoOutputSizeClickListener)
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_advertisement_info)
            .setOnClickListener(advertisementInfoClickListener)
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_content_version_info)
            .setOnClickListener(contentVersionClickListener)
            .build());
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_show_all_camera_info)
            .setOnClickListener(showAllCameraInfoClickListener)
            .build());
        // Shows the native pointer width reported through JNI, for example 64 on a 64-bit runtime.
        infoList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_native_pointer_size)
            .setValue(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits()))
            .build());
        infoList.addView(
                new PreferenceItem(this)
                        .setTitle(R.string.test_setting_shade_group_finder)
                        .setOnClickListener(getClickGuard().wrap(shadeGroupClickListener))
                        .build());
        final LinearLayout cleanList = (LinearLayout) findViewById(R.id.clean_list);
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_clear_data)
            .setOnClickListener(clearDataClickListener)
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_clear_internal_data)
            .setOnClickListener(ActivityGuard.wrap(ActivityGuard.forActivity(this), clearInternalDataClickListener))
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_clear_launcher_banner_cache)
            .setOnClickListener(clearLauncherBannerClickListener)
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_export_db)
            .setOnClickListener(exportDbClickListener)
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_dump_preferences)
            .setOnClickListener(dumpPreferencesClickListener)
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_export_feedback)
            .setOnClickListener(exportFeedbackClickListener)
            .build());
        cleanList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_dump_launcher_banner)
            .setOnClickListener(dumpLauncherBannerClickListener)
            .build());
        LinearLayout makeberHotList = (LinearLayout) findViewById(R.id.hot_list);
        makeberHotList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_make_java_crash)
            .setOnClickListener(javaCrashClickListener)
            .build());
        makeberHotList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_make_c_crash)
            .setOnClickListener(cCrashClickListener)
            .build());
        makeberHotList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_sku_testing)
            .setOnClickListener(skuTestingClickListener)
            .build());
        {
            final ZoomLevelClickListener zoomLevelClickListener = new ZoomLevelClickListener();
            if (zoomLevelClickListener.loadZoomLevels()) {
                makeberHotList.addView(
                    new PreferenceItem(this)
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .setOnClickListener(zoomLevelClickListener)
                    .build());
            }
        }
        makeberHotList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_pfworkmanager_test)
            .setOnClickListener(pfWorkManagerClickListener)
            .build());
        // CategoryType.valueOf throws IllegalArgumentException if the stored category is not one
        // of the enum's constant names.
        makeberHotList.addView(
            downloadMoreMakeupPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_download_more_makeup)
            .setOnClickListener(downloadMoreMakeupClickListener)
            .setValue(CategoryType.valueOf(TestConfigHelper.getInstance().getStoreDownloadCategory()).toString())
            .build());
        // The purchase rows use the base builder. PreferenceItem adds no behavior, so the rows
        // look the same either way.
        LinearLayout eventLayout = (LinearLayout) findViewById(R.id.iap_list);
        eventLayout.addView(
            new PreferenceView.Builder(this)
            .setTitle(R.string.test_setting_payment_unsuccessful_dialog)
            .setOnClickListener(paymentFailedClickListener)
            .build());
        eventLayout.addView(
            new PreferenceView.Builder(this)
            .setTitle(R.string.test_setting_payment_successful_dialog)
            .setOnClickListener(paymentSuccessClickListener)
            .build());
        addFileItems();
    }

    @SuppressWarnings("checkstyle:MethodLength")
    private void addFileItems() {
        TestConfigHelper.getInstance().reload();
        final LinearLayout settingFileList = (LinearLayout) findViewById(R.id.setting_file_list);
        settingFileList.removeAllViews();

        {
            // The stored library int indexes the two-entry list directly, so a value outside 0 to
            // 1 makes get throw.
            final int item = TestConfigHelper.getInstance().getCameraLibrary();
            settingFileList.addView(
                cameraLibraryPref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_camera_library)
                .setOnClickListener(new CameraLibraryClickListener())
                .setValue(cameraLibraryOptions.get(item))
                .build());
        }

        {
            final int rotation = TestConfigHelper.getInstance().getCameraOrientation();
            // A negative rotation means Auto (index 4). Otherwise integer division picks the
            // entry: 180 gives 2, and a value of 100 would truncate to 1.
            final int item = rotation < 0 ? 4 : rotation / 90;
            settingFileList.addView(
                faceOrientationPref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_face_detection_orientation)
                .setOnClickListener(new FaceOrientationClickListener())
                .setValue(String.valueOf(orientationOptions.get(item)))
                .build());
        }

        {
            final int item = cameraConfigIndex(TestConfigHelper.getInstance().getCameraConfig());
            settingFileList.addView(
                cameraConfigPref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_camera_config)
                .setOnClickListener(new CameraConfigClickListener())
                .setValue(String.valueOf(cameraConfigOptions.get(item)))
                .build());
        }

        // The stored mirror int is used as a direct index into the four mirror options.
        settingFileList.addView(
            cameraMirrorPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_camera_mirror)
            .setOnClickListener(new CameraMirrorClickListener())
            .setValue(mirrorOptions.get(TestConfigHelper.getInstance().getCameraMirror()))
            .build());
        settingFileList.addView(
            forceAdSourcePref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_ad_source)
            .setOnClickListener(forceAdSourceClickListener)
            .setValue(TestConfigHelper.getInstance().getForceAdSource())
            .build());
        settingFileList.addView(
            admobMediationPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_admob_mediation_source)
            .setOnClickListener(admobMediationClickListener)
            .setValue(TestConfigHelper.getInstance().getForceAdmobMediationSource())
            .build());
        settingFileList.addView(
            bannerMediationPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_banner_mediation_source)
            .setOnClickListener(bannerMediationClickListener)
            .setValue(TestConfigHelper.getInstance().getForceBannerMediationSource())
            .build());
        // This row shows no value. The preview size dialog works out and marks the current size
        // itself.
        settingFileList.addView(
            new PreferenceItem(this)
            .setTitle(R.string.test_setting_camera_preview_size)
            .setOnClickListener(cameraPreviewSizeClickListener)
            .build());
        settingFileList.addView(
            countryPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_country)
            .setOnClickListener(countryClickListener)
            .setValue(TestConfigHelper.getInstance().getCountry())
            .build());
        settingFileList.addView(
            forceIpCountryPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_ip_country)
            .setOnClickListener(ipCountryClickListener)
            .setValue(TestConfigHelper.getInstance().getForceIpCountry())
            .build());
        settingFileList.addView(
            bannerAdUnitItemIdPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_banner_ad_unit_item_id)
            .setOnClickListener(bannerAdUnitClickListener)
            .setValue(TestConfigHelper.getInstance().getBannerAdUnitItemId())
            .build());
        settingFileList.addView(
            checkingIntervalPref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_set_device_status_checking_interval)
                .setOnClickListener(checkingIntervalClickListener)
                .setValue(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())
                .build());
        settingFileList.addView(
            idleTimePref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                .setOnClickListener(idleTimeClickListener)
                .setValue(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime())
                .build());
        // Unlike most switches, this one reads the live server state from YMKNetworkAPI.
        // saveAllPrefs writes it back through setUseTestServer.
        settingFileList.addView(
            isTestServerPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_is_test_server)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(YMKNetworkAPI.isTestServer())
            .build());
        settingFileList.addView(
            skuBypassDateCheckPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_sku_bypass_date_check)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isSkuBypassDateCheck())
            .build());
        settingFileList.addView(
            upgradeFailedPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_test_upgrade_failed)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isTestUpgradeFailed())
            .build());
        // The row shows the enum's display name, and saveAllPrefs parses that text back into
        // DBIntegrity.
        settingFileList.addView(
            dbIntegrityPrefItem = new PreferenceItem(this)
            .setTitle(R.string.test_setting_test_db_integrity)
            .setOnClickListener(dbIntegrityClickListener)
            .setValue(TestConfigHelper.getInstance().getTestDbIntegrity().displayName)
            .build());
        settingFileList.addView(
                debugLiveFpsPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_debug_live_fps)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isDebugLiveFps())
                        .build());
        settingFileList.addView(
            consultationFastPassPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_consultation_fast_pass)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isPassConsultationLimitation())
            .build());
        settingFileList.addView(
            forceCountlyConsultationPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_send_consultation_countly_event)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isForceSendConsultationCountlyEvent())
            .build());
        settingFileList.addView(
            memoryToastPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_enable_memory_toast)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isEnableMemoryWatcher())
            .build());
        settingFileList.addView(
            retrieveSkinRecordPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_enable_retrieve_skin_record)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isEnableRetrieveSkincare())
            .build());
        settingFileList.addView(
            skinCareScoreInputPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_enable_skin_care_score_input_dialog)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog())
            .build());
        settingFileList.addView(
            openingTutorialPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_enable_opening_tutorial)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isEnableForceOpeningTutorial())
            .build());
        settingFileList.addView(
            skuDownloadToastPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_show_sku_download_toast)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isShowSkuDownloadToast())
            .build());
        settingFileList.addView(
            skuDebugInfoToastPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_show_sku_debug_info_toast)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isShowSkuDebugInfo())
            .build());
        settingFileList.addView(
            gcButtonPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_enable_gc_button)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isEnableGcButton())
            .build());
        settingFileList.addView(
                videoConsultFreeButtonPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_is_video_consultation_free_button)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isVideoConsultationFreeMode())
                        .build());
        settingFileList.addView(
                videoConsultFrameDumperPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_enable_video_consult_frame_dumper)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isEnableVideoConsultFrameDumper())
                        .build());
        settingFileList.addView(
                frameDumperDecodePref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_enable_video_consult_frame_dumper_decode)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isEnableVideoConsultFrameDumperDecode())
                        .build());
        settingFileList.addView(
                adaptiveCameraFpsPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_enable_adaptive_camera_fps_by_qvi)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isEnableAdaptiveCameraFpsByQvi())
                        .build());
        settingFileList.addView(
                webContentDebugPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_web_content_debug)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isWebContentDebug())
                        .build());
        settingFileList.addView(
            makeupCamSaveOriginalPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_enable_makeup_cam_save_original_photo)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto())
            .build());
        settingFileList.addView(
            acneSaveOriginalPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_acne_save_original_photo)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isAcneSaveOriginalPhoto())
            .build());
        settingFileList.addView(
            videoConsultProvideHdPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_video_consult_provide_hd)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isVideoConsultProvideHd())
            .build());
        settingFileList.addView(
            videoConsultRequestHdPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_video_consult_request_hd)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isVideoConsultRequestHd())
            .build());
        settingFileList.addView(
            videoConsultForceCbrPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_video_consult_force_cbr)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isVideoConsultForceCbr())
            .build());
        settingFileList.addView(
            filterLayoutPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_filter_layout)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isFilterLayoutByConsole())
            .build());
        settingFileList.addView(
            forceGpuBenchmarkPref = new PreferenceItem(this)
            .setTitle(R.string.test_setting_force_gpu_benchmark)
            .setOnCheckedChangeListener(switchListener)
            .setChecked(TestConfigHelper.getInstance().isForceGpuBenchmark())
            .build()
        );
        // This switch reads its starting state from NetworkTaskManager, not from the test config.
        // saveAllPrefs stores it in the config.
        settingFileList.addView(
            printNetworkRequestPref = new PreferenceItem(this)
                .setTitle(R.string.test_setting_print_network_request)
                .setOnCheckedChangeListener(switchListener)
                .setChecked(NetworkTaskManager.isPrintRequest())
                .build()
        );
        settingFileList.addView(
                liveEyeContactPref = new PreferenceItem(this)
                        .setTitle(R.string.test_setting_enable_live_eye_contact_intensity)
                        .setOnCheckedChangeListener(switchListener)
                        .setChecked(TestConfigHelper.getInstance().isLiveEyeContactIntensityEnabled())
                        .build()
        );
    }

    /**
     * Apply starts disabled, so it only lights up after an edit and can warn on back press.
     */
    private void bindButtons() {
        findViewById(R.id.closeTestSettingBtn).setOnClickListener(backClickListener);

        applyBtn = findViewById(R.id.testSettingApplyBtn);
        applyBtn.setOnClickListener(applyClickListener);
        applyBtn.setEnabled(false);

        deleteFileBtn = findViewById(R.id.deleteFileBtn);
        deleteFileBtn.setOnClickListener(deleteFileClickListener);
    }

    /**
     * Reloads the config and enables the delete button only when a setting file exists. The
     * advertising id shown here is later copied into the test config by saveAllPrefs.
     */
    private void refreshStatus() {
        TestConfigHelper.getInstance().reload();
        advertisingIdPref.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());
        boolean hasTestFiles = TestConfigHelper.getInstance().hasSettingFile();
        deleteFileBtn.setEnabled(hasTestFiles);
    }

    /**
     * Writes one ad config as indented text, where each extra pair of dashes is one level deeper:
     * the ad unit fields first, then each banner under its list index, as in "----[0]". It returns
     * the same builder, so calls can be chained.
     */
    private static final StringBuilder appendAdUnit(AdConfig adConfig, StringBuilder sb) {
        sb.append("--AdUnit" + '\n');
        AdConfig.AdUnit adUnit = adConfig.getAdUnit();
        sb.append("----adUnitID=" + adUnit.getAdUnitID() + '\n');
        sb.append("----rotationPeriod=" + adUnit.getRotationPeriod() + '\n');
        sb.append("----adUnitVersion=" + adUnit.getAdUnitVersion() + '\n');
        sb.append("----maxDisplayCount=" + adUnit.getMaxDisplayCount() + '\n');

        sb.append("--Banners" + '\n');
        final List<AdConfig.Banner> banners = adConfig.getBanners();
        for (int j = 0; j < banners.size(); ++j) {
            final AdConfig.Banner banner = banners.get(j);
            sb.append("----[" + j + "]" + '\n');
            sb.append("------adUnitItemID=" + banner.getAdUnitItemID() + '\n');
            sb.append("------endDate=" + banner.getEndDate() + '\n');
            sb.append("------rotationMS=" + banner.getRotationMS() + '\n');
            sb.append("------adImageURL=" + banner.getAdImageURL() + '\n');
            sb.append("------lastModified=" + banner.getLastModified() + '\n');
            sb.append("------type=" + banner.getType() + '\n');
            sb.append("------actionURL=" + banner.getActionURL() + '\n');
            sb.append("------maxAppVersion=" + banner.getMaxAppVersion() + '\n');
            sb.append("------minAppVersion=" + banner.getMinAppVersion() + '\n');
        }
        return sb;
    }

    /**
     * Shows a readable dump of the launcher banner state: the last seen id, the racing flag, and
     * the first ad config parsed from each non-empty cache. Gson is set to serialize nulls. The
     * Copy Raw button copies the unparsed JSON of both caches.
     */
    private void showCacheDialog(final View v) {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        final StringBuilder sb = new StringBuilder();
        sb.append("LauncherBannerLastSeenId=" + PreferenceHelper.getLauncherBannerLastSeenId() + '\n');
        sb.append("isRacingMode=" + PreferenceHelper.isRacingMode() + '\n');
        sb.append('\n');
        // The brand preference decides which current-cache key is read. The next cache always uses
        // the same key.
        final String current  = (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()
                                 ? BannerAdUnitCache.BRAND_CURRENT
                                 : BannerAdUnitCache.CURRENT).read();
        if (!TextUtils.isEmpty(current)) {
            AdConfig adConfig =
                gson.fromJson(current, CategoryListResponse.class).getResult().get(0);
            sb.append("Current Cache" + '\n');
            appendAdUnit(adConfig, sb);
            sb.append('\n');
        }
        final String next = BannerAdUnitCache.NEXT.read();
        if (!TextUtils.isEmpty(next)) {
            AdConfig adConfig =
                gson.fromJson(next, CategoryListResponse.class).getResult().get(0);
            sb.append("Next Cache" + '\n');
            appendAdUnit(adConfig, sb);
            sb.append('\n');
        }
        // The raw text includes both caches whether or not they were parsed, so an empty or absent
        // cache still appears under its heading.
        final String rawJson = "Current Cache" + '\n' + current + '\n'
                               + "Next Cache" + '\n' + next + '\n';
        new AlertDialog.Builder(this)
            .setMessage((CharSequence) sb.toString())
            .setNeutralButton("Copy Raw", (dialog, which) -> copyRawToClipboard(rawJson, dialog, which))
            .setContentLayout(R.layout.pf_alert_dialog_android_style_no_title_scrollable)
            .show();
    }

    /**
     * Puts the text on the clipboard with no label and shows it in a toast as confirmation.
     * checkNotNull fails fast if the clipboard service is missing.
     */
    private void copyRawToClipboard(String param, DialogInterface dialog, int which) {
        ClipboardManager clipboard = ViewHelper.checkNotNull((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
        ClipData clip = ClipData.newPlainText(null, param);
        clipboard.setPrimaryClip(clip);
        ToastUtils.show((CharSequence) param);
    }

    /**
     * Saves only the server flag, clears caches, runs exit preparation and kills its own process.
     * The long sleep keeps this thread from going on while the kill takes effect, so nothing after
     * it runs in normal use.
     */
    private void restartApp(boolean isTestServer) {
        final TestConfigHelper prefs = TestConfigHelper.getInstance();
        prefs.setUseTestServer(isTestServer);
        prefs.save();
        DataCleaner.clearAllCaches();
        new ToastUtils.ToastBuilder()
            .longDuration().setText(AppContext.get().getResources().getText(R.string.common_done)).show();
        Globals.getInstance();
        Globals.prepareExit();
        finish();
        int pid = Process.myPid();
        Process.killProcess(pid);
        try {
            Thread.sleep(30000L);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Wraps saveAllPrefs so the config write and cache clearing run on the IO scheduler and not on
     * the main thread.
     */
    private Completable buildSaveTask() {
        return Completable.fromRunnable(this::saveAllPrefs).subscribeOn(Schedulers.io());
    }

    /**
     * Copies every option row into the config singleton, calls save once, then clears caches.
     * Values the camera and DB integrity dialogs already set directly on the singleton are written
     * by the same save call.
     */
    private void saveAllPrefs() {
        final TestConfigHelper prefs = TestConfigHelper.getInstance();
        prefs.setUseTestServer(this.isTestServerPref.isChecked());
        prefs.setCountry(this.countryPref.getValue().toString());
        prefs.setForceIpCountry(this.forceIpCountryPref.getValue().toString());
        prefs.setSkuBypassDateCheck(this.skuBypassDateCheckPref.isChecked());
        prefs.setForceAdSource(this.forceAdSourcePref.getValue().toString());
        prefs.setForceAdmobMediationSource(this.admobMediationPref.getValue().toString());
        prefs.setForceBannerMediationSource(this.bannerMediationPref.getValue().toString());
        prefs.setTestUpgradeFailed(this.upgradeFailedPref.isChecked());
        // The row holds a display name, which parse turns back into the enum that is stored.
        prefs.setTestDbIntegrity(TestConfigHelper.DBIntegrity.parse(this.dbIntegrityPrefItem.getValue().toString()));
        prefs.setGoogleAdvertisingId(this.advertisingIdPref.getValue().toString());
        prefs.setDebugLiveFps(this.debugLiveFpsPref.isChecked());
        prefs.setForceSendConsultationCountlyEvent(this.forceCountlyConsultationPref.isChecked());
        prefs.setEnableMemoryWatcher(this.memoryToastPref.isChecked());
        prefs.setEnableRetrieveSkincare(this.retrieveSkinRecordPref.isChecked());
        prefs.setEnableSkinCareScoreInputDialog(this.skinCareScoreInputPref.isChecked());
        prefs.setBannerAdUnitItemId(this.bannerAdUnitItemIdPref.getValue().toString());
        prefs.setEnableForceOpeningTutorial(this.openingTutorialPref.isChecked());
        prefs.setShowSkuDownloadToast(this.skuDownloadToastPref.isChecked());
        prefs.setShowSkuDebugInfo(this.skuDebugInfoToastPref.isChecked());
        prefs.setEnableGcButton(this.gcButtonPref.isChecked());
        prefs.setEnableVideoConsultFrameDumper(this.videoConsultFrameDumperPref.isChecked());
        prefs.setEnableVideoConsultFrameDumperDecode(this.frameDumperDecodePref.isChecked());
        prefs.setEnableAdaptiveCameraFpsByQvi(this.adaptiveCameraFpsPref.isChecked());
        prefs.setWebContentDebug(this.webContentDebugPref.isChecked());
        prefs.setMakeupCamSaveOriginalPhoto(this.makeupCamSaveOriginalPref.isChecked());
        prefs.setAcneSaveOriginalPhoto(this.acneSaveOriginalPref.isChecked());
        prefs.setVideoConsultProvideHd(this.videoConsultProvideHdPref.isChecked());
        prefs.setVideoConsultRequestHd(this.videoConsultRequestHdPref.isChecked());
        prefs.setVideoConsultForceCbr(this.videoConsultForceCbrPref.isChecked());
        prefs.setDeviceStatusCheckingInterval(this.checkingIntervalPref.getValue().toString());
        prefs.setDeviceStatusChangingDialogIdleTime(this.idleTimePref.getValue().toString());
        prefs.setFilterLayoutByConsole(this.filterLayoutPref.isChecked());
        prefs.setForceGpuBenchmark(this.forceGpuBenchmarkPref.isChecked());
        prefs.setPrintNetworkRequest(printNetworkRequestPref.isChecked());
        prefs.setLiveEyeContactIntensityEnabled(liveEyeContactPref.isChecked());
        prefs.save();
        DataCleaner.clearAllCaches();
    }

    /**
     * Saves in the background and switches back to the main thread before touching views in
     * reloadAfterSave. addDisposable ties the subscription to this activity.
     */
    private void saveAndReload() {
        addDisposable(
            buildSaveTask()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::reloadAfterSave));
    }

    /**
     * Rebuilding the option rows clears the alert marks, refreshStatus updates the delete button,
     * and the restart prompt follows because several settings only apply on a fresh process.
     */
    private void reloadAfterSave() throws Exception {
        addFileItems();
        refreshStatus();
        new ToastUtils.ToastBuilder().longDuration().setText(AppContext.get().getResources().getText(R.string.common_done)).show();
        confirmRestart();
    }

    /**
     * Disables Apply first, which drops any pending row edits. It then deletes the setting file
     * and clears caches on the IO scheduler. doFinally closes the busy overlay whether the work
     * succeeds or fails, and errors are only logged.
     */
    private void clearFiles() {
        applyBtn.setEnabled(false);
        final BusySession busySession = createSession(0L, 0);
        Completable.fromRunnable(TestSettingActivity::clearConfig)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(busySession::close)
            .subscribe(this::reloadAfterClear, RxSchedulers.LOG_ERROR);
    }

    /**
     * Static and free of views, so it can run on the IO thread.
     */
    private static void clearConfig() {
        TestConfigHelper.getInstance().deleteSettingFile();
        DataCleaner.clearAllCaches();
    }

    /**
     * Does the same as reloadAfterSave, this time after the setting file has been deleted, so the
     * rows fall back to what the config reports without a file.
     */
    private void reloadAfterClear() throws Exception {
        addFileItems();
        refreshStatus();
        new ToastUtils.ToastBuilder().longDuration().setText(AppContext.get().getResources().getText(R.string.common_done)).show();
        confirmRestart();
    }

    /**
     * Asks for confirmation in a warning-style dialog before the setting file is deleted.
     */
    private void confirmDeleteFile() {
        new AlertDialog.Builder(this)
            .useWarningStyle()
            .setMessage(R.string.test_setting_delete_file_warning)
            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearFiles();
                }
            })
            .setNegativeButton(R.string.dialog_Cancel, null)
            .show();
    }

    /**
     * OK prepares the exit, finishes and kills the process. The AssertionError is only reached if
     * the process is still alive after the 30-second sleep.
     */
    public void confirmRestart() {
        new AlertDialog.Builder(this)
            .useWarningStyle()
            .setMessage(R.string.test_setting_relaunch_request)
            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Globals.getInstance();
                    Globals.prepareExit();
                    finish();
                    int pid = Process.myPid();
                    Process.killProcess(pid);
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    throw new AssertionError("Must not be here because the above should kill this process!");
                }
            })
            .setNegativeButton(R.string.dialog_Cancel, null)
            .show();
    }

    /**
     * Clears the stored billing config and confirms with a toast.
     */
    private static void clearIab(final View view) {
        IabConfig.clear();
        ToastUtils.show((CharSequence) "Delete complete!");
    }

    /**
     * Starts a default-product query through a new IapUtils and shows a completion toast straight
     * away, without waiting for the query.
     */
    private static void consumeProPurchase(final View view) {
        new IapUtils().queryDefaultProduct();
        ToastUtils.show((CharSequence) "Consume pro purchase complete!");
    }

    private void showPaymentFailed(final View view) {
        BaseFragmentActivity.ActivityDialogHelper.showAccountHoldDialog(this, null, true);
    }
    private void showPaymentSuccess(final View view) {
        BaseFragmentActivity.ActivityDialogHelper.showPaymentSuccessDialog(this, true);
    }

    /**
     * Maps a config to its option index. For example, front at 270 gives 0 + 3 = 3, and rear at 90
     * gives 4 + 1 = 5. A null config maps to the last entry, index 8, "Use CameraInfo".
     */
    private int cameraConfigIndex(TestConfigHelper.CameraConfig config) {
        if (config != null) {
            int item = config.isFront ? 0 : 4;
            return item + config.orientation / 90;
        }
        return cameraConfigOptions.size() - 1;
    }

    /**
     * Input is limited to five characters. On OK the code sits in the row and sets
     * countryOverridden, so Apply runs the SKU cache cleanup before saving it.
     */
    private void editCountry(final View view) {
        new AlertDialog.Builder(this)
            .enableInput().useInputStyle().setMessage((CharSequence) "Hard Code Country Code")
            .setInputText(countryPref.getValue().toString())
            .setInputMaxLength(5)
            .setSingleLine(true)
            .setNegativeButton(R.string.dialog_Cancel, null)
            .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                @Override
                public void onInput(DialogInterface dialog, int whichButton, String text) {
                    applyBtn.setEnabled(true);
                    countryPref.setValue(text);
                    countryOverridden = true;
                    ((PreferenceView) view).setAlert(true);
                }
            }).show();
    }

    /**
     * Same flow as editCountry, this time for the forced IP country, setting ipCountryOverridden.
     */
    private void editIpCountry(final View view) {
        new AlertDialog.Builder(this)
            .enableInput().useInputStyle().setMessage(R.string.test_setting_force_ip_country)
            .setInputText(forceIpCountryPref.getValue().toString())
            .setInputMaxLength(5)
            .setSingleLine(true)
            .setNegativeButton(R.string.dialog_Cancel, null)
            .setInputPositiveButton(R.string.dialog_Ok, new AlertDialog.OnInputListener() {
                @Override
                public void onInput(DialogInterface dialog, int whichButton, String text) {
                    applyBtn.setEnabled(true);
                    forceIpCountryPref.setValue(text);
                    ipCountryOverridden = true;
                    ((PreferenceView) view).setAlert(true);
                }
            }).show();
    }

    /**
     * Works out the device year class on the IO scheduler and opens the device info page on the
     * main thread with the result. Errors are only logged.
     */
    private void checkDeviceYearClass(final View view) {
        addDisposable(
            Single
            .fromCallable((Callable<Integer>) TestSettingActivity.this::queryYearClass)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Integer yearClass) -> logYearClass(yearClass),
               (Throwable error) -> logYearError(error)));
    }

    private Integer queryYearClass() throws Exception {
        return YearClass.get(getApplicationContext());
    }

    private void logYearClass(final Integer yearClass) throws Exception {
        Log.d("TestSettingActivity", "get device year class: " + yearClass);
        Intents.startDeviceInfo(this, DeviceUtils.getDeviceId(), yearClass.intValue());
    }

    private static void logYearError(Throwable error) throws Exception {
        Log.e("TestSettingActivity", "get device year class error: ", error);
    }

    /**
     * The null check covers calls that come before addMainItems has created the row, such as a
     * refresh triggered early.
     */
    private void refreshBcServer() {
        if (bcServerPref != null) {
            bcServerPref.setValue(BcLib.getBcServer());
        }
    }

    /**
     * The single place that marks an edit: it enables Apply and, when the view is a PreferenceView
     * row, sets its alert mark. Views of other types just enable Apply.
     */
    private void markChanged(View v) {
        applyBtn.setEnabled(true);
        if (v instanceof PreferenceView) {
            ((PreferenceView) v).setAlert(true);
        }
    }

    /**
     * These three setters skip the update while their row has not been built yet.
     */
    private void setForceAdSource(String value) {
        if (forceAdSourcePref != null) {
            forceAdSourcePref.setValue(value);
        }
    }

    private void setAdmobSource(String value) {
        if (admobMediationPref != null) {
            admobMediationPref.setValue(value);
        }
    }

    private void setBannerSource(String value) {
        if (bannerMediationPref != null) {
            bannerMediationPref.setValue(value);
        }
    }

    /**
     * Clears the launcher banner caches on request and confirms with a toast.
     */
    private static void clearLauncherBanner(final View view) {
        clearLauncherBannerCaches();
        ToastUtils.show((CharSequence) "Clear YMK_LAUNCHER_BANNER cache!");
    }

    /**
     * Empties the current, next and preloaded banner caches and forgets the last seen banner id.
     * Apply and the banner unit dialog use it as well.
     */
    private static void clearLauncherBannerCaches() {
        BannerAdUnitCache.CURRENT.clear();
        BannerAdUnitCache.NEXT.clear();
        BannerAdUnitCache.PRELOADED.clear();
        PreferenceHelper.clearLauncherBannerLastSeenId();
    }

    private void openPhotoOutputSize(final View view) {
        startActivity(new Intent(this, PhotoOutputSizeInfoActivity.class));
    }

    private void openAdvertisementInfo(final View view) {
        startActivity(new Intent(this, AdvertisementActivity.class));
    }

    private void openContentVersion(final View view) {
        startActivity(new Intent(this, ContentVersionInfoActivity.class));
    }

    /**
     * Does nothing once the activity is no longer alive. Otherwise it asks for the camera
     * permissions, opens the camera info page when they are granted, and shows a short toast when
     * they are denied.
     */
    private void showAllCameraInfo(final View view) {
        if (ActivityUtils.isAlive(this)) {
            Log.d("TestSettingActivity", "createCameraPermissions");
            final PermissionRequest req = createPermissions(this);
            Log.d("TestSettingActivity", "RuntimePermissions#requestPermissions");
            addDisposable(
                req.request().subscribe(new PermissionRequest.PermissionCallback(req) {
                    @Override
                    public void onDenied() {
                        Toast.makeText(TestSettingActivity.this,
                                       R.string.no_permission, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onGranted() {
                        final Intent intent =
                            new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                        startActivity(intent);
                    }
                }, RxSchedulers.LOG_ERROR));
        }
    }

    /**
     * Builds a permission request for the camera controller's required permissions, with a
     * camera-failure message shown by the helper's dialog.
     */
    private PermissionRequest createPermissions(final Activity activity) {
        ViewHelper.checkNotNull(activity);
        return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
            .requiredPermissions(CameraCtrl.getRequiredPermissions())
            .build();
    }

    /**
     * Preselects the row's current category by its enum position. Picking an item writes the
     * category to the config and the row straight away. The Download button then acts on whatever
     * the row holds.
     */
    private void chooseMakeupCategory(final View view) {
        final int defaultIndex = Lists.newArrayList(CategoryType.values())
            .indexOf(CategoryType.valueOf(downloadMoreMakeupPref.getValue().toString()));

        final List<String> options = new ArrayList<>();
        for (final CategoryType categoryType : CategoryType.values()) {
            options.add(categoryType.toString());
        }

        new AlertDialog.Builder(this)
            .setChoiceItems(options, defaultIndex,
               new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int which) {
                       TestConfigHelper.getInstance().setStoreDownloadCategory(options.get(which));
                       downloadMoreMakeupPref.setValue(options.get(which));
                   }
               })
            .setPositiveButton(R.string.common_download, (dialog, which) -> downloadSelected(dialog, which))
            .setTitle(R.string.test_setting_download_more_makeup)
            .show();
    }

    /**
     * LOOKS and EFFECTS are refused with a toast. Every other category starts a download task
     * whose listener only logs completion and errors and ignores progress. The dialog is closed in
     * both cases.
     */
    private void downloadSelected(final DialogInterface dialog, final int which) {
        final CategoryType type = CategoryType.valueOf(downloadMoreMakeupPref.getValue().toString());
        switch (type) {
            case LOOKS:
            case EFFECTS:
                ToastUtils.show((CharSequence) "Please select another item to download!");
                break;
            default:
                new DownloadMoreTask(this, type,
                    new DownloadItemUtility.Listener() {
                        @Override
                        public void onComplete(final MakeupItemMetadata sku) {
                            Log.d("TestSettingActivity", "downloadMoreMakeup completes " + sku.getGuid());
                        }

                        @Override
                        public void onProgress(final MakeupItemMetadata sku, final double percentage) {}

                        @Override
                        public void onError(final MakeupItemMetadata sku,
                                      final Throwable error) {
                            Log.d("TestSettingActivity", "downloadMoreMakeup error " + sku.getGuid(), error);
                        }
                    }
                ).start();
                break;
        }
        dialog.dismiss();
    }

    private static String integrityName(final TestConfigHelper.DBIntegrity dbIntegrity) {
        return dbIntegrity.displayName;
    }

    /**
     * The preselected index comes from matching the row's display name against the option list, so
     * an unknown name gives -1.
     */
    private void chooseDbIntegrity(final View view) {
        final int defaultIndex = dbIntegrityOptions.indexOf(
            dbIntegrityPrefItem.getValue().toString());

        new AlertDialog
            .Builder(this)
            .setSingleChoiceItems(dbIntegrityOptions, defaultIndex,
               (dialog, which) -> applyDbIntegrity(view, dialog, which))
            .setTitle(R.string.test_setting_test_db_integrity)
            .create()
            .show();
    }

    /**
     * Updates the row and writes the parsed enum to the config at once. saveAllPrefs later parses
     * the same row text again, so both paths agree.
     */
    private void applyDbIntegrity(final View view, final DialogInterface dialog, final int which) {
        markChanged(view);
        final String integrityName = dbIntegrityOptions.get(which);
        dbIntegrityPrefItem.setValue(integrityName);
        TestConfigHelper.getInstance().setTestDbIntegrity(TestConfigHelper.DBIntegrity.parse(integrityName));
        dialog.dismiss();
    }

    private void openShadeGroupFinder(final View view) {
        startActivity(new Intent(this, ShadeGroupFinderActivity.class));
    }

    /**
     * A builder that adds nothing to PreferenceView.Builder. Most rows in this activity are built
     * with it.
     */
    public static class PreferenceItem extends PreferenceView.Builder {
        public PreferenceItem(Context context) {
            super(context);
        }
    }

    /**
     * Picking index 4 stores -1 (Auto), and any other index i stores i*90. For example, index 2
     * stores 180. The value goes to the config at once, and the row text follows.
     */
    private class FaceOrientationClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final int defaultIndex = orientationOptions.indexOf(faceOrientationPref.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(orientationOptions, defaultIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        markChanged(view);
                        TestConfigHelper.getInstance().setCameraOrientation(which != 4 ? which * 90 : -1);
                        faceOrientationPref.setValue(orientationOptions.get(which));
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_face_detection_orientation)
                .show();
        }
    }

    private class CameraConfigClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final int defaultIndex = cameraConfigOptions.indexOf(
                cameraConfigPref.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(cameraConfigOptions, defaultIndex,
                       (dialog, which) -> applyCameraConfig(view, dialog, which))
                .setContentLayout(R.layout.set_camera_config_dialog)
                .setTitle(R.string.test_setting_camera_config)
                .setNeutralButton(R.string.dialog_Delete, (dialog, which) -> resetCameraConfig(dialog, which))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .create()
                .show();
        }

        /**
         * For every entry but the last, which/4 == 0 means front and which%4*90 is the rotation.
         * For example, 6 becomes rear at 180. The last entry resets the config.
         */
        private void applyCameraConfig(final View view, DialogInterface dialog, int which) {
            markChanged(view);
            cameraConfigPref.setValue(cameraConfigOptions.get(which));
            if (which < cameraConfigOptions.size() - 1) {
                TestConfigHelper.getInstance().setCameraConfig(which / 4 == 0, which % 4 * 90);
            } else {
                TestConfigHelper.getInstance().resetCameraConfig();
            }
            dialog.dismiss();
        }

        /**
         * The Delete button resets the stored camera config and shows "Use CameraInfo" on the row.
         * It does not go through markChanged, so Apply stays as it was.
         */
        private void resetCameraConfig(final DialogInterface dialog, final int which) {
            TestConfigHelper.getInstance().resetCameraConfig();
            cameraConfigPref.setValue(
                String.valueOf(cameraConfigOptions.get(cameraConfigOptions.size() - 1)));
        }
    }

    /**
     * The chosen index is stored as the mirror setting at once. The same index into mirrorOptions
     * is what the row shows.
     */
    private class CameraMirrorClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final int defaultIndex = mirrorOptions.indexOf(cameraMirrorPref.getValue());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(mirrorOptions, defaultIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        markChanged(view);
                        TestConfigHelper.getInstance().setCameraMirror(which);
                        cameraMirrorPref.setValue(mirrorOptions.get(which));
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_camera_mirror)
                .show();
        }
    }

    private class CameraLibraryClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            final int defaultIndex = cameraLibraryOptions.indexOf(
                cameraLibraryPref.getValue().toString());
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(cameraLibraryOptions, defaultIndex,
                   (dialog, which) -> applyCameraLibrary(view, dialog, which))
                .setContentLayout(R.layout.set_camera_config_dialog)
                .setTitle(R.string.test_setting_camera_library)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .create()
                .show();
        }

        /**
         * Shows the chosen library name on the row and stores the matching enum ordinal in the
         * config at once.
         */
        private void applyCameraLibrary(final View view, DialogInterface dialog, int which) {
            markChanged(view);
            final String libName = cameraLibraryOptions.get(which);
            cameraLibraryPref.setValue(libName);
            TestConfigHelper.getInstance().setCameraLibrary(toCameraLibrary(which));
            dialog.dismiss();
        }

        /**
         * 0 maps to CAMERA_1 and 1 to CAMERA_2. Any other index also falls back to CAMERA_1.
         */
        private int toCameraLibrary(final int which) {
            switch (which) {
                case 0:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
                case 1:
                    return PfCameraFactory.CameraLibrary.CAMERA_2.ordinal();
                default:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
            }
        }
    }

    /**
     * Reads the camera's zoom ratios once and caches them. Once loaded, the list, even if empty,
     * is never read from the camera again.
     */
    private class ZoomLevelClickListener implements View.OnClickListener {
        private List<String> zoomLevels;

        /**
         * Opens the camera chosen by CameraUtils.getCameraId(0) and, if zoom is supported, turns
         * each ratio into a decimal string; the Android API gives ratios in hundredths, so 100
         * means 1x. An open or read failure is logged and leaves the list empty. The camera is
         * released in finally, and the result says whether any level was found.
         */
        boolean loadZoomLevels() {
            if (zoomLevels != null) {
                return !zoomLevels.isEmpty();
            }
            zoomLevels = new ArrayList<>();
            Camera camera = null;
            int cameraId = CameraUtils.getCameraId(0);
            try {
                camera = Camera.open(cameraId);
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    for (int ratio : parameters.getZoomRatios()) {
                        zoomLevels.add(String.format(Locale.US, "%d", ratio));
                    }
                }
            }
            catch (Exception e) {
                Log.e("Camera", "getCameraZoomLevel", e);
            }
            finally {
                try {
                    if (camera != null) {
                        camera.release();
                    }
                }
                catch (Exception ignored) {
                    Log.e("TestSettingActivity", "isZoomSupported", ignored);
                }
            }
            return !zoomLevels.isEmpty();
        }

        /**
         * The dialog is for display only: nothing is preselected, and tapping a level just closes
         * it without storing anything.
         */
        @Override
        public void onClick(final View v) {
            if (!loadZoomLevels()) {
                return;
            }
            new AlertDialog.Builder(TestSettingActivity.this)
                .setSingleChoiceItems(zoomLevels, -1,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   })
                .setTitle(R.string.test_setting_camera_zoom_level)
                .show();
        }
    }
}
