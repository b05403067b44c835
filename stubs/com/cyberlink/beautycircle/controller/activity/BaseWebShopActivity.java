// Stand-in for the community module's base web shop screen: a web viewer with page control and deep-link hooks.
package com.cyberlink.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.view.LauncherCameraView;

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
        addCameraArea();
        initViews();
    }

    /**
     * The module's shop screen holds a camera area next to the page: the picture-in-picture camera
     * (with its live notification), the camera panel's container, the full-screen focus area and
     * the product header.
     */
    private void addCameraArea() {
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        LauncherCameraView camera = withId(new LauncherCameraView(this), "pip_camera_reference_view");
        camera.addView(withId(new View(this), "ycs_live_notification"), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        root.addView(camera);
        root.addView(withId(new FrameLayout(this), "draggable_panel_container"));
        // The focus area and the header are references for the camera's touches: they take no room.
        root.addView(withId(new View(this), "item_focus_area_full_screen_camera"), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        root.addView(withId(new FrameLayout(this), "product_info_container"));
    }

    private <V extends View> V withId(V view, String name) {
        view.setId(getResources().getIdentifier(name, "id", getPackageName()));
        return view;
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
