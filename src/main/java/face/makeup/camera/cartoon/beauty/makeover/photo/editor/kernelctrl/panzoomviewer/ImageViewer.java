package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer;

public class ImageViewer {
}
