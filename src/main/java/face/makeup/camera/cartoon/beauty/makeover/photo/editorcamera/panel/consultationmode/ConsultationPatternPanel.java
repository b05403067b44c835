package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

public abstract class ConsultationPatternPanel extends LivePanelBase {
}
