package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.wigpreviewview;

import android.view.View;

/**
 * Holds the wig panel's preview overlay (WigView): shows and hides it, keeps it enabled or not,
 * and gives the wig placement the user set on it.
 */
public final class WigPreviewManager {
    private static final WigPreviewManager INSTANCE = new WigPreviewManager();

    private WigView wigView;
    private boolean enabled = true;
    private boolean shown;
    private WigView.WarpData warpData = new WigView.WarpData();

    private WigPreviewManager() {
    }

    public static WigPreviewManager getInstance() {
        return INSTANCE;
    }

    /**
     * The overlay in use; null when the panel closed.
     */
    public void setWigView(WigView wigView) {
        this.wigView = wigView;
        this.apply();
    }

    /**
     * A disabled preview is not shown and ignores touches.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.apply();
    }

    public void showPreview() {
        this.enabled = true;
        this.shown = true;
        this.apply();
    }

    public void hidePreview() {
        this.shown = false;
        this.apply();
    }

    /**
     * Puts the wig back to the engine's placement.
     */
    public void reset() {
        this.warpData = new WigView.WarpData();
        if (this.wigView != null) {
            this.wigView.resetWarp();
        }
    }

    /**
     * Redraws the overlay.
     */
    public void refresh() {
        this.apply();
        if (this.wigView != null) {
            this.wigView.invalidate();
        }
    }

    /**
     * The placement the user set (the last one known when the overlay is gone).
     */
    public WigView.WarpData getWarpData() {
        if (this.wigView != null) {
            this.warpData = this.wigView.getWarpData();
        }
        return new WigView.WarpData(this.warpData);
    }

    private void apply() {
        if (this.wigView != null) {
            this.wigView.setEnabled(this.enabled);
            this.wigView.setVisibility(this.enabled && this.shown ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
