/*
 * Holds one shared list of product guids filled from a network request. fetchProducts starts the
 * request and, on the main thread, replaces the list on success. On error it only logs and keeps
 * whatever list was there. getProducts returns an empty list until a fetch succeeds.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.Collections;
import java.util.List;

public class PerfectColorProductHelper {
    private List<String> products = Collections.emptyList();

    private PerfectColorProductHelper() {

    }

    public static PerfectColorProductHelper getInstance() {
        return PerfectColorInstanceHolder.instance;
    }

    private static class PerfectColorInstanceHolder {
        /**
         * The holder class is loaded on the first getInstance call, and that is when the single
         * instance is created.
         */
        private static final PerfectColorProductHelper instance = new PerfectColorProductHelper();
    }

    public void fetchProducts() {
        new NetworkCache.GuidListTask().works()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<GuidListResponse>() {
                    @Override
                    public void onSuccess(GuidListResponse guidListResponse) {
                        setProducts(guidListResponse.getGuids());
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + t);
                    }
                });
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        // Returns the stored list itself, not a copy.
        return products;
    }
}
