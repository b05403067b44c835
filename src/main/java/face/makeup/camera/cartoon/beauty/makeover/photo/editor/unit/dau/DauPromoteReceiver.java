/*
 * Hands each non-null broadcast to DauPromoteService as JobIntentService work. The intent is
 * passed on unchanged, so the service can check its DAU marker extra. A null intent is dropped,
 * and no result code is set for it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        JobIntentService.enqueueWork(
                context,
                new ComponentName(context.getPackageName(), DauPromoteService.class.getName()),
                1004,
                intent);

        setResultCode(Activity.RESULT_OK);
    }
}
