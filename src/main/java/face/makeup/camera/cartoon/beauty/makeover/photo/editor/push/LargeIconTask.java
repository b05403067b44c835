/*
 * Loads the push message's image URL as a bitmap through Glide and then posts the notification
 * built from the supplied builder. On success the bitmap becomes the large icon; on failure the
 * same builder is posted without one. Each post takes a fresh id from PushIdGenerator, so a new
 * push appears beside earlier ones instead of replacing them. The caller prepares the builder and
 * the manager; this task only finishes and posts it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.push.PushHelper;
import com.pf.common.utility.Log;

class LargeIconTask implements Runnable {
    private final PushListener listener;
    private final Context context;
    private final PushHelper.PushMessage pushMessage;
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder builder;

    LargeIconTask(final PushListener listener, final Context context, final PushHelper.PushMessage pushMessage,
                  final NotificationManager notificationManager, final NotificationCompat.Builder builder) {
        this.listener = listener;
        this.context = context;
        this.pushMessage = pushMessage;
        this.notificationManager = notificationManager;
        this.builder = builder;
    }

    @Override
    public void run() {
        // Load the large icon as a bitmap, then post the notification with or without it
        Glide.with(this.context).asBitmap().load(this.pushMessage.getImageUrl()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap b, final Transition<? super Bitmap> f) {
                Log.d("PushListener", "PushListener load image succeed");
                // A null manager means nothing is shown, in either outcome.
                if (LargeIconTask.this.notificationManager != null) {
                    LargeIconTask.this.notificationManager.notify(PushIdGenerator.nextId(),
                            LargeIconTask.this.builder.setLargeIcon(b).build());
                }
            }

            @Override
            public void onLoadFailed(final Drawable errorDrawable) {
                // Falls back to the builder as given, so a bad or unreachable URL still yields a
                // notification, just without the large icon.
                Log.e("PushListener", "PushListener load image failed");
                if (LargeIconTask.this.notificationManager != null) {
                    LargeIconTask.this.notificationManager.notify(PushIdGenerator.nextId(),
                            LargeIconTask.this.builder.build());
                }
            }
        });
    }
}
