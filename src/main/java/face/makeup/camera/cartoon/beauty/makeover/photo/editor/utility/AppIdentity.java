package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.CountryItem;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Who the app is to the server: its country and language. The user's chosen country (a locale
 * code such as "en_US") is kept in preferences; without one the consultation country or the
 * device locale is used.
 */
public final class AppIdentity {
    private static final String PREFS = "AppIdentity";
    private static final String KEY_LOCALE = "LOCALE_CODE";

    private AppIdentity() {
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The chosen locale code ("en_US"), or "" when none was chosen. */
    public static String getLocaleCode() {
        return prefs().getString(KEY_LOCALE, "");
    }

    /** Splits "en_US" (or "en-US") into language and country; null when it has no country. */
    public static String[] splitLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String[] parts = code.split("[_-]");
        return parts.length >= 2 ? new String[]{parts[0], parts[1]} : null;
    }

    /** The country: the chosen one, else the consultation country, else the device's. */
    public static String getCountry() {
        String[] parts = splitLocale(getLocaleCode());
        if (parts != null && !TextUtils.isEmpty(parts[1])) {
            return parts[1];
        }
        String consultation = QuickLaunchPreferenceHelper.getCountryCode();
        if (!TextUtils.isEmpty(consultation)) {
            return consultation;
        }
        return AppLocale.getLocale().getCountry();
    }

    public static String getCountryCode() {
        return getCountry();
    }

    public static String getAppCountry() {
        return getCountry();
    }

    /** The language: the chosen one, else the app's locale's. */
    public static String getLanguage() {
        String[] parts = splitLocale(getLocaleCode());
        if (parts != null && !TextUtils.isEmpty(parts[0])) {
            return parts[0];
        }
        return AppLocale.getLocale().getLanguage();
    }

    /** "language_COUNTRY" of the identity. */
    public static String getLanguageCode() {
        return getLanguage() + "_" + getCountry();
    }

    public static String getIdentity() {
        return getLanguageCode();
    }

    /** The country's name in the app's language. */
    public static String getCountryDisplayName() {
        return new Locale(getLanguage(), getCountry()).getDisplayCountry(AppLocale.getLocale());
    }

    /** The tag the SKU requests carry: the language code they were made for (SkuManager3 drops a request whose tag is no longer the current one). */
    public static String getSourceTag() {
        return getLanguageCode();
    }

    public static void setCountry(CountryItem country) {
        if (country != null) {
            prefs().edit().putString(KEY_LOCALE, country.getCode()).apply();
        }
    }

    // ---- request parameters ----

    /** Adds the country under the name to the request. */
    public static void addCountry(UrlBuilder request, String name) {
        request.addParam(name, getCountry());
    }

    public static void addParameter(UrlBuilder request, String name) {
        addCountry(request, name);
    }

    public static void appendCountry(UrlBuilder request, String name) {
        addCountry(request, name);
    }

    public static void putCountryCode(UrlBuilder request, String name) {
        addCountry(request, name);
    }

    // ---- country list ----

    /** The countries the app can be set to, named in the app's language and sorted by name. */
    public static List<CountryItem> getCountryList() {
        Locale display = AppLocale.getLocale();
        Map<String, CountryItem> byCountry = new LinkedHashMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (TextUtils.isEmpty(locale.getCountry()) || locale.getCountry().length() != 2 || !TextUtils.isEmpty(locale.getVariant())) {
                continue;
            }
            if (!byCountry.containsKey(locale.getCountry())) {
                byCountry.put(locale.getCountry(), new CountryItem(new Locale(locale.getLanguage(), locale.getCountry()), display));
            }
        }
        List<CountryItem> list = new ArrayList<>(byCountry.values());
        Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    public static ListenableFuture<List<CountryItem>> loadCountryList() {
        return Futures.immediateFuture(getCountryList());
    }

    public static ListenableFuture<List<CountryItem>> getCountryListFuture() {
        return loadCountryList();
    }
}
