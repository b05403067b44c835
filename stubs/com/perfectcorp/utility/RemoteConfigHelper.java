// Stand-in for the maker's remote-config reader: with no remote config service it reads the value from
// the app's defaults XML (<defaultsMap><entry><key/><value/></entry>...), else the given default.
package com.perfectcorp.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigHelper {
    private static final Map<Integer, Map<String, String>> cache = new HashMap<>();

    private RemoteConfigHelper() {
    }

    public static String getString(Context context, int defaultsXmlRes, String key, String defaultValue) {
        String value = defaults(context, defaultsXmlRes).get(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(Context context, int defaultsXmlRes, String key, boolean defaultValue) {
        String value = defaults(context, defaultsXmlRes).get(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static long getLong(Context context, int defaultsXmlRes, String key, long defaultValue) {
        String value = defaults(context, defaultsXmlRes).get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Records an analytics event locally (nothing is sent). */
    public static void logEvent(Context context, String name, Bundle params) {
        Log.d("RemoteConfigHelper", "event " + name + " " + params);
    }

    private static synchronized Map<String, String> defaults(Context context, int res) {
        Map<String, String> map = cache.get(res);
        if (map != null) {
            return map;
        }
        map = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(res)) {
            String key = null;
            String tag = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (ev == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag) && key != null) {
                        map.put(key, parser.getText());
                        key = null;
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w("RemoteConfigHelper", "no remote config defaults", e);
        }
        cache.put(res, map);
        return map;
    }
}
