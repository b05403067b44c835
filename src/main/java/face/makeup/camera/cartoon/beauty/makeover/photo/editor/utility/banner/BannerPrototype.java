/*
 * Runs the ad banners for one ad unit. Constructing an instance may prune history and reset shared
 * state, then starts a background task that can delete the save folder and request a download.
 * Subclasses supply the cached CategoryListResponse. getBanners reads the banners of its first
 * AdConfig, and buildBanner pairs a banner with its downloaded banner_16to9 image to make a
 * BannerItem. Download completion goes through downloadCallback to whatever listener
 * setDownloadListener holds at that moment, so a listener set after completion gets no call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class BannerPrototype {
    private final String saveFolder;
    private final boolean clearOnStart;
    private DownloadListener downloadListener;
    private final BannerUtils.BannerAdUnitType adUnitType;

    @FunctionalInterface
    public interface DownloadListener {
        void onBannerDownload();
    }

    /**
     * Field initializers run before the constructor body, so the background task always gets a
     * non-null callback. The callback reads downloadListener when it fires, not when it is
     * created.
     */
    private final DownloadListener downloadCallback = this::notifyDownload;

    BannerPrototype(BannerUtils.BannerAdUnitType type) {
        this.adUnitType = type;

        // BannerUtils.enabled is a shared one-shot flag: the first instance constructed clears it
        // and prunes history for its own unit type, and later instances skip pruning.
        if (BannerUtils.enabled) {
            BannerUtils.enabled = false;
            BannerUtils.pruneHistory(type.getType());
        }

        saveFolder = BannerUtils.getControlDir();
        clearOnStart = BannerUtils.isConfigChanged();

        // After a config change, shared state is reset here, and the background task below also
        // deletes the whole save folder.
        if (clearOnStart) {
            BannerUtils.resetState();
        }

        Log.d(TAG, "Default banner save folder : " +
                (saveFolder == null ? "Unknown" : saveFolder));

        // Inside this PromisedTask, the image cache clear and the folder deletion both finish
        // before requestDownload is called.
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void aVoid) {
                BannerUtils.clearImageCache();

                if (clearOnStart
                        && !TextUtils.isEmpty(saveFolder)) {
                    FileUtil.delete(new File(saveFolder));
                }
                requestDownload(downloadCallback);

                return null;
            }
        }.execute(null);
    }

    private void notifyDownload() {
        if (downloadListener != null) {
            downloadListener.onBannerDownload();
        }
    }

    List<AdConfig.Banner> getBanners() {
        List<AdConfig.Banner> banners = fetchBanners();
        if (CollectionUtils.isEmpty(banners)) return null;
        return banners;
    }

    public abstract CategoryListResponse fetchResponse();

    private List<AdConfig.Banner> fetchBanners() {
        CategoryListResponse resp = fetchResponse();
        if (!isResponseValid(resp)) {
            return null;
        }
        List<AdConfig.Banner> banners = new ArrayList<>();
        banners.addAll(resp.getResult().get(0).getBanners());

        return banners;
    }

    /**
     * A response counts only when the save folder is known, the result list is non-empty and its
     * first AdConfig has an ad unit. Later AdConfig entries are never read.
     */
    private boolean isResponseValid(CategoryListResponse resp) {
        if (TextUtils.isEmpty(saveFolder) ||
                resp == null ||
                CollectionUtils.isEmpty(resp.getResult())) {
            return false;
        }

        AdConfig config = resp.getResult().get(0);
        return config != null && config.getAdUnit() != null;
    }

    private void requestDownload(DownloadListener listener) {
        final List<AdConfig.Banner> banners = getBanners();

        // Returns without fetching when the preference reports no recent request and more than one
        // banner is cached. With zero or one cached banner, or after a recent request, it goes on
        // to the fetch.
        if (!BannerPreferences.isRecentlyRequested(adUnitType.getType())
                && !CollectionUtils.isEmpty(banners)
                && banners.size() > 1) {
            return;
        }

        String locale = Value.getLocaleCode();
        // pendingDownloads is shared by all instances and guarded by its own lock. An entry for
        // this unit blocks a second fetch unless the config changed, and the entry records the
        // locale used for the fetch.
        synchronized (BannerUtils.pendingDownloads) {
            if (!clearOnStart
                    && BannerUtils.pendingDownloads.containsKey(adUnitType.getType())) {
                return;
            }

            BannerUtils.pendingDownloads.put(adUnitType.getType(), locale);
        }

        BannerUtils.fetchBanners(adUnitType, locale, listener);
    }

    BannerItem buildBanner(AdConfig.Banner banner, int index, int size) {
        final String folder = saveFolder + banner.getAdUnitItemID();

        // When several files match, files[0] is taken, and File.list gives no order guarantee.
        String[] files = new File(folder).list((f,n) -> isBannerFile(f, n));
        if (CollectionUtils.isEmpty(files)) {
            return null;
        }

        String path = folder + File.separator + files[0];

        return new BannerItem(path, Uri.parse(banner.getActionURL()),
                banner.getAdUnitItemID(), banner.getRotationMS(), index, size,
                banner.getBannerTitle());
    }

    /**
     * removeExtension strips only the last extension, so banner_16to9.png matches but
     * banner_16to9.old.png does not.
     */
    private static boolean isBannerFile(File folder, String fileName) {
        return "banner_16to9"
                .equals(FilenameUtils.removeExtension(fileName));
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * inSampleSize 2 decodes at half width and half height, a quarter of the pixels. A file that
     * fails to decode yields null.
     */
    static Drawable decodeDrawable(String path, int sampleSize) {
        if (path == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap == null) return null;
        return new BitmapDrawable(null, bitmap);
    }

    /**
     * As filled by buildBanner, text holds the ad unit item ID, label the banner title and time
     * the rotation in milliseconds; index and count are the position and total the caller passes
     * in.
     */
    public static class BannerItem {
        public String path;
        public Uri uri;
        public String text;
        public long time;
        public int index;
        public int count;
        public String label;

        BannerItem(String path, Uri uri, String text, long time, int index, int count, String label) {
            this.path = path;
            this.uri = uri;
            this.text = text;
            this.time = time;
            this.index = index;
            this.count = count;
            this.label = label;
        }

        public Drawable getDrawable() {
            Drawable drawable = null;
            try {
                drawable = decodeDrawable(path, 2);
            } catch (Exception e) {
                Log.d(TAG, "Catch a exception when call get Drawable", e);
            }
            return drawable;
        }
    }

    private static final String TAG = "BannerPrototype";
}
