package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

/** What a content list request asks for. */
public interface ContentQuery {
    OrderType getOrderType();

    CategoryType getCategoryType();

    CollageLayoutType getCollageLayoutType();
}
