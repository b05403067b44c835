/*
 * Row view for the share list: a RelativeLayout that inflates view_item_share into itself from
 * both constructors, so the icon, label and divider ids that ShareAdapter looks up exist as soon
 * as the view is built.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.Objects;

public class ShareItemView extends RelativeLayout {

    protected final Context context;

    public ShareItemView(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }

    public ShareItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout();
    }

    protected void inflateLayout() {
        // requireNonNull throws if the context returns no inflater service.
        Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_item_share, this);
    }

}
