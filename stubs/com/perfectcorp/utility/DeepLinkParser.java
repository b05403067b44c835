// Stand-in for the maker's deep link parser, written from the app's call sites: splits a deep link
// (scheme://host/path?query) into its parts and the ids that the query names.
package com.perfectcorp.utility;

import android.net.Uri;
import android.text.TextUtils;

public final class DeepLinkParser {
    private DeepLinkParser() {
    }

    public static DeepLinkInfo parse(String uri) {
        return parse(TextUtils.isEmpty(uri) ? null : Uri.parse(uri));
    }

    /** The parts of the link; empty parts (and null ids) when the link is null or has none. */
    public static DeepLinkInfo parse(Uri uri) {
        DeepLinkInfo info = new DeepLinkInfo();
        if (uri == null) {
            return info;
        }
        info.scheme = nonNull(uri.getScheme());
        info.host = nonNull(uri.getHost());
        String path = uri.getPath();
        info.path = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        // The action is the first path segment: "update" in scheme://host/update?id=1.
        info.action = uri.getPathSegments().isEmpty() ? "" : nonNull(uri.getPathSegments().get(0));
        if (uri.isHierarchical()) {
            info.backTarget = nonNull(uri.getQueryParameter("BackTarget"));
            info.sourceType = nonNull(uri.getQueryParameter("SourceType"));
            info.postId = toLong(uri.getQueryParameter("PostId"));
            Long id = toLong(uri.getLastPathSegment());
            info.id = id != null ? id : toLong(uri.getQueryParameter("Id"));
            if (info.postId == null && "post".equalsIgnoreCase(info.host)) {
                info.postId = info.id;
            }
        }
        return info;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static Long toLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static final class DeepLinkInfo {
        public String scheme = "";
        public String host = "";
        public String path = "";
        public String action = "";
        public String backTarget = "";
        public String sourceType = "";
        public Long id;
        public Long postId;
    }
}
