/*
 * Runs a three-shot acne scan on the live camera. It opens an android.hardware.Camera on a
 * background executor, crops each NV21 preview frame to the rendered aspect and feeds it to the
 * live makeup controller. The controller reports skin-care check results back, and this class
 * turns them into on-screen and spoken guidance and a countdown that takes a picture. After a
 * frontal shot and two turned shots are stored in captures, they are analyzed off the main thread
 * while a survey dialog runs, and both must finish before the detail page loads scores, tips and
 * products. Opening and closing the camera go through CameraWorker and this object's monitor,
 * gated by the screenOn, resumed and surfaceReady flags that lifecycle calls, surface callbacks
 * and a screen broadcast receiver set, so create must run before resume and the surface callbacks.
 * The detail page reorders the captures for swiping and comparing, and can save the scan to the
 * diary on a background task.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionHelper;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.LifecycleGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFlags;
import com.pf.makeupcam.camera.CameraSoundPlayer;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.acne.AcneCaptureResult;
import com.pf.makeupcam.camera.acne.AcneScore;
import com.pf.makeupcam.camera.acne.CaptureCallback;
import com.pf.makeupcam.camera.acne.SkinCareCheckListener;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.model.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.AcneScoreEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAcneDiagnosticEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.makeup.MakeupFilterFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne.CamTutorialDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne.TipBubbleDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneCompareView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.Product;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.ProductMenuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrandCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CloudBenchmark;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LowMemoryRestriction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.BarrierView;
import w.LoadingCircleView;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.utility.RecyclerSnapHelper;

/**
 * Implements the camera page contract, mostly with empty methods; the real work is in the preview,
 * check, capture and detail-page methods below. Its monitor guards the camera field: startCamera,
 * stopCamera and CameraWorker.startPreview all lock it.
 */
public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, CameraPageView,
        SkinCareCheckListener {
    /**
     * Score view ids. Index i backs scoreViews[i] in bindViews, and index 0 is the only one
     * created with the true flag.
     */
    public static final int[] skinCareIds = {R.id.skin_care_gea, R.id.skin_care_pimple, R.id.skin_care_blackHead,
            R.id.skin_care_pigmentedMark};
    /**
     * Folders of frame images for the turn-left and turn-right animations; playFrameAnimation
     * loads every file in the chosen folder, sorted by path name.
     */
    private static final String leftCameraDir = DownloadFolderHelper.getSkinCareFolder() + "/camera/left";
    private static final String rightCameraDir = DownloadFolderHelper.getSkinCareFolder() + "/camera/right";
    /**
     * Static, so the low-performance hint dialog is shown at most once per process;
     * showLiveMakeupWarning flips it with getAndSet.
     */
    private static final AtomicBoolean liveMakeupHintShown = new AtomicBoolean(false);
    /**
     * Static gate for the low-fps check in renderFrameRateListener. It is cleared on the first
     * trigger and nothing in this class sets it back.
     */
    private static boolean hintPending = true;
    /**
     * Counts created instances so each brand center registers under its own key; for example, the
     * second create uses SkinCareBrandCenter2.
     */
    private static int brandCenterCounter;
    private final Activity activity;
    private final EditorHost editorHost;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final ImageReadyListener resultListener;
    private final ClickGuard clickDebouncer;
    private final Handler uiHandler;
    /**
     * Single thread behind scheduler, used for acne analysis. It is separate from
     * CameraFlags.CAMERA_EXECUTOR, which CameraWorker uses for opening and closing the camera, and
     * is shut down in destroy.
     */
    private final ExecutorService cameraExecutor = Executors.newFixedThreadPool(1);
    private CameraSoundPlayer soundPlayer;
    private final CameraFlags cameraController;
    private final LocationHelper locationHelper;
    private final CameraWorker cameraWorker;
    private final Scheduler scheduler;
    /**
     * screenOn, resumed and surfaceReady must all be true before startCamera opens a camera;
     * screen broadcasts, lifecycle calls and surface callbacks set them.
     */
    private final AtomicBoolean screenOn;
    private final AtomicBoolean resumed;
    private final AtomicBoolean surfaceReady;
    private TextToSpeech tts;
    private boolean facingBack;
    private final boolean autoFocusEnabled;
    private final boolean countdownSoundEnabled;
    private final boolean beautyEnabled;
    private boolean quickLaunchEnabled;
    private Display display;
    /**
     * Set by ShotAndCountdownTimer.startCapture when a capture begins, and cleared only when
     * startCamera next opens a camera. While it is set, orientation changes are ignored and
     * isCameraReady2 reports false.
     */
    private final AtomicBoolean cameraSwitching;
    /**
     * Quarter-turn index 0..3 from the orientation sensor; -1 until create reads the display
     * rotation.
     */
    private int displayRotation;
    /**
     * True while the device is held sideways. onSkinCareCheck then blanks the detect panels and
     * skips all readiness and countdown logic.
     */
    private final AtomicBoolean landscapeWarning;
    /**
     * Results in capture order: frontal first, then the two turned shots. addCapture appends them
     * on the UI thread, and the flow moves to analysis once there are three.
     */
    private final List<AcneCaptureResult> captures;
    /**
     * Reordering of captures for the detail page as captures[2], captures[0], captures[1];
     * detailIndex points into this list.
     */
    private final List<AcneCaptureResult> detailCaptures;
    /**
     * Starts at 1, the entry holding the frontal capture, and exitDetailPage sets it back to 1.
     */
    private int detailIndex = 1;
    private final RecyclerSnapHelper snapHelper;
    private final com.google.gson.Gson gson;
    /**
     * Ids already reported by logProductShown, so each product and each routine is logged once per
     * visit. Both lists are cleared on pause and when leaving the detail page.
     */
    private final List<String> sentRoutineIds;
    private final List<String> sentProductIds;
    /**
     * Four score views indexed by AcneDaily.Score ordinals and filled in bindViews.
     */
    private final AcneDaily.ScoreView[] scoreViews;
    private FilterGroup previewFilter;
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel faceInCirclePanel;
    private ImageView detailImage;
    private AcneCompareView compareView;
    private View swipeView;
    private OrientationEventListener orientationListener;
    private ElapsedTimer elapsedTimer;
    private boolean tipExpanded;
    private boolean tipAnimating;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productGridView;
    private ShotAndCountdownTimer countdownTimer;
    private boolean paused;
    private TextView countdownText;
    private TextView takePhotoText;
    private boolean surveyDoctor;
    private boolean surveyTight;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;
    private BarrierView barrierView;
    private ViewGroupHelper actionViewGroup;
    private View compareDisclaimerText;
    private SkinCareBrandCenter brandCenter;
    private String brandKey;
    private boolean surveyAnswered;
    private boolean analysisComplete;
    private long diagnosisDuration;
    private View faceCenterRegion;
    private View takePhotoAutoText;
    private View scorePanel;
    private TextView gradeTextSample;
    private View productPanel;
    private ImageView brandIcon;
    private View tipPanel;
    private View productTitle;
    private View tipShortDescription;
    private View tipDescription;
    private View tipBackground;
    private View gradeTip;
    private View switchPrevious;
    private View switchNext;
    private View backMenu;
    private View bottomLeftContainer;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View saveToDiary;
    private TextView warningText;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    private boolean inDetailPage;
    private GestureDetector tipGesture;
    private boolean diarySaved;
    private AnimatorSet tipAnimator;
    private boolean narrowAspect;
    /**
     * Backs isLiveCamMode. It is true from the start of a countdown until the countdown fires or
     * is cancelled, and the countdown task checks it before each tick.
     */
    private boolean countdownRunning;
    private boolean compareMode;
    /**
     * Set by resume when the detail page is already showing, so the next exitDetailPage only
     * re-shows the preview view instead of reopening the camera itself.
     */
    private boolean returningFromDetail;
    private View compareButton;
    private List<Product> products;
    /**
     * Removes itself after either outcome, so it handles a single sign-in result; onSuccess only
     * posts an empty task to the UI thread.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onSuccess() {
            if (AcneCameraCtrl.this.activity != null) {
                AcneCameraCtrl.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {}
                });
            }
            AccountManager.removeListener(AcneCameraCtrl.this.accountListener);
            Log.d("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int error) {
            AccountManager.removeListener(AcneCameraCtrl.this.accountListener);
            Log.e("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };
    private Camera camera;
    /**
     * Keeps screenOn current for startCamera's gate. Screen-on also sets surfaceReady, so a later
     * start does not wait for a surface callback. The camera-button branch calls isCameraReady2
     * and discards the result.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                screenOn.set(false);
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            } else if ("android.intent.action.CAMERA_BUTTON".equals(intent.getAction())) {
                isCameraReady2();
            }
            Log.d("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    private GestureDetector gestureDetector;
    /**
     * Receives touches only through swipeView while the detail page shows. A leftward fling
     * (negative X velocity) moves to the next entry and a rightward fling to the previous one,
     * each only if its arrow is visible, which keeps the index inside 0..2.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            Log.v("fling", "Flinged.");
            if (inDetailPage) {
                if (velocityX < 0 && switchNext.getVisibility() == View.VISIBLE) {
                    showNextDetail();
                } else if (velocityX > 0 && switchPrevious.getVisibility() == View.VISIBLE) {
                    showPreviousDetail();
                }
            }
            // Returning true marks the fling as handled; onSwipe returns true to the view for
            // every event regardless.
            return true;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }
    };
    private int cameraId;
    private String lastSpoken;
    private FocusAreaView focusAreaView;
    private FocusController focusController;
    private LiveMakeupBenchmark.Result benchmarkResult;
    private boolean lowResPreview;
    /**
     * Written by the preview filter on the GL thread and read by takePhotoAndAnalyze on the
     * capture executor, hence volatile. It becomes true once the filter reports a positive output
     * size.
     */
    private volatile boolean previewReady;
    /**
     * Runs the expand animation once the full description is laid out, because the description's
     * height sets how far the panel slides. The target is negative: with t80dp at 240 px, t134dp
     * at 402 px and a 300 px description, the target is 240-300-402 = -462 px when there are
     * products and 240-300 = -60 px when there are none.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }
            AcneCameraCtrl.this.animateTipPanel(!CollectionUtils.isEmpty(products)
                    ? ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight()
                    - ResourceUtils.getDimensionPixelSize(R.dimen.t134dp)
                    : ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight(),
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            AcneCameraCtrl.this.tipAnimating = true;
                            // While expanded, the scroll arrow is rotated 180 degrees; collapseTip
                            // and resetTipLayout turn it back to 0.
                            tipPanel.findViewById(R.id.tipScrollUp).setRotation(180);
                            AcneCameraCtrl.this.tipExpanded = true;
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            AcneCameraCtrl.this.tipAnimating = false;
                            tipAnimator.removeAllListeners();
                        }
                    });
        }
    };
    /**
     * Anchors the tip bubble at the horizontal centre of gradeTip's top edge in window
     * coordinates; for example, a 60 px wide view at (100, 800) gives (130, 800). The GEA score
     * view uses the same listener but is still anchored to gradeTip.
     */
    private final View.OnClickListener gradeTipClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int[] pos = new int[2];
            gradeTip.getLocationInWindow(pos);
            new TipBubbleDialog(activity, pos[0] + gradeTip.getWidth() / 2, pos[1]).show();
        }
    };
    /**
     * Consumes touches on the product panel and title so they do not fall through to the views
     * behind them.
     */
    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            return true;
        }
    };
    /**
     * Feeds every touch on the tip panel to tipGesture and consumes it, so taps and vertical
     * flings toggle the expansion.
     */
    private final View.OnTouchListener tipTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            tipGesture.onTouchEvent(event);
            return true;
        }
    };
    private io.reactivex.disposables.Disposable frameRateSampling;
    /**
     * Installed on the first preview frame and removed in stopCamera. In debug mode, fps values
     * pass through a subject sampled every 500 ms, so the overlay updates at most twice a second.
     */
    private final GPUImageRenderer.FrameRateListener renderFrameRateListener = new GPUImageRenderer.FrameRateListener() {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper
                .getInstance().isShowFps();
        private final PublishSubject<Float> subject = PublishSubject.create();
        private final io.reactivex.disposables.Disposable disposable = subject.sample(500L, TimeUnit.MILLISECONDS).subscribe(
                fps -> reportFps(fps), RxHelper.ERROR_LOGGER);

        {
            // This instance initializer hands the sampling subscription to the outer field while
            // the object is being built, so destroy can dispose it.
            AcneCameraCtrl.this.frameRateSampling = disposable;
        }

        @Override
        public void onFrameRate(final float fps) {
            if (debugEnabled) {
                subject.onNext(fps);
            }
            // Shows the performance hint once when rendering drops below 10 fps on a
            // low-resolution preview, for example 8 fps at 640x480. hintPending is cleared before
            // posting, so further slow frames post no more tasks.
            if (fps < 10 && lowResPreview && !liveMakeupHintShown.get() && hintPending) {
                hintPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveMakeupWarning(true);
                    }
                });
            }
        }

        private void reportFps(Float fps) throws Exception {
            postFps(fps.floatValue());
        }
    };

    /**
     * Receives one item for each drawn preview frame after the first; startFrameWatch takes the
     * first item to reveal the preview.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    /**
     * Starts out disposed so that pause can dispose it before any frame watch exists.
     */
    private io.reactivex.disposables.Disposable frameDisposable = io.reactivex.disposables.Disposables.disposed();

    /**
     * One-shot task run right after startCamera opens the camera, then replaced by a no-op.
     */
    private Runnable pendingStart = Runnables.doNothing();
    /**
     * Posted one second after the first preview frame to start receiving skin care check results.
     */
    private final Runnable delayedReadyTask = new Runnable() {
        @Override
        public void run() {
            cameraController.getLiveMakeupCtrl().setSkinCareCheckListener(AcneCameraCtrl.this);
        }
    };
    /**
     * In the compact strip, a tap switches to browsing mode and scrolls to the tapped item; in
     * browsing mode, a tap opens that product's more URL. The product is read from the current
     * adapter before showProductMenu replaces it, and the selection is then set on the new
     * adapter.
     */
    private final ProductMenuAdapter.OnProductClickListener productClickListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(final int position) {
            Product product = AcneCameraCtrl.this.productMenuAdapter.getItem(position).getProduct();
            if (!AcneCameraCtrl.this.productMenuAdapter.isBrowsing()) {
                YMKAcneDiagnosticEvent.of("open_product_detail").productId(product.getProductId()).send();
                AcneCameraCtrl.this.showProductMenu();
                productMenuAdapter.setSelectedPosition(position);
                RecyclerViewUtils.scrollToPosition(productGridView, position);
            } else {
                productMenuAdapter.setSelectedPosition(position);
                YMKAcneDiagnosticEvent.of("more").productId(product.getProductId()).send();
                AcneCameraCtrl.this.openWebPage(productMenuAdapter.getSelectedItem()
                        .getProduct().getMoreUrl());
            }
        }
    };
    private final ProductMenuAdapter.OnStoreClickListener productStoreListener = new ProductMenuAdapter.OnStoreClickListener() {
        @Override
        public void onStoreClick(final int position) {
            Product product = AcneCameraCtrl.this.productMenuAdapter.getItem(position).getProduct();
            productMenuAdapter.setSelectedPosition(position);
            YMKAcneDiagnosticEvent.of("find_store").productId(product.getProductId()).send();
            AcneCameraCtrl.this.openWebPage(productMenuAdapter.getSelectedItem()
                    .getProduct().getStoreUrl());
        }
    };
    /**
     * Toggles compare mode on the detail page.
     */
    private final View.OnClickListener compareClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (AcneCameraCtrl.this.compareMode) {
                AcneCameraCtrl.this.exitCompareMode();
            } else {
                AcneCameraCtrl.this.enterCompareMode();
            }
        }
    };

    /**
     * Builds the camera controller and helpers; views are bound later in create. rootView is
     * assigned before uiHandler because BenchmarkOverlayHandler looks up its text views through
     * findView in its constructor.
     */
    AcneCameraCtrl(final Activity activity, final EditorHost editorHost, final View rootView, final GPUImageCameraView
            cameraView, final ImageReadyListener resultListener) {
        this.autoFocusEnabled = PreferenceHelper.isAutoFocusEnabled();
        this.countdownSoundEnabled = PreferenceHelper.isCountdownSoundEnabled();
        this.beautyEnabled = PreferenceHelper.isBeautyEnabled();
        this.quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        this.cameraSwitching = new AtomicBoolean(false);
        this.displayRotation = -1;
        this.landscapeWarning = new AtomicBoolean(false);
        this.captures = new ArrayList<AcneCaptureResult>();
        this.detailCaptures = new ArrayList<AcneCaptureResult>();
        this.snapHelper = new RecyclerSnapHelper();
        this.products = Collections.emptyList();
        this.gson = new com.google.gson.GsonBuilder().create();
        this.sentRoutineIds = new ArrayList<String>();
        this.sentProductIds = new ArrayList<String>();
        this.scoreViews = new AcneDaily.ScoreView[4];
        this.lastSpoken = "";
        // Analysis observed through this scheduler runs on the single cameraExecutor thread.
        this.scheduler = io.reactivex.schedulers.Schedulers.from(this.cameraExecutor);
        this.screenOn = new AtomicBoolean(false);
        this.resumed = new AtomicBoolean(false);
        this.surfaceReady = new AtomicBoolean(false);
        this.facingBack = false;
        this.activity = activity;
        this.editorHost = editorHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.resultListener = resultListener;
        this.clickDebouncer = new ClickGuard();
        this.uiHandler = new Handler(Looper.getMainLooper(), new BenchmarkOverlayHandler());
        this.locationHelper = new LocationHelper(activity, null);
        this.cameraWorker = new CameraWorker(this);
        // Overrides effect application so each job runs inline inside its task, and attaches an
        // ApplyEffectCallback, whose handlers do nothing, to each resulting future.
        this.cameraController = new CameraFlags(cameraView, MakeupFilterFactory.createMakeupFilter(), GPUImage
                .ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffect(final Class<?> job, final ApplyEffectCtrl
                    .EffectJob result) {
                return FutureUtils.addCallback(super.applyEffect(job, result), new ApplyEffectCallback(job));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectJob> createApplyTask(final ApplyEffectCtrl.EffectJob job) {
                return new Callable<ApplyEffectCtrl.EffectJob>() {
                    @Override
                    public ApplyEffectCtrl.EffectJob call() throws Exception {
                        job.apply();
                        return job;
                    }
                };
            }
        };
        // An intent extra picks the initial camera; startCamera later replaces the value with the
        // facing of the camera it actually opened.
        this.facingBack = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // Replaces the scale type given to the CameraFlags constructor with the fit-to-XY variant.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.cameraController.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        this.cameraController.getLiveMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());
        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        this.cameraController.getLiveMakeupCtrl().setLiveMakeupParams((cameraConfig != null) ? cameraConfig.toLiveMakeupParams() : null);
        this.cameraController.getLiveMakeupCtrl().setSkinCareMode(true);
        final CameraFlags cameraController = this.cameraController;
        // Selects skin toner mode and sets face reshaper and eye enlarger to zero, then commits
        // both intensity changes together.
        cameraController.setEffectSettings(cameraController.getEffectSettings().withMode(BeautyMode.SKIN_TONER).build());
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        MakeupSpecManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        MakeupSpecManager.getInstance().commit();
    }

    /**
     * Writes each capture's original image as JPEG to the debug folder, and only when the test
     * config asks for it; otherwise it does nothing.
     */
    private static void compressCaptures(final List<AcneCaptureResult> captures) {
        if (TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()) {
            for (final AcneCaptureResult capture : captures) {
                BitmapDrawableUtils.saveBitmap(capture.getOriginalImage(), Bitmap.CompressFormat.JPEG, Exporter.getDebugFolder());
            }
        }
    }

    /**
     * Consumes every barrier touch, whatever the direction.
     */
    private static boolean onBarrierTouch(final View v, final MotionEvent event, final boolean movingUpDown) {
        return true;
    }

    /**
     * Stops a running frame animation, recycles each frame's bitmap and detaches all callbacks. A
     * recycled frame cannot be drawn again, so the background is cleared as well. Views whose
     * background is not an AnimationDrawable are left untouched.
     */
    private static void releaseFrameAnimation(final ImageView imageView) {
        final Drawable background = imageView.getBackground();
        if (background instanceof AnimationDrawable) {
            final AnimationDrawable animationDrawable = (AnimationDrawable) background;
            if (animationDrawable.isRunning()) {
                animationDrawable.setVisible(false, true);
                animationDrawable.stop();
            }
            for (int i = 0; i < animationDrawable.getNumberOfFrames(); ++i) {
                final Drawable drawable = animationDrawable.getFrame(i);
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
                drawable.setCallback(null);
            }
            animationDrawable.setCallback(null);
            imageView.setBackground(null);
        }
    }

    /**
     * Picks the longest of the four labels by character count and keeps the earlier one on ties;
     * for example, lengths 9, 14, 16, 14 pick the third. bindViews copies the resulting text size
     * to every score view after layout.
     */
    public static void setGradeText(final TextView gradeTextView) {
        String gradeString = AppContext.get().getString(R.string.gea_grade);
        String pimples = AppContext.get().getString(R.string.pimples_found);
        String blackheads = AppContext.get().getString(R.string.blackheads_found);
        String marks = AppContext.get().getString(R.string.pigmented_marks_found);
        String pimples2;
        if (gradeString.length() >= pimples.length()) {
            pimples2 = gradeString;
        } else {
            pimples2 = pimples;
        }
        String pimples3;
        if (pimples2.length() >= blackheads.length()) {
            pimples3 = pimples2;
        } else {
            pimples3 = blackheads;
        }
        String pimples4;
        if (pimples3.length() >= marks.length()) {
            pimples4 = pimples3;
        } else {
            pimples4 = marks;
        }
        gradeTextView.setText(pimples4);
    }

    /**
     * Steps back one entry. At index 0, the decrement to -1 is undone without redrawing, and
     * updateArrows hides the previous arrow.
     */
    private void showPreviousDetail() {
        --this.detailIndex;
        if (this.detailIndex >= 0) {
            this.updateDetailScores();
            this.showDetailImage();
        } else {
            this.detailIndex = 0;
        }
        this.updateArrows();
    }

    /**
     * Steps forward one entry. Past the last entry, the index is clamped to size-1 (for example, 3
     * becomes 2) with no redraw.
     */
    private void showNextDetail() {
        ++this.detailIndex;
        if (this.detailIndex < this.detailCaptures.size()) {
            this.updateDetailScores();
            this.showDetailImage();
        } else {
            this.detailIndex = this.detailCaptures.size() - 1;
        }
        this.updateArrows();
    }

    /**
     * Shows the marked-up result image for the current entry and loads its before and after images
     * into the compare view.
     */
    private void showDetailImage() {
        detailImage.setImageBitmap(detailCaptures.get(detailIndex).getResultImage());
        compareView.setBeforeImage(detailCaptures.get(detailIndex).getOriginalImage());
        compareView.setAfterImage(detailCaptures.get(detailIndex).getAfterImage());
    }

    /**
     * Sets up tip panel input: a confirmed single tap toggles the panel, an upward fling expands
     * it only when there are products, a downward fling collapses it, and tapping the dimmed
     * background collapses it.
     */
    private void bindTipViews() {
        gradeTip = findView(R.id.gradeTip);
        gradeTip.setOnClickListener(clickDebouncer.wrap(gradeTipClick));

        tipPanel = findView(R.id.acneTipPanel);
        tipPanel.setOnTouchListener(tipTouch);
        tipGesture = new GestureDetector(tipPanel.getContext(), new GestureDetector
                .SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (tipExpanded) {
                    collapseTip();
                } else {
                    expandTip();
                }
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1,
                                   final MotionEvent e2,
                                   final float velocityX,
                                   final float velocityY) {
                if (!tipExpanded && velocityY < 0 && !CollectionUtils.isEmpty(products)) {
                    expandTip();
                } else if (tipExpanded && velocityY > 0) {
                    collapseTip();
                }
                return true;
            }
        });
        tipShortDescription = tipPanel.findViewById(R.id.tipShortDescription);
        tipDescription = tipPanel.findViewById(R.id.tipDescription);
        // The expand slide is started by this layout listener, not by expandTip.
        tipDescription.addOnLayoutChangeListener(tipLayoutListener);
        tipBackground = findView(R.id.tipBackground);
        tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                collapseTip();
            }
        });
        productTitle = findView(R.id.productTitle);
        productTitle.setOnTouchListener(consumeTouch);
        productPanel = findView(R.id.productPanel);
        productPanel.setOnTouchListener(consumeTouch);
        productGridView = (RecyclerView) findView(R.id.productGridView);
        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(clickDebouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideProductMenu();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);
        // Gives the brand area the acne border and hides the brand indicator.
        bottomLeftContainer.findViewById(R.id.brandBorder).setBackgroundResource(R.drawable
                .unit_skincare_acne_border);
        bottomLeftContainer.findViewById(R.id.brandIndicator).setVisibility(View.GONE);
    }

    /**
     * Needs bindViews to have run first, since it wires cameraFacingButton, cameraBackButton and
     * warningText. It registers this object as the surface callback, so surfaceCreated and
     * surfaceDestroyed drive the camera.
     */
    private void bindCameraButtons() {
        YMKAcneCamEvent.setInCamera(true);
        this.cameraView.setKeepScreenOn(true);
        final SurfaceHolder holder = this.cameraView.getHolder();
        holder.addCallback((SurfaceHolder.Callback) this);

        cameraFacingButton.setOnClickListener(clickDebouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Buttons stay disabled until startCamera enables them again. Mid-scan, the turn
                // arrow is recomputed with the facing value from before the switch, because
                // facingBack flips later on the UI thread. Example: front camera with one capture
                // gives true != false, a right arrow, which matches what promptTurnLeft shows on
                // the back camera.
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    AcneCameraCtrl.this.setButtonsEnabled(false);
                    AcneCameraCtrl.this.cameraWorker.switchFacing();
                    if ((AcneCameraCtrl.this.hasOneCapture() || hasTwoCaptures())) {
                        boolean b = hasOneCapture() != AcneCameraCtrl.this.facingBack;
                        AcneCameraCtrl.this.setTurnDirection(b);
                    }
                    YMKAcneCamEvent.of("change_camera").send();
                }
            }
        }));
        cameraBackButton.setOnClickListener(clickDebouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    AcneCameraCtrl.this.exitPage();
                }
            }
        }));
        // Rounds the sensor angle to the nearest quarter turn: (orientation+45)%360/90 maps 80 to
        // 1 and 350 to 0. Only a change between upright (0, 2) and sideways (1, 3) updates
        // landscapeWarning, and only a switch into sideways speaks and shows the warning.
        orientationListener = new OrientationEventListener(activity, 3) {
            @Override
            public void onOrientationChanged(final int orientation) {
                // Ignored when there is no camera, when the angle is unknown (-1), or while a
                // capture is in progress.
                if (camera == null || orientation == -1 || cameraSwitching.get()) {
                    return;
                }
                final int newDisplayRotation = (orientation + 45) % 360 / 90;
                if (newDisplayRotation == displayRotation) {
                    return;
                }
                displayRotation = newDisplayRotation;
                final boolean b = displayRotation == 1 || displayRotation == 3;
                if (b == landscapeWarning.get()) {
                    return;
                }
                landscapeWarning.set(b);
                if (b) {
                    speakText(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                    warningText.setText((CharSequence) ResourceUtils.getString(R.string.skin_care_landscape_warning));
                }
            }
        };
    }

    /**
     * Runs on CameraFlags.CAMERA_EXECUTOR through CameraWorker.start, or on the caller's thread
     * from reopenCamera. It opens a camera only when surfaceReady, screenOn and resumed are all
     * true and none is open; if a camera is already open, its buttons are just re-enabled.
     */
    private synchronized void startCamera() {
        final boolean surfaceReady = this.surfaceReady.get();
        final boolean screenOn = this.screenOn.get();
        final boolean resumed = this.resumed.get();
        final boolean needCamera = surfaceReady && screenOn && resumed;
        if (this.camera != null || !needCamera) {
            if (this.camera != null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setButtonsEnabled(true);
                    }
                });
            }
            return;
        }
        Log.d("AcneCameraCtrl", "startCamera");
        try {
            // Argument 0 asks for a back camera and 1 for a front camera.
            this.cameraId = CameraUtils.getCameraId(this.facingBack ? 0 : 1);
            try {
                this.camera = Camera.open(this.cameraId);
            } catch (Exception e) {
                // On an open failure, any partly opened camera is released, a permission warning
                // toast is posted and the page is left.
                if (this.camera != null) {
                    try {
                        this.camera.release();
                    } catch (Exception ignored) {
                    }
                }
                this.camera = null;
                if (!PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus") && !PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui") && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AcneCameraCtrl.this.exitPage();
                    }
                });
                return;
            }
            // Clears the capture flag set by ShotAndCountdownTimer.startCapture, which re-enables
            // orientation handling.
            this.cameraSwitching.set(false);
            // Chooses and applies the preview size first; the aspect check itself runs later on
            // the UI thread.
            this.updateAspectRatio(this.chooseCameraSettings());
            this.facingBack = (CameraUtils.getFacing(this.cameraId) == 0);
            Log.d("FacingBack", String.valueOf(this.facingBack));
            final Camera.Parameters params = this.camera.getParameters();
            this.setDisplayOrientation();
            // With the demo focus option, continuous-picture focus replaces the auto mode chosen
            // in chooseCameraSettings. On the back camera, face detection also pauses while focus
            // is moving.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraUtils.supportsContinuousPicture(params)) {
                    params.setFocusMode("continuous-picture");
                    if (this.facingBack) {
                        this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(final boolean start, final Camera camera) {
                                Log.d("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setDetectionPaused(true);
                                } else {
                                    LiveMakeupCtrl.setDetectionPaused(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(params)) {
                    params.setFocusMode("auto");
                }
            }
            this.camera.setParameters(params);
            // Read once, outside the callback, so every frame is cropped against the configured
            // preview size.
            final int previewW = this.benchmarkResult.previewSize.width;
            final int previewH = this.benchmarkResult.previewSize.height;
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                // Per-callback state. currentW and currentH start at the preview size, so only a
                // crop that changes the frame size reconfigures the live controller.
                private boolean firstFrame = true;
                private final DebugTimer cropLogger = DebugTimer.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
                private int currentW = previewW;
                private int currentH = previewH;
                private final Runnable notifyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        frameSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(final byte[] data, final Camera camera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        // The first frame installs the fps listener and schedules delayedReadyTask
                        // one second later. Later frames queue notifyRunnable on the GL draw
                        // queue, so frameSubject fires once a frame has been drawn.
                        if (firstFrame) {
                            cameraView.setRenderFrameRateListener(renderFrameRateListener);
                            uiHandler.postDelayed(delayedReadyTask, 1000L);
                        } else {
                            cameraController.getCameraView().getGPUImage().runOnDraw(notifyRunnable);
                        }
                        final int frameW = cameraView.getGPUImage().getRenderer().getOutputWidth();
                        final int frameH = cameraView.getGPUImage().getRenderer().getOutputHeight();

                        LiveMakeupCtrl.Frame crop;
                        try {
                            crop = this.cropFrame(data, previewW, previewH, frameW, frameH);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // A mismatch between the buffer and the configured preview size throws
                            // during cropping; the sizes are logged and the frame is dropped.
                            Camera.Size psize = camera.getParameters().getPreviewSize();
                            Log.w("AcneCameraCtrl", String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, " +
                                    "frameH=%d, cameraW=%d, cameraH=%d", data.length, previewW, previewH, frameW, frameH, psize.width, psize.height), e);
                            return;
                        }
                        // Example: a 1280x720 preview cropped to 1280x640 changes the size once,
                        // so the cropped size and the filter frame size are updated on that frame
                        // only.
                        if (crop.width != this.currentW || crop.height != this.currentH) {
                            this.currentW = crop.width;
                            this.currentH = crop.height;
                            final Camera openCamera = AcneCameraCtrl.this.camera;
                            if (openCamera != null) {
                                cameraController.getLiveMakeupCtrl().setCroppedSize(openCamera.new Size(currentW, currentH));
                            }
                            AcneCameraCtrl.this.cameraController.getLiveMakeupCtrl().getLiveFilter().setFrameSize(this.currentW, this.currentH);
                        }
                        cameraController.getLiveMakeupCtrl().processFrame(crop);
                    } finally {
                        // Cleared in finally so that even a dropped first frame is not treated as
                        // the first frame again.
                        this.firstFrame = false;
                    }
                }

                /**
                 * Crops the NV21 preview data to the aspect ratio of the rendered frame.
                 */
                private LiveMakeupCtrl.Frame cropFrame(final byte[] data,
                                                       final int previewW,
                                                       final int previewH,
                                                       final int frameW,
                                                       final int frameH) {
                    // Starts as the uncropped frame, which is also what is returned if the camera
                    // info lookup fails.
                    final LiveMakeupCtrl.Frame crop = new LiveMakeupCtrl.Frame();
                    crop.data = data;
                    crop.width = previewW;
                    crop.height = previewH;
                    crop.isFirstFrame = firstFrame;
                    Camera.CameraInfo cameraInfo;
                    try {
                        cameraInfo = CameraUtils.getCameraInfo(cameraId);
                    } catch (Exception e) {
                        Log.e("AcneCameraCtrl", "onApplyOnPreview", e);
                        return crop;
                    }
                    // Converts the display rotation to degrees for the orientation formula below.
                    final int degrees;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_90: {
                            degrees = 90;
                            break;
                        }
                        case Surface.ROTATION_180: {
                            degrees = 180;
                            break;
                        }
                        case Surface.ROTATION_270: {
                            degrees = 270;
                            break;
                        }
                        default: {
                            degrees = 0;
                            break;
                        }
                    }
                    // Front cameras mirror, so the angle is negated: camera orientation 270 at
                    // display rotation 0 gives (360-270)%360 = 90. A back camera with orientation
                    // 90 at rotation 0 gives (90-0+360)%360 = 90 as well.
                    int orientation;
                    if (!facingBack) {
                        orientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
                    } else {
                        orientation = (cameraInfo.orientation - degrees + 360) % 360;
                    }
                    final Rotation rotation = (orientation == 90) ? Rotation.ROTATION_90 : ((orientation == 180) ? Rotation.ROTATION_180 : ((orientation == 270) ? Rotation.ROTATION_270 : Rotation.NORMAL));
                    // At 90 or 270 degrees the frame ratio is width/height, otherwise
                    // height/width, so a portrait 1080x1920 output at 90 gives 0.5625, the same as
                    // a 1280x720 preview's 720/1280.
                    final int tmp = (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) ? 1 : 0;
                    final float frameRatio = (tmp != 0) ? (((float) frameW) / frameH) : (((float) frameH) / frameW);
                    final float previewRatio = previewH / (float) previewW;
                    // When previewRatio/frameRatio is at least 1, rows are trimmed; otherwise
                    // columns are. The kept band is centred and rounded down to a multiple of 16.
                    // Example at 90 degrees with a 1280x720 preview: a 1080x2160 output gives
                    // 0.5625/0.5 = 1.125, so 640 rows are kept from y=40, i.e. (0,40,1280,680); a
                    // 1080x1440 output gives 0.75, so 960 columns are kept from x=160.
                    if (previewRatio != frameRatio) {
                        Rect cropRect;
                        if (previewRatio / frameRatio >= 1.0f) {
                            final int toCropH = align16((int) (previewW * frameRatio));
                            final int y = (previewH - toCropH) / 2;
                            cropRect = new Rect(0, y, previewW, y + toCropH);
                        } else {
                            final int toCropW = align16((int) (previewH / frameRatio));
                            final int x = (previewW - toCropW) / 2;
                            cropRect = new Rect(x, 0, x + toCropW, previewH);
                        }
                        final DebugTimer.Token cropToken = this.cropLogger.start();
                        // The same buffer is passed on, labelled with the crop rectangle's width
                        // and height.
                        CameraUtils.cropNV21(data, previewW, previewH, cropRect);
                        cropToken.close();
                        crop.data = data;
                        crop.width = cropRect.width();
                        crop.height = cropRect.height();
                    }
                    return crop;
                }

                // Rounds down to a multiple of 16; for example, 1000 gives 992.
                private int align16(final int a) {
                    return a - a % 16;
                }
            });
            // The live controller gets the camera after the preview callback is installed; the UI
            // setup that starts the preview is posted next.
            this.cameraController.getLiveMakeupCtrl().setCamera(this.camera, this.cameraId);
            this.updateDisplayOrientationAndSetup();
            this.pendingStart.run();
            this.pendingStart = Runnables.doNothing();
        } catch (Exception e2) {
            // Any other setup failure releases the camera, shows a no-camera toast and leaves the
            // page.
            Log.d("AcneCameraCtrl", "startCamera", e2);
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.launcherNoCameraAvailable);
                    AcneCameraCtrl.this.exitPage();
                }
            });
        }
    }

    /**
     * Posted to the UI thread. It wires focus and the filter, re-enables the buttons, arms the
     * first-frame watch and then asks the worker to start the preview. finishSetup ends with alpha
     * 0, so the preview stays hidden until the frame watch sees a drawn frame.
     */
    private void updateDisplayOrientationAndSetup() {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AcneCameraCtrl.this.cameraView.requestLayout();
                    AcneCameraCtrl.this.updateFocusController();
                    AcneCameraCtrl.this.applyOnPreview();
                    AcneCameraCtrl.this.setButtonsEnabled(true);
                    this.startFrameWatch();
                    this.finishSetup();
                    AcneCameraCtrl.this.cameraWorker.startPreview();
                } catch (Exception e) {
                    Log.e("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }

            private void startFrameWatch() {
                // Takes only the first drawn-frame signal, shows the preview and then applies the
                // beauty defaults. An error also shows the preview.
                AcneCameraCtrl.this.frameDisposable = AcneCameraCtrl.this.frameSubject.take(1L).observeOn(io.reactivex.android.schedulers.AndroidSchedulers
                        .mainThread()).subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(final Object o) {
                        AcneCameraCtrl.this.setPreviewAlpha(true);
                        AcneCameraCtrl.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyBeautyDefaults();
                            }
                        });
                    }
                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(final Object o) throws Exception {
                        this.onError((Throwable) o);
                    }

                    public void onError(final Throwable ignore) {
                        AcneCameraCtrl.this.setPreviewAlpha(true);
                    }
                });
            }

            private void finishSetup() {
                AcneCameraCtrl.this.setPreviewAlpha(true);
                AcneCameraCtrl.this.setPreviewAlpha(false);
            }
        });
    }

    /**
     * Sets skin smoothing to 65. Effects stay off while the tutorial has not been dismissed,
     * because showIntroIfNeeded turns them on when the dialog closes.
     */
    private void applyBeautyDefaults() {
        this.cameraController.getLiveMakeupCtrl().setSkinSmoothLevel(65);
        if (PreferenceHelper.hasShownAcneTutorial()) {
            this.setSkinEffects(true);
        }
    }

    /**
     * Turns skin care and all four feature switches on or off together.
     */
    private void setSkinEffects(final boolean on) {
        this.cameraController.getLiveMakeupCtrl().setSkinCareEnabled(on);
        this.cameraController.getLiveMakeupCtrl().setFeaturesEnabled(on, on, on, on);
    }

    private void setDisplayOrientation() {
        if (this.camera != null) {
            final int degrees = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
            this.camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * When disabling, both buttons also lose clickability; enabling restores only the enabled
     * state.
     */
    private void setButtonsEnabled(final boolean state) {
        final ViewGroupHelper helper = ViewGroupHelper.of(new View[]{this.cameraBackButton, this.cameraFacingButton});
        if (!state) {
            helper.setClickable(false);
        }
        helper.setEnabled(state);
    }

    private void updateFocusController() {
        if (this.focusController != null) {
            this.focusController.setCamera(this.camera);
            this.focusController.setFacingBack(this.facingBack);
        }
    }

    /**
     * Runs on the preview thread. Live settings are re-applied on every call, but a new filter
     * group is built only when the view is not already using the one built before, so reopening
     * the camera keeps the same group.
     */
    private void applyOnPreview() {
        this.cameraController.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.d("AcneCameraCtrl", "applyOnPreview");
                final CLMakeupLiveFilter f = cameraController.getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasFilterConfig()) {
                    f.setDemoConfig(LiveDemoConfigHelper.getInstance().getFilterConfig());
                }
                cameraController.getLiveMakeupCtrl().applyLiveSettings();
                cameraController.getLiveMakeupCtrl().setQuality(50);
                cameraController.getLiveMakeupCtrl().setAutoFocusEnabled(autoFocusEnabled);
                cameraController.getLiveMakeupCtrl().setBeautyEnabled(beautyEnabled);
                if (previewFilter != null && previewFilter == cameraView.getFilter()) {
                    return;
                }
                previewFilter = new FilterGroup() {
                    @Override
                    public void onOutputSizeChanged(final int width, final int height) {
                        Log.d("AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        // previewReady gates captures: takePhotoAndAnalyze cancels until the
                        // filter has a positive output size.
                        previewReady = (width > 0 && height > 0);
                    }
                };
                previewFilter.addFilter(f);
                cameraView.setFilter(previewFilter);
            }
        });
    }

    /**
     * Asks LiveMakeupBenchmark for a preview size from the supported list, passing the stored
     * benchmark fps, the pixel area of the stored preview resolution and the 15 fps target. It
     * then sets the preview size, NV21 format, a matching picture size and the focus mode in one
     * setParameters call.
     */
    private PreviewSize chooseCameraSettings() {
        final Camera.Parameters params = this.camera.getParameters();

        // Find preview size
        final List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        final float targetAspect = QuickLaunchPreferenceHelper.Benchmark.getBenchmarkFps();
        final Resolution qualityThreshold = QuickLaunchPreferenceHelper.Benchmark.getPreviewResolution();
        this.benchmarkResult = LiveMakeupBenchmark.selectPreviewSize(supportedPreviewSizes, targetAspect, qualityThreshold.getWidth() * qualityThreshold.getHeight(), this.targetFps());
        final PreviewSize previewSize = this.benchmarkResult.previewSize;
        this.cameraController.getLiveMakeupCtrl().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        params.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 is the layout the preview callback crops.
        params.setPreviewFormat(ImageFormat.NV21);
        this.logBenchmark(this.benchmarkResult);

        // Find shot size
        for (final Camera.Size size : params.getSupportedPictureSizes()) {
            // The picture size is set only when some supported picture size equals the preview
            // size; otherwise the camera keeps its default.
            if (size.width == previewSize.width && size.height == previewSize.height) {
                params.setPictureSize(previewSize.width, previewSize.height);
            }
        }
        final List<String> supportedFocusModes = params.getSupportedFocusModes();
        // Auto focus is preferred over continuous picture here; startCamera may override this with
        // the demo focus option.
        if (supportedFocusModes.contains("auto")) {
            params.setFocusMode("auto");
        } else if (supportedFocusModes.contains("continuous-picture")) {
            params.setFocusMode("continuous-picture");
        }
        this.camera.setParameters(params);
        this.cameraController.getLiveMakeupCtrl().setPreviewSize(previewSize);

        // A low preview resolution enables the performance hint
        this.lowResPreview = (this.benchmarkResult.previewSize.width == 640 && this.benchmarkResult.previewSize.height == 480 || this.benchmarkResult.estimatedFps < 0.0f);

        return previewSize;
    }

    /**
     * Sends the preview size, estimated fps, bit rate and CPU and GPU scores as messages 2 to 6 to
     * BenchmarkOverlayHandler, which shows them only in debug mode.
     */
    private void logBenchmark(final LiveMakeupBenchmark.Result benchmark) {
        this.uiHandler.obtainMessage(2, benchmark.previewSize.width + "x" + benchmark.previewSize.height).sendToTarget();
        this.uiHandler.obtainMessage(3, Float.valueOf(benchmark.estimatedFps)).sendToTarget();
        this.uiHandler.obtainMessage(4, Integer.valueOf(benchmark.videoBitRate)).sendToTarget();
        this.uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getCpuScore())).sendToTarget();
        this.uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.Benchmark.getGpuScore())).sendToTarget();
    }

    private float targetFps() {
        return 15.0f;
    }

    /**
     * On the UI thread, guarded by the activity's state, sets narrowAspect when width/height lies
     * strictly between about 1.678 and 1.878: 1280x720 (1.778) qualifies and 640x480 (1.333) does
     * not. isCameraReady reports this flag.
     */
    private void updateAspectRatio(final PreviewSize previewSize) {
        this.uiHandler.post(ActivityGuard.wrap(ActivityGuard.of(this.activity), new Runnable() {
            @Override
            public void run() {
                final Range range = Range.open(1.6777778f, 1.8777778f);
                final float aspectRatio = (float) previewSize.width / previewSize.height;
                AcneCameraCtrl.this.narrowAspect = range.contains(aspectRatio);
            }
        }));
    }

    /**
     * Returns at once when no camera is open, so repeated calls do nothing. It removes the fps
     * listener, posts -1 to the overlay, stops the preview and the live controller, then releases
     * the camera; errors from stopping and releasing are logged and the field is cleared anyway.
     */
    synchronized void stopCamera() {
        if (this.camera == null) {
            return;
        }
        Log.d("AcneCameraCtrl", "stopCamera");
        this.cameraView.setRenderFrameRateListener(null);
        this.postFps(-1.0f);
        try {
            this.camera.stopPreview();
        } catch (Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }
        this.cameraController.getLiveMakeupCtrl().onCameraStopped();
        try {
            this.camera.release();
        } catch (Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }
        this.camera = null;
    }

    /**
     * Called by TextToSpeech when its engine is ready. It sets normal pitch and rate and the app
     * locale, and logs when that locale is missing or unsupported.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1f);
            tts.setSpeechRate(1f);
            int result = tts.setLanguage(AppLocale.getLocale());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * Speaks only non-empty text that differs, ignoring case, from the last spoken text, when
     * nothing is being spoken and the tutorial has been dismissed; QUEUE_FLUSH replaces any queued
     * speech. lastSpoken is never reset here, so a prompt is not repeated until a different one
     * has been spoken.
     */
    private void speakText(String text) {
        if (!TextUtils.isEmpty(text) && !lastSpoken.equalsIgnoreCase(text) && !tts.isSpeaking() && PreferenceHelper.hasShownAcneTutorial()) {
            lastSpoken = text;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Logs which shot is about to be taken, based on the count before it is added: 0 gives
     * auto_captured_1, 1 gives auto_captured_2 and 2 gives auto_captured_3.
     */
    private void logAutoCapture() {
        if (this.hasNoCapture()) {
            YMKAcneCamEvent.of("auto_captured_1").send();
        } else if (this.hasOneCapture()) {
            YMKAcneCamEvent.of("auto_captured_2").send();
        } else if (this.hasTwoCaptures()) {
            YMKAcneCamEvent.of("auto_captured_3").send();
        }
    }

    /**
     * Logs only while the product panel is visible, and skips ids already in the sent lists.
     */
    private void logProductShown() {
        if (productPanel.getVisibility() == View.VISIBLE) {
            for (Product product : products) {
                if (!sentProductIds.contains(product.getProductId())) {
                    YMKAcneDiagnosticEvent.of("product_show").productId(product.getProductId()).send();
                    sentProductIds.add(product.getProductId());
                }
                if (!sentRoutineIds.contains(product.getRoutineId())) {
                    YMKAcneDiagnosticEvent.of("product_routine_show").routineId(product.getRoutineId()).send();
                    sentRoutineIds.add(product.getRoutineId());
                }
            }
        }
    }

    private boolean hasNoCapture() {
        return this.captures.isEmpty();
    }

    private boolean hasOneCapture() {
        return this.captures.size() == 1;
    }

    private boolean hasTwoCaptures() {
        return this.captures.size() == 2;
    }

    /**
     * Handles a skin care check result on the UI thread.
     *
     * @param status the detection result
     * @param tilt   face angle, used to check the requested turn direction
     */
    @Override
    public void onSkinCareCheck(final SkinCare.SkinCareCheckResult status, final float tilt) {
        // Runs on the UI thread. Readiness first needs a face area quality of 3 and a non-zero eye
        // quality, plus non-zero frontal and lighting quality before the first shot. The tilt must
        // then suit the shot: within ±10 for the first, beyond 20 one way for the second and the
        // other way for the third, mirrored on the back camera.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String message1 = "";
                String message2 = "";
                if (!landscapeWarning.get()) {
                    boolean isFaceReady = false;
                    hasNoCaptureSetup();
                    if (status.m_face_frontal_quality != 0 || hasOneCapture() || hasTwoCaptures()) {
                        if (status.m_face_area_quality == 3) {
                            if (!(status.m_lighting_quality == 0 && !hasOneCapture() && !hasTwoCaptures())) {
                                if (status.m_naked_eye_quality != 0) {
                                    isFaceReady = true;
                                }
                            }
                        }
                    }
                    if (hasNoCapture()) {
                        if (isFaceReady && ((tilt < 10 && tilt > -10))) {
                            isFaceReady = true;
                        } else {
                            isFaceReady = false;
                        }
                    } else if (hasTwoCaptures()) {
                        // Third shot: the front camera needs a tilt above 20 and the back camera a
                        // tilt below -20; for example, a tilt of 25 on the front camera qualifies.
                        final boolean hasTiltingFacingFront = isFaceReady && (facingBack ? (tilt < -20) : (tilt > 20));
                        if (hasTiltingFacingFront) {
                            isFaceReady = true;
                        } else {
                            isFaceReady = false;
                        }
                    } else if (hasOneCapture()) {
                        // Second shot: the front camera needs a tilt below -20 and the back camera
                        // a tilt above 20.
                        final boolean hasTilted = isFaceReady && (facingBack ? (tilt > 20) : (tilt < -20));
                        if (hasTilted) {
                            isFaceReady = true;
                        } else {
                            isFaceReady = false;
                        }
                    }

                    // Later checks overwrite message1, so the lighting warning wins over the
                    // frontal warning, which wins over the distance and position messages.
                    if (hasNoCapture()) {
                        if (!status.m_is_face_detected) {
                            message1 = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        } else if (status.m_face_area_quality == 1) {
                            message1 = getString(R.string.skin_care_too_far_away);
                        } else if (status.m_face_area_quality == 2) {
                            message1 = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        }
                        if (status.m_face_frontal_quality == 1) {
                            message1 = getString(R.string.skin_care_frontal_face_warning);
                        }
                        if (status.m_lighting_quality == 1) {
                            message1 = getString(R.string.skin_care_light_warning);
                        }
                    } else if (hasTwoCaptures() || hasOneCapture()) {
                        // After the first shot, message2 is filled too, and an unready face gets
                        // the turn prompt for the next shot.
                        if (!status.m_is_face_detected) {
                            message1 = getString(R.string.skin_care_keep_your_face_inside_the_circle);
                            message2 = getString(R.string.acne_your_face_cannot_be_detected);
                        } else if (status.m_face_area_quality == 1) {
                            message1 = getString(R.string.skin_care_too_far_away);
                            message2 = getString(R.string.acne_please_come_closer);
                        } else if (!isFaceReady) {
                            if (hasOneCapture()) {
                                message1 = getString(R.string.turn_left_and_hold_still);
                                message2 = getString(R.string.turn_left_and_hold_still);
                            } else if (hasTwoCaptures()) {
                                message1 = getString(R.string.turn_right_and_hold_still);
                                message2 = getString(R.string.turn_right_and_hold_still);
                            }
                        }
                    }

                    // An unready face cancels any running countdown, so the pose must hold for the
                    // whole countdown.
                    if (!isFaceReady && AcneCameraCtrl.this.countdownTimer != null) {
                        AcneCameraCtrl.this.countdownTimer.cancel();
                        AcneCameraCtrl.this.countdownTimer = null;
                    }
                    // A new countdown needs no warning message, no timer already running, an
                    // unpaused page outside the detail view, fewer than three captures and a ready
                    // face.
                    if (TextUtils.isEmpty(message1) && AcneCameraCtrl.this.countdownTimer == null && !paused &&
                            !inDetailPage && captures.size() < 3 && isFaceReady) {
                        AcneCameraCtrl.this.countdownTimer = new ShotAndCountdownTimer();
                        // Three ticks 666 ms apart, then the picture.
                        AcneCameraCtrl.this.countdownTimer.start(3);
                    }

                    // Only message2 is spoken, so guidance before the first shot is shown but not
                    // spoken.
                    speakText(message2);
                    warningText.setText(message1);
                } else {
                    // While sideways, the panels are blanked and nothing else is updated from this
                    // result, so no countdown starts.
                    hideDetectPanels();
                }
            }

            private String getString(int message) {
                return Globals.getInstance().getString(message);
            }

            // Shows the lighting, frontal face and face position states before the first capture.
            private void hasNoCaptureSetup() {
                // Panels show only before the first shot and while no countdown runs. Lighting 0
                // or frontal 0 blanks all three. Otherwise lighting 2 and 3 pass through, frontal
                // 2 shows as 3, face area 3 shows as 3, and any other value shows as 1; for
                // example, lighting 3, frontal 1 and area 2 give 3, 1, 1.
                if (!hasTwoCaptures() && !hasOneCapture() && !AcneCameraCtrl.this.isLiveCamMode()) {
                    AcneCameraCtrl.this.setDetailPanels(true);
                    boolean invisible = false;
                    int lightingStatus;
                    switch (status.m_lighting_quality) {
                        case 0: {
                            invisible = true;
                            lightingStatus = 0;
                            break;
                        }
                        case 2: {
                            lightingStatus = 2;
                            break;
                        }
                        case 3: {
                            lightingStatus = 3;
                            break;
                        }
                        default: {
                            lightingStatus = 1;
                            break;
                        }
                    }
                    int frontalStatus;
                    switch (status.m_face_frontal_quality) {
                        case 0: {
                            invisible = true;
                            frontalStatus = 0;
                            break;
                        }
                        case 2: {
                            frontalStatus = 3;
                            break;
                        }
                        default: {
                            frontalStatus = 1;
                            break;
                        }
                    }
                    final int centerStatus = (status.m_face_area_quality == 3) ? 3 : 1;
                    AcneCameraCtrl.this.lightingPanel.setState(invisible ? 0 : lightingStatus);
                    AcneCameraCtrl.this.facePanel.setState(invisible ? 0 : frontalStatus);
                    AcneCameraCtrl.this.faceInCirclePanel.setState(invisible ? 0 : centerStatus);
                } else {
                    AcneCameraCtrl.this.setDetailPanels(false);
                }
            }

        });
    }

    /**
     * Order matters here: soundPlayer must exist before bindViews builds the FocusController,
     * bindViews must run before bindCameraButtons wires its buttons, and the focus controller is
     * handed to the live controller only after bindViews creates it.
     */
    public void create() {
        Log.d("AcneCameraCtrl", "Create");
        this.display = this.activity.getWindowManager().getDefaultDisplay();
        this.displayRotation = this.display.getRotation() / 90;
        this.soundPlayer = new CameraSoundPlayer(this.activity);
        this.tts = new TextToSpeech(this.activity, this);
        SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, true);
        this.bindViews();
        this.bindCameraButtons();
        this.registerScreenReceiver();
        this.brandCenter = new SkinCareBrandCenter();
        // Subscribes with an empty consumer and registers under brandKey, which is later passed to
        // the diary screen.
        this.brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxHelper.ERROR_LOGGER);
        brandCenterCounter++;
        this.brandKey = "SkinCareBrandCenter" + brandCenterCounter;
        SkinCareBrandCenter.register(this.brandKey, this.brandCenter);
        this.loadQuickLaunch();
        CameraUtils.prepare(this.activity);
        Log.d("AcneCameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setAutoSave(false);
        // Clears auto save, pending detection and the detected faces on the shared status manager
        // for this camera session.
        StatusManager.getInstance().setDetectionPending(false);
        StatusManager.getInstance().setDetectedFaces((Collection) Collections.emptyList());
        this.cameraController.getLiveMakeupCtrl().setFocusController(this.focusController);
        this.showIntroIfNeeded();
        this.gestureDetector = new GestureDetector(activity, this.flingListener);
    }

    /**
     * Shows the tutorial dialog until it has been dismissed once.
     */
    private void showIntroIfNeeded() {
        // Skin effects stay off while the dialog is open; dismissing it turns them on and records
        // the tutorial as shown.
        if (!PreferenceHelper.hasShownAcneTutorial()) {
            this.setSkinEffects(false);
            final CamTutorialDialog camTutorialDialog = new CamTutorialDialog(this.activity);
            camTutorialDialog.show();
            camTutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AcneCameraCtrl.this.setSkinEffects(true);
                    PreferenceHelper.setAcneTutorialShown(true);
                }
            });
        } else {
            this.setSkinEffects(true);
        }
    }

    @Override
    public void resetView() {
    }

    /**
     * Outside the detail page, resets the prompt and any countdown, then starts the camera at once
     * if the surface is ready; otherwise surfaceCreated starts it later. Inside the detail page,
     * rebuilds that page and logs it instead of touching the camera.
     */
    public void resume() {
        Log.d("AcneCameraCtrl", "Resume");
        this.paused = false;
        LiveMakeupCtrl.setDetectionPaused(false);
        this.resumed.set(true);
        if (!this.inDetailPage) {
            cancelCountdown();
            speakText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            warningText.setText((CharSequence) ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With only one camera, the switch button is hidden.
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            if (this.surfaceReady.get()) {
                this.cameraWorker.start();
            } else {
                this.setPreviewAlpha(false);
                this.cameraView.setVisibility(View.INVISIBLE);
                this.cameraView.setVisibility(View.VISIBLE);
            }
            speakText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            warningText.setText((CharSequence) ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            this.orientationListener.enable();
            // The elapsed timer measures time until diagnosis: the first resume creates it and
            // later resumes restart it.
            if (this.elapsedTimer == null) {
                this.elapsedTimer = new ElapsedTimer();
            } else {
                this.elapsedTimer.start();
            }
            YMKAcneCamEvent.of("show").send();
        } else {
            // Marks the return so that the next exitDetailPage only re-shows the preview view.
            this.returningFromDetail = true;
            this.enterDetailPage();
            YMKAcneDiagnosticEvent.of("show").duration(this.diagnosisDuration).send();
            this.logProductShown();
        }
        this.cameraController.getLiveMakeupCtrl().onResume();
        if (this.quickLaunchEnabled) {
            this.locationHelper.setEnabled(true);
        }
    }

    /**
     * A new intent while the detail page is showing returns the page to the camera.
     */
    public void onNewIntent(final Intent intent) {
        if (this.inDetailPage) {
            this.exitDetailPage();
        }
    }

    /**
     * Listens for screen on, screen off and the camera button; destroy unregisters it.
     */
    private void registerScreenReceiver() {
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.CAMERA_BUTTON");
        this.activity.registerReceiver(this.screenReceiver, screenFilter);
    }

    /**
     * Stops check results and the pending ready task before closing the camera, then clears the
     * three start flags so no surface or screen event reopens it while paused. Any countdown is
     * cancelled and the per-visit product log is cleared.
     */
    public void pause() {
        Log.d("AcneCameraCtrl", "Pause");
        this.locationHelper.setEnabled(false);
        this.orientationListener.disable();
        this.uiHandler.removeCallbacks(this.delayedReadyTask);
        this.cameraController.getLiveMakeupCtrl().setSkinCareCheckListener((SkinCareCheckListener) null);
        this.cameraWorker.stop();
        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);
        this.setPreviewAlpha(false);
        this.cameraController.getLiveMakeupCtrl().stopProcessing();
        this.cameraController.getLiveMakeupCtrl().onPause();
        this.frameDisposable.dispose();
        if (this.elapsedTimer != null) {
            this.elapsedTimer.pause();
        }
        this.paused = true;
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        this.sentProductIds.clear();
        this.sentRoutineIds.clear();
    }

    /**
     * Shuts down the analysis executor, unregisters the screen receiver, disposes fps sampling and
     * releases the sound player, the live controller and text-to-speech.
     */
    public void destroy() {
        Log.d("AcneCameraCtrl", "Destroy");
        this.cameraExecutor.shutdown();
        AccountManager.removeListener(this.accountListener);
        this.activity.unregisterReceiver(this.screenReceiver);
        this.frameRateSampling.dispose();
        this.soundPlayer.release();
        this.cameraController.getLiveMakeupCtrl().onDestroy();
        if (tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        this.tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
    }

    /**
     * Always reports the back press as handled: compare mode is left first, otherwise exitPage
     * decides what happens.
     */
    public boolean handleBack() {
        if (compareMode) {
            exitCompareMode();
        } else {
            exitPage();
        }
        return true;
    }

    /**
     * Unchecked generic lookup; the caller's target type decides the cast.
     */
    private <V extends View> V findView(int id) {
        return this.rootView.findViewById(id);
    }

    /**
     * From the detail page, returns to the camera and restarts the diagnosis timer; otherwise
     * tells the listener that the page is done.
     */
    private void exitPage() {
        if (this.inDetailPage) {
            this.resetElapsedTimer();
            this.exitDetailPage();
            YMKAcneCamEvent.of("show").send();
            YMKAcneDiagnosticEvent.of("back").send();
        } else if (this.resultListener != null) {
            YMKAcneCamEvent.of("back").send();
            this.resultListener.onImageReady();
            YMKAcneCamEvent.setInCamera(false);
        }
    }

    /**
     * Starts the camera only when the screen is on, the page is resumed and no detail page is
     * showing; otherwise surfaceReady is left as it is.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d("AcneCameraCtrl", "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get() && !this.inDetailPage) {
            this.surfaceReady.set(true);
            this.cameraWorker.start();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Log.d("AcneCameraCtrl", "surfaceChanged");
    }

    /**
     * Clearing surfaceReady before stopping keeps startCamera from reopening the camera until a
     * new surface arrives.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d("AcneCameraCtrl", "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraWorker.stop();
        this.setPreviewAlpha(false);
    }

    /**
     * Hides the preview through alpha rather than visibility, so the view stays in the layout.
     */
    private void setPreviewAlpha(final boolean show) {
        this.cameraView.setAlpha(show ? 1.0f : 0.0f);
    }

    @Override
    public void setTitle(final CharSequence charSequence) {
    }

    @Override
    public final void setUri(final Uri uri) {
    }

    @Override
    public void setResultUri(final Uri uri) {
    }

    @Override
    public void setProgress(int direction) {
    }

    @Override
    public void setLoading(final boolean showLoadingIndicator) {
    }

    @Override
    public void setFlashOn(final boolean showLoadingIndicator) {
    }

    @Override
    public void setIndex(final int pos) {
    }

    /**
     * There is no cart widget on this page, so this returns null.
     */
    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public void setGuid(final String url) {
    }

    @Override
    public void applySku(final SkuUnit2 skuitem, final int pos) {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    /**
     * Binds every view used later and creates the focus controller, detect panels and score views;
     * it must run before bindCameraButtons and before any check result arrives.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private void bindViews() {
        this.focusAreaView = (FocusAreaView) this.findView(R.id.focusAreaView);
        this.cameraFacingButton = this.findView(R.id.cameraFacingButton);
        this.cameraBackButton = this.findView(R.id.cameraBackButton);
        this.compareButton = this.findView(R.id.compareButton);
        this.focusController = new FocusController(this.soundPlayer, this.focusAreaView);
        this.warningText = (TextView) this.findView(R.id.faceCenterWaringText);
        this.lightingPanel = new DetectPanel(R.id.detectLightingPanel, R.id.detectLighting);
        this.facePanel = new DetectPanel(R.id.detectFacePanel, R.id.detectFace);
        this.faceInCirclePanel = new DetectPanel(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        this.detailImage = this.findView(R.id.detail_image);
        this.compareView = this.findView(R.id.compareView);
        this.swipeView = this.findView(R.id.swipeView);
        // Every swipe touch goes to gestureDetector, which create builds with flingListener.
        this.swipeView.setOnTouchListener(this::onSwipe);
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        this.analyzingView = this.findView(R.id.analyzingView);
        this.loadingView = this.findView(R.id.loadingView);
        this.loadingCircle = this.findView(R.id.loadingCircle);
        this.backgroundPhoto = this.findView(R.id.backgroundPhoto);
        this.barrierView = this.findView(R.id.barrier_view);
        this.barrierView.setOnBarrierTouchListener((view, event, movingUpDown) -> AcneCameraCtrl.onBarrierTouch(view, event, movingUpDown));
        this.faceCenterRegion = this.findView(R.id.faceCenterRegion);
        this.takePhotoAutoText = this.findView(R.id.takePhotoAutoText);
        this.scorePanel = this.findView(R.id.scorePanel);
        this.gradeTextSample = this.findView(R.id.gradeTextSample);
        setGradeText(this.gradeTextSample);
        // One-shot listener: once the sample label is laid out, its text size is copied to every
        // score view and the listener removes itself.
        this.gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                AcneCameraCtrl.this.gradeTextSample.removeOnLayoutChangeListener(this);
                float testSize = gradeTextSample.getTextSize();
                for (AcneDaily.ScoreView v2 : AcneCameraCtrl.this.scoreViews) {
                    v2.setTextSize(testSize);
                }
            }
        });
        for (int i = 0; i < this.scoreViews.length; ++i) {
            // scoreViews[i] wraps the view for skinCareIds[i]; only the first is created with the
            // true flag.
            this.scoreViews[i] = new AcneDaily.ScoreView(this.findView(AcneCameraCtrl.skinCareIds[i]), i == 0);
        }
        this.scoreViews[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(this.clickDebouncer.wrap(this.gradeTipClick));
        this.bindTipViews();
        this.switchPrevious = this.findView(R.id.switchPrevious);
        this.switchNext = this.findView(R.id.switchNext);
        this.switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AcneCameraCtrl.this.showPreviousDetail();
            }
        });
        this.switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AcneCameraCtrl.this.showNextDetail();
            }
        });
        this.saveToDiary = this.findView(R.id.saveTodiary);
        // The first tap saves the scan and then opens the diary; after a successful save, later
        // taps open the diary directly.
        this.saveToDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AcneCameraCtrl.this.diarySaved) {
                    ActivityNavigator.openSkinCareDiary(AcneCameraCtrl.this.activity, false, SkinCareDaily.Score.ALL, AcneCameraCtrl.this.facingBack, AcneCameraCtrl.this.brandKey, true);
                } else {
                    YMKAcneDiagnosticEvent.of("save_to_diary").send();
                    AcneCameraCtrl.this.saveToDiary(false);
                }
            }
        });
        this.turnLeftArrow = this.findView(R.id.turnLeftArrow);
        this.turnRightArrow = this.findView(R.id.turnRightArrow);
        this.turnLeftAnimation = this.findView(R.id.turnLeftAnimation);
        this.turnRightAnimation = this.findView(R.id.turnRightAnimation);
        this.countdownText = this.findView(R.id.countdownTextView);
        this.takePhotoText = this.findView(R.id.takePhotoText);
        this.compareDisclaimerText = this.findView(R.id.compareDisclaimerText);
    }

    private boolean onSwipe(final View v, final MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setVisible(final boolean enable) {
    }

    /**
     * Uses the frontal capture as the backdrop behind the loading circle.
     */
    private void showAnalyzing() {
        this.backgroundPhoto.setImageBitmap(this.captures.get(0).getOriginalImage());
        this.loadingCircle.start();
        this.loadingView.setVisibility(View.VISIBLE);
        this.analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the analysis ends and when the survey is answered, in either order. Finished
     * analysis alone hides the spinner; the overlay and backdrop go only once the survey is
     * answered as well.
     */
    private void hideAnalyzing() {
        if (this.analysisComplete) {
            this.loadingView.setVisibility(View.GONE);
            if (this.surveyAnswered) {
                this.analyzingView.setVisibility(View.GONE);
                this.backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    /**
     * Asks two non-cancelable questions. No to the first sets surveyDoctor false and skips the
     * second, leaving surveyTight unchanged; Yes opens the second question, which sets
     * surveyTight. Each final answer marks the survey as answered and tries to load products.
     */
    private void askSurvey() {
        new AlertDialog.Builder(this.activity).defaultStyle().setMessage(R.string.survey_question1).setCancelable(false).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AcneCameraCtrl.this.surveyDoctor = false;
                dialog.dismiss();
                AcneCameraCtrl.this.surveyAnswered = true;
                AcneCameraCtrl.this.hideAnalyzing();
                AcneCameraCtrl.this.loadProductsIfReady();
            }
        }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AcneCameraCtrl.this.surveyDoctor = true;
                new AlertDialog.Builder(AcneCameraCtrl.this.activity).defaultStyle().setMessage(R.string.survey_question2).setCancelable(false).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AcneCameraCtrl.this.surveyTight = false;
                        dialog.dismiss();
                        AcneCameraCtrl.this.surveyAnswered = true;
                        AcneCameraCtrl.this.hideAnalyzing();
                        AcneCameraCtrl.this.loadProductsIfReady();
                    }
                }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AcneCameraCtrl.this.surveyTight = true;
                        dialog.dismiss();
                        AcneCameraCtrl.this.surveyAnswered = true;
                        AcneCameraCtrl.this.hideAnalyzing();
                        AcneCameraCtrl.this.loadProductsIfReady();
                    }
                }).show();
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public CameraFlags getCamera() {
        return this.cameraController;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory2() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public final boolean isFrontFacing() {
        return false;
    }

    @Override
    public boolean isLiveCamMode() {
        return this.countdownRunning;
    }

    /**
     * Plays sound 2 and runs the capture on the capture executor; the returned future follows
     * takePhotoAndAnalyze.
     */
    private ListenableFuture<Void> startCaptureFlow() {
        this.soundPlayer.play(2);
        final SettableFuture<Void> result = SettableFuture.create();
        CameraFlags.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                result.setFuture(AcneCameraCtrl.this.takePhotoAndAnalyze());
            }
        });
        return result;
    }

    @Override
    public boolean isSponsored() {
        return false;
    }

    /**
     * Fails with IllegalStateException when there is no camera or the live controller refuses;
     * otherwise disables the buttons on the UI thread and starts the capture.
     */
    private ListenableFuture<Void> captureAfterCountdown() {
        if (this.camera != null && LiveMakeupCtrl.canOperate(false, true)) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl.this.setButtonsEnabled(false);
                }
            });
            return this.startCaptureFlow();
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    private void loadQuickLaunch() {
        this.quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        this.runQuickLaunchBenchmark();
    }

    /**
     * Without a stored benchmark but with camera permission, a cloud result for this device, if
     * one exists, is turned into preview size, fps and scores and marked initialized. With no
     * cloud result nothing is stored, and the next create tries again. If a benchmark is already
     * stored or permission is missing, only the low-end flag is refreshed.
     */
    private void runQuickLaunchBenchmark() {
        if (!QuickLaunchPreferenceHelper.Benchmark.isInitialized() && PermissionHelper.hasPermission(this.activity, "android.permission.CAMERA")) {
            final CloudBenchmark.BenchmarkResult measure;
            if ((measure = CloudBenchmark.getResult2()) != null) {
                QuickLaunchPreferenceHelper.Benchmark.setCloudResult(measure.source);
                final CloudBenchmark.DeviceModelFps deviceModel = measure.model;
                final Resolution previewRes = new Resolution(deviceModel.res_width, deviceModel.res_height);
                // The resolution's pixel area feeds two estimates that differ only in their first
                // argument; they become the video and shot scores.
                final float targetArea = previewRes.getWidth() * previewRes.getHeight();
                final LiveMakeupBenchmark.Result video = CameraUtils.estimateBenchmark(1, deviceModel.fps, targetArea);
                final LiveMakeupBenchmark.Result shot = CameraUtils.estimateBenchmark(0, deviceModel.fps, targetArea);
                applyBenchmarkSettings(new GpuBenchmarkActivity.Result.Builder().previewSize(previewRes).cpuFps(deviceModel.cpu_fps).gpuFps(deviceModel.fps).videoScore(CameraUtils.toScore(video)).shotScore(CameraUtils.toScore(shot)).build());
                QuickLaunchPreferenceHelper.Benchmark.setPreviewResolution(previewRes);
                QuickLaunchPreferenceHelper.Benchmark.setInitialized();
            }
        } else {
            CameraCompat.updateLowEndFlag();
        }
    }

    private static void applyBenchmarkSettings(final GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.Benchmark.setBenchmark(result.previewSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.Benchmark.setVideoScore(result.videoScore);
        QuickLaunchPreferenceHelper.Benchmark.setShotScore(result.shotScore);
        CameraCompat.updateLowEndFlag();
    }

    /**
     * Message 1 updates the debug fps text; stopCamera posts -1.
     */
    private void postFps(final float fps) {
        this.uiHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Reports narrowAspect, set by updateAspectRatio from the chosen preview size.
     */
    @Override
    public boolean isCameraReady() {
        return this.narrowAspect;
    }

    /**
     * Synchronized and guarded by getAndSet, so at most one dialog appears. It is skipped when the
     * user earlier ticked do-not-ask, or when the device is not low-end and the call does not come
     * from the preview. Pressing OK with the box ticked stores that choice.
     */
    private synchronized void showLiveMakeupWarning(boolean calledFromPreview) {
        // Check if need showing
        final boolean muteOnLongPress = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if (!(CameraCompat.isLowEndDevice() || calledFromPreview) || muteOnLongPress) {
            return;
        }

        // Check if processed
        if (liveMakeupHintShown.getAndSet(true)) {
            return;
        }

        // Show hint
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity).checkBoxStyle().setMessage(R.string.camera_live_makeup_warning_message).setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian).setCheckedPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                if (isChecked) {
                    PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                }
            }
        });
        dialog.show();
    }

    /**
     * True unless a capture is in progress.
     */
    private boolean isCameraReady2() {
        return !this.cameraSwitching.get();
    }

    /**
     * Restarts the diagnosis timer from zero; does nothing before resume has created it.
     */
    private void resetElapsedTimer() {
        if (this.elapsedTimer != null) {
            this.elapsedTimer.pause();
            this.elapsedTimer.reset();
            this.elapsedTimer.start();
        }
    }

    /**
     * Only switches views to their expanded state; the slide itself starts from tipLayoutListener
     * once the full description is laid out. Ignored while an animation runs. Read more opens the
     * first product's article link and does nothing when there are no products.
     */
    private void expandTip() {
        if (this.tipAnimating) {
            return;
        }
        if (!CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }
        tipShortDescription.setVisibility(View.GONE);
        tipDescription.setVisibility(View.VISIBLE);
        tipBackground.setVisibility(View.VISIBLE);
        tipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!CollectionUtils.isEmpty(products)) {
                    YMKAcneDiagnosticEvent.of("read_more").send();
                    Intents.openUri(activity, Uri.parse(products.get(0).getReadMoreUrl()), null, null, true, false, null, 0L, true);
                }
            }
        });
        this.logProductShown();
    }

    /**
     * Slides back to translation 0, and only then hides the products and full description and
     * shows the short description again.
     */
    private void collapseTip() {
        if (this.tipAnimating) {
            return;
        }
        animateTipPanel(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                AcneCameraCtrl.this.tipAnimating = true;
                tipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
                AcneCameraCtrl.this.tipExpanded = false;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                productPanel.setVisibility(View.GONE);
                productTitle.setVisibility(View.GONE);
                tipShortDescription.setVisibility(View.VISIBLE);
                tipDescription.setVisibility(View.GONE);
                tipBackground.setVisibility(View.GONE);
                AcneCameraCtrl.this.tipAnimating = false;
                tipAnimator.removeAllListeners();
            }
        });
    }

    /**
     * Removes the listeners before cancelling, so the start and end handlers do not run and change
     * flags or visibility.
     */
    private void cancelTipAnimation() {
        if (this.tipAnimator != null && this.tipAnimator.isRunning()) {
            this.tipAnimator.removeAllListeners();
            this.tipAnimator.cancel();
        }
    }

    /**
     * Forces the collapsed layout without animating: translations back to 0, flags cleared,
     * products hidden.
     */
    private void resetTipLayout() {
        this.cancelTipAnimation();
        this.tipExpanded = false;
        this.tipAnimating = false;
        this.tipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
        this.tipPanel.setTranslationY(0);
        this.scorePanel.setTranslationY(0);
        this.saveToDiary.setTranslationY(0);
        this.tipBackground.setTranslationY(0);
        this.productPanel.setVisibility(View.GONE);
        this.productTitle.setVisibility(View.GONE);
        this.tipShortDescription.setVisibility(View.VISIBLE);
        this.tipDescription.setVisibility(View.GONE);
        this.tipBackground.setVisibility(View.GONE);
    }

    /**
     * Moves the tip panel, score panel and save button to translation y together over 500 ms while
     * fading the dim background. Expanding from collapsed fades it from 0 to 1, and collapsing to
     * y 0 fades it from 1 to 0. The set is kept in tipAnimator so it can be cancelled.
     */
    private void animateTipPanel(final int y, final Animator.AnimatorListener animListener) {
        final ObjectAnimator tipAnimator = ObjectAnimator.ofFloat(this.tipPanel, "translationY", this.tipPanel
                .getTranslationY(), (float) y);
        final ObjectAnimator scoreAnimator = ObjectAnimator.ofFloat(this.scorePanel, "translationY", this.scorePanel
                .getTranslationY(), (float) y);
        final ObjectAnimator diaryAnimator = ObjectAnimator.ofFloat(this.saveToDiary, "translationY", this.saveToDiary
                .getTranslationY(), (float) y);
        final ObjectAnimator bgAnimator = ObjectAnimator.ofFloat(this.tipBackground, "alpha", (y != 0 && !this
                .tipExpanded) ? 0.0f : 1.0f, (y != 0) ? 1.0f : 0.0f);
        (this.tipAnimator = new AnimatorSet()).addListener(animListener);
        this.tipAnimator.playTogether(tipAnimator, scoreAnimator, diaryAnimator, bgAnimator);
        this.tipAnimator.setDuration(500L);
        this.tipAnimator.start();
    }

    /**
     * A doctor answer selects the second description; otherwise grade 0 or 1 selects the first,
     * and higher grades the general one. Both the short and full text views get the same string.
     */
    private void setTipText(final int geaGrade) {
        final String description = (!this.surveyDoctor) ? ((geaGrade <= 1) ? ResourceUtils.getString(R.string.skincare_tip_description1) : ResourceUtils.getString(R.string.skincare_tip_description)) : ResourceUtils.getString(R.string.skincare_tip_description2);
        final TextView tipDescriptionTextView = (TextView) this.tipDescription.findViewById(R.id.tipDescriptionText);
        final TextView tipShortDescriptionTextView = (TextView) this.tipShortDescription.findViewById(R.id.tipShortDescriptionText);
        tipDescriptionTextView.setText(description);
        tipShortDescriptionTextView.setText(description);
    }

    /**
     * Leaves browsing mode: the brand area slides back, the back button hides and the strip is
     * rebuilt in compact mode.
     */
    private void hideProductMenu() {
        bottomLeftContainer.setTranslationX(0.0f);
        backMenu.setVisibility(View.INVISIBLE);
        this.setProductMenu(false);
    }

    /**
     * Enters browsing mode, shifting the brand area by f_40dp and showing the back button.
     */
    private void showProductMenu() {
        final float translationPx = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(translationPx);
        this.setProductMenu(true);
    }

    /**
     * Rebuilds the adapter on every call; the snap helper is attached in browsing mode and
     * detached otherwise.
     */
    private void setProductMenu(final boolean isBrowsing) {
        this.productMenuAdapter = new ProductMenuAdapter(this.activity, this.products, isBrowsing, SkinCareDaily.Score.ACNE, this.productClickListener, this.productStoreListener);
        this.productGridView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
        this.productGridView.setAdapter(this.productMenuAdapter);
        if (isBrowsing) {
            this.snapHelper.attachTo(productGridView);
        } else {
            this.snapHelper.attachTo((RecyclerView) null);
        }
    }

    /**
     * Empty or null URLs are ignored; other URLs open in the in-app web viewer.
     */
    private void openWebPage(final String uri) {
        if (!TextUtils.isEmpty(uri)) {
            final Intent intent = new Intent(this.activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", uri);
            this.activity.startActivity(intent);
        }
    }

    /**
     * Needs three captures. detailCaptures becomes captures[2], captures[0], captures[1] with
     * detailIndex at 1, so the frontal shot shows first, between the two turned shots.
     * actionViewGroup collects the views that compare mode hides, and compare mode is entered
     * again if it was active.
     */
    private void enterDetailPage() {
        YMKAcneCamEvent.setInCamera(false);
        this.resetElapsedTimer();
        this.inDetailPage = true;
        this.detailCaptures.add(this.captures.get(2));
        this.detailCaptures.add(this.captures.get(0));
        this.detailCaptures.add(this.captures.get(1));
        this.compareView.prepare();
        this.showDetailImage();
        this.detailImage.setVisibility(View.VISIBLE);
        this.compareView.setVisibility(View.INVISIBLE);
        this.swipeView.setVisibility(View.VISIBLE);
        this.updateArrows();
        this.cameraFacingButton.setVisibility(View.INVISIBLE);
        this.compareButton.setOnClickListener(this.compareClick);
        this.updateDetailScores();
        this.actionViewGroup = ViewGroupHelper.of(new View[]{this.detailImage, this.scorePanel, this.saveToDiary, this.tipPanel, this.swipeView, this.cameraBackButton, this.switchPrevious, this.switchNext});
        this.setDetailPanels(false);
        this.faceCenterRegion.setVisibility(View.GONE);
        this.takePhotoAutoText.setVisibility(View.GONE);
        this.scorePanel.setVisibility(View.VISIBLE);
        this.saveToDiary.setVisibility(View.VISIBLE);
        LiveMakeupCtrl.setDetectionPaused(false);
        if (this.compareMode) {
            this.enterCompareMode();
        }
    }

    /**
     * Handles indices 0 to 2 only: the first entry hides the previous arrow, the last hides the
     * next arrow, and the middle shows both.
     */
    private void updateArrows() {
        switch (this.detailIndex) {
            case 0:
                this.switchPrevious.setVisibility(View.GONE);
                this.switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.switchPrevious.setVisibility(View.VISIBLE);
                this.switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.switchPrevious.setVisibility(View.VISIBLE);
                this.switchNext.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Runs analyzeCaptureList on the single cameraExecutor thread and delivers the result on the
     * main thread. Nothing runs until the caller subscribes.
     */
    @SuppressLint({"CheckResult"})
    private Single<Boolean> analyzeCaptures() {
        return Single.just((Object) captures).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> {
            return AcneCameraCtrl.this.analyzeCaptureList(list);
        })).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(scheduler);
    }

    /**
     * Returns detectAcne's success flag wrapped in a Single; a false result is logged along with
     * the list size.
     */
    private SingleSource analyzeCaptureList(List list) throws Exception {
        AcneCameraCtrl.compressCaptures(list);
        final boolean result = this.getCamera().getLiveMakeupCtrl().detectAcne(list);
        if (!result) {
            Log.e("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + list.size());
        }
        return Single.just(Boolean.valueOf(result));
    }

    /**
     * Runs on the capture executor. If the preview filter has no size yet, it re-enables the
     * buttons and returns a cancelled future. Otherwise each capture is appended on the UI thread,
     * and the count after appending decides the next step: 1 prompts the first turn (after a
     * one-time sound warning), 2 prompts the other turn, and 3 starts analysis and the survey.
     */
    private ListenableFuture<Void> takePhotoAndAnalyze() {
        this.logAutoCapture();
        if (!this.previewReady) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl.this.setButtonsEnabled(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture result = SettableFuture.create();
        this.cameraController.getLiveMakeupCtrl().takeSkinCarePicture(new CaptureCallback() {
            @Override
            public void onCaptured(final AcneCaptureResult capture) {
                FutureUtils.addCallback(AcneCameraCtrl.this.addCapture(capture), new AbstractFutureCallback() {
                    @Override
                    @SuppressLint("CheckResult")
                    public void onSuccess(Object value) {
                        onCaptureAdded((Void) value);
                    }

                    @SuppressLint("CheckResult")
                    public void onCaptureAdded(Void unused) {
                        // The one-time sound warning defers the turn prompt until it is dismissed;
                        // later scans prompt at once.
                        if (AcneCameraCtrl.this.captures.size() == 1) {
                            if (!PreferenceHelper.hasShownSoundWarning()) {
                                new AlertDialog.Builder(AcneCameraCtrl.this.activity).defaultStyle()
                                        .setMessage(R.string.open_sound_warning_message)
                                        .setPositiveButton(R.string.dialog_Ok,
                                                (dialog, which) -> onSoundWarningConfirmed(dialog, which)).show();
                                PreferenceHelper.setSoundWarningShown(true);
                            } else {
                                promptTurnLeft();
                            }
                        } else if (AcneCameraCtrl.this.captures.size() == 2) {
                            // The second prompt turns the other way: setTurnDirection(!facingBack)
                            // shows the right arrow on the front camera.
                            AcneCameraCtrl.this.cancelCountdown();
                            LiveMakeupCtrl.setDetectionPaused(false);
                            AcneCameraCtrl.this.speakText(ResourceUtils.getString(R.string.turn_right_and_hold_still));
                            AcneCameraCtrl.this.warningText.setText(R.string.turn_right_and_hold_still);
                            AcneCameraCtrl.this.setTurnDirection(!AcneCameraCtrl.this.facingBack);
                        } else {
                            // The turn animations are no longer needed, so their bitmaps are freed
                            // before analysis starts.
                            AcneCameraCtrl.releaseFrameAnimation(AcneCameraCtrl.this.turnLeftAnimation);
                            AcneCameraCtrl.releaseFrameAnimation(AcneCameraCtrl.this.turnRightAnimation);
                            AcneCameraCtrl.this.showAnalyzing();
                            AcneCameraCtrl.this.askSurvey();
                            AcneCameraCtrl.this.analyzeCaptures().subscribe(analyzed -> {
                                onAnalyzed(analyzed);
                            }, RxHelper.ERROR_LOGGER);
                        }
                        AcneCameraCtrl.this.setButtonsEnabled(true);
                    }

                    private void onSoundWarningConfirmed(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        promptTurnLeft();
                    }

                    // Marks analysis done. On success, it stores the time since the diagnosis
                    // timer started as diagnosisDuration, enters the detail page and tries to load
                    // products, which still waits for the survey. On failure, a dialog takes the
                    // user back to the camera.
                    private void onAnalyzed(Boolean analyzed) throws Exception {
                        AcneCameraCtrl.this.analysisComplete = true;
                        AcneCameraCtrl.this.hideAnalyzing();
                        if (analyzed) {
                            AcneCameraCtrl.this.diagnosisDuration = AcneCameraCtrl.this.elapsedTimer != null ? AcneCameraCtrl.this.elapsedTimer.getElapsedTime() : 0L;
                            YMKAcneDiagnosticEvent.of("create").duration(AcneCameraCtrl.this.diagnosisDuration).send();
                            YMKAcneDiagnosticEvent.of("show").duration(AcneCameraCtrl.this.diagnosisDuration).send();
                            AcneCameraCtrl.this.enterDetailPage();
                            AcneCameraCtrl.this.loadProductsIfReady();
                        } else {
                            AcneCameraCtrl.this.showAnalysisFailedDialog();
                        }
                    }

                    @Override
                    public void onFinish() {
                        result.set(null);
                    }
                });
            }

            // When two captures are already stored at this point, check results and the camera are
            // stopped.
            @Override
            public void onImageReady() {
                Log.d("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                if (AcneCameraCtrl.this.hasTwoCaptures()) {
                    AcneCameraCtrl.this.cameraController.getLiveMakeupCtrl().setSkinCareCheckListener((SkinCareCheckListener) null);
                    AcneCameraCtrl.this.cameraWorker.stop();
                }
            }

            // setTurnDirection(facingBack) shows the left arrow on the front camera and the right
            // arrow on the back camera.
            private void promptTurnLeft() {
                LiveMakeupCtrl.setDetectionPaused(false);
                AcneCameraCtrl.this.cancelCountdown();
                AcneCameraCtrl.this.speakText(ResourceUtils.getString(R.string.turn_left_and_hold_still));
                AcneCameraCtrl.this.warningText.setText(R.string.turn_left_and_hold_still);
                AcneCameraCtrl.this.setTurnDirection(AcneCameraCtrl.this.facingBack);
            }
        }, this.facingBack, true);
        return result;
    }

    /**
     * Posts the append to the UI thread, wrapped in an activity guard, so captures is changed only
     * there; the future completes after the append.
     */
    private ListenableFuture<Void> addCapture(final AcneCaptureResult capture) {
        final SettableFuture result = SettableFuture.create();
        final LifecycleGuard.Checker checker = ActivityGuard.of(this.activity);
        this.uiHandler.post(ActivityGuard.wrap(checker, new Runnable() {
            @Override
            public void run() {
                AcneCameraCtrl.this.captures.add(capture);
                result.set(null);
            }
        }));
        return result;
    }

    /**
     * Pressing OK returns to the camera, clears the scan and restarts the diagnosis timer.
     */
    private void showAnalysisFailedDialog() {
        new AlertDialog.Builder(this.activity).defaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AcneCameraCtrl.this.exitDetailPage();
                AcneCameraCtrl.this.resetElapsedTimer();
            }
        }).setMessage(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Each panel is checked for null, so a call before bindViews does nothing.
     */
    private void hideDetectPanels() {
        if (this.lightingPanel != null) {
            this.lightingPanel.setState(0);
        }
        if (this.facePanel != null) {
            this.facePanel.setState(0);
        }
        if (this.faceInCirclePanel != null) {
            this.faceInCirclePanel.setState(0);
        }
    }

    /**
     * Waits for both the survey and the analysis; whichever finishes last triggers the load. It
     * builds a summary, sets the tip text, shows the tip panel and queries products with the
     * grade, counts, survey answers, locale and country. An empty response body gives an empty
     * list, and results are used only when non-empty and the detail page is still showing.
     */
    private void loadProductsIfReady() {
        if (this.surveyAnswered && this.analysisComplete) {
            final AcneScore record = this.buildRecordSummary();
            this.setTipText(record.getGeaGrade());
            this.tipPanel.setVisibility(View.VISIBLE);
            NetworkUser.querySkinCareProducts(AccountManager.getAccountToken(), record.getGeaGrade(), record.getPimpleCount(), record.getBlackheadCount(), false, this.surveyDoctor, this
                    .surveyTight, Value.getLocaleCode(), null, null, AppIdentity.getCountryCode()).then(
                    new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                        @Override
                        protected List<SkinCareDaily.Product> run(final String resultJSONText) throws PromisedTask.TaskError {
                            // An empty or null response becomes an empty list instead of being
                            // parsed.
                            final List products = Collections.emptyList();
                            return !TextUtils.isEmpty(resultJSONText) ? Model.parseList(SkinCareDaily.Product.class, resultJSONText) : products;
                        }
                    }).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(final Object result) {
                    onProductsLoaded((List) result);
                }

                protected void onProductsLoaded(final List<SkinCareDaily.Product> products) {
                    if (!CollectionUtils.isEmpty(products) && inDetailPage) {
                        final ImmutableList.Builder<Product> builder = ImmutableList.builder();
                        for (final SkinCareDaily.Product product : products) {
                            builder.add(new Product(product));
                        }
                        AcneCameraCtrl.this.products = builder.build();
                        if (ActivityGuard.of(AcneCameraCtrl.this.activity).pass()) {
                            // The brand icon comes from the first product and is loaded only while
                            // the activity guard passes.
                            Glide.with(AcneCameraCtrl.this.activity).load(AcneCameraCtrl.this.products.get(0).getBrandImageUrl()).into(brandIcon);
                        }
                        // Products first appear in the compact strip.
                        AcneCameraCtrl.this.setProductMenu(false);
                    }
                }
            });
        }
    }

    /**
     * The grade is the rounded average over all captures; pimples and blackheads take the larger
     * of the frontal count and the sum of the turned counts. Example: grades 2, 3, 3 give
     * round(8/3) = 3, and 5 frontal pimples against 3+4 turned give 7. Pigmented marks are passed
     * as 0. With no captures, 0/0 is NaN and rounds to 0.
     */
    private AcneScore buildRecordSummary() {
        int geaTotal = 0;
        int pimpleFace0 = 0;
        int pimpleFaceRest = 0;
        int blackHeadFace0 = 0;
        int blackHeadFaceRest = 0;
        for (int i = 0, size = this.captures.size(); i < size; ++i) {
            AcneScore score = this.captures.get(i).getScore();
            geaTotal += score.getGeaGrade();
            if (i == 0) {
                pimpleFace0 = score.getPimpleCount();
                blackHeadFace0 = score.getBlackheadCount();
            } else {
                pimpleFaceRest += score.getPimpleCount();
                blackHeadFaceRest += score.getBlackheadCount();
            }
        }
        int geaGrade = Math.round(((float) geaTotal / this.captures.size()));
        int maxPimpleFace = Math.max(pimpleFace0, pimpleFaceRest);
        int maxBlackHeadFace = Math.max(blackHeadFace0, blackHeadFaceRest);
        int maxPigementedFace = 0;
        return new AcneScore(geaGrade, maxBlackHeadFace, maxPimpleFace, maxPigementedFace);
    }

    /**
     * Shows or removes the three detect panels together.
     */
    private void setDetailPanels(final boolean visible) {
        this.lightingPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.facePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.faceInCirclePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Undoes enterDetailPage and clears the scan state: captures, detailCaptures, the index back
     * to 1, the survey and analysis flags, products and logged ids. If resume set
     * returningFromDetail, only the preview view is re-shown; otherwise the camera is closed and
     * reopened right here on the calling thread.
     */
    private void exitDetailPage() {
        Log.d("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setInCamera(true);
        this.diarySaved = false;
        this.inDetailPage = false;
        this.surveyAnswered = false;
        this.analysisComplete = false;
        this.products = Collections.emptyList();
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + this.detailImage);
        this.detailImage.setImageBitmap(null);
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        this.detailImage.setVisibility(View.GONE);
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + this.compareView);
        this.compareView.release();
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        this.compareView.setVisibility(View.GONE);
        this.cancelCountdown();
        this.swipeView.setVisibility(View.GONE);
        this.switchPrevious.setVisibility(View.GONE);
        this.switchNext.setVisibility(View.GONE);
        this.setDetailPanels(true);
        this.faceCenterRegion.setVisibility(View.VISIBLE);
        this.takePhotoAutoText.setVisibility(View.VISIBLE);
        this.cameraFacingButton.setVisibility(View.VISIBLE);
        this.tipPanel.setVisibility(View.GONE);
        this.productTitle.setVisibility(View.GONE);
        this.scorePanel.setVisibility(View.GONE);
        this.productPanel.setVisibility(View.GONE);
        this.saveToDiary.setVisibility(View.GONE);
        this.compareButton.setVisibility(View.GONE);
        this.hideProductMenu();
        this.resetTipLayout();
        LiveMakeupCtrl.setDetectionPaused(false);
        this.captures.clear();
        this.detailCaptures.clear();
        this.detailIndex = 1;
        this.hideTurnArrows();
        if (this.returningFromDetail) {
            this.returningFromDetail = false;
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            this.setPreviewAlpha(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        } else {
            this.reopenCamera();
        }
        this.sentRoutineIds.clear();
        this.sentProductIds.clear();
        this.diagnosisDuration = 0L;
        Log.d("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * Besides stopping the countdown, it blanks the detect panels before the first shot and hides
     * them after it.
     */
    private void cancelCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        if (this.hasNoCapture()) {
            hideDetectPanels();
        } else {
            setDetailPanels(false);
        }
    }

    /**
     * Hides both arrows and both turn animations.
     */
    private void hideTurnArrows() {
        this.turnLeftArrow.setVisibility(View.GONE);
        this.turnRightArrow.setVisibility(View.GONE);
        this.turnLeftAnimation.setVisibility(View.GONE);
        this.turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skipped under low memory and when the folder has no frames. The animation becomes the view's
     * background and starts on the view's next pre-draw pass.
     */
    public static void playFrameAnimation(final ImageView view, final String path, final boolean isOneShot, final int frameDuration) {
        if (LowMemoryRestriction.isLowMemory()) {
            return;
        }
        final AnimationDrawable animation = buildFrameAnimation(path, isOneShot, frameDuration);
        if (animation != null) {
            view.setBackground(animation);
            // The listener removes itself on the first pre-draw pass of the view, after starting
            // the animation.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    animation.start();
                    return true;
                }
            });
        }
    }

    /**
     * Every frame gets the same duration; returns null when no frames load.
     */
    private static AnimationDrawable buildFrameAnimation(final String path, final boolean isOneShot, final int frameDuration) {
        final AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(isOneShot);
        final List<Drawable> frames = loadFrames(path);
        if (CollectionUtils.isEmpty(frames)) {
            return null;
        }
        for (final Drawable frame : frames) {
            animation.addFrame(frame, frameDuration);
        }
        return animation;
    }

    /**
     * Returns null for a missing or empty folder. Files are ordered by path name, so frame files
     * must sort in playing order; for example, 01.png comes before 10.png.
     */
    private static List<Drawable> loadFrames(final String path) {
        final File dir = new File(path);
        if (!dir.exists()) {
            return null;
        }
        if (dir.listFiles().length <= 0) {
            return null;
        }
        final List<File> animationImages = Arrays.asList(dir.listFiles());
        Collections.sort(animationImages);
        final List<Drawable> frames = new ArrayList<Drawable>();
        for (final File imageFile : animationImages) {
            Log.d("AcneCameraCtrl", "animation image path:" + imageFile.getPath());
            frames.add(Drawable.createFromPath(imageFile.getPath()));
        }
        return frames;
    }

    /**
     * Shows one arrow and its animation and hides the other pair; the looping animation advances
     * every 200 ms.
     */
    private void setTurnDirection(final boolean toRight) {
        this.turnLeftArrow.setVisibility(toRight ? View.GONE : View.VISIBLE);
        this.turnRightArrow.setVisibility(toRight ? View.VISIBLE : View.GONE);
        this.turnLeftAnimation.setVisibility(toRight ? View.GONE : View.VISIBLE);
        this.turnRightAnimation.setVisibility(toRight ? View.VISIBLE : View.GONE);
        playFrameAnimation(toRight ? this.turnRightAnimation : this.turnLeftAnimation, (toRight ? AcneCameraCtrl.rightCameraDir : AcneCameraCtrl.leftCameraDir), false, 200);
    }

    /**
     * GEA is averaged over all detail entries, while pimples, blackheads and marks come from the
     * entry shown. Compare is offered when that average is at most 2 and the country code is not
     * US; for example, grades 1, 2, 2 average to round(5/3) = 2, so the button shows.
     */
    private void updateDetailScores() {
        int geaTotal = 0;
        for (final AcneCaptureResult capture : this.detailCaptures) {
            geaTotal += capture.getScore().getGeaGrade();
        }
        final int geaGrade = Math.round(((float) geaTotal / this.detailCaptures.size()));
        final AcneScore record = this.detailCaptures.get(this.detailIndex).getScore();
        this.scoreViews[AcneDaily.Score.GEA.ordinal()].setScore(geaGrade);
        this.scoreViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.getPimpleCount());
        this.scoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.getBlackheadCount());
        this.scoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.getPigmentedMarkCount());
        if (geaGrade <= 2 && !AppIdentity.getCountryCode().equalsIgnoreCase("US")) {
            this.compareButton.setVisibility(View.VISIBLE);
        } else {
            this.compareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Backs isLiveCamMode, which the countdown task checks before each tick.
     */
    private void setCountdownRunning(final boolean running) {
        this.countdownRunning = running;
    }

    /**
     * Hides the action views and overlays the before/after compare view with its disclaimer.
     */
    private void enterCompareMode() {
        YMKAcneDiagnosticEvent.of("compare").send();
        this.compareMode = true;
        this.compareView.startCompare();
        this.compareView.setVisibility(View.VISIBLE);
        this.compareButton.setActivated(true);
        this.actionViewGroup.hide();
        this.compareDisclaimerText.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the action views; updateArrows runs afterwards so the arrows match the current
     * index.
     */
    private void exitCompareMode() {
        this.compareMode = false;
        this.compareView.stopCompare();
        this.compareView.setVisibility(View.INVISIBLE);
        this.compareButton.setActivated(false);
        this.actionViewGroup.show();
        this.updateArrows();
        this.compareDisclaimerText.setVisibility(View.GONE);
    }

    /**
     * Paths for the three faces come from today's date key. A background task saves captures[0] as
     * front, captures[1] as right and captures[2] as left, stopping at the first failure, and
     * writes the record only if all three succeed. The callback closes the busy indicator and,
     * when the record was written, marks it saved and opens the diary.
     */
    private void saveToDiary(final boolean justSaved) {
        final Date now = new Date();
        final String dateKey = AcneDaily.getDateKey(now);
        final String frontOri = AcneDaily.getFrontFaceOriPath(dateKey);
        final String frontThumb = AcneDaily.getFrontFaceThumbnailPath(dateKey);
        final String frontResult = AcneDaily.getFrontFaceResultPath(dateKey);
        final String leftOri = AcneDaily.getLeftFaceOriPath(dateKey);
        final String leftThumb = AcneDaily.getLeftFaceThumbnailPath(dateKey);
        final String leftResult = AcneDaily.getLeftFaceResultPath(dateKey);
        final String rightOri = AcneDaily.getRightFaceOriPath(dateKey);
        final String rightThumb = AcneDaily.getRightFaceThumbnailPath(dateKey);
        final String rightResult = AcneDaily.getRightFaceResultPath(dateKey);
        final AtomicBoolean recordSaved = new AtomicBoolean(false);
        final BusyIndicator busyIndicator = new BusyIndicator(this.editorHost.createSession(500L, 0));
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void unused) throws PromisedTask.TaskError {
                if (saveCaptureImages(AcneCameraCtrl.this.captures.get(0), frontOri, frontThumb, frontResult)
                        && saveCaptureImages(AcneCameraCtrl.this.captures.get(1), rightOri, rightThumb, rightResult)
                        && saveCaptureImages(AcneCameraCtrl.this.captures.get(2), leftOri, leftThumb, leftResult)) {
                    saveRecord();
                    recordSaved.set(true);
                }
                return null;
            }

            // Writes the original, result and thumbnail images, creating parent folders as needed.
            // Returns false when a folder cannot be made or the thumbnail fails, in which case the
            // original file is deleted. The thumbnail uses the first face info and is recycled
            // either way.
            private boolean saveCaptureImages(AcneCaptureResult capture, String oriPath, String thumbnailPath, String resultPath) {
                File oriFile = new File(oriPath);
                if (!oriFile.getParentFile().exists() && !oriFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Saver.DEFAULT.save(capture.getOriginalImage(), oriFile);
                File resultFile = new File(resultPath);
                if (!resultFile.getParentFile().exists() && !resultFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Saver.DEFAULT.save(capture.getResultImage(), resultFile);
                Bitmap thumbnail = null;
                try {
                    thumbnail = AcneDaily.createThumbnail(capture.getOriginalImage(), (FaceInfo) capture.getFaceInfos().get(0));
                    File thumbnailFile = new File(thumbnailPath);
                    Bitmaps.Saver.DEFAULT.save(thumbnail, thumbnailFile);
                } catch (Exception e) {
                    oriFile.delete();
                    Log.e("AcneCameraCtrl", "createThumbnail exception", e);
                    return false;
                } finally {
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                }
                return true;
            }

            // Uses the same rounded average grade as buildRecordSummary but stores each face's own
            // counts; for example, grades 1, 2, 2 store round(5/3) = 2.
            private void saveRecord() {
                AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                // Time and date share one Date object taken when the save started.
                record.time = record.date = now;
                record.deviceInfo = new AcneDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                record.doctor = AcneCameraCtrl.this.surveyDoctor;
                record.tight = AcneCameraCtrl.this.surveyTight;
                int geaTotal = 0;
                for (int i = 0; i < AcneCameraCtrl.this.captures.size(); i++) {
                    AcneScore score = AcneCameraCtrl.this.captures.get(i).getScore();
                    geaTotal += score.getGeaGrade();
                    switch (i) {
                        case 0:
                            record.frontFacePimple = score.getPimpleCount();
                            record.frontFaceBlackhead = score.getBlackheadCount();
                            record.frontFacePigmentedMark = score.getPigmentedMarkCount();
                            break;
                        case 1:
                            record.rightFacePimple = score.getPimpleCount();
                            record.rightFaceBlackhead = score.getBlackheadCount();
                            record.rightFacePigmentedMark = score.getPigmentedMarkCount();
                            break;
                        case 2:
                            record.leftFacePimple = score.getPimpleCount();
                            record.leftFaceBlackhead = score.getBlackheadCount();
                            record.leftFacePigmentedMark = score.getPigmentedMarkCount();
                            break;
                        default:
                            break;
                    }
                }
                record.geaGrade = Math.round((float) geaTotal / AcneCameraCtrl.this.captures.size());
                record.leftFaceOriImg = leftOri;
                record.leftFaceThumbnail = leftThumb;
                record.leftFaceResultImg = leftResult;
                record.frontFaceOriImg = frontOri;
                record.frontFaceThumbnail = frontThumb;
                record.frontFaceResultImg = frontResult;
                record.rightFaceOriImg = rightOri;
                record.rightFaceThumbnail = rightThumb;
                record.rightFaceResultImg = rightResult;
                AcneDaily.saveRecord(record);
                new AcneScoreEvent(record.geaGrade, record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark,
                        record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark,
                        record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark).send();
            }
        }.execute(null).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                onSaved((Void) result);
            }

            protected void onSaved(Void unused) {
                closeBusyIndicator();
                if (!recordSaved.get()) {
                    return;
                }
                AcneCameraCtrl.this.diarySaved = true;
                ActivityNavigator.openSkinCareDiary(AcneCameraCtrl.this.activity, justSaved,
                        SkinCareDaily.Score.ALL, AcneCameraCtrl.this.facingBack, AcneCameraCtrl.this.brandKey, true);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                closeBusyIndicator();
            }

            private void closeBusyIndicator() {
                busyIndicator.close();
            }
        });
    }

    /**
     * Runs on the caller's thread. It hides the preview and disables the buttons through the UI
     * thread, then closes and reopens the camera synchronously; startCamera still opens a camera
     * only if the three start flags allow it.
     */
    private void reopenCamera() {
        Log.d("AcneCameraCtrl", "reopenCamera");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcneCameraCtrl.this.setPreviewAlpha(false);
                AcneCameraCtrl.this.setButtonsEnabled(false);
            }
        });
        this.stopCamera();
        if (this.cameraController.getLiveMakeupCtrl() != null) {
            this.cameraController.getLiveMakeupCtrl().stopProcessing();
        }
        this.startCamera();
    }

    /**
     * Runs on the camera executor. The old camera closes first; then, on the UI thread, the facing
     * flag flips and the worker starts again, so startCamera reads the new facing.
     */
    private void changeCameraFacing() {
        Log.d("AcneCameraCtrl", "changeCameraFacing");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcneCameraCtrl.this.setPreviewAlpha(false);
            }
        });
        this.stopCamera();
        if (this.cameraController.getLiveMakeupCtrl() != null) {
            this.cameraController.getLiveMakeupCtrl().stopProcessing();
        }
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcneCameraCtrl.this.facingBack = !AcneCameraCtrl.this.facingBack;
                AcneCameraCtrl.this.cameraWorker.start();
            }
        });
    }

    /**
     * Notified when the camera page is finished, from exitPage outside the detail page.
     */
    interface ImageReadyListener {
        void onImageReady();
    }

    /**
     * Looks up its views in the constructor, so rootView must already be set. Returns false for
     * every message while debug fps is off, leaving those messages unhandled.
     */
    private class BenchmarkOverlayHandler implements Handler.Callback {
        private final boolean debugEnabled;
        private final TextView fpsText;
        private final TextView previewSizeText;
        private final TextView estimatedFpsText;
        private final TextView bitRateText;
        private final TextView cpuBenchmarkText;
        private final TextView gpuBenchmarkText;
        private final DecimalFormat fpsFormat;

        BenchmarkOverlayHandler() {
            this.debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps();
            this.fpsText = (TextView) AcneCameraCtrl.this.findView(R.id.cameraFpsTextView);
            this.previewSizeText = (TextView) AcneCameraCtrl.this.findView(R.id.previewSizeTextView);
            this.estimatedFpsText = (TextView) AcneCameraCtrl.this.findView(R.id.estimatedFpsTextView);
            this.bitRateText = (TextView) AcneCameraCtrl.this.findView(R.id.videoBitRateTextView);
            this.cpuBenchmarkText = (TextView) AcneCameraCtrl.this.findView(R.id.cpuBenchmarkTextView);
            this.gpuBenchmarkText = (TextView) AcneCameraCtrl.this.findView(R.id.gpuBenchmarkTextView);
            this.fpsFormat = (this.debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale
                    .US)) : null);
        }

        /**
         * Message codes: 1 current fps, 2 preview size, 3 estimated fps, 4 bit rate, 5 CPU score,
         * 6 GPU score.
         */
        @Override
        @SuppressLint({"SetTextI18n"})
        public boolean handleMessage(final Message msg) {
            if (!this.debugEnabled) {
                return false;
            }
            switch (msg.what) {
                case 1: {
                    this.fpsText.setText(("FPS : " + this.fpsFormat.format(msg.obj)));
                    break;
                }
                case 2: {
                    this.previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                }
                case 3: {
                    this.estimatedFpsText.setText(("Estimated FPS : " + this.fpsFormat.format(msg.obj)));
                    break;
                }
                case 4: {
                    this.bitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                }
                case 5: {
                    this.cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                }
                case 6: {
                    this.gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                }
                default: {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Holds the controller weakly, and each call returns silently once it is gone. All work is
     * submitted to CameraFlags.CAMERA_EXECUTOR.
     */
    private static final class CameraWorker {
        private final Executor cameraExecutor;
        private final WeakReference<AcneCameraCtrl> owner;

        CameraWorker(final AcneCameraCtrl owner) {
            this.cameraExecutor = CameraFlags.CAMERA_EXECUTOR;
            this.owner = new WeakReference<AcneCameraCtrl>(owner);
        }

        /**
         * Locks the controller like startCamera and stopCamera do, so the preview cannot start
         * while the camera is being swapped. A failure closes the camera and shows a toast.
         */
        void startPreview() {
            this.cameraExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final AcneCameraCtrl ctrl = CameraWorker.this.owner.get();
                    if (ctrl == null) {
                        return;
                    }
                    synchronized (ctrl) {
                        if (ctrl.camera != null) {
                            try {
                                ctrl.camera.startPreview();
                            } catch (Exception e) {
                                Log.e("AcneCameraCtrl", "startPreview", e);
                                ctrl.stopCamera();
                                ctrl.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.launcherNoCameraAvailable);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        /**
         * Disables the buttons on the calling thread first; after startCamera finishes, it posts a
         * task that unpauses detection.
         */
        void start() {
            final AcneCameraCtrl ctrl = this.owner.get();
            if (ctrl == null) {
                return;
            }

            ctrl.setButtonsEnabled(false);

            this.cameraExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    postResume();
                }

                private void postResume() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setDetectionPaused(false);
                        }
                    });
                }
            });
        }

        void stop() {
            final AcneCameraCtrl ctrl = this.owner.get();
            if (ctrl == null) {
                return;
            }
            this.cameraExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        void switchFacing() {
            final AcneCameraCtrl ctrl = this.owner.get();
            if (ctrl == null) {
                return;
            }
            this.cameraExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * State 0 disables the panel and blanks its text, 1 means not good, 2 ok (activated) and 3
     * good (selected and activated); other values only re-enable it. Missing views make setState
     * do nothing, but setVisibility needs both views.
     */
    private class DetectPanel {
        View panelView;
        TextView statusText;

        DetectPanel(final int panelViewId, final int statusTextId) {
            this.panelView = AcneCameraCtrl.this.findView(panelViewId);
            this.statusText = (TextView) AcneCameraCtrl.this.findView(statusTextId);
        }

        public void setState(final int state) {
            if (this.panelView == null || this.statusText == null) {
                return;
            }
            this.panelView.setEnabled(true);
            if (state == 0) {
                this.panelView.setEnabled(false);
                this.statusText.setText("");
            } else if (state == 1) {
                this.panelView.setSelected(false);
                this.panelView.setActivated(false);
                this.statusText.setText(R.string.skin_care_detect_result_not_good);
            } else if (state == 2) {
                this.panelView.setSelected(false);
                this.panelView.setActivated(true);
                this.statusText.setText(R.string.skin_care_detect_result_ok);
            } else if (state == 3) {
                this.panelView.setSelected(true);
                this.panelView.setActivated(true);
                this.statusText.setText(R.string.skin_care_detect_result_good);
            }
        }

        public void setVisibility(final int v) {
            this.panelView.setVisibility(v);
            this.statusText.setVisibility(v);
        }
    }

    /**
     * Attached to every applied effect; all three handlers do nothing.
     */
    private final class ApplyEffectCallback extends AbstractFutureCallback {
        private final Class<?> effectClass;

        ApplyEffectCallback(final Class<?> job) {
            this.effectClass = job;
        }

        @Override
        public void onSuccess(final Object value) {
            this.onApplied((ApplyEffectCtrl.EffectJob) value);
        }

        @Override
        public void onFailure(final Throwable error) {
        }

        public void onApplied(final ApplyEffectCtrl.EffectJob job) {
        }
    }

    /**
     * Counts down on a Handler bound to the thread that creates the timer, here the UI thread from
     * onSkinCareCheck, then captures. Inside this class, Exception names the nested
     * CancellationException subclass, not java.lang.Exception.
     */
    class ShotAndCountdownTimer {
        private CountdownTask tickTask;
        private int remainingSeconds;
        private final Handler handler;

        public ShotAndCountdownTimer() {
            this.handler = new Handler();
        }

        /**
         * Fails the pending capture future with the nested exception, removes the pending tick,
         * clears countdownRunning, hides the countdown texts and shows the face circle again
         * outside the detail page.
         */
        public void cancel() {
            AcneCameraCtrl.this.setCountdownRunning(false);
            if (this.tickTask != null) {
                this.tickTask.captureFuture.setException(new Exception());
                this.handler.removeCallbacks((Runnable) this.tickTask);
                this.tickTask = null;
            }
            AcneCameraCtrl.this.countdownText.setVisibility(View.GONE);
            AcneCameraCtrl.this.takePhotoText.setVisibility(View.GONE);
            AcneCameraCtrl.this.faceCenterRegion.setVisibility(AcneCameraCtrl.this.inDetailPage ? View.GONE : View.VISIBLE);
        }

        /**
         * Cancels any earlier run first, so only one tick chain exists for this timer.
         */
        void start(final int countdownSeconds) {
            this.cancel();
            this.remainingSeconds = countdownSeconds;
            this.tickTask = new CountdownTask();
            this.tickTask.startTicking();
            AcneCameraCtrl.this.faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Marks a capture in progress, which stops orientation handling until startCamera clears
         * the flag, and runs captureAfterCountdown on the capture executor. On failure, the outer
         * countdownTimer is cleared on the UI thread only if it still refers to this timer, so a
         * newer timer is kept.
         */
        ListenableFuture<Void> startCapture() {
            AcneCameraCtrl.this.cameraSwitching.set(true);
            AcneCameraCtrl.this.orientationListener.disable();
            final SettableFuture<Void> future = SettableFuture.create();
            CameraFlags.CAPTURE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    future.setFuture(AcneCameraCtrl.this.captureAfterCountdown());
                }
            });
            FutureUtils.addCallback(future, new AbstractFutureCallback() {
                @Override
                public void onSuccess(final Object value) {
                }

                @Override
                public void onFailure(final Throwable error) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AcneCameraCtrl.this.countdownTimer == ShotAndCountdownTimer.this) {
                                AcneCameraCtrl.this.countdownTimer = null;
                            }
                        }
                    });
                }
            });
            return future;
        }

        /**
         * Shows the digit at the given pixel size together with the take-photo label.
         */
        private void showCountdownText(final CharSequence text,
                                       final float textSize) {
            AcneCameraCtrl.this.countdownText.setVisibility(View.VISIBLE);
            AcneCameraCtrl.this.countdownText.setText(text);
            AcneCameraCtrl.this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            AcneCameraCtrl.this.takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * Logs each time one is created; cancel creates one whenever a tick is pending.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }

        /**
         * Its future follows the capture from startCapture, or fails if cancel runs first.
         */
        class CountdownTask implements Runnable {
            final SettableFuture<Void> captureFuture;

            CountdownTask() {
                this.captureFuture = SettableFuture.create();
            }

            /**
             * Sets countdownRunning before the first tick, because run checks isLiveCamMode.
             */
            public void startTicking() {
                AcneCameraCtrl.this.setCountdownRunning(true);
                this.run();
            }

            public void stopTicking() {
                AcneCameraCtrl.this.setCountdownRunning(false);
            }

            /**
             * With start(3), it shows 3, 2 and 1, 666 ms apart, playing sound 1 each time when
             * countdown sound is on. The following tick, about 2 s after the start, hides the
             * arrows, clears the text and starts the capture.
             */
            @Override
            public void run() {
                if (remainingSeconds > 0 && isLiveCamMode()) {
                    showCountdownText((CharSequence) String.valueOf(remainingSeconds), ResourceUtils.getDimension(new
                            int[]{(remainingSeconds > 0) ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (countdownSoundEnabled) {
                        soundPlayer.play(1);
                    }
                    --remainingSeconds;
                } else {
                    hideTurnArrows();
                    countdownText.setText((CharSequence) null);
                    takePhotoText.setVisibility(View.GONE);
                    this.captureFuture.setFuture(startCapture());
                    this.stopTicking();
                }
            }
        }
    }
}
