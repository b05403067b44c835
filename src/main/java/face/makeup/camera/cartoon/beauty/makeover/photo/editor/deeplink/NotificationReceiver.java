/*
 * Handles a tap on a push notification by first passing the intent to the push click handler and
 * the daily-active-user click handler. It then forwards the intent's data and extras to
 * DeepLinkActivity, which opens the target screen. On China store builds it also sends a "click"
 * heartbeat built from CnNotificationWorkProvider.HeartbeatPayload in the background.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatSender;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.CnNotificationWorkProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau.DauPromoteUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.DeepLinkActivity;

import io.reactivex.internal.functions.Functions;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationReceiver", "onReceive");
        PushListener.onNotificationClicked(intent);
        DauPromoteUnit.handleNotificationClick(intent);
        handleIntent(intent);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity, and
        // starting an activity from such a context without the flag fails.
        context.startActivity(new Intent(context.getApplicationContext(), DeepLinkActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(intent.getData()).putExtras(intent));
        if (StoreProvider.CURRENT.isChina()) {
            // This runs on the io scheduler, and empty consumers drop both the result and any
            // error, so a failed send never reaches the user or the receiver.
            HeartbeatSender.send(new CnNotificationWorkProvider.HeartbeatPayload("click")
                    .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                    .setProvider(PushListener.getProvider(intent))
                    .setIId(PushListener.getIId(intent))
                    .setNId(PushListener.getNId(intent))
                    .toMap())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }
    }

    private static void handleIntent(Intent intent) {
    }
}
