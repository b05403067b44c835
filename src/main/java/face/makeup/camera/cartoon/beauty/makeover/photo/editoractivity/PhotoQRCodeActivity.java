/*
 * Shows a photo next to a QR code image for it. The photo comes from the KEY_IMAGE_URI extra. The
 * QR code comes from the KEY_QR_CODE_URI extra if given, else from a static cache keyed by image
 * URI, else from a two-step fetch: the image URI is loaded, a QR code image is created from the
 * result, and it is cached on success. A failure or a missing image URI shows, one second later,
 * an error layout; tapping it hides the layout and runs the load again. Views are bound and the
 * load starts in onResume, so every resume loads again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPhoto_QrcodeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {

    /**
     * Static, so entries outlive the activity; it maps an image URI to its QR code image URI and
     * is emptied only by clearCache.
     */
    private static final Map<Uri, Uri> uriCache = new HashMap<>(); // image, qrCodeImage

    private View errorLayout;
    private View contentLayout;
    private LoadingCircleView loadingCircleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getInstance().setCurrentPage("photoQRCode");
        Globals.getInstance().setCurrentPage((String) null);
        initViews();
    }

    private void initViews() {
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingCircleView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);

        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this screen is the only activity in its task, the launcher is started
                // before finishing so leaving does not close the app's task empty.
                if (isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
        showImage(imageUri);
        loadQrCode();
    }

    private void loadQrCode() {
        // The spinner is shown even when a QR URI is available at once; showQrImage hides it.
        loadingCircleView.setVisibility(View.VISIBLE);
        loadingCircleView.startLoading();
        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        if (qrCodeUri == null) {
            final Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            // A null image URI is never put in the cache, because fetchQrCode rejects it before
            // caching; with no extras at all this misses and ends in the error layout.
            if (uriCache.containsKey(imageUri)) {
                showQrImage(uriCache.get(imageUri));
            } else {
                fetchQrCode(imageUri);
            }
        } else {
            showQrImage(qrCodeUri);
        }
    }

    private void showQrImage(Uri qrCodeUri) {
        ((ImageView) findViewById(R.id.photoQRCodeContentImage)).setImageURI(qrCodeUri);
        loadingCircleView.setVisibility(View.GONE);
        // Every display, cache hits and retries included, logs a SHOW event when the intent
        // carries a source.
        logShowEvent();
    }

    private void logShowEvent() {
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        if (source != null) {
            new YMKPhoto_QrcodeEvent.QrcodeEventBuilder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).send();
        }
    }

    private void fetchQrCode(final Uri imageUri) {
        if (imageUri != null) {
            // loadImageUri is given only the URI's path, not the URI itself.
            FutureHelper.addCallback(ConsultationModeUnit.loadImageUri(imageUri.getPath()), new FileDownloadCallback<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    cacheAndShow(imageUri, uri);
                }

                @Override
                public void onFailure(Throwable t) {
                    showErrorWithRetry();
                }
            });
        } else {
            showErrorWithRetry();
        }
    }

    public static void clearCache() {
        uriCache.clear();
    }

    private void cacheAndShow(final Uri imageUri, final Uri uri) {
        // The current time in milliseconds is passed together with the loaded URI to
        // createQrCodeImage.
        FutureHelper.addCallback(ConsultationModeUnit.createQrCodeImage(System.currentTimeMillis(), uri), new FileDownloadCallback<Uri>() {
            @Override
            public void onSuccess(final Uri qrCodeUri) {
                // Cached only after creation succeeds, so a failed attempt is fetched again from
                // the start on retry.
                uriCache.put(imageUri, qrCodeUri);
                showQrImage(qrCodeUri);
            }

            @Override
            public void onFailure(Throwable t) {
                showErrorWithRetry();
            }
        });
    }

    private void showErrorWithRetry() {
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // The listener is cleared on the first tap, so further taps start no extra loads
                // until a later failure sets it again.
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showImage(Uri uri) {
        if (uri == null) {
            // A missing photo is only logged; loadQrCode still runs afterwards.
            Log.e("PhotoQRCodeActivity", "image uri should not be null");
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.photoQRCodeImage);
            imageView.setImageURI(uri);
        }
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("photoQRCode");
        super.onPause();
    }
}
