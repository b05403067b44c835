package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.BeautifierTaskSupplier;

/**
 * The editor's top tool bar (the fragment in R.id.topToolBar). It knows the feature panel that is
 * open, and can be disabled while a panel is applying or the editor is leaving it.
 */
public class TopToolBar extends Fragment {
    private BeautifierTaskSupplier panel;
    private boolean enabled = true;
    private boolean leaving;

    /**
     * The open panel, or null.
     */
    public BeautifierTaskSupplier getPanel() {
        return this.panel;
    }

    public void setPanel(BeautifierTaskSupplier panel) {
        this.panel = panel;
    }

    public void setEnabledState(Boolean enabled) {
        this.setEnabled(enabled != null && enabled);
    }

    /**
     * Enables or disables the bar and its buttons.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        View view = this.getView();
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * True while the bar is disabled or the editor is leaving the open panel.
     */
    public boolean isBusy() {
        return !this.enabled || this.leaving;
    }

    /**
     * The bar's height in pixels; 0 before it is laid out.
     */
    public int getHeight() {
        View view = this.getView();
        return view == null ? 0 : view.getHeight();
    }

    /**
     * Starts leaving the open panel: the bar is disabled, and the returned future completes when
     * the panel's running task is done (at once, with null, when no panel is open).
     */
    public ListenableFuture<BeautifierTaskInfo> prepareLeave() {
        this.leaving = true;
        this.setEnabled(false);
        BeautifierTaskSupplier current = this.panel;
        return current == null ? Futures.immediateFuture(null) : current.getTaskFuture();
    }

    /**
     * Ends leaving: the panel is forgotten and the bar is enabled again.
     */
    public void finishLeave() {
        this.leaving = false;
        this.panel = null;
        this.setEnabled(true);
    }
}
