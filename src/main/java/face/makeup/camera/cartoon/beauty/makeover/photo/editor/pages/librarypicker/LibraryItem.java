package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

public class LibraryItem {
}
