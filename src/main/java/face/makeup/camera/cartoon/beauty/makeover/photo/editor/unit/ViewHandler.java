/*
 * A busy session that can also be given a layout, overlay views, a window callback, views to hide,
 * a dialog and an enabled flag. NO_OP2 implements every method with an empty body, for callers
 * that need a handler that does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.view.View;
import android.view.Window;

import w.dialogs.BackPressListener;

public interface ViewHandler extends BusySession {

    void setLayoutId(int layoutId);

    void addOverlay(View view);

    void setWindowCallback(Window.Callback callback);

    void setHiddenViews(Iterable<View> views);

    void showDialog(BackPressListener backPressListener);

    void setEnabled(boolean enabled);

    ViewHandler NO_OP2 = new ViewHandler() {
        @Override
        public void setLayoutId(int layoutId) {

        }

        @Override
        public void addOverlay(View overlay) {

        }

        @Override
        public void setWindowCallback(Window.Callback callback) {

        }

        @Override
        public void setHiddenViews(Iterable<View> hiddenViews) {

        }

        @Override
        public void showDialog(BackPressListener backPressListener) {

        }

        @Override
        public void setEnabled(boolean b) {

        }

        @Override
        public void close() {

        }
    };
}
