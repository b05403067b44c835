/*
 * Base for edit toolbars that close asynchronously. A subclass implements runWithCallback and must
 * call onComplete when its work ends; createCloseFuture turns that callback into a future. It
 * first disables the top toolbar fragment, if one is attached, and then completes the future.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;

public abstract class FragmentToolBar extends EditToolbarPanel {

    public interface ToolBarCallback {
        void onComplete();
    }

    protected abstract void runWithCallback(ToolBarCallback toolBarCallback);

    /**
     * Returns null when there is no fragment manager or when the fragment at topToolBar is not a
     * TopToolBar, so callers must check before use.
     */
    protected final TopToolBar getTopToolBar() {
        TopToolBar topToolbar = null;
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentById(R.id.topToolBar);
            if (fragment instanceof TopToolBar) {
                topToolbar = (TopToolBar) fragment;
            }
        }
        return topToolbar;
    }

    /**
     * The future completes with a null value, and only if the subclass actually invokes
     * onComplete; otherwise it stays pending forever.
     */
    protected final ListenableFuture<BeautifierTaskInfo> createCloseFuture() {
        final SettableFuture<BeautifierTaskInfo> done = SettableFuture.create();
        runWithCallback(new ToolBarCallback() {
            @Override
            public void onComplete() {
                TopToolBar topToolBar = FragmentToolBar.this.getTopToolBar();
                if (topToolBar != null) {
                    // The top bar is disabled before the future is set, so listeners on the future
                    // already see it disabled.
                    topToolBar.setEnabledState(Boolean.valueOf(false));
                }
                done.set(null);
            }
        });
        return done;
    }
}
