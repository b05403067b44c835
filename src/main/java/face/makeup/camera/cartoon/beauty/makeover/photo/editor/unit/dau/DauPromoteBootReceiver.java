/*
 * Re-arms the promotion alarm whenever this receiver gets a broadcast by asking DauPromoteUnit to
 * schedule the next entry. Nothing is scheduled once every entry has been shown.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.debug("DauPromoteBootReceiver", "onReceive");
        DauPromoteUnit.scheduleNextNotification(DauPromoteBootReceiver.class.getSimpleName());
    }
}
