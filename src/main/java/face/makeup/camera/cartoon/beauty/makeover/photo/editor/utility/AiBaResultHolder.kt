package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse

/**
 * The result of the last AI beauty-advisor scan as the result page reads it: the looks the server
 * matched to the photo, with their cover images under one base URL. The scan itself is kept by
 * {@link AiBaUtils}; this is a read-only view of it.
 */
class AiBaResultHolder private constructor() {

    /** One scan answer: the URL prefix of the covers and the matched looks, best first as sent. */
    class Result internal constructor(private val source: LookListResponse) {
        private val looks: List<Look> = source.getItems().map { Look(it) }

        fun getBaseUrl(): String = source.getPrefix()

        fun getLooks(): List<Look> = looks

        override fun equals(other: Any?): Boolean = other is Result && other.source === source

        override fun hashCode(): Int = System.identityHashCode(source)
    }

    /** One matched look: its id, how well it fits (0 to 1), its cover image path and its name. */
    class Look internal constructor(private val item: LookListResponse.Item) {
        fun getId(): Long = item.getId()

        fun getScore(): Double = item.getScore()

        /** The cover image, relative to the result's base URL. */
        fun getCoverPath(): String = item.getImagePath()

        /** The look's name: the path the server gives it, as AiBaUtils.findLookName reads it. */
        fun getTitle(): String = item.getPath() ?: ""
    }

    companion object {
        private val emptyResult = Result(AiBaUtils.defaultResponse)
        private var currentResult = emptyResult

        /** The result of the last scan; equal to getEmptyResult() until a scan answered. */
        @JvmStatic
        @Synchronized
        fun getCurrentResult(): Result {
            val response = AiBaUtils.lookResponse
            if (response === AiBaUtils.defaultResponse) {
                currentResult = emptyResult
            } else if (currentResult != Result(response)) {
                currentResult = Result(response)
            }
            return currentResult
        }

        @JvmStatic
        fun getEmptyResult(): Result = emptyResult
    }
}
