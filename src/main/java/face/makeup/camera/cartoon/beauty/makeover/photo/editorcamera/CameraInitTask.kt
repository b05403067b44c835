/*
 * Runnable that calls initCamera on the given AiBaCameraCtrl when run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class CameraInitTask(private val ctrl: AiBaCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.initCamera()
    }
}
