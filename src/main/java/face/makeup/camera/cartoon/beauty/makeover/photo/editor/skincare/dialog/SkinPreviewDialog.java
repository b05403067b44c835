/*
 * Shows one skin record's photo full screen, with one score on top and a delete button at the
 * bottom. The constructor builds the whole view tree in code: a black frame holding the decoded
 * photo, the score text and the delete button. The score comes from scoreOf, which picks one field
 * of the record for the given score type. Deleting only flags the record and saves it, then closes
 * the dialog. The opening page reads hasChanges() afterwards.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import java.util.Locale;
import java.util.TreeMap;

/**
 * The photo of a skin record, full screen, with its score for the page it was opened from. The
 * photo can be deleted here; hasChanges() then tells the page to reload its records.
 */
public class SkinPreviewDialog extends Dialog {
    private final SkinCareDaily.SkinRecord record;
    private final SkinCareDaily.Listener listener;
    /**
     * Set only by deleteRecord, and never cleared, so it stays true for the rest of this dialog's
     * life.
     */
    private boolean changed;

    public SkinPreviewDialog(Activity activity, SkinCareDaily.SkinRecord record, SkinCareDaily.Listener listener, SkinCareDaily.Score score) {
        // The full-screen black theme gives the photo the whole display without a title bar or
        // status bar.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.record = record;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        ImageView photo = new ImageView(activity);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With no URL, or a file that BitmapFactory cannot decode, the bitmap is null and the
        // ImageView stays empty while the score and delete button still show.
        Bitmap bitmap = record.originalUrl == null ? null : BitmapFactory.decodeFile(record.originalUrl.getPath());
        photo.setImageBitmap(bitmap);
        root.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView scoreText = new TextView(activity, null, 0, R.style.SkinCamTopButton);
        scoreText.setTextSize(24);
        // Locale.US keeps the digits ASCII whatever the device language is.
        scoreText.setText(String.format(Locale.US, "%d", scoreOf(record, score)));
        root.addView(scoreText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        TextView delete = new TextView(activity, null, 0, R.style.LiveButton);
        delete.setTextColor(Color.WHITE);
        delete.setBackgroundResource(R.color.skin_care_main_style_color);
        delete.setText(R.string.delete_acne_photo);
        delete.setOnClickListener(v -> deleteRecord());
        root.addView(delete, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // A tap anywhere closes the dialog. The delete button has its own click listener, so taps
        // on it run deleteRecord instead.
        root.setOnClickListener(v -> dismiss());
        setContentView(root);
    }

    /**
     * A null score is treated as ALL. ALL has no case of its own, so it and any other unlisted
     * value fall to default. For example, null gives record.totalScore and WRINKLE gives
     * record.wrinkle.
     */
    private static int scoreOf(SkinCareDaily.SkinRecord record, SkinCareDaily.Score score) {
        switch (score == null ? SkinCareDaily.Score.ALL : score) {
            case SPOT:
                return record.spot;
            case WRINKLE:
                return record.wrinkle;
            case TEXTURE:
                return record.texture;
            case DARK_CIRCLE:
                return record.darkCircle;
            default:
                return record.totalScore;
        }
    }

    private void deleteRecord() {
        // The record is flagged rather than removed, and pendingSync marks it for the next sync.
        record.isDeleted = true;
        record.pendingSync = true;
        SkinCareDaily.save(); // the page reloads on dismiss (hasChanges), while its selection still stands
        // changed is set before dismiss() so that code reacting to the dismissal already sees
        // hasChanges() return true.
        changed = true;
        dismiss();
    }

    /** True once the record was changed (deleted) here. */
    public boolean hasChanges() {
        return changed;
    }
}
