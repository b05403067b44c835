/*
 * Base class for the feedback screens: onCreate runs the subclass hooks in a fixed order, and
 * resume, pause and destroy add event logging, page tracking and extra hooks. Back is handled on
 * key release, so goBack() runs once per press. Two click listeners let layouts wire exit and
 * feedback buttons.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSettingEvent;

import java.util.Collections;

abstract class AbstractFeedbackActivity extends BaseFragmentActivity {

    protected abstract int getLayoutId();

    protected abstract String getPageName();

    protected void onPreInit() {}

    protected void initViews() {}

    protected void initListeners() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Runs before setContentView, so it must not look up views; initViews and initListeners
        // come after the layout so that views can be found.
        onPreInit();

        setContentView(getLayoutId());
        initViews();
        initListeners();
    }

    protected void onResumeExtra() {}

    @Override
    protected void onResume() {
        super.onResume();
        YMKSettingEvent.Builder eventLogger = new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW);
        eventLogger.send();
        // Clears the current page while this screen is in front; onPause sets it to getPageName()
        // again.
        Globals.getInstance().setCurrentPage(null);
        onResumeExtra();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage(getPageName());
        super.onPause();
    }

    protected void onDestroyExtra() {}

    @Override
    protected void onDestroy() {
        onDestroyExtra();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is consumed and tracked; repeats from holding
        // the key fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With fragments on the back stack, the release goes to super instead of goBack().
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    final View.OnClickListener exitClickListener = this::onExitClicked;
    private void onExitClicked(View v) {
        goBack();
    }

    final View.OnClickListener feedbackClickListener = this::onFeedbackClicked;
    private void onFeedbackClicked(View v) {
        final NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
        if (feedbackConfig == null) {
            return;
        }

        // Empties the attachment paths on the returned config before opening the editor, so it
        // starts without attachments.
        feedbackConfig.attachmentPath = Collections.emptyList();

        Intents.startEditFeedback(this, 0, feedbackConfig);
    }

}
