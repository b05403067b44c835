// Stand-in for the live streaming audience screen; keeps its UI mode and switches.
package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

public class AudienceFragment extends Fragment {

    public enum UIMode {
        LIVE_FULL_SCREEN, LIVE_FLOATING_WINDOW
    }

    private UIMode uiMode = UIMode.LIVE_FULL_SCREEN;
    private UIMode previousUIMode = UIMode.LIVE_FULL_SCREEN;
    private boolean cameraLiveMode;
    private boolean interactionEnabled = true;
    private boolean liveControlsShown = true;

    public void setUIMode(UIMode mode) {
        if (mode != uiMode) {
            previousUIMode = uiMode;
            uiMode = mode;
        }
    }

    public UIMode getPreviousUIMode() {
        return previousUIMode;
    }

    public boolean isFullScreen() {
        return uiMode == UIMode.LIVE_FULL_SCREEN;
    }

    public void setCameraLiveMode(boolean cameraLiveMode) {
        this.cameraLiveMode = cameraLiveMode;
    }

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
    }

    public void showLiveControls() {
        liveControlsShown = true;
    }

    public void hideLiveControls() {
        liveControlsShown = false;
    }

    /** The floating window went back to full screen. */
    public void onFloatingWindowRestored() {
        setUIMode(UIMode.LIVE_FULL_SCREEN);
    }
}
