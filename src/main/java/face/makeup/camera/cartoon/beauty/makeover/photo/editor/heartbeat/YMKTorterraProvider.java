/*
 * Supplies PfWorkManager with a LOCATION job whose parameters are an event key, a version "4", an
 * encoded MAC address and the device's limit-ad-tracking flag. Period and enabled state come from
 * the worker-ping config, and runs are spaced from the last run. If the lookup fails, the period
 * falls back to one hour and, unlike the Flush, Live and Notification providers, the job is
 * disabled. getParams must be called off the main thread for the ad-tracking flag to be read.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import android.app.AlarmManager;

import com.google.android.ads.gms.ads.identifier.AdvertisingIdClient;
import com.pf.common.AppContext;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.Threads;
import com.pf.common.utility.Log;
import com.pf.common.utility.TextEncoder;
import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YMKTorterraProvider implements PfWorkManager.WorkProvider {
    private static final long DEFAULT_PERIOD = TimeUnit.MINUTES.toMillis(5);

    /**
     * The enum's field is initialised when LazyInitInfo is first touched, so the MAC address is
     * read and encoded once per process.
     */
    public enum LazyInitInfo {
        INSTANCE;
        public final String macAddress = TextEncoder.encode(DeviceUtils.getMacAddress());
    }

    private final PfWorkManager.Schedule workConfig = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {
            try {
                return ABTestController.getWorkerPing(getDataType()).period;
            } catch (Throwable t) {
                return AlarmManager.INTERVAL_HOUR;
            }
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getMinInterval() {
            return DEFAULT_PERIOD;
        }

        @Override
        public long getNextTime(long lastRun) {
            return lastRun + getPeriod();
        }

        @Override
        public boolean isExpired(long nextScheduleTime) {
            return nextScheduleTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LOCATION;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkerPing(workConfig.getDataType()).isEnable;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("location_event_key", "YMK_torterra");
        map.put("ver", "4");
        map.put("size1", LazyInitInfo.INSTANCE.macAddress);
        map.put("user_idfa_limited", getAdTrackingLimited());
        return map;
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return workConfig;
    }

    public static String getAdTrackingLimited() {
        try {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not run on the main thread.
            // Any exception, including one from this check, is logged and reported as "false".
            Threads.checkBackgroundThread();
            return String.valueOf(AdvertisingIdClient.getAdvertisingIdInfo(AppContext.get()).isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.e("TorterraProvider", "exception", e);
            return "false";
        }
    }
}
