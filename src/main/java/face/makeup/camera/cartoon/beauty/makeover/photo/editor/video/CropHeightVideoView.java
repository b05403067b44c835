/*
 * Sizes a VideoView from the offered width alone, giving it a 9:16 portrait frame whatever height
 * the parent offers.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that crops the video size by 16 : 9
 */
public class CropHeightVideoView extends VideoView {

    public CropHeightVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropHeightVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make crop to 16 : 9 by "Height"
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Dividing by 9/16 multiplies by 16/9: a width of 1080 gives 1920, and the cast drops any
        // fraction.
        final int height = (int) (width / (9.f / 16));
        setMeasuredDimension(width, height);
    }

}
