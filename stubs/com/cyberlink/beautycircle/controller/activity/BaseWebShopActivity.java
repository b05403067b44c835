// Stand-in for the community module's base web shop screen: a web viewer with page control and deep-link hooks.
package com.cyberlink.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;

import com.cyberlink.beautycircle.Intents;

public class BaseWebShopActivity extends WebViewerActivity {

    /** Pauses and resumes the JavaScript timers and media of the page. */
    public final class PageController {
        public void pause() {
            if (webView != null) {
                webView.onPause();
            }
        }

        public void resume() {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    private final PageController pageController = new PageController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initCameraPanel();
        super.onCreate(savedInstanceState);
        initViews();
    }

    /** Finds the views of the screen; called after the content is set. */
    protected void initViews() {
    }

    /** Creates the camera panel of shops that have one; called before the content is set. */
    protected void initCameraPanel() {
    }

    public PageController getPageController() {
        return pageController;
    }

    protected void resumePage() {
        pageController.resume();
    }

    /** Lays the page out again, e.g. after a panel above it changed size. */
    protected void refreshLayout() {
        if (webView != null) {
            webView.requestLayout();
        }
    }

    /** Handles a link of an app scheme; returns false when the caller should handle it. */
    public boolean handleDeepLink(Uri deepLinkUri) {
        return false;
    }

    /** Whether the link opens the camera. */
    public boolean isCameraDeepLink(Uri uri) {
        return false;
    }

    /** Opens the post with the given id. */
    protected void openPost(String postId, String sourceType) {
        try {
            openPost(Long.parseLong(postId), sourceType);
        } catch (NumberFormatException e) {
            android.util.Log.w("BaseWebShopActivity", "bad post id " + postId);
        }
    }

    protected void openPost(long postId, String sourceType) {
        Intents.startPostActivity(this, postId, false, 0, sourceType, null, null);
    }

    @Override
    protected boolean handleUrl(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            if (handleDeepLink(uri)) {
                return true;
            }
        }
        return super.handleUrl(uri);
    }
}
