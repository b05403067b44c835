/*
 * Deprecated start, finish and stop notification contract with no arguments or results.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

@Deprecated
public interface LegacyCallback
{
    @Deprecated
    public void onStart();

    @Deprecated
    public void onFinish();

    @Deprecated
    public void onStop();
}
