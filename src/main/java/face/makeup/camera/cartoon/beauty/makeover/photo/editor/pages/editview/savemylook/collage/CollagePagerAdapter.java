package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.collage;

public class CollagePagerAdapter {
}
