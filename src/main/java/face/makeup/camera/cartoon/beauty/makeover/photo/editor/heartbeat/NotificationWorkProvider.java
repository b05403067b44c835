/*
 * Provides the periodic notification job. Its period and enabled flag come from the worker-ping
 * config for DataType.NOTIFICATION, and its parameters come from a fresh DevicePayload holding
 * device, app and push ids. Runs land on slots aligned to an anchor derived from the current
 * period, so a config change to the period moves both the slot length and the anchor.
 * CnNotificationWorkProvider also uses getLaunchPreference to read the stored push ids.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import android.app.AlarmManager;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepFields;
import com.pf.common.utility.GsonUtils;
import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NotificationWorkProvider implements PfWorkManager.WorkProvider {

    private static final long DEFAULT_PERIOD = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.Schedule workConfig = new PfWorkManager.Schedule() {

        @Override
        public long getPeriod() {
            try {
                return ABTestController.getWorkerPing(getDataType()).period;
            } catch (Throwable t) {
                // If the config lookup throws, the period falls back to 12 hours and isEnabled
                // falls back to true.
                return AlarmManager.INTERVAL_HALF_DAY;
            }
        }

        @Override
        public long getStartTime() {
            return PfWorkManager.getDefaultStartTime(getPeriod());
        }

        @Override
        public long getMinInterval() {
            return DEFAULT_PERIOD;
        }

        @Override
        public long getNextTime(long lastRun) {
            return alignToPeriod(lastRun) + getPeriod();
        }

        @Override
        public boolean isExpired(long nextScheduleTime) {
            return nextScheduleTime < alignToPeriod(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        // Rounds down to anchor + k*period. With the anchor at minute 10 and a 30-minute period,
        // minute 75 gives (65/30)*30+10 = minute 70, and the next run falls at minute 100.
        private long alignToPeriod(long time) {
            long anchor = getStartTime();
            long period = getPeriod();
            return (time - anchor) / period * period + anchor;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkerPing(workConfig.getDataType()).isEnable;
        } catch (Throwable t) {
            return true;
        }
    }

    @Override
    public Map<String, String> getParams() {
        // A new payload is built on each call, so the ids are read afresh every time the
        // parameters are requested.
        return GsonUtils.toStringMap(new DevicePayload());
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return workConfig;
    }

    @KeepFields
    private static class DevicePayload {
        @SerializedName(value = "UMAId")
        final String uma_id = UMAUniqueID.get(AppContext.get());
        @SerializedName(value = "ap")
        final String app = "Makeup Camera ";
        @SerializedName(value = "appversion")
        final String app_version = Value.getAppVersion();
        @SerializedName(value = "model")
        final String device_model = Value.model;
        final String fcm_id = getLaunchPreference("FIREBASE");
        final String jpush_id = getLaunchPreference("JPush");

        @Override
        public String toString() {
            return GsonUtils.SERIALIZER.toJson(this);
        }
    }


    /* --------------- helpers ---------------*/
    public static String getLaunchPreference(String key) {
        // Maps both a missing and an empty stored value to null, so callers see a single absent
        // value.
        return nullIfEmpty(QuickLaunchPreferenceHelper.getString(key));
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

}
