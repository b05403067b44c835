/*
 * An empty class with no fields, constructors or methods declared.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

public class PaletteDaos {}
