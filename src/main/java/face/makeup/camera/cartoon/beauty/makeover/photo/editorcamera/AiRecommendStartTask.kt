/*
 * Wraps the controller's startPreview call in a Runnable so it can be posted.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

internal class AiRecommendStartTask
internal constructor(private val ctrl: AiRecommendCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.startPreview()
    }
}
