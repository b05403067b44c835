package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview;

public class ItemViewTag {
}
