/*
 * Forwards Android network-change broadcasts to one registered listener, which is told whether the
 * device is connected. A web screen sets the listener with setListener, and the system calls
 * onReceive for each broadcast the receiver is registered for. The listener is the only state, and
 * it may be null, in which case broadcasts are dropped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pf.common.utility.ConnectivityUtils;

/** Tells a web screen when the network connects or disconnects. */
public class WebViewBroadcastReceiver extends BroadcastReceiver {
    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so registering the receiver for more
        // actions never fires the callbacks.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Read once into a local, so a concurrent setListener(null) after the null check cannot
        // make the call below hit null.
        ConnectivityListener l = listener;
        if (l == null) {
            return;
        }
        // Exactly one callback fires per connectivity broadcast, chosen by the connection state at
        // receive time, not by what the intent carries.
        if (ConnectivityUtils.isConnected(context)) {
            l.onConnected();
        } else {
            l.onDisconnected();
        }
    }
}
