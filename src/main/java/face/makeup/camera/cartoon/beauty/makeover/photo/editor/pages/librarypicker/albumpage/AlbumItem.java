package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage;

public class AlbumItem {
}
