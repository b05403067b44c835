package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

public class FilmListBuilder {
}
