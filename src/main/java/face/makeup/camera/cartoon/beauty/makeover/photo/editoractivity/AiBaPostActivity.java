/*
 * Runs the inherited post screen unchanged, except that once the parent's onCreate has run, the
 * general bottom bar is hidden whenever the layout contains it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View bottomBar = this.findViewById(R.id.general_bottom_bar);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }
}
