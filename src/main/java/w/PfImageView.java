package w;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's image view for downloaded pictures (avatars, post images); images are loaded into it
 * by the image loader.
 */
public class PfImageView extends ImageView {
    public PfImageView(final Context context) {
        super(context);
    }

    public PfImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PfImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
