/*
 * Runnable that calls startPreview on the given AiBaCameraCtrl when run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class StartPreviewTask(private val ctrl: AiBaCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.startPreview()
    }
}
