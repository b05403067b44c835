/*
 * Drives a "more" button and its new-content badge. The constructor asks ActivityStateHelper
 * whether new content exists for the category mapped from the beauty mode and sets the badge's
 * visibility from that. Each click forwards to the optional listener first and then hides the
 * badge.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.view.View;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.ActivityStateHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;

public class MoreButtonHolder {

    private final View moreView;
    private final View newIconView;

    private boolean visible;

    private View.OnClickListener clickListener;

    public MoreButtonHolder(final View view, final BeautyMode beautyMode) {
        moreView = view.findViewById(R.id.moreButtonView);
        // The badge is looked up inside the more button, not in the outer view, so the layout must
        // nest it there.
        newIconView = moreView.findViewById(R.id.panel_beautify_template_new_icon);

        refreshState(beautyMode);

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }

                // Only the in-memory flag is reset; this class does not write the new-content
                // state back anywhere.
                visible = false;
                updateNewIcon();
            }
        });
    }

    private void refreshState(final BeautyMode beautyMode) {
        visible = ActivityStateHelper.hasNewContent(MoreMakeupActivity.newItemKey, CategoryType.fromBeautyMode(beautyMode));
        updateNewIcon();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setMoreVisibility(final int visibility) {
        moreView.setVisibility(visibility);
    }

    private void updateNewIcon() {
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so hiding it does not
        // shift the button's content.
        newIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
