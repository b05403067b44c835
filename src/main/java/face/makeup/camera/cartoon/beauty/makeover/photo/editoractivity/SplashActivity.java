package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequester;

/**
 * The app's start: shows the splash layout, starts the network init once per process and then
 * opens the launcher. Other screens opened directly (deep links, quick launch) check
 * {@link #isInitialized} and {@link #isLaunchReady}, which send them back through here when either is false.
 */
public class SplashActivity extends BaseFragmentActivity {

    /** How long the splash stays on screen before the launcher opens. */
    private static final long SPLASH_MILLIS = 1000L;

    /** Set once the process-wide init has been started. */
    private static volatile boolean initialized;
    /** Set once a splash has run to its end in this process. */
    private static volatile boolean launchReady;
    /** Set when a splash screen was created in this process. */
    private static volatile boolean launched;
    /** The intent of the screen of this process that was last sent through the splash. */
    private static Intent restartedIntent;

    private final Handler handler = new Handler();
    private final SplashHelper splash = new SplashHelper(this, handler);

    /**
     * True when the process-wide init was started by a splash. A screen that asks while it was not
     * is sent through the splash, which opens it again afterwards.
     */
    public static boolean isInitialized(Context context) {
        return initialized || comeBackThroughSplash(context);
    }

    /**
     * True when a splash finished in this process, so other screens may open directly. A screen
     * that asks before is sent through the splash, which opens it again afterwards.
     */
    public static boolean isLaunchReady(Context context) {
        return launchReady || comeBackThroughSplash(context);
    }

    /** Restarts the asking screen (a context that is an activity) through the splash; always false. */
    private static boolean comeBackThroughSplash(Context context) {
        if (context instanceof Activity && !(context instanceof SplashActivity)) {
            BaseFragmentActivity.Support.restartThroughSplash((Activity) context);
        }
        return false;
    }

    /** Records the intent of a screen of this process that restarts through the splash. */
    public static void setRestartedIntent(Intent intent) {
        restartedIntent = intent;
    }

    /** True when a splash screen was created in this process. */
    public static boolean isLaunched() {
        return launched;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launched = true;
        setContentView(R.layout.splash);
        splash.init(savedInstanceState);
        SkuRequester.requestSkuData(this);
        splash.start();
        handler.postDelayed(this::finishSplash, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        splash.stop();
        super.onDestroy();
    }

    private void finishSplash() {
        if (isFinishing()) {
            return;
        }
        splash.stop();
        launchReady = true;
        onSplashFinished();
    }

    /**
     * Opens the next screen and closes the splash: the intent that was left to leave a special
     * mode, or else the launcher.
     */
    protected void onSplashFinished() {
        final Intent back = getIntent().getParcelableExtra("LEAVE_SPECIAL_MODE_BACK_INTENT");
        if (getIntent().getBooleanExtra("LEAVE_SPECIAL_MODE", false) && isOwnScreen(back)) {
            startActivity(back);
        } else {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        }
        finish();
    }

    /**
     * True when the intent opens an exported screen of this app, or the screen that this process
     * sent through the splash; pins it to that screen.
     */
    private boolean isOwnScreen(Intent intent) {
        if (intent == null) {
            return false;
        }
        final boolean restarted = restartedIntent != null && intent.filterEquals(restartedIntent);
        restartedIntent = null;
        intent.setSelector(null);
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        if (info == null || !(info.exported || restarted) || !getPackageName().equals(info.packageName)) {
            return false;
        }
        intent.setClassName(info.packageName, info.name);
        return true;
    }

    /**
     * The splash behaviour that other screens showing the splash layout share: {@link #init}
     * starts the process-wide init, {@link #start} and {@link #stop} show and hide the layout's
     * progress view while work runs.
     */
    public static final class SplashHelper {
        private final Activity activity;
        private final Handler handler;

        public SplashHelper(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /**
         * Starts the network init and the beautifier once per process; a restored screen keeps the
         * started ones. The beautifier follows the current photo from then on, so it is up before a
         * screen picks the first one.
         */
        public void init(Bundle savedInstanceState) {
            if (!initialized) {
                initialized = true;
                NetworkManager.getInstance();
                BeautifierTaskManager.initialize();
            }
        }

        public void start() {
            setProgressVisible(View.VISIBLE);
        }

        public void stop() {
            setProgressVisible(View.GONE);
        }

        private void setProgressVisible(final int visibility) {
            handler.post(() -> {
                View progress = activity.findViewById(R.id.splashProgress);
                if (progress != null) {
                    progress.setVisibility(visibility);
                }
            });
        }
    }
}
