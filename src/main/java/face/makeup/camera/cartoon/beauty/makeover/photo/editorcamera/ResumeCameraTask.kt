/*
 * Wraps the controller's resumeCamera call in a Runnable so it can be posted.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class ResumeCameraTask
internal constructor(private val ctrl: AiBaCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.resumeCamera()
    }
}
