/*
 * Keeps a process-wide, insertion-ordered set of listeners. Add and remove both lock on the set,
 * and adding the same listener twice stores it once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap

import java.util.concurrent.atomic.AtomicBoolean

object IapCallbackRegistry {
    interface Listener {}

    private val listeners = LinkedHashSet<Listener>()
    private val flag = AtomicBoolean()

    fun addListener(callback: Listener) {
        synchronized(listeners) {
            listeners.add(callback)
        }
    }

    fun removeListener(callback: Listener) {
        synchronized(listeners) {
            listeners.remove(callback)
        }
    }

}
