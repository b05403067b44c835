/*
 * Uploads a photo file and mails its public URL with product data to a customer, keeping each mail
 * that fails in one static queue shared by every instance. The upload Single feeds the send Single
 * through flatMap, and the send runs the mail request on the io scheduler. If the send throws, it
 * queues the parameters and then rethrows. The queue is drained in two ways: by a connectivity
 * broadcast receiver that is registered at most once per process, or by a caller that subscribes
 * to the observable returned from getUnsentEmailInfo.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ShareMailRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Uploads consultation photos and mails them to customers. A mail that cannot be sent is kept in a
 * queue and sent again when the network comes back (or from the send-mail progress screen).
 */
public final class ConsultationShareImageUnit {
    private static final String TAG = "ConsultationShareImage";
    private static final ConsultationShareImageUnit INSTANCE = new ConsultationShareImageUnit();
    private static final Gson GSON = new Gson();
    /**
     * Static, so INSTANCE and every object made by create() put their failed mails in this one
     * queue.
     */
    private static final UnsentEmailUnit UNSENT = new UnsentEmailUnit();
    /**
     * Set on the first call, so later calls return early instead of registering a second receiver.
     */
    private static volatile boolean monitoring;

    private ConsultationShareImageUnit() {
    }

    public static ConsultationShareImageUnit getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new object, but every field is static, so it behaves the same as the singleton.
     */
    public static ConsultationShareImageUnit create() {
        return new ConsultationShareImageUnit();
    }

    /** Uploads the file and emits its public URL. */
    public io.reactivex.Single<Uri> upload(@NonNull final File file) {
        // The response URL is parsed into a Uri; if the upload fails, the Single ends with that
        // error before any mail is built.
        return new NetworkCache.S3UploadTask(file, true, "consultation", "image/jpeg").build()
                .map(response -> Uri.parse(response.getUrl()));
    }

    public io.reactivex.Single<Uri> uploadImage(@NonNull final File file) {
        return upload(file);
    }

    /** Uploads the look photo, then mails it with the SKUs; a mail that fails is queued. */
    public io.reactivex.Single<ShareMailRequests.Parameters> sendLookMail(final File file, final String email, final JSONArray skus, final boolean receiveFlag) {
        // The mail is built only after the upload succeeds, so the brand id is read at that
        // moment, not when this method is called.
        return upload(file).flatMap(uri ->
                send(new ShareMailRequests.Builder(email, ConsultationModeUnit.getBrandId(), uri.toString())
                        .setReceiveFlag(receiveFlag).setSkus(skus).build()));
    }

    public io.reactivex.Single<ShareMailRequests.Parameters> sendGenericMail(final GenericMailParams params, final String imagePath, final List<?> products) {
        return upload(new File(imagePath)).flatMap(uri ->
                send(new ShareMailRequests.Builder(params.email, ConsultationModeUnit.getBrandId(), uri.toString())
                        .setReceiveFlag(params.receiveFlag).setSkus(toJson(products)).build()));
    }

    /**
     * A null list is serialized as an empty list, giving "[]". Gson output is parsed again into an
     * org.json array, and a JSONException thrown inside flatMap reaches the subscriber as an
     * error.
     */
    private static JSONArray toJson(List<?> products) throws JSONException {
        return new JSONArray(GSON.toJson(products == null ? new ArrayList<>() : products));
    }

    private static io.reactivex.Single<ShareMailRequests.Parameters> send(final ShareMailRequests.Parameters mail) {
        // fromCallable waits until subscription to run, so each subscription sends the mail again.
        return Single.fromCallable(() -> {
            try {
                RequestBuilderHelper.sendEmail(mail).build().execute();
                return mail;
            } catch (Exception e) {
                Log.e(TAG, "send mail failed, queued", e);
                // The mail is queued before rethrowing, so the subscriber still sees the error. A
                // failing Single subscribed twice queues the same parameters twice.
                UNSENT.add(mail);
                throw e;
            }
        }).subscribeOn(Schedulers.io());
    }

    public static UnsentEmailUnit.UnsentEmailInfo getUnsentEmailInfo() {
        // The queue is emptied by this call; the mails are sent only when the returned
        // sendObservable is subscribed.
        return UNSENT.flush();
    }

    /** Sends the queued mails whenever the device gets a network connection. */
    public static synchronized void startMonitorNetworkCondition() {
        if (monitoring) {
            return;
        }
        monitoring = true;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                // The connectivity broadcast also arrives on disconnect, hence the isConnected
                // check. The size check skips building an empty flush.
                if (info != null && info.isConnected() && UNSENT.size() > 0) {
                    // Progress values are ignored here; failed sends are already re-queued inside
                    // flush, so this error handler only logs.
                    UNSENT.flush().sendObservable.subscribe(progress -> {
                    }, error -> Log.e(TAG, "resend failed", error));
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Globals.getAppContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            Globals.getAppContext().registerReceiver(receiver, filter);
        }
    }

    /** The parameters of the share page's "genericSendMail" command. */
    public static final class GenericMailParams {
        /**
         * Keeps the empty default when the JSON has no email key, because Gson does not overwrite
         * a field that is missing from the input.
         */
        @SerializedName("email") public String email = "";
        @SerializedName("photoNumber") public int photoNumber;
        @SerializedName("receiveFlag") public boolean receiveFlag;

        public int getPhotoNumber() {
            return photoNumber;
        }
    }

    /** Mails that could not be sent yet. */
    public static final class UnsentEmailUnit {
        /**
         * A concurrent queue, because mails are added from io threads while flush may poll on the
         * receiver's thread.
         */
        private final ConcurrentLinkedQueue<ShareMailRequests.Parameters> queue = new ConcurrentLinkedQueue<>();

        void add(ShareMailRequests.Parameters mail) {
            queue.add(mail);
        }

        int size() {
            return queue.size();
        }

        /**
         * Takes the queued mails. Subscribing sends them one by one and emits how many were
         * handled; a mail that fails again goes back into the queue.
         */
        UnsentEmailInfo flush() {
            final List<ShareMailRequests.Parameters> mails = new ArrayList<>();
            ShareMailRequests.Parameters mail;
            // Polls until null, taking a snapshot; a mail added during the loop may or may not be
            // included.
            while ((mail = queue.poll()) != null) {
                mails.add(mail);
            }
            // range is 1-based. With 3 mails it emits 1, 2 and 3, and get(index - 1) reads items 0
            // to 2; with 0 mails it completes at once.
            final io.reactivex.Observable<Integer> sending = Observable.range(1, mails.size())
                    .map(index -> {
                        final ShareMailRequests.Parameters next = mails.get(index - 1);
                        try {
                            RequestBuilderHelper.sendEmail(next).build().execute();
                        } catch (Exception e) {
                            Log.e(TAG, "resend mail failed", e);
                            // Goes back into the live queue, not this snapshot, so it waits for
                            // the next flush. The catch also keeps the stream from erroring.
                            queue.add(next);
                        }
                        return index;
                    })
                    .subscribeOn(Schedulers.io());
            // count is the snapshot size, so a caller can show progress as index out of count.
            return new UnsentEmailInfo(mails.size(), sending);
        }

        public static final class UnsentEmailInfo {
            public final int count;
            public final io.reactivex.Observable<Integer> sendObservable;

            UnsentEmailInfo(int count, io.reactivex.Observable<Integer> sendObservable) {
                this.count = count;
                this.sendObservable = sendObservable;
            }
        }
    }
}
