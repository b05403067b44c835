/*
 * Fetches the brand's co-branding logo once and saves its local path in brand preferences.
 * countLogoDownloads counts 0 or 1 pending downloads with the same skip test as the download, so
 * progress totals and actual fetches agree.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BrandImageFetcher;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class CoBrandingLogoDownloader {

    static CompletableSource downloadCoBrandingLogo(final ConsultationModeUnit.DownloadCallback callback) {
        ConsultationModeUnit.log("Test_Log","start download co branding logo");
        String logoUrl = ConsultationModeUnit.getBrandSetting().getCoBrandingLogoUrl();
        // Completes at once, without error, when the brand has no logo URL or a logo path is
        // already saved.
        if (TextUtils.isEmpty(logoUrl) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getCoBrandingLogoPath())) {
            ConsultationModeUnit.log("Test_Log","download co branding logo error");
            return io.reactivex.Completable.complete();
        }
        return BrandImageFetcher.fetchBrandLogo(logoUrl)
                .doOnError(error -> ConsultationModeUnit.logError("Test_Log","download co branding logo failed", error))
                .doOnSuccess(path -> {
                    callback.onDownloaded();
                    QuickLaunchPreferenceHelper.BrandPreference.setCoBrandingLogoPath(path);
                })
                .ignoreElement()
                .doFinally(
                        () -> ConsultationModeUnit.log("Test_Log","download co branding logo finish")
                );
    }

    /**
     * Uses the same two conditions as downloadCoBrandingLogo, so the count is 1 exactly when that
     * method would fetch.
     */
    static Single<Integer> countLogoDownloads() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getCoBrandingLogoUrl())
                || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getCoBrandingLogoPath())) {
            ConsultationModeUnit.log("Test_Log","return co branding logo download count 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log","return co branding logo download count 1");
        return Single.just(1);
    }
}
