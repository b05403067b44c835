/*
 * Looks up the device advertising ID off the main thread, saves it through the quick-launch
 * preferences, and hands it back as a listenable future. The lookup runs in a future task that is
 * sent to the shared AsyncTask thread pool. Callers can attach listeners to the future instead of
 * blocking on it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.os.AsyncTask;

import com.google.android.ads.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.concurrent.Callable;

public final class AdvertisingIdFetcher {

    public static ListenableFuture<String> fetchAdvertisingId() {
        ListenableFutureTask<String> ftr = ListenableFutureTask.create(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Starts as the empty string, so a failed or null lookup still saves and
                        // returns a value instead of failing the future.
                        String id = "";
                        try {
                            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Globals.getAppContext());
                            if (null != info) {
                                id = info.getId();
                            }
                        } catch (Throwable t) {
                            // Every throwable is only logged here, so the future still completes
                            // normally, with the empty id.
                            Log.e("AdvertisingIdFetcher", "fetch", t);
                        }

                        // Runs on every path, so a failed lookup replaces any id saved earlier
                        // with the empty string.
                        QuickLaunchPreferenceHelper.setAdvertisingId(id);
                        return id;
                    }
                }
        );

        // Starts the task at once; the task itself is the future that is returned.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(ftr);

        return ftr;
    }

}
