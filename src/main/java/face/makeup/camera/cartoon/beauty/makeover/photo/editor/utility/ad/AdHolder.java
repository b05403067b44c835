// Stand-in for the app's ad listener front; the ad service is not rebuilt, so no ad is ever loaded.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad;

/** Receives what happens to an ad: as none is ever loaded, only {@link #onAdFailed()} is called. */
public interface AdHolder extends AdCallbacks.AdStatusListener {
    default void onAdLoaded() {
    }

    default void onAdFailed() {
    }
}
