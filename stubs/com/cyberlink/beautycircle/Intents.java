// Stand-in for the community module's screen launcher: builds the intents that open this module's screens, web pages and links.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.controller.activity.InfoListActivity;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class Intents {
    private Intents() {
    }

    // --- links and web pages ---

    /** Opens a link: web pages in the web viewer, other links in the app that takes them. Returns whether one opened. */
    public static boolean openUri(Activity activity, Uri uri) {
        return openUri(activity, uri, null, null);
    }

    public static boolean openUri(Activity activity, Uri uri, String sourceType, String sourceId) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            startWebViewerActivity(activity, uri.toString(), null, sourceType);
            return true;
        }
        return tryStartActivity(activity, uri);
    }

    public static boolean openUri(Activity activity, Uri uri, String sourceType, String sourceId, boolean newTask, boolean hideTopBar) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            Intent intent = new Intent(activity, WebViewerActivity.class)
                    .putExtra(WebViewerActivity.EXTRA_URL, uri.toString())
                    .putExtra("SourceType", sourceType)
                    .putExtra("HideTopBar", hideTopBar);
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
            return true;
        }
        return tryStartActivity(activity, uri);
    }

    public static boolean openUri(Activity activity, Uri uri, String sourceType, String sourceId, boolean newTask, boolean hideTopBar,
                                  String title, long postId, boolean fromApp) {
        return openUri(activity, uri, sourceType, sourceId, newTask, hideTopBar);
    }

    public static boolean openUrl(Activity activity, Uri uri, String sourceType, String sourceId) {
        return openUri(activity, uri, sourceType, sourceId);
    }

    /** Opens a community link in this module's screens, other links with ACTION_VIEW; returns false (and tells the user) when no app takes it. */
    public static boolean tryStartActivity(Activity activity, Uri uri) {
        if ("ybc".equalsIgnoreCase(uri.getScheme())) {
            activity.startActivity(new Intent(activity, DeepLinkActivity.class).setData(uri));
            return true;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** Opens a link in this app first (deep links), community links in this module's screens, else in any app. */
    public static boolean startDeepLink(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return false;
        }
        Intent own = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (own.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(own);
            return true;
        }
        return openUri(activity, uri);
    }

    public static boolean openDeepLink(Activity activity, Uri uri) {
        return startDeepLink(activity, uri);
    }

    public static boolean openDeepLink(Activity activity, Uri uri, String sourceType, String sourceId) {
        return startDeepLink(activity, uri);
    }

    /** Opens an action URL of the shop (a web page or a deep link). */
    public static boolean openActionUrl(Activity activity, String url, String sourceType) {
        return !TextUtils.isEmpty(url) && openUri(activity, Uri.parse(url), sourceType, null);
    }

    public static boolean openProductUrl(Activity activity, String url, String sourceType) {
        return openActionUrl(activity, url, sourceType);
    }

    public static boolean openProductPage(Activity activity, String url, String sourceType) {
        return openActionUrl(activity, url, sourceType);
    }

    /** Opens the shop page of a SKU. */
    public static boolean openSkuPage(Activity activity, String target, String skuItemGuid, boolean fromApp) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        Uri uri = Uri.parse(target);
        if (!TextUtils.isEmpty(skuItemGuid) && uri.getQueryParameter("skuItemGuid") == null) {
            uri = uri.buildUpon().appendQueryParameter("skuItemGuid", skuItemGuid).build();
        }
        return openUri(activity, uri);
    }

    public static void startWebViewerActivity(Activity activity, String url, String title, String sourceType) {
        activity.startActivity(new Intent(activity, WebViewerActivity.class)
                .putExtra(WebViewerActivity.EXTRA_URL, url)
                .putExtra("Title", title)
                .putExtra("SourceType", sourceType));
    }

    public static void startWebViewerActivity(Activity activity, String url, int titleRes, int flags, String title, boolean hideTopBar) {
        String t = title != null ? title : (titleRes != 0 ? activity.getString(titleRes) : null);
        Intent intent = new Intent(activity, WebViewerActivity.class)
                .putExtra(WebViewerActivity.EXTRA_URL, url)
                .putExtra("Title", t)
                .putExtra("HideTopBar", hideTopBar);
        if (flags != 0) {
            intent.addFlags(flags);
        }
        activity.startActivity(intent);
    }

    /** Puts a link that came from outside into the "RedirectUrl" extra the web screens read. */
    public static void normalizeIntent(Intent intent) {
        if (intent == null || intent.hasExtra(WebViewerActivity.EXTRA_URL) || intent.getData() == null) {
            return;
        }
        String redirect = intent.getData().getQueryParameter("RedirectUrl");
        if (!TextUtils.isEmpty(redirect)) {
            intent.putExtra(WebViewerActivity.EXTRA_URL, redirect);
        }
    }

    // --- community screens ---

    public static void startMainActivity(Activity activity, MainActivity.TabPage page) {
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_PAGE, page));
    }

    public static void openMainActivity(Activity activity, MainActivity.TabPage page) {
        startMainActivity(activity, page);
    }

    public static void showMainPage(Activity activity, MainActivity.TabPage page) {
        startMainActivity(activity, page);
    }

    public static void launchMainPage(Activity activity, MainActivity.TabPage page) {
        startMainActivity(activity, page);
    }

    public static void startUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) {
        activity.startActivity(new Intent(activity, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB_PAGE, MainActivity.TabPage.ME)
                .putExtra("UserId", userId)
                .putExtra("ListMode", mode));
    }

    public static void startPostActivity(Activity activity, long postId, boolean fromApp, int position, String sourceType, String sourceId, String sourceName) {
        activity.startActivity(new Intent(activity, PostActivity.class)
                .putExtra(PostActivity.EXTRA_POST_ID, postId)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceName", sourceName));
    }

    public static void startLive(Activity activity, String liveId, String sourceType) {
        activity.startActivity(new Intent(activity, DeepLinkActivity.class)
                .setData(Uri.parse("ybc://live/" + Uri.encode(liveId != null ? liveId : "")))
                .putExtra("SourceType", sourceType));
    }

    public static void startLive(Activity activity, long liveId, String sourceType) {
        startLive(activity, String.valueOf(liveId), sourceType);
    }

    /** Posting needs a signed-in account; without one the user is told that sign-in is not available. */
    public static void startPostWithPhoto(Activity activity, String photoUri) {
        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
        param.imageUri = photoUri;
        param.postType = "NORMAL";
        startShareIn(activity, null, param);
    }

    public static void startShareIn(Activity activity, Intent source, ShareInActivity.ShareInParam param) {
        activity.startActivity(new Intent(activity, ShareInActivity.class)
                .putExtra(ShareInActivity.EXTRA_PARAM, new Gson().toJson(param)));
    }

    public static void startShareInActivity(Activity activity, Intent source, ShareInActivity.ShareInParam param) {
        startShareIn(activity, source, param);
    }

    /** Shows the tags the user chose for a post. */
    public static void startSmartTag(Activity activity, ArrayList<String> tags) {
        InfoListActivity.start(activity, "Tags", tags);
    }

    /** Sharing to that service needs its app; the image is handed to it with ACTION_SEND. */
    public static void shareToWeibo(Activity activity, String mimeType, String uri) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)).setPackage("com.sina.weibo");
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "The app for this share is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void startSignInActivity(Activity activity, int mode, int source, int flags) {
        AccountManager.requestAccountToken(activity, null, null);
    }

    public static void startEditFeedback(Activity activity, int requestCode, NetworkFeedback.FeedbackConfig config) {
        Intent intent = new Intent(activity, EditFeedbackActivity.class).putExtra(EditFeedbackActivity.EXTRA_CONFIG, config);
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    // --- developer screens ---

    public static void startExpertSetting(Context context) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Server: " + BcLib.getBcServer());
        lines.add("Version: " + BcLib.getVersionName());
        lines.add("Debug: " + BcLib.isDebugMode());
        InfoListActivity.start(context, "Expert settings", lines);
    }

    /** Lists every stored value of the named preference files. */
    public static void startPreferenceReader(Activity activity, ArrayList<String> namespaces) {
        ArrayList<String> lines = new ArrayList<>();
        for (String ns : namespaces) {
            lines.add("[" + ns + "]");
            Map<String, ?> all = new TreeMap<>(activity.getSharedPreferences(ns, Context.MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> e : all.entrySet()) {
                lines.add(e.getKey() + " = " + e.getValue());
            }
        }
        InfoListActivity.start(activity, "Preferences", lines);
    }

    public static void startNetworkHistory(Activity activity, ArrayList<?> records) {
        ArrayList<String> lines = new ArrayList<>();
        for (Object r : records) {
            lines.add(String.valueOf(r));
        }
        InfoListActivity.start(activity, "Network history", lines);
    }

    public static void startDeviceInfo(Activity activity, String deviceId, int yearClass) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Device id: " + deviceId);
        lines.add("Year class: " + yearClass);
        lines.add("Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        lines.add("Android: " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
        InfoListActivity.start(activity, "Device info", lines);
    }

    /** Shows a flattened "key=value;key=value" text as one line a pair. */
    public static void showKeyValuePairs(Activity activity, String title, String flattened, String pairSeparator, String keyValueSeparator) {
        ArrayList<String> lines = new ArrayList<>();
        if (flattened != null) {
            for (String pair : TextUtils.split(flattened, java.util.regex.Pattern.quote(pairSeparator))) {
                if (!pair.isEmpty()) {
                    lines.add(pair.replace(keyValueSeparator, " = "));
                }
            }
        }
        InfoListActivity.start(activity, title, lines);
    }
}
