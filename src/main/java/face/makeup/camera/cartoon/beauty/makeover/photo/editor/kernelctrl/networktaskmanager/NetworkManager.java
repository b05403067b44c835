/*
 * Waits on the shared network task manager's init future and, when it succeeds, applies the
 * server's init response: badge values, launch config, BeautyCircle setup, rule notifications and
 * a consultation time sync. The private constructor registers this callback, so the first
 * getInstance call starts the wait. On failure, only the time sync runs, using a zero server time
 * and the stored consultation time. Badge state is created lazily and shared with the success
 * handler. Init listeners are kept in a list without duplicates and are called by notifyListeners.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.cyberlink.beautycircle.model.InitConfig;
import com.cyberlink.beautycircle.utility.BcInitHelper;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.rulenotification.RuleNotificationManager;
import com.pf.common.concurrent.AbstractFutureCallback;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BaseConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.AppInfoRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.state.NewBadgeState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.List;

public final class NetworkManager {
    /**
     * No separator is inserted between the folder path and the file name, and both paths are fixed
     * when the class loads.
     */
    public static final String regIdFilePath = BaseConfigHelper.dataFolderPath + "regid.txt";
    public static final String baiduIdFilePath = BaseConfigHelper.dataFolderPath + "BaiduID.txt";

    /**
     * This static monitor guards only the lazy creation of badgeState, while the listener methods
     * lock the instance instead.
     */
    private static final Object lock = new Object();

    private final List<InitListener> listeners;
    private FutureCallback<String> initCallback;
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of getBadgeState also
     * sees the fully constructed object.
     */
    private volatile NewBadgeState badgeState;

    private NetworkManager() {
        DebugTrace.TraceSection creationSection = DebugTrace.begin("NetworkManager", " - construct NetworkManager");
        // Applied once, at construction, from the test configuration.
        NetworkTaskManager.setPrintNetworkRequest(TestConfigHelper.getInstance().isPrintNetworkRequest());

        listeners = new ArrayList<InitListener>();
        DebugTrace.TraceSection initSection = DebugTrace.begin("NetworkManager", " - init (background thread)");
        initialize();
        initSection.close();
        creationSection.close();
    }

    private void initialize() {
        initCallback = new AbstractFutureCallback() {
            // Set at the start of handleInit and cleared in onFailure. initBeautyCircle and
            // updateRuleNotification read it, so they depend on handleInit having assigned it
            // first.
            private InitResponse initResponse;

            @Override
            public void onSuccess(Object response) {
                handleInit((String) response);
            }

            public void handleInit(String serverInitMessage) {
                initResponse = YMKInitDomainHandler.getInitResponse();
                {
                    DebugTrace.TraceSection traceSection = DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser");
                    traceSection.close();
                }
                {
                    DebugTrace.TraceSection traceSection = DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                    // getBadgeState builds the state on first use and passes this manager to it.
                    getBadgeState().updateServerValue(initResponse);
                    traceSection.close();
                }

                QuickLaunchPreferenceHelper.setLaunchConfig(initResponse.getLaunchConfig());

                // initBeautyCircle logs and swallows its own exceptions, so a failed BeautyCircle
                // setup does not stop the rule notification update or the time sync that follow.
                initBeautyCircle();
                updateRuleNotification();

                try {
                    // A null consultation info or an unparsable date throws and drops to the
                    // catch. The consultation time is stored before the server time is parsed, so
                    // if only the server time fails, the fallback reads the value that was just
                    // stored.
                    long serverBTS = ConsultationModeUnit.dateFormat.parse(initResponse.getConsultationInfo().date).getTime();
                    QuickLaunchPreferenceHelper.setConsultationTime(serverBTS);
                    ConsultationModeUnit.syncTime(System.currentTimeMillis(), ConsultationModeUnit.dateFormat.parse(initResponse.getServerTime()).getTime(), serverBTS);
                } catch (Throwable e) {
                    Log.e("NetworkManager", "" + e);
                    // A zero server time is the same fallback that onFailure uses.
                    ConsultationModeUnit.syncTime(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationTime());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                initResponse = null;
                ConsultationModeUnit.syncTime(System.currentTimeMillis(), 0L, QuickLaunchPreferenceHelper.getConsultationTime());
            }

            void initBeautyCircle() {
                try {
                    BcInitHelper.init(new InitConfig.Builder()
                            .setDownloadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .setYmkDomain(YMKNetworkAPI.getDomain())
                            .setBcDomain(initResponse.getBcDomain())
                            .setApiVersion("1.0")
                            .setAppVersion("38.0")
                            .setSdkVersion(String.valueOf(4.0f))
                            .build());
                } catch (Exception e) {
                    Log.logFailure("NetworkManager", e);
                }
            }

            void updateRuleNotification() {
                // Runs only when every bit of the mask 5 is set, so featureFlags 7 passes but 4 or
                // 1 do not.
                if ((Globals.featureFlags & 5) == 5) {
                    // When the response is null, configuration is skipped but the refresh request
                    // is still sent.
                    if (initResponse != null) {
                        RuleNotificationManager.configure(initResponse.getRuleNotificationConfig(), initResponse.getRuleNotificationDomain());
                    }

                    // Read before the Completable is built, so the request carries the value from
                    // right after configure.
                    final long delay = RuleNotificationManager.getLastModified();
                    // No scheduler is given, so fromRunnable runs scheduleRefresh on the
                    // subscribing thread during subscribe.
                    io.reactivex.Completable.fromRunnable(() -> scheduleRefresh(delay))
                            .subscribe(RxObservers.defaultObserver());
                }
            }

            private void scheduleRefresh(long delay) {
                RuleNotificationManager.sendRequest(AppInfoRequests.buildLastModifiedRequest(delay));
            }

        };
        // Once the shared init future completes, success goes to onSuccess with the server message
        // and failure goes to onFailure.
        FutureUtils.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), initCallback);
    }

    public static NetworkManager getInstance() {
        // The holder class is initialized on the first call, so the constructor and the init
        // registration run exactly once under the JVM's class-initialization locking.
        return InstanceHolder.instance;
    }

    public final synchronized void addListener(InitListener listener) {
        // The contains check keeps each listener in the list at most once, so a single
        // removeListener call fully unregisters it.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public final synchronized void removeListener(InitListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * The lock is reentrant, so a listener that calls addListener or removeListener from
     * onInitComplete changes the list mid-loop. The for-each walks a copy, so it does not throw
     * ConcurrentModificationException.
     */
    public final synchronized void notifyListeners() {
        // Callbacks run while this instance's monitor is held, so other threads calling
        // addListener or removeListener wait until every listener returns.
        for (InitListener l : new ArrayList<InitListener>(this.listeners)) {
            l.onInitComplete();
        }
    }

    public NewBadgeState getBadgeState() {
        // Double-checked locking, where the unlocked read skips the monitor once the state exists.
        if (badgeState == null) {
            synchronized (lock) {
                if (badgeState == null) {
                    badgeState = new NewBadgeState(this);
                }
            }
        }
        return badgeState;
    }

    private static final class InstanceHolder {
        static final NetworkManager instance = new NetworkManager();
    }

    public interface InitListener {
        void onInitComplete();
    }
}
