/*
 * A pair of steps: apply starts an effect and revert ends it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

public interface WorkUnit {
    void apply();

    void revert();
}
