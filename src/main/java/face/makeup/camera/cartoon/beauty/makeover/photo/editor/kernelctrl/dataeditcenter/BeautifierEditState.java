package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

public class BeautifierEditState {
}
