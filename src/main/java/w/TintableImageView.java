package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that tints its image with its own tint (android:tint) only when asked to, and
 * follows the tint's colour for its current state (pressed, selected...).
 */
public class TintableImageView extends ImageView {
    private boolean tinted;
    private ColorStateList listTint;

    public TintableImageView(final Context context) {
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tints the current image with the view's tint. Without a tint nothing changes.
     */
    public void applyTint() {
        tinted = true;
        updateTint();
    }

    /**
     * Shows the image in its own colours.
     */
    public void resetTint() {
        tinted = false;
        listTint = null;
        clearColorFilter();
    }

    /**
     * Tints the image with a colour list (its colour for the current state); null shows the image
     * in its own colours again.
     */
    public void setColorFilter(final ColorStateList tint) {
        if (tint == null) {
            resetTint();
            return;
        }
        listTint = tint;
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tinted) {
            updateTint();
        }
    }

    private void updateTint() {
        final ColorStateList tint = listTint != null ? listTint : getImageTintList();
        if (tint == null) {
            return;
        }
        setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
    }
}
