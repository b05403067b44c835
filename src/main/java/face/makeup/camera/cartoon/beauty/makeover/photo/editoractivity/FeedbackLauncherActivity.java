/*
 * Adds a click listener that opens Y4BEditFeedbackActivity for a result, passing the global
 * feedback config under the "FeedbackConfig" extra with its attachment list emptied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import java.util.Collections;

abstract class FeedbackLauncherActivity extends AbstractFeedbackActivity {

    final View.OnClickListener editFeedbackClickListener = this::onEditFeedbackClicked;
    private void onEditFeedbackClicked(View v) {
        final NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
        // Unlike the parent's feedback listener, a missing config shows a toast instead of
        // returning silently.
        if (feedbackConfig == null) {
            ToastUtils.showText((CharSequence) "Can't not get application context, failed to enter feedback page");
            return;
        }

        feedbackConfig.attachmentPath = Collections.emptyList();

        final Intent feedbackEditIntent = new Intent().setClass(this, Y4BEditFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig);
        startActivityForResult(feedbackEditIntent, 48159);
    }
}
