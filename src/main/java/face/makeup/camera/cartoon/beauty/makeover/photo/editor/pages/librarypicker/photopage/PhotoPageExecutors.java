package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

public class PhotoPageExecutors {
}
