package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The expanded part of a notice: the feature's description and, when the notice has one, an action
 * link under it.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView descriptionView;
    private final TextView actionView;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        descriptionView = new TextView(context);
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        actionView = new TextView(context);
        actionView.setClickable(true);
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFeatureDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    public void setActionName(CharSequence name) {
        actionView.setText(name);
    }

    public void setActionVisible(boolean visible) {
        actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The listener gets the action link; the view's tag (its group position) tells which notice. */
    public void setActionOnclickListener(OnClickListener listener) {
        actionView.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }
}
