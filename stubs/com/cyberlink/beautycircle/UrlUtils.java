// Stand-in for the community module's URL helpers.
package com.cyberlink.beautycircle;

import android.net.Uri;
import android.text.TextUtils;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The URL to open for a shop link: the link itself, with the source type and id added as
     * "SourceType"/"SourceId" query parameters when given.
     */
    public static String buildRedirectUrl(String url, Uri uri, String sourceType, String sourceId) {
        Uri base = uri != null ? uri : Uri.parse(url);
        Uri.Builder b = base.buildUpon();
        if (!TextUtils.isEmpty(sourceType) && base.getQueryParameter("SourceType") == null) {
            b.appendQueryParameter("SourceType", sourceType);
        }
        if (!TextUtils.isEmpty(sourceId) && base.getQueryParameter("SourceId") == null) {
            b.appendQueryParameter("SourceId", sourceId);
        }
        return b.build().toString();
    }
}
