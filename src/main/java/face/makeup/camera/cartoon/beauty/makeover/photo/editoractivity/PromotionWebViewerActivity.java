package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader;

import java.io.File;

/**
 * The store's promotion page in consultation mode, where the AI and shade-finder cameras go back
 * to. "AI_RECOMMEND_RETURN_TO_QR_CODE" shows the downloaded QR-code page; otherwise the page given
 * in "RedirectUrl".
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", false)) {
            final String path = WebPageDownloader.getQrCodePagePath();
            if (!TextUtils.isEmpty(path)) {
                getIntent().putExtra(EXTRA_URL, Uri.fromFile(new File(path)).toString());
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getPageName() {
        return "PromotionWebViewerActivity";
    }
}
