/*
 * Logs an arbitrary string map as an event: the superclass takes the name entry first, then init
 * deletes it from the caller's own map and merges the remaining entries as parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry

/**
 * 一个通用的 Flurry 事件, 事件名取自 eventMap 中的 "event_name"
 */
class GenericEvent private constructor(builder: Builder) :
    FlurryEvent(builder.eventMap["event_name"]) {

    class Builder(val eventMap: MutableMap<String, String?>) {
        fun send() {
            GenericEvent(this).log()
        }
    }

    init {
        builder.eventMap.remove("event_name")
        mergeParams(builder.eventMap)
    }

    companion object
}
