package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.collage.CollagePagerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.CollageTemplateDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationJsBridge;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationShareImageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class IbonWebViewActivity extends WebViewerExActivity {

    /**
     * Static and set through setDismissListener, so all instances share it. handleBackPress calls
     * it with a null dialog and then clears it, so each registration fires at most once.
     */
    private static DialogInterface.OnDismissListener dismissListener = null;
    /**
     * Direction passed to addItems when the downloaded templates are added to the adapter.
     */
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;
    private boolean finishOnBack;
    /**
     * Set only by the backToLauncher bridge command and read in handleBackPress.
     */
    private boolean returnToLauncher;
    private boolean hideTopBar;
    private CollagePagerAdapter collagePagerAdapter;
    /**
     * Holds the cached flow from buildCollageFlow. Because of cache(), the flow runs once, and
     * later subscribers such as setAllCollage receive its stored completion or error without
     * running it again.
     */
    private Completable prepareDisposable;
    /**
     * Written by the share export, which can run off the main thread, and read in onDestroy; only
     * the file recorded most recently is deleted there.
     */
    private volatile File savedFile;
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // When "HideTopBar" is true, shouldHandleUri returns true for every URI.
            hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            finishOnBack = intent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
        }
        if (webView != null) {
            // A fixed 100 percent text zoom makes page text ignore the system font-size setting.
            webView.getSettings().setTextZoom(100);
        }

        collagePagerAdapter = new CollagePagerAdapter(this);
        // prepareDisposable is assigned here, and the setAllCollage bridge command subscribes to
        // it.
        prepareCollageImages();

        // Resizes the window for the soft keyboard, so page input fields stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and removes the last exported share file before the parent
        // teardown.
        collagePagerAdapter.release();
        if (savedFile != null) {
            FileUtil.delete(savedFile);
        }
        super.onDestroy();
    }

    public static void setDismissListener(final DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected boolean handleBackPress() {
        // Back first navigates the page's own history. Only when there is none left does the
        // activity run the teardown below.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Read into a local and then cleared, so the listener is not called again on a later back
        // press.
        final DialogInterface.OnDismissListener listener = dismissListener;
        if (listener != null) {
            listener.onDismiss(null);
            dismissListener = null;
        }
        if (webView != null) {
            // Clears the cache and history and loads about:blank before the activity leaves.
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            webView.loadUrl("about:blank");
        }
        // Order of precedence: finishOnBack, then returnToLauncher, then the parent's back
        // behaviour.
        if (finishOnBack) {
            finish();
            return true;
        }
        if (returnToLauncher) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
            return true;
        }
        return super.handleBackPress();
    }

    private void prepareCollageImages() {
        // The busy indicator stays up for the whole prepare flow. doOnTerminate closes it on both
        // success and error.
        final BusyIndicator token = uiHelper.showBusyIndicator();
        prepareDisposable = buildCollageFlow();

        // mergeArray with one source just wraps the cached flow. Subscribing here starts it on the
        // io scheduler. Errors are only logged, because doOnError inside the flow already shows
        // the dialog.
        uiHelper.addDisposable(Completable.mergeArray(new CompletableSource[]{prepareDisposable})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        token.close();
                    }
                })
                .subscribe(Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        Log.debug("IbonWebViewActivity", "prepare image failed", throwable);
                    }
                }));
    }

    private Completable buildCollageFlow() {
        return Completable
                .fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Registers this fixed pair of image ids for the current session before
                        // the templates are downloaded.
                        final ImmutableList<Long> list = ImmutableList.of(-10L, -11L);
                        StatusManager.getInstance().setImageIds(list, WebViewerExActivity.sessionId);
                    }
                })
                .andThen(CollageTemplateDownloader.downloadCollagesByGuids(PreferenceHelper.getConsultationCollageGuids()))
                .flatMapCompletable(new Function<List<CollageTemplateSource.Template>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final List<CollageTemplateSource.Template> list) throws Exception {
                        return exportCollage(list);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        // Shows no dialog when ActivityGuard does not pass for this activity.
                        if (!ActivityGuard.of(IbonWebViewActivity.this).pass()) {
                            return;
                        }
                        new AlertDialog.Builder(IbonWebViewActivity.this).withoutTitle().setMessage(R.string.consultation_no_collage)
                                .setPositiveButton(R.string.dialog_Ok, ActivityGuard.wrap(ActivityGuard.of(IbonWebViewActivity.this), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        // OK runs the same back handling as the back key, so with
                                        // web history left it only navigates the page back.
                                        IbonWebViewActivity.this.handleBackPress();
                                    }
                                }))
                                .show();
                    }
                })
                .cache();
    }

    private CompletableSource exportCollage(final List<CollageTemplateSource.Template> templates) {
        // The subject turns the adapter's finish callback into a Completable. It completes when
        // every image is cropped and written, and it errors when any export fails or the adapter
        // is empty.
        final CompletableSubject subject = CompletableSubject.create();
        // Installed before addItems is called at the end of this method.
        collagePagerAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                if (!ActivityGuard.of(IbonWebViewActivity.this).pass()) {
                    return;
                }

                // An empty adapter ends in the error branch below, which leads to the
                // consultation_no_collage dialog.
                if (collagePagerAdapter.getCount() > 0) {
                    final List<CompletableSource> export = Lists.newArrayList();
                    // Each adapter position becomes one Single that decodes, crops and rewrites
                    // that image.
                    for (int i = 0; i < collagePagerAdapter.getCount(); ++i) {
                        final String path = collagePagerAdapter.getImagePath(i);
                        // decodeFile runs when the export is subscribed. An undecodable file gives
                        // null, which fromCallable reports as an error.
                        export.add(Single.fromCallable(new Callable<Bitmap>() {
                                    @Override
                                    public Bitmap call() throws Exception {
                                        return BitmapFactory.decodeFile(path);
                                    }
                                })
                                .map(new Function<Bitmap, File>() {
                                    @Override
                                    public File apply(final Bitmap bitmap) throws Exception {
                                        Bitmap resultBitmap = bitmap;
                                        // Example: a 1000x1000 image has ratio 1.0, which is above
                                        // 0.65, so width = (int)(1000*0.65) = 650 and x =
                                        // (1000-650)/2 = 175. That keeps columns 175 to 824 at
                                        // full height. Images with a ratio at or below 0.65 are
                                        // written unchanged, and the height is never cropped.
                                        final float ratio = (float) resultBitmap.getWidth() / resultBitmap.getHeight();
                                        final float expectRatio = 0.65f; // width / height
                                        if (ratio > expectRatio) {
                                            final int width = (int) (resultBitmap.getHeight() * expectRatio);
                                            final int x = (resultBitmap.getWidth() - width) / 2;
                                            resultBitmap = Bitmap.createBitmap(resultBitmap, x, 0, width, resultBitmap.getHeight());
                                        }

                                        // Overwrites the source image in place, so later
                                        // getImagePath readers such as setAllCollage and the share
                                        // export see the cropped version.
                                        final File file = new File(Objects.requireNonNull(path));
                                        Bitmaps.Writer.DEFAULT.write(resultBitmap, file);
                                        return file;
                                    }
                                }).ignoreElement());
                    }
                    // concat runs the exports one after another and stops at the first error,
                    // which goes on to the subject.
                    Completable.concat(export)
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    subject.onComplete();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) throws Exception {
                                    subject.onError(throwable);
                                }
                            });
                } else {
                    subject.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                }
            }
        });
        // Adds the templates to the adapter; the onFinish listener installed above then runs the
        // exports.
        collagePagerAdapter.addItems(addDirection, templates);
        return subject;
    }

    @Override
    protected void addJsBridge(final WebView view) {
        super.addJsBridge(view);
        // The page calls this bridge as the JavaScript object "control", next to whatever bridges
        // the parent adds.
        view.addJavascriptInterface(new IbonWebViewActivity.JsBridge(), "control");
    }

    @Override
    protected boolean shouldHandleUri(final Uri uripath) {
        // With the top bar hidden, every URI is reported as handled without asking the parent.
        if (hideTopBar) {
            return true;
        }
        return super.shouldHandleUri(uripath);
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }

    @GsonModel
    private static final class TargetRequest {
        /**
         * Gson fills fields through the implicit no-arg constructor, so a missing "targetid"
         * leaves targetId as "".
         */
        @SerializedName("targetid")
        private String targetId = "";
    }

    @GsonModel
    private static final class PhotoShareRequest {
        @SerializedName("targetid")
        private String targetId = "";

        /**
         * Used both as the adapter position of the image to share and as the key in fileCache. It
         * is 0 when absent.
         */
        @SerializedName("photonumber")
        private int photoNumber;
    }

    @GsonModel
    private static final class ShareUrlPayload {
        private List<ImageUrl> urls = new ArrayList<>();

        private static String buildUrlsJson(final CollagePagerAdapter adapter, final Gson gson) {
            final List<ImageUrl> urls = collectImageUrls(adapter);
            if (CollectionUtils.isEmpty(urls)) {
                return "";
            }

            final ShareUrlPayload payload = new ShareUrlPayload();
            payload.urls = urls;
            // Serializes the wrapper and extracts its "urls" member, so the page receives a bare
            // array rather than an object.
            return gson.toJsonTree(payload).getAsJsonObject().get("urls").toString();
        }

        private static List<ImageUrl> collectImageUrls(final CollagePagerAdapter adapter) {
            final List<ImageUrl> urls = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); ++i) {
                final String path = adapter.getImagePath(i);
                // Null or empty paths are skipped, so array positions can differ from adapter
                // positions.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                final ImageUrl payload = new ImageUrl();
                payload.url = "file://" + path;
                urls.add(payload);
            }
            return urls;
        }

        @GsonModel
        private static final class ImageUrl {
            private String url = "";
        }
    }

    private class JsBridge {
        /**
         * serializeNulls only affects output. The same instance also parses the request
         * parameters.
         */
        private final Gson gson = new GsonBuilder().serializeNulls().create();
        /**
         * Maps a photo number to its cached export Single, so repeated uploads of the same photo
         * reuse one encoded file.
         */
        private final SparseArray<Single<File>> fileCache = new SparseArray<>();

        /**
         * JavascriptInterface methods run on a WebView background thread, not the main thread.
         * Commands are matched case-insensitively, and unknown ones are ignored.
         */
        @JavascriptInterface
        public void action(final String command, final String params) {
            Log.debug("IbonWebViewActivity", "action command " + command + " params " + params);
            if ("setAllCollage".equalsIgnoreCase(command)) {
                handleSetAllCollage(params);
            } else if ("backToCamera".equalsIgnoreCase(command)) {
                returnToCamera();
            } else if ("backToLauncher".equalsIgnoreCase(command)) {
                returnToLauncher();
            } else if ("ibonUpload".equalsIgnoreCase(command)) {
                uploadShareImage(params);
            }
        }

        private void handleSetAllCollage(final String paramsJson) {
            final TargetRequest request = gson.fromJson(paramsJson, TargetRequest.class);
            // Subscribing to the cached flow waits until the collages are ready. If that flow
            // failed, the empty consumer swallows the error and nothing is sent to the page.
            uiHelper.addDisposable(prepareDisposable.subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    final String payloadJson = ShareUrlPayload.buildUrlsJson(collagePagerAdapter, gson);
                    if (!TextUtils.isEmpty(payloadJson)) {
                        executeJs(new Callable<JsCommands.Command>() {
                            @Override
                            public JsCommands.Command call() throws Exception {
                                return ConsultationJsBridge.setAllCollage(payloadJson, request.targetId);
                            }
                        });
                    }

                    // showFreeDialog is sent after the collage flow completes, even when there
                    // were no URLs to send.
                    executeJs(new Callable<JsCommands.Command>() {
                        @Override
                        public JsCommands.Command call() throws Exception {
                            return ConsultationJsBridge.showFreeDialog(UMAUniqueID.get(IbonWebViewActivity.this));
                        }
                    });
                }
            }, Functions.emptyConsumer()));
        }

        private void returnToCamera() {
            // Back handling touches the WebView, so it is posted to the main thread from the
            // bridge thread.
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleBackPress();
                }
            });
        }

        private void returnToLauncher() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Set before handleBackPress so that method routes to the launcher. If the
                    // page can still go back, only web navigation happens and the flag stays set
                    // for the next back press.
                    returnToLauncher = true;
                    handleBackPress();
                }
            });
        }

        private void uploadShareImage(final String paramsJson) {
            final PhotoShareRequest request = gson.fromJson(paramsJson, PhotoShareRequest.class);

            // ignore repeated requests within 400 ms
            if (getClickThrottle().isTooFrequent(400L, TimeUnit.MILLISECONDS, null)) {
                return;
            }

            // createShareImageFile runs on every call. The file is only used when no export is
            // cached for this photo number; a cached Single replays the file from its first run.
            uiHelper.addDisposable(getCachedExport(request.photoNumber, createShareImageFile())
                    .flatMap(new Function<File, SingleSource<Uri>>() {
                        @Override
                        public SingleSource<Uri> apply(final File file) throws Exception {
                            // Uploads the exported file through shareImageUnit; the Uri it emits
                            // is sent to the page as the QR code value below.
                            return shareImageUnit.uploadImage(file);
                        }
                    })
                    .subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(final Uri uri) throws Exception {
                            executeJs(new Callable<JsCommands.Command>() {
                                @Override
                                public JsCommands.Command call() throws Exception {
                                    return ConsultationJsBridge.setIbonQRCode(uri.toString(), UMAUniqueID.get(IbonWebViewActivity.this));
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) throws Exception {
                            // Failures are only printed, and the page is not notified.
                            throwable.printStackTrace();
                        }
                    }));
        }

        private File createShareImageFile() {
            final String downloadFolder = DownloadFolderHelper.getDownloadFolderPath();
            // nanoTime gives each call its own folder, e.g.
            // <download>/consultation_share_image/<nanoTime>/look_detail.jpg, so exports do not
            // overwrite each other.
            final long id = System.nanoTime();
            final File file = new File(downloadFolder + "/consultation_share_image/" + id + "/look_detail.jpg");
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Synchronized together with getCachedExport, because the eviction runs on the export's
         * error path while lookups come from the bridge thread.
         */
        private synchronized void evictFile(final int index) {
            fileCache.remove(index);
        }

        /**
         * The synchronized check-then-append means two concurrent requests for the same index get
         * the same Single.
         */
        private synchronized Single<File> getCachedExport(final int index, final File file) {
            Single<File> exportObservable = fileCache.get(index);
            if (exportObservable == null) {
                exportObservable = createExportObservable(index, file);
                fileCache.append(index, exportObservable);
            }
            return exportObservable;
        }

        private Single<File> createExportObservable(final int index, final File file) {
            // defer postpones the path lookup and decode until subscription, so they see the
            // adapter's state at upload time.
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    return buildExport();
                }

                private SingleSource<File> buildExport() throws Exception {
                    final String path = collagePagerAdapter.getImagePath(index);
                    if (TextUtils.isEmpty(path)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }

                    // decodeFile runs inside the deferred callable. A null result makes
                    // Single.just throw, and defer turns that into an error.
                    return Single.just(BitmapFactory.decodeFile(path))
                            .map(new Function<Bitmap, File>() {
                                @Override
                                public File apply(Bitmap bitmap) throws Exception {
                                    final File outFile;
                                    // With no target file, the image goes to a new path in the
                                    // Exporter output folder, which is created first if missing.
                                    if (file == null) {
                                        final String path = Exporter.getOutputFolderPath();
                                        final File dir = new File(path);
                                        if (!Exporter.outputFolderExists() && !Exporter.createOutputFolder((SettableFuture<?>) null, dir)) {
                                            throw new RuntimeException("Create out put folder failed");
                                        }

                                        outFile = new File(Exporter.newOutputFilePath());
                                    } else {
                                        outFile = file;
                                    }

                                    Bitmaps.Writer.DEFAULT.write(bitmap, outFile);
                                    return outFile;
                                }
                            });
                }
            }).doOnSuccess(new Consumer<File>() {
                @Override
                public void accept(final File file) throws Exception {
                    setSavedFile(file);
                }

                private void setSavedFile(final File file) {
                    savedFile = file;
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws Exception {
                    onExportFailed(throwable);
                }

                private void onExportFailed(Throwable throwable) {
                    evictFile(index);
                }
            }).cache();
        }
    }
}
