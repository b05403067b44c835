/*
 * Runs when the readiness subscription ends, setting the setup-pending flag and then closing the
 * controller's setup condition.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import io.reactivex.functions.Action

class CompleteCloseAction(private val ctrl: AiBaCameraCtrl) : Action
{
    override fun run()
    {
        ctrl.setSetupPending(true)
        ctrl.setupCondition().close()
    }
}
