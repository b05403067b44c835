/*
 * Reads A/B test and tuning values from remote config, falling back to the bundled defaults, and
 * turns them into enums, integer lists, booleans or Gson-parsed models. The skin-care intro check
 * also stores the assigned variant in preferences and reports a change of variant as an analytics
 * event. It also sends a test-id event once per process. The other getters are plain reads with
 * light parsing, and each method handles parse failures in its own way, as noted on it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.utility.RemoteConfigHelper;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.TestIdEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ABTestController {
    // 100 years
    private static final long CACHE_DURATION_MILLIS = TimeUnit.DAYS.toMillis(365) * 100;
    /**
     * Set after the first TestIdEvent is sent, so later calls in the same process skip it; it is
     * never reset.
     */
    private static boolean skinCareLogged = false;

    public enum ABTestSkinCareIntro {
        YES("with_intro"),
        NO("no_intro"),
        UNDEFINED("undefined");

        private final String value;

        ABTestSkinCareIntro(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive; an unknown or null value yields UNDEFINED, since
         * equals on a non-null constant returns false for null.
         */
        public static ABTestSkinCareIntro fromValue(String value) {
            ABTestSkinCareIntro type = UNDEFINED;
            for (ABTestSkinCareIntro ref : ABTestSkinCareIntro.values()) {
                if (ref.value.equals(value)) {
                    type = ref;
                    break;
                }
            }

            return type;
        }
    }

    public enum OneToOneLog {
        ENABLE("enable"),
        DISABLE("disable"),
        UNDEFINED("undefined");

        private final String mName;

        OneToOneLog(String mName) {
            this.mName = mName;
        }

        public String getName() {
            return mName;
        }

        /**
         * There is no break, so the last match wins, which with distinct names is the only match;
         * an unmatched name gives ENABLE rather than UNDEFINED.
         */
        public static OneToOneLog fromName(String name) {
            OneToOneLog type = getDefault();
            for (OneToOneLog ref : OneToOneLog.values()) {
                if (ref.getName().equals(name)) {
                    type = ref;
                }
            }

            return type;
        }

        public static OneToOneLog getDefault() {
            return ENABLE;
        }
    }

    public static boolean isSkinCareIntroEnabled() {
        String behavior = RemoteConfigHelper.getString(
                AppContext.get(),
                R.xml.remote_config_defaults,
                "A_abtest_skincare_intro",
                ABTestSkinCareIntro.UNDEFINED.getValue()
        );

        ABTestSkinCareIntro skinCare = ABTestSkinCareIntro.fromValue(behavior);
        boolean enabled = skinCare == ABTestSkinCareIntro.YES;

        Log.info("ABTestController", "ABTestSkinCareIntro: " + skinCare.getValue() + ", enable: " + enabled);

        ABTestSkinCareIntro oldSkinCare = PreferenceHelper.getSkinCareIntro();
        // Preferences are written and the behavior event is logged only when no variant was stored
        // yet or the variant changed, e.g. stored with_intro and now no_intro; an UNDEFINED result
        // never overwrites a stored variant.
        if (!PreferenceHelper.isSkinCareIntroSet() || skinCare != oldSkinCare) {
            if (skinCare != ABTestSkinCareIntro.UNDEFINED) {
                PreferenceHelper.setSkinCareIntro(skinCare);
                PreferenceHelper.setSkinCareIntroSet(true);

                Bundle params = new Bundle();
                params.putString("behavior", skinCare.getValue());
                RemoteConfigHelper.logEvent(Globals.getInstance(), "SKINCARE_INTRO_BEHAVIOR", params);
            }
        }

        // The test-id event depends only on the process flag, not on preferences, so it goes out
        // once per launch even when the variant is unchanged.
        if (!skinCareLogged && skinCare != ABTestSkinCareIntro.UNDEFINED) {
            new TestIdEvent.Builder(skinCare).send();

            skinCareLogged = true;
        }

        return enabled;
    }

    public static OneToOneLog getOneToOneLog() {
        String config = RemoteConfigHelper.getString(
                AppContext.get(),
                R.xml.remote_config_defaults,
                "A_one_to_one_log",
                OneToOneLog.ENABLE.getName()
        );
        OneToOneLog oneToOneLog = OneToOneLog.fromName(config);
        Log.info("ABTestController", "OneToOneLog: " + oneToOneLog.getName());
        //THINK: Is there any better place to do this?
        if (oneToOneLog == OneToOneLog.UNDEFINED) {
            oneToOneLog = OneToOneLog.getDefault();
        }
        return oneToOneLog;
    }

    private static List<Integer> getIntListConfig(String configName) {
        List<Integer> list = new ArrayList<>();
        String config = RemoteConfigHelper.getString(
                AppContext.get(),
                R.xml.remote_config_defaults,
                configName,
                ""
        );

        // An empty or absent config gives an immutable empty list, while the parsed result below
        // is a mutable ArrayList.
        if (TextUtils.isEmpty(config)) {
            return Collections.emptyList();
        }

        // For "5000,10000" this yields [5000, 10000]; entries are not trimmed, so "5000, 10000"
        // throws NumberFormatException to the caller.
        String[] params = config.split(",");
        for (String str : params) {
            list.add(Integer.parseInt(str));
        }

        Log.info("ABTestController", "get key:" + configName + ", value:" + list);
        return list;
    }

    public static List<Integer> getDownloadConnectionTimeouts() {
        return getIntListConfig("A_download_connection_timeout");
    }

    public static List<Integer> getDownloadReadTimeouts() {
        return getIntListConfig("A_download_read_timeout");
    }

    public static boolean isGeoForegroundEnabled() {
        return RemoteConfigHelper.getBoolean(
                AppContext.get(),
                R.xml.remote_config_defaults,
                "A_geo_foreground_enable",
                false
        );
    }

    public static PfWorkManager.PingConfig getWorkerPing(PfWorkManager.DataType type) {
        Gson gson = new GsonBuilder().create();
        // Each data type maps to its own config key; Gson returns null for an empty string, so an
        // empty config yields null rather than a default PingConfig.
        switch (type) {
            case NOTIFICATION:
                return gson.fromJson(
                        RemoteConfigHelper.getString(
                                AppContext.get(),
                                R.xml.remote_config_defaults,
                                "A_worker_ping_notification",
                                ""
                        ),
                        PfWorkManager.PingConfig.class
                );
            case LOCATION:
                return gson.fromJson(
                        RemoteConfigHelper.getString(
                                AppContext.get(),
                                R.xml.remote_config_defaults,
                                "A_worker_ping_location",
                                ""
                        ),
                        PfWorkManager.PingConfig.class
                );
            case FLUSH:
                return gson.fromJson(
                        RemoteConfigHelper.getString(
                                AppContext.get(),
                                R.xml.remote_config_defaults,
                                "A_worker_ping_flush",
                                ""
                        ),
                        PfWorkManager.PingConfig.class
                );
            case LIVE:
                return gson.fromJson(
                        RemoteConfigHelper.getString(
                                AppContext.get(),
                                R.xml.remote_config_defaults,
                                "A_worker_ping_live",
                                ""
                        ),
                        PfWorkManager.PingConfig.class
                );
        }

        // Reached only for a type with no case above; a null type throws earlier, when the switch
        // reads it.
        return new PfWorkManager.PingConfig();
    }

    public static List<HuaweiDevice> getHuaweiDevices() {
        try {
            // With the empty default Gson returns null, and unmodifiableList(null) then throws, so
            // an empty config and malformed JSON both end in the catch and return an empty list.
            List<HuaweiDevice> devices = new GsonBuilder().create().fromJson(
                    RemoteConfigHelper.getString(
                            AppContext.get(),
                            R.xml.remote_config_defaults,
                            "A_huawei_device_list",
                            ""
                    ),
                    new TypeToken<List<HuaweiDevice>>() {
                    }.getType()
            );
            return Collections.unmodifiableList(devices);
        } catch (Throwable tr) {
            Log.e("ABTestController", "", tr);
        }
        return Collections.emptyList();
    }

    @JsonModel
    public static class HuaweiDevice {
        /**
         * Maps the JSON key valid_os_ver; manufacturer and model use their field names as keys.
         */
        @SerializedName("valid_os_ver")
        public int validOSVer;
        public String manufacturer;
        public String model;

        @Override
        public String toString() {
            return "HuaweiDevice manufacturer: " + manufacturer + ", model: " + model + ", validOSVer: " + validOSVer;
        }
    }
}
