/*
 * Downloads customer and product-series logo images, keeps the downloaded file paths in
 * process-wide static maps, and converts those maps to and from a "key|value,key|value" string for
 * storage. Callers choose a GENERAL or CONSULTATION variant through the Type or SkuSeriesType
 * enums, and each variant points at its own download folder and maps. The download methods start
 * one request per entry and complete a Guava future with the shared map once the count of finished
 * requests reaches the collection size. The path lookups read the in-memory map and fall back to
 * parsing a stored string when that map is empty. fetchCustomerLogos is separate: it gathers
 * customer ids from SKU metadata and fetches their customer info through the network cache.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.Downloaders;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomerLogoFetcher
{
    /**
     * Static, so entries persist for the process lifetime and accumulate across calls; the enum
     * constants below hold references to these instances rather than copies.
     */
    private static final IdLocalPathMap generalIdPaths = new IdLocalPathMap();
    private static final IdLocalPathMap consultationIdPaths = new IdLocalPathMap();

    /**
     * Series URL maps record the source image URL per series key, while the path maps record where
     * each file was saved.
     */
    private static final SkuSeriesIdImageUrlMap generalSeriesUrls = new SkuSeriesIdImageUrlMap();
    private static final SkuSeriesIdImageUrlMap consultationSeriesUrls = new SkuSeriesIdImageUrlMap();
    private static final SkuSeriesIdLocalPathMap generalSeriesPaths = new SkuSeriesIdLocalPathMap();
    private static final SkuSeriesIdLocalPathMap consultationSeriesPaths = new SkuSeriesIdLocalPathMap();

    /**
     * Binds each variant to its download folder name and its in-memory id-to-path map.
     */
    public enum Type {
        GENERAL("customer_info",generalIdPaths),
        CONSULTATION("consultation_customer",consultationIdPaths);
        private final String downloadFolder;
        private final IdLocalPathMap map;
        Type(String downloadFolder, IdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.map = map;
        }
    }

    /**
     * Adds a URL map, and per-constant saveUrlMap persistence: GENERAL writes through
     * PreferenceHelper, CONSULTATION through the brand quick-launch preferences.
     */
    public enum SkuSeriesType {
        GENERAL("series_customer_info",generalSeriesUrls,generalSeriesPaths) {
            @Override
            public void saveUrlMap(SkuSeriesIdImageUrlMap map) {
                PreferenceHelper.setSeriesCustomerUrls(serializeSkuSeriesIdImageUrlMap(map));
            }
        },
        CONSULTATION("series_consultation_customer",consultationSeriesUrls,consultationSeriesPaths) {
            @Override
            public void saveUrlMap(SkuSeriesIdImageUrlMap map) {
                QuickLaunchPreferenceHelper.BrandPreference.setSeriesCustomerUrls(serializeSkuSeriesIdImageUrlMap(map));
            }
        };
        private final String downloadFolder;
        private final SkuSeriesIdImageUrlMap urlMap;
        private final SkuSeriesIdLocalPathMap map;
        SkuSeriesType(String downloadFolder, SkuSeriesIdImageUrlMap urlMap, SkuSeriesIdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.urlMap = urlMap;
            this.map = map;
        }
        public abstract void saveUrlMap(SkuSeriesIdImageUrlMap map);
    }



    /**
     * The returned future completes with type.map itself, which also holds entries from earlier
     * calls.
     */
    public static ListenableFuture<IdLocalPathMap> downloadLogos(final Type type, final Collection<CustomerInfo> customerInfoList, final ConsultationModeUnit.LogoDownloadCallback callback) {
        final SettableFuture<IdLocalPathMap> future = SettableFuture.create();
        // A one-element array lets the anonymous Action change the count while the captured
        // variable stays final.
        final int[] counter = {0};
        for (final CustomerInfo customerInfo : customerInfoList) {
            YMKNetworkAPI.CustomerLogoRequest getCustomerLogoApi = new YMKNetworkAPI.CustomerLogoRequest(customerInfo.id, type.downloadFolder, URI.create(customerInfo.imageUrl));
            new Downloaders.CustomerLogoDownloader(getCustomerLogoApi)
                .download().doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally runs after success, error or disposal, so failed downloads
                        // also count. It runs after the downstream handlers return, so the put
                        // below happens first and the last path is already in the map when the
                        // future is set; with three logos the future completes on the third
                        // finish, whatever each outcome was.
                        counter[0]++;
                        if(counter[0] == customerInfoList.size()) {
                            future.set(type.map);
                        }
                    }
                })
                .doOnSuccess(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        // Runs once per successful file, before the subscriber stores the path.
                        callback.onLogoDownloaded();
                    }
            }).subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        Log.logDebug("CustomerLogoFetcher", "download#success, id:" + customerInfo.id + ", path:" + file.getPath());
                        type.map.put(customerInfo.id, file.getPath());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Cancellation is logged without the id; either way no map entry is
                        // written for this logo.
                        if (throwable instanceof CancellationException) {
                            Log.e("CustomerLogoFetcher", "download#cancel");
                        } else {
                            Log.e("CustomerLogoFetcher", "download#error: id = " + customerInfo.id + ", imgURL = " + customerInfo.imageUrl, throwable);
                        }
                    }
                });
            }
        return future;
    }

    /**
     * The stored string is parsed only while the in-memory map is empty, so once any entry exists
     * a different string passed here is ignored; a missing id yields an empty string.
     */
    public static String getImagePath(final Type type, long id, String savePathsString) {
        if (type.map.isEmpty()) {
            type.map.putAll(deserializeIdLocalPathMap(savePathsString));
        }
        if (!(type.map.isEmpty()) && type.map.containsKey(id)) {
                return type.map.get(id);
            }
        Log.e("CustomerLogoFetcher", "can't getImagePath, id:" + id);
        return "";
    }


    // Entries are written as "key|value" and joined with commas.
    public static String serializeIdLocalPathMap(IdLocalPathMap savePathMap){
        // Example: {5 → "/a/5.png", 7 → "/a/7.png"} becomes "5|/a/5.png,7|/a/7.png", in HashMap
        // iteration order. A path containing ',' or '|' would not come back intact through the
        // deserializer.
        String savePathsString = "";
        Set<Long> keySet = savePathMap.keySet();
        for(Long key: keySet){
            if(!savePathsString.isEmpty()){
                savePathsString += ",";
            }
            savePathsString += key + "|" + savePathMap.get(key);
        }
        return savePathsString;
    }

    public static IdLocalPathMap deserializeIdLocalPathMap(String serializedMap){
        // "".split(",") gives one empty element, which then fails the length check below and
        // returns EMPTY. Only comma-only input such as ",," gives length 0, because trailing empty
        // strings are dropped.
        String[] keyPathPairs = serializedMap.split(",");
        if(keyPathPairs.length == 0){
            return IdLocalPathMap.EMPTY;
        }else{
            IdLocalPathMap savePathMap = new IdLocalPathMap();
            for(String keyPathPair:keyPathPairs){
                // The bar is escaped because split takes a regex, where a bare '|' is alternation.
                String[] keyPair = keyPathPair.split("\\|");
                if(keyPair.length < 2){
                    // One malformed pair discards every pair parsed so far.
                    return IdLocalPathMap.EMPTY;
                }
                // A non-numeric key makes Long.parseLong throw NumberFormatException.
                savePathMap.put(Long.parseLong(keyPair[0]),keyPair[1]);
            }
            return savePathMap;
        }
    }

    /**
     * Works like downloadLogos, but with string keys, retries and no per-file callback; it also
     * records each key's source URL in type.urlMap.
     */
    public static ListenableFuture<SkuSeriesIdLocalPathMap> downloadSeriesLogos(final SkuSeriesType type, final Collection<CustomerInfo2> customerInfoList) {
        final SettableFuture<SkuSeriesIdLocalPathMap> future = SettableFuture.create();
        final AtomicInteger counter = new AtomicInteger(0);
        for (final CustomerInfo2 customerInfo : customerInfoList) {
            type.urlMap.put(customerInfo.getKey(),customerInfo.getValue());
            YMKNetworkAPI.SeriesLogoRequest getCustomerLogoApi = new YMKNetworkAPI.SeriesLogoRequest(customerInfo.getKey(), type.downloadFolder, URI.create(customerInfo.getValue()));
            new Downloaders.SeriesLogoDownloader(getCustomerLogoApi)
                .download()
                .retryWhen(CustomerLogoFetcher::retryTransientErrors)
                .doFinally(() -> onSeriesDownloadFinished(counter, customerInfoList, future, type))
                .subscribe(file -> onSeriesFileDownloaded(customerInfo, type, file),
                        throwable -> onSeriesDownloadError(customerInfo, throwable));
        }
        // Runs right after the requests are started, so the URL map is persisted before any
        // download completes.
        type.saveUrlMap(type.urlMap);
        return future;
    }

    // Pairs each error with an attempt index; the error is passed on after the retries run out.
    private static Publisher retryTransientErrors(Flowable<Throwable> errorFlow) throws Exception {
        // zipWith numbers the errors 0 to 3, and decideRetry resubscribes for 0, 1 and 2 and fails
        // on 3. One logo therefore gets up to four attempts, and three failures followed by a
        // success still yield a file.
        return errorFlow.zipWith(Arrays.asList(0, 1, 2, 3), Pair::create).flatMap(pair -> decideRetry(pair));
    }

    /**
     * Emitting any item tells retryWhen to resubscribe; the error ends the download and reaches
     * onSeriesDownloadError.
     */
    private static Publisher decideRetry(Pair<Throwable, Integer> pair) throws Exception {
        return pair.second != null && pair.second < 3 ?
                Flowable.just(0) : Flowable.error(Objects.requireNonNull(pair.first));
    }

    /**
     * The AtomicInteger counts successes and final failures alike; retries do not reach doFinally
     * because it sits after retryWhen.
     */
    private static void onSeriesDownloadFinished(AtomicInteger counter, Collection<CustomerInfo2> customerInfoList, SettableFuture<SkuSeriesIdLocalPathMap> future, SkuSeriesType type) throws Exception {
        if (counter.incrementAndGet() == customerInfoList.size()) {
            Log.logDebug("CustomerLogoFetcher", "finish downloadSeriesLogos set map to future");
            future.set(type.map);
        }
    }

    /**
     * Runs before the doFinally count, so this path is in the map when the future completes.
     */
    private static void onSeriesFileDownloaded(CustomerInfo2 customerInfo, SkuSeriesType type, File file) throws Exception {
        Log.logDebug("CustomerLogoFetcher", "download#success, series customer id:" + customerInfo.getKey() + ", path:" + file.getPath());
        type.map.put(customerInfo.getKey(), file.getPath());
    }

    private static void onSeriesDownloadError(CustomerInfo2 customerInfo, Throwable throwable) throws Exception {
        if (throwable instanceof CancellationException) {
            Log.e("CustomerLogoFetcher", "download#cancel");
        } else {
            Log.e("CustomerLogoFetcher", "download#error: series customer id = " + customerInfo.getKey() + ", imgURL = " + customerInfo.getValue(), throwable);
        }
    }

    /**
     * String-keyed counterpart of getImagePath, with the same fallback order and empty-string
     * result.
     */
    public static String getSkuSeriesImagePath(final SkuSeriesType type, String id, String savePathsString) {
        if (type.map.isEmpty()) {
            type.map.putAll(deserializeSkuSeriesIdLocalPathMap(savePathsString));
        }
        if (!(type.map.isEmpty()) && type.map.containsKey(id)) {
            return type.map.get(id);
        }
        Log.e("CustomerLogoFetcher", "can't getSkuSeriesImagePath, id: " + id);
        return "";
    }


    /**
     * Same "key|value" comma-joined format as serializeIdLocalPathMap.
     */
    public static String serializeSkuSeriesIdLocalPathMap(SkuSeriesIdLocalPathMap savePathMap){
        String savePathsString = "";
        Set<String> keySet = savePathMap.keySet();
        for(String key: keySet){
            if(!savePathsString.isEmpty()){
                savePathsString += ",";
            }
            savePathsString += key + "|" + savePathMap.get(key);
        }
        return savePathsString;
    }

    /**
     * Same parsing rules as deserializeIdLocalPathMap; keys stay strings, so no number parsing can
     * throw.
     */
    public static SkuSeriesIdLocalPathMap deserializeSkuSeriesIdLocalPathMap(String serializedMap){
        String[] keyPathPairs = serializedMap.split(",");
        if(keyPathPairs.length == 0){
            return SkuSeriesIdLocalPathMap.EMPTY;
        }else{
            SkuSeriesIdLocalPathMap savePathMap = new SkuSeriesIdLocalPathMap();
            for(String keyPathPair:keyPathPairs){
                String[] keyPair = keyPathPair.split("\\|");
                if(keyPair.length < 2){
                    return SkuSeriesIdLocalPathMap.EMPTY;
                }
                savePathMap.put(keyPair[0],keyPair[1]);
            }
            return savePathMap;
        }
    }

    /**
     * Produces the string that SkuSeriesType.saveUrlMap stores.
     */
    public static String serializeSkuSeriesIdImageUrlMap(SkuSeriesIdImageUrlMap urlMap){
        String urlString = "";
        Set<String> keySet = urlMap.keySet();
        for(String key: keySet){
            if(!urlString.isEmpty()){
                urlString += ",";
            }
            urlString += key + "|" + urlMap.get(key);
        }
       return urlString;
    }

    /**
     * Reverses serializeSkuSeriesIdImageUrlMap; a URL containing ',' or '|' splits wrongly and can
     * empty the whole result.
     */
    public static SkuSeriesIdImageUrlMap deserializeSkuSeriesIdImageUrlMap(String serializedMap){
        String[] keyUrlPairs = serializedMap.split(",");
        if(keyUrlPairs.length == 0){
            return SkuSeriesIdImageUrlMap.EMPTY;
        }else{
            SkuSeriesIdImageUrlMap urlMap = new SkuSeriesIdImageUrlMap();
            for(String keyUrlPair:keyUrlPairs){
                String[] keyPair = keyUrlPair.split("\\|");
                if(keyPair.length < 2){
                    return SkuSeriesIdImageUrlMap.EMPTY;
                }
                urlMap.put(keyPair[0],keyPair[1]);
            }
            return urlMap;
        }
    }
    
    /**
     * fromCallable postpones scanning skus until subscription, and requireNonNull rejects a null
     * iterable immediately.
     */
    public static io.reactivex.Single<GetCustomerInfoResponse> fetchCustomerLogos(final Iterable<SkuMetadata> skus) {
        Objects.requireNonNull(skus);
        return io.reactivex.Single.fromCallable(new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                Collection<String> customerIds = new HashSet<>();
                for (SkuMetadata metadata : skus) {
                    // The HashSet removes duplicates: ids 12, 12, -1 and null yield just {"12"}.
                    if (metadata.getCustomerId() != null && metadata.getCustomerId() >= 0) {
                        customerIds.add(String.valueOf(metadata.getCustomerId()));
                    }
                }
                return customerIds;
            }
        }).flatMap(new Function<Collection<String>, io.reactivex.SingleSource<GetCustomerInfoResponse>>() {
            @Override
            public io.reactivex.SingleSource<GetCustomerInfoResponse> apply(Collection<String> customerIds) throws Exception {
                // With no usable ids, an empty response is returned without any network request.
                if (CollectionUtils.isEmpty(customerIds)) {
                    return io.reactivex.Single.just(GetCustomerInfoResponse.createEmpty());
                }

                NetworkCache.CustomerInfoTask getCustomerInfoRequestData = new NetworkCache.CustomerInfoTask(customerIds);
                return getCustomerInfoRequestData.fetch();
            }
        });
    }

    /**
     * HashMap subclasses name each map's role; EMPTY is the shared instance that the deserializers
     * return on empty or malformed input.
     */
    public static class IdLocalPathMap extends HashMap<Long,String> {
        public final static IdLocalPathMap EMPTY = new IdLocalPathMap();
    }
    public static class SkuSeriesIdImageUrlMap extends HashMap<String,String> {
        public final static SkuSeriesIdImageUrlMap EMPTY = new SkuSeriesIdImageUrlMap();
    }
    public static class SkuSeriesIdLocalPathMap extends HashMap<String,String> {
        public final static SkuSeriesIdLocalPathMap EMPTY = new SkuSeriesIdLocalPathMap();
    }
}
