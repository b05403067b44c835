// Stand-in for the app's ad controller; the ad service is not rebuilt, so it shows no ad and reports none loaded.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.AdWrapper;
import com.pfAD.PFADInitParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and shows the ad of a placement into a container. Without an ad service every request
 * ends with nothing loaded: listeners are told of the failure and the containers stay empty.
 */
public class AdController {
    public enum AnimationType {
        NONE,
        FADE_IN
    }

    private final AdWrapper wrapper = new AdWrapper();
    private final List<AdHolder> holders = new ArrayList<>();
    private AdCallbacks.AdStatusListener statusListener;
    private PFADInitParam param;
    private AnimationType animationType = AnimationType.NONE;
    private View container;
    private boolean destroyed;

    public AdController() {
    }

    // ---- static ----

    /** Ads are off: there is no ad service. */
    public static boolean isAdEnabled() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isAdCached() {
        return false;
    }

    public static boolean isAdAvailable(String adUnitId) {
        return false;
    }

    /** The placement's ad unit; empty, as no ad service lists any. */
    public static AdCallbacks.AdUnitInfo getAdUnit(String placement) {
        return new AdCallbacks.AdUnitInfo(0, "", "");
    }

    /** The placement's ids as the ad test page lists them: the placement's own id, with no ad network behind it. */
    public static AdCallbacks.AdInfo getAdInfo(String placement) {
        return new AdCallbacks.AdInfo("", "", "", placement, "none");
    }

    /** The shared controller of an activity's native ads; none without an ad service. */
    public static AdController getInstance(Activity activity) {
        return null;
    }

    /** A controller for a page's ad, or null when ads are off. */
    public static AdController create(Activity activity) {
        return isEnabled() ? new AdController() : null;
    }

    /** Preloads the leave-app ad; nothing is loaded, so the callback is not run. */
    public static void preloadLeaveAd(Runnable onLoaded) {
    }

    // ---- setup ----

    public void init(Activity activity, AdCallbacks.AdStatusListener listener, PFADInitParam param, boolean autoLoad) {
        this.statusListener = listener;
        this.param = param;
        if (autoLoad) {
            loadAd();
        }
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void addAdListener(AdHolder holder) {
        if (holder != null && !holders.contains(holder)) {
            holders.add(holder);
        }
    }

    public void register(AdHolder holder) {
        addAdListener(holder);
    }

    public void unregister(Activity activity) {
        holders.clear();
    }

    public void setAdHolder(AdHolder holder) {
        addAdListener(holder);
    }

    public void setHolder(AdHolder holder) {
        addAdListener(holder);
    }

    public void setForceReload(boolean forceReload) {
    }

    // ---- containers ----

    public void setContainer(View container, int viewId) {
        this.container = container;
    }

    public void setAdContainer(View container, View panel, int panelId) {
        this.container = container;
    }

    public void attachToContainer(View container, int viewId) {
        this.container = container;
    }

    public View getAdContainer() {
        return container;
    }

    public AdWrapper getAdWrapper() {
        return wrapper;
    }

    public AdWrapper getAdHolder() {
        return wrapper;
    }

    // ---- loading and showing ----

    /** Requests the ad; the request ends at once with nothing loaded. */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        if (statusListener != null) {
            statusListener.onAdStatusChanged(false);
        }
        for (AdHolder holder : new ArrayList<>(holders)) {
            holder.onAdFailed();
        }
    }

    public void loadAd(AdCallbacks.AdStatusListener listener, String tag, Activity activity) {
        if (listener != null) {
            listener.onAdStatusChanged(false);
        }
    }

    public void load(AdHolder holder) {
        addAdListener(holder);
        loadAd();
    }

    /** Shows the loaded ad; there is none, so the holder is told it failed. */
    public void showAd(AdHolder holder) {
        if (holder != null) {
            holder.onAdFailed();
        }
    }

    public void showInto(ViewGroup container, int viewId) {
        this.container = container;
    }

    public void show() {
    }

    public void update() {
    }

    public void clear() {
        holders.clear();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        holders.clear();
        statusListener = null;
        container = null;
    }

    public void destroy(Activity activity) {
        destroy();
    }
}
