/*
 * Starts a banner download for the current brand and reports its end through a Completable built
 * on a serialized PublishSubject. The request calls back into BannerDownloadCallback. Each
 * finished download forwards onProgress to the consultation callback, a finished query completes
 * the subject, and an error fails it. deleteBanners applies the same brand-id check before
 * removing stored banners. getBannerCount queries the stored count on the io scheduler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Objects;

public final class ConsultationBannerUnit {

    public static io.reactivex.Completable downloadBanners(ConsultationModeUnit.ConsultationCallback consultationCallback) {
        ConsultationModeUnit.log("Test_Log", "start download banner");
        // A missing brand id fails at once with an error Completable, so no request is sent.
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandId())) {
            ConsultationModeUnit.log("Test_Log", "download banner error, brand id is empty");
            return io.reactivex.Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }

        // toSerialized lets the request's callbacks arrive on different threads without their
        // onError and onComplete calls overlapping on the subject.
        Subject<Integer> progressSubject = PublishSubject.<Integer>create().toSerialized();
        // The request starts when this method runs, not on subscription, and a PublishSubject
        // replays nothing, so only terminal events after subscription reach the returned
        // Completable.
        LauncherBannerRequest.requestBanners(null,
                new BannerDownloadCallback(progressSubject, consultationCallback),
                LauncherBannerRequest.RefreshCallback.EMPTY);
        // fromObservable ignores emitted items and mirrors only completion or error; on completion
        // onProgress is called once more, after the calls made per finished download.
        return io.reactivex.Completable.fromObservable(progressSubject)
                .doOnComplete(consultationCallback::onProgress)
                .doOnError(ConsultationBannerUnit::logBannerError)
                .doFinally(ConsultationBannerUnit::logBannerFinish);
    }

    private static void logBannerError(Throwable t) throws Exception {
        ConsultationModeUnit.log("Test_Log", "download banner failed", t);
    }

    private static void logBannerFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download banner finish");
    }

    /**
     * The deletion runs inside fromRunnable, so nothing is removed until the returned Completable
     * is subscribed.
     */
    public static io.reactivex.Completable deleteBanners() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandId())) {
            return io.reactivex.Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }

        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.delete();
            }
        });

    }

    static Single<Integer> getBannerCount() {
        return LauncherBannerRequest.queryDownloadCount().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Adapts the request's callback interface onto the subject and the consultation callback; the
     * constructor rejects a null for either with NullPointerException.
     */
    private static final class BannerDownloadCallback implements LauncherBannerRequest.BannerCallback {

        private final Subject<Integer> progressSubject;
        private final ConsultationModeUnit.ConsultationCallback consultationCallback;

        private BannerDownloadCallback(Subject<Integer> progressSubject, ConsultationModeUnit.ConsultationCallback consultationCallback) {
            this.progressSubject = Objects.requireNonNull(progressSubject);
            this.consultationCallback = Objects.requireNonNull(consultationCallback);
        }

        @Override
        public void onError(Throwable error) {
            progressSubject.onError(error);
        }

        @Override
        public void onDownloadFinished() {
            consultationCallback.onProgress();
        }

        @Override
        public void onQueryFinished() {
            // Completing the subject is what ends the Completable returned by downloadBanners;
            // onDownloadFinished only reports progress.
            progressSubject.onComplete();
        }
    }
}
