/*
 * An empty class with no fields, constructors or methods declared.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.banner;

public class BannerTable {}
