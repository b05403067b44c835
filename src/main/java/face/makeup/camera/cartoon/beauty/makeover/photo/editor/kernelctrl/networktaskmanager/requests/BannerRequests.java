/*
 * Builds banner-fetch requests and parses their replies with Gson into CategoryListResponse.
 * getBannerTask pairs a request with that converter through NetworkCache, and createRequest defers
 * buildRequest until the provider is invoked. The static sequenceNumber and lastSequenceTime are
 * shared by all calls, and every build of a launcher-banner request advances the counter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BannerRequests {
    public static final Gson gson = new GsonBuilder().create();
    /**
     * Holds the next sequence value for launcher-banner requests. It starts at 0, and buildRequest
     * resets it to 0 once a day has passed since lastSequenceTime.
     */
    public static AtomicInteger sequenceNumber = new AtomicInteger(0);
    /**
     * Wall-clock time of the last launcher-banner build. The value 0 means none has happened yet,
     * and in that case the reset check is skipped.
     */
    private static long lastSequenceTime = 0;
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    static ResponseConverter<CategoryListResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(gson,
                new com.google.gson.reflect.TypeToken<CategoryListResponse>() {});
    }

    public static RequestTask.Builder<CategoryListResponse> getBannerTask(BannerUtils.BannerAdUnitType type) {
        // Empty item and brand IDs make buildRequest leave out adUnitItemID and brandId.
        return NetworkCache.createTask(createRequest(type, "", ""), BannerRequests.createResponseConverter());
    }

    static RequestProvider createRequest(
            BannerUtils.BannerAdUnitType type,
            String adUnitItemId,
            String brandId
    ) {
        // The lambda runs buildRequest each time it is invoked. For the launcher banner, each
        // invocation therefore uses up a new sequence number and moves lastSequenceTime forward.
        return () -> buildRequest(type, adUnitItemId, brandId);
    }

    private static RequestBuilder buildRequest(BannerUtils.BannerAdUnitType type, String adUnitItemId,
                          String brandId) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getBannerUrl());
        YMKNetworkAPI.addBaseParams(request);

        for (String adUnitId : type.getAdUnitIds()) {
            request.addParam("adUnitIDs", adUnitId);
        }

        if (!TextUtils.isEmpty(adUnitItemId)) {
            request.addParam("adUnitItemID", adUnitItemId);
        }

        if (!TextUtils.isEmpty(brandId)) {
            request.addParam("brandId", brandId);
        }

        request.addParam("contentVer", "7.0");
        request.addParam("appVersion", Value.getAppVersion());

        if(type == BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // Restart the launcher banner sequence once a day has passed since the last request
            if (lastSequenceTime != 0 && System.currentTimeMillis() - lastSequenceTime >= ONE_DAY_MILLIS) {
                sequenceNumber.set(0);
            }

            // getAndIncrement returns the value sent in this request and stores the next one.
            // Example: the last build was at 10:00 and this one runs at 10:00 the next day or
            // later, so the counter resets, this request sends sequence 0, and 1 is left for the
            // following build.
            Integer sequence = sequenceNumber.getAndIncrement( );

            Log.debug("GetBanner", "GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequence);

            request.addParam("sequence", sequence);
            lastSequenceTime = System.currentTimeMillis();
        }

        request.addParam("umaId", UMAUniqueID.get(AppContext.get()));

        AppIdentity.addCountry(request, "country");

        return request;
    }
}
