/*
 * An activity built on a web-shop activity that also hosts a draggable picture-in-picture camera
 * panel over the page. Incoming deep links are checked by scheme and host, then forwarded to other
 * activities or turned into in-place actions. Each new intent is wrapped in an intent unit that
 * acts at once and again on the next resume. Panel collapse and expand swap the camera view's
 * touch reference and pause or resume the page. Lifecycle calls are forwarded to a support object,
 * which is also returned as the editor configuration.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.cyberlink.beautycircle.view.LauncherCameraView;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.perfectcorp.utility.DeepLinkParser;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ConfigProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pip.CameraPanelUIControl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pip.PipListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class BrandWallActivity extends BaseWebShopActivity
        implements ConfigProvider, CameraPanelUIControl.CameraPanelTransition.Listener, PipListener {
    /**
     * Set by onNewIntent and run then cleared in onResume, so each new intent's resume action runs
     * at most once.
     */
    private BrandWallActivity.IntentUnit pendingUnit;
    /**
     * Receives the lifecycle calls in the order the overrides below use, and supplies the busy
     * indicator, the click guard and the no-op session.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private LauncherCameraView cameraView;

    private CameraPanelUIControl cameraPanel;

    /**
     * Handed to the camera panel. onDown returns true so the detector keeps receiving the rest of
     * the gesture, and a confirmed single tap is consumed.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.get(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    });

    @Override
    public EditorHost getConfig() {
        return support;
    }

    @Override
    public boolean handleDeepLink(Uri deepLinkUri) {
        Log.debug("BrandWallActivity", " handleDeepLink:" + deepLinkUri);
        String scheme = deepLinkUri.getScheme();
        if (!StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)
                && !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme)
                && !StringUtils.isEqual("ycsbc", scheme)
                && !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)) {
            return false;
        }
        DeepLinkParser.DeepLinkInfo deepLinkInfo = DeepLinkParser.parse(deepLinkUri);
        // App-scheme links always go to this package's DeepLinkActivity. BACK_TARGET_FINISH is
        // added when the host is makeupcam or trymakeupcamlooks, or when the host is action with
        // path a_trymakeupcamlooks or a_trysku.
        if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)) {
            Intent intent = new Intent()
                    .setClass(this, DeepLinkActivity.class)
                    .setData(deepLinkUri);

            if ((!TextUtils.isEmpty(deepLinkInfo.host
            ) && deepLinkInfo.host.equals(getString(R.string.host_makeupcam)))
                    || deepLinkInfo.host.equals(getString(R.string.host_trymakeupcamlooks))
                    || (deepLinkInfo.host.equals(getString(R.string.action)) && !TextUtils.isEmpty(deepLinkInfo.path) && (deepLinkInfo.path.equals(getString(R.string.a_trymakeupcamlooks)) || deepLinkInfo.path.equals(getString(R.string.a_trysku))))) {
                intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
            }

            startActivity(intent);

            return true;
        }

        // Other schemes are dispatched by host. The first two branches do nothing but still count
        // the link as handled.
        if (deepLinkInfo.host.equals(getString(R.string.action))
                || deepLinkInfo.host.equals(getString(R.string.host_makeupcam))
                || deepLinkInfo.host.equals(getString(R.string.host_trymakeupcamlooks))) {
            // these hosts are not handled here
        } else if (deepLinkInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))) {
            // layout links are not handled here
        } else if (deepLinkInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
            // Goes through the same 400 ms click guard as a hardware back press.
            handleBackPressed();
        } else if (deepLinkInfo.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
            openPost(deepLinkInfo.id, "");
        } else if (deepLinkInfo.host.equals(getString(R.string.host_redirect))) {
            // The nested ternary sends bc_scheme and bc_scheme_ybc links to the beautycircle
            // DeepLinkActivity. Any other accepted scheme, such as ycsbc, goes to this package's
            // DeepLinkActivity.
            Intent intent = new Intent()
                    .setClass(this,
                            !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme)
                                    ? !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)
                                    ? DeepLinkActivity.class
                                    : com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class
                                    : com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class
                    )
                    .setData(deepLinkUri);

            startActivity(intent);
        } else if (deepLinkInfo.host.equals(getString(R.string.bc_host_live))) {
            String sourceType = deepLinkUri.getQueryParameter("SourceType");
            // A missing or empty SourceType query parameter becomes "DeepLink".
            sourceType = TextUtils.isEmpty(sourceType) ? "DeepLink" : sourceType;
            Intents.startLive(this, deepLinkInfo.id, sourceType);
        } else if (deepLinkInfo.host.equals(getString(R.string.bc_host_profile))) {
            Intent intent = new Intent()
                    .setClass(this, com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class)
                    .setData(deepLinkUri);

            startActivity(intent);
        }

        return true;
    }

    @Override
    public void clearUnit(String unitName) {
        if (busySession != null) {
            busySession.close();
            busySession = null;
        } else {
            support.hideBusyIndicatorSupport();
        }
    }

    private BusySession busySession;

    @Override
    public void onPanelTransition(boolean collapsed) {
        if (collapsed) {
            View draggedView = getCameraPanel().getDraggableLayout().getDraggedView();
            cameraView.setTouchReferenceView(draggedView);
            getPageController().pause();
        } else {
            View panelContentHolder = findViewById(R.id.item_focus_area_full_screen_camera);
            cameraView.setTouchReferenceView(panelContentHolder);
            // JobIntentService expects the same job id on every enqueue for a given service class,
            // so 1002 has to stay fixed for this service.
            JobIntentService.enqueueWork(getApplicationContext(),
                    OnGoingLiveNotificationService.class,
                    1002,
                    OnGoingLiveNotificationService.createIntent(AppContext.get(), 0));
            resumePage();
            refreshLayout();
        }
        if (notificationView != null) {
            notificationView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
    }

    private View notificationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Support is set up before the superclass's onCreate runs.
        support.onCreateSupport(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null intent is ignored, and loadRedirect ignores a missing RedirectUrl.
        if (intent != null) {
            String url = intent.getStringExtra("RedirectUrl");
            String screenName = intent.getStringExtra("SourceType");
            loadRedirect(url, screenName);
        }
    }

    /**
     * A null or empty url does nothing. Offline shows the network error. Online enables the no-op
     * session, cast to ViewHandler, and then opens the url.
     */
    private void loadRedirect(String url, String screenName) {
        if (!TextUtils.isEmpty(url)) {
            if (ConnectivityUtils.isConnected()) {
                ((ViewHandler) support.noOpSession()).setEnabled(true);
                openUrl(url, screenName);
            } else {
                showNetworkError(true);
            }
        }
    }

    @Override
    protected void onPause() {
        support.onPauseSupport();
        super.onPause();

        // getCameraPanel creates the panel first if none exists yet.
        getCameraPanel().onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replays the panel transition with animation off, so the panel jumps straight to the
        // restored state.
        getCameraPanel().getTransition().setAnimated(false).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the resume half of the unit built in onNewIntent, then drops it.
        if (pendingUnit != null) {
            pendingUnit.actionOnResume();
            pendingUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        support.onDestroySupport();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // A back press within 400 ms of the previous one returns consumeBackPress instead of
        // normal back handling.
        if (!support.getClickGuard().isTooFrequent(400, TimeUnit.MILLISECONDS, null)) {
            return super.handleBackPressed();
        }

        return support.consumeBackPress();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent must come first because the unit constructors read activity.getIntent().
        // Without it they would see the previous intent's data.
        setIntent(intent);

        Intents.normalizeIntent(intent);

        pendingUnit = IntentUnit.create(BrandWallActivity.this, intent);
        pendingUnit.actionOnNewIntent();
    }

    /**
     * Holds the activity weakly, so a pending unit never keeps it alive. Subclasses check the
     * reference before use.
     */
    private static abstract class IntentUnit {
        protected final WeakReference<BrandWallActivity> activityRef;

        /**
         * A TabPage extra forces the default unit. Otherwise RedirectUrl wins over data: an intent
         * with both a RedirectUrl and a data Uri yields a RedirectIntentUnit. An intent with
         * neither falls back to the default unit.
         */
        static IntentUnit create(BrandWallActivity activity, Intent intent) {
            IntentUnit result = null;
            if (intent.getSerializableExtra("TabPage") == null) {
                if (intent.getStringExtra("RedirectUrl") != null) {
                    result = new BrandWallActivity.RedirectIntentUnit(activity);
                } else if (intent.getData() != null) {
                    result = new BrandWallActivity.DeeplinkIntentUnit(activity);
                }
            }

            return result == null
                    ? new BrandWallActivity.DefaultIntentUnit(activity)
                    : result;
        }

        IntentUnit(BrandWallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public abstract void actionOnNewIntent();

        public abstract void actionOnResume();
    }

    private static class DeeplinkIntentUnit extends BrandWallActivity.IntentUnit {
        private final Uri deepLinkUri;

        DeeplinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Reads the intent that onNewIntent has just stored with setIntent.
            deepLinkUri = activity.getIntent().getData();
        }


        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
            if (activity != null) {
                // Deep links are handled as soon as the intent arrives, so nothing is left for
                // resume.
                activity.handleDeepLink(deepLinkUri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    private static class DefaultIntentUnit extends BrandWallActivity.IntentUnit {
        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [DefaultIntentUnit] actionOnResume");
        }
    }

    private static class RedirectIntentUnit extends BrandWallActivity.IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);

            redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }


        @Override
        public void actionOnNewIntent() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnNewIntent");
            // Nothing loads here. The redirect waits until the activity resumes.
            BrandWallActivity activity = activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug("BrandWallActivity", " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = activityRef.get();

            // Loads only when the guard passes for the weakly held activity, and passes a null
            // screen name.
            if (ActivityGuard.of(activity).pass()) {
                activity.loadRedirect(redirectUrl, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Support starts after the superclass and stops before it, mirroring the create and
        // destroy order.
        this.support.onStartSupport();
    }

    @Override
    protected void onStop() {
        this.support.onStopSupport();
        super.onStop();
    }


    @Override
    public boolean isCameraDeepLink(Uri uri) {
        // Camera-link detection is left entirely to the panel control.
        return CameraPanelUIControl.isCameraLink(uri);
    }

    /**
     * Stores the new panel in the field and registers this activity for its collapse and expand
     * callbacks.
     */
    private CameraPanelUIControl createCameraPanel() {
        cameraPanel = new CameraPanelUIControl(this, gestureDetector);
        cameraPanel.setTransitionListener(this);

        return cameraPanel;
    }

    @Override
    protected void initViews() {
        // Binds the camera view to the focus area, the panel's draggable layout and the product
        // info container. The live notification view is looked up inside the camera view, and
        // onPanelTransition checks it for null.
        super.initViews();

        View invisibleHeaderContainer = findViewById(R.id.product_info_container);
        View reference = findViewById(R.id.item_focus_area_full_screen_camera);

        cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        cameraView.bindViews(reference, getCameraPanel().getDraggableLayout(), invisibleHeaderContainer);

        notificationView = cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initCameraPanel() {
        // Always builds a new panel, replacing any panel created lazily by getCameraPanel before
        // this point.
        super.initCameraPanel();

        createCameraPanel();
    }

    public CameraPanelUIControl getCameraPanel() {
        // Creates the panel lazily, so lifecycle calls that come before initCameraPanel still get
        // a panel.
        return cameraPanel == null ? createCameraPanel() : cameraPanel;
    }
}
