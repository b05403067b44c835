/*
 * Logs a live-camera shade finder face detection. The chained setters hold the detection time and
 * the match flag, and send turns them into strings next to a fixed operation value. init then
 * merges them over the version parameters before adding the common ones.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry

class ShadeFinderLivecamEvent private constructor(builder: Builder) :
    FlurryEvent("YMK_ShadeFinder_Livecam", "2") {

    class Builder {
        internal val params = HashMap<String, String>()
        /**
         * If the setters are never called, the values stay 0 and false, which send writes as "0"
         * and getYesOrNo(false).
         */
        private var detectedTime: Int = 0
        private var matchedShade: Boolean = false

        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = FlurryEvent.getYesOrNo(matchedShade)

            ShadeFinderLivecamEvent(this).log()
        }
    }

    init {
        val params = versionParams
        params.putAll(builder.params)
        addCommonParams(params)
    }

    companion object {
    }
}
