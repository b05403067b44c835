/*
 * Reads the intent stored under the "SENDER_INTENT" extra of an activity's launching intent, both
 * to check who sent it and to build a new-task intent that points back at that sender's component.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Intent;

public final class SenderIntentHelper {

    public static Intent buildReturnIntent(Activity activity) {
        Intent senderIntent = activity.getIntent().getParcelableExtra("SENDER_INTENT");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the sender's package and class are copied, not its action or extras; the sender
        // extra must be present here, so check hasSenderIntent first.
        intent.setClassName(senderIntent.getComponent().getPackageName(), senderIntent.getComponent().getClassName());

        return intent;
    }

    public static boolean hasSenderIntent(Activity activity) {
        return activity.getIntent().getParcelableExtra("SENDER_INTENT") != null;
    }

    public static boolean isSenderPackage(Activity activity, String packageName) {
        Intent senderIntent = activity.getIntent().getParcelableExtra("SENDER_INTENT");
        return senderIntent != null && packageName.equals(senderIntent.getComponent().getPackageName());
    }
}
