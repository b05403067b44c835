package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

public abstract class ConsultationBasePanel extends LivePanelBase {
}
