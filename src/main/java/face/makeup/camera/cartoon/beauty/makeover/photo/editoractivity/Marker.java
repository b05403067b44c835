/*
 * Declares Marker, an empty interface with no methods.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

public interface Marker {}
