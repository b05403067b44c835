/*
 * Adds nothing to the framework horizontal scroll view and only passes each constructor through.
 * The superclass is fully qualified because this class shares its simple name.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's horizontal scroll view; the gallery rows extend it.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    public HorizontalScrollView(final Context context) {
        super(context);
    }

    public HorizontalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
