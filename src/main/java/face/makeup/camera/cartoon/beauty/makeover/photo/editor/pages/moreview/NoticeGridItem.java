/*
 * A compound view for one notice entry: it inflates notice_grid_item into itself and offers
 * setters for the new icon, the two arrows and the date, version and feature texts. Both
 * constructors call initViews, so every setter can be used right after construction.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.Objects;

public class NoticeGridItem extends RelativeLayout {

    protected final Context context;
    private View newIconView;
    private ImageView arrowUpView;
    private ImageView arrowDownView;
    private TextView dateView;
    private TextView versionView;
    private TextView featureView;

    public NoticeGridItem(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    protected void initViews() {
        // Inflates with this view as the root, so the layout's views become children of this
        // RelativeLayout; requireNonNull throws if the context gives no inflater.
        View itemView =
                ((LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                        .inflate(R.layout.notice_grid_item, this);

        newIconView = itemView.findViewById(R.id.NoticeItemNewIcon);
        arrowUpView = itemView.findViewById(R.id.NoticeItemArrowUp);
        arrowDownView = itemView.findViewById(R.id.NoticeItemArrowDown);
        dateView = itemView.findViewById(R.id.NoticeItemDate);
        versionView = itemView.findViewById(R.id.NoticeItemVersion);
        featureView = itemView.findViewById(R.id.NoticeItemFeature);
    }

    /**
     * Only one arrow is shown at a time: each show method makes one arrow visible and removes the
     * other with GONE.
     */
    public void showArrowUp() {
        arrowUpView.setVisibility(VISIBLE);
        arrowDownView.setVisibility(GONE);
    }

    public void showArrowDown() {
        arrowUpView.setVisibility(GONE);
        arrowDownView.setVisibility(VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility) {
        newIconView.setVisibility(visibility);
    }

    public void setDate(String text) {
        dateView.setText(text);
    }

    public void setVersion(String text) {
        versionView.setText(text);
    }

    public void setFeature(String text) {
        featureView.setText(text);
    }
}
