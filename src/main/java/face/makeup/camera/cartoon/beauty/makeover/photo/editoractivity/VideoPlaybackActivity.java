package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

/**
 * Plays the beauty-tip film chosen in the film list (StatusManager's current film) in the app's
 * web viewer; the film's link is its player page.
 */
public class VideoPlaybackActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final VendorLabel film = StatusManager.getInstance().getCurrentImageRecord();
        if (film != null && film.getLinkUrl() != null) {
            getIntent().putExtra(EXTRA_URL, film.getLinkUrl().toString());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getPageName() {
        return "VideoPlaybackActivity";
    }
}
