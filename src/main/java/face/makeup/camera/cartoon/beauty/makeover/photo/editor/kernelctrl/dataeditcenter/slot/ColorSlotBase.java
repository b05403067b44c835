package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.slot;

public class ColorSlotBase {
}
