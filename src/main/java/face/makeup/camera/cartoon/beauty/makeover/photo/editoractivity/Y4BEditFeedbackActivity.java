/*
 * Replaces the editor's preview step so that it opens Y4BPreviewFeedbackActivity instead. The
 * config, text, email, preview resource and first-party flag travel as intent extras, and the
 * result is awaited under REQUEST_PREVIEW.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity {

    @Override
    protected void openPreviewFeedback(
            final int result,
            final NetworkFeedback.FeedbackConfig config,
            final String feedbackText,
            final String email,
            final ArrayList<Uri> feedbackImage,
            final int feedbackPreviewRes,
            final boolean firstPartyFeedback) {

        final Intent intent = new Intent();
        intent.setClass(this, Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", config)
                .putExtra("FeedbackDesc", feedbackText)
                .putExtra("FeedbackEmail", email)
                .putExtra("feedbackPreviewRes", feedbackPreviewRes)
                .putExtra("IsOneOnOne", firstPartyFeedback);

        // Images travel as one JSON string built by Model.toJson; with a null list the
        // "FeedbackImage" extra is left out entirely.
        if (feedbackImage != null) {
            intent.putExtra("FeedbackImage", Model.toJson(feedbackImage).toString());
        }
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

}
