/*
 * Lets the user edit the values of a skin analysis report by hand and writes them back into that
 * same report object. The fields are filled from the report when the dialog is created. Save
 * checks every field, marks each bad one with an error, and writes the values and closes only when
 * all of them are valid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

import com.pf.makeupcam.camera.SkinCare;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import w.dialogs.BaseDialog;

public final class SkinScoreInputDialog extends BaseDialog {

    private EditText skinAgeEditText;
    private EditText totalScoreEditText;
    private EditText spotEditText;
    private EditText wrinkleEditText;
    private EditText textureEditText;
    private EditText darkCircleEditText;
    private final SkinCare.SkinAnalysisReport report;

    public SkinScoreInputDialog(@NonNull final Activity activity, @NonNull final SkinCare.SkinAnalysisReport report) {
        super(activity, R.layout.dialog_skin_care_score_input);
        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();
        populateFields();
    }

    private void bindViews() {
        skinAgeEditText = (EditText) findViewById(R.id.skinAgeEditText);
        totalScoreEditText = (EditText) findViewById(R.id.skinAllEditText);
        spotEditText = (EditText) findViewById(R.id.skinSpotEditText);
        wrinkleEditText = (EditText) findViewById(R.id.skinWrinkleEditText);
        textureEditText = (EditText) findViewById(R.id.skinTextureEditText);
        darkCircleEditText = (EditText) findViewById(R.id.skinDarkCircleEditText);

        // Saving is the only path that writes to the report; closing the dialog any other way
        // leaves it unchanged.
        findViewById(R.id.saveButton).setOnClickListener(v -> onSave(v));
    }

    private void onSave(View v) {
        // Empty or non-numeric text turns into -1, which then fails the range check. For example,
        // "abc" and "" are both flagged, "100" passes and "101" is flagged.
        final int totalScore = parseOrDefault(totalScoreEditText, -1);
        boolean valid = true;
        if (isOutOfRange(totalScore)) {
            totalScoreEditText.setError("Range is NOT in 0~100.");
            valid = false;
        }
        final int spot = parseOrDefault(spotEditText, -1);
        if (isOutOfRange(spot)) {
            spotEditText.setError("Range is NOT in 0~100.");
            valid = false;
        }
        final int wrinkle = parseOrDefault(wrinkleEditText, -1);
        if (isOutOfRange(wrinkle)) {
            wrinkleEditText.setError("Range is NOT in 0~100.");
            valid = false;
        }
        final int texture = parseOrDefault(textureEditText, -1);
        if (isOutOfRange(texture)) {
            textureEditText.setError("Range is NOT in 0~100.");
            valid = false;
        }
        final int darkCircle = parseOrDefault(darkCircleEditText, -1);
        if (isOutOfRange(darkCircle)) {
            darkCircleEditText.setError("Range is NOT in 0~100.");
            valid = false;
        }

        // Skin age has to be an integer but has no range check, so negative or very large ages are
        // accepted.
        int skinAge = 0;
        try {
            skinAge = Integer.parseInt(skinAgeEditText.getText().toString());
        } catch (NumberFormatException e) {
            skinAgeEditText.setError("Not a number.");
            valid = false;
        }

        // Every field is checked before this return, so all errors show at once. Because the
        // report is written only after this point, it is never partly updated.
        if (!valid) {
            return;
        }
        report.skin_age = skinAge;
        report.total_score = totalScore;
        report.spot_report = spot;
        report.wrinkle_report = wrinkle;
        report.texture_report = texture;
        report.dark_circle_report = darkCircle;

        dismiss();
    }

    private void populateFields() {
        skinAgeEditText.setText(String.valueOf(report.skin_age));
        totalScoreEditText.setText(String.valueOf(report.total_score));
        spotEditText.setText(String.valueOf(report.spot_report));
        wrinkleEditText.setText(String.valueOf(report.wrinkle_report));
        textureEditText.setText(String.valueOf(report.texture_report));
        darkCircleEditText.setText(String.valueOf(report.dark_circle_report));
    }

    /**
     * Accepts 0 through 100, with both ends included.
     */
    private static boolean isOutOfRange(final int value) {
        return value < 0 || value > 100;
    }

    /**
     * Integer.parseInt also rejects surrounding spaces and values outside the int range, so those
     * fall back too.
     */
    private static int parseOrDefault(final EditText editText, final int fallback) {
        try {
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
