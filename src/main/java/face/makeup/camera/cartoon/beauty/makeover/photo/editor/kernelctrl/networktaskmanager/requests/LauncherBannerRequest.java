/*
 * Fetches launcher banner definitions from the server, downloads each banner image to disk, and
 * shows the banners in two view pagers that move together and rotate on a timer. requestBanners
 * and queryDownloadCount first wipe the caches when they have expired or forceRefresh is set. They
 * then rebuild the static banners list from cached JSON through loadBanners and addBanner, and go
 * to the network only when a cache slot is empty or needs a query. downloadBanners stores a fresh
 * response into the current or next cache slot once at least one image exists on disk.
 * setupBanners turns the static list into pages, promotes pending downloads and wires the pagers
 * through ViewPagerCtrl.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.Keep;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.AdEvents;
import com.cyberlink.beautycircle.controller.clflurry.LiveEntryEvent;
import com.cyberlink.beautycircle.controller.media.live.BeautyCircleMediaHelper;
import com.cyberlink.beautycircle.utility.ProfileLauncher;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.utility.DirectoryUtil;
import com.pf.common.AppContext;
import com.pf.common.android.AndroidUtils;
import com.pf.common.cache.ResourceCache;
import com.pf.common.callback.FileDownloadCallback;
import com.pf.common.concurrent.ThreadPools;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.rx.RxErrorLogger;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.CameraAvailability;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLauncherBannerEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.ThreadLimitHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LowMemoryRestriction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ScreenUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VersionUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdCallbacks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WeekStarActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.helper.WidgetPoolHelper;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import w.IndicatorView;

public final class LauncherBannerRequest {

    /**
     * Used only for the end-date label in debug builds; the static block sets its zone to UTC so
     * the literal "(UTC)" suffix matches the printed time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");
    /**
     * BITMAP_CACHE treats this key and KEY_BANNER_BACKGROUD as bundled drawables; any other key is
     * read as an image file path.
     */
    private static final String KEY_DEFAULT_IMAGE = "DEFAULT_IMAGE";
    private static final String KEY_BANNER_BACKGROUD = "BANNER_BACKGROUD";
    /**
     * Shared by every decode in BITMAP_CACHE; with inSampleSize 2 each side is halved, so a
     * 1440x810 image decodes to 720x405.
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        decodeOptions.inSampleSize = 2;
    }

    /**
     * A miss on a key calls create, which decodes at half size and then passes the result through
     * scaleBitmap, so the stored bitmap may be one sample and one scaling step below the source.
     */
    private static final ResourceCache<String> BITMAP_CACHE = new ResourceCache<String>(4096, "LauncherBannerRequest") {
        @Override
        protected Bitmap create(String key) {
            if (KEY_DEFAULT_IMAGE.equals(key)) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                return scaleBitmap(BitmapFactory.decodeResource(Globals.getAppContext().getResources(), R.drawable.launcher_images, decodeOptions));
            } else if (KEY_BANNER_BACKGROUD.equals(key)) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                return scaleBitmap(BitmapFactory.decodeResource(Globals.getAppContext().getResources(), R.drawable.bg_banner_ad, decodeOptions));
            } else {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                // Any key other than the two constants must be a full file path, as built by
                // bindView from the banner directory and image name.
                return scaleBitmap(BitmapLoader.decodeBitmap(Globals.getAppContext(), key, decodeOptions));
            }
        }

        // Screens narrower than 1080 px get the bitmap scaled down to 80%
        private Bitmap scaleBitmap(Bitmap bitmap) {
            Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
            if (ScreenUtils.getWidthInPixel() < 1080) {
                // Worked example: a 720x405 decode on a 720 px wide screen becomes 576x324, since
                // the int casts truncate 0.8 times each side.
                Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
                // createScaledBitmap can hand back the same instance; recycling is done only when
                // a new bitmap was made, otherwise the returned bitmap itself would be recycled.
                if (tmpBitmap != bitmap) {

                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                    bitmap.recycle();
                }
                return tmpBitmap;
            }
            return bitmap;
        }
    };
    /**
     * When non-empty, fetchBannerTask requests this id in place of the test-config id, and the
     * query paths stop early once the single loaded banner has this id.
     */
    private static String testBannerId;
    /**
     * Set from the racing ad unit's on flag in applyAdConfig; when true, the pager starts at the
     * base of its scroll window instead of after the last shown banner.
     */
    private static boolean needsRefresh;
    /**
     * Written by BannerListBuilder on each build; when true, scheduleNextBanner stops rotation and
     * the pager does not resume after the last shown banner.
     */
    private static boolean hasAdBanner;
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Shared banner list: it starts with only the default banner, loadBanners rebuilds it from
     * config, deleteCacheIfNeeded empties it, and BannerFragment looks banners up in it by id. The
     * writers and collectChangedIds are synchronized on the class; the other readers are not.
     */
    private static final List<Banner> banners = new LinkedList<>(Collections.singletonList(Banner.defaultBanner));
    /**
     * Categories parsed from cached JSON; only the first element's banners are ever loaded.
     */
    private static List<AdConfig> bannerItems = new ArrayList<>();
    /**
     * One-shot request: the next deleteCacheIfNeeded wipes everything regardless of expiry and
     * then resets this to false.
     */
    public static boolean forceRefresh;

    private static boolean hasTestBannerId() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(String testBannerId) {
        LauncherBannerRequest.testBannerId = testBannerId;
    }

    public static String getTestBannerId() {
        return testBannerId;
    }

    /**
     * Dropping the live fragment makes the next getFragment build a new one, and evicting the
     * cache forces every bitmap to be decoded again on its next bind.
     */
    public static void clearLiveAndBuiltInBanner() {
        Banner.LiveBanner liveBanner = findLiveBanner(banners);
        if (liveBanner != null) {
            liveBanner.clearFragment();
        }
        Log.d("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        BITMAP_CACHE.evictAll();
    }

    @Keep
    public enum Type {
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL
    }

    /**
     * A null bannerCallback is replaced by BannerCallback.EMPTY, so the code below never
     * null-checks it. The low-memory cutoff applies only outside consultation mode.
     */
    public static void requestBanners(final FileDownloadCallback<File> fileDownloadCallback, final BannerCallback bannerCallback, final RefreshCallback refreshCallback) {
        BannerCallback callback = bannerCallback;
        if (callback == null) {
            callback = BannerCallback.EMPTY;
        }
        if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultation() && LowMemoryRestriction.isLauncherBannerDisabled()) {
            callback.onError(new RuntimeException("Low memory restriction"));
            return;
        }

        // The cache is wiped before querying so that queryBanners does not rebuild banners from
        // expired JSON.
        deleteCacheIfNeeded();

        queryBanners(fileDownloadCallback, callback, refreshCallback);
        // Runs after queryBanners has returned or started its async query, whatever path
        // queryBanners took.
        preloadDefaultBanner();
    }

    /**
     * Resolves to the number of banners in the first category of a fresh server response. It
     * resolves to 0 under the low-memory cutoff, on a parse failure or with no network, and to 1
     * in test mode. As a side effect it rebuilds the banners list from cached JSON.
     */
    public static Single<Integer> queryDownloadCount() {
        ConsultationModeUnit.log("Test_Log","start create launcher banner download count single");
        if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultation() && LowMemoryRestriction.isLauncherBannerDisabled()) {
            ConsultationModeUnit.log("Test_Log","No banner, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log","start delete cache if necessary");
        deleteCacheIfNeeded();
        ConsultationModeUnit.log("Test_Log","finish delete cache if necessary");

        ConsultationModeUnit.log("Test_Log","start get launcher banner item list");
        BannerAdUnitCache cache = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? BannerAdUnitCache.CONSULTATION_CACHE : BannerAdUnitCache.GENERIC_CACHE;
        BannerUtils.BannerAdUnitType type = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String json = cache.getJson();
        try {
            // Unlike queryBanners, this path parses the cached JSON only when bannerItems is still
            // empty, so a list that is already loaded is reused.
            if (CollectionUtils.isEmpty(bannerItems) && !TextUtils.isEmpty(json)) {

                bannerItems = gson.fromJson(json, CategoryListResponse.class).getResult();
            }
        } catch (Throwable throwable) {
            ConsultationModeUnit.log("Test_Log","failed get launcher banner item list, return single with value 0");
            return Single.just(0);
        }
        if (!CollectionUtils.isEmpty(bannerItems)) {
            ConsultationModeUnit.log("Test_Log","banner item list not empty");
            final AdConfig adConfig = bannerItems.get(0);
            // Test mode: if the only loaded banner is the test banner, the count is known without
            // a network call.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                ConsultationModeUnit.log("Test_Log","banner item list not empty, in test mode, return single with value 1");
                return Single.just(1);
            }


            ConsultationModeUnit.log("Test_Log","start fetch banner data");
            // Rebuilds the static banners list from the cached config before the network count is
            // requested.
            LauncherBannerRequest.loadBanners(adConfig, null);
            ConsultationModeUnit.log("Test_Log","finish fetch banner data");

        }
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.log("Test_Log","no network, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log","start query download count from banner id");
        return fetchCount(type);
    }


    /**
     * Wipes the banner cache, the downloaded files and the in-memory list now, expired or not.
     */
    public static void delete() {
        // Setting the flag first makes the condition in deleteCacheIfNeeded true even when the
        // cache has not expired.
        forceRefresh = true;
        deleteCacheIfNeeded();
    }

    /**
     * Synchronized on the class together with loadBanners and collectChangedIds, so the list is
     * not cleared in the middle of a rebuild. A wipe happens when the active cache has expired and
     * still has a file, or when forceRefresh is set.
     */
    private static synchronized void deleteCacheIfNeeded() {
        BannerAdUnitCache bannerAdUnitCache = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? BannerAdUnitCache.CONSULTATION_CACHE : BannerAdUnitCache.GENERIC_CACHE;
        if ((bannerAdUnitCache.isExpired() && bannerAdUnitCache.getCacheFile() != null) || forceRefresh) {

            // The sentinel is compared by identity; disposing an in-flight query stops it from
            // writing a response into the caches that are about to be cleared.
            if (downloadDisposable != emptyDisposable) {
                downloadDisposable.dispose();
                downloadDisposable = emptyDisposable;
            }
            forceRefresh = false;

            if (!CollectionUtils.isEmpty(bannerItems)) {
                bannerItems.clear();
            }
            // The active slot (consultation or generic) is cleared, and so is the next generic
            // slot, whichever mode is active.
            bannerAdUnitCache.clear();
            BannerAdUnitCache.NEXT_GENERIC_CACHE.clear();
            PreferenceHelper.clearShownBannerIds();

            // Cancels each banner's download and deletes its directory and temp directory before
            // the whole download root is removed.
            for (Banner banner : banners) {
                banner.cancelDownload();
            }

            try {
                File dir = new File(DownloadFolderHelper.getRootPath());
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                Log.e(TAG, "deleteDirectory", e);
            }
            // After this the list holds nothing, not even the default banner, until loadBanners
            // refills it; BannerListBuilder adds the default banner when no banner is available.
            banners.clear();
        }
    }

    /**
     * Name of the try image inside a banner's directory, chosen by screen aspect; WeekStarBanner
     * passes its path to WeekStarActivity.
     */
    static String getTryImageName() {
        return ScreenUtils.is16to9() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    /**
     * The image file whose existence decides isImageCached and which bindView decodes; a 16:9
     * screen looks for a different file than a 4:3 one.
     */
    private static String getBannerImageName() {
        return ScreenUtils.is16to9() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    /**
     * Builds the page list in its constructor; build then numbers the pages from 1, so an ad
     * banner plus two available banners get positions 1, 2 and 3, each with count 3.
     */
    private static class BannerListBuilder {
        final List<Banner> banners;

        BannerListBuilder(List<Banner> banners, AdHolder holder, boolean enableLauncherAd, boolean isLauncherBannerAdShowed) {
            this.banners = buildList(banners, holder, enableLauncherAd, isLauncherBannerAdShowed);
        }

        public List<Banner> build() {
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.get(i);
                banner.setPosition(i + 1, banners.size());
            }
            return banners;
        }

        /**
         * The ad banner goes first when enabled, followed only by banners whose image is on disk;
         * as a side effect the static hasAdBanner is updated to match.
         */
        private static List<Banner> buildList(Iterable<Banner> banners, AdHolder adHolder, boolean enableBannerAd, boolean isLauncherBannerAdShowed) {
            List<Banner> out = new LinkedList<>();
            if (enableBannerAd) {
                // When the ad was already shown, the ad banner is reset and the stored shown state
                // of its ad unit is cleared before it is reused.
                if (isLauncherBannerAdShowed) {
                    Banner.adBanner.reset();
                    PreferenceHelper.resetAdShown("ymk_android_launcher_banner_ad2");
                }
                Banner.adBanner.setAdHolder(adHolder);
                out.add(Banner.adBanner);
                hasAdBanner = true;
            } else {
                hasAdBanner = false;
            }

            for (Banner banner : banners) {
                if (banner.isAvailable()) {
                    out.add(banner);
                }
            }

            // The fallback ensures at least one page, which setupPagers relies on when it reads
            // banners.get(0).
            if (out.isEmpty()) {
                Log.d(TAG, "available banner is empty, use default banner");
                out.add(Banner.defaultBanner);
            }

            return out;
        }
    }

    /**
     * One launcher page: server metadata, an on-disk directory derived from the id, and the state
     * of its current download (downloading flag, future and task). Subclasses override binding,
     * click handling, fragment creation and status.
     */
    public static class Banner {
        private SettableFuture<File> downloadFuture;
        private NetworkTask downloadTask;
        private boolean downloading;
        private final String imageUrl;
        private final String actionUrl;
        /**
         * Per-banner folder from DownloadFolderHelper, using the banner id as item name under the
         * "launcher_banner" path; pending updates are written to this path plus "_temp".
         */
        final String dirPath;
        private final Type type;
        private final long lastModified;
        private final boolean isDefault;
        private final long rotationMs;
        private final long endDate;
        /**
         * Set by BannerListBuilder.build: a 1-based position and the total page count, attached to
         * logged events through setBanner.
         */
        private int position;
        private int count;
        final String bannerId;

        public long getEndDate() {
            return endDate;
        }

        /**
         * Fallback page: it is always available, has a rotation period of 0 so scheduleNextBanner
         * never rotates from it, shows the bundled image with no click, and its download methods
         * do nothing.
         */
        static final Banner defaultBanner = new Banner("", "", Type.MODEL, "feature_model_1") {

            @Override
            boolean isAvailable() {
                return true;
            }

            @Override
            public long getRotationMs() {
                return 0;
            }

            @Override
            boolean bindView(Activity activity, ImageView imageView, View parent) {
                setDefaultImage(imageView);
                return true;
            }

            @Override
            void startDownload(FileDownloadCallback fileDownloadCallback, BannerCallback callback) {
            }

            @Override
            void cancelDownload() {
            }
        };

        /**
         * Ad page with id "ad". It is never put into the static banners list, so BannerFragment
         * matches it by that literal id, and it needs the fragment's root view to find its ad
         * container.
         */
        public final static Banner adBanner = new Banner(Type.AD_BANNER, "ad") {
            private Activity activity;
            private ImageView imageView;
            private ViewGroup container;
            private AdHolder holder;
            private boolean shown;
            private boolean loaded;

            @Override
            void logShow() {
                AdCallbacks.AdUnitInfo info = AdController.getAdUnit("ymk_android_launcher_banner_ad2");
                String id = (info.type == 26) ? info.primaryId : info.fallbackId;
                new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW).setAdId(id).setBannerId(bannerId).setBanner(this).send();
            }

            @Override
            void setAdHolder(AdHolder holder) {
                this.holder = holder;
            }

            @Override
            boolean isAvailable() {
                return true;
            }

            @Override
            boolean bindView(Activity activity, final ImageView imageView, View parent) {
                this.activity = activity;
                this.imageView = imageView;
                container = (ViewGroup) parent.findViewById(R.id.background_native_ad_container);
                showAd(container);
                return true;
            }

            // When the controller has a loaded ad, the ad is rendered into the container and then
            // the holder is handed over; the shown flag makes the follow-up loadAd run only on the
            // first successful show. Otherwise the default image is used.
            private void showAd(final ViewGroup container) {
                loaded = true;
                AdController controller = AdController.getInstance(activity);
                if (controller != null && controller.getAdHolder() != null && controller.getAdHolder().isLoaded()) {
                    controller.showInto(container, R.id.native_ad_image);
                    controller.setAdHolder(holder);
                    if (!shown) {
                        shown = true;
                        controller.loadAd(new AdCallbacks.AdStatusListener() {

                        }, AdCallbacks.getAdTag(), activity);
                    }
                } else {
                    setDefaultImage(imageView);
                }
            }
        };

        /**
         * Built from server config; Type.valueOf throws IllegalArgumentException for a type string
         * not in the enum, which loadBanners catches and skips.
         */
        private Banner(AdConfig.Banner banner) {
            bannerId = banner.getAdUnitItemID();
            imageUrl = banner.getAdImageURL();
            actionUrl = banner.getActionURL();
            dirPath = DownloadFolderHelper.getItemPath(downloadItemFor(bannerId));
            type = Type.valueOf(banner.getType());
            lastModified = banner.getLastModified();
            isDefault = false;
            rotationMs = banner.getRotationMS();
            endDate = banner.getEndDate();
        }

        /**
         * Used only for defaultBanner; isDefault makes collectChangedIds ignore it.
         */
        private Banner(String imageUrl, String actionUrl, Type type, String id) {
            bannerId = id;
            this.imageUrl = imageUrl;
            this.actionUrl = actionUrl;
            dirPath = DownloadFolderHelper.getItemPath(downloadItemFor(bannerId));
            this.type = type;
            lastModified = 0;
            isDefault = true;
            rotationMs = 0;
            endDate = 0;
        }

        /**
         * Used for adBanner: not marked default, with empty image and action URLs, so nothing is
         * downloaded or opened for it.
         */
        private Banner(Type type, String id) {
            bannerId = id;
            imageUrl = "";
            actionUrl = "";
            dirPath = DownloadFolderHelper.getItemPath(downloadItemFor(bannerId));
            this.type = type;
            lastModified = 0;
            isDefault = false;
            rotationMs = 0;
            endDate = 0;
        }

        /**
         * Picks the subclass from the server type; any other known type becomes a plain Banner. An
         * unknown type throws from valueOf.
         */
        public static Banner create(AdConfig.Banner banner) {
            switch (Type.valueOf(banner.getType())) {
                case LIVE_BANNER:
                    return new LiveBanner(banner);
                case WEEK_STAR_BANNER:
                    return new WeekStarBanner(banner);
                default:
                    return new Banner(banner);
            }
        }

        String getDirPath() {
            return dirPath;
        }

        public Type getType() {
            return type;
        }

        public String getBannerId() {
            return bannerId;
        }

        public long getLastModified() {
            return lastModified;
        }

        boolean isDefault() {
            return isDefault;
        }

        /**
         * Available means the banner image file exists on disk; BannerListBuilder leaves out any
         * banner for which this is false.
         */
        boolean isAvailable() {
            return isImageCached();
        }

        public long getRotationMs() {
            return rotationMs;
        }

        /**
         * NOT_LIVE is left out of logged events by logShow, logClick and the pager listeners; only
         * LiveBanner reports something else.
         */
        YMKLauncherBannerEvent.BannerStatus getStatus() {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        void logShow() {
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(this).send();
        }

        /**
         * @return false if the banner image isn't cached yet.
         */
        boolean bindView(Activity activity, ImageView imageView, View parent) {
            if (!isImageCached()) {
                setDefaultImage(imageView);
                return false;
            }

            imageView.setOnClickListener(createClickListener(activity));
            try {
                Bitmap bitmap = BITMAP_CACHE.get(DirectoryUtil.combine(getDirPath(), getBannerImageName()));
                if (bitmap.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable e) {
                setDefaultImage(imageView);
            }
            return true;
        }

        /**
         * Clearing the click listener makes the fallback image inert; if even the bundled image
         * fails to decode, the view is left empty.
         */
        static void setDefaultImage(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bitmap = BITMAP_CACHE.get(KEY_DEFAULT_IMAGE);
                if (bitmap.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable e) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * Same fallback pattern as setDefaultImage, using the bundled ad background;
         * BannerFragment calls it after binding the ad banner.
         */
        static void setAdBackground(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap bitmap = BITMAP_CACHE.get(KEY_BANNER_BACKGROUD);
                if (bitmap.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable e) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * The future is cancelled without interrupting; deleting both directories afterwards keeps
         * a partial file from being treated as a cached image.
         */
        void cancelDownload() {
            if (downloadFuture != null) {
                downloadFuture.cancel(false);
            }

            if (downloadTask != null) {
                downloadTask.cancel();
            }

            deleteFiles();
        }

        /**
         * Deletion errors are logged, not thrown, so callers that loop over banners keep going.
         */
        final void deleteFiles() {
            try {
                FileUtils.deleteDirectory(getDir());
                FileUtils.deleteDirectory(getTempDir());
            } catch (IOException e) {
                Log.e(TAG, "deleteDirectory", e);
            }
        }

        /**
         * Only checks that the file exists; an empty or truncated file still counts as cached.
         */
        private boolean isImageCached() {
            return new File(getDirPath(), getBannerImageName()).exists();
        }

        /**
         * Downloads into tmpDir, which is the real directory or the temp directory. Each call
         * replaces downloadFuture. The chain maps the result to the directory, switches to the
         * main thread, settles the future and the callbacks, and doFinally clears the state after
         * the subscriber's terminal callback has run. bannerCallback is notified only on success.
         */
        private ListenableFuture<File> downloadImage(final FileDownloadCallback<File> fileDownloadCallback, final BannerCallback bannerCallback, File tmpDir) {
            final File dir = tmpDir;
            downloadFuture = SettableFuture.create();

            final File downloadFile = DownloadFolderHelper.getDownloadFile(DownloadFolderHelper.getDownloadDir(downloadItemFor(bannerId)), URI.create(imageUrl));

            // A null download file gives an already failed future, so downloadBanners gets an
            // error from this banner.
            if (downloadFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }

            Log.d(TAG, "[Banner] [DownloadTask] start download image: " + imageUrl);
            downloadTask = new DownloadBuilder()
                    .setUri(URI.create(imageUrl))
                    .setOutput(downloadFile)
                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                    .setTempFile(dir)
                    .build(NetworkTaskManagerProvider.getNetworkTaskManager());
            downloadTask.observe()
                    .map(new Function<DownloadResult, File>() {
                        @Override
                        public File apply(DownloadResult result) throws Exception {
                            Log.d(TAG, "[Banner] finish download image: " + imageUrl);
                            return dir;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onFinish();
                            }
                            downloading = false;
                            downloadFuture = null;
                            downloadTask = null;
                        }
                    })
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File result) throws Exception {
                            downloadFuture.set(result);
                            bannerCallback.onDownloadFinished();
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onSuccess(result);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            downloadFuture.setException(throwable);
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onFailure(throwable);
                            }
                        }
                    });

            // Marks the banner busy so download and startDownload turn away a second request while
            // this one runs.
            downloading = true;
            return downloadFuture;
        }

        final String getActionUrl() {
            return actionUrl;
        }

        /**
         * Sibling staging folder: a dirPath of "X" gives "X_temp"; applyPendingUpdate later swaps
         * it into place.
         */
        final File getTempDir() {
            return new File(dirPath + "_temp");
        }

        final File getDir() {
            return new File(dirPath);
        }

        /**
         * Promotes a finished pending download. It does nothing while a download is running or
         * when no current image exists. Otherwise the old directory is deleted and the temp
         * directory moved into its place; IO errors are only logged.
         */
        void applyPendingUpdate() {
            if (downloading) {
                return;
            }

            if (!isImageCached()) {
                return;
            }
            File tmp = getTempDir();
            File target = getDir();
            if (tmp.exists() && tmp.isDirectory()) {
                try {
                    Log.v(TAG, "[Banner] doPendingUpdate:" + getBannerId());
                    FileUtil.delete(target);
                    FileUtil.move(tmp, target);
                    FileUtil.delete(tmp);
                } catch (IOException e) {
                    Log.d(TAG, "" + e);
                }
            }
        }

        /**
         * With isPendingDownload true, the image is downloaded again into the temp directory even
         * when cached, so the current image stays shown until applyPendingUpdate swaps it. A
         * cached, non-pending banner resolves at once to the image file, while a finished download
         * resolves to the directory. A busy banner gets a cancelled future.
         */
        ListenableFuture<File> download(final FileDownloadCallback<File> fileDownloadCallback, final BannerCallback bannerCallback, boolean isPendingDownload) {
            if (isImageCached() && !isPendingDownload) {
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onSuccess(new File(getDirPath(), getBannerImageName()));
                }
                Log.v(TAG, "[Banner] " + getBannerId() + " exist, return");
                return Futures.immediateFuture(new File(getDirPath(), getBannerImageName()));
            }
            if (downloading) {
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onFailure(new Throwable("this banner is downloading"));
                }
                Log.v(TAG, "[Banner]" + getBannerId() + " is download, return");
                return Futures.immediateCancelledFuture();
            }

            return isPendingDownload ? downloadImage(fileDownloadCallback, bannerCallback, getTempDir()) : downloadImage(fileDownloadCallback, bannerCallback, getDir());
        }

        /**
         * Used in test mode. It downloads straight into the real directory and uses the default
         * download file location. Unlike downloadImage, bannerCallback.onDownloadFinished runs in
         * doFinally, so it fires after both success and failure.
         */
        void startDownload(final FileDownloadCallback<File> fileDownloadCallback, final BannerCallback bannerCallback) {
            if (isImageCached()) {
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onSuccess(new File(getDirPath(), getBannerImageName()));
                }
                return;
            }
            if (downloading) {
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onFailure(new Throwable("this banner is downloading"));
                }
                return;
            }
            final File downloadFile = DownloadFolderHelper.getDefaultDownloadFile(URI.create(imageUrl));
            if (downloadFile == null) {
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onFailure(new Throwable("create download file failed"));
                }
                return;
            }

            final File dir = getDir();
            downloading = true;
            downloadFuture = SettableFuture.create();
            downloadTask = new DownloadBuilder()
                    .setUri(URI.create(imageUrl))
                    .setOutput(downloadFile)
                    .setTempFile(getDir())
                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                    .build(NetworkTaskManagerProvider.getNetworkTaskManager());
            downloadTask.observe()
                    .map(new Function<DownloadResult, File>() {
                        @Override
                        public File apply(DownloadResult result) throws Exception {
                            Log.d(TAG, "[Banner] finish download image: " + imageUrl);
                            return dir;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            bannerCallback.onDownloadFinished();
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onFinish();
                            }
                            downloading = false;
                            downloadFuture = null;
                            downloadTask = null;

                        }
                    })
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File result) throws Exception {
                            downloadFuture.set(result);
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onSuccess(result);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            downloadFuture.setException(throwable);
                            if (fileDownloadCallback != null) {
                                fileDownloadCallback.onFailure(throwable);
                            }
                        }
                    });
        }

        /**
         * The fragment carries only the id and looks the banner up in the static list when its
         * view is created.
         */
        Fragment createFragment() {
            return LauncherBannerRequest.BannerFragment.newInstance(getBannerId());
        }

        /**
         * Returns null when there is no action URL, so the image is not clickable; otherwise the
         * click is logged first and then the URI is opened.
         */
        View.OnClickListener createClickListener(final Activity activity) {
            if (TextUtils.isEmpty(actionUrl)) {
                return null;
            }
            return new ClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    Intents.openUri(activity, Uri.parse(actionUrl), "ymk", "launcher_banner");
                }
            };
        }

        void logClick() {
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.CLICK).setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(this).send();
        }

        void setPosition(int position, int count) {
            this.position = position;
            this.count = count;
        }

        public int getPosition() {
            return position;
        }

        public int getCount() {
            return count;
        }

        /**
         * Base listener that only logs the click; subclass listeners call super.onClick first so
         * every click is logged before it is handled.
         */
        private class ClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                logClick();
            }
        }

        /**
         * Week-star page: its click ignores the action URL and opens WeekStarActivity with the
         * banner id, the look GUIDs, the button text and the try image path, then finishes the
         * current activity.
         */
        private static class WeekStarBanner extends Banner {

            final AdConfig.Banner.StartPage startPage;

            WeekStarBanner(AdConfig.Banner banner) {
                super(banner);
                startPage = banner.getWeekStartPage();
            }

            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return new ClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        Intent target = new Intent(activity.getApplicationContext(), WeekStarActivity.class);
                        target.putExtra("guid", getBannerId());
                        target.putStringArrayListExtra("Guid", startPage.getLookGUIDs());
                        target.putExtra("Button", startPage.getButtonText());
                        target.putExtra("ImageURI", new File(dirPath, getTryImageName()).toString());
                        activity.startActivity(target);
                        activity.finish();
                    }
                };
            }
        }

        /**
         * Live page that builds its fragment through BeautyCircleMediaHelper, falling back to a
         * plain BannerFragment when the helper returns null.
         */
        private static class LiveBanner extends Banner {
            Fragment fragment;

            LiveBanner(AdConfig.Banner banner) {
                super(banner);
            }

            /**
             * Builds a new, uncached live fragment that uses the downloaded image file;
             * getFragment instead caches one fragment built with no image.
             */
            @Override
            Fragment createFragment() {
                Uri uri = Uri.fromFile(new File(getDirPath(), getBannerImageName()));
                Fragment target = BeautyCircleMediaHelper.createFragment(uri, getActionUrl(), true);
                if (target != null) {
                    return target;
                }
                return super.createFragment();
            }

            /**
             * Only a non-null helper fragment is cached; when the helper returns null, a fresh
             * fallback fragment is returned each time and the helper is asked again on the next
             * call.
             */
            Fragment getFragment() {
                if (fragment != null) {
                    return fragment;
                }
                fragment = BeautyCircleMediaHelper.createFragment(null, getActionUrl(), false);
                if (fragment != null) {
                    return fragment;
                }
                return super.createFragment();
            }

            /**
             * Reports IMAGE until a live fragment has been built, then VIDEO or IMAGE according to
             * the helper.
             */
            @Override
            YMKLauncherBannerEvent.BannerStatus getStatus() {
                if (fragment == null) {
                    return YMKLauncherBannerEvent.BannerStatus.IMAGE;
                }
                return BeautyCircleMediaHelper.isVideo(fragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO : YMKLauncherBannerEvent.BannerStatus.IMAGE;
            }

            void clearFragment() {
                fragment = null;
            }

            /**
             * The value from getDuration is passed to ProfileLauncher as its id. A positive value
             * on a video fragment opens that profile; any other case opens the default profile and
             * logs a live-entry event instead of an ad event.
             */
            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return new ClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        Long id = BeautyCircleMediaHelper.getDuration(fragment);
                        if (id > 0 && BeautyCircleMediaHelper.isVideo(fragment)) {
                            AdEvents.log("YMK_Launcher_Banner");
                            ProfileLauncher.with(activity).setFlag(false).setId(id).start();
                        } else {
                            LiveEntryEvent.log("YMK_Launcher_Banner");
                            ProfileLauncher.startDefault(activity);
                        }
                    }
                };
            }
        }

        /**
         * Hook that adBanner overrides to receive the ad holder; other banners ignore it.
         */
        void setAdHolder(AdHolder holder) {
        }

        void reset() {
        }
    }

    /**
     * Sentinel meaning no query is in flight; downloadDisposable is compared against it by
     * identity and reset to it when a query ends.
     */
    private static final Disposable emptyDisposable = Disposables.empty();
    private static Disposable downloadDisposable = emptyDisposable;
    /**
     * A single named thread, so the blocking future waits in the query flow run one at a time.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(ThreadPools.namedThreadFactory(LauncherBannerRequest.TAG)));

    /**
     * EMPTY is the no-op used whenever a caller passes null to requestBanners.
     */
    public interface BannerCallback {
        BannerCallback EMPTY = new BannerCallback() {
            @Override
            public void onDownloadFinished() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onQueryFinished() {
            }
        };

        /**
         * Called when a banner image download finishes
         */
        void onDownloadFinished();

        void onError(Throwable throwable);

        /**
         * Called when the banner query succeeds
         */
        void onQueryFinished();
    }

    public interface RefreshCallback {
        RefreshCallback EMPTY = new RefreshCallback() {
            @Override
            public void onRefresh(boolean isJustRefresh) {
            }
        };

        /**
         * Call on cache refresh
         *
         * @param isJustRefresh true if replace current banner ids
         */
        void onRefresh(boolean isJustRefresh);
    }

    /**
     * Returns the first LIVE_BANNER in iteration order, or null when there is none.
     */
    private static Banner.LiveBanner findLiveBanner(Iterable<Banner> banners) {
        for (Banner banner : banners) {
            if (banner.getType() == Type.LIVE_BANNER) {
                return (Banner.LiveBanner) banner;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match; returns null when the list no longer holds the banner, for
     * example after deleteCacheIfNeeded has emptied it.
     */
    private static Banner findBannerById(Iterable<Banner> banners, String id) {
        for (Banner candidate : banners) {
            if (candidate.getBannerId().equals(id))
                return candidate;
        }
        return null;
    }

    /**
     * True only if every id in the list appears among the stored shown ids; an empty list gives
     * true.
     */
    private static boolean allIdsShown(List<Banner> banners) {
        boolean all;
        List<String> shown = PreferenceHelper.getShownBannerIds();
        all = true;
        for (Banner banner : banners) {
            all &= shown.contains(banner.bannerId);
        }
        return all;
    }

    /**
     * Acts only on the generic caches. When the current slot needs a query or every page has been
     * shown, the next slot's JSON is promoted to current, and the items and shown ids are cleared
     * so the next queryBanners rebuilds from it. With no next JSON, a new request is started
     * instead.
     */
    public static void resetBanners(ViewPagerCtrl ctrl) {
        if (BannerAdUnitCache.GENERIC_CACHE.needsQuery() || allIdsShown(ctrl.adapter.banners)) {
            if (!TextUtils.isEmpty(BannerAdUnitCache.NEXT_GENERIC_CACHE.getJson())) {
                Log.d(TAG, "[resetBanners] replace by next");
                BannerAdUnitCache.GENERIC_CACHE.setJson(BannerAdUnitCache.NEXT_GENERIC_CACHE.getJson());
                bannerItems.clear();
                BannerAdUnitCache.NEXT_GENERIC_CACHE.clear();
                PreferenceHelper.clearShownBannerIds();
            } else {
                Log.d(TAG, "[resetBanners] request next");
                requestBanners(null, BannerCallback.EMPTY, RefreshCallback.EMPTY);
            }
        }
    }

    /**
     * Minimal DownloadItem for DownloadFolderHelper: the name is the banner id and the path is
     * "launcher_banner". getUri throws UnsupportedOperationException, and here the item is passed
     * only to the folder helper's path methods.
     */
    private static DownloadItem downloadItemFor(final String bannerId) {
        return new DownloadItem() {
            @Override
            public String getName() {
                return bannerId;
            }

            @Override
            public URI getUri() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getSizeBytes() {
                return 0;
            }

            @Override
            public String getPath() {
                return "launcher_banner";
            }
        };
    }

    private static final String TAG = "LauncherBannerRequest";

    /**
     * Multiplier for the starting page: the adapter exposes 20 copies of the list, and starting at
     * copy 10 leaves room to swipe both ways. For 3 banners that is 60 pages with a start at 30.
     */
    private static final int SCROLL_FROM_END_WINDOW_SIZE = 10;

    /**
     * Rebuilds banners from cached JSON and then may start one async network query. A parse error
     * or missing network reports onError; a query already in flight or fresh caches end the call
     * with no callback.
     */
    private static void queryBanners(final FileDownloadCallback<File> fileDownloadCallback, final BannerCallback bannerCallback, final RefreshCallback refreshCallback) {
        BannerAdUnitCache bannerAdUnitCache = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? BannerAdUnitCache.CONSULTATION_CACHE : BannerAdUnitCache.GENERIC_CACHE;
        // The next slot is always the generic one, even in consultation mode.
        BannerAdUnitCache nextBannerAdUnitCache = BannerAdUnitCache.NEXT_GENERIC_CACHE;
        BannerUtils.BannerAdUnitType bannerAdUnitType = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;

        String json = bannerAdUnitCache.getJson();
        try {
            // Unlike queryDownloadCount, this reparses whenever JSON exists, replacing bannerItems
            // each time.
            if (!TextUtils.isEmpty(json)) {

                bannerItems = gson.fromJson(json, CategoryListResponse.class).getResult();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "[Banner] parse json error", throwable);
            bannerCallback.onError(throwable);
            return;
        }
        if (!CollectionUtils.isEmpty(bannerItems)) {
            final AdConfig adConfig = bannerItems.get(0);
            // Test mode: download only the single test banner, directly into its real directory,
            // and skip the network query.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                banners.get(0).startDownload(fileDownloadCallback, bannerCallback);
                return;
            }
            loadBanners(adConfig, fileDownloadCallback);
        }

        if (downloadDisposable != emptyDisposable) {
            Log.d(TAG, "[QueryFlow] in-progress, skip sendImpl");
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            bannerCallback.onError(new RuntimeException("No network"));
            Log.d(TAG, "[QueryFlow] no network, skip sendImpl");
            return;
        }

        boolean needsQuery = bannerAdUnitCache.needsQuery();

        // A query is needed when either slot is empty or the current slot reports needsQuery; this
        // fills the current slot first, then the next one.
        if (TextUtils.isEmpty(bannerAdUnitCache.getJson()) || TextUtils.isEmpty(nextBannerAdUnitCache.getJson()) || needsQuery) {
            Log.d(TAG, "[QueryFlow] begin");

            // The server fetch runs on the single query thread, flatMap waits for the image
            // downloads, and results are delivered on the main thread. doFinally restores the
            // sentinel so a later call can query again.
            downloadDisposable = Single.fromFuture(fetchBannerTask(bannerAdUnitType))
                    .subscribeOn(scheduler)
                    .flatMap(categoryListResponse -> {
                        Log.d(TAG, "[QueryFlow] requestBannerItemAsync complete");
                        return downloadBanners(categoryListResponse, bannerAdUnitCache, nextBannerAdUnitCache, bannerCallback, refreshCallback);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        Log.d(TAG, "[QueryFlow] end");
                        downloadDisposable = emptyDisposable;
                    })
                    .subscribe(files -> {
                        Log.d(TAG, "[QueryFlow] onSuccess");
                        bannerCallback.onQueryFinished();
                    }, throwable -> {
                        Log.d(TAG, "[QueryFlow] onError:" + throwable);
                        bannerCallback.onError(throwable);
                    });
        }

    }

    /**
     * Clears the shared list and refills it from the first category's config. Expired banners (end
     * date before now, in ms) are skipped, and AD_BANNER entries are dropped because
     * BannerListBuilder supplies the ad page. Unknown types are logged and skipped; MODEL entries
     * match no case and are left out.
     */
    private static synchronized void loadBanners(AdConfig get, FileDownloadCallback<File> callback) {
        banners.clear();
        for (AdConfig.Banner banner1 : get.getBanners()) {
            if (banner1.getEndDate() < System.currentTimeMillis()) {
                Log.d(TAG, "banner:" + banner1.getAdUnitItemID() + " is overdue, no need to show it");
                continue;
            }
            try {
                switch (Type.valueOf(banner1.getType())) {
                    case AD_BANNER:
                        break;
                    case CONSULTATION_BANNER:
                    case EVENT_BANNER:
                    case FEATURE_BANNER:
                        // Consultation, event and feature banners go through action-URL checks;
                        // live and week-star banners skip them.
                        addBanner(true, banner1);
                        break;
                    case LIVE_BANNER:
                        addBanner(false, banner1);
                        break;
                    case WEEK_STAR_BANNER:
                        addBanner(false, banner1);
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "server return a type that is not define in our enum ");
            }
        }

        // With nothing loaded, the shown-id history is reset so a later list starts fresh.
        if (CollectionUtils.isEmpty(banners)) {
            PreferenceHelper.clearShownBannerIds();
        }
    }

    /**
     * Tags are split on ";" and matched case-insensitively, so "camera;Video" sets both needs.
     * When isConsultation is true, an unparseable action URL drops the banner, and camera or video
     * URLs add the matching need.
     */
    private static void addBanner(boolean isConsultation, AdConfig.Banner value) {
        boolean needsCamera = false, needsVideo = false;
        if (!TextUtils.isEmpty(value.getTag())) {
            for (String s : value.getTag().split(";")) {
                if ("Camera".equalsIgnoreCase(s)) {
                    needsCamera = true;
                } else if ("Video".equalsIgnoreCase(s)) {
                    needsVideo = true;
                }
            }
        }
        if (isConsultation) {
            switch (ActionUrlHelper.parse(value.getActionURL())) {
                case PARSE_FAILED:
                    // Block unknown action uri
                    return;
                case CAMERA:
                    needsCamera = true;
                    break;
                case VIDEO:
                    needsVideo = true;
                    break;
            }
        }

        // disable banner if camera/apply is disabled or not supported
        if ((needsCamera && !CameraAvailability.isAvailable()) ||
                (needsVideo && !CameraCompat.isGpuSupported())) {
            // A banner that needs the camera or GPU video support that this device lacks is never
            // added.
            return;
        }

        VersionUtils.Version appVersion = VersionUtils.parseVersion(WidgetPoolHelper.getVersion());
        VersionUtils.Version maxAppVersion = VersionUtils.parseVersion(value.getMaxAppVersion());
        VersionUtils.Version minAppVersion = VersionUtils.parseVersion(value.getMinAppVersion());

        // Skip the banner when the app version is newer than the maximum version.
        if (appVersion != VersionUtils.Version.EMPTY && maxAppVersion != VersionUtils.Version.EMPTY) {
            if (appVersion != VersionUtils.Version.EMPTY && VersionUtils.VERSION_COMPARATOR.compare(appVersion, maxAppVersion) > 0) {
                return;
            }
        }

        // Skip the banner when the app version is older than the minimum version.
        if (appVersion != VersionUtils.Version.EMPTY && minAppVersion != VersionUtils.Version.EMPTY) {
            if (appVersion != VersionUtils.Version.EMPTY && VersionUtils.VERSION_COMPARATOR.compare(appVersion, minAppVersion) < 0) {
                return;
            }
        }

        // Banner.create picks the subclass, so live and week-star entries get their own click and
        // fragment behaviour.
        banners.add(Banner.create(value));
    }

    /**
     * Turns the Rx request into a ListenableFuture so callers can wrap it with Single.fromFuture.
     * The id is the test id when set, otherwise the test-config id; the category is sent only for
     * the consultation type in consultation mode, otherwise "".
     */
    private static ListenableFuture<CategoryListResponse> fetchBannerTask(BannerUtils.BannerAdUnitType type) {
        SettableFuture<CategoryListResponse> future = SettableFuture.create();

        RequestBuilderHelper
                .getBannerAds(type, TextUtils.isEmpty(getTestBannerId()) ? TestConfigHelper.getInstance().getBannerAdUnitItemId() : getTestBannerId(),
                        type == BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER && QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? QuickLaunchPreferenceHelper.BrandPreference.getCategory() : "")
                .send(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .subscribe(future::set, future::setException);
        return future;
    }

    /**
     * Counts only the first category's banners, without the filtering that loadBanners applies; a
     * null response or empty result counts as 0.
     */
    private static Single<Integer> fetchCount(final BannerUtils.BannerAdUnitType type) {
        ConsultationModeUnit.log("Test_Log","send get banner task to network manager");
        return Single.fromFuture(fetchBannerTask(type)).subscribeOn(Schedulers.io()).map(categoryListResponse -> {
            ConsultationModeUnit.log("Test_Log","banner task returned");
            if (categoryListResponse == null) {
                ConsultationModeUnit.log("Test_Log","banner task return null, return count 0");
                return 0;
            } else {
                List<AdConfig> bannerCategories = categoryListResponse.getResult();
                int count = CollectionUtils.isEmpty(bannerCategories) ? 0 : bannerCategories.get(0).getBanners().size();

                ConsultationModeUnit.log("Test_Log","return count from banner task result");
                return count;
            }
        });
    }

    /**
     * Starts one download per server banner, re-downloading into the temp directory those whose
     * lastModified changed. It resolves to the list of files that exist, in server order. The
     * first existing file triggers the cache write below; if none exists, nothing is written.
     */
    private static SingleSource<List<File>> downloadBanners(CategoryListResponse getBannersResponse, BannerAdUnitCache bannerAdUnitCache, BannerAdUnitCache nextBannerAdUnitCache, BannerCallback bannerCallback, RefreshCallback refreshCallback) {
        if (getBannersResponse == null || CollectionUtils.isEmpty(getBannersResponse.getResult()) || getBannersResponse.getResult().get(0) == null) {
            return Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        List<ListenableFuture<File>> downloadTasks = new ArrayList<>();
        List<Banner> newPendingBanners = new ArrayList<>();
        final List<AdConfig.Banner> updatedBanners = Collections.unmodifiableList(getBannersResponse.getResult().get(0).getBanners());
        // Compared against the currently loaded banners, so an id is changed only if it is loaded
        // now and its lastModified differs.
        List<String> ids = collectChangedIds(banners, updatedBanners);

        for (AdConfig.Banner banner : updatedBanners) {
            Banner launcherBanner = Banner.create(banner);
            newPendingBanners.add(launcherBanner);
            downloadTasks.add(launcherBanner.download(null, bannerCallback, ids.contains(launcherBanner.getBannerId())));
        }

        if (CollectionUtils.isEmpty(downloadTasks)) {
            return Single.error(new RuntimeException("No downloadTasks"));
        }

        // One-shot trigger: completing the subject runs doOnComplete, which writes the response
        // into a cache slot on the UI thread.
        final Subject _mergeDisposable = PublishSubject.create();
        final Disposable _disposable = _mergeDisposable.subscribeOn(Schedulers.io()).doOnComplete(() -> {
            Log.d(TAG, "[QueryFlow] doOnComplete");
            AppContext.runOnUiThread(() -> {
                // The current slot is filled first and bannerItems updated (refresh true); else
                // the next slot when empty (refresh false); else the next slot is overwritten when
                // either slot needs a query, with the refresh flag telling whether the current one
                // does.
                if (TextUtils.isEmpty(bannerAdUnitCache.getJson())) {
                    Log.d(TAG, "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
                    bannerAdUnitCache.setJson(gson.toJson(getBannersResponse, CategoryListResponse.class));
                    bannerAdUnitCache.commit();
                    bannerItems = getBannersResponse.getResult();
                    refreshCallback.onRefresh(true);
                } else if (TextUtils.isEmpty(nextBannerAdUnitCache.getJson())) {
                    Log.d(TAG, "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
                    nextBannerAdUnitCache.setJson(gson.toJson(getBannersResponse, CategoryListResponse.class));
                    nextBannerAdUnitCache.commit();
                    refreshCallback.onRefresh(false);
                } else if (bannerAdUnitCache.needsQuery() || nextBannerAdUnitCache.needsQuery()) {
                    Log.d(TAG, "[QueryFlow] update nextBannerAdUnitCache, current needQuery:" + bannerAdUnitCache.needsQuery() + ", next needQuery:" + nextBannerAdUnitCache.needsQuery());
                    nextBannerAdUnitCache.setJson(gson.toJson(getBannersResponse, CategoryListResponse.class));
                    nextBannerAdUnitCache.commit();
                    refreshCallback.onRefresh(bannerAdUnitCache.needsQuery());
                } else {
                    Log.d(TAG, "[QueryFlow] No need update cache");
                }
            });
        }).subscribe(Functions.emptyConsumer(), RxErrorLogger.INSTANCE);

        // concatMapSingle waits for each download in order, blocking the query thread; a failed or
        // cancelled future errors the whole result. Files that are null or missing on disk are
        // filtered out.
        return Observable.fromIterable(downloadTasks)
                .concatMapSingle(future -> Single.fromFuture(future))
                .filter(file -> file != null && file.exists())
                .doOnNext(file -> {
                    if (!_mergeDisposable.hasComplete()) {
                        _mergeDisposable.onComplete();
                    }
                }).toList()
                .doFinally(() -> {
                    // If no existing file ever arrived, for example on error, disposing the
                    // trigger's subscription ensures no cache write happens later.
                    if (!_mergeDisposable.hasComplete()) {
                        _disposable.dispose();
                    }
                });
    }

    /**
     * Ids are matched case-insensitively and default banners are skipped. Example: a loaded "A"
     * with lastModified 100 and a server "a" with 200 puts "A" in the result. Ids missing from the
     * server list are not included, and an empty server list gives an empty result.
     */
    private static synchronized List<String> collectChangedIds(Iterable<Banner> start, Collection<AdConfig.Banner> end) {
        final List<String> changedId = new ArrayList<>();
        if (!CollectionUtils.isEmpty(end)) {
            for (Banner startBanner : start) {
                if (startBanner.isDefault()) {
                    continue;
                }
                boolean changed = false;
                for (AdConfig.Banner endBanner : end) {
                    if (startBanner.getBannerId().equalsIgnoreCase(endBanner.getAdUnitItemID()) && startBanner.getLastModified() != endBanner.getLastModified()) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    changedId.add(startBanner.getBannerId());
                }
            }
        }

        return changedId;
    }

    /**
     * Fetches the generic launcher ad unit config through the network cache and applies it on the
     * main thread; errors are only logged.
     */
    private static void preloadDefaultBanner() {
        new NetworkCache.BannerNetworkCacheRequest(BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds())
                .fetch()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LauncherBannerRequest::applyAdConfig, LauncherBannerRequest::logRacingError);
    }

    /**
     * Only the first ad unit is read. When racing turns on while the stored racing mode is off,
     * every current banner id is recorded as shown and the next cache is cleared, so allIdsShown
     * drives resetBanners to request a fresh set. The new mode is stored in every case.
     */
    private static void applyAdConfig(AdConfigResponse x) throws Exception {
        if (x == null || CollectionUtils.isEmpty(x.getResult())) {
            return;
        }

        AdConfigResponse.AdUnit unit = x.getResult().get(0);
        needsRefresh = unit.isOn();

        if (needsRefresh && !PreferenceHelper.getBannerRacingMode()) {
            List<String> oldBannerIds = new ArrayList<>();
            for (Banner b : banners) {
                oldBannerIds.add(b.bannerId);
            }

            PreferenceHelper.addShownBannerIds(Objects.requireNonNull(oldBannerIds.toArray(new String[0])));
            BannerAdUnitCache.NEXT_GENERIC_CACHE.clear();
        }

        PreferenceHelper.setBannerRacingMode(needsRefresh);
    }

    private static void logRacingError(Throwable e) throws Exception {
        Log.e(TAG, "getRacingMode " + e);
    }

    /**
     * Holds only the banner id in its arguments, so it can be recreated by
     * FragmentStatePagerAdapter; the Banner is resolved from the static list in onCreateView.
     */
    public static class BannerFragment extends Fragment {
        private String bannerId;
        private ImageView imageView;

        public static Fragment newInstance(String bannerId) {
            BannerFragment fragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            imageView = (ImageView) view.findViewById(R.id.banner_image);

            if (getArguments() != null) {
                bannerId = getArguments().getString(ARG_BANNER_ID);
            }

            // A missing id falls back to the default banner's id, which findBannerById matches
            // only while the default banner is in the static list; otherwise the default image is
            // shown.
            if (TextUtils.isEmpty(bannerId)) {
                bannerId = Banner.defaultBanner.getBannerId();
            }

            Banner banner = findBannerById(banners, bannerId);
            if (banner != null) {
                Log.v("BannerFragment", "[BannerFragment] onCreateView banner:" + banner.getBannerId());
                // No parent is passed here; adBanner needs the root view, and since it is never in
                // the static list it is handled by the separate "ad" branch.
                banner.bindView(getActivity(), imageView, null);
            } else if (bannerId.equals("ad")) {
                Banner.adBanner.bindView(getActivity(), imageView, view);
                // Runs after the ad bind, so the image view shows the ad background whatever
                // bindView set.
                Banner.setAdBackground(imageView);
            } else {
                Banner.setDefaultImage(imageView);
            }

            // Debug builds label the page with its id and UTC end date; lookup or cast failures
            // are swallowed.
            if (AndroidUtils.isDebugBuild() && banner != null) {
                ViewGroup debugArea = (ViewGroup) view.findViewById(R.id.launcher_banner_debug_area);
                try {
                    ((TextView) debugArea.findViewById(R.id.launcher_banner_debug_id)).setText("id: " + bannerId);
                    ((TextView) debugArea.findViewById(R.id.launcher_banner_debug_enddate)).setText("endDate: " + dateFormat.format(new Date(banner.getEndDate())));
                } catch (Throwable ignore) {
                }
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the view's reference to the cached bitmap once the page view is torn down.
            imageView.setImageDrawable(null);
            Log.v("BannerFragment", "[BannerFragment] onDestroyView banner:" + bannerId);
        }

        private static final String ARG_BANNER_ID = "BannerFragment_ARG_BANNER_ID";
    }

    /**
     * Pager adapter that gives the illusion of endless swiping by exposing 20 copies of the list
     * and mapping positions modulo its size. With liveEnabled, live pages keep one cached fragment
     * per real position that is never destroyed, so live playback survives page changes.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Banner> banners;
        private final boolean liveEnabled;
        private final FragmentManager fragmentManager;
        private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();

        BannerPagerAdapter(Fragment fragment, Collection<Banner> banners, boolean enableLiveBanner) {
            super(fragment.getChildFragmentManager());
            // An immutable copy, so later rebuilds of the static list do not change pages already
            // shown.
            this.banners = ImmutableList.copyOf(banners);
            this.fragmentManager = fragment.getChildFragmentManager();
            this.liveEnabled = enableLiveBanner;
        }

        /**
         * Example: with 3 banners, page 31 maps to index 1.
         */
        private int toRealPosition(int position) {
            return position % banners.size();
        }

        private boolean isLiveItem(int position) {
            return liveEnabled && banners.get(toRealPosition(position)).getType() == Type.LIVE_BANNER;
        }

        @Override
        public Fragment getItem(int position) {
            int realPosition = toRealPosition(position);
            // realPosition is already reduced, and reducing it again inside isLiveItem gives the
            // same index.
            if (isLiveItem(realPosition)) {
                if (fragmentCache.containsKey(realPosition)) {
                    return fragmentCache.get(realPosition);
                }
                Banner.LiveBanner liveBanner = (Banner.LiveBanner) banners.get(realPosition);
                Fragment liveFragment = liveBanner.getFragment();
                fragmentCache.put(realPosition, liveFragment);
                return liveFragment;
            }
            return banners.get(realPosition).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged recreate every page instead of keeping
            // old fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A single banner gives one page and so no swiping; 3 banners give 60 pages.
            return banners.size() == 1 ? banners.size() : banners.size() * 20;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the cached live fragment directly, so the base adapter never creates a
            // second one for the same position.
            if (isLiveItem(position) && fragmentCache.containsKey(toRealPosition(position))) {
                return Objects.requireNonNull(fragmentCache.get(toRealPosition(position)));
            }
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skipping the base destroyItem keeps the live fragment attached when it leaves the
            // offscreen window.
            if (isLiveItem(position)) {
                return;
            }
            super.destroyItem(container, position, object);
        }

        /**
         * Removes each cached live fragment immediately, even after state has been saved, so
         * ViewPagerCtrl.release can tear down live playback at any time.
         */
        void clearFragments() {
            for (Fragment fragment : fragmentCache.values()) {
                fragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commitNowAllowingStateLoss();
            }
            fragmentCache.clear();
        }

        long getRotationPeriod(int position) {
            return banners.get(toRealPosition(position)).getRotationMs();
        }

        /**
         * Returns the real index of the first case-insensitive match, or -1; setupPagers uses it
         * to resume after the last shown banner.
         */
        int findPosition(String bannerId) {
            for (Banner banner : banners) {
                if (banner.bannerId.equalsIgnoreCase(bannerId)) {
                    return banners.indexOf(banner);
                }
            }
            return -1;
        }

        /**
         * Negative positions are ignored; the status is added to the event only for live banners.
         */
        void logShow(int position) {
            if (position < 0 || toRealPosition(position) >= banners.size()) {
                return;
            }
            Banner banner = banners.get(toRealPosition(position));
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(banner.getBannerId());
            YMKLauncherBannerEvent.BannerStatus status = banner.getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }
            builder.setBanner(banner).send();
        }
    }

    /**
     * Builds the numbered page list, promotes finished pending downloads before any page binds so
     * new images are used, then wires both pagers.
     */
    public static ViewPagerCtrl setupBanners(final FragmentActivity activity, final Fragment fragment, ViewPager v1, ViewPager v2, final IndicatorView indicator, AdHolder holder, boolean enableLauncherAd, boolean isLauncherBannerAdShowed) {
        List<Banner> banners = new BannerListBuilder(LauncherBannerRequest.banners, holder, enableLauncherAd, isLauncherBannerAdShowed).build();
        applyPendingUpdates(banners);
        return setupPagers(activity, fragment, banners, v1, v2, indicator);
    }

    private static void applyPendingUpdates(Collection<Banner> banners) {
        if (CollectionUtils.isEmpty(banners)) {
            return;
        }
        for (Banner banner : banners) {
            banner.applyPendingUpdate();
        }
    }

    private static void updateLogoVisibility(Banner banner, View logo) {
        boolean isLiveBanner = banner.getType() == Type.LIVE_BANNER;
        boolean isAdBanner = banner.getType() == Type.AD_BANNER;
        if (logo != null) {
            logo.setVisibility(isLiveBanner || isAdBanner ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * v1 gets the adapter without live handling and v2 the live-enabled one over the same list,
     * and both are moved to the same page. The page listener is attached only to v1.
     */
    private static ViewPagerCtrl setupPagers(final FragmentActivity activity, Fragment fragment, final List<Banner> banners, final ViewPager v1, final ViewPager v2, final IndicatorView indicator) {
        final BannerPagerAdapter simpleAdapter = new BannerPagerAdapter(fragment, banners, false);
        v1.setAdapter(simpleAdapter);
        simpleAdapter.notifyDataSetChanged();

        final BannerPagerAdapter liveAdapter = new BannerPagerAdapter(fragment, banners, true);
        v2.setAdapter(liveAdapter);
        liveAdapter.notifyDataSetChanged();

        final ViewPagerCtrl viewPagerCtrl = new ViewPagerCtrl(activity, v1, v2, simpleAdapter, liveAdapter);

        v1.clearOnPageChangeListeners();
        v2.clearOnPageChangeListeners();
        // Keeps one page on each side alive in both pagers.
        v1.setOffscreenPageLimit(1);
        v2.setOffscreenPageLimit(1);
        v1.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging logs a slip event when there is more than one banner and stops
                // rotation; idle reschedules it; settling stops it.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (banners.size() > 1) {
                            Banner banner = banners.get(v1.getCurrentItem() % banners.size());
                            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SLIP);
                            if (banner.getStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                builder.setStatus(banner.getStatus());
                            }
                            builder.setBanner(banner).send();
                        }
                        viewPagerCtrl.stopRotation();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        viewPagerCtrl.scheduleNextBanner();
                        Log.d(TAG, "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
                        break;
                    default:
                        viewPagerCtrl.stopRotation();
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Reduces the virtual page to a list index before it is used for the indicator,
                // logging and the shown-id record.
                position = position % banners.size();

                indicator.setIndex(position);

                banners.get(position).logShow();
                PreferenceHelper.addShownBannerIds(new String[]{banners.get(position).bannerId});

                // Logging and the shown-id record happen even when the activity fails the guard;
                // only view changes are skipped.
                if (!ActivityGuard.of(activity).pass()) {
                    return;
                }

                boolean isLiveBanner = banners.get(position).getType() == Type.LIVE_BANNER;
                if (isLiveBanner) {
                    // getItem with the real index returns the cached live fragment, or builds and
                    // caches it, so the click lands on the page being shown.
                    View pageView = liveAdapter.getItem(position).getView();
                    if (pageView != null) {
                        pageView.setOnClickListener(banners.get(position).createClickListener(activity));
                    }
                }

                updateLogoVisibility(banners.get(position), activity.findViewById(R.id.launcherLogo));
            }
        });

        // With more than one banner, the start page is set after the first layout pass. Example
        // with 3 banners: the base is 30, and if the last shown id is at index 1 the start is 32,
        // index 2. If the last shown id is at index 2 the start is 33, index 0. Racing refresh or
        // an ad banner keeps the base.
        if (banners.size() > 1) {
            IndicatorView.setup(indicator, banners.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus, 7.0f);
            indicator.setVisibility(View.VISIBLE);
            // Let user feel like it can swipe from begin to end boundary.
            final int bannerSize = banners.size();
            int scrollableSize = bannerSize * SCROLL_FROM_END_WINDOW_SIZE;
            v1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    List<String> last = PreferenceHelper.getShownBannerIds();
                    int start = scrollableSize;
                    if (!CollectionUtils.isEmpty(last) && !needsRefresh && !hasAdBanner) {
                        int position = simpleAdapter.findPosition(last.get(last.size() - 1));
                        if (position >= 0) {
                            start = (scrollableSize + position + 1);
                        }
                    }
                    v1.setCurrentItem(start, false);
                    v2.setCurrentItem(start, false);
                    PreferenceHelper.addShownBannerIds(new String[]{banners.get(start % bannerSize).bannerId});
                    viewPagerCtrl.scheduleNextBanner();
                    Log.d(TAG, "show next banner called from @OnGlobalLayoutListener");
                    // Removing the listener makes the positioning run only once, not on every
                    // later layout.
                    v1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // A single banner gets no page-change callback, so it is logged and recorded as shown
            // here.
            indicator.setVisibility(View.INVISIBLE);
            banners.get(0).logShow();
            updateLogoVisibility(banners.get(0), activity.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownBannerIds(new String[]{banners.get(0).bannerId});
        }

        return viewPagerCtrl;
    }

    /**
     * Drives auto-rotation with one runnable posted through Globals; pager is v1, whose adapter
     * supplies rotation periods, and pager1 (v2) mirrors every move.
     */
    public static class ViewPagerCtrl {
        private final Activity activity;
        private final ViewPager pager;
        private final ViewPager pager1;
        private final BannerPagerAdapter adapter;
        private final BannerPagerAdapter liveAdapter;

        private ViewPagerCtrl(Activity activity, ViewPager pager, ViewPager pager1, BannerPagerAdapter adapter, BannerPagerAdapter liveAdapter) {
            this.activity = activity;
            this.pager = pager;
            this.pager1 = pager1;
            this.adapter = adapter;
            this.liveAdapter = liveAdapter;
        }

        /**
         * No rotation while an ad banner is in the list. The delay is the current banner's
         * rotation period; a period of 0, as on the default banner, schedules nothing.
         */
        void scheduleNextBanner() {
            if (hasAdBanner) {
                stopRotation();
                return;
            }
            long period = adapter.getRotationPeriod(pager.getCurrentItem());
            if (period > 0) {
                stopRotation();
                Globals.postDelayed(showNextRunnable, period);
                Log.v(TAG, "Show next banner. RotatePeriod: " + period + ". Pager index: " + pager.getCurrentItem());
            }
        }

        public void stopRotation() {
            Globals.removeCallbacks(showNextRunnable);
        }

        /**
         * Call when the host view is torn down: it stops the timer, removes the cached live
         * fragments and detaches the page listeners.
         */
        public void release() {
            stopRotation();
            adapter.clearFragments();
            liveAdapter.clearFragments();
            pager.clearOnPageChangeListeners();
            pager1.clearOnPageChangeListeners();
        }

        public void logCurrent() {
            if (!ActivityGuard.of(activity).pass()) {
                return;
            }
            if (adapter == null || pager == null) {
                return;
            }
            adapter.logShow(pager.getCurrentItem());
        }

        /**
         * Does nothing when the activity fails the guard or there is at most one page. On the last
         * virtual page both pagers jump back to the window base, for example from 59 to 30 with 3
         * banners. Otherwise they advance one page, but only while the pager is on screen; the
         * next step is scheduled either way.
         */
        private final Runnable showNextRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ActivityGuard.of(activity).pass() ||
                        pager.getAdapter() == null ||
                        pager.getAdapter().getCount() <= 1) {
                    return;
                }

                if (adapter.getCount() - 1 <= pager.getCurrentItem()) {
                    int currentItemIndex = adapter.banners.size() * SCROLL_FROM_END_WINDOW_SIZE;
                    pager.setCurrentItem(currentItemIndex, false);
                    pager1.setCurrentItem(currentItemIndex, false);
                } else {
                    if (pager.isShown()) {
                        int currentItemIndex = pager.getCurrentItem() + 1;
                        pager.setCurrentItem(currentItemIndex, false);
                        pager1.setCurrentItem(currentItemIndex, false);
                    }
                }
                scheduleNextBanner();
                Log.d(TAG, "show next banner called from ViewPagerCtrl.showNextPageRunnable");
            }
        };
    }
}
