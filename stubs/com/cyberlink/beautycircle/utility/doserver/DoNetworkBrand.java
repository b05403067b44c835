// Stand-in for the community module's consultation server API (brands that offer consultations).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcHttp;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Models the consultation brand answers and fetches them through DoHttp and BcHttp, each call
 * handing back a PromisedTask. Both public listBrands overloads build a query map (one keyed by
 * token, one by userId) and share the private listBrands, which parses the brand list page, then
 * fetches the default brand in a second request, then adds each listed brand's onlineBaCount onto
 * onlineCount as parsed. getBrand wraps the single fetched brand in a Result whose status is OK
 * when a brand came back and NOT_FOUND when the fetch gave null; queryBrand is getBrand without
 * products.
 */
public final class DoNetworkBrand {
    private DoNetworkBrand() {
    }

    /** The server's answer: a status and the result. */
    public static class Result<T> {
        public String status;
        public T result;

        public T getResult() {
            return result;
        }

        public T getData() {
            return result;
        }
    }

    /** A brand's name and pictures. */
    public static class BrandInfo {
        public long id;
        public String name;
        public String logoUrl;
        public String avatar;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    /** Settings of a brand that runs its own consultation page. */
    public static class PocInfo {
        public boolean poc;
        public String pocKey;
        public String liveChatUrl;
        public String brandImage;
        public String singleBrandImage;

        public boolean isPoc() {
            return poc;
        }

        public String getPocKey() {
            return pocKey;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }

        public String getBrandImage() {
            return brandImage;
        }

        public String getSingleBrandImage() {
            return singleBrandImage;
        }
    }

    /** A brand that offers consultations, with its advisors and service hours. */
    public static class BrandResult {
        public long brandId;
        public BrandInfo brand;
        public String description;
        public int price;
        public int coinPerMinute;
        public int baCount;
        public int onlineBaCount;
        public String serviceHours;
        public String serviceSchedule;
        public PocInfo pocInfo;

        public long getBrandId() {
            return brandId;
        }

        public BrandInfo getBrand() {
            return brand;
        }

        public BrandInfo getBrandInfo() {
            return brand;
        }

        public String getDescription() {
            return description;
        }

        public int getPrice() {
            return price;
        }

        public int getCoinPerMinute() {
            return coinPerMinute;
        }

        public int getBaCount() {
            return baCount;
        }

        public int getOnlineBaCount() {
            return onlineBaCount;
        }

        public String getServiceHours() {
            return serviceHours;
        }

        public String getServiceSchedule() {
            return serviceSchedule;
        }

        public PocInfo getPocInfo() {
            return pocInfo;
        }
    }

    /** A page of brands, with the default brand and the count of online advisors. */
    public static class ListBrandResult {
        public int onlineCount;
        public BrandResult defaultBrand;
        public ArrayList<BrandResult> results = new ArrayList<>();

        public List<BrandResult> getResults() {
            return results;
        }

        public List<BrandResult> getBrands() {
            return results;
        }

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        public int getOnlineCount() {
            return onlineCount;
        }
    }

    /** A look that a brand offers in consultations. */
    public static class Look {
        public String guid;
        public String name;
        public String imageUrl;

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** The products and looks of a brand. */
    public static class ProductObjects {
        public ArrayList<String> skuGuids = new ArrayList<>();
        public ArrayList<Look> looks = new ArrayList<>();
    }

    public static <P> PromisedTask<P, Void, ListBrandResult> listBrands(String token, long offset, int limit) {
        return listBrands(DoHttp.params("token", token, "offset", offset, "limit", limit));
    }

    public static <P> PromisedTask<P, Void, ListBrandResult> listBrands(Long userId, long offset, int limit) {
        return listBrands(DoHttp.params("userId", userId, "offset", offset, "limit", limit));
    }

    /** The page of brands, the server's default brand (brand/default) and the online advisors of the listed brands. */
    private static <P> PromisedTask<P, Void, ListBrandResult> listBrands(final Map<String, Object> query) {
        return BcHttp.task(() -> {
            ListBrandResult r = BcHttp.parse(BcHttp.get("/api/consult/brand/list", query), ListBrandResult.class);
            r.defaultBrand = DoHttp.getOne("/brand/default", DoHttp.params("isDefault", true), BrandResult.class);
            for (BrandResult b : r.results) {
                r.onlineCount += b.onlineBaCount;
            }
            return r;
        });
    }

    public static <P> PromisedTask<P, Void, Result<BrandResult>> getBrand(final long brandId, final boolean withProducts) {
        return BcHttp.task(() -> {
            Result<BrandResult> r = new Result<>();
            r.result = DoHttp.getOne("/brand/get", DoHttp.params("brandId", brandId, "withProducts", withProducts), BrandResult.class);
            r.status = r.result != null ? "OK" : "NOT_FOUND";
            return r;
        });
    }

    public static <P> PromisedTask<P, Void, Result<BrandResult>> queryBrand(long brandId) {
        return getBrand(brandId, false);
    }

    public static <P> PromisedTask<P, Void, ProductObjects> queryProducts(String brandId, boolean isBa) {
        return DoHttp.get("/brand/products", DoHttp.params("brandId", brandId, "isBa", isBa), ProductObjects.class);
    }
}
