/*
 * Wraps the controller's initCamera call in a Runnable so it can be posted or run later.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class AiRecommendInitTask
internal constructor(private val ctrl: AiRecommendCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.initCamera()
    }
}
