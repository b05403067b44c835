package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.favorite;

public class FavoriteLook {}
