/*
 * Downloads the brand's customer logos and sku series logos, and stores each id-to-local-path map
 * as a serialized string in brand preferences. A non-empty stored string in either preference
 * marks that download as done, so downloadCustomerLogos, downloadSkuSeriesLogos and
 * getCustomerLogoCount check it first and return early. Futures from CustomerLogoFetcher get
 * FutureHelper callbacks that persist the map on success. They are then wrapped as Completables
 * subscribed on the io scheduler. deleteCustomerLogos clears the customer info cache and the
 * series files, then empties the series preference so a later download runs again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CustomerLogoFetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.CacheProviders;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

import java.io.File;
import java.util.Collection;
import java.util.List;

public final class ConsultationCustomerLogoUnit {

    /**
     * Fetches customer logos once and stores their local paths in preferences. The trace section
     * opened here is closed on the early returns or by the download callback's onFinish.
     */
    static CompletableSource downloadCustomerLogos(ConsultationModeUnit.ConsultationCallback consultationCallback) {

        final DebugTrace.TraceSection traceSection = DebugTrace.begin("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A non-empty stored path string means the logos were already downloaded, so the work
        // completes immediately.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getCustomerLogoPaths())) {

            ConsultationModeUnit.log("Test_Log", "no customer logo");
            traceSection.close();
            return io.reactivex.Completable.complete();
        }

        List<CustomerInfo> customerInfo = ConsultationModeUnit.getBrandSetting().getCustomerInfoList();
        // An empty customer list also completes immediately, without starting any download.
        if (customerInfo.isEmpty()) {
            ConsultationModeUnit.log("Test_Log", "no customer logo");
            traceSection.close();
            return io.reactivex.Completable.complete();
        }

        ConsultationModeUnit.log("Test_Log", "start download customer logo");
        // fromFuture waits for the future to finish, which is why the Completable is subscribed on
        // the io scheduler. It completes or fails with the future that FutureHelper.addCallback
        // returns, and the callback only stores or logs.
        return io.reactivex.Completable.fromFuture(FutureHelper.addCallback(CustomerLogoFetcher.downloadLogos(CustomerLogoFetcher.Type.CONSULTATION, customerInfo, consultationCallback), new FileDownloadCallback<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
                storeLogoPaths(idLocalPathMap);
            }

            // The serialized map becomes the marker string checked at the start of
            // downloadCustomerLogos and getCustomerLogoCount.
            public void storeLogoPaths(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
                QuickLaunchPreferenceHelper.BrandPreference.setCustomerLogoPaths(CustomerLogoFetcher.serializeIdLocalPathMap(idLocalPathMap));
            }

            @Override
            public void onFailure(Throwable t) {
                ConsultationModeUnit.log("Test_Log", "download customer logo failed", t);
            }

            @Override
            public void onFinish() {
                ConsultationModeUnit.log("Test_Log", "download customer logo finish");
                traceSection.close();
            }
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }


    /**
     * Downloads the sku series logos of the customers of the given skus and stores their local paths.
     * @param itemMetadata the skus whose customer information is fetched
     * @return the download as a completable
     */
    public static io.reactivex.Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> itemMetadata) {
        // Each response emitted by fetchCustomerLogos becomes a series-logo download;
        // flatMapCompletable completes once all of them have completed.
        return CustomerLogoFetcher.fetchCustomerLogos(itemMetadata).flatMapCompletable(new io.reactivex.functions.Function<GetCustomerInfoResponse, CompletableSource>() {
            @Override
            public CompletableSource apply(GetCustomerInfoResponse response) throws Exception {
                return downloadSeriesLogos(response);
            }


            public CompletableSource downloadSeriesLogos(GetCustomerInfoResponse response) throws Exception {
                // The stored series path string is read for each response, so once a map has been
                // stored, later responses complete without downloading.
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getSkuSeriesLogoPaths())) {

                    return io.reactivex.Completable.complete();
                }

                // A null response completes without downloading, and so does a response with no
                // customers.
                if (response == null) {
                    ConsultationModeUnit.log("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                    return io.reactivex.Completable.complete();

                }
                Collection<CustomerInfo2> customers = response.getCustomers();
                if (customers.isEmpty()) {
                    return io.reactivex.Completable.complete();

                }

                // onFailure does nothing here, so a failed series download writes no log and
                // stores no paths.
                return io.reactivex.Completable.fromFuture(FutureHelper.addCallback(CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, customers), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                    @Override
                    public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap idLocalPathMap) {
                        storeSeriesPaths(idLocalPathMap);
                    }

                    public void storeSeriesPaths(CustomerLogoFetcher.SkuSeriesIdLocalPathMap idLocalPathMap) {


                        // A null map stores nothing, which leaves the preference empty so a later
                        // call downloads again.
                        if (idLocalPathMap != null) {

                            QuickLaunchPreferenceHelper.BrandPreference.setSkuSeriesLogoPaths(CustomerLogoFetcher.serializeSkuSeriesIdLocalPathMap(idLocalPathMap));

                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    static Single<Integer> getCustomerLogoCount() {

        // With logo paths already stored the count is 0, since nothing is left to download.
        // Otherwise it is the number of customers in the brand setting, e.g. three CustomerInfo
        // entries give 3.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getCustomerLogoPaths())) {

            ConsultationModeUnit.log("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(0);
        }

        ConsultationModeUnit.log("Test_Log", "Has local image mapping create customer logo count single with value");
        List<CustomerInfo> customerInfo = ConsultationModeUnit.getBrandSetting().getCustomerInfoList();
        return Single.just(customerInfo.size());


    }

    /**
     * Deletes the customer info cache and the downloaded sku series logo files.
     *
     * @return the deletion as a completable
     */
    static io.reactivex.Completable deleteCustomerLogos() {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The customer info cache is cleared on every run, even when no series paths are
                // stored.
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.BrandPreference.getSkuSeriesLogoPaths())) {

                    // Deserializes the stored map and deletes each listed file that still exists;
                    // the result of delete is ignored.
                    for (String path : CustomerLogoFetcher.deserializeSkuSeriesIdLocalPathMap(QuickLaunchPreferenceHelper.BrandPreference.getSkuSeriesLogoPaths()).values()) {
                        final File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Emptying the preference removes the marker, so downloadSkuSeriesLogos will
                    // fetch the series logos again.
                    QuickLaunchPreferenceHelper.BrandPreference.setSkuSeriesLogoPaths("");
                }
            }
        });
    }

}
