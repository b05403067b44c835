/*
 * Camera screen that records "hairDyeCameraView" as the global current page after each pause.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public class HairCameraActivity extends CameraActivity {
    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setCurrentPage("hairDyeCameraView");
    }
}
