package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;

/**
 * Multi-brand consultation panel whose palette and pattern lists share one index (the pattern
 * follows the palette entry), such as eyelashes. The panel keeps the current index and tells the
 * subclass when it changes.
 */
public abstract class CameraPatternPalettePanel extends BaseLivePanel {
    private int currentIndex = -1;

    @Override
    protected void onPaletteItemSelected(int position) {
        super.onPaletteItemSelected(position);
        if (position != currentIndex) {
            currentIndex = position;
            onIndexChanged(position);
        }
    }

    /** The shared index changed. */
    protected void onIndexChanged(int index) {
    }

    protected int getCurrentIndex() {
        return currentIndex;
    }

    /** Back to no selection; the subclass clears its effect. */
    protected void onReset() {
        currentIndex = -1;
        resetPanel();
    }

    /** Refreshes the views after the selection or the SKU changed. */
    protected void updateViews() {
        syncAdapterSelections();
    }

    /** Hides the views that the accessibility layout does not read. */
    public void hideNonEssentialViews(Activity activity) {
        hideTopBarOverlays(activity);
    }

    @Override
    public void layoutViews(Activity activity) {
        hideNonEssentialViews(activity);
    }
}
