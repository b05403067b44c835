/*
 * Tracks whether a wired headset is plugged in by listening for the system's headset-plug
 * broadcast through one shared instance. register must run before isPluggedIn reports anything but
 * false. It attaches the receiver to the application context, so the registration is not tied to
 * the calling screen. unregister detaches it, and both calls do nothing when repeated.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.pf.common.utility.Log;

/**
 * Tracks whether a wired headset is plugged in, for the accessibility (spoken) consultation mode.
 */
public enum HeadsetMonitor {
    INSTANCE;

    /**
     * Volatile because the receiver writes it on the main thread while isPluggedIn may be read
     * from any thread.
     */
    private volatile boolean pluggedIn;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A "state" of 1 means plugged in; a missing extra defaults to 0 and counts as
                // unplugged. The headset-plug broadcast is sticky, so registering delivers the
                // current state at once.
                pluggedIn = intent.getIntExtra("state", 0) == 1;
                Log.d("HeadsetMonitor", "headset " + (pluggedIn ? "plugged in" : "unplugged"));
            }
        }
    };

    /** Registering twice is ignored. */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        final IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        // From Android 13 the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (!registered) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(receiver);
        registered = false;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }
}
