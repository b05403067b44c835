/*
 * Resets the controller's live makeup, then posts a separate task to the controller's handler that
 * clears the auto-focus-moving flag after the reset.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

class AiRecommendResetTask
internal constructor(private val ctrl: AiRecommendCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.resetLiveMakeup()
        postLiveMakeupOff()
    }

    /**
     * Posts clearing of the live makeup auto-focus state
     */
    private fun postLiveMakeupOff()
    {
        ctrl.handler().post(AiRecommendLiveMakeupOffRunnable)
    }
}
