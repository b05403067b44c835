/*
 * Progress view for live recording that loads its ring image from resources at construction and
 * hands it to SectorShapeView.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import w.SectorShapeView;

public class LiveRecordingProgressView extends SectorShapeView {

    public LiveRecordingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmap();
    }

    public LiveRecordingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmap();
    }

    private void loadBitmap() {
        // In the layout editor's preview the image is not decoded, so the view is shown without a
        // bitmap there.
        if (isInEditMode()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_vmode_cicle_ing);
        setBitmap(bitmap);
    }

}
