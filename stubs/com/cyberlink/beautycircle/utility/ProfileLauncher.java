// Stand-in for the community module's profile launcher: opens the community profile page.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.activity.MainActivity;

public final class ProfileLauncher {
    private final Activity activity;
    private boolean flag;
    private long id;

    private ProfileLauncher(Activity activity) {
        this.activity = activity;
    }

    public static ProfileLauncher with(Activity activity) {
        return new ProfileLauncher(activity);
    }

    /** Opens the signed-in user's own profile. */
    public static void startDefault(Activity activity) {
        with(activity).start();
    }

    /** Whether the profile opens as a brand page. */
    public ProfileLauncher setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public ProfileLauncher setId(long id) {
        this.id = id;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_TAB_PAGE, MainActivity.TabPage.ME);
        if (id != 0L) {
            intent.putExtra("UserId", id).putExtra("IsBrand", flag);
        }
        activity.startActivity(intent);
    }
}
