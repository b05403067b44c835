/*
 * Shows a one-off bubble with the acne grade explanation, built in code as a single text view.
 * Before the dialog is shown, the bubble is measured so its window can sit centred above the
 * anchor point.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * A bubble that explains the acne grade, shown above the grade tip. The anchor is the point (in
 * window coordinates) the bubble points at; a tap anywhere closes it.
 */
public class AcneGradeGuideDialog extends Dialog {

    public AcneGradeGuideDialog(Activity activity, int anchorX, int anchorY) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(activity);
        // All three placeholders of the detail string get the same "I-IV" range.
        text.setText(activity.getString(R.string.gea_grade) + ": " + activity.getString(R.string.acne_detail_info, "I-IV", "I-IV", "I-IV"));
        text.setTextColor(Color.WHITE);
        // 12 dp in pixels; at density 3 the padding is 36 px on every side.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 12);
        text.setPadding(padding, padding, padding, padding);
        text.setBackgroundColor(0xCC000000);
        text.setOnClickListener(v -> dismiss());
        setContentView(text);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the translucent black text box visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            // measure(0, 0) asks for the natural size with no limits, so the width and height are
            // known before any layout pass.
            text.measure(0, 0);
            // Centres the bubble on the anchor: anchorX 500 and width 400 give x 300. Clamping
            // keeps it from starting left of the window.
            params.x = Math.max(0, anchorX - text.getMeasuredWidth() / 2);
            // The bubble's bottom edge sits at the anchor: anchorY 900 and height 200 give y 700,
            // floored at 0.
            params.y = Math.max(0, anchorY - text.getMeasuredHeight());
            window.setAttributes(params);
        }
    }
}
