/*
 * Shows one tappable text line whose wording tells whether skin analysis runs on the live preview.
 * The analysing flag is the panel's only effect state: setAnalysing stores it, passes it to the
 * live makeup controller when a camera is attached, and rewords the line. Only a panel whose
 * isController returns true wires the tap to flip the flag and switches analysis off when its view
 * is destroyed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * Skin care during a video consultation, advisor side: a switch that turns the skin analysis of
 * the live preview on and off.
 */
public class SkincarePanel extends LiveBaseFragment {
    protected View rootView;
    @Nullable protected TextView stateView;
    private boolean analysing;
    private boolean showing;

    public void setCameraController(@NonNull BaseCameraController controller) {
        setCamera(controller);
    }

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @NonNull
    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A line a finger can tap, centred (the live cameras' button style).
        final TextView view = new TextView(inflater.getContext(), null, 0, R.style.LiveButton);
        stateView = view;
        rootView = view;
        // A panel that is not the controller gets no click listener, so its line only reflects
        // what setAnalysing is told.
        if (isController()) {
            view.setOnClickListener(v -> setAnalysing(!analysing));
        }
        // Sets the wording at creation, since setAnalysing may have run before the view existed
        // and updateState skips while stateView is null.
        updateState();
        return rootView;
    }

    /** The advisor controls the analysis; the customer's panel only shows it. */
    protected boolean isController() {
        return true;
    }

    public void setAnalysing(boolean analysing) {
        this.analysing = analysing;
        // The controller is looked up on each call; with no camera the flag and wording still
        // change but the preview is untouched.
        final LiveMakeupCtrl live = camera == null || camera.getCamera() == null ? null : camera.getCamera().getLiveMakeupCtrl();
        if (live != null) {
            // Both switches get the same value, so skin care and skin analysis turn on and off
            // together.
            live.setSkinCareEnabled(analysing);
            live.setSkinAnalysisEnabled(analysing);
        }
        updateState();
    }

    public boolean isAnalysing() {
        return analysing;
    }

    private void updateState() {
        if (stateView != null) {
            stateView.setText(analysing ? R.string.skin_care_analysis_status_warning : R.string.skin_care_keep_your_face_inside_the_circle);
        }
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public void show() {
        showing = true;
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isShowing() {
        return showing && isAdded();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public void onDestroyView() {
        // Switches analysis off before the view goes away so the preview stops analysing; a
        // non-controller panel leaves the state as it is.
        if (isController() && analysing) {
            setAnalysing(false);
        }
        super.onDestroyView();
    }
}
