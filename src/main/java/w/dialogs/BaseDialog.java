package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * The app's dialogs: a window without a title, owned by an activity, whose content is a layout or
 * a view. The content fills the window; the layout draws its own background.
 */
public class BaseDialog extends Dialog {
    private final Activity activity;
    private final FrameLayout contentHolder;
    private View contentView;

    public BaseDialog(final Activity activity, final int layoutResId) {
        this(activity, layoutResId, 0);
    }

    /**
     * A theme of 0 uses the activity's dialog theme.
     */
    public BaseDialog(final Activity activity, final int layoutResId, final int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        contentHolder = createHolder();
        if (layoutResId != 0) {
            setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, contentHolder, false));
        }
    }

    /**
     * For dialogs that build their content in code (see {@link #setContentView(View)}).
     */
    protected BaseDialog(final Activity activity, final View content) {
        super(activity, 0);
        this.activity = activity;
        contentHolder = createHolder();
        if (content != null) {
            setContentView(content);
        }
    }

    private FrameLayout createHolder() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final FrameLayout holder = new FrameLayout(getContext());
        super.setContentView(holder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return holder;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The dialog's own content: the inflated layout or the view set, or null before any.
     */
    public View getContentView() {
        return contentView;
    }

    @Override
    public void setContentView(final int layoutResId) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, contentHolder, false));
    }

    @Override
    public void setContentView(final View view) {
        contentHolder.removeAllViews();
        contentView = view;
        if (view != null) {
            contentHolder.addView(view);
        }
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        contentHolder.removeAllViews();
        contentView = view;
        if (view != null) {
            contentHolder.addView(view, params);
        }
    }

    /**
     * Shows the dialog unless its activity is finishing or gone.
     */
    @Override
    public void show() {
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }
        super.show();
    }

    /**
     * Dismisses the dialog, whether showing or hidden; a dismiss after the window is gone does nothing.
     */
    @Override
    public void dismiss() {
        if (!isShowing() && (getWindow() == null || getWindow().peekDecorView() == null)) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException ignored) {
            // The window was already detached from the window manager.
        }
    }
}
