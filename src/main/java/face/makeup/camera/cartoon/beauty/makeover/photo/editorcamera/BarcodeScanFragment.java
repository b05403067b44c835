/*
 * Runs a camera barcode scanner inside a fragment. For each decoded code it stops the camera,
 * shows a searching indicator, asks the network for barcode records and, when one matches the
 * scanned text exactly, enters exclusive mode for that product. Success logs a scan event carrying
 * the campaign, customer and store extras of the activity intent, then finishes the activity. A
 * missing match, an unmappable SKU or a failed entry logs a failed event and shows a not-found
 * dialog; request errors show a network dialog, and both dialogs restart the scanner on OK or
 * dismiss. scanDisposable marks a lookup in flight: onResume does not restart scanning while it is
 * live, and goBack cancels it instead of leaving.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKBarcodeScanEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.scanner.barcode.decoder.BarcodeDecoder;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;
import w.dialogs.AlertDialog;

public class BarcodeScanFragment extends Fragment {

    /**
     * Set in onActivityCreated only when the activity implements EditorHost; lookup and
     * exclusive-mode subscriptions are handed to it through addDisposable.
     */
    private EditorHost host;
    private View rootView;
    private View backButton;
    private View hintView;
    private View searchingView;
    private LoadingCircleView loadingCircleView;
    private ScannerViewCamera scannerView;

    //dialog
    private AlertDialog barcodeDialog;
    /**
     * Both dialogs are kept so that dismissDialogs in onResume can close one still showing;
     * closing one that way also fires its dismiss listener, which restarts the scanner.
     */
    private AlertDialog errorDialog;

    /**
     * Created once in onActivityCreated around stopScanner; its fallback is cleared when it is
     * replaced and again in onDestroy.
     */
    @Nullable
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingTask;

    /**
     * Subscription of the latest barcode lookup, overwritten on each scan and never reset to null;
     * isScanPending treats it as in flight until it is disposed.
     */
    @Nullable
    private Disposable scanDisposable;

    /**
     * Single listener shared by startScanner, restartScanner and every lookup chain; it owns the
     * whole scan, lookup, dialog and restart cycle.
     */
    private final ScannerViewCamera.ScannerEventListener scannerListener = new ScannerViewCamera.ScannerEventListener() {
        @Override
        public void onScannerStarted(ScannerViewCamera view) {
            Log.d(TAG, "onScannerStarted");
        }

        @Override
        public void onScannerStopped(ScannerViewCamera view) {
            Log.d(TAG, "onScannerStopped");
        }

        @Override
        public void onScannerError(Throwable err) {
            Log.e(TAG, "onScannerError", err);

            if (scannerView != null) {
                scannerView.stop();
            }

            // Retries through startScanner one second later, which also reinstalls this listener
            // and the decoder. Because start failures in restartScanner and startScanner are
            // routed here, a camera that keeps failing is retried once per second.
            AppContext.postDelayed(this::retryScanner, 1_000L);
        }

        @SuppressWarnings("MissingPermission")
        private void retryScanner() {
            startScanner();
        }

        @Override
        public void onCodeScanned(final String barcode) {
            Log.d(TAG, "onCodeScanned data: " + barcode);

            // The subscription is stored before the lookup finishes, so isScanPending sees it
            // while the request runs.
            scanDisposable = createSkuCompletable(barcode)
                    .subscribe(this::onSkuInfoComplete, this::onSkuInfoError);
            host.addDisposable(scanDisposable);
        }

        private void onSkuInfoComplete() throws Exception {
            Log.d(TAG, "getSkuInfo complete");
        }

        // By this point doOnError upstream has already shown the network dialog, so only logging
        // is left.
        private void onSkuInfoError(Throwable err) throws Exception {
            Log.e(TAG, "getSkuInfo error", err);
        }

        // Compose a completable to
        // 1) request barcode skuList
        // 2) start the exclusive mode if the barcode is valid
        // 3) collect YMK event
        private Completable createSkuCompletable(final String barcode) {
            // Order matters: fromRunnable stops the camera and shows the searching view first, and
            // Single.defer builds the request only once that step has run. The lookup fails after
            // three minutes, and results and errors move to the main thread before the
            // dialog-showing callbacks run. ignoreElement turns the handled Single into a
            // Completable for the subscriber.
            return Completable.fromRunnable(this::stopAndShowSearching)
                .andThen(Single.defer(() -> requestBarcodeSku(barcode)))
                .timeout(3, TimeUnit.MINUTES)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(this::onSkuFromBarcodeError)
                .doOnSuccess(new Consumer<BarcodeListResponse>() {
                    @Override
                    public void accept(BarcodeListResponse barcodeListResponse) throws Exception {
                        handleBarcodeList(barcodeListResponse);
                    }

                    private void handleBarcodeList(final BarcodeListResponse barcodeListResponse) throws Exception {
                        List<BarcodeListResponse.Barcode> barcodes = barcodeListResponse.getBarcodes();

                        Log.d(TAG, "getSkuFromBarcode success barcodes: " + barcodes);

                        // Requires an exact, case-sensitive match between the scanned text and a
                        // returned record; a non-empty list without that code counts as not found.
                        if (containsTargetBarcode(barcodes)) {
                            startExclusiveFromList(barcodes);
                        } else {
                            new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                            showNotFoundDialog();
                        }
                    }

                    // A null or empty list counts as no match.
                    private boolean containsTargetBarcode(Collection<BarcodeListResponse.Barcode> barcodes) {
                        if (CollectionUtils.isEmpty(barcodes)) {
                            return false;
                        }

                        for (BarcodeListResponse.Barcode e : barcodes) {
                            if (barcode.equals(e.barcode)) {
                                return true;
                            }
                        }

                        return false;
                    }

                    // Enters exclusive mode for the first matching record whose activity guard
                    // passes. If the guard fails, the loop moves on to later matching records; if
                    // none pass, nothing is shown and the searching view stays up.
                    private void startExclusiveFromList(final Iterable<BarcodeListResponse.Barcode> barcodes) {
                        for (final BarcodeListResponse.Barcode e : barcodes) {
                            if (e.barcode.equals(barcode)) {
                                ActivityGuard guard = ActivityGuard.of(getActivity());
                                if (guard.pass()) {
                                    Completable exclusiveCmp = ExclusiveModeUnit.enterFromBarcode(getActivity(), e);
                                    Disposable exclusiveDisposable = exclusiveCmp
                                        .subscribe(() -> onExclusiveStarted(e, barcode), err -> onExclusiveError(barcode, err));
                                    host.addDisposable(exclusiveDisposable);
                                    break;
                                }
                            }
                        }
                    }

                    private void onExclusiveStarted(BarcodeListResponse.Barcode e, String barcode) throws Exception {
                        Log.d(TAG, "startExclusiveMode success");

                        // Two mappings must succeed: the SKU type to a BeautyMode, then that mode
                        // and the SKU subtype to an event feature. Either one yielding UNDEFINED
                        // is reported as a failed scan with the not-found dialog, and the activity
                        // stays open.
                        if (ActivityUtils.isAlive(getActivity())) {
                            SkuMetadata skuMetadata = SkuManager3.getInstance().getSku(e.skuGUID, true);
                            Log.d(TAG, "startExclusiveMode(): skuMetadata.getType() = " + skuMetadata.getType() + ", skuMetadata.getSubtype() = " + skuMetadata.getSubType());
                            BeautyMode beautyMode = BeautyMode.valueOfSkuType(skuMetadata.getType());
                            if (beautyMode == BeautyMode.UNDEFINED) {
                                Log.e(TAG, "startExclusiveMode(): skuMetadata.getType() = " + skuMetadata.getType() + " Cannot convert beauty mode!!");
                                new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                                showNotFoundDialog();
                                return;
                            } else {
                                ItemSubType itemSubType = ItemSubType.fromSkuSubtype(beautyMode, skuMetadata.getSubType());
                                YMKFeatures.EventFeature eventFeature = YMKFeatures.getEventFeature(beautyMode, itemSubType);
                                if (eventFeature == YMKFeatures.EventFeature.UNDEFINED) {
                                    Log.e(TAG, "startExclusiveMode(): beautyMode = " + beautyMode + ", itemSubType = " + itemSubType + " Cannot convert!!");
                                    new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                                    showNotFoundDialog();
                                    return;
                                } else {
                                    // Log YMK process event
                                    new YMKBarcodeScanEvent.Builder(YMKBarcodeScanEvent.Operation.SUCCESS, barcode)
                                            .setCampaignId(Objects.requireNonNull(getActivity()).getIntent().getStringExtra("CampaignID"))
                                            .setCustomerId(Objects.requireNonNull(getActivity()).getIntent().getStringExtra("CustomerID"))
                                            .setSkuItem(eventFeature.getFeatureName(), e.skuItemGUID)
                                            .setStoreId(Objects.requireNonNull(getActivity()).getIntent().getStringExtra("StoreID"))
                                            .send();
                                }
                            }

                            // Reached only when both mappings succeeded, so the activity is
                            // finished after a SUCCESS event.
                            getActivity().finish();
                        }
                    }

                    // Any error from entering exclusive mode is treated like an unknown product
                    // rather than a network problem.
                    private void onExclusiveError(String barcode, Throwable err) throws Exception {
                        Log.e(TAG, "startExclusiveMode error", err);
                        new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                        showNotFoundDialog();
                    }

                    // Shown only while the activity is alive; if it is not, no dialog appears and
                    // nothing restarts the scanner.
                    private void showNotFoundDialog() {
                        if (ActivityUtils.isAlive(getActivity())) {
                            barcodeDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.barcode_product_not_found)
                                .setMessage(R.string.barcode_please_try_again)
                                .setPositiveButton(R.string.dialog_Ok, this::onNotFoundOk)
                                .create();
                            // Any dismissal restarts the scanner, whether from OK, from outside
                            // the dialog or from dismissDialogs.
                            barcodeDialog.setOnDismissListener(this::onNotFoundDismiss);
                            barcodeDialog.show();
                        }
                    }

                    private void onNotFoundOk(DialogInterface dialog, int which) {
                        restartScanner();
                    }

                    private void onNotFoundDismiss(DialogInterface dialog) {
                        restartScanner();
                    }
                })
                .ignoreElement();
        }

        // Runs as the first step of the lookup chain; it assumes bindViews has run, because
        // scannerView is not null-checked here.
        private void stopAndShowSearching() {
            scannerView.stop();
            showSearching();
        }

        // Requests a one-item barcode list together with the CustomerID extra, run on the io
        // scheduler. Inside Single.defer, a null activity from requireNonNull becomes an error of
        // the chain and reaches onSkuFromBarcodeError.
        private SingleSource<BarcodeListResponse> requestBarcodeSku(final String barcode) throws Exception {
            return RequestBuilderHelper
                .getBarcodes(ImmutableList.of(barcode),
                    Objects.requireNonNull(getActivity()).getIntent().getStringExtra("CustomerID"))
                .build(NetworkTaskManagerProvider.getNetworkTaskManager(),
                    io.reactivex.schedulers.Schedulers.io());
        }

        // Also receives the three-minute timeout. The message is network_unstable when the network
        // is reported available and network_not_available otherwise.
        private void onSkuFromBarcodeError(Throwable err) throws Exception {
            Log.e(TAG, "getSkuFromBarcode error", err);

            if (ActivityUtils.isAlive(getActivity())) {
                errorDialog = new AlertDialog.Builder(getActivity())
                    .hideTitle()
                    .setMessage(YMKNetworkAPI.isNetworkAvailable() ? R.string.network_unstable : R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, this::onErrorOk)
                    .create();
                errorDialog.setOnDismissListener(this::onErrorDismiss);
                errorDialog.show();
            }
        }

        private void onErrorOk(DialogInterface dialog, int which) {
            restartScanner();
        }

        private void onErrorDismiss(DialogInterface dialog) {
            restartScanner();
        }
    };

    /**
     * Cancels the previous guard before replacing it, so at most one is referenced at a time.
     */
    private void setPendingTask(@NonNull final Runnable runnable) {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionGuard(runnable);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.clearFallback();
        }
    }

    @Nullable
    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the view to the container.
        rootView = inflater.inflate(R.layout.fragment_barcode_cam, container, false);

        return rootView;
    }

    /**
     * host and the views are bound here, before onResume, so that startScanner finds scannerView
     * ready.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof EditorHost) {
            host = (EditorHost) getActivity();
        }

        bindViews();

        setPendingTask(this::stopScanner);
    }

    private void stopScanner() {
        if (scannerView != null) {
            scannerView.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dismissDialogs();

        // Skipped while a lookup is running, so returning to the fragment does not start a second
        // scan over a search still in progress.
        if (!isScanPending()) {
            startScanner();
        }
    }

    @Override
    public void onPause() {
        // The camera is stopped before the superclass pauses.
        if (scannerView != null) {
            scannerView.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (scannerView != null) {
            scannerView.stop();
        }
    }

    @Override
    public void onDestroy() {
        cancelPendingTask();
        super.onDestroy();
    }

    /**
     * Hides the scanner HUD; the loading circle is looked up inside the searching view, not the
     * root.
     */
    private void bindViews() {
        scannerView = rootView.findViewById(R.id.barcode_cam_camera_view);
        scannerView.setHudVisible(false);

        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(this::onBackClicked);

        hintView = rootView.findViewById(R.id.barcodeHint);
        searchingView = rootView.findViewById(R.id.barcodeSearching);
        loadingCircleView = searchingView.findViewById(R.id.barcodeLoadingCircle);
    }

    @SuppressLint("MissingPermission")
    private void onBackClicked(View v) {
        goBack();
    }

    /**
     * Unlike startScanner, this does not check the activity guard or reinstall the listener and
     * decoder; it reuses the ones from the last startScanner. A start failure goes to
     * onScannerError, which schedules a full startScanner one second later.
     */
    private void restartScanner() {
        showHint();
        try {
            scannerView.start();
        } catch (Throwable e) {
            Log.e(TAG, "showHintAndStartScanner start scanner error", e);
            scannerListener.onScannerError(e);
        }
    }

    /**
     * Shows the hint first. Then, only if the activity guard passes and the views are bound, it
     * installs the listener and a decoder built from the intent's format extra at scale 1.0 before
     * starting.
     */
    @SuppressLint("MissingPermission")
    private void startScanner() {
        showHint();

        ActivityGuard guard = ActivityGuard.of(getActivity());
        if (guard.pass()) {
            if (scannerView != null) {
                scannerView.setScannerViewEventListener(scannerListener);

                BarcodeDecoder.BarcodeDecoderBuilder builder = new BarcodeDecoder.BarcodeDecoderBuilder();
                scannerView.setDecoder(builder.setFormats(BarcodeDecoder.parseFormats(getBarcodeFormats())).setScale(1.0d).build());

                try {
                    scannerView.start();
                } catch (Throwable e) {
                    Log.e(TAG, "scannerViewCamera start scanner error", e);
                    scannerListener.onScannerError(e);
                }
            }
        }
    }

    /**
     * Splits the format extra on runs of commas and trims each piece, so "a,, b" yields "a" and
     * "b". A missing or empty extra, or a dead activity, gives an empty list; how that is read is
     * up to BarcodeDecoder.parseFormats.
     */
    private Iterable<String> getBarcodeFormats() {
        Iterable<String> defaultFormats = new ArrayList<>();

        if (ActivityUtils.isAlive(getActivity())) {
            String formats = getActivity().getIntent().getStringExtra("format");
            if (!TextUtils.isEmpty(formats)) {
                defaultFormats = Splitter.onPattern("[,]+")
                    .trimResults()
                    .split(formats);
            }
        }

        return defaultFormats;
    }

    private boolean isScanPending() {
        return scanDisposable != null && !scanDisposable.isDisposed();
    }

    public void goBack() {
        // During a lookup, Back cancels it and returns to scanning (startScanner shows the hint
        // again). Otherwise it resets exclusive mode, opens the launcher and finishes the
        // activity.
        if (isScanPending()) {
            scanDisposable.dispose();
            startScanner();
        } else {
            if (ActivityUtils.isAlive(getActivity())) {
                ExclusiveModeUnit.reset();

                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
                getActivity().finish();
            }
        }
    }

    private void showSearching() {
        hintView.setVisibility(View.GONE);
        searchingView.setVisibility(View.VISIBLE);
        loadingCircleView.startLoading();
    }

    private void showHint() {
        hintView.setVisibility(View.VISIBLE);
        searchingView.setVisibility(View.GONE);
    }

    private void dismissDialogs() {
        if (barcodeDialog != null && barcodeDialog.isShowing()) {
            barcodeDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    private static final String TAG = "BarcodeCamFragment";
}
