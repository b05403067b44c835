// Stand-in for the maker's common library: URIs handed to other apps, and the web address a share
// link points to.
package com.pf.common.utility;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pf.common.AppContext;

import java.io.File;

public final class ShareUriUtils {
    private static final String[] URL_PARAMS = {"url", "Url", "URL", "redirect_url", "redirectUrl"};

    private ShareUriUtils() {
    }

    /**
     * A file URI becomes a content URI of the app's FileProvider (authority "<package>.fileprovider");
     * other URIs, or files the provider does not cover, are returned as they are.
     */
    public static Uri toShareableUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        Context context = AppContext.get();
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            Log.w("ShareUriUtils", "no FileProvider path for " + uri, e);
            return uri;
        }
    }

    public static Uri getShareUri(Uri uri) {
        return toShareableUri(uri);
    }

    public static Uri toShareUri(Uri uri) {
        return toShareableUri(uri);
    }

    /** A web link itself, or the web address carried in an app link's url parameter; else null. */
    public static String getRedirectUrl(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        if (uri.isHierarchical()) {
            for (String name : URL_PARAMS) {
                String v = uri.getQueryParameter(name);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        return null;
    }

    public static String resolve(Uri uri) {
        return getRedirectUrl(uri);
    }
}
