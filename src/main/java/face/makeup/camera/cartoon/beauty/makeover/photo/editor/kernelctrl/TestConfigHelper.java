/*
 * Singleton over BaseConfigHelper that persists test and debug switches, with one Config constant
 * per setting and its default kept as text. Typed getters go through readBoolean, readString and
 * readInt, which hand getValue the key and its parsed default; setters pass values to setValue,
 * some after checking or converting them. Beta builds use a separate file name, and a few pairs of
 * methods share one key, such as the ad type and ad source pairs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.pfcamera.PfCameraFactory;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;

/**
 * Test configurations and stuff that need to persist across different launches.
 */
public final class TestConfigHelper extends BaseConfigHelper<TestConfigHelper.Config> {
    /**
     * Read once when the singleton is built; it fixes the config file name and answers isBeta.
     */
    private final boolean isBeta = PackageUtils.isBeta(Globals.getAppContext());

    // The "final static inner class" way to initialize singleton
    private static class TestConfigHelperHolder {
        /**
         * Created on the first getInstance call, when the holder class is loaded.
         */
        private static final TestConfigHelper instance = new TestConfigHelper();
    }

    public static TestConfigHelper getInstance() {
        return TestConfigHelperHolder.instance;
    }

    @Override
    String getConfigFileName() {
        // Beta builds read and write their own file, so settings from one kind of build are not
        // seen by the other.
        return isBeta ? "test_beta.config" : "test.config";
    }

    public boolean isBeta() {
        return isBeta;
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String getDefaultValue(Config key) {
        // The base class asks for defaults as text; each comes straight from the enum constant.
        return key.defaultValue;
    }

    /** The consultation limit's pass and the purchase passes (fake subscription, free calls). */
    @Override
    boolean isPass(Config key) {
        // True for exactly these four keys and false for every other key.
        return key == Config.passConsultationLimitation || key == Config.ENABLE_IAP_FAKE_PRO
                || key == Config.ENABLE_IAP_FAKE_SUBSCRIBE || key == Config.VIDEO_CONSULTATION_IS_FREE_MODE;
    }

    private boolean readBoolean(Config key) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other default
        // text means false.
        return getValue(key, Boolean.parseBoolean(key.defaultValue));
    }

    private String readString(Config key) {
        return getValue(key, key.defaultValue);
    }

    private int readInt(Config key) {
        // Integer.parseInt throws on non-numeric text; every key read here (orientation, mirror,
        // preview sizes, camera library, detect mode) has an integer default.
        return getValue(key, Integer.parseInt(key.defaultValue));
    }

    /**
     * @return Whether the app should connect to the test server or not.
     */
    public boolean isUseTestServer() {
        return readBoolean(Config.IsUseTestServer);
    }

    /**
     * @return The country code to use for the app.
     */
    public String getCountry() {
        return readString(Config.Country);
    }

    /**
     * @return The country code to be used for IP check
     */
    public String getForceIpCountry() {
        return readString(Config.FORCE_IP_COUNTRY);
    }

    /**
     * @return The ad unit item id we will use
     */
    public String getBannerAdUnitItemId() {
        return readString(Config.BannerAdUnitItemId);
    }

    /**
     * To set the ad unit item id we will use
     */
    public void setBannerAdUnitItemId(String adUnitItemId) {
        setValue(Config.BannerAdUnitItemId, adUnitItemId);
    }

    /**
     * @return interval between of checking or refreshing device remote status
     */
    public String getDeviceStatusCheckingInterval() {
        // Kept as text; the default is "60" and no conversion happens here.
        return readString(Config.DEVICE_STATUS_CHECKING_INTERVAL);
    }

    /**
     * To set interval between of checking or refreshing device remote status
     */
    public void setDeviceStatusCheckingInterval(String interval) {
        setValue(Config.DEVICE_STATUS_CHECKING_INTERVAL, interval);
    }

    /**
     * @return idle timeout for status changing dialogs
     */
    public String getDeviceStatusChangingDialogIdleTime() {
        return readString(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME);
    }

    /**
     * To set idle timeout for status changing dialogs
     */
    public void setDeviceStatusChangingDialogIdleTime(String idleTime) {
        setValue(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME, idleTime);
    }

    /**
     * @return Whether should bypass the subscription date checking.
     */
    public boolean isSkuBypassDateCheck() {
        return readBoolean(Config.SkuBypassDateCheck);
    }

    /**
     * @return Whether need to simulate upgrade failed.
     */
    public boolean isTestUpgradeFailed() {
        return readBoolean(Config.testUpgradeFailed);
    }

    /** The live face detection mode testers force, or -1 for the camera's own. */
    public int getDetectMode() {
        return readInt(Config.DETECT_MODE);
    }

    /**
     * To enable displaying live fps rates
     * @return whether need to display or not
     */
    public boolean isDebugLiveFps() {
        return readBoolean(Config.DebugLiveFps);
    }

    /**
     * To enable passing consulation limitaion
     * @return whether enable passing consulation limitaion
     */
    public boolean isPassConsultationLimitation() {
        return readBoolean(Config.passConsultationLimitation);
    }

    /**
     * To force send consultation countly event
     * @return whether to send consultation countly event
     */
    public boolean isForceSendConsultationCountlyEvent() {
        return readBoolean(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT);
    }

    public void setUseTestServer(boolean isUseTestServer) {
        // Booleans are passed to setValue as they are, while the int setters below convert to text
        // first.
        setValue(Config.IsUseTestServer, isUseTestServer);
    }

    public void setCountry(String country) {
        setValue(Config.Country, country);
    }

    public void setForceIpCountry(String countryCode) {
        setValue(Config.FORCE_IP_COUNTRY, countryCode);
    }

    public void setSkuBypassDateCheck(boolean skuBypassDateCheck) {
        setValue(Config.SkuBypassDateCheck, skuBypassDateCheck);
    }

    public void setTestUpgradeFailed(boolean testUpgradeFailed) {
        setValue(Config.testUpgradeFailed, testUpgradeFailed);
    }

    public void setForceADType(String adType) {
        setValue(Config.forceADType, adType);
    }

    public void setGoogleAdvertisingId(String advertisingId) {
        setValue(Config.GoogleAdvertisingId, advertisingId);
    }

    public String getForceADType() {
        return readString(Config.forceADType);
    }

    /** The ad source testers force (the ad type). */
    public void setForceAdSource(String adSource) {
        // Writes the same forceADType key as setForceADType, so either pair reads what the other
        // wrote.
        setForceADType(adSource);
    }

    public String getForceAdSource() {
        return getForceADType();
    }

    public void setForceAdmobMediationSource(String adSource) {
        setValue(Config.FORCE_ADMOB_MEDIATION_SOURCE, adSource);
    }

    public String getForceAdmobMediationSource() {
        return readString(Config.FORCE_ADMOB_MEDIATION_SOURCE);
    }

    public void setForceBannerMediationSource(String adSource) {
        setValue(Config.FORCE_BANNER_MEDIATION_SOURCE, adSource);
    }

    public String getForceBannerMediationSource() {
        return readString(Config.FORCE_BANNER_MEDIATION_SOURCE);
    }

    public void setDebugLiveFps(boolean f) {
        setValue(Config.DebugLiveFps, f);
    }

    public void setPassConsultationLimitation(boolean passing) {
        setValue(Config.passConsultationLimitation, passing);
    }

    public void setForceSendConsultationCountlyEvent(boolean forced) {
        setValue(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT, forced);
    }

    public int getCameraOrientation() {
        // Returns -1 until a valid orientation is set, since invalid inputs are stored as -1 too.
        return readInt(Config.CameraOrientation);
    }

    public void setCameraOrientation(int cameraOrientation) {
        // 0, 90, 180 and 270 are kept; any other value, e.g. 45, is stored as -1, the default.
        switch (cameraOrientation) {
        default:
            cameraOrientation = -1;
            break;
        case 0:
        case 90:
        case 180:
        case 270:
            break;
        }
        // Stored as decimal text so readInt can parse it back.
        setValue(Config.CameraOrientation, String.valueOf(cameraOrientation));
    }

    public int getCameraMirror() {
        return readInt(Config.CameraMirror);
    }

    public void setCameraMirror(int cameraMirror) {
        // No range check here, unlike the orientation setter.
        setValue(Config.CameraMirror, String.valueOf(cameraMirror));
    }

    public void setEnableMemoryWatcher(boolean enableMemoryWatcher) {
        setValue(Config.enableMemoryWatcher, enableMemoryWatcher);
    }

    public boolean isEnableMemoryWatcher() {
        return readBoolean(Config.enableMemoryWatcher);
    }

    public void setEnableRetrieveSkincare(boolean enable) {
        setValue(Config.enableRetrieveSkincare, enable);
    }

    public boolean isEnableRetrieveSkincare() {
        return readBoolean(Config.enableRetrieveSkincare);
    }

    public void setEnableSkinCareScoreInputDialog(boolean enable) {
        setValue(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG, enable);
    }

    public boolean isEnableSkinCareScoreInputDialog() {
        return readBoolean(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG);
    }

    public void setEnableForceOpeningTutorial(boolean enable) {
        setValue(Config.enableForceOpeningTutorial, enable);
    }

    public boolean isEnableForceOpeningTutorial() {
        return readBoolean(Config.enableForceOpeningTutorial);
    }

    public void setShowSkuDownloadToast(boolean showSkuDownloadToast) {
        setValue(Config.showSkuDownloadToast, showSkuDownloadToast);
    }

    public boolean isShowSkuDownloadToast() {
        return readBoolean(Config.showSkuDownloadToast);
    }

    public void setShowSkuDebugInfo2(boolean showSkuDebugInfo2) {
        // This and setShowSkuDebugInfo write the same key, and both is-getters read it.
        setValue(Config.showSkuDebugInfo, showSkuDebugInfo2);
    }

    public boolean isShowSkuDebugInfo() {
        return readBoolean(Config.showSkuDebugInfo);
    }

    public int getCameraPreviewWidth() {
        // Both preview sizes default to 0.
        return readInt(Config.CAMERA_PREVIEW_WIDTH);
    }

    public int getCameraPreviewHeight() {
        return readInt(Config.CAMERA_PREVIEW_HEIGHT);
    }

    public void setCameraPreviewSize(int width, int height) {
        // Both sizes are written as decimal text, one after the other.
        setValue(Config.CAMERA_PREVIEW_WIDTH, Integer.toString(width));
        setValue(Config.CAMERA_PREVIEW_HEIGHT, Integer.toString(height));
    }

    public boolean isLiveEyeContactIntensityEnabled() {
        return readBoolean(Config.LIVE_EYE_CONTACT_INTENSITY);
    }

    public void setLiveEyeContactIntensityEnabled(boolean enable) {
        setValue(Config.LIVE_EYE_CONTACT_INTENSITY, enable);
    }

    public boolean isEnableGcButton() {
        return readBoolean(Config.ENABLE_GC_BUTTON);
    }

    public void setEnableGcButton(boolean enableGcButton) {
        setValue(Config.ENABLE_GC_BUTTON, enableGcButton);
    }

    public boolean isVideoConsultationFreeMode() {
        return readBoolean(Config.VIDEO_CONSULTATION_IS_FREE_MODE);
    }

    public void setVideoConsultationFreeMode(boolean freeMode) {
        setValue(Config.VIDEO_CONSULTATION_IS_FREE_MODE, freeMode);
    }

    public boolean isEnableVideoConsultFrameDumper() {
        return readBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER);
    }

    public boolean isEnableVideoConsultFrameDumperDecode() {
        return readBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE);
    }

    public void setEnableVideoConsultFrameDumper(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER, enable);
    }

    public void setEnableVideoConsultFrameDumperDecode(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE, enable);
    }

    public boolean isEnableAdaptiveCameraFpsByQvi() {
        return readBoolean(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI);
    }

    public void setEnableAdaptiveCameraFpsByQvi(boolean enable) {
        setValue(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI, enable);
    }

    public boolean isEnableIapFakeSubscribe() {
        return readBoolean(Config.ENABLE_IAP_FAKE_SUBSCRIBE);
    }

    public boolean isEnableIapTestMode() {
        return readBoolean(Config.ENABLE_IAP_TEST_MODE);
    }

    public boolean isWebContentDebug() {
        return readBoolean(Config.WEB_CONTENT_DEBUG);
    }

    public void setWebContentDebug(boolean webContentDebug) {
        setValue(Config.WEB_CONTENT_DEBUG, webContentDebug);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return readBoolean(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO);
    }

    public void setMakeupCamSaveOriginalPhoto(boolean save) {
        setValue(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO, save);
    }

    public boolean isAcneSaveOriginalPhoto() {
        return readBoolean(Config.ACNE_SAVE_ORIGINAL_PHOTO);
    }

    public void setAcneSaveOriginalPhoto(boolean save) {
        setValue(Config.ACNE_SAVE_ORIGINAL_PHOTO, save);
    }

    public boolean isVideoConsultProvideHd() {
        return readBoolean(Config.VIDEO_CONSULT_PROVIDE_HD);
    }

    public void setVideoConsultProvideHd(boolean provideHd) {
        setValue(Config.VIDEO_CONSULT_PROVIDE_HD, provideHd);
    }

    public boolean isVideoConsultRequestHd() {
        return readBoolean(Config.VIDEO_CONSULT_REQUEST_HD);
    }

    public void setVideoConsultRequestHd(boolean requestHd) {
        setValue(Config.VIDEO_CONSULT_REQUEST_HD, requestHd);
    }

    public boolean isVideoConsultForceCbr() {
        return readBoolean(Config.VIDEO_CONSULT_FORCE_CBR);
    }

    public void setVideoConsultForceCbr(boolean forceCbr) {
        setValue(Config.VIDEO_CONSULT_FORCE_CBR, forceCbr);
    }

    public boolean isForceGpuBenchmark() {
        return readBoolean(Config.FORCE_GPU_BENCHMARK);
    }

    public void setForceGpuBenchmark(boolean forceGpuBenchmark) {
        setValue(Config.FORCE_GPU_BENCHMARK, forceGpuBenchmark);
    }

    public String getStoreDownloadCategory() {
        // Same as readString for this key.
        return getValue(Config.STORE_DOWNLOAD_CATEGORY, Config.STORE_DOWNLOAD_CATEGORY.defaultValue);
    }

    public void setStoreDownloadCategory(String stringOfCategoryType) {
        try {
            // valueOf serves only as a check: an unknown or differently cased name, or null,
            // throws, which is logged and leaves the stored value unchanged; "NATURAL_LOOKS"
            // passes.
            CategoryType.valueOf(stringOfCategoryType);
            setValue(Config.STORE_DOWNLOAD_CATEGORY, stringOfCategoryType);
        } catch (Throwable th) {
            Log.e(TAG, "no such category: " + stringOfCategoryType);
        }
    }

    @com.pf.common.json.Jsonable
    public static final class CameraConfig {
        /**
         * Immutable pair of camera facing and orientation, written as JSON by setCameraConfig and
         * parsed back by getCameraConfig.
         */
        public final boolean isFront;
        public final int orientation;

        public CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }

        public LiveMakeupCtrl.CameraParams toLiveMakeupParams() {
            // Copies both fields into the live makeup camera parameters.
            return new LiveMakeupCtrl.CameraParams(isFront, orientation);
        }
    }

    /**
     * @return null or a valid CameraConfig
     */
    public CameraConfig getCameraConfig() {
        // Parses the JSON text stored under CAMERA_CONFIG, whose default is empty.
        return com.pf.common.json.JsonHelper.INSTANCE.fromJson(readString(Config.CAMERA_CONFIG), CameraConfig.class);
    }

    public void setCameraConfig(boolean front, int orientation) {
        // Unlike setCameraOrientation, an orientation outside 0, 90, 180 and 270 becomes 0, e.g.
        // 45 is saved as 0.
        switch (orientation) {
        case 0:
        case 90:
        case 180:
        case 270:
            break;
        default:
            orientation = 0;
        }
        CameraConfig config = new CameraConfig(front, orientation);
        setValue(Config.CAMERA_CONFIG, com.pf.common.json.JsonHelper.INSTANCE.toJson(config));
    }

    public void resetCameraConfig() {
        // Empty text is stored, written out with save, and then read back with load.
        setValue(Config.CAMERA_CONFIG, "");
        save();
        load();
    }

    /**
     * Test database integrity choices, each with a label; NOP's label is a dash.
     */
    public enum DBIntegrity {
        NOP("—"),
        BUILT_IN("Built-in"),
        LIVE("Live");

        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        public static DBIntegrity parse(String t) {
            for (DBIntegrity integrity : values()) {
                // Matches either the constant name or the label, ignoring case, so "live" and
                // "Live" both give LIVE; no match, null included, gives NOP.
                if (integrity.name().equalsIgnoreCase(t) || integrity.displayName.equalsIgnoreCase(t)) {
                    return integrity;
                }
            }
            return NOP;
        }

    }

    public DBIntegrity getTestDbIntegrity() {
        try {
            // valueOf needs the exact constant name, so stored text such as the label "Live" fails
            // and falls back to NOP, though parse would accept it.
            return DBIntegrity.valueOf(readString(Config.TEST_DB_INTEGRITY));
        } catch (Throwable t) {
            return DBIntegrity.NOP;
        }
    }

    public void setTestDbIntegrity(DBIntegrity i) {
        // Stores the constant name, the form the getter accepts.
        setValue(Config.TEST_DB_INTEGRITY, i.name());
    }

    public boolean isFilterLayoutByConsole() {
        return readBoolean(Config.FILTER_LAYOUT_BY_CONSOLE);
    }

    public void setFilterLayoutByConsole(boolean f) {
        setValue(Config.FILTER_LAYOUT_BY_CONSOLE, f);
    }

    public int getCameraLibrary() {
        // The value is a CameraLibrary ordinal, matching the default below.
        return readInt(Config.CAMERA_LIBRARY);
    }

    public void setCameraLibrary(int v) {
        setValue(Config.CAMERA_LIBRARY, Integer.toString(v));
    }

    public boolean isPrintNetworkRequest() {
        return readBoolean(Config.PRINT_NETWORK_REQUEST);
    }

    public void setPrintNetworkRequest(boolean ennable) {
        setValue(Config.PRINT_NETWORK_REQUEST, ennable);
    }

    public void setShowSkuDebugInfo(boolean showSkuDebugInfo) {
        setValue(Config.showSkuDebugInfo, showSkuDebugInfo);
    }

    public boolean isShowSkuDebugInfo2() {
        return readBoolean(Config.showSkuDebugInfo);
    }

    /**
     * One constant per stored setting; its constructor argument is the default, always given as
     * text.
     */
    enum Config {
        IsUseTestServer(Boolean.toString(false)),
        Country(""),
        FORCE_IP_COUNTRY(""),
        SkuBypassDateCheck(Boolean.toString(false)),
        testUpgradeFailed(Boolean.toString(false)),
        /**
         * The three ad source keys start as "Auto".
         */
        forceADType("Auto"),
        FORCE_ADMOB_MEDIATION_SOURCE("Auto"),
        FORCE_BANNER_MEDIATION_SOURCE("Auto"),
        GoogleAdvertisingId(""),
        DebugLiveFps(Boolean.toString(false)),
        CameraOrientation(Integer.toString(-1)),         // 0, 90, 180, 270 or -1
        CameraMirror(Integer.toString(0)),
        passConsultationLimitation(Boolean.toString(false)),
        enableMemoryWatcher(Boolean.toString(false)),
        BannerAdUnitItemId(""),
        FORCE_SEND_CONSULTATION_COUNTLY_EVENT(Boolean.toString(false)),
        enableRetrieveSkincare(Boolean.toString(false)),
        ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG(Boolean.toString(false)),
        enableForceOpeningTutorial(Boolean.toString(false)),
        showSkuDownloadToast(Boolean.toString(false)),
        showSkuDebugInfo(Boolean.toString(false)),
        CAMERA_PREVIEW_WIDTH(Integer.toString(0)),
        CAMERA_PREVIEW_HEIGHT(Integer.toString(0)),
        ENABLE_GC_BUTTON(Boolean.toString(false)),
        FORCE_ENABLE_VIDEO_CONSULTATION_BUTTON(Boolean.toString(true)),
        VIDEO_CONSULTATION_IS_FREE_MODE(Boolean.toString(false)),
        ENABLE_VIDEO_CONSULT_FRAME_DUMPER(Boolean.toString(false)),
        ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE(Boolean.toString(false)),
        ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI(Boolean.toString(false)),
        ENABLE_IAP_FAKE_PRO(Boolean.toString(false)),
        ENABLE_IAP_FAKE_SUBSCRIBE(Boolean.toString(false)),
        ENABLE_IAP_TEST_MODE(Boolean.toString(false)),
        WEB_CONTENT_DEBUG(Boolean.toString(false)),
        DISABLE_I2W_AD(Boolean.toString(false)),
        I2W_TEST_MODE(Boolean.toString(false)),
        MAKEUP_CAM_SAVE_ORIGINAL_PHOTO(Boolean.toString(false)),
        ACNE_SAVE_ORIGINAL_PHOTO(Boolean.toString(false)),
        VIDEO_CONSULT_PROVIDE_HD(Boolean.toString(true)),
        VIDEO_CONSULT_REQUEST_HD(Boolean.toString(false)),
        CAMERA_CONFIG(""), // serialized CameraConfig
        VIDEO_CONSULT_FORCE_CBR(Boolean.toString(false)),
        /**
         * Both device status timings default to "60" as text.
         */
        DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME(Integer.toString(60)),
        DEVICE_STATUS_CHECKING_INTERVAL(Integer.toString(60)),
        HIGHLIGHT_CONTOUR(Boolean.toString(false)),
        STORE_DOWNLOAD_CATEGORY(CategoryType.NATURAL_LOOKS.toString()),

        /**
         * Default NOP by name, the form getTestDbIntegrity parses.
         */
        TEST_DB_INTEGRITY(DBIntegrity.NOP.name()),
        FILTER_LAYOUT_BY_CONSOLE(Boolean.toString(false)),
        FORCE_GPU_BENCHMARK(Boolean.toString(false)),

        /**
         * Stores an ordinal, so reordering the CameraLibrary constants changes which library a
         * saved value means.
         */
        CAMERA_LIBRARY(Integer.toString(PfCameraFactory.CameraLibrary.CAMERA_1.ordinal())),

        PRINT_NETWORK_REQUEST(Boolean.toString(false)),

        LIVE_EYE_CONTACT_INTENSITY(Boolean.toString(false)),

        /** The live face detection mode to force; -1 leaves the camera's own. */
        DETECT_MODE(Integer.toString(-1));
        /**
         * Package-visible so the helper's read methods can parse it.
         */
        final String defaultValue;

        Config(String def) {
            defaultValue = def;
        }
    }

}
