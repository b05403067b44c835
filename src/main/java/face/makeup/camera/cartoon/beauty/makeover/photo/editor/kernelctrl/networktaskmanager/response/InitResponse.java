/*
 * Parses the app's init response, whose keys name server domains, store and feature URLs,
 * notification hours, a polling interval and an upgrade notice. The constructor lets the base
 * class parse the body and set status and json, then fills every final field either from json or,
 * when the status is not OK, with null, -1 or the EMPTY placeholders. Most getters return those
 * stored fields, while a few read further keys from the retained json on each call. The nested
 * "upgradeInfo" and "info" objects become UpgradeInfo and InfoConfig values, which end up non-null
 * on both paths.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse extends BaseResponse
{
    /**
     * Final with an initializer, so it stays -1 for every instance.
     */
    public final int code = -1;
    final String testbedDomain;
    final String productionDomain;
    final String adDomain;  // AD server domain
    final String adTestbedDomain;
    final String feedbackDomain;
    final String feedbackTestbedDomain;
    final String perfectCorpDomain;
    final String perfectCorpTestbedDomain;
    final String sendFeedback;
    final String countryCode;
    /**
     * Read with optInt and no default, so an absent "adHours" gives 0 on an OK response, while the
     * non-OK branch sets -1.
     */
    private final int adHours;
    final String heServerDomain;
    /**
     * Unlike adHours, both notify hours default to -1 when absent, the same value the non-OK
     * branch uses, so -1 means "not given" in either case.
     */
    final int allowNotifyStartHour;
    final int allowNotifyEndHour;
    final String amazonCdnDomain;
    final InfoConfig info;
    final String ymkIapPro;
    final String ymkIapProTestbed;
    final int pollMins;
    final String aiDomain;
    final String consultationUploadApi;
    final UpgradeInfo upgradeInfo;
    final String serverTime;

    /**
     * Returns versionCode, which its initializer fixes at -1.
     */
    public long getVersionCode()
    {
        return versionCode;
    }

    /**
     * Returns the status the base class set while parsing, which is also what the constructor
     * branches on.
     */
    @Override
    public YMKNetworkAPI.ResponseStatus getStatus()
    {
        return status;
    }

    final long versionCode = -1;
    final long lastUpdated;
    final String appVersion;

    /**
     * Throws JSONException when the status is OK but any of the eight getString domain keys is
     * missing, and exceptions from the base constructor propagate as well.
     */
    public InitResponse(String response) throws IOException, JSONException
    {
        super(response);

        // Every final field must be assigned on each path, so this branch fills them all before
        // returning; the nested configs get EMPTY rather than null so callers can read them
        // without a null check.
        if (status != YMKNetworkAPI.ResponseStatus.OK)
        {
            this.testbedDomain = null;
            this.productionDomain = null;
            this.adDomain = null;
            this.adTestbedDomain = null;
            this.feedbackDomain = null;
            this.feedbackTestbedDomain = null;
            this.perfectCorpDomain = null;
            this.perfectCorpTestbedDomain = null;
            this.countryCode = null;
            this.lastUpdated = -1;
            this.appVersion = null;
            this.upgradeInfo = UpgradeInfo.EMPTY;
            this.adHours = -1;
            this.heServerDomain = null;
            this.allowNotifyStartHour = -1;
            this.allowNotifyEndHour = -1;
            this.ymkIapPro = null;
            this.ymkIapProTestbed = null;
            this.amazonCdnDomain = null;
            this.pollMins = -1;
            this.aiDomain = null;
            this.sendFeedback = null;
            this.consultationUploadApi = null;
            this.info = InfoConfig.EMPTY;
            this.serverTime = null;
            return;
        }

        JSONObject json = this.json;
        // These eight keys are required: getString throws if any of them is absent, and the whole
        // constructor fails.
        this.testbedDomain = json.getString("testbeddomain");
        this.productionDomain = json.getString("productiondomain");
        this.adDomain = json.getString("adDomain");
        this.adTestbedDomain = json.getString("adTestbedDomain");
        this.feedbackDomain = json.getString("feedbackdomain");
        this.feedbackTestbedDomain = json.getString("feedbacktestbeddomain");
        this.perfectCorpDomain = json.getString("perfectcorpdomain");
        this.perfectCorpTestbedDomain = json.getString("perfectcorptestbeddomain");
        // The remaining strings use optString, which yields "" rather than null for an absent key,
        // so on an OK response they are empty where the non-OK branch leaves them null.
        this.sendFeedback = json.optString("sendFeedback");
        this.countryCode = json.optString("countryCode");
        this.adHours = json.optInt("adHours");
        this.heServerDomain = json.optString("heServerDomain");
        this.allowNotifyStartHour = json.optInt("allowNotifyStartHour", -1);
        this.allowNotifyEndHour = json.optInt("allowNotifyEndHour", -1);
        this.ymkIapPro = json.optString("ymkIAPPro");
        this.ymkIapProTestbed = json.optString("ymkIAPProTestbed");
        this.amazonCdnDomain = json.optString("amazonCDNDomain");
        // Like adHours, pollMins becomes 0 when absent.
        this.pollMins = json.optInt("pollMins");
        this.aiDomain = json.optString("aiDomain");
        this.consultationUploadApi = json.optString("consultationUploadAPI");
        this.serverTime = json.optString("serverTime");
        // Not read from the JSON, so lastUpdated is -1 on both paths.
        this.lastUpdated = -1;

        // opt returns the raw value of any type, so a numeric version such as 5.2 becomes "5.2".
        // An absent key gives null, while an explicit JSON null becomes the string "null".
        Object raw = json.opt("appVersion");
        if (raw == null) {
            appVersion = null;
        } else {
            appVersion = raw.toString();
        }

        UpgradeInfo upgradeInfo1;
        // Catching Throwable means a missing "upgradeInfo", a non-object value or any failure
        // inside UpgradeInfo falls back to EMPTY instead of failing the whole response.
        try
        {
            JSONObject upgradeJson = json.getJSONObject("upgradeInfo");
            upgradeInfo1 = new UpgradeInfo(upgradeJson);
        }
        catch (Throwable t)
        {
            upgradeInfo1 = UpgradeInfo.EMPTY;
        }

        this.upgradeInfo = upgradeInfo1;

        InfoConfig info1;
        // "info" gets the same fallback: any failure yields InfoConfig.EMPTY.
        try
        {
            JSONObject upgradeJson = json.getJSONObject("info");
            info1 = new InfoConfig(upgradeJson);
        }
        catch (Throwable t)
        {
            info1 = InfoConfig.EMPTY;
        }
        this.info = info1;
    }

    public String getTestbedDomain()
    {
        return testbedDomain;
    }

    public String getProductionDomain()
    {
        return productionDomain;
    }

    public String getAdDomain() {
        return adDomain;
    }

    public String getAdTestbedDomain()
    {
        return adTestbedDomain;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public UpgradeInfo getUpgradeInfo()
    {
        return upgradeInfo;
    }

    public int getAdHours() {
        return adHours;
    }

    public String getHeServerDomain() {
        return heServerDomain;
    }

    public int getAllowNotifyStartHour() { return allowNotifyStartHour; }

    public int getAllowNotifyEndHour() { return allowNotifyEndHour; }

    public String getAmazonCdnDomain() {
        return amazonCdnDomain;
    }


    public int getPollMins() { return pollMins; }

    public String getAiDomain() {
        return aiDomain;
    }

    public String getConsultationUploadApi()
    {
        return consultationUploadApi;
    }

    public String getFeedbackDomain() {
        return feedbackDomain;
    }

    public String getFeedbackTestbedDomain()
    {
        return feedbackTestbedDomain;
    }

    public String getPerfectCorpDomain() {
        return perfectCorpDomain;
    }

    public String getPerfectCorpTestbedDomain()
    {
        return perfectCorpTestbedDomain;
    }

    public String getSendFeedback() {
        return sendFeedback;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public InfoConfig getInfo()
    {
        return info;
    }

    public String getServerTime()
    {
        return serverTime;
    }

    /**
     * Returns the full parsed body as text, or "" when there is no json.
     */
    public String getJsonString()
    {
        if (json != null)
        {
            return json.toString();
        }

        return "";
    }

    /** The API domain: the testbed one on the test server, else the production one. */
    public String getDomain()
    {
        return YMKNetworkAPI.isTestServer() ? testbedDomain : productionDomain;
    }

    public String getTestDomain()
    {
        return testbedDomain;
    }

    public String getPerfectcorpDomain()
    {
        return perfectCorpDomain;
    }

    public String getPerfectcorpTestbedDomain()
    {
        return perfectCorpTestbedDomain;
    }

    public String getRawJson()
    {
        return getJsonString();
    }

    /**
     * Unlike the stored domains, these values are read from json on each call, and optString gives
     * "" for a missing key, so "" means either no json or no key.
     */
    public String getBcDomain()
    {
        return json != null ? json.optString("bcDomain") : "";
    }

    public String getSwitchValue()
    {
        return json != null ? json.optString("switch") : "";
    }

    public UpgradeInfo getUpgradeNotice()
    {
        return upgradeInfo;
    }

    public String getRuleNotificationConfig()
    {
        return json != null ? json.optString("ruleNotificationConfig") : "";
    }

    public String getRuleNotificationDomain()
    {
        return json != null ? json.optString("ruleNotificationDomain") : "";
    }

    /** The "initSetting", "initOption" and "launchConfig" objects, or null when absent. */
    public JSONObject getInitSetting()
    {
        return json != null ? json.optJSONObject("initSetting") : null;
    }

    public JSONObject getInitOption()
    {
        return json != null ? json.optJSONObject("initOption") : null;
    }

    public JSONObject getLaunchConfig()
    {
        return json != null ? json.optJSONObject("launchConfig") : null;
    }

    /**
     * Builds a new ConsultationInfo on each call; a missing "consultationInfo" object gives a date
     * of "".
     */
    public ConsultationInfo getConsultationInfo()
    {
        return new ConsultationInfo(json != null ? json.optJSONObject("consultationInfo") : null);
    }

    /** Consultation mode data: "date" is the consultation clock's time, as the server formats dates. */
    public static class ConsultationInfo
    {
        public final String date;

        ConsultationInfo(JSONObject json)
        {
            this.date = json != null ? json.optString("date") : "";
        }
    }

    /** The web store addresses of the "info" object. */
    public static class InitInfo
    {
        public final String storeUrl;
        public final String storeTestbedUrl;
        public final String collectionUrl;
        public final String collectionTestbedUrl;
        public final String collectionItemUrl;
        public final String collectionItemTestbedUrl;

        /**
         * Each field is "" when json is null or its key is absent, so no field is null.
         */
        public InitInfo(JSONObject json)
        {
            this.collectionItemUrl = json != null ? json.optString("ymkMakeupCollectionItem") : "";
            this.collectionItemTestbedUrl = json != null ? json.optString("ymkMakeupCollectionItemTestbed") : "";
            this.storeUrl = json != null ? json.optString("ymkWebStore") : "";
            this.storeTestbedUrl = json != null ? json.optString("ymkWebStoreTestbed") : "";
            this.collectionUrl = json != null ? json.optString("ymkMakeupCollection") : "";
            this.collectionTestbedUrl = json != null ? json.optString("ymkMakeupCollectionTestbed") : "";
        }
    }

    /**
     * Upgrade notice from "upgradeInfo"; the description is read from the key "desc".
     */
    public static class UpgradeInfo
    {
        /**
         * Shared all-empty instance used when no usable notice exists; isValid returns false for
         * it.
         */
        private  static final UpgradeInfo EMPTY = new UpgradeInfo();
        public final String title;
        public final String description;
        public final String buttonText;
        public final boolean forceUpgrade;

        private UpgradeInfo()
        {
            title = "";
            description = "";
            buttonText = "";
            forceUpgrade = false;
        }

        private UpgradeInfo(JSONObject json)
        {
            title = json.optString("title");
            description = json.optString("desc");
            buttonText = json.optString("buttonText");
            // forceUpgrade defaults to false when the key is absent.
            forceUpgrade = json.optBoolean("forceUpgrade", false);
        }

        /**
         * Valid only when title, description and button text are all non-empty; for example title
         * "Update", desc "" and buttonText "OK" gives false.
         */
        public boolean isValid()
        {
            return !(TextUtils.isEmpty(title) || TextUtils.isEmpty(description) || TextUtils.isEmpty(buttonText));
        }
    }

    /**
     * Values from the "info" object, one key per field; contactUs is read from the lower-case key
     * "contactus", and the collection fields come from the ymkMakeupCollection keys.
     */
    public static class InfoConfig
    {
        private static final InfoConfig EMPTY = new InfoConfig();
        public final String faqUrl;
        public final String faqUrlTestbed;
        public final String ymkIapSubscribe;
        public final String ymkIapSubscribeTestbed;
        public final String ymkWebStore;
        public final String ymkWebStoreTestbed;
        public final String ymkLivePreview;
        public final String ymkLivePreviewTestbed;
        public final String cmSunsetTime;
        public final String contactUs;
        public final String ymk4b;
        public final String collectionUrl;
        public final String collectionTestbedUrl;
        public final String collectionItemUrl;
        public final String collectionItemTestbedUrl;

        /**
         * All fields are "", so EMPTY can stand in for a missing or broken "info" object.
         */
        public InfoConfig()
        {
            collectionUrl = "";
            collectionTestbedUrl = "";
            collectionItemUrl = "";
            collectionItemTestbedUrl = "";
            faqUrl = "";
            faqUrlTestbed = "";
            ymkIapSubscribe = "";
            ymkIapSubscribeTestbed = "";
            ymkWebStore = "";
            ymkWebStoreTestbed = "";
            ymkLivePreview = "";
            ymkLivePreviewTestbed = "";
            cmSunsetTime = "";
            contactUs = "";
            ymk4b = "";
        }

        /**
         * Needs a non-null json, and absent keys give "".
         */
        public InfoConfig(JSONObject json)
        {
            faqUrl = json.optString("faqURL");
            faqUrlTestbed = json.optString("faqURLTestbed");
            ymkIapSubscribe = json.optString("ymkIAPSubscribe");
            ymkIapSubscribeTestbed = json.optString("ymkIAPSubscribeTestbed");
            ymkWebStore = json.optString("ymkWebStore");
            ymkWebStoreTestbed = json.optString("ymkWebStoreTestbed");
            ymkLivePreview = json.optString("ymkLivePreview");
            ymkLivePreviewTestbed = json.optString("ymkLivePreviewTestbed");
            cmSunsetTime = json.optString("cmSunsetTime");
            contactUs = json.optString("contactus");
            ymk4b = json.optString("ymk4b");
            collectionUrl = json.optString("ymkMakeupCollection");
            collectionTestbedUrl = json.optString("ymkMakeupCollectionTestbed");
            collectionItemUrl = json.optString("ymkMakeupCollectionItem");
            collectionItemTestbedUrl = json.optString("ymkMakeupCollectionItemTestbed");
        }
    }
}
