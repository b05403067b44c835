/*
 * Shows a captured photo with save, share, makeup, retake, collage and register-benefits actions;
 * the effect image is shown, and the original appears while the preview is long-pressed. Save,
 * share and benefits all go through startSave(), which exports once, caches the result for later
 * taps, and shows a short saved overlay before its future completes. The future is kept in
 * saveFuture so dismiss() can cancel it, and outcomes reach the caller through the Builder's
 * Listener. A static show counter, bumped at creation and on each activity resume, decides when
 * the benefits prompt appears.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.ActivityTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ActivityGuard;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Meri_Add_Wali_Class;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BeautyModeFilter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamPreviewpage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamPreviewpage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKResultPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSaveEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShareToEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ConfigRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CloudAlbumStorageWarning;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.PhotoExportHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ShareDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import w.dialogs.BaseDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

public final class SharePhotoDialog extends BaseDialog {
    /**
     * Show counts at which a signed-out user is offered the benefits prompt: the 1st, 5th and 10th
     * showing qualify, the 2nd or 11th do not.
     */
    @Nonnull
    private static final Set<Integer> benefitShowCounts = ImmutableSet.of(1, 5, 10);
    private final boolean frameVisible;
    private final Runnable collageAction;
    /**
     * Set after a benefits-triggered save succeeds; later benefits taps then skip saving and go
     * straight to loginForBenefits().
     */
    boolean saved;
    /**
     * Set only by the makeup button; every other click handler in this dialog and its listener
     * classes returns early once it is true.
     */
    boolean clicked;
    /**
     * Static, so it keeps counting across dialog instances for the life of the process;
     * incremented in bindViews() and on each counted activity resume.
     */
    private static int showCount;
    /**
     * Static and rewritten by each constructor from the activity intent; read by the listener
     * classes and logShowEvent() to choose hair-cam or live-cam events.
     */
    static boolean hairCamMode;
    final Listener resultListener;
    /**
     * Cached by startSave() after the first successful export, so later save, share or benefits
     * taps reuse it instead of exporting again.
     */
    @Nullable
    private Exporter.ExportResult exportResult;
    private final View.OnClickListener saveClickListener = new SaveClickListener(this);
    /**
     * Opens the editor on the captured photo and clears the current task. With a flattened effect,
     * the captured frame is registered with the view engine and the current effect is reapplied
     * first, with auto-save turned off and detection left pending for the editor.
     */
    @Nonnull
    private final View.OnClickListener makeupClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (SharePhotoDialog.this.clicked) return;
            SharePhotoDialog.this.clicked = true;
            if (SharePhotoDialog.hairCamMode) {
                (new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP)).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            } else {
                (new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP)).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }

            if (SharePhotoDialog.this.effectFlattened) {
                // The captured frame is handed to the editor under the image id -7.
                final EngineImage engineImage = new EngineImage();
                engineImage.setBitmap(LiveMakeupCtrl.getCapturedFrame().bitmap);
                StatusManager.getInstance().setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().putImage(-7L, engineImage);
                EffectUtils.apply(EffectUtils.getCurrent());
                StatusManager.getInstance().setAutoSave(false);
                StatusManager.getInstance().setDetectionPending(true);
                // The activity's own extras are forwarded; the new-task and clear-task flags
                // replace the current task with the editor.
                final Intent intent = new Intent(SharePhotoDialog.this.getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(SharePhotoDialog.this.getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                SharePhotoDialog.this.getActivity().startActivity(intent);
            } else {
                final Intent intent = new Intent(SharePhotoDialog.this.getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(SharePhotoDialog.this.getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                SharePhotoDialog.this.getActivity().startActivity(intent);
            }

        }
    };
    /**
     * Created in onCreate(), so it is null before the dialog is created; SaveResultCallback uses
     * it after a successful save.
     */
    Meri_Add_Wali_Class meraAD;

    /**
     * Exports, or reuses the cached export, then opens the share sheet on the saved file's URI; a
     * missing saved file reports onDismiss instead of proceeding.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (clicked) return;
            if (hairCamMode) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }

            saveFuture = startSave(YMKSaveEvent.SaveButton.SHARE);
            FutureHelper.addCallback(saveFuture, new FileDownloadCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    final Parcelable shareUri;
                    // getShareUri() has already shown a file-not-found toast when this is null.
                    if ((shareUri = getShareUri()) == null) {
                        resultListener.onDismiss();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_KEY_TITLE", ShareDialogFragment.Content.Title.DEFAULT);
                    bundle.putString("BUNDLE_KEY_MESSAGE", null);
                    bundle.putParcelable("BUNDLE_KEY_URI", shareUri);
                    final ShareDialogFragment shareDialog = new ShareDialogFragment();
                    shareDialog.setArguments(bundle);
                    showFragment(SharePhotoDialog.this.getActivity(), shareDialog, "ShareDialog");
                    resultListener.onProceed();
                    // The share sheet is shown with the current config straight away and refreshed
                    // only if the config update succeeds; a failed update clears the stored share
                    // config.
                    ConfigRequests.updateConfig().subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isUpdateSuccess) throws Exception {
                            if (isUpdateSuccess) {
                                shareDialog.refresh();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            PreferenceHelper.setShareConfig("");
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    resultListener.onDismiss();
                }

                // Replaces any fragment already shown under the same tag. Nothing is shown if the
                // activity fails the guard, is not a FragmentActivity, or has already saved its
                // state, because a fragment commit after state is saved throws.
                private void showFragment(Activity activity, BaseDialogFragment dialog, String tag) {
                    if (ActivityGuard.of(activity).pass() && activity instanceof FragmentActivity) {
                        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                        if (manager == null || manager.isDestroyed()) {
                            return;
                        }
                        FragmentTransaction transaction = manager.beginTransaction();
                        Fragment fragment = manager.findFragmentByTag(tag);
                        if (null != fragment) {
                            transaction.remove(fragment);
                        }
                        if (!manager.isStateSaved()) {
                            transaction.addToBackStack(null);
                            dialog.show(transaction, tag);
                        }
                    }
                }
            });
        }
    };

    private final View.OnClickListener benefitsClickListener = new BenefitsClickListener(this);
    private View videoRetakeButton;
    private final Bitmap effectBitmap;
    private final Bitmap originalBitmap;
    private View previewArea;
    private final boolean effectFlattened;
    private ImageView previewOriginal;
    private ImageView previewEffect;
    private View shareButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    private ActivityTask activityTracker;
    private View registerBenefits;
    /**
     * Latest save future from any of the three save paths; dismiss() cancels it if it has not
     * already been cancelled.
     */
    @Nullable
    ListenableFuture<Exporter.ExportResult> saveFuture;
    /**
     * Set by loginForBenefits() so the resume that follows the login screen neither logs a show
     * nor bumps the counter.
     */
    private boolean suppressRefresh;

    /**
     * Views must be bound before listeners are attached to them; meraAD is created last, so it is
     * ready before any save can finish.
     */
    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        bindViews();
        bindListeners();
        applyPanelBackground();
        initTracker();
        meraAD = new Meri_Add_Wali_Class(getContext());

    }

    /**
     * Besides closing, this cancels a pending save with interruption, releases the resume tracker
     * and clears the shared look builder that the constructor created.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (saveFuture != null && !saveFuture.isCancelled())
            saveFuture.cancel(true);
        activityTracker.release();
        ShareActionProvider.lookBuilder = null;
    }

    /**
     * Sets two statics, the shared look builder and hairCamMode, so creating a dialog changes what
     * other code reading them sees.
     */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        this.effectBitmap = builder.effectBitmap;
        this.originalBitmap = builder.originalBitmap;
        this.effectFlattened = builder.effectFlattenedFlag;
        this.resultListener = builder.listener;
        this.collageAction = builder.collageCallback;
        this.frameVisible = builder.frameEnabled;
        ShareActionProvider.lookBuilder = new ShareActionProvider.ShareLookInfo.ShareLookBuilder(builder.shareSource);
        hairCamMode = CameraCtrl.isHairCam(builder.activity.getIntent());

    }

    /**
     * Logs the first show now, then treats each later activity resume as another showing: it logs,
     * counts and rechecks the benefits prompt.
     */
    private void initTracker() {
        logShowEvent();
        activityTracker = new ActivityTask(getActivity()) {
            @Override
            protected void onResumed() {
                // The return from the login flow started by loginForBenefits() is not counted.
                if (suppressRefresh) {
                    suppressRefresh = false;
                    return;
                }
                logShow();
                ++showCount;
                updateRegisterBenefitsVisibility();
            }
        };
    }

    static void logShow() {
        logShowEvent();
    }

    /**
     * Chooses the hair-cam or live-cam preview event by the static mode flag.
     */
    private static void logShowEvent() {
        if (hairCamMode) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    /**
     * The effect image starts visible and the original hidden. Padding is computed on the first
     * layout pass, when the preview has its measured size, and the listener removes itself so it
     * runs only once.
     */
    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);
        previewOriginal = (ImageView) findViewById(R.id.previewOriginal);
        previewOriginal.setImageBitmap(originalBitmap);
        previewOriginal.setVisibility(View.INVISIBLE);
        previewEffect = (ImageView) findViewById(R.id.previewEffect);
        previewEffect.setImageBitmap(effectBitmap);
        previewEffect.setVisibility(View.VISIBLE);
        shareButton = findViewById(R.id.shareButton);
        videoRetakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);
        frameButton.setVisibility(frameVisible ? View.VISIBLE : View.GONE);
        frameButton.setOnClickListener(getEditorHost().getClickGuard().wrap((View v) -> onCollageClick(v)));
        // Counts this showing before the visibility check; for example, the first dialog of the
        // process makes showCount 1, which is in the set, so a signed-out user sees the prompt.
        ++showCount;
        registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterBenefitsVisibility();
        previewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewOriginal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updatePadding(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    /**
     * Runs the collage callback given to Builder.setFrame(), unless the makeup button has already
     * been used.
     */
    private void onCollageClick(View v) {
        if (clicked) return;
        (new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE)).send();
        collageAction.run();
    }

    /**
     * Every button is wrapped by the host's click guard; the preview area instead uses a raw touch
     * listener so that releasing a long press can be seen.
     */
    private void bindListeners() {
        final GestureDetector detector = new GestureDetector(getContext(), new PreviewGestureListener());
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Releasing or cancelling the touch restores the effect image that a long press
                // swapped out; this runs before the detector sees the event.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    previewOriginal.setVisibility(View.INVISIBLE);
                    previewEffect.setVisibility(View.VISIBLE);
                }
                // PreviewGestureListener returns true from onDown, so the detector keeps receiving
                // the gesture and can report a long press.
                return detector.onTouchEvent(event);
            }
        });
        videoRetakeButton.setOnClickListener(getEditorHost().getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clicked) return;
                if (hairCamMode) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                } else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }
                // Retake only logs and dismisses; it does not report to the result listener.
                dismiss();
            }
        }));
        saveButton.setOnClickListener(getEditorHost().getClickGuard().wrap(saveClickListener));
        makeupButton.setOnClickListener(getEditorHost().getClickGuard().wrap(makeupClickListener));
        shareButton.setOnClickListener(getEditorHost().getClickGuard().wrap(shareClickListener));
        registerBenefits.setOnClickListener(getEditorHost().getClickGuard().wrap(benefitsClickListener));
    }

    /**
     * Treats the content as portrait by swapping so that width is at most height; for example,
     * 1920x1080 becomes 1080x1920 before the padding is computed.
     */
    private void updatePadding(int contentWidth, int contentHeight) {
        int maxWidth = previewOriginal.getWidth();
        int maxHeight = previewOriginal.getHeight();
        if (contentWidth > contentHeight) {
            int temp = contentWidth;
            contentWidth = contentHeight;
            contentHeight = temp;
        }
        Rect padding = computePadding(contentWidth, contentHeight, maxWidth, maxHeight);
        previewArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * rectangleHeight is the content height once scaled to the preview width. If it fits, the
     * space below becomes bottom padding; otherwise the content is fitted to the height and the
     * spare width is split left and right. Example: 1080x1440 content in a 1080x1800 preview with
     * the panel top at 1500 gives rectangleHeight 1440 and bottom padding 360.
     */
    private Rect computePadding(int contentWidth, int contentHeight, int maxWidth, int maxHeight) {
        int rectangleHeight = contentHeight * maxWidth / contentWidth;
        int shareBottomPanelTop = findViewById(R.id.shareBottomPanel).getTop();
        int paddingTop = 0;
        int paddingBottom = 0;
        int paddingLeft = 0;
        int paddingRight = 0;
        if (shareBottomPanelTop >= rectangleHeight) {
            paddingBottom = maxHeight - rectangleHeight;
        } else if (maxHeight >= rectangleHeight) {
            paddingBottom = maxHeight - rectangleHeight;
        } else {
            int rectangleWidth = contentWidth * maxHeight / contentHeight;
            int padding = maxWidth - rectangleWidth;
            paddingLeft = padding / 2;
            paddingRight = padding - paddingLeft;
        }
        // Content close to 16:9 fills the width instead of leaving side bars.
        float ratio = (float) contentHeight / (float) contentWidth;
        float targetRatio = 16f / 9f;
        // Example: 1080x1920 content in a 1080x1800 preview first gets rectangleWidth 1012 and
        // side padding of 34 each; its ratio matches, so the height becomes 1944000/1012 = 1920
        // and top and bottom padding are each -60, so the image fills the width and extends past
        // both edges.
        if (Math.abs(ratio - targetRatio) <= 0.1 && paddingLeft > 0) {
            rectangleHeight = maxHeight * maxWidth / (maxWidth - paddingLeft * 2);
            paddingBottom = (maxHeight - rectangleHeight) / 2;
            paddingTop = paddingBottom;
            paddingLeft = 0;
            paddingRight = 0;
        }

        return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * The comparison is exact float equality of height over width, so 1080x1920 qualifies, while
     * 1920x1080 gives 0.5625 and does not.
     */
    private void applyPanelBackground() {
        int swidth = effectBitmap.getWidth(), sheight = effectBitmap.getHeight();
        boolean maxratio = ((float) sheight / (float) swidth) == (16f / 9f);
        if (maxratio) {
            findViewById(R.id.shareBottomPanel).setBackgroundColor(getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    /**
     * Returns the cached result at once after a successful export. Otherwise the look-change check
     * runs on the AsyncTask pool and its answer feeds the export. The busy session closes on
     * success or failure, a success is cached, and the saved overlay then runs on the main thread
     * before the returned future completes. Failures reach the caller's callback through the
     * returned future.
     */
    ListenableFuture<Exporter.ExportResult> startSave(final YMKSaveEvent.SaveButton ctrl) {
        if (exportResult != null) {
            return Futures.immediateFuture(exportResult);
        }
        final BusySession busy = getEditorHost().createSession(0L, 0);
        final DataEditCenter dataCenter = DataEditCenterProvider.buildEditData();
        final ListenableFutureTask<Boolean> isLookChanged = ListenableFutureTask.create(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return SharePhotoDialog.checkLookChanged(dataCenter);
            }
        });
        ListenableFuture<Exporter.ExportResult> result = Futures.transformAsync(isLookChanged, new AsyncFunction<Boolean, Exporter.ExportResult>() {
            @Override
            public ListenableFuture<Exporter.ExportResult> apply(Boolean ai) throws Exception {
                return saveAndExport(ctrl, dataCenter, ai);
            }
        }, CallingThread.ANY);
        // The task is only created above; nothing runs until it is submitted here, after the
        // transform has been attached.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(isLookChanged);
        result = Futures.transformAsync(FutureHelper.addCallback(result, new FileDownloadCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                new CloudAlbumStorageWarning();
                // The saved file id is what getShareUri() later looks up.
                Globals.getInstance().setSavedFileId(result.getFileId());
                exportResult = result;
                // The builder is null once dismiss() has run, for example if the export finishes
                // after the dialog has closed.
                if (ShareActionProvider.lookBuilder != null) {
                    ShareActionProvider.lookBuilder.setLook(dataCenter);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.e("SharePhotoDialog", "saveImage", t);
            }

            @Override
            public void onComplete() {
                busy.close();
            }
        }), new AsyncFunction<Exporter.ExportResult, Exporter.ExportResult>() {
            @Override
            public ListenableFuture<Exporter.ExportResult> apply(Exporter.ExportResult exportResult) throws Exception {
                return showSavedDialog(exportResult);
            }
        }, CallingThread.MAIN);
        return result;
    }

    private static Boolean checkLookChanged(DataEditCenter dataCenter) throws Exception {
        return BeautyModeFilter.isLookChanged(dataCenter, false);
    }

    private ListenableFuture saveAndExport(final YMKSaveEvent.SaveButton ctrl, DataEditCenter dataCenter, Boolean ai) throws Exception {
        // A null check result is recorded as no look change.
        final YMKSaveEvent event = new YMKSaveEvent(YMKSaveEvent.Page.LIVE_CAM_PREVIEW, ctrl, null != ai ? ai : false);
        dataCenter.setSaveEvent(event);
        return PhotoExportHelper.exportPhoto(dataCenter, originalBitmap, effectBitmap);
    }

    /**
     * Overlays the saved message through a host session for one second. The returned future
     * completes with the same export result only when the delayed task closes the overlay, so
     * callers see success after it disappears.
     */
    @Nonnull
    private ListenableFuture<Exporter.ExportResult> showSavedDialog(@Nonnull final Exporter.ExportResult result) {
        final View content = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);
        final ViewHandler handler = (ViewHandler) getEditorHost().createSession(0L, 0);
        handler.addOverlay(content);
        final ListenableFutureTask saved = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                handler.close();
            }
        }, result);
        Globals.postDelayed(saved, 1000L);
        return saved;
    }

    @Nonnull
    private EditorHost getEditorHost() {
        return ((EditorHost) getActivity());
    }

    /**
     * Maps the saved file id to a session image entity and builds a file URI from its path; with
     * no entity it shows a toast and returns null.
     */
    @Nullable
    private Parcelable getShareUri() {
        final long id = MediaData.getSettingStore().getImageId(Globals.getInstance().getSavedFileId());
        final ImageEntity entity = MediaData.getSessionStore().getImage(id);
        if (entity == null) {
            ToastUtils.show((CharSequence) getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        return Uri.parse("file://" + entity.getPath());
    }

    /**
     * Suppresses counting of the next resume, then requests an account token and, on success,
     * opens the main activity on its ME tab; cancel and failure only show debug toasts.
     */
    final void loginForBenefits() {
        TutorialTracker.source = "livecam_preview";
        suppressRefresh = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountTokenListener() {
            @Override
            public void onSuccess(String accountToken) {
                Intents.startMainActivity(SharePhotoDialog.this.getActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onCancel() {
                ToastUtils.showDebug("Get " + "AccountToken" + " Cancel");
            }

            @Override
            public void onFail() {
                ToastUtils.showDebug("Get " + "AccountToken" + " Fail");
            }
        });
    }

    /**
     * A signed-in user never sees the prompt; a signed-out user sees it only on showings whose
     * count is in benefitShowCounts.
     */
    private void updateRegisterBenefitsVisibility() {
        if (AccountManager.getAccountToken() == null && benefitShowCounts.contains(showCount)) {
            registerBenefits.setVisibility(View.VISIBLE);
        } else {
            registerBenefits.setVisibility(View.GONE);
        }
    }

    /**
     * A long press swaps to the original image; the preview's touch listener swaps back on release
     * or cancel.
     */
    private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            previewOriginal.setVisibility(View.VISIBLE);
            previewEffect.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }


    /**
     * onProceed is reported after a successful save or once the share sheet opens; onDismiss after
     * a failed save or share, or a missing shared file. A successful benefits save reports
     * neither.
     */
    public interface Listener {
        @Nonnull
        Listener NO_OP = new Listener() {
            @Override
            public void onProceed() {
            }

            @Override
            public void onDismiss() {
            }
        };

        void onProceed();

        void onDismiss();
    }

    /**
     * Only the activity and the two bitmaps are required. The listener defaults to NO_OP, and the
     * share source, flattened flag and frame settings may be left unset.
     */
    public static final class Builder {
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;
        private final Bitmap effectBitmap;
        private final Bitmap originalBitmap;
        private boolean effectFlattenedFlag;
        private final Activity activity;
        @Nonnull
        private Listener listener = Listener.NO_OP;
        private Runnable collageCallback;
        private boolean frameEnabled;

        public Builder(@Nonnull Activity activity, @Nonnull Bitmap effectBitmap, @Nonnull Bitmap originalBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = originalBitmap;
        }

        public Builder setEffectFlattened(boolean flag) {
            this.effectFlattenedFlag = flag;
            return this;
        }

        public Builder setListener(@Nonnull Listener listener) {
            this.listener = listener;
            return this;
        }


        public Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        public Builder setFrame(boolean frameEnabled, Runnable collageCallback) {
            this.frameEnabled = frameEnabled;
            this.collageCallback = collageCallback;
            return this;
        }

        @Nonnull
        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }
}
