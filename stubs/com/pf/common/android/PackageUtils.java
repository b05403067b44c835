// Stand-in for the maker's common library: installed packages and this app's build flavour.
package com.pf.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.pf.common.AppContext;

import java.util.List;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String versionName(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A beta build carries "beta" in its version name. */
    public static boolean isBeta(Context context) {
        return versionName(context).toLowerCase(java.util.Locale.US).contains("beta");
    }

    /** A special build carries "special" in its version name. */
    public static boolean isSpecialBuild() {
        return versionName(AppContext.get()).toLowerCase(java.util.Locale.US).contains("special");
    }

    /**
     * The business (in-store) edition is the build whose application carries the meta-data
     * "edition" set to "business"; every other build is the consumer edition.
     */
    public static boolean isBusinessEdition() {
        Context context = AppContext.get();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && "business".equals(info.metaData.getString("edition"));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isConsumerEdition() {
        return !isBusinessEdition();
    }

    /** Whether the running app is the makeup camera: its package name names makeup. */
    public static boolean isMakeupCamera() {
        return AppContext.get().getPackageName().toLowerCase(java.util.Locale.US).contains("makeup");
    }

    /** The shop is offered when a browser can open web pages. */
    public static boolean isShopSupported() {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.example.com"));
        return !AppContext.get().getPackageManager().queryIntentActivities(view, 0).isEmpty();
    }

    /** The package's activity that handles the action, category and MIME type, or null. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category);
        }
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        intent.setPackage(packageName);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list == null || list.isEmpty() ? null : list.get(0).activityInfo;
    }

    /** The package's activity that handles the action and category, or null. */
    public static ActivityInfo findActivityByAction(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }
}
