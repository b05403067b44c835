/*
 * Receives the readiness signal and posts a PostLayoutRunnable to the controller's handler so the
 * setup task's defaults run there; the emitted value is ignored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import io.reactivex.functions.Consumer

class PostLayoutConsumer(
        private val ctrl: AiBaCameraCtrl,
        private val setup: CameraSetupTask) : Consumer<Any>
{
    override fun accept(o: Any)
    {
        ctrl.handler().post(PostLayoutRunnable(setup))
    }
}
