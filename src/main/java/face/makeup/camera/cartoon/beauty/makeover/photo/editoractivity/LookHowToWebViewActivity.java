/*
 * Web viewer that adds a default scheme to bare URLs and then both loads the URL and passes it to
 * the deep-link handler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.net.Uri;
import android.text.TextUtils;

public class LookHowToWebViewActivity extends WebViewerExActivity {
    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (Uri.parse(url).getScheme() == null) {
                url = "http://" + url;
            }
            // If the web view is null, nothing is loaded and no deep link is handled either.
            if (this.webView != null) {
                final String target = url;
                this.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may be cleared before the posted task
                        // runs.
                        if (LookHowToWebViewActivity.this.webView != null) {
                            LookHowToWebViewActivity.this.webView.loadUrl(target);
                        }
                        com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.handleUrl(target);
                    }
                });
            }
        }
    }
}
