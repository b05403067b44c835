package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

public class PhoneCallPanelDialog {
}
