// Stand-in for the maker's common library: the locale the app shows, optionally chosen by the app.
package com.pf.common.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public final class AppLocale {
    private static volatile Locale selected;

    private AppLocale() {
    }

    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** The locale chosen through apply or setLocale, or null. */
    public static Locale getSelectedLocale() {
        return selected;
    }

    public static Locale getLocale() {
        Locale l = selected;
        return l != null ? l : Locale.getDefault();
    }

    public static Locale get() {
        return getLocale();
    }

    public static Locale getCurrentLocale() {
        return getLocale();
    }

    /** Language and country joined by an underscore, e.g. en_US. */
    public static String getLocaleCode() {
        Locale l = getLocale();
        return TextUtils.isEmpty(l.getCountry()) ? l.getLanguage() : l.getLanguage() + "_" + l.getCountry();
    }

    public static boolean isChina() {
        return "CN".equalsIgnoreCase(getLocale().getCountry());
    }

    private static Locale parse(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * Shows the activity in the given locale (language_COUNTRY); an empty code goes back to the
     * system locale. When recreate is set and the locale changed, the activity is recreated.
     */
    @SuppressWarnings("deprecation")
    public static void apply(Activity activity, String code, boolean recreate) {
        Locale locale = parse(code);
        selected = locale;
        Locale target = locale != null ? locale : getSystemLocale();
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        if (target.equals(config.getLocales().get(0))) {
            return;
        }
        Configuration updated = new Configuration(config);
        updated.setLocale(target);
        res.updateConfiguration(updated, res.getDisplayMetrics());
        activity.getApplicationContext().getResources().updateConfiguration(updated, res.getDisplayMetrics());
        if (recreate) {
            activity.recreate();
        }
    }

    public static void setLocale(Activity activity, String code, boolean recreate) {
        apply(activity, code, recreate);
    }
}
