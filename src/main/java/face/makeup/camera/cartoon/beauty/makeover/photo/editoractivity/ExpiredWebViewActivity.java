/*
 * Web viewer that counts its page as expired when it equals the downloader's expired brand page
 * URL, and disables itself on resume in that case. Opened URLs get a default scheme, are loaded on
 * the web view's queue, and are also passed to the deep-link handler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.pf.common.utility.ActivityUtility;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader;

public class ExpiredWebViewActivity extends WebViewerExActivity {
    @Override
    protected boolean isExpired() {
        return isExpiredUrl() || super.isExpired();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiredUrl()) {
            ActivityUtility.setEnabled(this, false);
        }
    }

    @Override
    public void openUrl(String url)
    {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if(scheme == null)
            {
                url = "http://" + url;
            }

            if(webView != null)
            {
                final String finalUrl = url;
                webView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The web view is checked again because it may be cleared before the
                        // posted runnable runs.
                        if(webView != null)
                        {
                            webView.loadUrl(finalUrl);
                        }

                        DeepLinkActivity.handleUrl(finalUrl);
                    }
                });
            }
        }
    }

    private boolean isExpiredUrl() {
        String expiredUrl = WebPageDownloader.getExpiredBrandPageUrl();
        // An empty expired URL matches nothing, so no page is expired then.
        return !TextUtils.isEmpty(expiredUrl) && pageUrl.equals(expiredUrl);
    }
}
