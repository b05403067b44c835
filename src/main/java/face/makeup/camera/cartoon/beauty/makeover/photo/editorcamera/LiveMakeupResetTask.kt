package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

class LiveMakeupResetTask
internal constructor(private val ctrl: AiBaCameraCtrl) : Runnable
{
    override fun run()
    {
        ctrl.resetLiveMakeup()
        // The reset runs now. Clearing auto-focus is queued behind work already on ctrl's handler.
        postLiveMakeupOff()
    }

    /**
     * Posts clearing of the live makeup auto-focus state
     */
    private fun postLiveMakeupOff()
    {
        ctrl.handler().post(LiveMakeupOffRunnable)
    }
}
