/*
 * Shows or hides "new" badges on toolbar buttons, keeping each badge's dismissed state in a
 * preference flag. Each enum constant pairs a preference key with a view id. The constructor maps
 * view ids to constants and refreshes every badge. dismissNewIcon hides the badge for a clicked
 * view and clears its flag, so later refreshes keep it hidden.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.util.SparseArray;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

public class NewIconCtrl {
    private enum ButtonControl {
        /**
         * The only constant uses key "none" and view id 0.
         */
        NONE {
            @Override
            protected String getPreferenceKey() {
                return "none";
            }

            @Override
            protected int getViewId() {
                return 0;
            }
        };

        protected abstract String getPreferenceKey();

        protected abstract int getViewId();

        protected void updateNewIcon(View rootView) {
            // The flag defaults to true, so a badge shows until it has been dismissed once.
            boolean visible = PreferenceHelper.getBoolean(getPreferenceKey(), true);
            View view = rootView.findViewById(getViewId());
            if (view != null) {
                // INVISIBLE keeps the badge's layout space.
                setIconVisibility(view, visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        protected void setIconVisibility(View rootView, int visibility) {
            // Looks for the badge view inside the given view, so that view must contain an element
            // with the badge id.
            rootView.findViewById(R.id.bottomToolBarNewIcon).findViewById(R.id.bottomToolBarNewIcon)
                    .setVisibility(visibility);
        }

        protected void dismiss(View rootView) {
            setIconVisibility(rootView, View.INVISIBLE);
            // Persisting false is what keeps the badge hidden after the next refreshNewIcons.
            PreferenceHelper.setBoolean(getPreferenceKey(), false);
        }
    }

    private final View rootView;
    private final SparseArray<ButtonControl> buttonControls;

    public NewIconCtrl(View rootView) {
        this.rootView = rootView;
        this.buttonControls = new SparseArray<>();
        for (ButtonControl buttonControl : ButtonControl.values()) {
            // Keyed by view id, so dismissNewIcon can go from a clicked view straight to its
            // control; two constants with the same id would overwrite each other.
            this.buttonControls.put(buttonControl.getViewId(), buttonControl);
        }
        refreshNewIcons();
    }

    public void refreshNewIcons() {
        for (ButtonControl buttonControl : ButtonControl.values()) {
            buttonControl.updateNewIcon(this.rootView);
        }
    }

    public void dismissNewIcon(View v) {
        if (v == null) {
            return;
        }
        // Views whose id has no control are ignored. The clicked view itself, not the root, is
        // passed on, so the badge is searched for under it.
        if (((ButtonControl) this.buttonControls.get(v.getId())) != null) {
            ((ButtonControl) this.buttonControls.get(v.getId())).dismiss(v);
        }
    }
}
