package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad;

public class AdController {
}
