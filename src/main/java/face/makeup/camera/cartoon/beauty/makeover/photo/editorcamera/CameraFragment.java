/*
 * Takes one still photo from a texture-view camera, shrinks and rotates it, saves it to a file and
 * uploads it with the c_id, rev and classRev read from the activity's intent. The reply names
 * either a look or a SKU, and that result is launched through a back-target intent that can reopen
 * this page. The shot button starts the chain, and the chain's Disposable marks an upload as
 * running; onResume and navigateBack both check it. When the live view fails, opening the camera
 * is retried one second apart before a time-out dialog appears.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.TakePictureCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.HomeIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.IntentUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAiCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

public class CameraFragment extends Fragment {
    private static final String TAG = "AiCamFragment";

    /**
     * Read from the activity intent in readIntentExtras, sent with each upload, and copied into
     * the reopening intent so that a relaunch keeps the same values.
     */
    private String cId;
    private String rev;
    private String classRev;

    private View rootView;
    private BaseCamera camera;
    private View shotButton;
    private View backButton;
    private View shadowView;
    private View transferringText;
    private View snapHintText;
    private TextView topBarTitle;
    /**
     * When true the preview label is shown, and onResponse carries the flag over into the
     * reopening intent.
     */
    private boolean preview;
    private BaseCamera.CameraLiveViewEventsListener liveViewListener;
    private ViewHandler viewHandler;
    private ExceptionHandlerActivity.UncaughtExceptionGuard guard;
    private EditorHost editorHost;
    /**
     * Handle of the capture-and-upload chain; isUploading treats it as running while it is
     * non-null and not disposed, and navigateBack disposes it to cancel an upload.
     */
    private Disposable requestDisposable;
    /**
     * Only onPictureTaken acts; the shutter and raw-data callbacks are left empty on purpose.
     */
    private final TakePictureCallback captureCallback = new TakePictureCallback() {
        @Override
        public void onShutter() {

        }

        @Override
        public void onRawPictureTaken(byte[] data) {
        }

        @Override
        public void onPictureTaken(byte[] jpegData) {
            // A picture that arrives after the activity is gone is dropped, so no upload starts
            // for a dead page.
            if (ActivityUtils.isActivityAlive(getActivity())) {
                // Pipeline: decode and downsample the JPEG, rotate it, save it through the
                // exporter, then upload the file. The observeOn places the view-handler close and
                // both result handlers on the main thread, and doFinally closes the handler
                // whether the chain succeeds, fails or is disposed.
                requestDisposable = Single.fromCallable((Callable<Bitmap>) () -> decodeRotated(jpegData))
                        .map(bitmap -> toPair(bitmap))
                        .map(Globals.getInstance().getExporter().saveToFile)
                        .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<File, SingleSource>) file -> uploadFile(file)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(() -> closeViewHandler())
                        .subscribe((io.reactivex.functions.Consumer<LookResult>) response -> onResponse(response),
                                (io.reactivex.functions.Consumer<Throwable>) e -> onError(e));
                // Registering the Disposable with the host ties the request to the host's own
                // disposal as well as to navigateBack.
                editorHost.addDisposable(requestDisposable);
            }
        }

        // Downsamples so the short side is 256 pixels, then rotates by 90 degrees; a 341x256
        // decode comes out as 256x341.
        private Bitmap decodeRotated(byte[] jpegData) throws Exception {
            Bitmap bmp = decodeSampledBitmap(jpegData);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        // Pairs the bitmap with the DEFAULT export format, the input the exporter's saveToFile
        // step takes.
        private Pair<Bitmap, Exporter.ExportFormat> toPair(Bitmap bitmap) throws Exception {
            return Pair.create(bitmap, Exporter.ExportFormat.DEFAULT);
        }

        // Turns the saved file into the upload request. The still is already on disk, so the
        // preview is stopped first.
        private SingleSource uploadFile(File file) throws Exception {
            camera.stopCamera();
            NetworkFile.UploadInfo fileObj;
            // If preparing the upload throws, the temp file is deleted before the exception is
            // rethrown into the chain, which then reaches onError.
            try {
                fileObj = NetworkFile.prepareUpload(file.getAbsolutePath(), (FileMetadata) null);
            } catch (Throwable t) {
                deleteTempFile(file);
                throw t;
            }
            // A null upload info becomes an IOException error in the chain, so the user sees the
            // retry dialog instead of a crash.
            if (fileObj == null) {
                deleteTempFile(file);
                return Single.error(new IOException("Prepare file for uploading failed!"));
            }
            // The temp file is deleted once the request ends, whether it succeeded, failed, timed
            // out after NetworkTaskHelper.getTimeout() seconds or was disposed.
            io.reactivex.functions.Action finalAction = () -> deleteTempFile(file);
            return RequestBuilderHelper.uploadAiFile(cId, rev, classRev, fileObj)
                    .build(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                    .timeout(NetworkTaskHelper.getTimeout(), java.util.concurrent.TimeUnit.SECONDS)
                    .doFinally(finalAction);
        }

        // The exporter is notified only when delete() returned true. Every throwable is swallowed
        // so that cleanup never replaces the upload's own result or error.
        private void deleteTempFile(File file) throws Exception {
            try {
                String filePath = file.getAbsolutePath();
                if (file.delete()) {
                    Exporter.notifyFileDeleted(filePath);
                }
            } catch (Throwable ignore) {
                // ignore
            }
        }

        private void closeViewHandler() throws Exception {
            if (viewHandler != null) {
                viewHandler.close();
            }
        }

        // Acts only if the activity guard passes. A reply with a look guid wins; otherwise both a
        // SKU type and a SKU guid are needed, and a reply with neither shows the retry dialog.
        private void onResponse(LookResult response) throws Exception {
            if (ActivityGuard.forActivity(getActivity()).pass()) {
                PreferenceHelper.setAiCamFirstUse(false);
                // This intent reopens the same activity class with the same preview flag and ids,
                // and it is stored inside backTarget under BACK_TARGET_INTENT.
                Intent intent = new Intent(AppContext.getContext(), getActivity().getClass());
                intent.putExtra("preview", preview);
                IntentUtils.putExtra(intent, "c_id", cId);
                IntentUtils.putExtra(intent, "rev", rev);
                IntentUtils.putExtra(intent, "classRev", classRev);
                Intent backTarget = new Intent();
                backTarget.putExtra(getString(R.string.BACK_TARGET_INTENT), intent);
                // Look branch: the live-cam source is set and the scan-success event is sent
                // before the launch, with no transition animation.
                if (!TextUtils.isEmpty(response.lookGuid)) {
                    // Trigger YMKLiveCamEvent when we get guid
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();

                    IntentUtils.putExtra(backTarget, "Guid", response.lookGuid);
                    IntentUtils.launch(getActivity(), backTarget);
                    getActivity().overridePendingTransition(0, 0);
                } else if (!TextUtils.isEmpty(response.skuType) && !TextUtils.isEmpty(response.skuGuid)) {
                    // Trigger YMKLiveCamEvent when we get sku type & sku guid
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();

                    // SKU branch: the item and pattern ids are passed as well, and may be empty.
                    // The SKU is prioritized in the manager before the target page is launched.
                    IntentUtils.putExtra(backTarget, "SkuType", response.skuType);
                    IntentUtils.putExtra(backTarget, "SkuGuid", response.skuGuid);
                    IntentUtils.putExtra(backTarget, "SkuItemGuid", response.skuItemGuid);
                    IntentUtils.putExtra(backTarget, "PatternGuid", response.patternId);
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3.getInstance().prioritizeSku(response.skuGuid);
                    IntentUtils.launch(getActivity(), backTarget);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    showErrorDialog(R.string.please_try_again);
                }
            }
        }

        // The message depends on network availability: no network gives network_not_available,
        // anything else gives please_try_again. Dismissing the dialog restarts the camera.
        private void onError(Throwable e) throws Exception {
            Log.d(TAG, "", e);
            showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
        }
    };

    /**
     * Number of retries left after a live-view error. onResume and every successful live-view
     * start reset it to 3.
     */
    private int retryCount = 3;

    /**
     * Clears any previous guard before creating a new one with the given release action, so only
     * one guard holds a fallback at a time.
     */
    private void armGuard(Runnable releaseAction) {
        disarmGuard();
        guard = new ExceptionHandlerActivity.UncaughtExceptionGuard(releaseAction);
    }

    /**
     * Called from onDestroy so the guard's fallback no longer refers to this fragment's camera.
     */
    private void disarmGuard() {
        if (guard != null) {
            guard.clearFallback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info(TAG, getClass().getName() + " Lifecycle: onCreateView");

        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // editorHost stays null when the activity is not an EditorHost, and then beginCapture and
        // the upload registration cannot use it.
        if (getActivity() instanceof EditorHost) {
            editorHost = (EditorHost) getActivity();
        }
        // Extras are read before the views are bound, because bindViews uses preview to show or
        // hide the preview label.
        readIntentExtras();
        bindViews();
        armGuard(this::releaseCamera);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an upload is running the camera is left stopped and the progress UI stays up.
        // Otherwise any leftover view handler is closed and the camera is restarted.
        if (!isUploading()) {
            if (viewHandler != null) {
                viewHandler.close();
            }
            startCamera();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        retryCount = 3;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera whenever the page is not in the foreground; onResume reopens it.
        if (camera != null) {
            camera.stopCamera();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (camera != null) {
            camera.stopCamera();
        }
    }

    @Override
    public void onDestroy() {
        disarmGuard();
        super.onDestroy();
    }

    private boolean isUploading() {
        return (requestDisposable != null) && !requestDisposable.isDisposed();
    }

    public void onBackPressed() {
        navigateBack();
    }

    /**
     * A running upload is cancelled first: disposing it runs doFinally, which deletes the temp
     * file and closes the handler, and the camera restarts without leaving the page. Otherwise the
     * first rule that matches decides where to go: finish, an explicit class, the back-target
     * helper, the home intent or the launcher.
     */
    public void navigateBack() {
        if (isUploading()) {
            requestDisposable.dispose();
            startCamera();
            if (viewHandler != null) {
                viewHandler.close();
            }
            return;
        }
        if (!ActivityUtils.isActivityAlive(getActivity())) {
            return;
        }
        final Intent intent = getActivity().getIntent();
        if (intent != null) {
            // BACK_TARGET_FINISH simply finishes, returning to whatever page lies beneath.
            if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                getActivity().finish();
                return;
            }

            // A class stored under BACK_TARGET_CLASS is started fresh from the application
            // context, and this activity then finishes.
            Class<?> cls = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
            if (cls != null) {
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), cls));
                getActivity().finish();
                return;
            }

            if (IntentUtils.handleBackTarget(getActivity())) {
                return;
            }
        }

        // Fallback when the intent gives no target: the home intent if the activity has one,
        // otherwise the launcher, and this activity finishes either way.
        if (HomeIntentHelper.hasHomeIntent(getActivity())) {
            final Intent homeIntent = HomeIntentHelper.getHomeIntent(getActivity());
            startActivity(homeIntent);
        } else {
            final Intent homeIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            startActivity(homeIntent);
        }
        getActivity().finish();
    }

    /**
     * Opens a host session dialog that hides the back button. A back press inside that dialog goes
     * through navigateBack, so it cancels the upload. The shot button is dimmed and made
     * unclickable so that only one capture runs at a time.
     */
    private void beginCapture() {
        if (ActivityGuard.forActivity(getActivity()).pass()) {
            viewHandler = (ViewHandler) editorHost.createSession(0L, 0);
            viewHandler.setEnabled(true);
            viewHandler.setHiddenViews(ViewGroupHelper.fromActivity(getActivity(), R.id.cameraBackButton));
            viewHandler.showDialog(new BackPressListener() {
                @Override
                public boolean onBackPressed() {
                    CameraFragment.this.navigateBack();
                    return false;
                }
            });
        }

        shadowView.setVisibility(View.VISIBLE);
        showTransferring();
        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    /**
     * Undoes beginCapture's UI changes and shows the back button again. startCamera calls it on
     * every successful guard pass.
     */
    private void endCapture() {
        shadowView.setVisibility(View.GONE);
        hideTransferring();
        backButton.setVisibility(View.VISIBLE);
        shotButton.setClickable(true);
        shotButton.setAlpha(1.0f);
    }

    /**
     * Dismissing the dialog restarts the camera, which also restores the shot button through
     * endCapture.
     */
    private void showErrorDialog(int descriptionId) {
        if (ActivityUtils.isActivityAlive(getActivity())) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).hideTitle()
                    .setPositiveButton(R.string.dialog_Ok, (dialog1, which) -> {
                    })
                    .setMessage(descriptionId).create();
            dialog.setOnDismissListener(dlg -> startCamera());
            dialog.show();
        }
    }

    /**
     * Skipped when the activity is not alive, which leaves the ids null and preview false.
     */
    private void readIntentExtras() {
        if (!ActivityUtils.isActivityAlive(getActivity())) {
            return;
        }
        Intent intent = getActivity().getIntent();
        this.cId = intent.getStringExtra("c_id");
        this.rev = intent.getStringExtra("rev");
        this.classRev = intent.getStringExtra("classRev");
        this.preview = intent.getBooleanExtra("preview", false);
    }

    private void bindViews() {
        this.camera = rootView.findViewById(R.id.ai_cam_camera_view);
        this.shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        this.shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a camera or a controller the click is ignored before any UI changes.
                if (camera == null || camera.getController() == null) {
                    return;
                }

                beginCapture();

                new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();

                // If takePicture throws, the session dialog is closed and the retry dialog is
                // shown; dismissing it restarts the camera and resets the buttons.
                try {
                    camera.getController().takePicture(captureCallback);
                } catch (Throwable e) {
                    Log.info(TAG, "", e);
                    if (viewHandler != null) {
                        viewHandler.close();
                    }
                    CameraFragment.this.showErrorDialog(R.string.please_try_again);
                }
            }
        });
        this.backButton = rootView.findViewById(R.id.cameraBackButton);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        this.shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        this.transferringText = rootView.findViewById(R.id.ai_cam_transfering_text);
        this.snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);
        this.topBarTitle = rootView.findViewById(R.id.ai_cam_top_bar_title);

        rootView.findViewById(R.id.ai_cam_preview_text).setVisibility(preview ? View.VISIBLE : View.GONE);
    }


    /**
     * Installs a live-view listener whose error handler stops the camera and schedules one
     * retryStartCamera a second later. The camera is opened only if it is not open already.
     */
    private void startCamera() {
        if (ActivityGuard.forActivity(getActivity()).pass()) {
            if (camera != null) {
                this.liveViewListener = new BaseCamera.CameraLiveViewEventsListener() {
                    @Override
                    public void onLiveViewStarted(BaseCamera camera) {
                        retryCount = 3;
                    }

                    @Override
                    public void onLiveViewStopped(BaseCamera camera) {
                        // ignore;
                    }

                    @Override
                    public void onLiveViewError(Throwable e) {
                        Log.info(TAG, "", e);
                        if (camera != null) {
                            camera.stopCamera();
                        }
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryStartCamera();
                            }
                        }, 1000L);
                    }
                };

                ((TextureViewCamera) camera).setCameraLiveViewEventsListener(liveViewListener);

                try {
                    if (!camera.isCameraOpened()) {
                        camera.openCamera(CameraUtils.getCameraConfig(getActivity()));
                    }
                } catch (Throwable e) {
                    // An exception while opening is routed to the listener's error handler, so it
                    // follows the same stop-and-retry path as a live-view error.
                    Log.info(TAG, "", e);
                    if (liveViewListener != null) {
                        liveViewListener.onLiveViewError(e);
                    }
                }
            }

            // Runs even when camera is null, so the capture UI is still reset.
            endCapture();
        }
    }

    /**
     * Listener whose error handler counts down retryCount. With the count at 3, the first failure
     * of startCamera is followed by three retries one second apart, at counts 2, 1 and 0; at 0 a
     * time-out dialog appears, and dismissing it starts over through startCamera.
     */
    private void retryStartCamera() {
        if (ActivityGuard.forActivity(getActivity()).pass() && camera != null) {
            this.liveViewListener = new BaseCamera.CameraLiveViewEventsListener() {
                @Override
                public void onLiveViewStarted(BaseCamera camera) {
                    retryCount = 3;
                }

                @Override
                public void onLiveViewStopped(BaseCamera camera) {
                    // ignore;
                }

                @Override
                public void onLiveViewError(Throwable e) {
                    Log.info(TAG, "", e);
                    if (camera != null) {
                        camera.stopCamera();
                    }
                    retryCount--;
                    if (retryCount > 0) {
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryStartCamera();
                            }
                        }, 1000L);
                    } else {
                        if (ActivityUtils.isActivityAlive(getActivity())) {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).hideTitle()
                                    .setPositiveButton(R.string.dialog_Ok, (dialog1, which) -> {
                                    })
                                    .setMessage(R.string.camera_take_picture_time_out).create();
                            dialog.setOnDismissListener(dlg -> startCamera());
                            dialog.show();
                        }
                    }
                }
            };

            ((TextureViewCamera) camera).setCameraLiveViewEventsListener(liveViewListener);

            try {
                // The open is unconditional because the failing listener has already stopped the
                // camera before scheduling this retry.
                camera.openCamera(CameraUtils.getCameraConfig(getActivity()));
            } catch (Throwable e) {
                Log.info(TAG, "", e);
                if (liveViewListener != null) {
                    liveViewListener.onLiveViewError(e);
                }
            }
        }
    }

    /**
     * Picks a power-of-two sample size by halving both sides until one would fall below 256, then
     * scales so the short side is exactly 256. For 4000x3000: after halving to 2000x1500, 1000x750
     * and 500x375 the sample size is 8, and the next halving gives a width of 250, which stops the
     * loop. The decode is 500x375, scaled to 4000*256/3000 = 341 by 256.
     */
    private Bitmap decodeSampledBitmap(byte[] jpegData) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the second
        // pass uses options2 to do the real decode.
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

        // Raw height and width of image
        final BitmapFactory.Options options2 = new BitmapFactory.Options();
        final int destSize = 256;
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        while (true) {
            width /= 2;
            if (width < destSize) {
                break;
            }
            height /= 2;
            if (height < destSize) {
                break;
            }
            inSampleSize *= 2;
        }

        options2.inMutable = true;
        options2.inSampleSize = inSampleSize;
        options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options2);
        int targetWidth, targetHeight;
        // The landscape branch fixes the height at 256 and the other branch fixes the width; the
        // long side keeps the original aspect ratio, truncated by integer division.
        if (options.outWidth > options.outHeight) {
            targetWidth = options.outWidth * destSize / options.outHeight;
            targetHeight = destSize;
        } else {
            targetWidth = destSize;
            targetHeight = options.outHeight * destSize / options.outWidth;
        }
        return Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
    }

    /**
     * Swaps the snap hint for the fading-in transferring text while a shot is being processed;
     * hideTransferring does the reverse.
     */
    private void showTransferring() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferringText.startAnimation(animation);
        transferringText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    private void hideTransferring() {
        transferringText.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(animation);
        snapHintText.setVisibility(View.VISIBLE);
    }
}
