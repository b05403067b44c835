/*
 * Web viewer variant that only supplies its own activity name and the SINGLE_TOP_WEB_VIEWER type;
 * all page behaviour comes from the base activity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

/**
 * A SingleTopWebViewerExActivity, for show Browser in in-app webPage.
 */
public class SingleTopWebViewerExActivity extends WebViewerExActivity {
    @Override
    protected String getActivityName() {
        return "singleTopWebViewerActivity";
    }

    @Override
    protected Globals.ActivityType getActivityType() {
        return Globals.ActivityType.SINGLE_TOP_WEB_VIEWER;
    }
}
