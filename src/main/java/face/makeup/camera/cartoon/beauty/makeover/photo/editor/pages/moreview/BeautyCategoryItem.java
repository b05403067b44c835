package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A beauty-tip category banner: the category's picture with its name over it. It remembers which
 * category it shows so a late image load can tell whether the view was reused.
 */
public class BeautyCategoryItem extends FrameLayout {
    private final ImageView thumbnailView;
    private final TextView nameView;
    private long categoryItemId = -1L;

    public BeautyCategoryItem(Context context) {
        super(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailView.setAdjustViewBounds(true);
        addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCategoryItemId(long categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    /** -1 until a category is set. */
    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryName(CharSequence name) {
        nameView.setText(name);
    }

    public void setNameShadow(int color, float radius, float dx, float dy) {
        nameView.setShadowLayer(radius, dx, dy, color);
    }

    public void setThumbnail(int resId) {
        thumbnailView.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    /** Clears the picture and the category, so a reused view shows nothing stale. */
    public void reset() {
        thumbnailView.setImageDrawable(null);
        categoryItemId = -1L;
    }
}
