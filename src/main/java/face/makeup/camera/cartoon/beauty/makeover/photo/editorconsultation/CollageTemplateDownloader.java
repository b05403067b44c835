/*
 * Fetches, checks and counts the brand's collage templates. downloadCollagePage bridges the
 * listener-based CollageTemplateRequest.downloadCollages into a Completable through a
 * PublishSubject that CollageDownloadListener terminates. The other methods wrap
 * CollageTemplateSource lookups or template requests in Rx types. checkCollageUpdates compares the
 * brand setting's last-modified date with the cached one, and countCollageDownloads reports how
 * many templates a download involves. CollageSourceChain builds the brand's local collage list,
 * optionally narrowed by one of two allow lists through GuidPredicate.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource;

import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class CollageTemplateDownloader {

    /**
     * Fails with an error when the brand id is empty. The download starts as soon as this method
     * is called, not on subscription. A PublishSubject still hands its terminal event to
     * subscribers that arrive after termination, so a listener that fires early does not leave the
     * Completable hanging.
     */
    public static io.reactivex.Completable downloadCollagePage(final ConsultationModeUnit.DownloadCallback callback) {
        String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.log("Test_Log","download collage error, brand id is empty");
            return io.reactivex.Completable.error(new RuntimeException("brand id should not be empty"));
        }
        final PublishSubject subject = PublishSubject.create();
        ConsultationModeUnit.log("Test_Log","start download collage page");
        // Uses the default SKU id and an empty string, the same pair checkCollageUpdates uses when
        // reading the cached last-modified date.
        CollageTemplateRequest.downloadCollages(
                SkuDefaults.DEFAULT.getId(),
                "",
                brandId,
                new CollageDownloadListener(
                        subject,
                        brandId
                )
        );
        // The callback hears of the download once the listener completes the subject.
        return io.reactivex.Completable.fromObservable(subject).doOnComplete(callback::onDownloaded)
                .doOnError(error -> ConsultationModeUnit.logError("Test_Log","download collage page failed", error))
                .doFinally(
                        () -> ConsultationModeUnit.log("Test_Log","download collage page finish")
                );
    }

    /**
     * Looks up the given GUIDs in the local collage source when subscribed; a null or empty result
     * becomes an error instead of an empty list. The map ignores its argument and reads the
     * captured guids, which is the same list.
     */
    public static Single<List<CollageTemplateSource.Template>> downloadCollagesByGuids(final List<String> guids) {
        return Single.just(guids).map(new Function<List<String>, List<CollageTemplateSource.Template>>() {
            @Override
            public List<CollageTemplateSource.Template> apply(List<String> list) throws Exception {
                List<CollageTemplateSource.Template> collages = CollageTemplateSource.getInstance().getCollagesByGuids(guids);
                if (CollectionUtils.isEmpty(collages)) {
                    throw new RuntimeException("collages doesn't exists");
                } else {
                    return collages;
                }
            }
        });
    }

    /**
     * An empty brand id errors at once; otherwise returns CollageTemplateSource's update
     * Completable for the default SKU id and the brand.
     */
    public static io.reactivex.Completable downloadCollagePages() {
        String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return io.reactivex.Completable.error(
                    new RuntimeException("brand id should not be empty")
            );
        }
        return CollageTemplateSource.getInstance().updateCollages(
                SkuDefaults.DEFAULT.getId(),
                brandId
        );
    }

    /**
     * The brand id is checked at call time, but both dates are read only when the Single is
     * subscribed.
     */
    public static SingleSource<Boolean> checkCollageUpdates() {
        final long defaultTimestamp = SkuDefaults.DEFAULT.getId();
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.log("Test_Log","no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }
        ConsultationModeUnit.log("Test_Log","start check for collage update");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ConsultationModeUnit.log("Test_Log","start check collage last modified");
                long settingDate = ConsultationModeUnit.getBrandSetting().getCollageLastModified();
                long cachedDate = CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModified(defaultTimestamp, "", brandId);
                // Only a strictly newer date counts as an update: setting 200 against cached 150
                // gives true, while equal dates of 150 give false.
                return settingDate > cachedDate;
            }
        });
    }

    /**
     * The count is the size of the template collection returned by whichever request is chosen.
     */
    static Single<Integer> countCollageDownloads() {
        ConsultationModeUnit.log("Test_Log","Start create collage download count single");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ConsultationModeUnit.log("Test_Log","Start check if brand has collages");
                // Collage GUIDs from the setting are used only when collages are enabled in
                // preferences and the GUID list is non-empty; otherwise the brand-based request is
                // sent instead.
                return QuickLaunchPreferenceHelper.BrandPreference.isCollageEnabled()
                        && !CollectionUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getCollageGuids());
            }
        })
                .flatMap(
                        new Function<Boolean, SingleSource<Collection<TemplateInfo>>>() {
                            @Override
                            public SingleSource<Collection<TemplateInfo>> apply(Boolean hasCollageIds) throws Exception {
                                // The brand id is read at subscription time, not when
                                // countCollageDownloads is called.
                                final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
                                if (hasCollageIds) {
                                    ConsultationModeUnit.log("Test_Log","Start get collage metadata from collage id in setting");
                                    return new CollageTemplateRequest.GuidsRequest(ConsultationModeUnit.getBrandSetting().getCollageGuids(), brandId).send();
                                } else {
                                    ConsultationModeUnit.log("Test_Log","Start get collage metadata from brand Id");
                                    return new CollageTemplateRequest.BrandRequest(
                                            0,
                                            SkuDefaults.DEFAULT.getId(),
                                            "",
                                            brandId
                                    ).send();
                                }
                            }
                        }
                )
                .flatMap(
                        new Function<Collection<TemplateInfo>, SingleSource<Integer>>() {
                            @Override
                            public SingleSource<Integer> apply(Collection<TemplateInfo> collection) throws Exception {
                                ConsultationModeUnit.log("Test_Log","Return collage download count");
                                return Single.just(collection.size());
                            }
                        });
    }

    /**
     * Chain to fetch collage sources by its brand and then filters it by an allowed list.
     * Without an allow list every collage passes.
     */
    public static final class CollageSourceChain {
        /**
         * Null means no filtering. Each use method overwrites it, so when both are called only the
         * last one applies.
         */
        private io.reactivex.functions.Predicate<CollageTemplateSource.Template> filter;

        /**
         * The allow list is read from the brand setting at this call, not when the source is built
         * or subscribed.
         */
        public CollageSourceChain useBrandAllowList() {
            filter = CollectionUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandCollageAllowList())
                    ? null
                    : new GuidPredicate(ConsultationModeUnit.getBrandSetting().getBrandCollageAllowList());
            return this;
        }

        public CollageSourceChain useGuidAllowList() {
            filter = CollectionUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getGuidCollageAllowList())
                    ? null
                    : new GuidPredicate(ConsultationModeUnit.getBrandSetting().getGuidCollageAllowList());
            return this;
        }

        /**
         * The brand id is read when this method runs, while the collage lookup, filtering and list
         * building happen on subscription. The filter field is read per element at that time, so a
         * use call made between building and subscribing still takes effect. A brand with no
         * collages ends in an error, while collages that are all filtered out give an empty list.
         */
        public Single<List<CollageTemplateSource.Template>> buildCollageSource() {
            final CollageSourceChain chain = this;
            return io.reactivex.Observable.just(
                    ConsultationModeUnit.getBrandSetting()
                            .getBrandId())
                    .concatMap(
                            new Function<String, ObservableSource<CollageTemplateSource.Template>>() {
                                @Override
                                public ObservableSource<CollageTemplateSource.Template> apply(String brand) throws Exception {
                                    return fetchCollages(brand);
                                }
                            }
                    )
                    .filter(
                            new io.reactivex.functions.Predicate<CollageTemplateSource.Template>() {
                                @Override
                                public boolean test(CollageTemplateSource.Template source) throws Exception {
                                    return chain.passesFilter(source);
                                }
                            }
                    )
                    .toList();
        }

        /**
         * Uses the default SKU id and throws when the brand has no local collages, which concatMap
         * turns into the error of the whole chain.
         */
        private static ObservableSource fetchCollages(String brandId) throws Exception {
            List<CollageTemplateSource.Template> sources = CollageTemplateSource.getInstance().getCollages(
                    Long.valueOf(SkuDefaults.DEFAULT.getId()),
                    brandId
            );
            if (CollectionUtils.isEmpty(sources)) {
                throw new RuntimeException("collages doesn't exists");
            } else {
                return io.reactivex.Observable.fromIterable(sources);
            }
        }

        private boolean passesFilter(CollageTemplateSource.Template source) throws Exception {
            return filter == null || filter.test(source);
        }
    }

    /**
     * Turns the single result callback into the subject's terminal event; guid and title are not
     * used.
     */
    private static final class CollageDownloadListener implements CollageTemplateRequest.DownloadListener {
        private final io.reactivex.subjects.Subject<Object> subject;
        private final String brandId;

        private CollageDownloadListener(
                io.reactivex.subjects.Subject<Object> subject,
                String brandId) {
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onDownloadResult(long guid, String title, CollageTemplateRequest.DownloadStatus result) {
            // Completable.fromObservable drops the brandId emitted by onNext; only the completion
            // or the error reaches subscribers.
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Adapts a Guava membership predicate to RxJava's Predicate, keeping a template only when its
     * guid is in the given collection.
     */
    private static final class GuidPredicate implements io.reactivex.functions.Predicate<CollageTemplateSource.Template> {
        private final Predicate<String> guids;

        private GuidPredicate(Collection<String> guids) {
            this.guids = Predicates.in(guids);
        }

        @Override
        public boolean test(CollageTemplateSource.Template source) throws Exception {
            return guids.apply(source.guid);
        }
    }
}
