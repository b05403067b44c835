/*
 * Base tile for the library picker that shows its content in an ImageView, which subclasses must
 * assign before showDefaultImage or getImageView are used. The one-argument constructor loads the
 * default and bad-photo placeholders into static fields, so every instance shares them and each
 * new tile reloads them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public abstract class ItemView extends FrameLayout {

    /**
     * Static, so shared by all tiles; only the one-argument constructor sets these two fields, and
     * the three-argument constructor leaves them as they are.
     */
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;
    protected final Context context;
    protected ImageView imageView;

    public ItemView(final Context context) {
        super(context);
        this.context = context;

        defaultDrawable = getResources().getDrawable(R.drawable.photo_default);
        badDrawable = getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Shows the default image.
     */
    public void showDefaultImage() {
        imageView.setImageDrawable(defaultDrawable);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public abstract LibraryItem getItem();
}
