/*
 * Ends the splash by returning RESULT_OK to the calling activity and finishing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;

public final class SplashActivityForResult extends SplashActivity {
    @Override
    protected void onSplashFinished() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
