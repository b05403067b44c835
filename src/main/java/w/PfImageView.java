package w;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The app's image view for downloaded pictures (avatars, post images): a web address given to
 * {@link #setImageURI} is loaded by Glide, any other address as an ImageView loads it.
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

    @Override
    public void setImageURI(final Uri uri) {
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            Glide.with(getContext()).load(uri).into(this);
        } else {
            super.setImageURI(uri);
        }
    }
}
