/*
 * Declares EffectTable, a public class with no fields or methods, so it holds no state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.effect;

public class EffectTable {}
