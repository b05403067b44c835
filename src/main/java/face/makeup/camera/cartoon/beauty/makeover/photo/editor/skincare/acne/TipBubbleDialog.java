/*
 * Shows a small tip bubble over the screen, placed from the arrow position passed in, and closes
 * when its full-screen background is tapped. Two dimension resources set how far the bubble and
 * its indicator are shifted from that point.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import w.dialogs.BaseDialog;

public class TipBubbleDialog extends BaseDialog {
    private final int bubbleWidth = ResourceUtils.getDimensionPixelSize(R.dimen.t128dp);
    private final int bubbleHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t39dp);
    private final int arrowX;
    private final int arrowY;
    private View tipBubble;
    private View tipBubbleIndicator;
    private View tipBubbleBackground;

    public TipBubbleDialog(Activity activity, int airX, int airY) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);
        this.arrowX = airX;
        this.arrowY = airY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipBubble = findViewById(R.id.tipBubble);
        // The bubble is moved vertically to arrowY minus bubbleWidth, and the indicator
        // horizontally to arrowX minus bubbleHeight, so both offsets depend on the window
        // coordinates the caller passes.
        tipBubble.setTranslationY(arrowY - bubbleWidth);

        tipBubbleIndicator = findViewById(R.id.tipBubbleIndicator);
        tipBubbleIndicator.setTranslationX(arrowX - bubbleHeight);

        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        // Tapping anywhere on the background is the only shown way to close the bubble.
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
