/*
 * Supplies PfWorkManager with the China notification heartbeat. It pairs a schedule that fires
 * every 12 hours on slots aligned to a fixed anchor with a parameter map describing the device's
 * push registration. NotificationReceiver also uses HeartbeatPayload, building it with operation
 * "click" and filling the provider, filter-reason and notification ids. The periodic work sends
 * operation "heartbeat" and leaves those fields unset. Every payload reads the device and push ids
 * when it is constructed, so each call reflects the values stored at that moment.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepFields;
import com.pf.common.utility.GsonUtils;
import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CnNotificationWorkProvider implements PfWorkManager.WorkProvider {

    private static final long DEFAULT_PERIOD = TimeUnit.HOURS.toMillis(12);
    private static final long MIN_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.Schedule workConfig = new PfWorkManager.Schedule() {

        @Override
        public long getPeriod() {
            return DEFAULT_PERIOD;
        }

        @Override
        public long getStartTime() {
            return PfWorkManager.getDefaultStartTime(DEFAULT_PERIOD);
        }

        @Override
        public long getMinInterval() {
            return MIN_INTERVAL;
        }

        @Override
        public long getNextTime(long lastRun) {
            return alignToPeriod(lastRun) + getPeriod();
        }

        @Override
        public boolean isExpired(long nextScheduleTime) {
            // A scheduled time earlier than the start of the current slot means at least one whole
            // slot was missed.
            return nextScheduleTime < alignToPeriod(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        // Snaps a time down to the latest slot boundary anchor + k*period. With the anchor at hour
        // 3 and a 12-hour period, hour 20 gives (17/12)*12+3 = hour 15, and getNextTime then
        // returns hour 27. Integer division truncates toward zero, so a time before the anchor
        // maps to the anchor itself.
        private long alignToPeriod(long time) {
            long anchor = getStartTime();
            long period = getPeriod();
            return (time - anchor) / period * period + anchor;
        }
    };


    @Override
    public Map<String, String> getParams() {
        return new HeartbeatPayload("heartbeat").toMap();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return workConfig;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled: unlike the Flush, Live, Notification and Torterra providers, this one is
        // not switched by the worker-ping config.
        return true;
    }

    @KeepFields
    public static final class HeartbeatPayload {

        @SerializedName(value = "UMAId")
        final String uma_id;
        @SerializedName(value = "ap")
        final String app;
        @SerializedName(value = "appversion")
        final String appVersion;
        @SerializedName(value = "fcm_id")
        final String fcmId;
        final String jPushId;
        @SerializedName(value = "sr_no")
        final String srNo;

        private final String operation;

        private String provider;
        private String filteredReason;
        private String nId;
        private String iId;

        public HeartbeatPayload(String operation) {
            uma_id = UMAUniqueID.get(AppContext.get());
            app = "Makeup Camera ";
            appVersion = Value.getAppVersion();
            fcmId = NotificationWorkProvider.getLaunchPreference("FIREBASE");
            jPushId = NotificationWorkProvider.getLaunchPreference("JPush");
            srNo = Value.getSrNumber(Globals.getInstance());

            // A null operation throws NullPointerException here, so every payload carries an
            // operation name.
            this.operation = Preconditions.checkNotNull(operation, "operation can't be null");
        }


        public HeartbeatPayload setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public HeartbeatPayload setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        public HeartbeatPayload setNId(String nId) {
            this.nId = nId;
            return this;
        }

        public HeartbeatPayload setIId(String iId) {
            this.iId = iId;
            return this;
        }

        public Map<String, String> toMap() {
            return GsonUtils.toStringMap(this);
        }

    }
}
