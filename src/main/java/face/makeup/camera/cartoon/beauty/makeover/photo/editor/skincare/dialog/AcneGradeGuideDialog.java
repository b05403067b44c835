package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog;

public class AcneGradeGuideDialog {
}
