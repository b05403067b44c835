package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/**
 * A screen may be started with the intent of the home screen to return to ("HOME_INTENT"); this
 * reads it.
 */
public final class HomeIntentHelper {
    public static final String EXTRA_HOME_INTENT = "HOME_INTENT";

    private HomeIntentHelper() {
    }

    public static boolean hasHomeIntent(Activity activity) {
        return getHomeIntent(activity) != null;
    }

    public static Intent getHomeIntent(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        Parcelable p = activity.getIntent().getParcelableExtra(EXTRA_HOME_INTENT);
        return p instanceof Intent ? (Intent) p : null;
    }
}
