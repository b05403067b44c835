// Stand-in for the community module's entry points: server address, version, flags and the classes of its tab pages.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.CommunityTabs;
import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.pf.common.AppContext;

public final class BcLib {
    /** The address of the community server until another is chosen (a placeholder host). */
    public static final String DEFAULT_SERVER = "https://app-api-01.api-host.example";
    private static final String PREF_SERVER = "BC_SERVER";
    private static final String PREF_LONG_PRESS_TUTORIAL = "LONG_PRESS_TUTORIAL_NEEDED";

    private BcLib() {
    }

    /** The community server address; set by {@link #setBcServer} or the server switcher. */
    public static String getBcServer() {
        String server = BcPreferences.getInstance().getString(PREF_SERVER, null);
        return TextUtils.isEmpty(server) ? DEFAULT_SERVER : server;
    }

    public static void setBcServer(String server) {
        BcPreferences.getInstance().putString(PREF_SERVER, server);
    }

    /** Lets the user type another server address; runs onChanged after a new address is saved. */
    public static void showServerSwitcher(Activity activity, Runnable onChanged) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(getBcServer());
        new AlertDialog.Builder(activity)
                .setTitle("Community server")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String value = input.getText().toString().trim();
                    setBcServer(value.isEmpty() ? null : value);
                    if (onChanged != null) {
                        onChanged.run();
                    }
                })
                .setNeutralButton("Default", (d, w) -> {
                    setBcServer(null);
                    if (onChanged != null) {
                        onChanged.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static String getVersionName() {
        Context context = AppContext.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isDebugMode() {
        return (AppContext.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Messaging between users is not part of this module. */
    public static boolean isMessagingEnabled() {
        return false;
    }

    public static boolean isLongPressTutorialNeeded() {
        return BcPreferences.getInstance().getBoolean(PREF_LONG_PRESS_TUTORIAL, true);
    }

    public static void setLongPressTutorialNeeded(boolean needed) {
        BcPreferences.getInstance().putBoolean(PREF_LONG_PRESS_TUTORIAL, needed);
    }

    /** Prepares the sign-in screen; sign-in is not available, so there is nothing to prepare. */
    public static void prepareSignIn() {
    }

    public static Class<? extends TabFragment> getDiscoverFragmentClass() {
        return DiscoverFragment.class;
    }

    public static Class<? extends TabFragment> getSearchFragmentClass() {
        return CommunityTabs.Search.class;
    }

    public static Class<? extends TabFragment> getShopFragmentClass() {
        return CommunityTabs.Shop.class;
    }

    public static Class<? extends TabFragment> getNotificationsFragmentClass() {
        return CommunityTabs.Notifications.class;
    }

    public static Class<? extends TabFragment> getMeFragmentClass() {
        return CommunityTabs.Me.class;
    }
}
