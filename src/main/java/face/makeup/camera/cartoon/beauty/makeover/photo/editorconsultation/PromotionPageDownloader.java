/*
 * Downloads and manages one consultation promotion page, named by the promotion page action URL in
 * the settings. The page name is looked up over the network to get its zip URL. A
 * WebPageDownloader.WebPageTask then downloads the page into a per-name folder and records the
 * index file path in brand preferences, through a PathStorage keyed by that name. It also reports
 * how many pages a download will fetch, returns the stored page file, and clears every cached page
 * folder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PageListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class PromotionPageDownloader {

    /**
     * Only an action URL recognised as a promotion page URL triggers a download; any other value
     * completes at once without calling the listener.
     */
    static Completable downloadPromotionPageFromSetting(ConsultationModeUnit.DownloadListener listener) {
        String url = ConsultationModeUnit.getSetting().getPromotionPageActionUrl();

        if (ActionUrlHelper.isPromotionPageUrl(url)) {
            ConsultationModeUnit.log("Test_Log", "start download promotion page");
            return downloadPage(ActionUrlHelper.getPromotionPageName(url), listener)
                    .doOnError(PromotionPageDownloader::logDownloadFailure)
                    .doFinally(PromotionPageDownloader::logDownloadFinished);
        } else {
            ConsultationModeUnit.log("Test_Log", "download promotion page complete with empty result");
            return Completable.complete();
        }
    }

    private static void logDownloadFailure(Throwable e) throws Exception {
        ConsultationModeUnit.log("Test_Log", "download promotion page failed", e);
    }


    private static void logDownloadFinished() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download promotion page finish");
    }

    public static Completable downloadPromotionPage(final String pageName) {
        // Downloads the named page without the settings check, reporting to DownloadListener.NONE.
        return downloadPage(pageName, ConsultationModeUnit.DownloadListener.NONE);
    }

    /**
     * Resolves the zip URL for the page, then fetches it into the page's cache folder; the
     * listener's onItemDownloaded fires once, only after the index file path has been stored.
     */
    private static Completable downloadPage(final String pageName, final ConsultationModeUnit.DownloadListener listener) {
        return fetchPagePath(pageName)
                .flatMapCompletable(pagePath -> new WebPageDownloader.WebPageTask(pageName, pagePath, getPageCache(pageName)).fetchPage()
                        .ignoreElement()
                        .doOnComplete(listener::onItemDownloaded));
    }

    public static File getPromotionPageFile(final String pageName) {
        // Returns null when the stored index path does not exist on disk.
        return getPageCache(pageName).getExistingFile();
    }

    static Completable clearCachedPages() {
        // Lists the cached page folders on subscription and clears each one by name, removing both
        // its preference path and its folder.
        return Single.fromCallable(PromotionPageDownloader::listCachedPages).flatMapCompletable(PromotionPageDownloader::clearPages);
    }

    static Single<Integer> countDownloadablePages() {
        ConsultationModeUnit.log("Test_Log", "start create promotion page download count single");
        return Single.fromCallable(PromotionPageDownloader::countPages);
    }

    private static Single<String> fetchPagePath(final String pageName) {
        // Picks the named page from the lookup and emits its zip URL, which WebPageTask then
        // downloads.
        return fetchPageInfo(pageName).map(lookup -> lookup.getPage(pageName).pageZipUrl);
    }

    public static Single<PageListResponse.PageLookup> fetchPageInfo(String promotionPageName) {
        return new NetworkCache.PromotionPageTask(ImmutableList.of(promotionPageName))
                .query().observeOn(Schedulers.io());
    }

    private static WebPageDownloader.PageCache getPageCache(final String pageName) {
        // Example: the page name spring maps to the folder consultation_promotion_page/spring
        // under the download folder, and its path is stored under the same name in brand
        // preferences.
        return new WebPageDownloader.PreferencePageCache(
                new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageName),
                new WebPageDownloader.PathStorage() {
                    @Override
                    public String getPath2() {
                        return QuickLaunchPreferenceHelper.BrandPreference.getPromotionPagePath(pageName);
                    }

                    @Override
                    public void setPath(String path) {
                        QuickLaunchPreferenceHelper.BrandPreference.setPromotionPagePath(pageName, path);
                    }

                    @Override
                    public void clearPath() {
                        QuickLaunchPreferenceHelper.BrandPreference.clearPromotionPagePath(pageName);
                    }
                }
        );
    }

    /**
     * Folder names double as page names for clearing. A missing folder, or a null or empty
     * listing, gives an empty list, which clearPages turns into an immediately completing
     * Completable.
     */
    private static List<String> listCachedPages() throws Exception {
        File pagesFolder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");
        if (pagesFolder.exists()) {
            String[] pages = pagesFolder.list();
            if (pages != null && pages.length > 0)
                return Lists.newArrayList(pages);
        }
        return Collections.emptyList();
    }

    private static Completable clearPages(List<String> pages) throws Exception {
        List<CompletableSource> pageQueue = Lists.newArrayList();
        for (String page : pages) {
            pageQueue.add(getPageCache(page).clearPage());
        }
        // All clears are merged and run on the IO scheduler; the first failure ends the merge with
        // that error.
        return Completable.merge(pageQueue).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same URL check as downloadPromotionPageFromSetting, so a count of 1 matches exactly
     * one onItemDownloaded call on success.
     */
    private static Integer countPages() throws Exception {
        ConsultationModeUnit.log("Test_Log", "promotion page download count single begin");
        if (ActionUrlHelper.isPromotionPageUrl(ConsultationModeUnit.getSetting().getPromotionPageActionUrl())) {
            ConsultationModeUnit.log("Test_Log", "promotion page download count single return 1");
            return 1;
        }
        ConsultationModeUnit.log("Test_Log", "promotion page download count single return 0");
        return 0;
    }
}
