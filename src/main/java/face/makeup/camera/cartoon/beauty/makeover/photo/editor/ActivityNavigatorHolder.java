package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Context;

/**
 * The navigation calls that dialogs reach through one holder, so a dialog needs no knowledge of
 * the screens; each call hands on to {@link ActivityNavigator}.
 */
public final class ActivityNavigatorHolder {
    private ActivityNavigatorHolder() {
    }

    public static void goHome(Context context) {
        ActivityNavigator.goHome(context);
    }

    public static void openUrl(Activity activity, String url) {
        ActivityNavigator.openUrl(activity, url);
    }
}
