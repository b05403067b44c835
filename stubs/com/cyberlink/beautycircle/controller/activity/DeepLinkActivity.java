// Stand-in for the community module's deep-link screen: opens community links in this module's own screens.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.pf.common.AppContext;

import java.util.List;

public class DeepLinkActivity extends BaseActivity {

    /** Opens a community link (not a web page) from anywhere; returns false for web pages and empty links. */
    public static boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Context context = AppContext.get();
        context.startActivity(new Intent(context, DeepLinkActivity.class).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** The intent of this module's screen that shows the link, or null when none does. */
    static Intent resolve(Context context, Uri uri) {
        String host = uri.getHost() != null ? uri.getHost() : "";
        List<String> segments = uri.getPathSegments();
        String redirect = uri.getQueryParameter("RedirectUrl");
        if (!TextUtils.isEmpty(redirect)) {
            return new Intent(context, WebViewerActivity.class).putExtra(WebViewerActivity.EXTRA_URL, redirect);
        }
        if ("post".equalsIgnoreCase(host) && !segments.isEmpty()) {
            try {
                return new Intent(context, PostActivity.class).putExtra(PostActivity.EXTRA_POST_ID, Long.parseLong(segments.get(0)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("profile".equalsIgnoreCase(host) || "me".equalsIgnoreCase(host)) {
            return new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_PAGE, MainActivity.TabPage.ME);
        }
        if ("discover".equalsIgnoreCase(host) || "launcher".equalsIgnoreCase(host)) {
            return new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_PAGE, MainActivity.TabPage.DISCOVERY);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() != null ? getIntent().getData() : null;
        Intent target = uri != null ? resolve(this, uri) : null;
        if (target != null) {
            startActivity(target);
            finish();
            return;
        }
        LinearLayout root = buildPlainScreen("Link");
        addLine(root, uri != null ? uri.toString() : "No link");
        addLine(root, "This link cannot be opened in this build.");
        setContentView(root);
    }
}
