/*
 * Caches vendor entries for listing brand names. fetchItems only returns the request's Single,
 * delivered on the main thread, and the caller must pass the vendors to setItems before the name
 * lists show them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

public class ProductNameCache {
    /**
     * Empty until setItems is called, so both name lists start empty.
     */
    private List<VendorListResponse.Vendor> items = Collections.emptyList();

    private ProductNameCache() {

    }

    public static ProductNameCache getInstance() {
        return ProductNameInstanceHolder.instance;
    }

    private static class ProductNameInstanceHolder {
        private static final ProductNameCache instance = new ProductNameCache();
    }

    public static io.reactivex.Single<VendorListResponse> fetchItems() {
        return new NetworkCache.VendorListTask().works()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void setItems(List<VendorListResponse.Vendor> items) {
        this.items = items;
    }

    /**
     * Brands without duplicates, in first-seen order; e.g. vendors A, B, A give [A, B].
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (VendorListResponse.Vendor vendor : items) {
            if (!names.contains(vendor.getBrand())) {
                names.add(vendor.getBrand());
            }
        }
        return names;
    }

    /**
     * Brands of luxury vendors only, with duplicates kept; e.g. A, B, luxury A, luxury A give [A,
     * A].
     */
    public List<String> getEnabledNames() {
        List<String> names = new ArrayList<>();
        for (VendorListResponse.Vendor vendor : items) {
            if (vendor.isLuxury()) {
                names.add(vendor.getBrand());
            }
        }
        return names;
    }
}
