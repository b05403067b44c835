package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Intent;

/** Intent helpers for screens that return to the screen that started them. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Puts a string extra; a null value is left out. */
    public static Intent putExtra(Intent intent, String key, String value) {
        return ActivityNavigator.putExtra(intent, key, value);
    }

    /** True if the activity was started with a back target intent. */
    public static boolean hasReturnTarget(Activity activity) {
        return ActivityNavigator.hasBackTargetIntent(activity);
    }

    /** Starts the back target of the activity and finishes it; false when there is none. */
    public static boolean handleBackTarget(Activity activity) {
        return ActivityNavigator.tryNavigateBack(activity);
    }

    /**
     * Opens the live camera with the intent's extras (a look "Guid", or a SKU, and the back
     * target, which returns to this screen) in place of the activity.
     */
    public static void launch(Activity activity, Intent intent) {
        ActivityNavigator.navigate(activity, intent);
        activity.finish();
    }
}
