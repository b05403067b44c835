package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * The front of the app's content server: where each request goes, the parameters every request
 * carries, the server's status values and the errors its requests end in.
 *
 * <p>Where requests go is one setting: the system property {@value #SERVER_PROPERTY} (for example
 * "http://127.0.0.1:8080"). When it is set, the init request and every API request use it. When it
 * is not, the init request goes to the built-in domains and the API to the domain the init
 * response names.
 */
public final class YMKNetworkAPI {
    /** System property naming the server all requests go to (scheme, host and port, no trailing slash). */
    public static final String SERVER_PROPERTY = "ymk.server";

    /** Used until the init response names the domain (a placeholder host). */
    static final String DEFAULT_DOMAIN = "https://app-api-01.api-host.example";

    private static final String SERVICE = "/service/V2/";
    private static final String PLATFORM = "Android";
    // The product name that the app's own requests send (RequestBuilderHelper, ProductInfoRequests).
    private static final String PRODUCT = "Makeup Camera ";

    private static volatile InitResponse initResponse;
    private static final List<Future<?>> pendingTasks = Collections.synchronizedList(new ArrayList<Future<?>>());

    private YMKNetworkAPI() {
    }

    // ---- server address ----

    /** The server set by {@value #SERVER_PROPERTY}, without a trailing slash; null when unset. */
    public static String getServerOverride() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** The domain API requests go to now. */
    public static String getDomain() {
        String override = getServerOverride();
        if (override != null) {
            return override;
        }
        InitResponse response = initResponse;
        if (response != null) {
            String domain = isTestServer() ? response.getTestbedDomain() : response.getProductionDomain();
            if (!TextUtils.isEmpty(domain)) {
                return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
            }
        }
        return DEFAULT_DOMAIN;
    }

    public static String getServerUrl() {
        return getDomain();
    }

    public static boolean isTestServer() {
        return TestConfigHelper.getInstance().isUseTestServer();
    }

    public static void setInitResponse(InitResponse response) {
        initResponse = response;
    }

    /** Completes with the API domain once the init request has answered. */
    public static ListenableFuture<String> getInitFuture() {
        return NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture();
    }

    /** Asks for the init domain again (the earlier answer is kept until a new one comes). */
    public static ListenableFuture<String> reload() {
        return getInitFuture();
    }

    /** The init domain query, for callers that want it as a future. */
    public static ListenableFuture<String> queryInitDomain() {
        return getInitFuture();
    }

    /** Downloads started for content that a reset should stop. */
    public static Collection<Future<?>> getPendingTasks() {
        synchronized (pendingTasks) {
            List<Future<?>> copy = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            return copy;
        }
    }

    public static void addPendingTask(Future<?> task) {
        pendingTasks.add(task);
    }

    /** Where downloaded content is kept. */
    public static String getStorageRoot() {
        return DownloadFolderHelper.getStorageRoot();
    }

    /** The makeup content version the app reads (its "mid"). */
    public static int getMid() {
        return 7;
    }

    public static boolean isNoticeEnabled() {
        return !QuickLaunchPreferenceHelper.BrandPreference.isEnabled();
    }

    // ---- connectivity ----

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) Globals.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) Globals.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isNetworkConnected();
    }

    // ---- parameters ----

    /** App, platform and language: what every request names. */
    public static void addBasicParams(UrlBuilder request) {
        request.addParam("platform", PLATFORM);
        request.addParam("product", PRODUCT);
        request.addParam("version", Value.getAppVersion());
        request.addParam("versiontype", Value.VersionType.DEFAULT.getLabel());
        request.addParam("lang", Value.getLocaleCode());
    }

    public static void addBaseParams(UrlBuilder request) {
        addBasicParams(request);
    }

    /** The basic parameters plus the device's model, time zone and mid. */
    public static void addCommonParams(UrlBuilder request) {
        addBasicParams(request);
        request.addParam("model", Value.model);
        request.addParam("vendor", Value.manufacturer);
        request.addParam("timezone", Value.getTimeZoneId());
        request.addParam("mid", String.valueOf(getMid()));
    }

    public static void addCommonParameters(UrlBuilder request) {
        addCommonParams(request);
    }

    public static void appendCommonParams(UrlBuilder request) {
        addCommonParams(request);
    }

    public static void appendDefaultParams(UrlBuilder request) {
        addCommonParams(request);
    }

    /** The template version the app reads, for the default content type. */
    public static void addVersionParams(UrlBuilder request) {
        addVersionParams(request, Value.VersionType.DEFAULT);
    }

    public static void addVersionParams(UrlBuilder request, Value.VersionType type) {
        request.addParam("templateVer", String.valueOf(getMid()));
        request.addParam("contentType", type.getLabel());
    }

    public static void appendVersionParams(UrlBuilder request, Value.VersionType type) {
        addVersionParams(request, type);
    }

    // ---- addresses ----

    private static String api(String name) {
        return getDomain() + SERVICE + name;
    }

    public static String getAdUnitUrl() { return api("getAdUnit"); }
    public static String getAIRecommendProductsUrl() { return api("getAIRecommendProducts"); }
    public static String getBannerUrl() { return api("getBanner"); }
    public static String getBarcodeUrl() { return api("getBarcode"); }
    public static String getBrandActivationUrl() { return api("activateBrand"); }
    public static String getBrandEmailUrl() { return api("sendBrandEmail"); }
    public static String getBrandSettingsUrl() { return api("getBrandSettings"); }
    public static String getBrandSyncUrl() { return api("syncBrand"); }
    public static String getBrandsByIdUrl() { return api("getBrandsById"); }
    public static String getCategoryContentUrl() { return api("getCategoryContent"); }
    public static String getCategoryUrl() { return api("getCategory"); }
    public static String getConfigUrl() { return api("getConfig"); }
    public static String getContentByGuidsUrl() { return api("getContentByGuids"); }
    public static String getContentByTypeUrl() { return api("getContentByType"); }
    public static String getContentDetailUrl() { return api("getContentDetail"); }
    public static String getContentListUrl() { return api("getContentList"); }
    public static String getContestListUrl() { return api("getContestList"); }
    public static String getCustomerInfoUrl() { return api("getCustomerInfo"); }
    public static String getDeviceInfoUrl() { return api("getDeviceInfo"); }
    public static String getEnvPayloadUrl() { return api("getEnvPayload"); }
    public static String getEventsUrl() { return api("getEvents"); }
    public static String getExclusiveMakeupUrl() { return api("getExclusiveMakeup"); }
    public static String getFileListUrl() { return api("getFileList"); }
    public static String getFilmsUrl() { return api("getFilms"); }
    public static String getFilmListUrl() { return api("getFilmList"); }
    public static String getSkuCheckUrl() { return api("checkSkuUpdate"); }
    public static String getHomeConfigUrl() { return api("getHomeConfig"); }
    public static String getLanguageConfigUrl() { return api("getLanguageConfig"); }
    public static String getLastModifiedUrl() { return api("getLastModified"); }
    public static String getLauncherFeedUrl() { return api("getLauncherFeed"); }
    public static String getLocaleConfigUrl() { return api("getLocaleConfig"); }
    public static String getLocalizedConfigUrl() { return api("getLocalizedConfig"); }
    public static String getMakeupCategoryUrl() { return api("getMakeupCategory"); }
    public static String getMakeupCollectionUrl() { return api("getMakeupCollection"); }
    public static String getMakeupItemListUrl() { return api("getMakeupItemList"); }
    public static String getMakeupItemsByIdsUrl() { return api("getMakeupItemsByIds"); }
    public static String getMakeupItemsUrl() { return api("getMakeupItems"); }
    public static String getNoticeListUrl() { return api("getNoticeList"); }
    public static String getPageListUrl() { return api("getPageList"); }
    public static String getPagedContentUrl() { return api("getPagedContent"); }
    public static String getPayloadUrl() { return api("getPayload"); }
    public static String getPhoneConfigUrl() { return api("getPhoneConfig"); }
    public static String getProductInfoUrl() { return api("getProductInfo"); }
    public static String getProductsByIdUrl() { return api("getProductsById"); }
    public static String getReplacedEcLinkUrl() { return api("getReplacedEcLink"); }
    public static String getSendMailUrl() { return api("sendMail"); }
    public static String getServerTimestampUrl() { return api("getServerTimestamp"); }
    public static String getSettingsUrl() { return api("getSettings"); }
    public static String getTutorialPostIdsUrl() { return api("getTutorialPostIds"); }
    public static String getShareMailUrl() { return api("shareMail"); }
    public static String getSkincareListUrl() { return api("getSkincareList"); }
    public static String getSkuSetListUrl() { return api("getSkuSetList"); }
    public static String getSkuSetTypeUrl() { return api("getSkuSetType"); }
    public static String getSkuTreeUrl() { return api("getSkuTree"); }
    public static String getSkusByGuidsV2Url() { return api("getSkusByGuidsV2"); }
    public static String getStartupConfigUrl() { return api("getStartupConfig"); }
    public static String getStatusUrl() { return api("getStatus"); }
    public static String getLookStatusUrl() { return api("getLookStatus"); }
    public static String getStoreSettingUrl() { return api("getStoreSetting"); }
    public static String getSubscriptionIdsUrl() { return api("getSubscriptionIds"); }
    public static String getSwitchBrandUrl() { return api("switchBrand"); }
    public static String getTemplateVersionUrl() { return api("getTemplateVersion"); }
    public static String getTemplatesByTidsUrl() { return api("getTemplatesByTids"); }
    public static String getTemplatesUrl() { return api("getTemplates"); }
    public static String getUploadFileUrl() { return api("uploadFile"); }
    public static String getUploadForAIBAUrl() { return api("uploadForAIBA"); }
    public static String getUploadForAIUrl() { return api("uploadForAI"); }
    public static String getUploadZipUrl() { return api("uploadZip"); }
    public static String getVendorListUrl() { return api("getVendorList"); }
    public static String getWarmUpUrl() { return api("warmUp"); }

    /** The item lookup by guids; the secondary address serves the same data from a cache. */
    public static String getMakeupItemByGuidsUrl(boolean useSecondaryUrl) {
        return api(useSecondaryUrl ? "getMakeupItemByGuidsCache" : "getMakeupItemByGuids");
    }

    /** SKUs by guid; with reset the server sends every SKU again, not only changed ones. */
    public static String getSkusByGuidUrl(boolean reset) {
        return api(reset ? "getSkusByGuidReset" : "getSkusByGuid");
    }

    public static String getSkusByGuidCacheUrl(boolean reset) {
        return api(reset ? "getSkusByGuidCacheReset" : "getSkusByGuidCache");
    }

    // ---- errors ----

    /** A text for a failed request, for an error message. */
    public static String getErrorMessage(Throwable error) {
        if (error instanceof NoConnectionException || (error != null && error.getCause() instanceof NoConnectionException)) {
            return "No network connection";
        }
        if (error == null) {
            return "Unknown error";
        }
        return TextUtils.isEmpty(error.getMessage()) ? error.getClass().getSimpleName() : error.getMessage();
    }

    public static String parseError(Throwable error) {
        return getErrorMessage(error);
    }

    /** The status a server response carries. */
    public enum ResponseStatus {
        OK,
        ERROR,
        NOTFOUND,
        EXPIRED,
        EXCEEDLIMITATION,
        NOTALLOWED,
        UNKNOWN_STATUS;

        /** The status of a response's "status" text, ignoring case; unknown texts give UNKNOWN_STATUS. */
        public static ResponseStatus of(String status) {
            if (status == null) {
                return ERROR;
            }
            try {
                return valueOf(status.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return UNKNOWN_STATUS;
            }
        }
    }

    /** The request could not reach the server. */
    public static class NoConnectionException extends IOException {
        public NoConnectionException() {
            super("no connection");
        }
    }

    /** The server answered with a status other than OK. */
    public static class StatusErrorException extends RuntimeException {
        public StatusErrorException() {
            super("status error");
        }
    }

    public static class DownloadFailedException extends RuntimeException {
        public DownloadFailedException() {
            super("download failed");
        }
    }

    public static class TemplateNotFoundException extends RuntimeException {
        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    public static class TemplateNotSupportException extends RuntimeException {
        public TemplateNotSupportException(String message) {
            super(message);
        }
    }

    /** The local template is older than the server's; it must be downloaded again. */
    public static class TemplateOutOfDateException extends RuntimeException {
        public TemplateOutOfDateException() {
            super("template out of date");
        }
    }

    /** The template needs a newer app. */
    public static class TemplateVersionTooLowException extends RuntimeException {
        public TemplateVersionTooLowException() {
            super("template version too low");
        }
    }

    // ---- downloads ----

    /** A file to download: its id, the folder (under the download root) it goes to, and its address. */
    public abstract static class DownloadItem {
        private final long id;
        private final String folderName;
        private final URI uri;

        protected DownloadItem(long id, String folderName, URI uri) {
            this.id = id;
            this.folderName = folderName;
            this.uri = uri;
        }

        public long getId() {
            return id;
        }

        public String getFolderName() {
            return folderName;
        }

        public URI getUri() {
            return uri;
        }

        public File getFolder() {
            return new File(getStorageRoot() + File.separator + "download" + File.separator + folderName);
        }

        /** The file it is saved as: "<id>_<name of the address's last path part>" in its folder. */
        public File getFile() {
            String path = uri.getPath();
            String name = TextUtils.isEmpty(path) ? "file" : new File(path).getName();
            return new File(getFolder(), id + "_" + name);
        }
    }

    public static class DownloadRequest extends DownloadItem {
        public DownloadRequest(long id, String folderName, URI uri) {
            super(id, folderName, uri);
        }
    }

    /** A customer's logo image. */
    public static class CustomerLogoRequest extends DownloadItem {
        public CustomerLogoRequest(long customerId, String folderName, URI uri) {
            super(customerId, folderName, uri);
        }
    }

    /** A product series' logo image; series ids are texts, so the id is their hash. */
    public static class SeriesLogoRequest extends DownloadItem {
        private final String seriesId;

        public SeriesLogoRequest(String seriesId, String folderName, URI uri) {
            super(seriesId.hashCode(), folderName, uri);
            this.seriesId = seriesId;
        }

        public String getSeriesId() {
            return seriesId;
        }

        @Override
        public File getFile() {
            String path = getUri().getPath();
            String name = TextUtils.isEmpty(path) ? "file" : new File(path).getName();
            return new File(getFolder(), seriesId + "_" + name);
        }
    }
}
