// Stand-in for the community module's link resolver: decides whether a deep link opens as it is or through the fallback.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

public final class LinkResolver {
    private LinkResolver() {
    }

    /** Runs primary for links with a host (or a "RedirectUrl"), fallback for anything else. */
    public static void resolve(Activity activity, Runnable primary, Runnable fallback) {
        Uri data = activity.getIntent() != null ? activity.getIntent().getData() : null;
        boolean usable = data != null && (!TextUtils.isEmpty(data.getHost()) || data.getQueryParameter("RedirectUrl") != null);
        (usable ? primary : fallback).run();
    }
}
