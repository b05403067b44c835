/*
 * Tracks whether this device is still bound to the consultation store and broadcasts the answer.
 * checkDeviceStatus requests the store's device info and turns it into a boolean by looking for
 * this device's UMA ID among the bound device IDs. It stores that boolean in preferences and emits
 * it on statusChangingSubject; on failure it re-emits the last stored value instead. Two static
 * flags coordinate the flow: isInquiring lets only one request run at a time. isIdling, set when
 * the reselect prompt appears, blocks further checks until the prompt's OK button schedules a
 * delayed recheck that clears it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetDeviceInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

/**
 * Checks whether this device is bound to the current store, and shows a prompt dialog asking the user to reselect
 * store and device.
 */
public class StatusMonitor {
    /**
     * Set true when the reselect prompt opens and cleared only by resetIdling; while true,
     * checkDeviceStatus returns at once and no second prompt can open.
     */
    private static final AtomicBoolean isIdling = new AtomicBoolean(false);
    /**
     * True from the moment a request starts until its stream terminates, so overlapping calls to
     * checkDeviceStatus are dropped rather than queued.
     */
    private static final AtomicBoolean isInquiring = new AtomicBoolean(false);
    /**
     * Subscribers receive only values emitted after they subscribe, one per finished inquiry,
     * whether it succeeded or failed.
     */
    public static final Subject<Boolean> statusChangingSubject = PublishSubject.create();

    /**
     * Resets the idling flag so that the device status can be checked again.
     */
    public static void resetIdling() {
        Log.d("StatusMonitor", "Set IS_IDLING to false");
        isIdling.set(false);
    }

    /**
     * Checks whether this device is among the devices bound to the current store.
     */
    public static void checkDeviceStatus() {
        Log.d("StatusMonitor", "Begin checkDeviceStatus");

        // No request is made without both a store ID and a device ID, since an empty value leaves
        // nothing to check against.
        if (isIdling.get() || TextUtils.isEmpty(ConsultationModeUnit.getStoreId())||TextUtils.isEmpty(ConsultationModeUnit.getDeviceId())) {
            Log.d("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + isIdling
                    + "\nstoreId: " + ConsultationModeUnit.getStoreId() + ", deviceId:" + ConsultationModeUnit.getDeviceId());
            return;
        }

        // Skip if an inquiry is already running
        if (isInquiring.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");

            // doFinally runs after success or error, so the inquiry flag is released either way
            // and the next call can start a new request.
            new NetworkCache.StoreTask(ConsultationModeUnit.getStoreId())
                    .request()
                    .map(getDeviceInfoResponse -> isDeviceBound(getDeviceInfoResponse))
                    .doFinally(() -> finishInquiry())
                    .subscribe(isCMDeviceStatusCorrect -> onStatusChecked(isCMDeviceStatusCorrect),
                            error -> onStatusCheckError(error));
        }
    }

    /**
     * Returns false for a null response or an empty bound-device list; otherwise collects every
     * bound device ID and tests whether this device's UMA ID is among them. For example, bound IDs
     * [A, B] with local ID B gives true, and with local ID C gives false.
     */
    private static Boolean isDeviceBound(GetDeviceInfoResponse getDeviceInfoResponse) throws Exception {
        Collection<String> bindDeviceIds = new ArrayList<>();
        if (getDeviceInfoResponse == null) {
            Log.d("StatusMonitor", "getDeviceInfoResponse is null");
            return false;
        }

        List<GetDeviceInfoResponse.BindDevice> bindDevices = getDeviceInfoResponse.getDeviceInfo().getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.d("StatusMonitor", "bindDevices is empty");
            return false;
        }

        for (GetDeviceInfoResponse.BindDevice bindDevice : bindDevices) {
            Log.d("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId()
                    + "\nbindDevice.getDeviceName(): " + bindDevice.getDeviceName()
                    + "\nbindDevice.getDeviceId(): " + bindDevice.getDeviceId());
            bindDeviceIds.add(bindDevice.getDeviceId());
        }

        String deviceUmaId = UMAUniqueID.get(AppContext.getContext());
        Log.d("StatusMonitor", "deviceUMAID: " + deviceUmaId);

        return bindDeviceIds.contains(deviceUmaId);
    }

    private static void finishInquiry() throws Exception {
        Log.d("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
        isInquiring.set(false);
    }

    private static void onStatusChecked(Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.d("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call " +
                "SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
        // The stored value lets the error path replay the latest known status later.
        PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
        statusChangingSubject.onNext(isCMDeviceStatusCorrect);

    }

    private static void onStatusCheckError(Throwable error) throws Exception {
        Log.d("StatusMonitor", "onError, Something wrong when " + "device's status checking", error);
        // The stored preference is left untouched on error, so subscribers get the last known
        // status rather than a guess.
        statusChangingSubject.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
    }

    /**
     * Pops a prompt dialog asking the user to reselect store and device.
     */
    public static void showReselectStoreAndDevicePrompt(Activity activity) {
        Log.d("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity
                + "\nHangUp.filter(activity):" + ActivityGuard.filter(activity).pass());

        // Only allow pop dialog one at a time, stop show dialog again
        if (ActivityGuard.filter(activity).pass() && isIdling.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");

            // The dialog cannot be cancelled, so closing it goes through the OK button, which
            // schedules the recheck that clears the idling flag.
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.consultation_reselect_store_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onReselectPromptDismissed(dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The configured interval is read as a whole number of minutes; for example, "5" gives a delay
     * of 300000 ms before the next check.
     */
    private static void onReselectPromptDismissed(DialogInterface dialog, int which) {
        Log.d("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");

        AppContext.postDelayed(() -> recheckDeviceStatus(), TimeUnit.MINUTES.toMillis(
                Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())));
    }

    /**
     * Idling must be cleared first, otherwise checkDeviceStatus would return early and the monitor
     * would stay paused.
     */
    private static void recheckDeviceStatus() {
        Log.d("StatusMonitor", "CheckDeviceStatus after postDelayed");

        // Allow checking again.
        resetIdling();
        checkDeviceStatus();
    }
}
