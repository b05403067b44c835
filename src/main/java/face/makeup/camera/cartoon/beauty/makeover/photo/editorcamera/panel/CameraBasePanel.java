package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

public abstract class CameraBasePanel extends LiveBaseFragment {
}
