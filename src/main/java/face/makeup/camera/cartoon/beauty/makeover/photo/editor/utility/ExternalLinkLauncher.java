package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.Log;

/**
 * Opens pages outside the app: this app's (or another app's) page in the app store, falling back
 * to the store's web page when no store app is installed.
 */
public final class ExternalLinkLauncher {
    private static final String TAG = "ExternalLinkLauncher";
    /** The store's web page of an app; the package goes in the "id" parameter. */
    public static final String STORE_URL = "https://play.google.com/store/apps/details";
    private static final String MARKET_URL = "market://details";

    private ExternalLinkLauncher() {
    }

    private static Uri storeUri(String base, String packageName, String source, String campaign) {
        Uri.Builder b = Uri.parse(base).buildUpon().appendQueryParameter("id", packageName);
        if (!TextUtils.isEmpty(source) || !TextUtils.isEmpty(campaign)) {
            b.appendQueryParameter("referrer", "utm_source=" + (source == null ? "" : source)
                    + "&utm_campaign=" + (campaign == null ? "" : campaign));
        }
        return b.build();
    }

    private static boolean start(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + uri, e);
            return false;
        }
    }

    /** Opens the package's store page; true if a store app or browser took it. */
    public static boolean openStore(Context context, String packageName, String source, String campaign) {
        return start(context, storeUri(MARKET_URL, packageName, source, campaign))
                || start(context, storeUri(STORE_URL, packageName, source, campaign));
    }

    public static boolean launch(Context context, String packageName, String source, String campaign) {
        return openStore(context, packageName, source, campaign);
    }

    /** Opens this app's store page (to update or rate it). */
    public static boolean openAppStore(Context context) {
        return context != null && openStore(context, context.getPackageName(), null, null);
    }

    public static boolean launch(Context context) {
        return openAppStore(context);
    }

    public static boolean launchStore(Context context) {
        return openAppStore(context);
    }

    public static boolean launchRateLink(Context context) {
        return openAppStore(context);
    }
}
