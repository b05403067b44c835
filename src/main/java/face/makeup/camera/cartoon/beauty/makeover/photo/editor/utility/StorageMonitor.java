/*
 * A single process-wide broadcast receiver that watches media-eject broadcasts for file: URIs and
 * passes the intent's data URI to one replaceable listener. register attaches it once to the
 * application context. setListener installs a callback, and resetListener swaps in a no-op only
 * while the given listener is still the current one, so a departing component cannot clear a newer
 * one's listener. Before any setListener call the listener is null; the resulting exception in
 * onReceive is caught there.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.pf.common.utility.StringUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public class StorageMonitor extends BroadcastReceiver {
    public interface MediaEjectListener {
        void onMediaEject(Uri mountedPath);
    }

    private static final StorageMonitor instance = new StorageMonitor();
    private MediaEjectListener listener;
    private static final MediaEjectListener noOpListener = new MediaEjectListener() {
        @Override
        public void onMediaEject(Uri mountedPath) {
        }
    };
    private boolean registered = false;

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return instance;
    }

    public synchronized void setListener(MediaEjectListener listener) {
        this.listener = listener;
    }

    /**
     * Compares by identity; passing a listener that has already been replaced leaves the current
     * one in place.
     */
    public synchronized void resetListener(MediaEjectListener listener) {
        if (this.listener == listener) {
            this.listener = noOpListener;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // compareTo returning zero is a plain equality test. Null or empty actions are
            // skipped.
            if (!StringUtils.isNullOrEmpty(action) && action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
                Log.w("StorageMonitor", "onReceive: " + action);
                listener.onMediaEject(intent.getData());
            }
        } catch (Exception e) {
            // Failures while notifying the listener are ignored
        }
    }

    public void register() {
        // Guards against registering the same receiver twice; nothing shown unregisters it.
        if (registered) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // An IntentFilter that has no data scheme matches only intents that carry no data. Eject
        // broadcasts carry a data URI, so this scheme is needed for them to match at all.
        intentFilter.addDataScheme("file");
        Globals.getAppContext().getApplicationContext().registerReceiver(this, intentFilter);
        registered = true;
    }
}
