/*
 * Adapts a Kotlin lambda to RxJava's Action, so run simply invokes the wrapped callback.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import io.reactivex.functions.Action

/** 包装一个Action封装类  */
internal class InvokeAction(private val callback: () -> Unit) : Action {
    override fun run() {
        callback()
    }
}
