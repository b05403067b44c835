/*
 * Adapts a Kotlin lambda to an RxJava Action, ignoring whatever the lambda returns.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import io.reactivex.functions.Action

internal class FunctionRunnable( private val action:()-> kotlin.Any?): Action {
    override fun run() {
        action()
    }
}
