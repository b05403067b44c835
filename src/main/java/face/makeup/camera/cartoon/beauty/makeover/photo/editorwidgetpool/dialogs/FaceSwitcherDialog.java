/*
 * The photo and Listener are set before showing; onCreate reads the face list from FaceDataUnit
 * once and builds a FaceView, an ImageView that keeps each face's rectangle in bitmap coordinates.
 * Drawing and hit testing both map those rectangles through the view's image matrix plus its
 * padding, so frames and taps line up with the fitted image at any view size. When frames overlap,
 * the first match in list order wins, and the index reported is the face's position in that list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which face of the photo to edit: the photo is shown with a numbered frame
 * around each detected face (FaceDataUnit's list); tapping a frame reports that face and closes
 * the dialog.
 */
public class FaceSwitcherDialog extends Dialog {
    private Bitmap faceBitmap;
    private Listener listener;

    public FaceSwitcherDialog(Activity activity) {
        super(activity);
    }

    public void setFaceBitmap(Bitmap bitmap) {
        this.faceBitmap = bitmap;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitmap is handed to the view only here, so a bitmap set after the dialog was created
        // is not shown.
        FaceView view = new FaceView(this.getContext(), FaceDataUnit.getUiFaceList());
        view.setImageBitmap(this.faceBitmap);
        this.setContentView(view);
    }

    /**
     * Dismisses first, then reports; without a listener a pick only closes the dialog.
     */
    private void onFacePicked(int index) {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onFaceSelected(index);
        }
    }

    /**
     * Hears the face the user picked (its index in the face list).
     */
    public interface Listener {
        void onFaceSelected(int faceIndex);
    }

    private final class FaceView extends ImageView {
        /**
         * Bitmap-space rectangles copied from each face's rect at construction; a null face list
         * leaves no frames and no tappable areas.
         */
        private final List<RectF> faces = new ArrayList<>();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FaceView(Context context, List<FaceData> faces) {
            super(context);
            this.setScaleType(ScaleType.FIT_CENTER);
            this.setAdjustViewBounds(true);
            if (faces != null) {
                for (FaceData face : faces) {
                    this.faces.add(new RectF(face.rect.getLeft(), face.rect.getTop(), face.rect.getRight(), face.rect.getBottom()));
                }
            }
            float density = context.getResources().getDisplayMetrics().density;
            this.framePaint.setStyle(Paint.Style.STROKE);
            this.framePaint.setStrokeWidth(2 * density);
            this.framePaint.setColor(Color.WHITE);
            this.textPaint.setColor(Color.WHITE);
            this.textPaint.setTextSize(16 * density);
        }

        /**
         * The image matrix maps bitmap pixels into the area inside the padding, so adding the
         * padding gives view coordinates that match MotionEvent x and y. With scale 0.5, no matrix
         * translation and left padding 10, a face edge at x 200 lands at 200 × 0.5 + 10 = 110.
         */
        private RectF onScreen(RectF face) {
            RectF mapped = new RectF(face);
            Matrix matrix = new Matrix(this.getImageMatrix());
            matrix.postTranslate(this.getPaddingLeft(), this.getPaddingTop());
            matrix.mapRect(mapped);
            return mapped;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < this.faces.size(); ++i) {
                RectF frame = this.onScreen(this.faces.get(i));
                canvas.drawRect(frame, this.framePaint);
                // Labels are 1-based (face 0 shows "1"); the baseline sits one descent above the
                // frame's top so the number is drawn just above it.
                canvas.drawText(String.valueOf(i + 1), frame.left, frame.top - this.textPaint.descent(), this.textPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the release is tested, so a drag that ends inside a frame also picks that face;
            // returning true for every event keeps the gesture's later events, including
            // ACTION_UP, coming to this view.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                for (int i = 0; i < this.faces.size(); ++i) {
                    if (this.onScreen(this.faces.get(i)).contains(event.getX(), event.getY())) {
                        FaceSwitcherDialog.this.onFacePicked(i);
                        break;
                    }
                }
                // Runs on every release, whether or not a frame was hit, so click handling and
                // accessibility see the tap.
                this.performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
