// Stand-in for the community module's feedback form: description and e-mail fields, then the preview screen.
package com.cyberlink.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.google.gson.Gson;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    public static final String EXTRA_CONFIG = "FeedbackConfig";
    protected static final int REQUEST_PREVIEW = 48160;

    protected NetworkFeedback.FeedbackConfig config;
    private EditText descriptionInput;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent() != null ? getIntent().getSerializableExtra(EXTRA_CONFIG) : null;
        config = extra instanceof NetworkFeedback.FeedbackConfig ? (NetworkFeedback.FeedbackConfig) extra : new NetworkFeedback.FeedbackConfig();
        LinearLayout root = buildPlainScreen("Feedback");
        descriptionInput = new EditText(this);
        descriptionInput.setHint("Describe the problem or idea");
        descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        descriptionInput.setMinLines(4);
        root.addView(descriptionInput);
        emailInput = new EditText(this);
        emailInput.setHint("E-mail (optional)");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailInput);
        Button preview = new Button(this);
        preview.setText("Preview");
        preview.setOnClickListener(v -> openPreviewFeedback(Activity.RESULT_OK, config,
                descriptionInput.getText().toString().trim(), emailInput.getText().toString().trim(),
                attachmentUris(), 0, false));
        root.addView(preview);
        setContentView(root);
    }

    private ArrayList<Uri> attachmentUris() {
        if (config.attachmentPath == null || config.attachmentPath.isEmpty()) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : config.attachmentPath) {
            uris.add(Uri.fromFile(new java.io.File(path)));
        }
        return uris;
    }

    /** Opens the preview screen with the report's texts and images. */
    protected void openPreviewFeedback(int result, NetworkFeedback.FeedbackConfig config, String feedbackText, String email,
                                       ArrayList<Uri> feedbackImage, int feedbackPreviewRes, boolean firstPartyFeedback) {
        Intent intent = new Intent(this, PreviewFeedbackActivity.class)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(PreviewFeedbackActivity.EXTRA_DESCRIPTION, feedbackText)
                .putExtra(PreviewFeedbackActivity.EXTRA_EMAIL, email)
                .putExtra("feedbackPreviewRes", feedbackPreviewRes)
                .putExtra("IsOneOnOne", firstPartyFeedback);
        if (feedbackImage != null) {
            ArrayList<String> images = new ArrayList<>();
            for (Uri u : feedbackImage) {
                images.add(u.toString());
            }
            intent.putExtra(PreviewFeedbackActivity.EXTRA_IMAGES, new Gson().toJson(images));
        }
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
