/*
 * Listens to a Custom Tab's navigation events, reporting loading and loaded status through a
 * click-event builder and constructing BrowserLoadEvents timed from startTime. tabShownCount
 * tracks shown events minus hidden ones. The first show registers this callback with the base
 * class, and a return to zero unregisters it. Each hide ends an analytics session one second later
 * on the main thread. onServiceLost drains the counter so sessions left open by a lost connection
 * are ended.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.controller.clflurry.BrowserLoadEvent;
import com.pf.common.customtabs.CustomTabsHelper;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CLFlurryAgentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;

public class TabSessionCallback extends CustomTabsHelper.BaseCallback {
    private final String tag = "BaseCallback";
    /**
     * Bound to the main looper, so the delayed session end always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    /**
     * Set to null after the loaded status is sent, so later navigation events send no further
     * status.
     */
    private YMKClickFeatureRoomPromotionButtonEvent.Builder callback;

    private int tabShownCount;
    /**
     * Latched true by reportOnce, so its onEndSession call happens at most once per instance.
     */
    private boolean reported;

    public TabSessionCallback(YMKClickFeatureRoomPromotionButtonEvent.Builder callback, long startTime) {
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public void onNavigationEvent(int msg, Bundle data) {
        switch (msg) {
            case 1: // page loading
                // A builder already marked LOADING is not sent again, so repeated loading events
                // produce one report.
                if (callback != null && callback.getBrowserStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    callback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    callback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }
                // A startTime of 0 means no load timing, so no BrowserLoadEvent is constructed.
                if (startTime != 0) {
                    new BrowserLoadEvent(BrowserLoadEvent.formatTime(System.currentTimeMillis()), startTime, "loading");
                }
                break;
            case 2: // page loaded
                if (callback != null) {
                    callback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    callback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    callback = null;
                }
                if (startTime != 0) {
                    new BrowserLoadEvent(BrowserLoadEvent.formatTime(System.currentTimeMillis()), startTime, "loaded");
                }
                break;

            case 5: // tab shown
                Log.debug("BaseCallback", "TAB_SHOWN");
                // Only the transition from 0 to 1 registers; a second show before a hide only
                // increments the counter.
                if (++tabShownCount == 1) {
                    registerSession(TabSessionCallback.this);
                }
                CLFlurryAgentHelper.onStartSession(getContext());
                reportOnce();
                break;

            case 6: // tab hidden
                Log.debug("BaseCallback", "TAB_HIDDEN");

                onTabHidden();
                break;
        }
    }

    private void onTabHidden() {
        // A hide with no matching show is ignored, so the counter never goes negative.
        if (tabShownCount <= 0) {
            return;
        }

        if (--tabShownCount == 0) {
            unregisterSession(TabSessionCallback.this);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.onEndSession(getContext());
            }
        }, 1000);
    }

    private Context getContext() {
        return Globals.getAppContext();
    }

    @Override
    protected void onServiceLost() {
        if (tabShownCount <= 0) {
            return;
        }
        // For example, with a counter of 3 the loop below ends two sessions at once and leaves 1.
        // onTabHidden then drops it to 0, unregisters, and schedules one more end after 1000 ms.
        Log.info(tag, "Service lost. Recover the session counter. (counter=" + tabShownCount + ')');

        // Close all left sessions.
        while (tabShownCount > 1) {
            CLFlurryAgentHelper.onEndSession(getContext());
            --tabShownCount;
        }
        onTabHidden();
        reportOnce();
    }

    private void reportOnce() {
        if (reported) {
            return;
        }
        reported = true;
        // The application context of the app context is passed here, whereas the other session
        // calls pass the app context directly.
        CLFlurryAgentHelper.onEndSession(Globals.getAppContext().getApplicationContext());
    }
}
