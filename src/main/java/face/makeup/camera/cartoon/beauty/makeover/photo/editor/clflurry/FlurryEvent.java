/*
 * Serves as the base of the app's analytics events. Subclass constructors build a parameter map
 * and pass it to addCommonParams, which adds session fields, drops null values and keeps the map
 * as params. log and the timed calls hand the event to CLFlurryAgentHelper. getCommonParams
 * assembles source, brand-mode and barcode-campaign fields from static state that is filled by the
 * setters, SourceTracker and the session listener, so that state must be set before an event is
 * expected to carry it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.uma.countly.session.SessionListener;
import com.perfectcorp.analytics.SourceTracker;
import com.pf.common.check.Checks;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.TextCodec;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Base class of the analytics events: holds the event name, version and parameters.
public class FlurryEvent {
    /**
     * Barcode-scan values, filled by the public setters and read by getCommonParams only for
     * events whose source parameter is "barcode_scan"; an empty value is left out.
     */
    private static volatile String storeId = "";
    private static volatile String customerId = "";
    private static volatile String campaignId = "";

    /**
     * Leaves version null; subclasses using it, such as the banner click events, build their own
     * maps, because versionParams checks the version against null.
     */
    @Deprecated
    public FlurryEvent(final String eventName) {
        this(eventName, null);
    }

    public FlurryEvent(final String eventName, final String version) {
        this.eventName = eventName;
        this.version = version;
        // level starts at 1, and nothing in this class changes it.
        level = 1;
    }

    private final String eventName;
    /**
     * Null until addCommonParams or mergeParams sets it; it is package-private, so subclasses such
     * as CaptureEvent assign it directly.
     */
    Map<String, String> params;

    /**
     * Exclusive mode takes precedence: with both modes on, only the "ExclusiveMode_" prefix is
     * added, so "YMK_Capture" becomes "ExclusiveMode_YMK_Capture".
     */
    String getEventName() {
        if (ExclusiveModeUnit.isActive()) {
            return "ExclusiveMode_" + eventName;
        }

        if (CLFlurryAgentHelper.brandMode) {
            return "BrandMode_" + eventName;
        }

        return eventName;
    }

    /**
     * With no params yet, the entries are copied into a new HashMap, so later merges leave the
     * caller's map alone; otherwise newParams overwrites matching keys.
     */
    void mergeParams(Map<String, String> newParams) {
        if (params == null) {
            params = new HashMap<>(newParams);
        } else {
            params.putAll(newParams);
        }
    }

    /**
     * Returns the stored map itself, not a copy, and the result can be null.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Keeps the given map: it is changed in place and stored as params, so the caller should not
     * reuse it afterwards. A null map leaves params unchanged.
     */
    public void addCommonParams(final Map<String, String> map) {
        if (map == null) return;

        // The session values are "" until the session listener sees its first session start.
        map.put("session_id", sessionId);
        map.put("session_id_idx", sessionIdIndex);
        map.put("app_country", face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity.getAppCountry());

        // Entries with null values are dropped.
        final Collection<String> toKeys = new ArrayList<>();
        // Null-valued keys are gathered first and removed after the loop, because removing from a
        // HashMap while iterating its entrySet throws ConcurrentModificationException.
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            final String toKey = entry.getKey();
            String value = entry.getValue();
            if (null == value) {
                toKeys.add(toKey);
            }
        }

        for (final String toKey : toKeys) {
            map.remove(toKey);
        }

        if (map.isEmpty()) {
            params = null;
        } else {
            params = map;
        }
    }

    private final String version;
    private int level;

    public int getLevel() {
        return level;
    }

    /**
     * Builds a new map with "ver" and "operation"; unlike operationParams, it takes the version as
     * an argument and does not check it.
     */
    @Deprecated
    static Map<String, String> createVersionOperationParams(final String version, final String operation) {
        Map<String, String> params = new HashMap<>();
        params.put("ver", version);
        params.put("operation", operation);
        return params;
    }


    /**
     * Returns a new mutable map holding only "ver"; subclasses add their own entries and pass it
     * to addCommonParams, as AcneScoreEvent does.
     */
    final Map<String, String> versionParams() {
        final Map<String, String> params = new HashMap<>();
        Checks.notNull(version, "mVersion can't be null");
        params.put("ver", version);

        return params;
    }

    /**
     * Same as versionParams, including its null-version check, plus an "operation" entry.
     */
    final Map<String, String> operationParams(final String operation) {
        final Map<String, String> params = versionParams();
        params.put("operation", operation);
        return params;
    }

    @Deprecated
    static void putNetworkFlag(final Map<String, String> params) {
        // Writes "1" or "0", while putNetworkStatus writes "yes" or "no" under the same "network"
        // key.
        params.put("network", String.valueOf(YMKNetworkAPI.isNetworkAvailable() ? 1 : 0));
    }

    static void putNetworkStatus(final Map<String, String> params) {
        params.put("network", yesNo(YMKNetworkAPI.isNetworkAvailable()));
    }

    /**
     * Declared final so every subclass logs through CLFlurryAgentHelper; send is the overridable
     * entry point and calls this by default.
     */
    public final void log() {
        CLFlurryAgentHelper.logEvent(this);
    }

    public void send() {
        log();
    }

    final void endTimed() {
        CLFlurryAgentHelper.endTimedEvent(this);
    }

    final void startTimed() {
        CLFlurryAgentHelper.startTimedEvent(this);
    }

    public interface TryoutEventProvider {
        YMKTryoutEvent getEvent();
    }

    /**
     * TimeUnit.convert truncates toward zero, so 1,999,999 ns gives "1".
     */
    protected static String toMillisString(long nanos) {

        return String.valueOf(TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS));
    }

    static String yesNo(boolean yes) {
        return (yes ? "yes" : "no");
    }

    // The Kotlin events read these as the properties versionParams and yesOrNo.
    final Map<String, String> getVersionParams() {
        return versionParams();
    }

    static String getYesOrNo(boolean yes) {
        return yesNo(yes);
    }

    static String onOff(boolean on) {
        return (on ? "on" : "off");
    }

    /**
     * For a push-notification open, "push_notification" becomes both the source type and the
     * initial id, and the session id becomes both the initial source and the session source, or ""
     * when the session id is empty.
     */
    public static void setPushSource(String sessionId) {
        setSourceType("push_notification");
        setInitialSource(TextUtils.isEmpty(sessionId) ? "" : sessionId);
        setInitialId("push_notification");
        setSessionSource(TextUtils.isEmpty(sessionId) ? "" : sessionId);
    }

    /**
     * An empty source falls back to "deeplink" only for the source type. The initial id receives
     * source as it was passed, and the session source receives appId unchanged, even when it is
     * null.
     */
    public static void setSource(final String source, final String appId) {
        setSourceType(TextUtils.isEmpty(source) ? "deeplink" : source);
        setInitialSource(TextUtils.isEmpty(appId) ? "" : appId);
        setInitialId(source);
        setSessionSource(appId);
    }

    public static void setSessionSourceIds(final String source, final String appId) {
        setInitialId(source);
        setSessionSource(appId);
    }

    /**
     * Builds a new map on each call. initial_source and initial_id are left out when
     * skipInitialSource returns true or when they are empty, and the brand-mode fields are added
     * only while BrandPreference is enabled.
     */
    public Map<String, String> getCommonParams() {
        final Map<String, String> map = new HashMap<>();
        if (!skipInitialSource()) {
            if (!TextUtils.isEmpty(getInitialSource())) {
                map.put("initial_source", getInitialSource());
            }

            if (!TextUtils.isEmpty(getInitialId())) {
                map.put("initial_id", getInitialId());
            }
        }

        map.put("app_type", (StoreProvider.CURRENT.isChina() ? "china" : "generic"));
        map.put("appversion_index", "30191731");

        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            map.put("brand_id", QuickLaunchPreferenceHelper.BrandPreference.getBrandId());
            map.put("active", yesNo(ConsultationModeUnit.isActive()));
            map.put("server_type", (YMKNetworkAPI.isTestServer() ? "test" : "production"));

            if (!TextUtils.isEmpty(ConsultationModeUnit.getStoreId())) {
                map.put("storeId", ConsultationModeUnit.getStoreId());
            }

            if (!TextUtils.isEmpty(ConsultationModeUnit.getBaId())) {
                map.put("ba_id", ConsultationModeUnit.getBaId());
            }

            // "brandmode_session" and "cam_type" are added only when SessionStart.getInitialId()
            // is positive.
            final long sessionId = SessionStart.getInitialId();
            if (sessionId > 0) {
                map.put("brandmode_session", String.valueOf(sessionId));
                map.put("cam_type", EventHelper.getCamTypeName());
            }
        }

        if (ExclusiveModeUnit.isActive() && !TextUtils.isEmpty(ExclusiveModeUnit.getSourceName())) {
            map.put("emid", ExclusiveModeUnit.getSourceName());
        }

        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester())) {
            map.put("requester", TextCodec.encode(QuickLaunchPreferenceHelper.getRequester()));
        }

        // Reads the stored params, so addCommonParams or mergeParams must already have run. A
        // barcode-scan event's store id overwrites the consultation storeId put above.
        if (params != null) {
            if ("barcode_scan".equals(params.get("source"))) {
                String campaignID = getCampaignId();
                if (!StringUtils.isNullOrEmpty(campaignID)) {
                    map.put("campaign_id", campaignID);
                }

                String customerID = getCustomerId();
                if (!StringUtils.isNullOrEmpty(customerID)) {
                    map.put("customer_id", customerID);
                }

                String storeID = getStoreId();
                if (!StringUtils.isNullOrEmpty(storeID)) {
                    map.put("storeId", storeID);
                }
            }
        }

        return map;
    }
    /**
     * Subclasses return true to leave initial_source and initial_id out of getCommonParams, as
     * PushNotificationShowEvent does because it sends its own initial_id.
     */
    boolean skipInitialSource() {
        return false;
    }

    /**
     * Adds the session source fields to the caller's map, each one only when it is non-empty.
     */
    static void putSessionSource(final Map<String, String> map) {
        if (!TextUtils.isEmpty(getSessionSource())) {
            map.put("session_source", getSessionSource());
        }

        if (!TextUtils.isEmpty(getSessionSourceId())) {
            map.put("session_source_id", getSessionSourceId());
        }
    }

    private static void setInitialSource(final String appId) {
        SourceTracker.setInitialSource(appId);
    }

    private static void setSourceType(final String source) {
        SourceTracker.setSourceType(source);
    }

    private static String getInitialId() {
        return SourceTracker.getInitialId();
    }

    private static String getInitialSource() {
        return SourceTracker.getInitialSource();
    }

    private static void setInitialId(final String initial_id) {
        SourceTracker.setInitialId(initial_id);
    }

    private static void setSessionSource(final String appId) {
        SourceTracker.setSessionSource(appId);
    }

    public static void setCampaignId(String campaignId) {
        FlurryEvent.campaignId = campaignId;
    }

    public static void setCustomerId(String customerId) {
        FlurryEvent.customerId = customerId;
    }

    public static void setStoreId(String storeId) {
        FlurryEvent.storeId = storeId;
    }

    private static String getSessionSource() {
        return SourceTracker.getSessionSource();
    }

    private static String getSessionSourceId() {
        return SourceTracker.getSessionSourceId();
    }

    private static String getCampaignId() {
        return campaignId;
    }


    private static String getCustomerId() {
        return customerId;
    }

    private static String getStoreId() {
        return storeId;
    }

    /**
     * Keeps the latest session id and index for addCommonParams; onSessionEnd leaves them
     * unchanged, so events logged after a session ends still carry the last session's values.
     */
    public static final SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionStart(final String sessionId, final String id_idx) {
            FlurryEvent.sessionId = sessionId;
            FlurryEvent.sessionIdIndex = id_idx;
        }

        @Override
        public void onSessionEnd(final String sessionId, final String id_idx) {

        }
    };
    private static String sessionId = "";
    private static String sessionIdIndex = "";

    /**
     * Takes the cross-app ids from the "CrossType" or "CrossId" extras when either is present, and
     * otherwise from the query parameters of the intent's data URI. A null intent, or one with
     * neither source, changes nothing.
     */
    public static void handleCrossIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("CrossType") || intent.hasExtra("CrossId")) {
            setSessionSourceIds(
                    intent.getStringExtra("CrossType"),
                    intent.getStringExtra("CrossId")
            );
        } else if (intent.getData() != null) {
            final String uri_crossId = intent.getData().toString();
            if (TextUtils.isEmpty(uri_crossId)) {
                return;
            }

            setSessionSourceIds(
                    intent.getData().getQueryParameter("CrossType"),
                    intent.getData().getQueryParameter("CrossId")
            );
        }
    }


}
