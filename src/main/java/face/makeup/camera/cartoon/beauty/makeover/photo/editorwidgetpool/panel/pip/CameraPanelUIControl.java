package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pip;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.List;

/**
 * The camera panel over a web shop page: a draggable panel (in R.id.draggable_panel_container)
 * that is either expanded to the full camera or collapsed to a small picture-in-picture. Each
 * switch is a transition, reported to the listener once applied.
 */
public class CameraPanelUIControl {
    private static final int BOTTOM_MARGIN_DP = 16;

    private final Activity activity;
    private final GestureDetector gestureDetector;
    private final CameraPanelTransition transition = new CameraPanelTransition();
    private DraggableLayout draggableLayout;
    private float touchDownX;
    private float touchDownY;
    private boolean touchDragged;

    public CameraPanelUIControl(Activity activity, GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
    }

    /**
     * Whether the link opens the camera (makeup cam, try looks or try SKU links of the app's
     * scheme); such links are shown in this panel.
     */
    public static boolean isCameraLink(Uri uri) {
        Context context = Globals.getAppContext();
        if (uri == null || context == null || !TextUtils.equals(context.getString(R.string.appscheme), uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (TextUtils.equals(host, context.getString(R.string.host_makeupcam)) || TextUtils.equals(host, context.getString(R.string.host_trymakeupcamlooks))) {
            return true;
        }
        if (TextUtils.equals(host, context.getString(R.string.action))) {
            List<String> segments = uri.getPathSegments();
            String path = segments.isEmpty() ? "" : segments.get(0);
            return TextUtils.equals(path, context.getString(R.string.a_trymakeupcamlooks)) || TextUtils.equals(path, context.getString(R.string.a_trysku));
        }
        return false;
    }

    /**
     * The gap (px) kept under the collapsed panel.
     */
    public static int getBottomMargin() {
        Context context = Globals.getAppContext();
        if (context == null) {
            return 0;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_MARGIN_DP, context.getResources().getDisplayMetrics()));
    }

    /**
     * The draggable panel, created in the activity's panel container on first use.
     */
    public DraggableLayout getDraggableLayout() {
        if (this.draggableLayout == null) {
            this.draggableLayout = new DraggableLayout(this.activity);
            this.draggableLayout.setTopViewMarginBottom(getBottomMargin());
            this.draggableLayout.setOnTouchListener(this::onPanelTouch);
            View container = this.activity.findViewById(R.id.draggable_panel_container);
            if (container instanceof ViewGroup) {
                ((ViewGroup) container).addView(this.draggableLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return this.draggableLayout;
    }

    /**
     * A tap on the collapsed panel expands it.
     */
    private boolean onPanelTouch(View view, MotionEvent event) {
        boolean handled = this.gestureDetector != null && this.gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.touchDownX = event.getRawX();
            this.touchDownY = event.getRawY();
            this.touchDragged = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !this.touchDragged) {
            int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            this.touchDragged = Math.abs(event.getRawX() - this.touchDownX) > slop || Math.abs(event.getRawY() - this.touchDownY) > slop;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.transition.isCollapsed() && !this.touchDragged) {
            this.transition.setCollapsed(false).start();
            view.performClick();
            return true;
        }
        return handled;
    }

    public CameraPanelTransition getTransition() {
        return this.transition;
    }

    public void setTransitionListener(CameraPanelTransition.Listener listener) {
        this.transition.listener = listener;
    }

    /**
     * Called from the activity's onPause: a transition still to come runs without animation.
     */
    public void onPause() {
        this.transition.setAnimated(false);
    }

    /**
     * The draggable panel; its first child is the view the user drags (the camera preview).
     */
    public static class DraggableLayout extends DraggableView {
        public DraggableLayout(Context context) {
            super(context);
        }

        public View getDraggedView() {
            return this.getChildCount() > 0 ? this.getChildAt(0) : this;
        }
    }

    /**
     * Switches the panel between expanded and collapsed.
     */
    public final class CameraPanelTransition {
        private boolean collapsed;
        private boolean animated = true;
        private Listener listener;

        public boolean isCollapsed() {
            return this.collapsed;
        }

        public CameraPanelTransition setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public CameraPanelTransition setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Applies the state (collapsed or expanded) and tells the listener. The next transition is
         * animated again.
         */
        public void start() {
            DraggableLayout layout = CameraPanelUIControl.this.getDraggableLayout();
            if (!this.animated) {
                layout.clearAnimation();
            }
            if (this.collapsed) {
                layout.minimize();
            } else {
                layout.maximize();
            }
            this.animated = true;
            if (this.listener != null) {
                this.listener.onPanelTransition(this.collapsed);
            }
        }

        /**
         * Hears each applied transition.
         */
        public interface Listener {
            void onPanelTransition(boolean collapsed);
        }
    }
}
