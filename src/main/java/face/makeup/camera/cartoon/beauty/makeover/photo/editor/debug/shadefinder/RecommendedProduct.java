/*
 * Declares an empty class with no state or behaviour of its own.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder;

public class RecommendedProduct {}
