package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photozoompage.loader;

public class ZoomSettings {
}
