/*
 * Downloads the brand watermark image once and saves its local path in brand preferences.
 * countWatermarkDownloads reports 0 or 1 pending downloads with the same skip test, so progress
 * totals match what downloadWatermark actually fetches. A debug trace section spans each download
 * attempt.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BrandImageFetcher;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

final class BrandWatermarkDownloader {

    static CompletableSource downloadWatermark(final ConsultationModeUnit.DownloadCallback callback) {
        final DebugTrace.TraceSection traceSection = DebugTrace.start("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        // Skips when a watermark path is already saved or the brand has no watermark URL; the
        // trace section is closed here because no doFinally is attached on this path.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getWatermarkPath())
                || TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())) {
            ConsultationModeUnit.log("Test_Log","no watermark");
            traceSection.close();
            return io.reactivex.Completable.complete();
        }
        ConsultationModeUnit.log("Test_Log","start download watermark");
        return BrandImageFetcher.fetchBrandWatermark(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())
                .doOnError(error -> ConsultationModeUnit.logError("Test_Log","download watermark failed", error))
                .doFinally(() -> {
                    ConsultationModeUnit.log("Test_Log","download watermark finish");
                    traceSection.close();
                })
                .doOnSuccess(path -> {
                    callback.onDownloaded();
                    QuickLaunchPreferenceHelper.BrandPreference.setWatermarkPath(path);
                })
                .ignoreElement();
    }

    /**
     * Returns 1 only when no watermark path is saved and a URL exists, mirroring the skip test in
     * downloadWatermark.
     */
    static Single<Integer> countWatermarkDownloads() {
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getWatermarkPath())
                || TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getWatermarkUrl())) {
            ConsultationModeUnit.log("Test_Log","No watermark create watermark count single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log","Has watermark create watermark count single with value 1");
        return Single.just(1);
    }
}
