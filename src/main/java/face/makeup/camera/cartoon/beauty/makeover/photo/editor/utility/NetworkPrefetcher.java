/*
 * Starts a request for the color code and stores the result in ColorCodeHolder on the main thread.
 * On any error an empty string is stored instead, so the holder is set in either case. Nothing is
 * returned, so the caller can't wait for or cancel the request.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.pf.ymk.model.ColorCodeHolder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ColorResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

public class NetworkPrefetcher {
    public static void prefetch() {
        new NetworkCache.ColorTask().works()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<ColorResponse>() {
                    @Override
                    public void onSuccess(ColorResponse colorResponse) {
                        ColorCodeHolder.setColorCode(colorResponse.getColorCode());
                    }

                    @Override
                    public void onError(Throwable t) {
                        ColorCodeHolder.setColorCode("");
                    }
                });
    }
}
